/*
 * Stand-in for qiniu netdiag (not served): the route to a host, by the system's traceroute (or
 * tracepath) when it has one; without either it reports that the route cannot be traced here.
 */
package com.qiniu.android.netdiag;

import java.io.IOException;
import java.net.InetAddress;

public final class TraceRoute {
    static final int MAX_HOPS = 20;

    private TraceRoute() {
    }

    public interface Callback {
        void complete(Result result);
    }

    public static final class Result {
        /** 0 when traced, -1 when the host did not resolve, -2 when no tool could trace it. */
        public final int code;
        public final String ip;
        /** The tool's report, one hop a line. */
        public final String text;

        Result(int code, String ip, String text) {
            this.code = code;
            this.ip = ip;
            this.text = text;
        }
    }

    public static void start(String host, Output output, Callback complete) {
        Command.start("traceroute", () -> {
            InetAddress address = Command.resolve(host, output);
            if (address == null) {
                complete.complete(new Result(-1, null, ""));
                return;
            }
            String ip = address.getHostAddress();
            String traceroute = Command.find("traceroute");
            String tracepath = Command.find("tracepath");
            try {
                if (traceroute != null) {
                    complete.complete(new Result(0, ip, Command.run(output, traceroute, "-n", "-q", "1", "-w", "2",
                            "-m", String.valueOf(MAX_HOPS), ip)));
                    return;
                }
                if (tracepath != null) {
                    complete.complete(new Result(0, ip, Command.run(output, tracepath, "-n", "-m", String.valueOf(MAX_HOPS), ip)));
                    return;
                }
                output.write("no traceroute or tracepath on this system: route to " + ip + " not traced");
            } catch (IOException e) {
                output.write(e.toString());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            complete.complete(new Result(-2, ip, ""));
        });
    }
}
