/*
 * Shows one pack's puzzles in an auto-fitting GridView fed by PuzzleAdapter, and sends each tap
 * either to the puzzle screen or to the store dialog. The puzzles come from PackPreferences, which
 * keeps each loaded pack, and are fetched into the adapter again on resume and when packs finish
 * loading. Opening a puzzle records the pack and puzzle in the default shared preferences and
 * starts CrosswordActivity for a result, which can ask for the store dialog. With in-app billing
 * enabled, the dialog's positive button starts a Play Billing purchase.
 */
package com.fenvidex.crossword.grid;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

/**
 * The puzzles of one pack, as thumbnails. From the third puzzle on, a puzzle is part of the paid
 * pack: tapping it while the pack is locked opens the store dialog.
 */
public class PuzzleListActivity extends BaseCrosswordActivity implements AdapterView.OnItemClickListener {
	/** Puzzles from this index on are locked until the pack is bought. */
	public static final int LOCK_LEVEL = 2;
	/**
	 * Dialog id passed to showDialog whenever the store dialog is wanted.
	 */
	private static final int STORE_DIALOG = 50;

	PuzzleAdapter puzzleAdapter;
	private GridView gridView;
	private String packId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// Stored in the inherited currentPackId, which openPuzzle and reloadPuzzles read later.
		currentPackId = extras.getInt("packId");
		packId = AppConfig.getPackId(currentPackId);
		setTitle(getString(ResString.pack) + " " + (currentPackId + 1));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ArrayList<CrosswordGrid> puzzles = PackPreferences.loadPuzzles(this, currentPackId);
		ArrayList<String> names = new ArrayList<String>();
		for (CrosswordGrid puzzle : puzzles) {
			names.add(puzzle.name);
		}
		puzzleAdapter = new PuzzleAdapter(this, LayoutIds.puzzleRow, names, puzzles, this, LOCK_LEVEL, packId);
		gridView = new GridView(this);
		gridView.setNumColumns(GridView.AUTO_FIT);
		// Each column is the 120-pixel thumbnail plus 40, so 160 pixels; AUTO_FIT fits as many
		// columns as the width allows.
		gridView.setColumnWidth(CacheWriter.THUMBNAIL_SIZE + 40);
		gridView.setAdapter(puzzleAdapter);
		gridView.setOnItemClickListener(this);
		setContentView(gridView);

		// An intent that names a puzzle goes straight to it, as if it had been tapped, so the lock
		// check still applies; the default of -1 shows only the list.
		int puzzleId = extras.getInt("puzzleId", -1);
		if (puzzleId >= 0) {
			onItemClick(gridView, null, puzzleId, puzzleId);
		}
	}

	public GridView getGridView() {
		return gridView;
	}

	void reloadPuzzles() {
		// PackPreferences hands back its kept list unless the pack was cleared, in which case it
		// reads the saved answers again.
		puzzleAdapter.puzzles = PackPreferences.loadPuzzles(this, currentPackId);
	}

	private boolean isLocked(int position) {
		// Example: with LOCK_LEVEL 2, positions 0 and 1 always open, while position 2 opens only
		// once the pack is unlocked.
		return position >= LOCK_LEVEL && !PackListActivity.isPackUnlocked(packId);
	}

	private void openPuzzle(int puzzleId) {
		// Records the pack and puzzle under the inherited keys; apply writes them in the
		// background.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putInt(packIdKey, currentPackId)
				.putInt(puzzleIdKey, puzzleId)
				.apply();
		Intent intent = new Intent(this, CrosswordActivity.class);
		intent.putExtra("packId", currentPackId);
		intent.putExtra("puzzleId", puzzleId);
		startActivityForResult(intent, 0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (isLocked(position)) {
			showDialog(STORE_DIALOG);
		} else {
			openPuzzle(position);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The puzzle screen asks for the store dialog by returning RESULT_OK with the result extra
		// "show-inapp".
		if (resultCode == RESULT_OK && data != null && "show-inapp".equals(data.getStringExtra("result"))) {
			showDialog(STORE_DIALOG);
		}
	}

	/** The store dialog's button starts the billing flow for the product the pack status names. */
	@Override
	public void onClick(DialogInterface dialog, int item) {
		if (item != DialogInterface.BUTTON_POSITIVE || !AppConfig.enableShare) {
			super.onClick(dialog, item);
			return;
		}
		// PackStatusCalculator names the product to sell from packDates; "free" falls back to this
		// pack's own product id.
		String productId = new PackStatusCalculator().getPackStatus(packDates);
		if (productId.equals("free")) {
			productId = packId;
		}
		ProductDetails product = CrosswordApplication.findProductBySku(productId);
		// Without product details or a billing client no purchase can start, so the user only sees
		// a toast.
		if (product == null || billingClient == null) {
			Toast.makeText(this, ResString.storeUnavailable, Toast.LENGTH_LONG).show();
			return;
		}
		BillingFlowParams params = BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(Collections.singletonList(
						BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build()))
				.build();
		billingClient.launchBillingFlow(this, params);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// This screen offers resetting the current pack only; reset-all and sync are hidden.
		menu.findItem(ResId.menuResetPack).setVisible(true);
		menu.findItem(ResId.menuResetAll).setVisible(false);
		menu.findItem(ResId.menuSync).setVisible(false);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Settings are read again first, because the status bar setting applied next can have
		// changed while this screen was away.
		loadPreferences();
		applyStatusBarSetting();
		reloadPuzzles();
		puzzleAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPacksLoaded(Set<String> packs) {
		reloadPuzzles();
		puzzleAdapter.notifyDataSetChanged();
	}
}
