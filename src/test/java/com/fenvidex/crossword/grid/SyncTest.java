/*
 * Runs the pack list's backup and restore menu items end to end against a local publisher server
 * that is started fresh for each test. runMenu fills in the key and PIN dialog, confirms it and
 * waits for a new dialog whose message starts with the expected text, then returns that message.
 * startedCountOfFirstPack reads the first pack cell's second statistic.
 */
package com.fenvidex.crossword.grid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import publisher.PublisherServer;

/** Backup and restore through the publisher's stand-in, from the pack list's menu. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private PublisherServer server;
    private PackListActivity packList;

    @Before
    public void setUp() throws Exception {
        // Static fields carry over between Robolectric tests, so they are cleared before the
        // activity is built.
        TestSupport.freshState();
        // startServer sets AppConfig.serverUrl, so it has to come before the activity is set up.
        server = TestSupport.startServer();
        packList = Robolectric.buildActivity(PackListActivity.class).setup().get();
        TestSupport.idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String runMenu(int item, String key, String pin, String expectedStart) throws Exception {
        shadowOf(packList).clickMenuItem(item);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ResId.syncKeyInput)).setText(key);
        ((EditText) dialog.findViewById(ResId.syncPinInput)).setText(pin);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reply arrives off the main thread, so the looper is idled for up to ten seconds; on
        // timeout the latest message is returned anyway and the assertion then fails.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != dialog
                && TestSupport.latestDialogMessage().startsWith(expectedStart));
        return TestSupport.latestDialogMessage();
    }

    private String startedCountOfFirstPack() {
        GridView packs = packList.findViewById(ResId.packGrid);
        // Passing null as the recycled view makes the adapter build a new cell from its current
        // data.
        return ((TextView) packs.getAdapter().getView(0, null, packs).findViewById(ResId.secondStat)).getText().toString();
    }

    @Test
    public void backupThenRestoreBringsAStartedPuzzleBack() throws Exception {
        TestSupport.startPuzzle(packList, 0, 0, 'K');
        assertEquals("Your puzzles are backed up.", runMenu(ResId.menuBackup, "alice", "1234", "Your"));

        // Removing the local answer and preferences drops the count to 0, so a count of 1
        // afterwards can only come from the restore.
        new PuzzleDatabase(packList).clearPuzzleAnswer(0);
        PackPreferences.reset(packList);
        packList.refreshPackList();
        assertEquals("0", startedCountOfFirstPack());

        assertEquals("Restored 1 puzzles.", runMenu(ResId.menuSync, "alice", "1234", "Restored"));
        assertEquals("1", startedCountOfFirstPack());
        assertEquals(3, PackPreferences.loadPuzzles(packList, 0).get(0).playState);
    }

    @Test
    public void emptyPinShowsMissingDetailsAndSendsNothing() throws Exception {
        TestSupport.startPuzzle(packList, 0, 0, 'K');
        String missing = packList.getString(ResString.missingSyncDetails);
        assertEquals(missing, runMenu(ResId.menuBackup, "alice", "", missing));
        // The server answers 404 for any path that was never POSTed or PUT and is not in its data
        // folder, so this GET shows nothing was uploaded under the hashed key.
        HttpURLConnection get = (HttpURLConnection) new URL(AppConfig.serverUrl + "/backup/"
                + AppConfig.flavor + "/" + SyncHelper.hashKey("alice", "")).openConnection();
        assertEquals(404, get.getResponseCode());
    }

    @Test
    public void restoreOfAKeyWithNothingStoredFails() throws Exception {
        assertEquals("Restore failed: no backup was found for this key and PIN",
                runMenu(ResId.menuSync, "nobody", "0000", "Restore failed"));
    }

    @Test
    public void backupWithNothingStartedSaysSo() {
        shadowOf(packList).clickMenuItem(ResId.menuBackup);
        // The message is read right after the click, with no looper idling.
        assertEquals("No puzzles to backup yet", TestSupport.latestDialogMessage());
    }
}
