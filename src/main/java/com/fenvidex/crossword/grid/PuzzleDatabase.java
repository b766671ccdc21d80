/*
 * Stores puzzle progress in SQLite, one table per pack sharing one schema: pack 0 uses "puzzles"
 * and pack n uses "puzzles" followed by n. Every read and write picks its table through tableName,
 * so a pack number outside the tables that onCreate and onUpgrade build leads to a missing-table
 * error. Writes stamp the modified time, inserts fill defaults for absent columns, and an update
 * of one puzzle matches its puzzleId column.
 */
package com.fenvidex.crossword.grid;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;

import provider.PackInfoClass;

public class PuzzleDatabase extends SQLiteOpenHelper {
	protected static final byte[] encodedKey = { 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	private static final String ANSWER = "answer";
	private static final String PUZZLE_ID = "puzzleId";
	private static final String ELAPSED_TIME = "elapsedTime";
	private static final String CHEAT = "cheat";
	private static final String CREATED = "created";
	private static final String MODIFIED = "modified";

	public static String[] COLUMNS = new String[] { "_id", ANSWER, PUZZLE_ID, ELAPSED_TIME, CHEAT, CREATED, MODIFIED };

	/**
	 * Identity mapping for SQLiteQueryBuilder, so requested column names pass through unchanged.
	 */
	public static HashMap<String, String> PROJECTION_MAP = new HashMap<String, String>();
	
    static {
        PROJECTION_MAP.put("_id", "_id");
        PROJECTION_MAP.put(ANSWER, ANSWER);
        PROJECTION_MAP.put(PUZZLE_ID, PUZZLE_ID);
        PROJECTION_MAP.put(ELAPSED_TIME, ELAPSED_TIME);
        PROJECTION_MAP.put(CHEAT, CHEAT);
        PROJECTION_MAP.put(CREATED, CREATED);
        PROJECTION_MAP.put(MODIFIED, MODIFIED);
    }
	
	PuzzleDatabase(Context ctx) {
		// Opens puzzles.db at schema version 8; a stored lower version makes the helper call
		// onUpgrade.
		super(ctx, "puzzles.db", null, 8);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE puzzles ("
                + "_id INTEGER PRIMARY KEY,"
                + "puzzleId TEXT," + "answer TEXT,"
                + "elapsedTime INTEGER," + "cheat BOOLEAN,"
                + "created INTEGER," + "modified INTEGER" + ");");

        // Builds puzzles1 to puzzles9, so a fresh database holds ten tables with identical
        // columns.
        for(int i = 1; i < 10; i++) {
            db.execSQL("CREATE TABLE " + tableName(i) + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "puzzleId TEXT," + "answer TEXT,"
                    + "elapsedTime INTEGER," + "cheat BOOLEAN,"
                    + "created INTEGER," + "modified INTEGER" + ");");
        }
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // IF NOT EXISTS lets this run from any older version: it only adds missing pack tables and
        // leaves existing rows and the base table as they are.
        for(int i = 1; i < 10; i++) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName(i) + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "puzzleId TEXT," + "answer TEXT,"
                    + "elapsedTime INTEGER," + "cheat BOOLEAN,"
                    + "created INTEGER," + "modified INTEGER" + ");");
        }

	}

    public void clearPuzzleAnswer(int packNumber) {
        ContentValues values = new ContentValues();
		values.put(MODIFIED, System.currentTimeMillis());

		// A fixed run of '.' characters written as every row's answer.
		String answer = ".........................................................................................................................................................................";
		values.put(ANSWER, answer);

		SQLiteDatabase db = getWritableDatabase();
		try {
			db.beginTransaction();
			// A null where clause updates every row of the pack's table.
			db.update(tableName(packNumber), values, null, null);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Ends a transaction that was begun, also after a failed update.
			if (db.inTransaction()) {
				db.endTransaction();
			}
			// The database is closed after each clear, so the next call reopens it.
			db.close();
		}
    }

    public String tableName(int packNumber) {
        String tableName = packNumber == 0 ? "puzzles" : "puzzles" + packNumber;
        return tableName;
    }
	/**
	 * Same as queryTable with the helper's own readable database.
	 */
	public Cursor queryPuzzles(String[] projection, String selection, String[] selectionArgs, String sortOrder, int packNumber) {
        return queryTable(null, projection, selection, selectionArgs, sortOrder, packNumber);
	}
	
	public void insertAll(Context context, ArrayList<ContentValues> values, int packNumber) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			// All inserts share one transaction: an exception from any of them ends it uncommitted
			// and rolls them all back, while SQLiteDatabase.insert itself reports a failed row by
			// returning -1 instead of throwing.
			db.beginTransaction();
			for (ContentValues initialValues : values) {
				insertPuzzle(db, context, initialValues, packNumber);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void insertPuzzle(SQLiteDatabase db, Context context,
			ContentValues initialValues, int packNumber) {
		ContentValues values;
		if (initialValues != null) {
			// Copies the caller's values, so the defaults added below leave them unchanged.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		// Created and modified get the same timestamp when both are absent.
		Long now = Long.valueOf(System.currentTimeMillis());

		// Make sure that the fields are all set
		if (values.containsKey(CREATED) == false) {
			values.put(CREATED, now);
		}

		if (values.containsKey(MODIFIED) == false) {
			values.put(MODIFIED, now);
		}
		if (values.containsKey(ANSWER) == false) {
			values.put(ANSWER, "");
		}
		if (values.containsKey(PUZZLE_ID) == false) {
			values.put(PUZZLE_ID, "");
		}

		if (values.containsKey(ELAPSED_TIME) == false) {
			values.put(ELAPSED_TIME, 0);
		}

		if (values.containsKey(CHEAT) == false) {
			values.put(CHEAT, false);
		}
		// insert returns the new row id, or -1 when the row could not be written.
		long rowId = db.insert(tableName(packNumber), null, values);

		if (rowId > 0) {
			ContentUris.withAppendedId(PackInfoClass.CONTENT_URI, rowId);
		}

	}

	public Cursor queryTable(SQLiteDatabase db, String[] projection, String selection, String[] selectionArgs,
			String sortOrder, int packNumber) {
        // Callers without an open database get a readable one from the helper.
        if(db == null) {
            db = getReadableDatabase();
        }
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(tableName(packNumber));
		qb.setProjectionMap(PROJECTION_MAP);
		// Without a sortOrder, rows come back oldest-modified first.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder != null ? sortOrder : MODIFIED + " asc");
		return c;
	}
    public void updatePuzzleAnswer(Context context, CrosswordGrid grid) {
        ContentValues values = new ContentValues();
        values.put(MODIFIED, System.currentTimeMillis());
        String answer = grid.getAnswerText();
        values.put(ANSWER, answer);

        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            // Matches the puzzleId column against the grid's puzzleIndex as text, in the table of
            // grid.packIndex; no match updates nothing and raises no error.
            db.update(tableName(grid.packIndex), values, PUZZLE_ID + "=?",
                    new String[]{"" + grid.puzzleIndex});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Ends a transaction that was begun, also after a failed update.
            if (db.inTransaction()) {
                db.endTransaction();
            }
            db.close();
        }
    }
}
