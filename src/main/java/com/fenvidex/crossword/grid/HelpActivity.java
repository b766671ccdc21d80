/*
 * Shows the help page in a WebView inside a ScrollView, with optional rate and store buttons that
 * open store pages. In onCreate the flavor picks the help asset and the build flags pick which
 * buttons appear. On recreation the scroll position is saved as a fraction of the scrollable
 * range, so it can be restored after the page height changes. screenHeight, set in onResume, is
 * the part of the page height that cannot scroll.
 */
package com.fenvidex.crossword.grid;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.Set;

public class HelpActivity extends BaseCrosswordActivity implements View.OnClickListener  {
	private WebView webView;
	private ScrollView scrollView;
	private Button rateButton;
	private Button storeButton;
	private int screenHeight;
	
	/**
	 * The scrollable range is the page height minus the screen height: with a 3000-pixel page, a
	 * 1000-pixel screen and scrollY at 1000, the fraction is 0.5. Because this is float division,
	 * a zero range gives an infinite or NaN value rather than an exception.
	 */
	private float getScrollFraction(final ScrollView scrollView) {
		final float scrollYExtent = webView.getHeight() - screenHeight;
		final float scrollY = scrollView.getScrollY();
		return (scrollY / scrollYExtent);
	}

	@Override
	public void onClick(View v) {		
		// Both buttons open a store link: rate opens the developer page and store opens the full
		// version page. Outside the azp flavor the Play Store app is required, and a missing
		// handler is ignored.
		if (v == rateButton) {							
			try {	
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(AppConfig.developerUri);
				if (!AppConfig.isAzpFlavor()) {
					i.setPackage("com.android.vending");				
				}
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				// Gracefully fail
			}
		} else if (v == storeButton) {
			try {	
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(AppConfig.fullStoreUri);
				if (!AppConfig.isAzpFlavor()) {
					i.setPackage("com.android.vending");				
				}
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				// Gracefully fail
			}

		}


	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.help);

		scrollView = findViewById(ResId.helpScroll);
		webView = findViewById(ResId.helpWebView);
		// Page loads and link handling go through HelpWebViewClient.
		final WebViewClient webViewClient = new HelpWebViewClient(this);
		webView.setWebViewClient(webViewClient);

		// Uses a flavor-specific help page when the asset exists, otherwise the generic help.html.
		// The opened stream exists only to test that the file is there, and is closed at once.
		String helpFile = "help_" + AppConfig.flavor + ".html";
		AssetManager am = getResources().getAssets();
		try {
			am.open(helpFile).close();
			webView.loadUrl("file:///android_asset/" + helpFile);
		} catch (IOException e) {
			helpFile = "help.html";
			webView.loadUrl("file:///android_asset/" + helpFile);
		}

		rateButton = findViewById(ResId.rateButton);
		storeButton = findViewById(ResId.storeButton);
		if (AppConfig.enableRateButton) {			
			rateButton.setOnClickListener(this);
		} else {
			rateButton.setVisibility(View.GONE);
		}
		// The store button appears only in lite builds with it enabled.
		if (AppConfig.enableStoreButton) {	
			if (AppConfig.isLite()) {
				storeButton.setOnClickListener(this);
			}  else {
				storeButton.setVisibility(View.GONE);
			}
		} else {
			storeButton.setVisibility(View.GONE);
		}


		// The whole button row is hidden when neither button would show. && binds before ||, so
		// this mirrors the two checks above.
		if (!(AppConfig.enableRateButton || AppConfig.enableStoreButton && AppConfig.isLite())) {
			RelativeLayout buttonLayout = findViewById(ResId.helpButtonLayout);
			buttonLayout.setVisibility(View.GONE);
		}

		// Assumes the theme provides an action bar, which gets the up arrow and the app's action
		// bar colour.
		final ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);

		int c = ContextCompat.getColor(this, ColorIds.actionBar);
		ColorDrawable actionBarBackground = new ColorDrawable(c);
		ab.setBackgroundDrawable(actionBarBackground);
		
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Each of these items must exist in the menu, since findItem's result is used directly.
		// Hiding them leaves the help screen without those actions.
		menu.findItem(ResId.menuHelp).setVisible(false);
		menu.findItem(ResId.menuClear).setVisible(false);
		menu.findItem(ResId.menuAbout).setVisible(false);
		menu.findItem(ResId.menuPuzzles).setVisible(false);
		menu.findItem(ResId.menuSync).setVisible(false);
		menu.findItem(ResId.menuResetAll).setVisible(false);

		return true;
	}
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Reads the fraction saved by onSaveInstanceState.
		final float scrollFraction = savedInstanceState.getFloat("SCROLL_POSITION");

		// Runs 300 ms later so the WebView has time to lay out. The saved fraction is then
		// converted back to pixels against the new height, for example a range of 1000 and a
		// fraction of 0.5 scrolls to 500.
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				final int webHeight = webView.getHeight();
				final float scrollRange = webHeight - screenHeight;
				final float scrollPosition = scrollRange * scrollFraction;
				final int scrollY = Math.round(scrollPosition);
				scrollView.scrollTo(0, scrollY);
			}
		};
		scrollView.postDelayed(myRunnable, 300);		

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		loadPreferences();
		applyStatusBarSetting();
		
		// Refreshed on every resume, so rotation and size changes are reflected in later saves and
		// restores.
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();		  
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves a fraction rather than pixels, so it still fits when the page has a different
		// height after recreation.
		outState.putFloat("SCROLL_POSITION", getScrollFraction(scrollView));
	}


	@Override
	public boolean onSearchRequested() {
		// Returning false stops the search key from starting a search on this screen.
		return false;
	}

	@Override
	public void onPacksLoaded(Set<String> packs) {
		// Nothing to do here
	}

}
