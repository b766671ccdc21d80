package com.fenvidex.crossword.grid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import publisher.PublisherServer;

/** Shared test steps: a fresh app state, and waiting for the main looper. */
final class TestSupport {
    private TestSupport() {
    }

    /** Drops what the app keeps in static fields between Robolectric tests. */
    static void freshState() {
        PackPreferences.close();
        PackPreferences.reset(null);
        BaseCrosswordActivity.loadedPackIds.clear();
        BaseCrosswordActivity.packDates.clear();
        BaseCrosswordActivity.prefsLoaded = false;
        BaseCrosswordActivity.billingClient = null;
        CrosswordApplication.products.clear();
        CrosswordView.firstDraw = true;
        CrosswordActivity.smallKeyboard = null;
    }

    /** Starts the publisher's stand-in on a free port and points the app at it. */
    static PublisherServer startServer() throws IOException {
        PublisherServer server = new PublisherServer(0, new File("stubs/server/data"));
        AppConfig.serverUrl = "http://127.0.0.1:" + server.getPort();
        return server;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    /** The message of the latest dialog shown. */
    static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }
}
