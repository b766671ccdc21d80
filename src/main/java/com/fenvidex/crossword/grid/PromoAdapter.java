/*
 * Builds each promotion row. It inflates the row layout when no recycled view is given, loads the
 * promo image with Glide, and sets the title, button text, minimum height and a left-to-right
 * gradient background. A tap on either the row or its button logs a select-promotion event with
 * that row's bundle, if the shared analytics instance on PackListActivity is set, and then opens
 * promo.target with an ACTION_VIEW intent. The same promo list is handed to the base adapter and
 * read here by position.
 */
package com.fenvidex.crossword.grid;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenvidex.crossword.us.data.Promo;

import java.util.ArrayList;

/**
 * Fills the list view with promotions for other games.
 */
public class PromoAdapter extends ArrayAdapter<Promo> {

	private final Context context;

	private static final String TAG = "w";
	private final ArrayList<Promo> promos;

	/**
	 * @param context
	 *            The current context.
	 * @param textViewResourceId
	 *            The resource ID for a layout file containing a TextView to use
	 *            when instantiating views.
	 * @param promos
	 *            The objects to represent in the ListView.
	 */
	public PromoAdapter(final Context context, final int textViewResourceId, final ArrayList<Promo> promos) {
		super(context, textViewResourceId, promos);
		this.promos = promos;
		this.context = context;
	}

	// Background gradient colours of a promo; the first two characters of each colour string are skipped
	private int[] getGradientColors(final Promo promo) {
		// Returns null when colour1 is missing, otherwise two or three colours. colour3 is used
		// only when colour2 is also set, so colour1 plus colour3 yields a flat colour1 gradient.
		int[] result = null;

		if (promo.colour1 != null) {
			result = new int[3];
			result[0] = Color.parseColor("#" + promo.colour1.substring(2));

			if (promo.colour2 != null) {
				result[1] = Color.parseColor("#" + promo.colour2.substring(2));

				if (promo.colour3 != null) {
					result[2] = Color.parseColor("#" + promo.colour3.substring(2));
				} else {
					// With colour1 and colour2 but no colour3, the three-slot array is dropped and
					// rebuilt with two entries, so an unset zero third colour never enters the
					// gradient.
					result = new int[2];
					result[0] = Color.parseColor("#" + promo.colour1.substring(2));
					result[1] = Color.parseColor("#" + promo.colour2.substring(2));
				}
			} else {
				result = new int[2];
				// With only colour1, it fills both slots, giving a single-colour background.
				result[0] = result[1] = Color.parseColor("#" + promo.colour1.substring(2));
			}
		}

		return result;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			final LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(LayoutIds.promoRow, null);
		}

		// A null promo leaves the row, possibly a recycled one, untouched.
		final Promo promo = promos.get(position);

		if (promo != null) {
			final LinearLayout layout = (LinearLayout) v;
			final ImageView image = layout.findViewById(ResId.promoImage);
			final TextView title = layout.findViewById(ResId.promoTitle);
			final Button button = layout.findViewById(ResId.promoButton);

			String url;
			if (promo.image.startsWith("file://")) {
				url = promo.image;
			} else {
				url = AppConfig.serverUrl + "/updatesList/" + promo.image;
			}
			com.bumptech.glide.Glide.with(v).load(url).into(image);

			// Both bundles are built on each getView call and captured by the click listeners
			// below, so each logged event carries this row's title.
			final Bundle promotion = new Bundle();
			promotion.putString(FirebaseAnalytics.Param.ITEM_ID, promo.title);
			promotion.putString(FirebaseAnalytics.Param.ITEM_NAME, promo.title);
			promotion.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "game");
			promotion.putString(FirebaseAnalytics.Param.ITEM_BRAND, "google");
			promotion.putString(FirebaseAnalytics.Param.PRICE, "0.00");

			final Bundle promoBundle = new Bundle();
			promoBundle.putString(FirebaseAnalytics.Param.PROMOTION_ID, "more_games_slot");
			promoBundle.putString(FirebaseAnalytics.Param.PROMOTION_NAME, "more_games_slot");
			promoBundle.putString(FirebaseAnalytics.Param.CREATIVE_NAME, "more_games_slot");
			promoBundle.putString(FirebaseAnalytics.Param.CREATIVE_SLOT, "more_games_slot");
			promoBundle.putString(FirebaseAnalytics.Param.LOCATION_ID, "more_games_slot");
			promoBundle.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Parcelable[]{ promotion });

			title.setText(promo.title);
			button.setText(ResString.promoButtonText);
			button.setOnClickListener(new View.OnClickListener() {

				// Called when the user clicks the promo button
				@Override
				public void onClick(final View view) {
					Log.d(TAG, "XXX clicked");
					// The analytics instance is a static field on PackListActivity and may be
					// null; the event is then skipped, but the link still opens.
					FirebaseAnalytics fa = PackListActivity.mFirebaseAnalytics;
					if (fa != null) {
						fa.logEvent(FirebaseAnalytics.Event.SELECT_PROMOTION, promoBundle);
					}
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(promo.target));
					view.getContext().startActivity(intent);
				}

			});

			layout.setOnClickListener(new View.OnClickListener() {

				// Called when the user clicks the promo row
				@Override
				public void onClick(final View view) {
					FirebaseAnalytics fa = PackListActivity.mFirebaseAnalytics;
					if (fa != null) {
						fa.logEvent(FirebaseAnalytics.Event.SELECT_PROMOTION, promoBundle);
					}
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(promo.target));
					view.getContext().startActivity(intent);
				}

			});

			int screenWidth = 0;
			final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			if (wm != null) {
				final Display dpy = wm.getDefaultDisplay();

				screenWidth = Math.min(dpy.getWidth(), dpy.getHeight());
			}

			float rowHeight = context.getResources().getDimension(ResourceIds.rowHeight);
			// Promoted entries get at least twice the dimension-resource row height; others get
			// one row height.
			if (promo.promote) {
				v.setMinimumHeight((int) (rowHeight * 2.0f));
			} else {
				v.setMinimumHeight((int) (rowHeight));
			}

			GradientDrawable grad = new GradientDrawable();
			grad.setColors(getGradientColors(promo));
			grad.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
			v.setBackground(grad);

		}
		return v;
	}

}
