package provider;

import android.net.Uri;

/** Names the puzzles' content. */
public final class PackInfoClass {
	private PackInfoClass() {
	}

	/** The content URI of the puzzles; PuzzleDatabase appends row ids to it. */
	public static final Uri CONTENT_URI = Uri.parse("content://com.fenvidex.crossword.grid/puzzles");
}
