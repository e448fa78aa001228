/*
 * Stand-in for qiniu netdiag (not served): times TCP connects to a host's port 80, a few in a row.
 */
package com.qiniu.android.netdiag;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class TcpPing {
    static final int PORT = 80;
    static final int COUNT = 3;
    static final int TIMEOUT_MS = 5_000;

    private TcpPing() {
    }

    public interface Callback {
        void complete(Result result);
    }

    public static final class Result {
    }

    public static void start(String host, Output output, Callback complete) {
        Command.start("tcpping", () -> {
            InetAddress address = Command.resolve(host, output);
            if (address == null) {
                complete.complete(new Result());
                return;
            }
            String ip = address.getHostAddress();
            output.write("connect to " + ip + ":" + PORT);
            long min = Long.MAX_VALUE, max = 0, sum = 0;
            int dropped = 0;
            for (int i = 0; i < COUNT; i++) {
                long t0 = System.currentTimeMillis();
                try (Socket s = new Socket()) {
                    s.connect(new InetSocketAddress(address, PORT), TIMEOUT_MS);
                    long t = System.currentTimeMillis() - t0;
                    min = Math.min(min, t);
                    max = Math.max(max, t);
                    sum += t;
                    output.write((i + 1) + ": connected in " + t + " ms");
                } catch (IOException e) {
                    dropped++;
                    output.write((i + 1) + ": " + e);
                }
            }
            int ok = COUNT - dropped;
            output.write("sent " + COUNT + ", dropped " + dropped
                    + (ok > 0 ? ", min/avg/max " + min + "/" + (sum / ok) + "/" + max + " ms" : ""));
            complete.complete(new Result());
        });
    }
}
