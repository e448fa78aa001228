/*
 * Part of the qiniu netdiag stand-in (not served): resolves a probe's host, and runs a system tool
 * (ping, traceroute) when the system has it, passing each line it prints to the probe's Output.
 */
package com.qiniu.android.netdiag;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

final class Command {
    private Command() {
    }

    /** The tool's path on PATH, or null when the system has none. */
    static String find(String name) {
        String path = System.getenv("PATH");
        for (String dir : (path == null ? "/system/bin:/bin:/usr/bin:/sbin:/usr/sbin" : path).split(File.pathSeparator)) {
            File f = new File(dir, name);
            if (f.isFile() && f.canExecute()) {
                return f.getPath();
            }
        }
        return null;
    }

    /** Runs the command to its end, writing each line it prints to out. */
    static void run(Output out, String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                out.write(line);
            }
        }
        p.waitFor();
    }

    /** The host's address, or null (after writing "unknown host") when it does not resolve. */
    static InetAddress resolve(String host, Output out) {
        try {
            return InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            out.write("unknown host " + host);
            return null;
        }
    }

    static void start(String name, Runnable probe) {
        Thread t = new Thread(probe, "netdiag-" + name);
        t.setDaemon(true);
        t.start();
    }
}
