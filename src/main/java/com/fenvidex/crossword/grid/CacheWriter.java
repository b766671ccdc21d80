/*
 * Produces puzzle thumbnails and keeps them as PNG files in a cache directory, one file per pack
 * and puzzle index. saveToCache renders the grid as it stands and writes it, and
 * deleteCachedThumbnail removes that file. The task reads the file back in doInBackground, renders
 * instead when nothing decodes, and hands the result with its ImageView to a weakly held listener
 * on the main thread. Writer and reader agree only through the file name, so both go through
 * thumbnailFile.
 */
package com.fenvidex.crossword.grid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Loads a puzzle's thumbnail off the main thread: the cached PNG, or one rendered from the grid
 * when none is cached, with an overlay icon drawn over its top right corner.
 */
public class CacheWriter extends AsyncTask<Integer, Void, Bitmap> {
	/** Width and height of a thumbnail's grid, in pixels. */
	public static final int THUMBNAIL_SIZE = 120;

	public interface ThumbnailListener {
		void onBitmapLoaded(Bitmap bitmap, ImageView imageView);
	}

	/**
	 * Held weakly so a pending task does not keep the listener alive; if it has been collected, or
	 * the field is set to null, onPostExecute drops the bitmap.
	 */
	public WeakReference<ThumbnailListener> listenerRef;
	private final Bitmap overlay;
	/**
	 * Not touched here; passed back unchanged to the listener, which decides where the bitmap
	 * goes.
	 */
	private final ImageView imageView;
	private final List<CrosswordGrid> puzzles;
	private final File cacheDir;

	public CacheWriter(ThumbnailListener listener, Bitmap overlay, ImageView imageView,
			List<CrosswordGrid> puzzles, File cacheDir) {
		this.listenerRef = new WeakReference<ThumbnailListener>(listener);
		this.overlay = overlay;
		this.imageView = imageView;
		this.puzzles = puzzles;
		this.cacheDir = cacheDir;
	}

	private static File thumbnailFile(CrosswordGrid grid, File cacheDir) {
		// Example: packIndex 1 and puzzleIndex 2 map to thumb_1_2.png in cacheDir.
		return new File(cacheDir, "thumb_" + grid.packIndex + "_" + grid.puzzleIndex + ".png");
	}

	private static Bitmap render(CrosswordGrid grid) {
		return CrosswordRenderer.renderGrid(grid.width, grid.height, grid.getGridCodes(),
				THUMBNAIL_SIZE, THUMBNAIL_SIZE);
	}

	/** Writes the thumbnail of the grid as it stands. */
	public static void saveToCache(CrosswordGrid grid, File cacheDir) {
		try (OutputStream out = new FileOutputStream(thumbnailFile(grid, cacheDir))) {
			// PNG is lossless, so the quality argument of 100 is ignored.
			render(grid).compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			// A failed write is only logged, and doInBackground renders the grid whenever no
			// cached file decodes.
			e.printStackTrace();
		}
	}

	public static void deleteCachedThumbnail(CrosswordGrid grid, File cacheDir) {
		// The boolean result is ignored, so deleting a thumbnail that was never written is
		// harmless.
		thumbnailFile(grid, cacheDir).delete();
	}

	@Override
	protected Bitmap doInBackground(Integer... positions) {
		// Only the first position passed to execute is used.
		CrosswordGrid grid = puzzles.get(positions[0]);
		Bitmap cached = BitmapFactory.decodeFile(thumbnailFile(grid, cacheDir).getPath());
		// BitmapFactory returns an immutable bitmap by default, so the cached one is copied into a
		// mutable ARGB_8888 bitmap that the Canvas below can draw on.
		Bitmap thumbnail = cached != null ? cached.copy(Bitmap.Config.ARGB_8888, true) : render(grid);
		if (overlay != null) {
			// Right-aligned at the top: on a 120-pixel thumbnail a 30-pixel-wide overlay is drawn
			// at x = 90, y = 0.
			new Canvas(thumbnail).drawBitmap(overlay, thumbnail.getWidth() - overlay.getWidth(), 0, null);
		}
		return thumbnail;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		ThumbnailListener listener = listenerRef == null ? null : listenerRef.get();
		if (listener != null && bitmap != null) {
			listener.onBitmapLoaded(bitmap, imageView);
		}
	}
}
