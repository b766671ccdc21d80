/*
 * Checks, under Robolectric with native graphics, the data behind the packs. It checks that every
 * bundled puzzle loads as a consistent 13 by 13 grid with its clues in place. It checks that saved
 * answers move a puzzle's play state and outlast a reset until they are cleared, and that a
 * thumbnail is cached as a PNG file and loaded back with an overlay. It also checks how the
 * purchase log counts orders per product and which store product the pack-status calculator picks.
 * Each test begins after TestSupport.freshState and initPacks have run, in that order.
 */
package com.fenvidex.crossword.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** The packs' puzzles, their saved progress, thumbnails and the purchase record. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PackDataTest {
    /**
     * The Robolectric application is the context for preferences, the database and the cache
     * directory in every test.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.freshState();
        TestSupport.initPacks(ctx);
    }

    @Test
    public void everyPuzzleLoadsWithItsCluesOnTheGrid() {
        // Walks every pack, first matching its puzzle count against AppConfig's size for that
        // pack, then checking each grid.
        for (int pack = 0; pack < AppConfig.packCount; pack++) {
            ArrayList<CrosswordGrid> puzzles = PackPreferences.loadPuzzles(ctx, pack);
            assertEquals(AppConfig.getPackSize(pack), puzzles.size());
            for (CrosswordGrid grid : puzzles) {
                assertEquals(13, grid.width);
                assertEquals(13, grid.height);
                assertEquals(grid.clueCount, grid.acrossClues.length + grid.downClues.length);
                // The entries list is expected to hold exactly two items beyond the clues
                // themselves.
                assertEquals(grid.clueCount + 2, grid.clueEntries.size());
                int letters = 0;
                for (int i = 0; i < grid.acrossClues.length; i++) {
                    // Across words step one column right (dx 1, dy 0) from their start cell; down
                    // words below step one row down (dx 0, dy 1).
                    assertWordAt(grid, grid.acrossClues[i], grid.acrossStartXOf(i), grid.acrossStartYOf(i), 1, 0);
                    // Summing answer lengths counts each letter once for every word it belongs to,
                    // which the cell count must then match.
                    letters += grid.acrossClues[i][2].length();
                }
                for (int i = 0; i < grid.downClues.length; i++) {
                    assertWordAt(grid, grid.downClues[i], grid.downStartXOf(i), grid.downStartYOf(i), 0, 1);
                    letters += grid.downClues[i][2].length();
                }
                // every letter cell lies in a clue: crossing cells count twice
                int crossings = 0;
                int cells = 0;
                for (int x = 0; x < 13; x++) {
                    for (int y = 0; y < 13; y++) {
                        // Only non-'.' cells are letter cells; each must not be a block, and one
                        // carrying both an across and a down index in cellClueIndex is a crossing.
                        if (grid.solutionAt(x, y) != '.') {
                            cells++;
                            assertTrue(!grid.isBlockCell(x, y));
                            if (grid.isBlockCell(x, y) == false && grid.cellClueIndex[x][y][0] != -1 && grid.cellClueIndex[x][y][1] != -1) {
                                crossings++;
                            }
                        }
                    }
                }
                // Example: a three-letter across word and a three-letter down word sharing one
                // cell give letters 6, cells 5 and crossings 1, so 5 + 1 = 6; a letter cell
                // outside every word would add to cells alone and fail.
                assertEquals(cells + crossings, letters);
            }
        }
    }

    /**
     * The clue array holds the label at 0, the clue text at 1 and the answer at 2; (dx, dy) is the
     * step along the word.
     */
    private static void assertWordAt(CrosswordGrid grid, String[] clue, int x, int y, int dx, int dy) {
        assertEquals(clue[0], grid.cellLabel(x, y));
        // The cells just before the first letter and just past the last must be '.', so the answer
        // is a whole run and not part of a longer word; for a word touching the grid edge this
        // needs solutionAt to answer '.' outside the grid.
        assertEquals('.', grid.solutionAt(x - dx, y - dy));
        assertEquals('.', grid.solutionAt(x + dx * clue[2].length(), y + dy * clue[2].length()));
        for (int i = 0; i < clue[2].length(); i++) {
            assertEquals(clue[2].charAt(i), grid.solutionAt(x + dx * i, y + dy * i));
        }
        assertTrue(clue[1].length() > 0);
    }

    @Test
    public void savedAnswersComeBackStartedThenSolvedUntilThePackIsReset() {
        // Begins puzzle index 2 of pack 1 so it has saved answers; the returned grid's cursor
        // position is reused at the end of the test.
        CrosswordGrid grid = TestSupport.startPuzzle(ctx, 1, 2, 'q');
        PuzzleDatabase db = new PuzzleDatabase(ctx);
        // The test clears the pack before reloading and then expects play state 3 for the started
        // puzzle and a value below 3 for its untouched neighbour.
        PackPreferences.clearPack(ctx, 1);
        assertEquals(3, PackPreferences.loadPuzzles(ctx, 1).get(2).playState);
        assertTrue(PackPreferences.loadPuzzles(ctx, 1).get(1).playState < 3);
        // getPackState with false is expected to count one puzzle at index 1, matching the single
        // started puzzle.
        assertEquals(1, (int) PackPreferences.getPackState(ctx, 1, false)[1]);

        // Revealing every cell and saving the answer should leave the puzzle at state 4 even after
        // PackPreferences.reset, counted once at index 2 when getPackState is asked with true.
        grid.revealAll();
        db.updatePuzzleAnswer(ctx, grid);
        PackPreferences.reset(ctx);
        assertEquals(4, PackPreferences.loadPuzzles(ctx, 1).get(2).playState);
        assertEquals(1, (int) PackPreferences.getPackState(ctx, 1, true)[2]);

        // After clearPuzzleAnswer(1) and another clearPack, the puzzle drops below state 3 and its
        // cursor cell is empty; mapping a space to '.' lets a blank read either way.
        db.clearPuzzleAnswer(1);
        PackPreferences.clearPack(ctx, 1);
        assertTrue(PackPreferences.loadPuzzles(ctx, 1).get(2).playState < 3);
        assertEquals(".", PackPreferences.loadPuzzles(ctx, 1).get(2).getCellChar(grid.curX, grid.curY).replace(' ', '.'));
    }

    @Test
    public void thumbnailIsCachedThenLoadedWithTheOverlay() throws Exception {
        ArrayList<CrosswordGrid> puzzles = PackPreferences.loadPuzzles(ctx, 0);
        File cacheDir = ctx.getCacheDir();
        // Writing the first puzzle's thumbnail must leave exactly one PNG in the cache directory.
        CacheWriter.saveToCache(puzzles.get(0), cacheDir);
        File[] written = cacheDir.listFiles((dir, name) -> name.endsWith(".png"));
        assertEquals(1, written.length);

        // A solid red 10 by 10 overlay makes any pixel taken from it read as Color.RED.
        Bitmap overlay = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        overlay.eraseColor(Color.RED);
        AtomicReference<Bitmap> loaded = new AtomicReference<>();
        // A lambda cannot assign a local variable, so the listener stores the delivered bitmap in
        // an AtomicReference that the wait below polls.
        CacheWriter.ThumbnailListener listener = (bitmap, view) -> loaded.set(bitmap);
        // execute(0) asks for the thumbnail of position 0 in puzzles; the test then idles until
        // the listener has delivered a bitmap.
        new CacheWriter(listener, overlay, new ImageView(ctx), puzzles, cacheDir).execute(0);
        TestSupport.idleUntil(() -> loaded.get() != null);

        Bitmap thumbnail = loaded.get();
        assertNotNull(thumbnail);
        // The loaded bitmap is expected to be one pixel wider than THUMBNAIL_SIZE and red at its
        // top-right pixel, where the overlay is drawn.
        assertEquals(CacheWriter.THUMBNAIL_SIZE + 1, thumbnail.getWidth());
        assertEquals(Color.RED, thumbnail.getPixel(thumbnail.getWidth() - 1, 0));

        // Deleting the cached thumbnail must remove the only PNG written above.
        CacheWriter.deleteCachedThumbnail(puzzles.get(0), cacheDir);
        assertEquals(0, cacheDir.listFiles((dir, name) -> name.endsWith(".png")).length);
    }

    @Test
    public void purchaseLoggerCountsPurchasedAndRefundedOrders() {
        PurchaseLogger logger = new PurchaseLogger(ctx);
        // Each call returns a count for the product: the PURCHASED order1 gives 1, the CANCELED
        // order2 leaves 1, the REFUNDED order3 gives 2, repeating order3 keeps 2, and a CANCELED
        // order for pack5 gives 0.
        assertEquals(1, logger.recordPurchase("order1", "pack2", PurchaseResult.PURCHASED.ordinal(), 1L, "t1"));
        assertEquals(1, logger.recordPurchase("order2", "pack2", PurchaseResult.CANCELED.ordinal(), 2L, "t2"));
        assertEquals(2, logger.recordPurchase("order3", "pack2", PurchaseResult.REFUNDED.ordinal(), 3L, "t3"));
        assertEquals(2, logger.recordPurchase("order3", "pack2", PurchaseResult.REFUNDED.ordinal(), 3L, "t3"));
        assertEquals(0, logger.recordPurchase("order4", "pack5", PurchaseResult.CANCELED.ordinal(), 4L, "t4"));
        // queryPurchased is expected to give one row per counted product, with the product id in
        // column 0 and its count in column 1; the cursor and logger are closed afterwards.
        Cursor purchased = logger.queryPurchased();
        assertEquals(1, purchased.getCount());
        purchased.moveToFirst();
        assertEquals("pack2", purchased.getString(0));
        assertEquals(2, purchased.getInt(1));
        purchased.close();
        logger.close();
    }

    @Test
    public void packStatusChoosesTheProductFromLockedPackDates() {
        // Calendar.set keeps the current time of day; only the fixed past day matters for the
        // comparisons below.
        Calendar before = Calendar.getInstance();
        before.set(2012, Calendar.JANUARY, 1);
        Map<String, Date> dates = new HashMap<>();
        PackStatusCalculator calculator = new PackStatusCalculator();
        // Expected choices: no dates gives allPacksFullId; one past date gives the minus-one-pack
        // product; a pack carrying the current date gives "free"; six packs, five past and one
        // current, give allPacksFullId again.
        assertEquals(BaseCrosswordActivity.allPacksFullId, calculator.getPackStatus(dates));
        dates.put("pack1", before.getTime());
        assertEquals("all_packs_full_minus_one_pack", calculator.getPackStatus(dates));
        dates.put("pack2", before.getTime());
        dates.put("pack3", before.getTime());
        dates.put("pack4", new Date());
        assertEquals("free", calculator.getPackStatus(dates));
        dates.put("pack5", before.getTime());
        dates.put("pack6", before.getTime());
        assertEquals(BaseCrosswordActivity.allPacksFullId, calculator.getPackStatus(dates));
    }
}
