/*
 * Tests play puzzles in CrosswordActivity built with Robolectric. Before each test, puzzle 0 of
 * pack 0 is opened and its first across clue is selected. Helpers type a letter with its key code,
 * choose a reveal menu item and read the check message. Most tests then assert on the shared
 * static puzzle and view of CrosswordActivity. The last test builds a 3 by 4 puzzle from bytes
 * written in the order readPuzzle reads them, and plays, saves, reloads and clears it.
 */
package com.fenvidex.crossword.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Playing a puzzle on the grid screen and the clue screen. */
@RunWith(RobolectricTestRunner.class)
public class GridTest {
    private ActivityController<CrosswordActivity> controller;
    private CrosswordActivity activity;
    private CrosswordGrid puzzle;
    private Clue firstAcross;

    @Before
    public void openFirstPuzzle() {
        TestSupport.freshState();
        TestSupport.initPacks(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CrosswordActivity.class)
                .putExtra("packId", 0).putExtra("puzzleId", 0);
        controller = Robolectric.buildActivity(CrosswordActivity.class, intent).setup();
        activity = controller.get();
        TestSupport.idle();
        // The puzzle and view are static fields of CrosswordActivity, so they are read only after
        // setup has run.
        puzzle = CrosswordActivity.puzzle;
        // Index 1, because index 0 lines up with the Across header row of the clue list.
        firstAcross = puzzle.clueEntries.get(1);
        CrosswordActivity.crosswordView.selectClue(true, firstAcross.number);
    }

    private void type(char letter) {
        // The key code is derived from the letter: 'C' gives KEYCODE_A + 2.
        CrosswordActivity.crosswordView.onLetterEntered(letter, KeyEvent.KEYCODE_A + letter - 'A');
    }

    private void chooseReveal(int item) {
        // The reveal menu shows a list dialog. As the tests below use it, item 0 reveals the
        // cursor cell, 1 the cell's word, and 2 the whole puzzle after a confirmation.
        shadowOf(activity).clickMenuItem(ResId.menuReveal);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, item, item);
        TestSupport.idle();
    }

    private String check() {
        shadowOf(activity).clickMenuItem(ResId.menuCheck);
        return TestSupport.latestDialogMessage();
    }

    @Test
    public void typingAWordFillsItsCellsAndMovesTheCursor() {
        assertEquals("Crossword 1: Puzzle 1", activity.getTitle().toString());
        type(firstAcross.answer.charAt(0));
        // After the first letter, the cursor has moved one cell right along the across word.
        assertEquals(firstAcross.startX + 1, puzzle.curX);
        for (char c : firstAcross.answer.substring(1).toCharArray()) {
            type(c);
        }
        assertEquals(firstAcross.answer, new String(firstAcross.getLetters()));
        // One filled word leaves the puzzle in state 3; only a fully filled grid reaches 4 in the
        // tests below.
        assertEquals(3, puzzle.playState);
    }

    @Test
    public void revealFillsTheCursorCellThenItsWord() {
        CrosswordActivity.crosswordView.selectClue(true, firstAcross.number);
        // With the cursor on the second cell, revealing the cell must leave the first one '.'
        // (empty).
        puzzle.curX = firstAcross.startX + 1;
        chooseReveal(0);
        char[] letters = firstAcross.getLetters();
        assertEquals('.', letters[0]);
        assertEquals(firstAcross.answer.charAt(1), letters[1]);

        chooseReveal(1);
        assertEquals(firstAcross.answer, new String(firstAcross.getLetters()));
    }

    @Test
    public void revealWholePuzzleThenClearGridAfterConfirming() {
        chooseReveal(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // Every cell revealed means state 4.
        assertEquals(4, puzzle.playState);
        assertEquals(firstAcross.answer, new String(firstAcross.getLetters()));

        // A letter deleted with the on-screen key leaves a blank, and the saved puzzle is
        // started, not solved.
        CrosswordActivity.crosswordView.onLetterEntered(' ', KeyEvent.KEYCODE_DEL);
        // Pause and resume go through the save path; the state loaded back for puzzle 0 must then
        // be 3.
        controller.pause().resume();
        PackPreferences.clearPack(activity, 0);
        assertEquals(3, PackPreferences.loadPuzzles(activity, 0).get(0).playState);
        // Filled again so that Show result has a full grid to act on; after confirming, state is 2
        // and every letter is '.'.
        puzzle.revealAll();

        shadowOf(activity).clickMenuItem(ResId.menuShowResult);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(2, puzzle.playState);
        assertTrue(new String(firstAcross.getLetters()).matches("\\.+"));
    }

    @Test
    public void checkReportsProgressThenTheSolvedMessage() {
        String progress = check();
        // An untouched puzzle's check message starts with the not-started status; more text may
        // follow it.
        assertTrue(progress, progress.startsWith(activity.getString(ResString.statusNotStarted)));

        for (char c : firstAcross.answer.toCharArray()) {
            type(c);
        }
        assertTrue(check().startsWith(activity.getString(ResString.statusOneFilled)));

        puzzle.revealAll();
        // With every cell filled, the message is exactly statusMessage, with nothing after it.
        assertEquals(activity.getString(ResString.statusMessage), check());
    }

    @Test
    public void clueScreenListsNumberedCluesUnderTheTwoHeaders() {
        shadowOf(activity).clickMenuItem(ResId.menuClues);
        Intent started = shadowOf(activity).getNextStartedActivity();
        ClueActivity clues = Robolectric.buildActivity(ClueActivity.class, started).setup().get();
        ListView list = clues.findViewById(ResId.clues);

        // A volume key keeps its own action and types nothing.
        int x = puzzle.curX;
        // Returning false leaves the volume key to the system; the cursor stays put and its cell
        // stays '.'.
        assertFalse(clues.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(x, puzzle.curX);
        assertEquals('.', puzzle.cells[x][puzzle.curY]);

        assertEquals("Across", rowText(list, 0));
        assertEquals(firstAcross.number + ". " + firstAcross.clueText, rowText(list, 1));
        // The Down header follows the Across header and one row for each across clue: 5 across
        // clues put it at position 6.
        int down = puzzle.acrossClues.length + 1;
        assertEquals("Down", rowText(list, down));
        // Each downClues entry holds the clue number at 0 and its text at 1.
        assertEquals(puzzle.downClues[0][0] + ". " + puzzle.downClues[0][1], rowText(list, down + 1));
    }

    /** A grid three cells wide and four high: 1 across CAT, 2 down TOES. */
    private CrosswordGrid narrowPuzzle() throws IOException {
        CrosswordGrid grid = new CrosswordGrid(activity);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Written in the order readPuzzle reads them: width, height, the 12-cell solution, clue
        // count, and for each clue two ints, its text and its answer, with strings passed through
        // rot13.
        out.writeInt(3);
        out.writeInt(4);
        // The solution runs row by row as CAT, ..O, ..E and ..S, so the T of CAT starts TOES down
        // the third column.
        out.writeUTF(grid.rot13("CAT..O..E..S"));
        out.writeInt(2);
        out.writeInt(1);
        out.writeInt(1);
        out.writeUTF(grid.rot13("Pet"));
        out.writeUTF(grid.rot13("CAT"));
        out.writeInt(-2);
        out.writeInt(2);
        out.writeUTF(grid.rot13("Foot digits"));
        out.writeUTF(grid.rot13("TOES"));
        grid.readPuzzle(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), false);
        grid.puzzleIndex = 1;
        // ensureInitialized is called after puzzleIndex is set, so the grid is ready to be played
        // like a loaded one.
        grid.ensureInitialized();
        return grid;
    }

    @Test
    public void aGridTallerThanWideIsNumberedSolvedDrawnSavedRestoredAndCleared() throws IOException {
        // The test relies on the activity for puzzleId 1 taking this grid from the loaded list of
        // pack 0.
        PackPreferences.loadPuzzles(activity, 0).set(1, narrowPuzzle());
        Intent intent = new Intent(activity, CrosswordActivity.class).putExtra("packId", 0).putExtra("puzzleId", 1);
        ActivityController<CrosswordActivity> narrow = Robolectric.buildActivity(CrosswordActivity.class, intent).setup();
        CrosswordGrid grid = CrosswordActivity.puzzle;
        // Cell (2, 0) carries label 2, since TOES starts on the last letter of CAT.
        assertEquals("2", grid.cellLabel(2, 0));
        CrosswordActivity.crosswordView.selectClue(true, "1");
        for (char c : "CAT".toCharArray()) {
            type(c);
        }
        CrosswordActivity.crosswordView.selectClue(false, "2");
        for (char c : "TOES".toCharArray()) {
            type(c);
        }
        // Both words filled means the whole grid is filled, so the state is 4.
        assertEquals(4, grid.playState);
        // Drawing into a 300 by 400 bitmap exercises the drawing of a grid that is taller than it
        // is wide.
        CrosswordActivity.crosswordView.draw(new Canvas(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)));
        narrow.pause();

        // Pausing stored the answer; this reads puzzle 1's saved answer string back from the table
        // of pack 0.
        Cursor saved = new PuzzleDatabase(activity).queryPuzzles(new String[] { "answer" }, "puzzleId=?", new String[] { "1" }, null, 0);
        saved.moveToFirst();
        CrosswordGrid restored = narrowPuzzle();
        // A fresh copy loaded from that string must come back solved, with every letter.
        restored.loadState(saved.getString(0));
        saved.close();
        assertEquals(4, restored.playState);
        assertEquals("CAT..O..E..S", restored.getGridText());
        restored.clearGrid();
        // Clearing turns all 12 cells into '.'.
        assertEquals("............", restored.getGridText());
    }

    private static String rowText(ListView list, int position) {
        // getView builds the row straight from the adapter, without laying out the list.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(ResId.clueText)).getText().toString();
    }
}
