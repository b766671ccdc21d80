package com.fenvidex.crossword.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowDialog;

/** Playing a puzzle on the grid screen and the clue screen. */
@RunWith(RobolectricTestRunner.class)
public class GridTest {
    private CrosswordActivity activity;
    private CrosswordGrid puzzle;
    private Clue firstAcross;

    @Before
    public void openFirstPuzzle() {
        TestSupport.freshState();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CrosswordActivity.class)
                .putExtra("packId", 0).putExtra("puzzleId", 0);
        activity = Robolectric.buildActivity(CrosswordActivity.class, intent).setup().get();
        TestSupport.idle();
        puzzle = CrosswordActivity.puzzle;
        firstAcross = puzzle.clueEntries.get(1);
        CrosswordActivity.crosswordView.selectClue(true, firstAcross.number);
    }

    private void type(char letter) {
        CrosswordActivity.crosswordView.onLetterEntered(letter, KeyEvent.KEYCODE_A + letter - 'A');
    }

    private void chooseReveal(int item) {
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
        assertEquals(firstAcross.startRow + 1, puzzle.curX);
        for (char c : firstAcross.answer.substring(1).toCharArray()) {
            type(c);
        }
        assertEquals(firstAcross.answer, new String(firstAcross.getLetters()));
        assertEquals(3, puzzle.playState);
    }

    @Test
    public void revealFillsTheCursorCellThenItsWord() {
        CrosswordActivity.crosswordView.selectClue(true, firstAcross.number);
        puzzle.curX = firstAcross.startRow + 1;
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
        assertEquals(4, puzzle.playState);
        assertEquals(firstAcross.answer, new String(firstAcross.getLetters()));

        shadowOf(activity).clickMenuItem(ResId.menuShowResult);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(2, puzzle.playState);
        assertTrue(new String(firstAcross.getLetters()).matches("\\.+"));
    }

    @Test
    public void checkReportsProgressThenTheSolvedMessage() {
        String progress = check();
        assertTrue(progress, progress.startsWith(activity.getString(ResString.statusNotStarted)));

        for (char c : firstAcross.answer.toCharArray()) {
            type(c);
        }
        assertTrue(check().startsWith(activity.getString(ResString.statusOneFilled)));

        puzzle.revealAll();
        assertEquals(activity.getString(ResString.statusMessage), check());
    }

    @Test
    public void clueScreenListsNumberedCluesUnderTheTwoHeaders() {
        shadowOf(activity).clickMenuItem(ResId.menuClues);
        Intent started = shadowOf(activity).getNextStartedActivity();
        ClueActivity clues = Robolectric.buildActivity(ClueActivity.class, started).setup().get();
        ListView list = clues.findViewById(ResId.clues);

        assertEquals("Across", rowText(list, 0));
        assertEquals(firstAcross.number + ". " + firstAcross.clueText, rowText(list, 1));
        int down = puzzle.acrossClues.length + 1;
        assertEquals("Down", rowText(list, down));
        assertEquals(puzzle.downClues[0][0] + ". " + puzzle.downClues[0][1], rowText(list, down + 1));
    }

    private static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(ResId.clueText)).getText().toString();
    }
}
