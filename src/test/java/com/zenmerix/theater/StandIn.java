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

    /** Extra arguments go to the server, e.g. "--seed", file, or "--port", n to start again where it was. */
    public static synchronized String start(String... args) throws Exception {
        stop();
        // The server reads the first of a repeated option, so a given "--port" comes before "0".
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.Arrays.asList(
                "node", new File("stubs/server.js").getAbsolutePath()));
        cmd.addAll(java.util.Arrays.asList(args));
        cmd.addAll(java.util.Arrays.asList("--port", "0"));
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
            try {
                process.waitFor();  // frees the port for a restart
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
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
