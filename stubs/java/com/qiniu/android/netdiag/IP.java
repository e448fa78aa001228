/*
 * Stand-in for qiniu netdiag (not served): this device's own address on its network.
 */
package com.qiniu.android.netdiag;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class IP {
    private IP() {
    }

    /** The first IPv4 address of an interface that is up and not loopback; else the loopback one. */
    public static String local() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                    if (a instanceof Inet4Address) {
                        return a.getHostAddress();
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            // no interface list: fall through to loopback
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}
