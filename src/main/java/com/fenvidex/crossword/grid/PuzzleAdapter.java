package com.fenvidex.crossword.grid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * This adapter is responsible for filling the list view
 * with information about crossword puzzles that can be
 * played.
 * 
 */
public class PuzzleAdapter extends ArrayAdapter<String> implements CacheWriter.ThumbnailListener {

    // Puzzle titles shown in the list.
    private ArrayList<String> names;
    public ArrayList<CrosswordGrid> puzzles;
    private PuzzleListActivity listActivity = null;

    public String packId;
    public String packName = "";
    public int selectedIndex = 0;
    private final Context context;
    public int lockLevel = 2;
	private Bitmap solvedIcon = null;
	private Bitmap playedIcon = null;
	private Bitmap lockIcon = null;

	private Random idGenerator = new Random();
	private Map<Integer, CacheWriter> pendingLoaders = new HashMap<Integer, CacheWriter>();

	/**
     * @param context
     *            The current context.
     * @param textViewResourceId
     *            The resource ID for a the layout file containing a TextView to
     *            use when instantiating views.
     * @param names
     *            The objects to represent in the ListView.
     * @param puzzles
     *            List of puzzle details used to fill in the page
     * @param listActivity
     *            The puzzle list activity.
     * @param lockLevelChange
     *            Threshold when puzzles become paywalled
     * @param packId
     *            Identifier of the puzzle pack.
     */

    public PuzzleAdapter(final Context context, final int textViewResourceId, final ArrayList<String> names, final ArrayList<CrosswordGrid> puzzles,
            final PuzzleListActivity listActivity, final int lockLevelChange, final String packId) {
        super(context, textViewResourceId, names);
        this.packId = packId;
        this.names = names;
        this.puzzles = puzzles;
        this.listActivity = listActivity;
        this.lockLevel = lockLevelChange;
        this.context = context;
		// The icons are decoded once per adapter and shared by every row.
		solvedIcon = BitmapFactory.decodeResource(context.getResources(), DrawableRes.iconSolved);
		playedIcon = BitmapFactory.decodeResource(context.getResources(), DrawableRes.iconPlayed);
		lockIcon = BitmapFactory.decodeResource(context.getResources(), DrawableRes.iconLocked);
    }


	// Cancels the loader still pending for this icon and remembers the new one
	private void attachLoader(ImageView statusIcon, CacheWriter bl) {
		// The loaders are keyed by the status icon's tag, which stays with a recycled row view
		// rather than a position. A scrolled-away row's loader is cancelled and its listener
		// reference dropped before the new one is stored.
		CacheWriter cancel = pendingLoaders.get((Integer) statusIcon.getTag());
		if (cancel != null) {
			cancel.cancel(true);
			cancel.listenerRef = null;
		}
		pendingLoaders.put((Integer) statusIcon.getTag(), bl);
	}

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        View v = convertView;

		if (v == null) {
			final LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(LayoutIds.puzzleRow, null);

			final ImageView listIcon = v.findViewById(ResId.listIcon);
			final ImageView statusIcon = v.findViewById(ResId.statusIcon);
			// Tags are set only when a row view is first inflated, so the key survives recycling.
			statusIcon.setTag(idGenerator.nextInt());
			listIcon.setTag(idGenerator.nextInt());
		}

        // names and puzzles are read at the same position, so puzzles, when not null, must be at
        // least as long as names.
        final String name = names.get(position);
        if (name != null) {
            final TextView title = v.findViewById(ResId.puzzleTitle);
            title.setText(name);

            final Resources resources = context.getResources();
			// Update the status and list icons depending on the puzzle state
            if (puzzles != null) {
				final ImageView listIcon = v.findViewById(ResId.listIcon);
				final ImageView statusIcon = v.findViewById(ResId.statusIcon);
				// 4 is shown as solved and 3 as played.
				final int state = puzzles.get(position).playState;
				if (state == 4) {
					statusIcon.setImageResource(DrawableRes.iconSolved);
					statusIcon.setContentDescription(resources
							.getString(ResString.descSolved));
				} else if (state == 3) {
					statusIcon.setImageResource(DrawableRes.iconPlayed);
				} else {
					// A recycled row may still show a previous puzzle's icon, so it is cleared
					// first.
					statusIcon.setImageResource(android.R.color.transparent);
				}
				
				// This check runs after the solved check, so a locked puzzle shows the lock icon
				// even when it is solved.
				if (puzzles.get(position).puzzleIndex >= lockLevel
						&& !PackListActivity.isPackUnlocked(packId)) {
					statusIcon.setImageResource(DrawableRes.iconLocked);
					statusIcon.setContentDescription(resources
							.getString(ResString.descLocked));
				}
                // Each branch starts a CacheWriter for the list icon with the overlay for that
                // state: the solved icon, the lock icon or none. The bitmap arrives through
                // onBitmapLoaded. The solved branch is taken before the locked one.
                if (state == 4) {
					final CacheWriter bl = new CacheWriter(this, solvedIcon,
							listIcon, puzzles,
							context.getCacheDir());
					attachLoader(statusIcon, bl);
					bl.execute(position);
				} else if (state == 3) {
					final CacheWriter bl = new CacheWriter(this, null,
							listIcon, puzzles,
							context.getCacheDir());
					attachLoader(statusIcon, bl);
					bl.execute(position);
					statusIcon.setContentDescription(resources
							.getString(ResString.descPlayed));
				} else if (puzzles.get(position).puzzleIndex >= lockLevel
						&& !PackListActivity.isPackUnlocked(packId)) {
					final CacheWriter bl = new CacheWriter(this, lockIcon,
							listIcon, puzzles,
							context.getCacheDir());
						attachLoader(statusIcon, bl);
					bl.execute(position);
					statusIcon.setContentDescription(resources
							.getString(ResString.descLocked));
				} else {
					final CacheWriter bl = new CacheWriter(this, null,
							listIcon, puzzles,
							context.getCacheDir());
						attachLoader(statusIcon, bl);
					bl.execute(position);
					statusIcon.setContentDescription(resources
							.getString(ResString.descNotPlayed));
				}

			}
        }
        return v;
    }


    @Override
    public void onBitmapLoaded(Bitmap bitmap, ImageView v) {
		v.setImageBitmap(bitmap);
	}
}
