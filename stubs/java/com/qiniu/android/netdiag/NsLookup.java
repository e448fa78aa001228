/*
 * Stand-in for qiniu netdiag (not served): a DNS lookup of a host, done by the system resolver
 * (InetAddress). A DNS server named by the caller is reported, but the JDK cannot ask one server
 * alone, so the system resolver answers.
 */
package com.qiniu.android.netdiag;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class NsLookup {
    private NsLookup() {
    }

    public interface Callback {
        void complete(Result result);
    }

    public static final class Result {
    }

    public static void start(String domain, Output output, Callback complete) {
        start(domain, null, output, complete);
    }

    public static void start(String domain, String server, Output output, Callback complete) {
        Command.start("nslookup", () -> {
            output.write("nslookup " + domain + (server == null ? "" : " (server " + server + ", answered by the system resolver)"));
            long t0 = System.currentTimeMillis();
            try {
                for (InetAddress a : InetAddress.getAllByName(domain)) {
                    output.write((a instanceof Inet6Address ? "AAAA" : "A") + " " + a.getHostAddress());
                }
            } catch (UnknownHostException e) {
                output.write("unknown host " + domain);
            }
            output.write("time " + (System.currentTimeMillis() - t0) + " ms");
            complete.complete(new Result());
        });
    }
}
