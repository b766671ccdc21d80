package com.fenvidex.crossword.grid;

import android.content.pm.ApplicationInfo;
import android.net.Uri;

/**
 * Static configuration of this build. The edition follows the package name: a package ending in
 * "lite" is the lite edition, one containing "cryptic" or "quick" the cryptic or quick edition;
 * anything else is the standard full edition.
 */
public final class AppConfig {
	private AppConfig() {
	}

	/** Base URL of the publisher's server: updates, promotions and backups. */
	public static String serverUrl = System.getProperty("publisher.url", "https://www.publisher.example");

	/** The store this build is sold in; "bb" and "azp" name other stores. */
	public static String flavor = "google";

	/** In-app billing: packs are bought in the app rather than on the store page. */
	public static boolean enableShare = true;
	/** Share texts end with a link to the game. */
	public static boolean enableShareLink = true;
	/** The help screen offers to rate the game. */
	public static boolean enableRateButton = true;
	/** The help screen offers the full version (lite edition only). */
	public static boolean enableStoreButton = false;
	/** The rating prompt after solves. */
	public static boolean enableRatingPrompt = true;

	public static Uri developerUri;
	public static Uri fullStoreUri;
	public static String liteShareText;
	public static String fullShareText;

	public static int packCount = 10;
	/** Bought packs needed to unlock every pack. */
	public static int puzzleLimit = 10;

	private static final int PUZZLES_PER_PACK = 3;
	private static String packageName = "com.fenvidex.crossword.grid";

	static {
		init(packageName);
	}

	public static void init(ApplicationInfo info) {
		init(info.packageName);
	}

	private static void init(String pkg) {
		packageName = pkg;
		enableStoreButton = isLite();
		packCount = isCrypticEdition() ? 6 : 10;
		puzzleLimit = packCount;
		String fullPackage = isLite() ? pkg.substring(0, pkg.length() - "lite".length()) : pkg;
		developerUri = Uri.parse("market://details?id=" + pkg);
		fullStoreUri = Uri.parse("market://details?id=" + fullPackage);
		liteShareText = "Try it free: https://play.google.com/store/apps/details?id=" + pkg;
		fullShareText = "Get it here: https://play.google.com/store/apps/details?id=" + fullPackage;
	}

	public static boolean isAzpFlavor() {
		return flavor.equals("azp");
	}

	public static boolean isLite() {
		return packageName.endsWith("lite");
	}

	public static boolean isCrypticEdition() {
		return packageName.contains("cryptic");
	}

	public static boolean isQuickEdition() {
		return packageName.contains("quick");
	}

	/** The pack's product id: "pack1" for pack 0. */
	public static String getPackId(int pack) {
		return "pack" + (pack + 1);
	}

	/** Puzzles in the pack, without loading them. */
	public static int getPackSize(int pack) {
		return PUZZLES_PER_PACK;
	}
}
