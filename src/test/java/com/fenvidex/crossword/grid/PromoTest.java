/*
 * Exercises the pack list's network features against a PublisherServer started for each test.
 * Starting PackListActivity fetches an update announcement and promotions, stores them in the
 * "myCustomSharedPrefs" preferences and saves a promo image to a private directory. The tests
 * check those stored values, the promotions dialog that the banner button opens, and the target
 * the banner opens once promotions are already stored.
 */
package com.fenvidex.crossword.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import publisher.PublisherServer;

/** The update check, the promotions and the banner, served by the publisher's stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PromoTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private PublisherServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshState();
        // Each test gets its own server after freshState, and tearDown stops it after the test.
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the pack list and waits until the asynchronous fetch has stored the title, the promos
     * and a non-empty image file; waiting on only one of them could return before the others are
     * written.
     */
    private PackListActivity startAndFetch() throws Exception {
        PackListActivity packList = Robolectric.buildActivity(PackListActivity.class).setup().get();
        SharedPreferences prefs = ctx.getSharedPreferences("myCustomSharedPrefs", Context.MODE_PRIVATE);
        File image = new File(ctx.getDir(PackListActivity.imageDirName, Context.MODE_PRIVATE), PackListActivity.promoImageFileName);
        TestSupport.idleUntil(() -> prefs.contains("title") && prefs.contains("promos") && image.length() > 0);
        return packList;
    }

    @Test
    public void startStoresTheAnnouncedUpdateAndItsImage() throws Exception {
        startAndFetch();
        SharedPreferences prefs = ctx.getSharedPreferences("myCustomSharedPrefs", Context.MODE_PRIVATE);
        // The stored title and target are the values the server announces for the update.
        assertEquals("Word Search", prefs.getString("title", null));
        assertEquals("https://www.publisher.example/games/wordsearch", prefs.getString("target", null));
        assertTrue(new File(ctx.getDir(PackListActivity.imageDirName, Context.MODE_PRIVATE),
                PackListActivity.promoImageFileName).length() > 0);
    }

    @Test
    public void promoDialogListsTheServedGamesAndOpensTheirTargets() throws Exception {
        PackListActivity packList = startAndFetch();
        // Here the banner opens a list dialog whose adapter is expected to hold the three served
        // games in the server's order.
        packList.findViewById(ResId.bannerButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals(3, list.getAdapter().getCount());
        String[] titles = new String[3];
        for (int i = 0; i < 3; i++) {
            // getView with a null convertView inflates a fresh row each time, so titles are read
            // without a ListView layout pass.
            titles[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(ResId.promoTitle)).getText().toString();
        }
        assertEquals("Word Search", titles[0]);
        assertEquals("Sudoku", titles[1]);
        assertEquals("Word Ladder", titles[2]);

        View sudoku = list.getAdapter().getView(1, null, list);
        // Clicking the button in the second row should start an ACTION_VIEW intent for that game's
        // target.
        sudoku.findViewById(ResId.promoButton).performClick();
        Intent opened = shadowOf(packList).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.publisher.example/games/sudoku", opened.getDataString());
    }

    @Test
    public void bannerOpensTheBannerTargetOnceThePromosAreStored() throws Exception {
        startAndFetch();
        // A second activity, set up after startAndFetch has stored the promos, is expected to send
        // the banner click straight to a view intent for the banner target instead of the dialog
        // shown above.
        PackListActivity again = Robolectric.buildActivity(PackListActivity.class).setup().get();
        TestSupport.idle();
        again.findViewById(ResId.bannerButton).performClick();
        Intent opened = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.publisher.example/games/sudoku", opened.getDataString());
    }
}
