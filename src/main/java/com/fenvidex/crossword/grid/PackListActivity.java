/*
 * Shows the crossword packs in a grid and works out from ownership data which packs are still
 * locked. It also wires up in-app billing, a server-driven update notice and promo banner, and
 * navigation into a pack's puzzle list. onCreate connects the billing client when sharing is
 * enabled, seeds pack preferences, shows a one-time what's-new dialog and fetches update and promo
 * data. Purchases from the startup query and from the live listener both pass through
 * handlePurchase, which adds product ids to the static loadedPackIds set and calls onPacksLoaded
 * to rebuild the grid. refreshPackList is also run on every resume, so the grid reflects both
 * preference flags and billing results.
 */
package com.fenvidex.crossword.grid;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenvidex.crossword.us.data.Promo;
import com.fenvidex.crossword.us.data.PromoData;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import promo.PromoManager;

public class PackListActivity extends BaseCrosswordActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener, ProviderInstaller.ProviderInstallListener {
	
	/**
	 * Tag for this class's debug log lines.
	 */
	private static final String TAG = PackListActivity.class.getSimpleName();
	/**
	 * Static, so other screens can read it. It is cleared when the stored "passed" flag is true,
	 * but lite builds force it back on in onCreate.
	 */
	public static boolean showAds = true;
	/**
	 * Static holder for the analytics instance, assigned in each onCreate.
	 */
	public static FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Created on the first refreshPackList call; later calls only swap its stats list and notify
	 * it.
	 */
	private PackListAdapter adapter = null;
	/**
	 * Filled once while empty, then cut to AppConfig.packCount by refreshPackList.
	 */
	private List<String> packNames = new ArrayList<String>();
	private ProgressDialog progressDialog2 = null;
	private int requestCount = 0;
	public SharedPreferences prefs = null;
	/**
	 * PNG is lossless, so the quality value passed to compress in saveBitmap has no effect on the
	 * output.
	 */
	private static final Bitmap.CompressFormat imageFormat = Bitmap.CompressFormat.PNG;

	public static String imageDirName = "imageDir";
	public static String promoPrefix = "promo";
	/**
	 * Resolves to "promo_dl.png", the single file each promo download overwrites.
	 */
	public static String promoImageFileName = promoPrefix+"_dl.png";

	/**
	 * Fetches an update/promo JSON at most once per stored expiry window. The parameter shadows
	 * the prefs field, and the response callback writes through this parameter.
	 */
	private void checkForUpdates(SharedPreferences prefs) {
		SharedPreferences mPreferences = this.getSharedPreferences(
				"myCustomSharedPrefs", Context.MODE_PRIVATE);

		// An expiry of 0 (nothing stored yet) is always in the past, so the first run always
		// fetches.
		long expiry = mPreferences.getLong("expiry", 0);
		long now = System.currentTimeMillis();
		if (now < expiry) {
			return;
		}
		// A missing version reads as 0, so any server version other than 0 counts as new.
		int version = mPreferences.getInt("version", 0);

		Context con = getApplicationContext();
		// If the package lookup fails, pkg stays empty and the URL collapses to serverUrl +
		// "/updates/_" + flavor + ".json".
		String pkg = "";
		try {
			PackageManager manager = con.getPackageManager();
			PackageInfo info = manager.getPackageInfo(con.getPackageName(), 0);
			pkg = info.packageName;
		} catch (PackageManager.NameNotFoundException exception) {
			exception.printStackTrace();
		}

		// For example, package a.b with flavor "azp" gives serverUrl + "/updates/a.b_azp.json".
		String url = AppConfig.serverUrl + "/updates/" + pkg + "_"+AppConfig.flavor+".json";

		final String finalPkg = pkg;
		final int finalVersion = version;
		StringRequest stringRequest = new StringRequest(url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {

							// version, refetchDelay, title, desc and target are all required: if
							// any is missing, getX throws, the outer catch runs, and nothing is
							// stored.
							JSONObject obj = new JSONObject(response);

							int lastVersion = obj.getInt("version");
							// The delay is added straight to the millisecond clock, so the server
							// value is in milliseconds; for example, 604800000 defers the next
							// fetch by seven days.
							long weeks = obj.getLong("refetchDelay");
							String title = obj.getString("title");
							String desc = obj.getString("desc");
							String targetUrl = obj.getString("target");
							// image falls back to promoPrefix when the key is absent; the empty
							// catch lets the remaining fields still be saved.
							String image = promoPrefix;
							try {
								image = obj.getString("image");
								// The promo image is downloaded on every successful response, even
								// when the version is unchanged.
								loadPromoImage(finalPkg, image);
							} catch (JSONException e) {
							}

							// Only a changed version is saved. With an unchanged version the
							// expiry is not advanced, so the next onCreate fetches again.
							if (lastVersion != finalVersion) {
								SharedPreferences.Editor editor = prefs.edit();
								editor.putInt("version", lastVersion);
								editor.putLong("expiry", (System.currentTimeMillis() + (long) (weeks)));
								editor.putString("title", title);
								editor.putString("desc", desc);
								editor.putString("target", targetUrl);
								editor.putString("image", image);
								editor.apply();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});

		RequestTask requestTask = new RequestTask();
		requestTask.doInBackground(getApplicationContext(), stringRequest);
	}


	/**
	 * Assigned in onCreate and dereferenced without a null check in onDestroy.
	 */
	PromoManager promoManager = null;

	/**
	 * Order matters here: AppConfig.init must come before any edition or enableShare check, and
	 * the prefs field must be assigned before showWhatsNew and checkForUpdates read it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG,"XXX mFirebaseAnalytics onCreate");
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Log.d(TAG,"XXX  mFirebaseAnalytics onCreate: "+ mFirebaseAnalytics);

		AppConfig.init(getApplicationInfo());

		// Billing is set up only when sharing is enabled; queryPurchases and the acknowledge path
		// in handlePurchase depend on this client.
		if (AppConfig.enableShare) {
			billingClient = BillingClient.newBuilder(this)
					.setListener(purchaseListener)
					.enablePendingPurchases()
					.build();

			billingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
					// Only on a successful setup are owned purchases queried and product details
					// requested. A failed setup or a disconnect is not retried here.
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						// The billing client is ready.
						// Query Purchases
						queryPurchases();

						List<QueryProductDetailsParams.Product> productList = buildProductList();

						QueryProductDetailsParams queryProductDetailsParams =
								QueryProductDetailsParams.newBuilder()
										.setProductList(productList)
										.build();

						billingClient.queryProductDetailsAsync(queryProductDetailsParams,
								new ProductDetailsResponseListener() {
									@Override
									public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {

										if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

											// Each successful setup appends details to the shared
											// products list; nothing here clears it first.
											CrosswordApplication.products.addAll(productDetailsList);

										}
									}

								});

					}
				}

				@Override
				public void onBillingServiceDisconnected() {
				}
			});
		}

		// The cryptic edition seeds six packs (0–5) and the others ten (0–9), matching the names
		// and states built in refreshPackList.
		if (AppConfig.isCrypticEdition()) {
			PackPreferences.initPack(getApplicationContext(), 0);
			PackPreferences.initPack(getApplicationContext(), 1);
			PackPreferences.initPack(getApplicationContext(), 2);
			PackPreferences.initPack(getApplicationContext(), 3);
			PackPreferences.initPack(getApplicationContext(), 4);
			PackPreferences.initPack(getApplicationContext(), 5);
		} else {
			PackPreferences.initPack(getApplicationContext(), 0);
			PackPreferences.initPack(getApplicationContext(), 1);
			PackPreferences.initPack(getApplicationContext(), 2);
			PackPreferences.initPack(getApplicationContext(), 3);
			PackPreferences.initPack(getApplicationContext(), 4);
			PackPreferences.initPack(getApplicationContext(), 5);
			PackPreferences.initPack(getApplicationContext(), 6);
			PackPreferences.initPack(getApplicationContext(), 7);
			PackPreferences.initPack(getApplicationContext(), 8);
			PackPreferences.initPack(getApplicationContext(), 9);
		}

		setContentView(LayoutIds.activityPackList);

		prefs = this.getSharedPreferences(
				"myCustomSharedPrefs", Context.MODE_PRIVATE);
		boolean passed = prefs.getBoolean("passed", false);
		prefs.getLong("passed_date", 0);

		// The stored "passed" flag turns ads off, and the lite check below overrides it.
		if (passed) {
			showAds = false;
		}

		if (AppConfig.isLite()) {
			if (AppConfig.isLite()) {
				showAds = true;
			}
		}

		GridView lv = findViewById(ResId.packGrid);

	

		lv.setTextFilterEnabled(true);

		// Taps on grid cells go to onItemClick, which opens the tapped pack.
		lv.setOnItemClickListener(this);

		loadPreferences();

		// The newsletter prompt is only offered on a launch where the what's-new dialog was not
		// shown, so a first launch never stacks both.
		if (!showWhatsNew()) {
			showNewsletterPrompt(getApplicationContext());
		}


		// This assumes the theme provides a support action bar; getSupportActionBar returns null
		// otherwise.
		ActionBar actionBar = getSupportActionBar();   // calling the action bar
		actionBar.setDisplayShowHomeEnabled(false);
		int colorId = ColorIds.primary;
		int color = ContextCompat.getColor(this, colorId);
		actionBar.setBackgroundDrawable(new ColorDrawable(color));


		checkForUpdates(prefs);


		// PromoManager must be initialised with prefs before getPromoData and processPromos. A
		// banner promo, if present, is loaded from serverUrl + "/updatesList/" + its banner name.
		promoManager = new PromoManager(this);
		promoManager.init(prefs);

		PromoData promoData = promoManager.getPromoData(prefs);
		Promo banner = null;
		if (promoData!=null) {
			banner = promoData.getBannerPromo();
			if (banner!=null) {
				loadBanner(AppConfig.serverUrl + "/updatesList/"+banner.banner);
			}

		}

		promoManager.processPromos(prefs);

		ProviderInstaller.installIfNeededAsync(this, this);

		// The banner found at creation is captured. A click opens its target URL in a viewer, or
		// falls back to promoManager.showPromo when there is no banner or no target.
		final Promo finalBanner = banner;
		ImageButton ib = findViewById(ResId.bannerButton);
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (finalBanner!=null && finalBanner.bannertarget != null) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(finalBanner.bannertarget));
					v.getContext().startActivity(i);
				} else {
					promoManager.showPromo();
				}
			}
		});


	}



	@Override
	protected void onDestroy() {
		// A promo dialog still on screen is dismissed so it does not outlive the activity's
		// window.
		AlertDialog dialog = promoManager.getDialog();

		if (dialog!=null) {
			dialog.dismiss();
		}

		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Asks for owned one-time ("inapp") products. Each returned purchase goes through
	 * handlePurchase, which also acknowledges any not yet acknowledged. It is only called after
	 * billing setup succeeds.
	 */
	private void queryPurchases() {
		billingClient.queryPurchasesAsync(
				QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
				new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							Log.w("Crossword", "XXX onQueryPurchasesResponse: " + list);
							for (Purchase purchase : list) {
								handlePurchase(purchase);
							}
						}
					}
				});
	}

	/**
	 * Builds thirteen one-time products whose details are fetched at startup: three bundle ids
	 * followed by the ten per-pack full ids.
	 */
	private List<QueryProductDetailsParams.Product> buildProductList() {

		List<QueryProductDetailsParams.Product> skuList = new ArrayList<QueryProductDetailsParams.Product>();

		skuList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(allPacksFullId).setProductType("inapp").build());
		skuList.add(QueryProductDetailsParams.Product.newBuilder().setProductId("all_packs_full_minus_two_packs").setProductType("inapp").build());
		skuList.add(QueryProductDetailsParams.Product.newBuilder().setProductId("all_packs_full_minus_one_pack").setProductType("inapp").build());

		skuList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(fullPackId1).setProductType("inapp").build());
		skuList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(fullPackId2).setProductType("inapp").build());
		skuList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(fullPackId3).setProductType("inapp").build());
		skuList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(fullPackId4).setProductType("inapp").build());
		skuList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(fullPackId5).setProductType("inapp").build());
		skuList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(fullPackId6).setProductType("inapp").build());
		skuList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(fullPackId7).setProductType("inapp").build());
		skuList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(fullPackId8).setProductType("inapp").build());
		skuList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(fullPackId9).setProductType("inapp").build());
		skuList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(fullPackId10).setProductType("inapp").build());

		return skuList;
	}

	/**
	 * Rebuilds the lock state of every pack cell from two sources: preference flags (or a grant of
	 * all packs) and the current loadedPackIds.
	 */
	protected void refreshPackList() {
		GridView lv = findViewById(ResId.packGrid);


		// Names are built only once. Later calls keep the list already cut to packCount.
		if (packNames.isEmpty()) {
			packNames.clear();

			packNames.add("Pack 1");
			packNames.add("Pack 2");
			packNames.add("Pack 3");
			packNames.add("Pack 4");
			packNames.add("Pack 5");
			packNames.add("Pack 6");
			if (!AppConfig.isCrypticEdition()) {
				packNames.add("Pack 7");
				packNames.add("Pack 8");
				packNames.add("Pack 9");
				packNames.add("Pack 10");
			}
		}

		List packs = new ArrayList();

		// In lite or share builds, ownership comes from the "pack1".."pack10" flags in the default
		// preferences, not the custom prefs file. Each true flag adds that pack's free id and
		// stamps packDates with the same current time. Other builds add all ten free ids.
		if (AppConfig.isLite() || AppConfig.enableShare) {
			SharedPreferences purchases = PreferenceManager.getDefaultSharedPreferences(this);
			boolean freePack1  = purchases.getBoolean("pack1",false);
			boolean freePack2  = purchases.getBoolean("pack2",false);
			boolean freePack3  = purchases.getBoolean("pack3",false);
			boolean freePack4  = purchases.getBoolean("pack4",false);
			boolean freePack5  = purchases.getBoolean("pack5",false);
			boolean freePack6  = purchases.getBoolean("pack6",false);
			boolean freePack7  = purchases.getBoolean("pack7",false);
			boolean freePack8  = purchases.getBoolean("pack8",false);
			boolean freePack9  = purchases.getBoolean("pack9",false);
			boolean freePack10 = purchases.getBoolean("pack10",false);
			Date now = new Date();
			if (freePack1) {
				loadedPackIds.add(freePackId1);
				packDates.put("pack1", now);
			}
			if (freePack2) {
				loadedPackIds.add(freePackId2);
				packDates.put("pack2", now);
			}
			if (freePack3) {
				loadedPackIds.add(freePackId3);
				packDates.put("pack3", now);
			}
			if (freePack4) {
				loadedPackIds.add(freePackId4);
				packDates.put("pack4", now);
			}
			if (freePack5) {
				loadedPackIds.add(freePackId5);
				packDates.put("pack5", now);
			}
			if (freePack6) {
				loadedPackIds.add(freePackId6);
				packDates.put("pack6", now);
			}
			if (freePack7) {
				loadedPackIds.add(freePackId7);
				packDates.put("pack7", now);
			}
			if (freePack8) {
				loadedPackIds.add(freePackId8);
				packDates.put("pack8", now);
			}
			if (freePack9) {
				loadedPackIds.add(freePackId9);
				packDates.put("pack9", now);
			}
			if (freePack10) {
				loadedPackIds.add(freePackId10);
				packDates.put("pack10", now);
			}
		} else {
			loadedPackIds.add(freePackId1);
			loadedPackIds.add(freePackId2);
			loadedPackIds.add(freePackId3);
			loadedPackIds.add(freePackId4);
			loadedPackIds.add(freePackId5);
			loadedPackIds.add(freePackId6);
			loadedPackIds.add(freePackId7);
			loadedPackIds.add(freePackId8);
			loadedPackIds.add(freePackId9);
			loadedPackIds.add(freePackId10);
		}


		Log.d(TAG, "XXX mOwnedItems: "+loadedPackIds);


		// okN ends true only when no bundle is owned, fewer than puzzleLimit ids are loaded, and
		// pack N's free id is absent. For example, with {freePackId2} loaded and a puzzleLimit of
		// 3, only ok2 is false.
		boolean ok1 = false;
		boolean ok2 = false;
		boolean ok3 = false;
		boolean ok4 = false;
		boolean ok5 = false;
		boolean ok6 = false;
		boolean ok7 = false;
		boolean ok8 = false;
		boolean ok9 = false;
		boolean ok10 = false;

		// Owning any bundle, or at least puzzleLimit ids of any kind, clears every flag at once.
		if (loadedPackIds.contains(allPacksFullId)
				|| loadedPackIds.contains("all_packs_full_minus_two_packs")
				|| loadedPackIds.contains("all_packs_full_minus_one_pack")
				|| loadedPackIds.size()>=AppConfig.puzzleLimit)
		{
			ok1 = false;
			ok2 = false;
			ok3 = false;
			ok4 = false;
			ok5 = false;
			ok6 = false;
			ok7 = false;
			ok8 = false;
			ok9 = false;
			ok10 = false;
		} else {
			ok1 = true;
			ok2 = true;
			ok3 = true;
			ok4 = true;
			ok5 = true;
			ok6 = true;
			ok7 = true;
			ok8 = true;
			ok9 = true;
			ok10 = true;
		}

		// Clears the flag of each pack whose free id is loaded; ids that are not free-pack ids
		// change nothing.
		for (String product : loadedPackIds) {
			if (product.equals(freePackId1)) {
				ok1 = false;
			}
			if (product.equals(freePackId2)) {
				ok2 = false;
			}
			if (product.equals(freePackId3)) {
				ok3 = false;
			}
			if (product.equals(freePackId4)) {
				ok4 = false;
			}
			if (product.equals(freePackId5)) {
				ok5 = false;
			}
			if (product.equals(freePackId6)) {
				ok6 = false;
			}
			if (product.equals(freePackId7)) {
				ok7 = false;
			}
			if (product.equals(freePackId8)) {
				ok8 = false;
			}
			if (product.equals(freePackId9)) {
				ok9 = false;
			}
			if (product.equals(freePackId10)) {
				ok10 = false;
			}
		}

		// Grid index N-1 is paired with flag okN; the cryptic edition stops after index 5.
		packs.add(PackPreferences.getPackState(this,  0,ok1));
		packs.add(PackPreferences.getPackState(this,  1,ok2));
		packs.add(PackPreferences.getPackState(this,  2,ok3));
		packs.add(PackPreferences.getPackState(this,  3,ok4));
		packs.add(PackPreferences.getPackState(this,  4,ok5));
		packs.add(PackPreferences.getPackState(this,  5,ok6));
		if (!AppConfig.isCrypticEdition()) {
			packs.add(PackPreferences.getPackState(this,  6,ok7));
			packs.add(PackPreferences.getPackState(this,  7,ok8));
			packs.add(PackPreferences.getPackState(this,  8,ok9));
			packs.add(PackPreferences.getPackState(this,  9,ok10));
		}

		// packCount must not exceed the number of entries built (6 in cryptic, 10 otherwise), or
		// subList throws IndexOutOfBoundsException.
		packNames = packNames.subList(0,AppConfig.packCount);
		packs = packs.subList(0, AppConfig.packCount);

		// The adapter receives the names only once, so later refreshes change just the per-pack
		// states.
		if (adapter == null) {
			adapter = new PackListAdapter(getApplicationContext(),
					LayoutIds.packListItem, packNames, packs, this);
			lv.setAdapter(adapter);
		} else {
			adapter.stats = packs;
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Live billing updates. A null list (for example, on a failed or cancelled flow) is ignored.
	 */
	private PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
			if (list != null) {
				for (Purchase purchase : list) {
					handlePurchase(purchase);
				}
			}
		}
	};

	/**
	 * Only purchases in the PURCHASED state are processed; pending ones are skipped until a later
	 * update. In every path, only the first product id of a purchase is recorded and added.
	 */
	void handlePurchase(Purchase purchase) {
		if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
			return;
		}

		final Purchase finalPurchase = purchase;

		final PurchaseLogger logger = new PurchaseLogger(this);


		// Captured so the posted runnables can call back into this activity.
		final PackListActivity activity = this;

		// An already acknowledged purchase is recorded and applied immediately. Otherwise it is
		// acknowledged first, and the same steps run only if the acknowledgement returns OK.
		if (purchase.isAcknowledged()) {
			try {
				Log.d("XXX", "**** onPurchasesUpdated *** "+
						finalPurchase.getOrderId() + " -- "+
						(String) finalPurchase.getProducts().get(0) + " -- "+
						finalPurchase.getPurchaseTime() + " -- "+
						finalPurchase.getPurchaseToken());
				logger.recordPurchase(finalPurchase.getOrderId(), (String) finalPurchase.getProducts().get(0),
						0, finalPurchase.getPurchaseTime(), finalPurchase.getPurchaseToken());

				loadedPackIds.add((String) finalPurchase.getProducts().get(0));

				Log.d("XXX", "**** update isAcknowledged *** ");

				// The grid refresh is posted to the UI thread, whichever thread delivered the
				// billing callback.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.onPacksLoaded(loadedPackIds);
					}

				});

			} finally {
				logger.close();
			}
		} else {
			AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
					.setPurchaseToken(purchase.getPurchaseToken())
					.build();

			billingClient.acknowledgePurchase(acknowledgeParams, new AcknowledgePurchaseResponseListener() {
				@Override
				public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {


						try {
							Log.d("XXX", "**** onPurchasesUpdated *** "+
									finalPurchase.getOrderId() + " -- "+
									(String) finalPurchase.getProducts().get(0) + " -- "+
									finalPurchase.getPurchaseTime() + " -- "+
									finalPurchase.getPurchaseToken());
							logger.recordPurchase(finalPurchase.getOrderId(), (String) finalPurchase.getProducts().get(0),
									0, finalPurchase.getPurchaseTime(), finalPurchase.getPurchaseToken());

							loadedPackIds.add((String) finalPurchase.getProducts().get(0));

							Log.d("XXX", "**** update not acknowledged *** ");

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									activity.onPacksLoaded(loadedPackIds);
								}

							});

						} finally {
							logger.close();
						}
					}
				}
			});

		}

	}


	/**
	 * Writes the bitmap as PNG to the given file. Stream errors are only printed, and the same
	 * File is returned whether or not the write succeeded.
	 */
	public File saveBitmap(Bitmap bitmap, File file) {
		BufferedOutputStream bos = null;
		try {
			File newFile = file;
			bos = new BufferedOutputStream(new FileOutputStream(newFile));

			bitmap.compress(imageFormat, 100, bos);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (bos != null) {
				try {
					// The buffered stream is flushed and then closed in separate tries, so a flush
					// failure still lets close run.
					bos.flush();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return file;
	}

	/**
	 * Replaces the shared set reference with the given one, then rebuilds the grid from it.
	 */
	@Override
	public void onPacksLoaded(Set<String> prods) {


		loadedPackIds = prods;

		refreshPackList();
	}

	/**
	 * Downloads an image off the UI thread, saves it as promo_dl.png in the private "imageDir"
	 * directory, and shows it in the given view.
	 */
	private class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {

		ImageView imageView;

		public BitmapLoadTask(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			String url = params[0];
			Bitmap theBmp = null;
			try {
				InputStream in = new URL(url).openStream();
				theBmp = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				Log.e("Error", String.valueOf(e.getMessage()));
				e.printStackTrace();
			}

			if (theBmp!=null) {

				ContextWrapper cw = new ContextWrapper(getApplicationContext());

				// getDir creates the private directory if it does not exist yet.
				File directory = cw.getDir(imageDirName, Context.MODE_PRIVATE);


				File mypath = new File(directory, promoImageFileName);

				saveBitmap(theBmp, mypath);



				return theBmp;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
		if (result!=null) {
			imageView.setImageBitmap(result);
		}
		}
	}


	/**
	 * Builds serverUrl + "/updates/" + image + ".png". The ImageView is created here and never
	 * added to a layout, so the lasting effect is the saved file.
	 */
	private void loadPromoImage(String finalPkg, String image) {
		String url = AppConfig.serverUrl + "/updates/"+image+".png";

		ImageView imageView = new ImageView(this);
		BitmapLoadTask bitmapLoadTask = new BitmapLoadTask(imageView);
		bitmapLoadTask.execute(new String[]{url});

	}

	/**
	 * Glide loads the banner asynchronously into the banner button.
	 */
	public void loadBanner(String url) {
		ImageButton imageButton = findViewById(ResId.bannerButton);
		Glide.with(this).load(url).into(imageButton);
	}


	/**
	 * Shows the edition-specific what's-new text once per install, tracked by the "whatsNew3" key.
	 * Returns true only on the call that shows it. Editions are checked in the order quick,
	 * cryptic, lite, standard, and the first match wins.
	 */
	private boolean showWhatsNew() {

		whatsNewShown = prefs.getBoolean("whatsNew3", false);

		if (!whatsNewShown) {
			whatsNewShown = true;
			if (AppConfig.isQuickEdition()) {
				showDialog(getString(ResString.whatsNewTitle), getString(ResString.whatsNewQuick));
			} else if (AppConfig.isCrypticEdition()) {
				showDialog(getString(ResString.whatsNewTitle), getString(ResString.whatsNewCryptic));
			} else if (AppConfig.isLite()) {
				showDialog(getString(ResString.whatsNewTitle), getString(ResString.whatsNewLite));
			} else {
				showDialog(getString(ResString.whatsNewTitle), getString(ResString.whatsNewStandard));
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("whatsNew3", whatsNewShown);
			editor.apply();

			return true;
		}

		return false;
	}


	/**
	 * Static check over the shared loadedPackIds. The non-lite "azp" flavor is always unlocked,
	 * and so is any bundle. Otherwise a pack unlocks when its own id is loaded or when at least
	 * puzzleLimit ids are loaded; for example, a puzzleLimit of 2 with two other packs owned
	 * unlocks this one too.
	 */
	public static boolean isPackUnlocked(String freePackIdN) {
		boolean unlocked = false;

		if (AppConfig.flavor.equals("azp") && !AppConfig.isLite()) {
			unlocked = true;
			return unlocked;
		}

		if (loadedPackIds.contains(allPacksFullId)) {
			unlocked = true;
		} else if (loadedPackIds.contains("all_packs_full_minus_one_pack")) {
			unlocked = true;
		} else if (loadedPackIds.contains("all_packs_full_minus_two_packs")) {
			unlocked = true;
		} else {
			for (String product : loadedPackIds) {
				if (product.equals(freePackIdN)) {
					unlocked = true;
				}
			}

			if (loadedPackIds.size()>=AppConfig.puzzleLimit) {
				unlocked = true;
			}
		}
		return unlocked;
	}

	/**
	 * Handles the resume button: reopens the last pack and puzzle, and logs a "pack"/"load"
	 * analytics event with the pack index as its value.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;

		intent = new Intent(this, PuzzleListActivity.class);
		intent.putExtra("packId", lastPackId);
		intent.putExtra("puzzleId", lastPuzzleId);

		navigatingToPuzzles = false;

		Tracker t = ((CrosswordApplication) getApplication()).
				getTracker(CrosswordApplication.TrackerName.APP_TRACKER);
		t.send(new HitBuilders.EventBuilder()
				.setCategory("pack")
				.setAction("load")
				.setLabel("pack")
				.setValue(lastPackId)
				.build());

		startActivityForResult(intent, 0);

	}

	/**
	 * The body comes from the whatsNewDialog layout, under a centred title view. The dialog is not
	 * cancelable, so only the single button (which has no listener) closes it.
	 */
	public void showDialog(String title, String message) {

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setPositiveButton(ResString.dialogButton, null);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setView(LayoutIds.whatsNewDialog);

		TextView titleTv = new TextView(this);
		titleTv.setText(title);
		titleTv.setBackgroundResource(ColorIds.primary);
		titleTv.setPadding(10,10,10,10);
		titleTv.setGravity(Gravity.CENTER);
		titleTv.setTextSize(20);

		dialogBuilder.setCustomTitle(titleTv);

		dialogBuilder.show();


	}

	/**
	 * Provider install results are ignored, whether the install fails or succeeds.
	 */
	@Override
	public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
	}

	/**
	 * Returning false makes the search key do nothing on this screen.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * Maps grid positions 0–9 to freePackId1–10 in the "pack" extra. Any other position sends only
	 * packId.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

		Intent intent;

		intent = new Intent(this, PuzzleListActivity.class);
		intent.putExtra("packId", pos);
		if (pos == 0) {
			intent.putExtra("pack", freePackId1);
		} else if (pos == 1) {
			intent.putExtra("pack", freePackId2);
		} else if (pos == 2) {
			intent.putExtra("pack", freePackId3);
		} else if (pos == 3) {
			intent.putExtra("pack", freePackId4);
		} else if (pos == 4) {
			intent.putExtra("pack", freePackId5);
		} else if (pos == 5) {
			intent.putExtra("pack", freePackId6);
		} else if (pos == 6) {
			intent.putExtra("pack", freePackId7);
		} else if (pos == 7) {
			intent.putExtra("pack", freePackId8);
		} else if (pos == 8) {
			intent.putExtra("pack", freePackId9);
		} else if (pos == 9) {
			intent.putExtra("pack", freePackId10);
		}
		// -1 is the same "no puzzle" value onResume checks lastPuzzleId against.
		intent.putExtra("puzzleId", -1);

		navigatingToPuzzles = false;

		startActivity(intent);

	}

	/**
	 * Closes PackPreferences each time the screen leaves the foreground; any exception from close
	 * is discarded.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {
			PackPreferences.close();
		} catch (Exception e) {
		}

	}



	/**
	 * The grid is refreshed before the preferences are reloaded. The resume button then reads
	 * lastPackId and lastPuzzleId, showing them one-based: pack 2 and puzzle 4 display as "Resume
	 * Pack 3: Puzzle 5".
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (AppConfig.enableShare) {
			updatePackSolvedState();
		}

		refreshPackList();


		loadPreferences();

		applyStatusBarSetting();

		Button button = findViewById(ResId.resumeButton);
		button.setOnClickListener(this);

		if (lastPuzzleId!=-1) {
			button.setText("Resume Pack "+(lastPackId + 1)+
					": Puzzle "+(lastPuzzleId + 1));
			button.setVisibility(View.VISIBLE);
		} else {
			button.setVisibility(View.GONE);
		}


	}

	/**
	 * Combined with onResume, updatePackSolvedState runs twice on a normal start when sharing is
	 * enabled.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (AppConfig.enableShare) {
			updatePackSolvedState();
		}
	}

	@Override
	public void onProviderInstalled() {

	}

}
