/*
 * Checks HybridDns.lookup on two names that need no outside DNS. An IP literal must come back as a
 * single address equal to InetAddress.getByName of the same text, and the empty name exercises the
 * fallback path.
 */
package com.yzq.rent.network;

import org.junit.Test;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Host lookups for the HTTP client, resolver at rental.dns (127.0.0.1 in the build). */
public class HybridDnsTest {

    @Test
    public void ipLiteralAnswersItselfAndRefusedNameFallsBackToSystem() throws Exception {
        HybridDns dns = new HybridDns();
        assertEquals(Collections.singletonList(InetAddress.getByName("127.0.0.1")), dns.lookup("127.0.0.1"));
        // the resolver refuses an empty name; the system lookup answers it with the loopback
        List<InetAddress> local = dns.lookup("");
        assertTrue(local.get(0).isLoopbackAddress());
    }
}
