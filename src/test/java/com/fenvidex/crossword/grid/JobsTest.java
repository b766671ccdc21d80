/*
 * Robolectric tests drive the app's screens as a user would. Each test starts from
 * TestSupport.freshState and initPacks. Helpers build a CrosswordActivity for a pack and puzzle,
 * click items and buttons of the latest dialog, and unwrap chooser intents. The tests cover grid
 * movement, touch, the landscape clue list, the clue screen, solving and what follows it, and
 * saving across a restart. They also cover sharing, feedback and rating, the newsletter offer,
 * help and reset all. Many assertions read CrosswordActivity's static puzzle, view and title, so
 * each test reads them after its own activity has been built.
 */
package com.fenvidex.crossword.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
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
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The grid's controls, the clue screen, solving, sharing, help and the pack list's menus. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.freshState();
        TestSupport.initPacks(ctx);
    }

    /**
     * Setup runs create, start and resume, and idling lets posted work finish before the static
     * fields are read.
     */
    private static ActivityController<CrosswordActivity> grid(int pack, int puzzle) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CrosswordActivity.class)
                .putExtra("packId", pack).putExtra("puzzleId", puzzle);
        ActivityController<CrosswordActivity> controller = Robolectric.buildActivity(CrosswordActivity.class, intent).setup();
        TestSupport.idle();
        return controller;
    }

    /**
     * Clicks a list item of the most recent dialog without passing a view, then idles so the
     * click's effects have run.
     */
    private static void clickDialogItem(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        TestSupport.idle();
    }

    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        TestSupport.idle();
    }

    /**
     * Shared content goes out wrapped in a chooser; this checks the wrapper and returns the intent
     * inside it.
     */
    private static Intent sharedIntent(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void hardwareKeysArrowsTitleTapAndWordButtonsMoveAroundTheGrid() {
        CrosswordActivity activity = grid(0, 0).get();
        CrosswordGrid puzzle = CrosswordActivity.puzzle;
        Clue first = puzzle.clueEntries.get(1);
        CrosswordActivity.crosswordView.selectClue(true, first.number);
        // A hardware letter key types into the current cell; DPAD_LEFT then moves the cursor back
        // to the word's first cell.
        activity.onKeyDown(KeyEvent.KEYCODE_B, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
        assertEquals('B', puzzle.cells[first.startX][first.startY]);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(first.startX, puzzle.curX);

        // The next-word button moves the cursor to the start of entry 2, and the title shows that
        // clue; the previous-word button goes back.
        activity.findViewById(ResId.nextWordButton).performClick();
        Clue next = puzzle.clueEntries.get(2);
        assertEquals(next.startX, puzzle.curX);
        assertEquals(next.startY, puzzle.curY);
        assertEquals(next.clueText, CrosswordActivity.titleView.getText().toString());
        activity.findViewById(ResId.previousWordButton).performClick();
        assertEquals(first.clueText, CrosswordActivity.titleView.getText().toString());

        // at a crossing, tapping the clue title switches between across and down
        for (int x = 0; x < puzzle.width; x++) {
            for (int y = 0; y < puzzle.height; y++) {
                if (puzzle.cellClueIndex[x][y][0] != -1 && puzzle.cellClueIndex[x][y][1] != -1) {
                    puzzle.curX = x;
                    puzzle.curY = y;
                }
            }
        }
        boolean across = puzzle.selection.acrossMode;
        // Tapping the title flips the direction at the same cell.
        CrosswordActivity.titleView.performClick();
        assertEquals(!across, puzzle.selection.acrossMode);
        int clue = puzzle.clueIndexAt(!across, puzzle.curX, puzzle.curY);
        // The title then shows the clue in the other direction at the cursor; index 1 of a clue
        // row is its text.
        assertEquals((across ? puzzle.downClues : puzzle.acrossClues)[clue][1], CrosswordActivity.titleView.getText().toString());
    }

    @Test
    public void touchingACellSelectsIt() {
        grid(0, 0);
        CrosswordView view = CrosswordActivity.crosswordView;
        CrosswordGrid puzzle = CrosswordActivity.puzzle;
        Clue last = puzzle.clueEntries.get(puzzle.clueEntries.size() - 1);
        // The cell centre is found in view pixels on the assumption that the grid is square and
        // centred. For example, a 480-pixel view with 10 cells of 40 pixels has a 40-pixel margin,
        // so cell 3 is centred at 40 + 3.5 × 40 = 180.
        int gridPixels = puzzle.width * view.cellSize;
        float x = (view.getWidth() - gridPixels) / 2f + (last.startX + 0.5f) * view.cellSize;
        float y = (view.getHeight() - gridPixels) / 2f + (last.startY + 0.5f) * view.cellSize;
        // A single ACTION_DOWN is enough to move the cursor.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        assertEquals(last.startX, puzzle.curX);
        assertEquals(last.startY, puzzle.curY);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeListsTheCluesBesideTheGridAndSelectsATappedOne() {
        grid(0, 0);
        CrosswordActivity activity = (CrosswordActivity) CrosswordActivity.crosswordView.getContext();
        ListView list = activity.findViewById(ResId.clueList);
        CrosswordGrid puzzle = CrosswordActivity.puzzle;
        // The rows are the Across header, n across clues, the Down header, then the down clues, so
        // n + 2 is the first down clue and clueEntries uses the same positions.
        int position = puzzle.acrossClues.length + 2;
        Clue down = puzzle.clueEntries.get(position);
        View row = list.getAdapter().getView(position, null, list);
        String text = ((TextView) row.findViewById(ResId.clueText)).getText().toString();
        // startsWith is used because the row may show more after the clue text.
        assertTrue(text, text.startsWith(down.number + ". " + down.clueText));

        // Tapping a down clue switches to down mode and puts the cursor on the clue's first cell.
        list.performItemClick(row, position, position);
        assertTrue(!puzzle.selection.acrossMode);
        assertEquals(down.startX, puzzle.curX);
        assertEquals(down.startY, puzzle.curY);
    }

    @Test
    public void clueScreenTypesIntoTheSelectedClueChecksAndCloses() {
        CrosswordActivity activity = grid(0, 0).get();
        CrosswordGrid puzzle = CrosswordActivity.puzzle;
        Clue first = puzzle.clueEntries.get(1);
        CrosswordActivity.crosswordView.selectClue(true, first.number);
        shadowOf(activity).clickMenuItem(ResId.menuClues);
        ClueActivity clues = Robolectric.buildActivity(ClueActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The clue screen's title numbers pack and puzzle from 1.
        assertEquals("Pack 1: Puzzle 1", clues.getTitle().toString());

        SmallKeyboard keyboard = clues.findViewById(ResId.keyboard);
        for (char c : first.answer.toCharArray()) {
            // Each letter is entered through the on-screen keyboard rather than by calling
            // onLetterEntered.
            TestSupport.press(keyboard, String.valueOf(c));
        }
        assertEquals(first.answer, new String(first.getLetters()));

        // After one word, the check on the clue screen reports one filled word.
        shadowOf(clues).clickMenuItem(ResId.menuCheck);
        assertTrue(TestSupport.latestDialogMessage().startsWith(clues.getString(ResString.statusOneFilled)));
        shadowOf(clues).clickMenuItem(ResId.menuClose);
        assertTrue(clues.isFinishing());
    }

    /**
     * Fills every cell, blanks the first cell of the first across word, then types that letter
     * back, so the solve is set off by a typed letter rather than by revealAll.
     */
    private static void solveWithLastLetter(CrosswordGrid puzzle) {
        Clue first = puzzle.clueEntries.get(1);
        puzzle.revealAll();
        CrosswordActivity.crosswordView.selectClue(true, first.number);
        // startY is passed before startX here.
        puzzle.setCell('.', first.startY, first.startX);
        CrosswordActivity.crosswordView.onLetterEntered(first.answer.charAt(0), KeyEvent.KEYCODE_A);
        TestSupport.idle();
    }

    @Test
    public void solvingOffersTheNextPuzzleAndCountsTowardTheRatingPrompt() {
        // Two earlier solves are stored, so this solve makes three, and the rating question
        // appears when the end dialog is dismissed.
        ctx.getSharedPreferences("apprater", 0).edit().putInt("puzzleSolvedCount", 2).commit();
        CrosswordActivity activity = grid(0, 0).get();
        solveWithLastLetter(CrosswordActivity.puzzle);
        assertEquals(ctx.getString(ResString.puzzleSolved), TestSupport.latestDialogMessage());
        AlertDialog end = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Next puzzle", end.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // The negative button closes the end dialog; the solve count is then 3 and the rating
        // question is the latest dialog.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, ctx.getSharedPreferences("apprater", 0).getInt("puzzleSolvedCount", 0));
        assertEquals("Would you rate the game, or tell us how to make it better?", TestSupport.latestDialogMessage());

        // The earlier end dialog's positive button still acts: Next puzzle starts
        // PuzzleListActivity with puzzleId 1.
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PuzzleListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("puzzleId", -1));
    }

    @Test
    public void nextPuzzleOpensTheFollowingFreePuzzleButOffersTheStoreForALockedOne() {
        Intent next = new Intent(ctx, PuzzleListActivity.class).putExtra("packId", 1).putExtra("puzzleId", 0);
        // Twice over, PuzzleListActivity opens the requested puzzle directly, the puzzle is
        // solved, and Next puzzle yields the following id.
        for (int solved = 0; solved < 2; solved++) {
            PuzzleListActivity puzzles = Robolectric.buildActivity(PuzzleListActivity.class, next).setup().get();
            Intent opened = shadowOf(puzzles).getNextStartedActivity();
            assertEquals(solved, opened.getIntExtra("puzzleId", -1));
            CrosswordActivity activity = Robolectric.buildActivity(CrosswordActivity.class, opened).setup().get();
            TestSupport.idle();
            solveWithLastLetter(CrosswordActivity.puzzle);
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(2, next.getIntExtra("puzzleId", -1));

        PuzzleListActivity puzzles = Robolectric.buildActivity(PuzzleListActivity.class, next).setup().get();
        TestSupport.idle();
        // Puzzle 2 of pack index 1 is locked: nothing opens, the store message shows, and "pack2"
        // stays locked.
        assertEquals(null, shadowOf(puzzles).getNextStartedActivity());
        assertEquals(ctx.getString(ResString.storeMessage), TestSupport.latestDialogMessage());
        assertTrue(!PackListActivity.isPackUnlocked("pack2"));
    }

    @Test
    public void solvingTheLastPuzzleOfALockedPackOffersToBuyIt() {
        // Pack 3, puzzle 2 is the last puzzle of a locked pack, so solving it offers the purchase.
        CrosswordActivity activity = grid(3, 2).get();
        solveWithLastLetter(CrosswordActivity.puzzle);
        assertEquals(ctx.getString(ResString.packFinished), TestSupport.latestDialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // Accepting finishes the activity with "show-inapp" as its result for the caller.
        assertEquals("show-inapp", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void progressIsSavedAndRestoredAcrossARestart() {
        ActivityController<CrosswordActivity> controller = grid(2, 1);
        CrosswordGrid puzzle = CrosswordActivity.puzzle;
        int x = puzzle.curX;
        int y = puzzle.curY;
        CrosswordActivity.crosswordView.onLetterEntered('W', KeyEvent.KEYCODE_W);
        // Full teardown saves the letter and logs play time under the "Analytics" tag.
        controller.pause().stop().destroy();
        assertTrue(String.join(",", ShadowLog.getLogsForTag("Analytics").toString()).contains("ec=PlayTime"));

        // The second activity is built after freshState, and the typed letter and state 3 must
        // come back from storage.
        TestSupport.freshState();
        grid(2, 1);
        assertEquals('W', CrosswordActivity.puzzle.cells[x][y]);
        assertEquals(3, CrosswordActivity.puzzle.playState);
    }

    @Test
    public void shareSendsTheCurrentClueOrTheGameInfo() {
        CrosswordActivity activity = grid(0, 0).get();
        CrosswordGrid puzzle = CrosswordActivity.puzzle;
        shadowOf(activity).clickMenuItem(ResId.menuShare);
        // Share item 0 sends the current clue, followed by ":\n[", and names the pack, puzzle,
        // clue number and direction in lower case.
        clickDialogItem(0);
        String text = sharedIntent(shadowOf(activity).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(puzzle.currentEntry().clueText + ":\n[" ));
        assertTrue(text, text.contains("pack 1, puzzle 1, " + puzzle.currentEntry().number + " "
                + puzzle.currentEntry().direction.toLowerCase()));

        // On the pack list, share sends the game info, which starts with shareText and ends with
        // fullShareText.
        PackListActivity packList = Robolectric.buildActivity(PackListActivity.class).setup().get();
        shadowOf(packList).clickMenuItem(ResId.menuShare);
        text = sharedIntent(shadowOf(packList).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(ctx.getString(ResString.shareText)) && text.endsWith(AppConfig.fullShareText));
    }

    @Test
    public void feedbackWritesAnEmailAndRateOpensTheStorePage() {
        PackListActivity packList = Robolectric.buildActivity(PackListActivity.class).setup().get();
        shadowOf(packList).clickMenuItem(ResId.menuFeedback);
        // Feedback item 0 writes an email and item 1 opens the store page, which records
        // ratingVisited.
        clickDialogItem(0);
        Intent mail = shadowOf(packList).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(ctx.getString(ResString.feedbackEmailSubject)));

        shadowOf(packList).clickMenuItem(ResId.menuFeedback);
        clickDialogItem(1);
        Intent rate = shadowOf(packList).getNextStartedActivity();
        assertEquals(AppConfig.fullStoreUri, rate.getData());
        assertTrue(ctx.getSharedPreferences("apprater", 0).getBoolean("ratingVisited", false));
    }

    @Test
    public void newsletterIsOfferedOnceAfterThreeSolvesAndARating() {
        // whatsNew3 is set before the pack list starts, so the test expects the newsletter offer
        // as the latest dialog given three solves and a visited rating.
        ctx.getSharedPreferences("myCustomSharedPrefs", Context.MODE_PRIVATE).edit().putBoolean("whatsNew3", true).commit();
        ctx.getSharedPreferences("apprater", 0).edit().putInt("puzzleSolvedCount", 3).putBoolean("ratingVisited", true).commit();
        PackListActivity packList = Robolectric.buildActivity(PackListActivity.class).setup().get();
        assertEquals("Would you like to join our puzzle newsletter?", TestSupport.latestDialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ctx.getString(ResString.newsletterUrl), shadowOf(packList).getNextStartedActivity().getDataString());
    }

    @Test
    public void helpScreenShowsTheHelpPageAndItsRateButton() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView page = help.findViewById(ResId.helpWebView);
        // Help loads its page from the app's assets.
        assertEquals("file:///android_asset/help.html", shadowOf(page).getLastLoadedUrl());
        Menu menu = new RoboMenu(help);
        help.onCreateOptionsMenu(menu);
        // On the help menu, sync is hidden and share is shown.
        assertTrue(!menu.findItem(ResId.menuSync).isVisible() && menu.findItem(ResId.menuShare).isVisible());
        help.findViewById(ResId.rateButton).performClick();
        assertEquals(AppConfig.developerUri, shadowOf(help).getNextStartedActivity().getData());
    }

    @Test
    public void resetAllClearsEveryPack() throws Exception {
        // Puzzle 0 of pack 7 is fully revealed and saved, which makes one solved puzzle.
        CrosswordGrid grid = PackPreferences.loadPuzzles(ctx, 7).get(0);
        grid.revealAll();
        new PuzzleDatabase(ctx).updatePuzzleAnswer(ctx, grid);
        PackPreferences.reset(ctx);
        PackListActivity packList = Robolectric.buildActivity(PackListActivity.class).setup().get();
        // After reset, the saved answer still counts as one solved puzzle and shows on pack 7's
        // tile.
        assertEquals(1, SyncHelper.countSolvedPuzzles(packList));
        GridView packs = packList.findViewById(ResId.packGrid);
        assertEquals("1", solvedShown(packs, 7));

        shadowOf(packList).clickMenuItem(ResId.menuResetAll);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Reset all completes after the click returns, so the test idles until pack 7's tile shows
        // 0.
        TestSupport.idleUntil(() -> solvedShown(packs, 7).equals("0"));
        assertEquals("0", solvedShown(packs, 7));
        assertEquals(0, SyncHelper.countSolvedPuzzles(packList));
    }

    private static String solvedShown(GridView packs, int pack) {
        // thirdStat is the tile's solved count, as the assertions above read it.
        return ((TextView) packs.getAdapter().getView(pack, null, packs).findViewById(ResId.thirdStat)).getText().toString();
    }
}
