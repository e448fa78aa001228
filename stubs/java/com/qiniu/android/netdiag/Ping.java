/*
 * Stand-in for qiniu netdiag (not served): an ICMP ping of an address, by the system's ping tool
 * when it has one; otherwise by InetAddress.isReachable (ICMP where allowed, else a TCP echo).
 */
package com.qiniu.android.netdiag;

import java.io.IOException;
import java.net.InetAddress;

public final class Ping {
    static final int COUNT = 5;
    static final int TIMEOUT_MS = 2_000;

    private Ping() {
    }

    public interface Callback {
        void complete(Result result);
    }

    public static final class Result {
    }

    public static void start(String address, Output output, Callback complete) {
        Command.start("ping", () -> {
            InetAddress target = Command.resolve(address, output);
            if (target == null) {
                complete.complete(new Result());
                return;
            }
            String ip = target.getHostAddress();
            String tool = Command.find("ping");
            if (tool != null) {
                try {
                    Command.run(output, tool, "-n", "-c", String.valueOf(COUNT), ip);
                    complete.complete(new Result());
                    return;
                } catch (IOException e) {
                    output.write(tool + ": " + e);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            reach(target, output);
            complete.complete(new Result());
        });
    }

    private static void reach(InetAddress target, Output output) {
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
            output.write((i + 1) + ": " + (ok ? "reached in " + ms + " ms" : "no answer"));
            if (ok) {
                received++;
            }
        }
        output.write(COUNT + " sent, " + received + " received");
    }
}
