package com.fenvidex.crossword.grid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.os.SystemClock;
import android.view.MotionEvent;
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

    /** Makes every pack's rows, as the pack list does at its start. */
    static void initPacks(Context ctx) {
        for (int pack = 0; pack < AppConfig.packCount; pack++) {
            PackPreferences.initPack(ctx, pack);
        }
    }

    /** Starts the publisher's stand-in on a free port and points the app at it. */
    static PublisherServer startServer() throws IOException {
        PublisherServer server = new PublisherServer(0, new File("stubs/server/data"));
        AppConfig.serverUrl = "http://127.0.0.1:" + server.getPort();
        return server;
    }

    /** Types a letter into the puzzle's first across cell and saves it, as the grid screen does. */
    static CrosswordGrid startPuzzle(Context ctx, int pack, int index, char letter) {
        CrosswordGrid grid = PackPreferences.loadPuzzles(ctx, pack).get(index);
        grid.ensureSelection();
        grid.curX = grid.acrossStartXOf(0);
        grid.curY = grid.acrossStartYOf(0);
        grid.typeLetter(letter);
        new PuzzleDatabase(ctx).updatePuzzleAnswer(ctx, grid);
        return grid;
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

    /** Touches the keyboard's key with that label. */
    static void press(SmallKeyboard keyboard, String label) {
        for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
            if (label.equals(String.valueOf(key.label))) {
                float cx = key.x + key.width / 2f;
                float cy = key.y + key.height / 2f;
                long now = SystemClock.uptimeMillis();
                keyboard.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, cx, cy, 0));
                keyboard.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, cx, cy, 0));
                idle();
                return;
            }
        }
        throw new AssertionError("no key " + label);
    }
}
