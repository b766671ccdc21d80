/*
 * Handles the "more games" promos for the pack list screen. init downloads promos.json and stores
 * it unparsed under "promos". getPromoData later rebuilds a PromoData from that string, putting
 * first the promo that the update check left under "title" and "target". showPromo lists the
 * result in a dialog, and processPromos calls it at most once for each stored "version". Until
 * init's response arrives, the stored list is empty and only the update-check promo can appear.
 */
package promo;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fenvidex.crossword.grid.AppConfig;
import com.fenvidex.crossword.grid.LayoutIds;
import com.fenvidex.crossword.grid.PackListActivity;
import com.fenvidex.crossword.grid.PromoAdapter;
import com.fenvidex.crossword.grid.RequestTask;
import com.fenvidex.crossword.us.data.Promo;
import com.fenvidex.crossword.us.data.PromoData;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "more games" promotions: the publisher's promo list, fetched into the preferences, and the
 * game the update check announced.
 */
public class PromoManager {
	private final PackListActivity activity;
	private AlertDialog dialog;

	public PromoManager(PackListActivity activity) {
		this.activity = activity;
	}

	/** Fetches the promo list into prefs. */
	public void init(final SharedPreferences prefs) {
		StringRequest request = new StringRequest(AppConfig.serverUrl + "/updatesList/promos.json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The raw body is stored as it is, so a malformed response only fails
						// later, when getPromoData parses it.
						prefs.edit().putString("promos", response).apply();
					}
				}, new Response.ErrorListener() {
					// Errors are ignored, and the previously stored list stays.
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		new RequestTask().doInBackground(activity.getApplicationContext(), request);
	}

	/** The stored promos, with the update check's promo first; null when nothing is stored. */
	public PromoData getPromoData(SharedPreferences prefs) {
		PromoData data = new PromoData();
		String title = prefs.getString("title", null);
		if (title != null) {
			// The promo image is expected as a file in the app's private image directory; the
			// file's existence is not checked here.
			File image = new File(new ContextWrapper(activity.getApplicationContext())
					.getDir(PackListActivity.imageDirName, Context.MODE_PRIVATE), PackListActivity.promoImageFileName);
			try {
				// Building a JSONObject lets this promo go through Promo's own parsing; its banner
				// and colours stay null.
				data.promos.add(new Promo(new JSONObject().put("title", title)
						.put("target", prefs.getString("target", "")).put("image", "file://" + image.getPath())));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			// A missing stored list parses as an empty array, which leaves only the update-check
			// promo, if there is one.
			JSONArray promos = new JSONObject(prefs.getString("promos", "{\"promos\":[]}")).getJSONArray("promos");
			for (int i = 0; i < promos.length(); i++) {
				data.promos.add(new Promo(promos.getJSONObject(i)));
			}
		} catch (JSONException e) {
			// A parse failure keeps any promos added before it.
			e.printStackTrace();
		}
		return data.promos.isEmpty() ? null : data;
	}

	/** Lists the promos in a dialog. */
	public void showPromo() {
		PromoData data = getPromoData(activity.prefs);
		if (data == null) {
			return;
		}
		// The dialog is kept in a field for getDialog. The dialog is given no item click listener.
		dialog = new AlertDialog.Builder(activity)
				.setTitle("More games")
				.setAdapter(new PromoAdapter(activity, LayoutIds.promoRow, data.promos), null)
				.setNegativeButton("Close", null)
				.show();
	}

	public AlertDialog getDialog() {
		return dialog;
	}

	/** Shows the promos once for each new version the update check stored. */
	public void processPromos(SharedPreferences prefs) {
		int version = prefs.getInt("version", 0);
		// Version 0 means the update check stored none. The version is recorded before showing, so
		// it is marked shown even when showPromo returns without a dialog.
		if (version != 0 && version != prefs.getInt("promoShownVersion", 0)) {
			prefs.edit().putInt("promoShownVersion", version).apply();
			showPromo();
		}
	}
}
