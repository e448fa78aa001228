/*
 * Stand-in for qiniu netdiag (not served): an ICMP ping of an address, by the system's ping tool
 * when it has one; otherwise by InetAddress.isReachable (ICMP where allowed, else a TCP echo).
 */
package com.qiniu.android.netdiag;

import java.io.IOException;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Ping {
    static final int COUNT = 5;
    static final int TIMEOUT_MS = 2_000;
    private static final Pattern SUMMARY = Pattern.compile("(\\d+) packets transmitted, (\\d+) (?:packets )?received");
    private static final Pattern TIMES = Pattern.compile("= ([\\d.]+)/([\\d.]+)/([\\d.]+)");

    private Ping() {
    }

    public interface Callback {
        void complete(Result result);
    }

    public static final class Result {
        /** 0 when some answer came, -1 when the address did not resolve, -2 when none came. */
        public final int code;
        public final String ip;
        public final int sent;
        public final int received;
        public final float minMs;
        public final float avgMs;
        public final float maxMs;
        /** The ping tool's own report, or the lines this probe wrote without one. */
        public final String text;

        Result(int code, String ip, int sent, int received, float minMs, float avgMs, float maxMs, String text) {
            this.code = code;
            this.ip = ip;
            this.sent = sent;
            this.received = received;
            this.minMs = minMs;
            this.avgMs = avgMs;
            this.maxMs = maxMs;
            this.text = text;
        }
    }

    public static void start(String address, Output output, Callback complete) {
        Command.start("ping", () -> {
            InetAddress target = Command.resolve(address, output);
            if (target == null) {
                complete.complete(new Result(-1, null, 0, 0, 0, 0, 0, ""));
                return;
            }
            String ip = target.getHostAddress();
            String tool = Command.find("ping");
            if (tool != null) {
                try {
                    complete.complete(parse(ip, Command.run(output, tool, "-n", "-c", String.valueOf(COUNT), ip)));
                    return;
                } catch (IOException e) {
                    output.write(tool + ": " + e);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            complete.complete(reach(target, output));
        });
    }

    private static Result parse(String ip, String text) {
        Matcher s = SUMMARY.matcher(text);
        int sent = 0, received = 0;
        if (s.find()) {
            sent = Integer.parseInt(s.group(1));
            received = Integer.parseInt(s.group(2));
        }
        Matcher t = TIMES.matcher(text);
        float min = 0, avg = 0, max = 0;
        if (t.find()) {
            min = Float.parseFloat(t.group(1));
            avg = Float.parseFloat(t.group(2));
            max = Float.parseFloat(t.group(3));
        }
        return new Result(received > 0 ? 0 : -2, ip, sent, received, min, avg, max, text);
    }

    private static Result reach(InetAddress target, Output output) {
        StringBuilder text = new StringBuilder();
        float min = Float.MAX_VALUE, max = 0, sum = 0;
        int received = 0;
        for (int i = 0; i < COUNT; i++) {
            long t0 = System.nanoTime();
            boolean ok;
            try {
                ok = target.isReachable(TIMEOUT_MS);
            } catch (IOException e) {
                ok = false;
            }
            float ms = (System.nanoTime() - t0) / 1e6f;
            String line = (i + 1) + ": " + (ok ? "reached in " + ms + " ms" : "no answer");
            output.write(line);
            text.append(line).append('\n');
            if (ok) {
                received++;
                min = Math.min(min, ms);
                max = Math.max(max, ms);
                sum += ms;
            }
        }
        String line = COUNT + " sent, " + received + " received";
        output.write(line);
        text.append(line).append('\n');
        return received > 0
                ? new Result(0, target.getHostAddress(), COUNT, received, min, sum / received, max, text.toString())
                : new Result(-2, target.getHostAddress(), COUNT, 0, 0, 0, 0, text.toString());
    }
}
