/*
 * Stand-in for qiniu netdiag (not served): a DNS lookup of a host, done by the system resolver
 * (InetAddress). A DNS server named by the caller is reported, but the JDK cannot ask one server
 * alone, so the system resolver answers.
 */
package com.qiniu.android.netdiag;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NsLookup {
    private NsLookup() {
    }

    public interface Callback {
        void complete(Result result);
    }

    public static final class Record {
        public final String type;
        public final String value;

        Record(String type, String value) {
            this.type = type;
            this.value = value;
        }
    }

    public static final class Result {
        /** 0 when the host resolved, -1 when it did not. */
        public final int code;
        public final long durationMs;
        public final List<Record> records;

        Result(int code, long durationMs, List<Record> records) {
            this.code = code;
            this.durationMs = durationMs;
            this.records = Collections.unmodifiableList(records);
        }
    }

    public static void start(String domain, Output output, Callback complete) {
        start(domain, null, output, complete);
    }

    public static void start(String domain, String server, Output output, Callback complete) {
        Command.start("nslookup", () -> {
            output.write("nslookup " + domain + (server == null ? "" : " (server " + server + ", answered by the system resolver)"));
            long t0 = System.currentTimeMillis();
            List<Record> records = new ArrayList<>();
            int code = 0;
            try {
                for (InetAddress a : InetAddress.getAllByName(domain)) {
                    Record r = new Record(a instanceof Inet6Address ? "AAAA" : "A", a.getHostAddress());
                    records.add(r);
                    output.write(r.type + " " + r.value);
                }
            } catch (UnknownHostException e) {
                code = -1;
                output.write("unknown host " + domain);
            }
            long duration = System.currentTimeMillis() - t0;
            output.write("time " + duration + " ms");
            complete.complete(new Result(code, duration, records));
        });
    }
}
