/*
 * Resolves host names for OkHttp by asking one configured DNS server through the qiniu DnsManager.
 * It falls back to the system resolver whenever that path is unavailable, returns nothing, or
 * fails.
 */
package com.yzq.rent.network;

import com.qiniu.android.dns.local.Resolver;
import com.qiniu.android.dns.DnsManager;
import com.qiniu.android.dns.IResolver;
import com.qiniu.android.dns.NetworkInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

/**
 * @描述: 代码没有做缓存 需要设置OKHttpClient的缓存机制
 */
public class HybridDns implements Dns {
    private DnsManager resolver;

    public HybridDns() {
        try {
            // The server address comes from the rental.dns system property, with a built-in
            // default; if it cannot be turned into an InetAddress, resolver stays null and every
            // lookup uses the system resolver.
            resolver = new DnsManager(NetworkInfo.normal, new IResolver[]{new Resolver(InetAddress.getByName(System.getProperty("rental.dns", "223.5.5.5")))});
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        List<InetAddress> addressList;
        if (resolver == null) {
            addressList = Dns.SYSTEM.lookup(hostname);
        } else {
            try {
                String[] addresses = resolver.query(hostname);
                if (addresses == null || addresses.length == 0) {
                    addressList = Dns.SYSTEM.lookup(hostname);
                } else {
                    addressList = new ArrayList<>();
                    for (String address : addresses) {
                        // For an IP literal, getAllByName builds the InetAddress without a further
                        // lookup; an UnknownHostException here is an IOException, so it also falls
                        // back to the system resolver.
                        addressList.addAll(Arrays.asList(InetAddress.getAllByName(address)));
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                addressList = Dns.SYSTEM.lookup(hostname);
            }
        }
        return addressList;
    }
}
