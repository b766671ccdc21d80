package com.fenvidex.crossword.grid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads the packs' puzzles from the assets with their saved answers, and keeps each loaded pack
 * until it is cleared, so the puzzle files are read once.
 */
public final class PackPreferences {
	private static PuzzleDatabase database;
	private static final Map<Integer, ArrayList<CrosswordGrid>> loadedPacks = new HashMap<Integer, ArrayList<CrosswordGrid>>();

	private PackPreferences() {
	}

	private static PuzzleDatabase database(Context ctx) {
		if (database == null) {
			database = new PuzzleDatabase(ctx.getApplicationContext());
		}
		return database;
	}

	private static String assetName(int pack, int index) {
		return "puzzles/" + AppConfig.getPackId(pack) + "_" + (index + 1) + ".puz";
	}

	/** Makes the pack's rows in the database, one per puzzle, the first time only. */
	public static synchronized void initPack(Context ctx, int pack) {
		Cursor cursor = database(ctx).queryPuzzles(new String[] { "_id" }, null, null, null, pack);
		int rows = cursor.getCount();
		cursor.close();
		if (rows > 0) {
			return;
		}
		ArrayList<ContentValues> values = new ArrayList<ContentValues>();
		for (int i = 0; i < AppConfig.getPackSize(pack); i++) {
			ContentValues row = new ContentValues();
			row.put("puzzleId", "" + i);
			values.add(row);
		}
		database(ctx).insertAll(ctx, values, pack);
	}

	/** The pack's puzzles, each with its saved answer loaded. */
	public static synchronized ArrayList<CrosswordGrid> loadPuzzles(Context ctx, int pack) {
		ArrayList<CrosswordGrid> puzzles = loadedPacks.get(pack);
		if (puzzles != null) {
			return puzzles;
		}
		Map<String, String> answers = new HashMap<String, String>();
		Cursor cursor = database(ctx).queryPuzzles(new String[] { "puzzleId", "answer" }, null, null, null, pack);
		while (cursor.moveToNext()) {
			answers.put(cursor.getString(0), cursor.getString(1));
		}
		cursor.close();

		puzzles = new ArrayList<CrosswordGrid>();
		for (int i = 0; i < AppConfig.getPackSize(pack); i++) {
			CrosswordGrid grid = new CrosswordGrid(ctx.getApplicationContext());
			try (DataInputStream in = new DataInputStream(ctx.getAssets().open(assetName(pack, i)))) {
				grid.readPuzzle(in, false);
			} catch (IOException e) {
				throw new IllegalStateException("Can't read " + assetName(pack, i), e);
			}
			grid.packIndex = pack;
			grid.puzzleIndex = i;
			grid.name = "Puzzle " + (i + 1);
			grid.ensureInitialized();
			String answer = answers.get("" + i);
			grid.loadState(answer == null ? "" : answer);
			puzzles.add(grid);
		}
		loadedPacks.put(pack, puzzles);
		return puzzles;
	}

	/** Puzzles, started, solved and locked puzzles of the pack. */
	public static Integer[] getPackState(Context ctx, int pack, boolean locked) {
		int started = 0;
		int solved = 0;
		ArrayList<CrosswordGrid> puzzles = loadPuzzles(ctx, pack);
		for (CrosswordGrid grid : puzzles) {
			if (grid.playState == 3) {
				started++;
			} else if (grid.playState == 4) {
				solved++;
			}
		}
		int lockedCount = locked ? Math.max(0, puzzles.size() - PuzzleListActivity.LOCK_LEVEL) : 0;
		return new Integer[] { puzzles.size(), started, solved, lockedCount };
	}

	/** Drops the loaded pack, so the next load reads its saved answers again. */
	public static synchronized void clearPack(Context ctx, int pack) {
		loadedPacks.remove(pack);
	}

	/** Drops every loaded pack. */
	public static synchronized void reset(Context ctx) {
		loadedPacks.clear();
	}

	public static synchronized void close() {
		if (database != null) {
			database.close();
			database = null;
		}
	}
}
