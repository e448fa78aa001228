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
    }

    public static void start(String host, Output output, Callback complete) {
        Command.start("traceroute", () -> {
            InetAddress address = Command.resolve(host, output);
            if (address == null) {
                complete.complete(new Result());
                return;
            }
            String ip = address.getHostAddress();
            String traceroute = Command.find("traceroute");
            String tracepath = traceroute == null ? Command.find("tracepath") : null;
            try {
                if (traceroute != null) {
                    Command.run(output, traceroute, "-n", "-q", "1", "-w", "2", "-m", String.valueOf(MAX_HOPS), ip);
                } else if (tracepath != null) {
                    Command.run(output, tracepath, "-n", "-m", String.valueOf(MAX_HOPS), ip);
                } else {
                    output.write("no traceroute or tracepath on this system: route to " + ip + " not traced");
                }
            } catch (IOException e) {
                output.write(e.toString());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            complete.complete(new Result());
        });
    }
}
