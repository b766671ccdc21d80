/*
 * Drives the app's screens under Robolectric from the pack list downward. Robolectric records
 * started activities instead of launching them, so the helpers click an item, take the recorded
 * intent and build the next activity from it, idling after setup. A puzzle's status is read from
 * the content description of its row's status icon. Tests cover a pack's puzzle list, resuming the
 * last puzzle, typing on the on-screen keyboards, the keyboard and hint settings, the
 * locked-puzzle store path, a purchase unlocking a pack and resetting a pack from its menu.
 */
package com.fenvidex.crossword.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;

/** From the pack list to a pack's puzzles, the grid, its keyboard, settings and the store. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Rebuilt before every test; some tests replace it with a fresh one to see state saved by
     * later screens.
     */
    private PackListActivity packList;

    @Before
    public void startPackList() {
        TestSupport.freshState();
        packList = Robolectric.buildActivity(PackListActivity.class).setup().get();
        TestSupport.idle();
    }

    private PuzzleListActivity openPack(int position) {
        GridView packs = packList.findViewById(ResId.packGrid);
        // The click passes a null view and uses the position as both position and row id.
        packs.performItemClick(null, position, position);
        Intent started = shadowOf(packList).getNextStartedActivity();
        // The pack list only records its intent, so the puzzle list is built from that intent
        // here.
        PuzzleListActivity puzzles = Robolectric.buildActivity(PuzzleListActivity.class, started).setup().get();
        TestSupport.idle();
        return puzzles;
    }

    private static CharSequence statusOf(PuzzleListActivity puzzles, int position) {
        GridView grid = puzzles.getGridView();
        // A row is inflated with a null convertView, and its status icon's content description
        // gives text such as Started or Locked.
        View row = grid.getAdapter().getView(position, null, grid);
        return row.findViewById(ResId.statusIcon).getContentDescription();
    }

    private CrosswordActivity openPuzzle(PuzzleListActivity puzzles, int position) {
        puzzles.getGridView().performItemClick(null, position, position);
        Intent started = shadowOf(puzzles).getNextStartedActivity();
        CrosswordActivity grid = Robolectric.buildActivity(CrosswordActivity.class, started).setup().get();
        TestSupport.idle();
        return grid;
    }

    @Test
    public void packOpensThreePuzzlesWithTheThirdLocked() {
        PuzzleListActivity puzzles = openPack(0);
        // Positions are zero-based while titles count from one: position 0 shows "Pack 1".
        assertEquals("Pack 1", puzzles.getTitle().toString());
        assertEquals(3, puzzles.getGridView().getAdapter().getCount());
        assertEquals("Not started", statusOf(puzzles, 0));
        assertEquals("Locked", statusOf(puzzles, 2));
    }

    @Test
    public void firstPuzzleOpensTheGridAndIsOfferedForResume() {
        PuzzleListActivity puzzles = openPack(2);
        // Pack position 2, puzzle 0 gives the title "Crossword 3: Puzzle 1".
        CrosswordActivity grid = openPuzzle(puzzles, 0);
        assertEquals("Crossword 3: Puzzle 1", grid.getTitle().toString());

        // A fresh pack list reads back the last opened puzzle for its resume button's label.
        packList = Robolectric.buildActivity(PackListActivity.class).setup().get();
        View resume = packList.findViewById(ResId.resumeButton);
        assertEquals("Resume Pack 3: Puzzle 1", ((android.widget.Button) resume).getText().toString());
        resume.performClick();
        PuzzleListActivity resumed = Robolectric.buildActivity(PuzzleListActivity.class,
                shadowOf(packList).getNextStartedActivity()).setup().get();
        // The resumed puzzle list starts the grid at once, with packId 2 and puzzleId 0 naming the
        // zero-based pack and puzzle.
        Intent reopened = shadowOf(resumed).getNextStartedActivity();
        assertEquals(2, reopened.getIntExtra("packId", -1));
        assertEquals(0, reopened.getIntExtra("puzzleId", -1));
    }

    @Test
    public void onScreenKeyTypesItsLetterAndDeleteClearsIt() {
        CrosswordActivity grid = openPuzzle(openPack(0), 0);
        // The activity keeps the puzzle in a static field, which the test reads directly.
        CrosswordGrid puzzle = CrosswordActivity.puzzle;
        int x = puzzle.curX;
        int y = puzzle.curY;
        SmallKeyboard keyboard = grid.findViewById(ResId.smallKeyboard);
        assertEquals(View.VISIBLE, keyboard.getVisibility());

        TestSupport.press(keyboard, "Q");
        assertEquals('Q', puzzle.cells[x][y]);
        // Typing may move the cursor, so the cursor and the selection are put back on the typed
        // cell before DEL.
        puzzle.curX = x;
        puzzle.curY = y;
        puzzle.selection.setPosition(x, y);
        TestSupport.press(keyboard, "DEL");
        assertTrue(!puzzle.hasLetter(x, y));
    }

    /** Which of the three keyboards in the layout are showing, as 0/1 flags in id order. */
    private static String shown(android.app.Activity screen, int... ids) {
        // Example: only the second id visible gives "010".
        StringBuilder flags = new StringBuilder();
        for (int id : ids) {
            flags.append(screen.findViewById(id).getVisibility() == View.VISIBLE ? '1' : '0');
        }
        return flags.toString();
    }

    @Test
    public void chosenKeyboardAloneShowsTypesAndHides() {
        // Each pref_keyboard value must show only its own keyboard, on the grid and on the clue
        // screen; the choice is passed as the assertion message.
        String[] choices = {"custom0", "custom1", "custom2"};
        String[] expected = {"100", "010", "001"};
        for (int i = 0; i < choices.length; i++) {
            PreferenceManager.getDefaultSharedPreferences(packList).edit()
                    .putString("pref_keyboard", choices[i]).putBoolean("pref_hidekeyboard", false).commit();
            CrosswordActivity grid = openPuzzle(openPack(0), 0);
            assertEquals(choices[i], expected[i], shown(grid, ResId.smallKeyboard, ResId.smallKeyboardCustom1,
                    ResId.smallKeyboardCustom2));
            CrosswordGrid puzzle = CrosswordActivity.puzzle;
            int x = puzzle.curX;
            int y = puzzle.curY;
            // Presses go through the static CrosswordActivity.smallKeyboard, so the letter reaches
            // whichever keyboard the activity stored there.
            TestSupport.press(CrosswordActivity.smallKeyboard, "Q");
            assertEquals('Q', puzzle.cells[x][y]);

            // The clues menu item starts ClueActivity, which is built here from the recorded
            // intent.
            shadowOf(grid).clickMenuItem(ResId.menuClues);
            ClueActivity clues = Robolectric.buildActivity(ClueActivity.class,
                    shadowOf(grid).getNextStartedActivity()).setup().get();
            assertEquals(choices[i], expected[i], shown(clues, ResId.keyboard, ResId.keyboardCustom1,
                    ResId.keyboardCustom2));
        }

        // With pref_hidekeyboard true, none of the three keyboards shows.
        PreferenceManager.getDefaultSharedPreferences(packList).edit().putBoolean("pref_hidekeyboard", true).commit();
        CrosswordActivity grid = openPuzzle(openPack(0), 0);
        assertEquals("000", shown(grid, ResId.smallKeyboard, ResId.smallKeyboardCustom1, ResId.smallKeyboardCustom2));
    }

    @Test
    public void settingChangedOnTheSettingsScreenIsWhatLoadPreferencesReads() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference hints = (CheckBoxPreference) settings.getPreferenceScreen().findPreference("pref_hints");
        // Hints start unchecked after freshState; checking the box must reach the static
        // hintsEnabled through loadPreferences.
        assertTrue(!hints.isChecked());
        hints.setChecked(true);

        packList.loadPreferences();
        assertTrue(BaseCrosswordActivity.hintsEnabled);
    }

    @Test
    public void lockedPuzzleLeadsToTheStoreAndStaysLockedUnpaid() {
        PuzzleListActivity puzzles = openPack(1);
        // Position 2 in the pack at position 1 is locked, so the click starts nothing and shows
        // the store dialog instead.
        puzzles.getGridView().performItemClick(null, 2, 2);
        assertNull(shadowOf(puzzles).getNextStartedActivity());
        AlertDialog store = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(puzzles.getString(ResString.storeMessage), TestSupport.latestDialogMessage());

        // Accepting the dialog here ends in the store-unavailable toast; product "pack2" stays
        // locked and its row still shows Locked.
        store.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(puzzles.getString(ResString.storeUnavailable), ShadowToast.getTextOfLatestToast());
        assertTrue(!PackListActivity.isPackUnlocked("pack2"));
        assertEquals("Locked", statusOf(puzzles, 2));
    }

    @Test
    public void completedPurchaseUnlocksThePack() throws Exception {
        // A Purchase for product pack2 with purchaseState 0; response code 0 is
        // BillingResponseCode.OK, and the private listener is reached by reflection and called as
        // the billing client would call it.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"pack2\",\"purchaseTime\":5,"
                + "\"purchaseState\":0,\"purchaseToken\":\"token\",\"acknowledged\":true}", "signature");
        Field field = PackListActivity.class.getDeclaredField("purchaseListener");
        field.setAccessible(true);
        ((PurchasesUpdatedListener) field.get(packList)).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(purchase));
        TestSupport.idle();

        // Only the bought product unlocks, and the third puzzle of that pack now shows Not
        // started.
        assertTrue(PackListActivity.isPackUnlocked("pack2"));
        assertTrue(!PackListActivity.isPackUnlocked("pack3"));
        assertEquals("Not started", statusOf(openPack(1), 2));
    }

    @Test
    public void resetPackFromItsMenuClearsAStartedPuzzle() throws Exception {
        PuzzleListActivity puzzles = openPack(0);
        puzzles.getGridView().performItemClick(null, 0, 0);
        ActivityController<CrosswordActivity> grid = Robolectric.buildActivity(CrosswordActivity.class,
                shadowOf(puzzles).getNextStartedActivity()).setup();
        // A letter is entered through the crossword view and the activity is run down to destroy,
        // after which the puzzle is expected to read as Started.
        CrosswordActivity.crosswordView.onLetterEntered('Z', 0);
        grid.pause().stop().destroy();
        // clearPack followed by onPacksLoaded with the loaded pack ids refreshes the list before
        // its row is read.
        PackPreferences.clearPack(puzzles, 0);
        puzzles.onPacksLoaded(BaseCrosswordActivity.loadedPackIds);
        assertEquals("Started", statusOf(puzzles, 0));

        // The reset finishes asynchronously, so after confirming it the test waits until the
        // stored play state is below 3 and the row reads Not started.
        shadowOf(puzzles).clickMenuItem(ResId.menuResetPack);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> PackPreferences.loadPuzzles(puzzles, 0).get(0).playState < 3
                && "Not started".contentEquals(statusOf(puzzles, 0)));
        assertEquals("Not started", statusOf(puzzles, 0));
    }
}
