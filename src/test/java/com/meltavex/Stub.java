package com.meltavex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * The host's part of a run: starts the stand-in server of stubs/ once and points the app's feed
 * setting and, through the JVM's proxy settings, its fixed hosts at it.
 */
final class Stub {
    static StubServer server;

    static void start() throws IOException {
        if (server == null) {
            server = new StubServer(Paths.get("stubs/data"), 0);
        }
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        MainActivity.XML_URL = "http://localhost:" + server.port() + "/apps/channels.xml";
    }

    /** Runs the main looper until the condition holds: the app posts its results from its own threads. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Waits for the next activity that this one starts: the app starts some from its own threads. */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }
}
