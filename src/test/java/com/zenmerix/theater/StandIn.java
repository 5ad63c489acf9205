package com.zenmerix.theater;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Starts the backend stand-in (stubs/server.js) on a free loopback port and points the app's
 * server setting at it; one per test class.
 */
public final class StandIn {
    private static Process process;

    private StandIn() {
    }

    /** Extra arguments go to the server, e.g. "--seed", file. */
    public static synchronized String start(String... args) throws Exception {
        stop();
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.Arrays.asList(
                "node", new File("stubs/server.js").getAbsolutePath(), "--port", "0"));
        cmd.addAll(java.util.Arrays.asList(args));
        process = new ProcessBuilder(cmd)
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("LISTENING ")) {
            // Skips anything the server prints before it is ready.
        }
        if (line == null) throw new IllegalStateException("stand-in did not start");
        String url = "http://127.0.0.1:" + line.substring("LISTENING ".length()).trim();
        System.setProperty("zenmerix.server_url", url);
        return url;
    }

    public static synchronized void stop() {
        if (process != null) {
            process.destroy();
            process = null;
        }
    }

    /** Runs the main looper until the condition holds, while background calls reach the stand-in. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            Thread.sleep(50);
        }
    }
}
