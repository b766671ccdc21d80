/*
 * Builds backups and restores them over HTTP with Volley. backup exports every pack's table rows
 * as JSON and POSTs them to a path that ends in the hex hash of key and PIN. restore GETs the same
 * path, parses the body and passes the JSON object to a RestoreTask. The JSON overload of restore
 * updates each stored row by puzzleId and counts non-empty answers. Every outcome ends in an
 * AlertDialog through showMessage or handleResult. Negative codes mark local failures: -1 for a
 * hashing or network problem and -2 for unreadable data.
 */
package com.fenvidex.crossword.grid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backs the saved answers up to the publisher's server under a hash of the user's key and PIN,
 * and restores them from there.
 */
public final class SyncHelper {
	private SyncHelper() {
	}

	/** Hex SHA-256 digest of the key and PIN. */
	public static String hashKey(String key, String pin) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// Key and PIN are joined with a colon before hashing, so only the digest appears in the
		// URL. SHA-256 gives 32 bytes, which become 64 hex characters.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest((key + ":" + pin).getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			// %02x keeps the leading zero, so byte 0x05 gives "05". A negative byte is formatted
			// unsigned, so -1 gives "ff".
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** Sums one of PackPreferences.getPackState's figures over every pack. */
	private static int countPuzzles(Context ctx, int figure) {
		int count = 0;
		for (int pack = 0; pack < AppConfig.packCount; pack++) {
			// figure picks one element of each pack's state array; the two callers below use 1 for
			// started puzzles and 2 for solved ones.
			count += PackPreferences.getPackState(ctx, pack, false)[figure];
		}
		return count;
	}

	public static int countStartedPuzzles(Context ctx) {
		return countPuzzles(ctx, 1);
	}

	public static int countSolvedPuzzles(Context ctx) {
		return countPuzzles(ctx, 2);
	}

	/** Tells the user; code is the server's HTTP status where one answered with an error. */
	public static void showMessage(Context ctx, int code, String message) {
		// Only HTTP error statuses are appended. 0 for success and the negative local codes leave
		// the text as is; 503 gives "Backup failed. Please try again later. (503)".
		if (code >= 400) {
			message += " (" + code + ")";
		}
		new AlertDialog.Builder(ctx).setMessage(message).setPositiveButton(ResString.ok, null).show();
	}

	private static String backupUrl(String flavor, String key, String pin)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// The path is serverUrl/backup/<flavor>/<64 hex characters>. backup POSTs and restore GETs
		// this same path, so a restore finds the data only with the same key, PIN and flavor.
		return AppConfig.serverUrl + "/backup/" + flavor + "/" + hashKey(key, pin);
	}

	private static int statusOf(VolleyError error) {
		// -1 when no HTTP response arrived at all, as with a timeout or no connection.
		return error.networkResponse != null ? error.networkResponse.statusCode : -1;
	}

	/** Every pack's rows of PuzzleDatabase, as {"packs": [[row, ...], ...]}. */
	private static JSONObject exportAnswers(Context ctx) throws JSONException {
		PuzzleDatabase database = new PuzzleDatabase(ctx);
		JSONArray packs = new JSONArray();
		for (int pack = 0; pack < AppConfig.packCount; pack++) {
			JSONArray rows = new JSONArray();
			Cursor cursor = database.queryPuzzles(PuzzleDatabase.COLUMNS, null, null, null, pack);
			while (cursor.moveToNext()) {
				JSONObject row = new JSONObject();
				// Column 0 is skipped, so it is never exported; every other column goes in as a
				// string under its own name.
				for (int i = 1; i < PuzzleDatabase.COLUMNS.length; i++) {
					row.put(PuzzleDatabase.COLUMNS[i], cursor.getString(i));
				}
				rows.put(row);
			}
			cursor.close();
			packs.put(rows);
		}
		database.close();
		return new JSONObject().put("packs", packs);
	}

	public static void backup(final BaseCrosswordActivity activity, String key, String pin) {
		final byte[] body;
		String url;
		try {
			// The body and URL are built before any request is made, so a failure here shows a
			// dialog and sends nothing.
			body = exportAnswers(activity).toString().getBytes(StandardCharsets.UTF_8);
			url = backupUrl(AppConfig.flavor, key, pin);
		} catch (JSONException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
			showMessage(activity, -1, "Backup failed: " + e.getMessage());
			return;
		}
		StringRequest request = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						showMessage(activity, 0, "Your puzzles are backed up.");
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						showMessage(activity, statusOf(error), "Backup failed. Please try again later.");
					}
				}) {
			// Overriding getBody makes the POST carry the raw JSON bytes rather than encoded form
			// parameters.
			@Override
			public byte[] getBody() {
				return body;
			}

			@Override
			public String getBodyContentType() {
				return "application/json; charset=utf-8";
			}
		};
		new RequestTask().doInBackground(activity.getApplicationContext(), request);
	}

	/** Fetches the backup of key and PIN and restores it with a RestoreTask. */
	public static void restore(final BaseCrosswordActivity activity, String key, String pin, String flavor) {
		String url;
		try {
			// This flavor comes from the caller, not from AppConfig.flavor as in backup.
			url = backupUrl(flavor, key, pin);
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			handleResult(activity, -1, e.getMessage());
			return;
		}
		StringRequest request = new StringRequest(url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							// A body that isn't a JSON object is reported as -2 here, and
							// RestoreTask is not started.
							new RestoreTask(activity).execute(new JSONObject(response));
						} catch (JSONException e) {
							handleResult(activity, -2, "the backup can't be read");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						int status = statusOf(error);
						// 404 means the server holds nothing at this hash. Every other error,
						// including no response at all, is reported as the server being
						// unreachable.
						handleResult(activity, -1, status == 404 ? "no backup was found for this key and PIN"
								: "the server can't be reached");
					}
				});
		new RequestTask().doInBackground(activity.getApplicationContext(), request);
	}

	/**
	 * Writes the backed-up rows into the cleared tables; returns how many started or solved puzzles
	 * it restored, or -2 for data it can't read.
	 */
	public static int restore(BaseCrosswordActivity activity, JSONObject json) {
		PuzzleDatabase database = new PuzzleDatabase(activity.getApplicationContext());
		SQLiteDatabase db = database.getWritableDatabase();
		int restored = 0;
		try {
			JSONArray packs = json.getJSONArray("packs");
			// Packs in the backup beyond packCount are ignored, and packs it lacks are left
			// untouched.
			for (int pack = 0; pack < packs.length() && pack < AppConfig.packCount; pack++) {
				JSONArray rows = packs.getJSONArray(pack);
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					ContentValues values = new ContentValues();
					for (int c = 1; c < PuzzleDatabase.COLUMNS.length; c++) {
						// optString gives an empty string for a missing column rather than
						// throwing.
						values.put(PuzzleDatabase.COLUMNS[c], row.optString(PuzzleDatabase.COLUMNS[c]));
					}
					String answer = values.getAsString("answer");
					// Rows are updated, not inserted, so a puzzleId missing from the local table
					// adds nothing. A row without puzzleId throws and the method returns -2, but
					// updates made before that row stay written.
					db.update(database.tableName(pack), values, "puzzleId=?", new String[] { row.getString("puzzleId") });
					// '.' marks an empty cell, so "..A." counts as restored and "...." does not.
					if (answer.replace(".", "").trim().length() > 0) {
						restored++;
					}
				}
			}
		} catch (JSONException e) {
			// The finally block still closes the database on this early return.
			return -2;
		} finally {
			database.close();
		}
		return restored;
	}

	/** Tells the user how many puzzles were restored, or why the restore failed. */
	public static void handleResult(BaseCrosswordActivity activity, int result, String message) {
		// Zero restored puzzles still counts as success.
		if (result >= 0) {
			showMessage(activity, 0, "Restored " + result + " puzzles.");
		} else {
			// The negative result goes in as the code, and it is below 400, so no status number is
			// appended.
			showMessage(activity, result, "Restore failed" + (message != null ? ": " + message : "."));
		}
	}
}
