package com.yzq.rent.network;

import com.qiniu.android.dns.b.f;
import com.qiniu.android.dns.b_2;
import com.qiniu.android.dns.d;
import com.qiniu.android.dns.g;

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
    private b_2 resolver;

    public HybridDns() {
        try {
            resolver = new b_2(g.j, new d[]{new f(InetAddress.getByName("223.5.5.5"))});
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
                String[] addresses = resolver.b(hostname);
                if (addresses == null || addresses.length == 0) {
                    addressList = Dns.SYSTEM.lookup(hostname);
                } else {
                    addressList = new ArrayList<>();
                    for (String address : addresses) {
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
