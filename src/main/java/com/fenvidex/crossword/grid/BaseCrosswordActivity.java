/*
 * Shared base for the crossword app's screens. It keeps app-wide settings and pack state in static
 * fields, builds the options menu, and routes menu, dialog and list choices to puzzle, sync,
 * sharing, feedback and store actions. Most choices travel as a numeric code: showResultDialog or
 * onClick picks a code, showMessageDialog attaches it to the confirm button, and onDialogAction
 * performs it once the user confirms. The two reset codes run on a worker thread and then post
 * message 4 or 5 back to handleMessage on the main thread, which casts this to the puzzle-list or
 * pack-list screen to refresh it. The static settings hold only their field defaults until
 * loadPreferences runs, and loadPreferences sets prefsLoaded when it is done.
 */
package com.fenvidex.crossword.grid;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply onPacksLoaded. A subclass must be the screen that handleMessage and
 * onDialogAction cast to whenever it triggers code 4 or 5. The activity itself listens for dialog
 * clicks and handler messages, so one onClick serves several different lists.
 */
public abstract class BaseCrosswordActivity extends AppCompatActivity
        implements DialogInterface.OnClickListener, Handler.Callback {

    /**
     * Set by onCreateDialog when it builds the notice dialog (id 1 or the default) or the warning
     * dialog (id 2). Because they are static, the flags outlast the activity instance.
     */
    static boolean noticeShown;
    static boolean warningShown;
    /**
     * Static so the reset worker threads can reach the dialog that onDialogAction shows and
     * dismiss it when they finish. A later reset replaces it.
     */
    private static ProgressDialog progressDialog;
    /**
     * Pack ids the user has purchased. updatePackSolvedState merges into this set on the main
     * handler, and every screen shares it.
     */
    protected static Set<String> loadedPackIds = new HashSet<String>();
    protected static Map<String, Date> packDates = new HashMap<String, Date>();
    /**
     * Ids of the ten free packs, in the order they are added to packIds below.
     */
    public static String freePackId1 = "pack1", freePackId2 = "pack2";
    public static String freePackId3 = "pack3", freePackId4 = "pack4", freePackId5 = "pack5";
    public static String freePackId6 = "pack6", freePackId7 = "pack7";
    public static String freePackId8 = "pack8", freePackId9 = "pack9", freePackId10 = "pack10";

    /**
     * Static settings. loadPreferences fills them from the default shared preferences and
     * savePreferences writes them back.
     */
    public static boolean navigatingToPuzzles = false;
    public static boolean prefsLoaded = false;
    public static boolean jumpToNextClue = false;
    public static boolean jumpFilledCells = false;
    public static boolean stationaryDelete = false;
    public static boolean stationarySpace = false;
    public static boolean hintsEnabled = false;
    public static boolean showStatusBar = false;
    public static boolean hidePortraitActionBar = false;
    public static boolean hideLandscapeActionBar = false;
    public static boolean welcomePopupShown = false;
    public static String keyboardType = "custom";

    /**
     * showRevealMenu and showShareMenu each set one of these and clear the other, and
     * showShareOptions clears both. onClick reads them to decide what an item index means.
     */
    private static boolean revealMenuShown = false;
    private static boolean shareMenuShown = false;
    static boolean pendingFlag = false;

    /**
     * The ten free pack ids. updatePackSolvedState compares only the number of purchased ids with
     * the size of this list, so the list must hold every pack.
     */
    public static final List<String> packIds = new ArrayList<String>();
    static {
        packIds.add(freePackId1);
        packIds.add(freePackId2);
        packIds.add(freePackId3);
        packIds.add(freePackId4);
        packIds.add(freePackId5);
        packIds.add(freePackId6);
        packIds.add(freePackId7);
        packIds.add(freePackId8);
        packIds.add(freePackId9);
        packIds.add(freePackId10);
    }
    public static String allPacksFullId = "all_packs_full";

    /**
     * Full-pack ids. They carry the same strings as the free ids above.
     */
    public static String fullPackId1 = "pack1", fullPackId2 = "pack2";
    public static String fullPackId3 = "pack3", fullPackId4 = "pack4", fullPackId5 = "pack5";
    public static String fullPackId6 = "pack6";
    public static String fullPackId7 = "pack7", fullPackId8 = "pack8", fullPackId9 = "pack9";
    public static String fullPackId10 = "pack10";

    public static boolean hideKeyboard = false;
    public static boolean forceSoftKeyboard = false;

    /**
     * Backup and restore credentials. loadPreferences loads them, the sync and backup dialogs
     * replace them, and saveSyncPrefs persists them. They are also hashed into the feedback
     * subject.
     */
    public static String syncKey = "", syncPin = "";

    public static boolean whatsNewShown = false;
    protected static com.android.billingclient.api.BillingClient billingClient = null;

    public String title;
    /**
     * Pack and starting puzzle position that getNextUnsolvedPuzzle searches from. Subclasses set
     * them.
     */
    int currentPackId;
    int startPuzzleIndex;
    /**
     * Puzzle list loaded on first use and shared by getPuzzleCount and isPuzzleSolved. Once set it
     * is reused without checking which pack it came from, so getNextUnsolvedPuzzle reloads it
     * before searching.
     */
    ArrayList<CrosswordGrid> puzzles;

    private AlertDialog alertDialog;
    /**
     * Id of the last dialog built by onCreateDialog. onPause removes that dialog again.
     */
    private int dialogId;
    private Handler handler = new Handler();

    /**
     * -1 means no puzzle has been recorded. loadPreferences reads both values under packIdKey and
     * puzzleIdKey, which subclasses may replace.
     */
    int lastPackId = -1, lastPuzzleId = -1;

    public boolean markIncomplete = false;
    protected String packIdKey = "lastPackIdKey";
    protected String puzzleIdKey = "lastPuzzleIdKey";
    /**
     * Read once per instance. loadPreferences checks it to choose the default for the status bar.
     */
    String manufacturer = android.os.Build.MANUFACTURER;

    /**
     * Registered in a field initializer because activity result launchers must be registered
     * before the activity starts. openPuzzleList launches through it, and the callback only checks
     * for RESULT_OK.
     */
    ActivityResultLauncher<Intent> puzzleListLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        result.getData();
                    }
                }
            });

    @Override
    public boolean handleMessage(Message msg) {
        // Message 4 is sent only after a pack reset, which onDialogAction starts from the puzzle
        // list screen, so the cast holds there. The handler reloads that screen's puzzles,
        // notifies its adapter and redraws every cell of its grid view.
        if (msg.what == 4) {
            PuzzleListActivity activity = (PuzzleListActivity) this;
            activity.reloadPuzzles();
            activity.puzzleAdapter.notifyDataSetChanged();
            activity.getGridView().invalidateViews();
        } else if (msg.what == 5) {
            ((PackListActivity)this).refreshPackList();
        }
        // Returning false leaves the message unconsumed, so the Handler also passes it to its own
        // handleMessage.
        return false;
    }

    /**
     * Static form of sendFeedback for callers that have only a Context. It returns the intent
     * instead of starting it, has no puzzle position, and appends subjectSuffix to the end of the
     * subject.
     */
    public static Intent buildFeedbackIntent(Context context, String subjectSuffix) {
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@crossword.example"});

        String device = android.os.Build.DEVICE;
        String phoneModel = android.os.Build.MODEL;
        String phoneManufacturer = android.os.Build.MANUFACTURER;
        String packageName = context.getPackageName();
        // Keeps the text after the last dot, so a package named a.b.app yields app. With no dot,
        // lastIndexOf returns -1 and the whole name is kept.
        String appName = packageName.substring(packageName.lastIndexOf('.') + 1, packageName.length());
        PackageInfo packageInfo;
        String versionName;
        try {
            Context applicationContext = context.getApplicationContext();
            packageInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // The placeholder version keeps the subject well formed when the package lookup fails.
            versionName = "X.X";
        }

        String pinCode = "";
        try {
            // Only the last four characters of the hash of key and pin go into the subject. If
            // hashing throws, pinCode stays empty.
            pinCode = SyncHelper.hashKey(syncKey, syncPin);
            pinCode = pinCode.substring(pinCode.length() - 4);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {}

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Crossword (US) feedback (" + phoneModel + " " + device + " " + phoneManufacturer + ") " + appName + " " + versionName + " " + AppConfig.flavor + " " + pinCode + " " + subjectSuffix);
        emailIntent.putExtra(Intent.EXTRA_TEXT, context.getApplicationContext().getString(ResString.feedbackEmailBody));

        // The message MIME type steers the chooser toward mail apps.
        emailIntent.setType("message/rfc822");
        return emailIntent;
    }

    /**
     * A locked pack reports its configured size without loading anything. An unlocked pack loads
     * the list into puzzles the first time and then counts it.
     */
    private int getPuzzleCount(int packId) {
        if (!PackListActivity.isPackUnlocked(AppConfig.getPackId(packId)))
            return AppConfig.getPackSize(packId);
        else {
            if (puzzles == null)
                puzzles = PackPreferences.loadPuzzles(this, packId);

            return puzzles.size();
        }
    }

    /**
     * Scans forward from startPuz and returns the first index whose puzzle is not solved. It
     * returns -2 when every remaining puzzle is solved or startPuz is already past the end. For
     * example, with 5 puzzles, a start of 2, and puzzles 2 and 3 solved, it returns 4.
     */
    private int findFirstUnsolved(int packId, int startPuz) {
        boolean isSolved;
        int count = getPuzzleCount(packId);
        for(int i = startPuz; i < count; i++) {
            isSolved = isPuzzleSolved(packId, i);
            if (!isSolved)
                return i;
        }
        return -2;
    }

    /**
     * Shows a confirm dialog whose positive button runs onDialogAction(whichOption). The negative
     * button and cancelling both run code 0, which only dismisses. Passing null for no gives a
     * dialog with one button.
     */
    private void showMessageDialog(String title, String message, String yes, final String no, final int whichOption) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onDialogAction(0);
            }
        });
        // Kept in a field so onDialogAction can dismiss it before acting.
        alertDialog = builder.create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                onDialogAction(whichOption);
            }
        });
        if (no != null) {
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    onDialogAction(0);
                }
            });
        }
        alertDialog.show();
    }

    /**
     * Performs a confirmed action. Code 2 clears the open grid, 3 reveals it, 4 resets one pack, 5
     * resets every pack, 1010 opens the newsletter, and 0 does nothing.
     */
    private void onDialogAction(int which) {
        // Built on the calling main thread with this activity as its callback. Messages sent from
        // the worker threads are therefore handled by handleMessage on the main thread.
        final Handler uiHandler = new Handler(this);
        final Context appContext = this.getApplicationContext();
        if (alertDialog != null) alertDialog.dismiss();

        switch (which) {
            case 2:
                // Grid codes act on the static puzzle and view of CrosswordActivity, so they only
                // work while that screen has a puzzle open. The clue list and the grid are
                // refreshed after each change.
                CrosswordActivity.puzzle.clearGrid();
                CrosswordActivity.puzzle.acrossClueView.notifyDataSetChanged();
                CrosswordActivity.crosswordView.invalidate();
                break;
            case 3:
                CrosswordActivity.puzzle.revealAll();
                CrosswordActivity.puzzle.acrossClueView.notifyDataSetChanged();
                CrosswordActivity.crosswordView.invalidate();
                break;
            case 4:
                // Code 4 assumes this is the puzzle list screen. The cast and the captured
                // activity.currentPackId are taken on the main thread before the worker starts.
                final PuzzleListActivity activity = (PuzzleListActivity) this;
                final int packId = activity.currentPackId;
                Thread clearThread = new Thread(){
                    public void run(){
                        long start = System.currentTimeMillis();
                        // Runs off the main thread. It clears saved answers and repository state,
                        // then deletes each puzzle's cached thumbnail from the cache directory so
                        // old images are not shown after the reset.
                        PuzzleDatabase puzdb = new PuzzleDatabase(appContext);
                        puzdb.clearPuzzleAnswer(packId);

                        PackPreferences.clearPack(appContext, packId);

                        List<CrosswordGrid> puzzles = PackPreferences.loadPuzzles(activity.getApplicationContext(), packId);
                        File thumbDir =  appContext.getCacheDir();
                        for (CrosswordGrid puzzle : puzzles) {
                            CacheWriter.deleteCachedThumbnail(puzzle, thumbDir);
                        }

                        long runTime = System.currentTimeMillis() - start;
                        // Pads a short run up to 1500 ms. For example, a reset that took 400 ms
                        // sleeps a further 1100 ms, and a run of 1500 ms or more skips the wait.
                        if (runTime < 1500)
                            try {
                                Thread.sleep(1500 - runTime); // Keep the progress dialog up for at least 1.5 seconds
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        // Message 4 makes handleMessage refresh the puzzle list.
                        uiHandler.sendEmptyMessage(4);
                        if (progressDialog !=null) progressDialog.dismiss();
                    }
                };
                clearThread.start();
                // Stored in the static field so the worker can dismiss it once it is done.
                progressDialog = ProgressDialog.show(this, "", getString(ResString.clearingProgress));
                Toast.makeText(getApplicationContext(), ResString.resetPackToast, Toast.LENGTH_LONG).show();
                break;
            case 5:
                Thread clearAllThread = new Thread(){
                    public void run(){
                        long start = System.currentTimeMillis();
                        // Clear the answers of every pack
                        PuzzleDatabase puzdb = new PuzzleDatabase(appContext);
                        // Pack indexes run from 0 to AppConfig.packCount - 1.
                        for (int i = 0; i < AppConfig.packCount; i++) {
                            puzdb.clearPuzzleAnswer(i);
                        }
                        PackPreferences.reset(appContext);

                        long runTime = System.currentTimeMillis() - start;
                        if (runTime < 1500)
                            try {
                                Thread.sleep(1500 - runTime); // Keep the progress dialog up for at least 1.5 seconds
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                    // Message 5 makes handleMessage refresh the pack list, so code 5 is meant to
                    // be confirmed from the pack list screen.
                    uiHandler.sendEmptyMessage(5);
                    if (progressDialog !=null) progressDialog.dismiss();
                    }
                };
                clearAllThread.start();
                progressDialog = ProgressDialog.show(this, "", getString(ResString.clearingProgress));
                Toast.makeText(getApplicationContext(), ResString.resetAllToast, Toast.LENGTH_LONG).show();
                break;
            case 0:
                // Dismiss without action
                break;
            default:
                // Code 1010 comes from showNewsletterPrompt. newsLetterShown is stored before the
                // link opens.
                if (which == 1010) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getString(ResString.newsletterUrl)));

                    SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("apprater", 0);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("newsLetterShown", true);
                    editor.apply();

                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * A puzzle counts as solved when its playState is 4. The list is loaded for packId only if
     * none is cached yet. An index past the end throws and is caught by the handler below, so it
     * also counts as solved.
     */
    private boolean isPuzzleSolved(int packId, int puzzleId) {
        try {
            CrosswordGrid puzzle;
            if (puzzles == null)
                puzzles = PackPreferences.loadPuzzles(this, packId);

            puzzle = puzzles.get(puzzleId);
            return (puzzle.playState == 4);
        }
        catch (Exception ex)
        {
            // Treat puzzles that cannot be loaded as solved
            return true;
        }
    }


    /**
     * Item indexes 0 to 2 reach onClick. There they call fillLetter, call fillWord, or ask for
     * confirmation of a full reveal.
     */
    public void showRevealMenu() {
        CharSequence[] items;
        items = new CharSequence[] { "Reveal letter", "Reveal word", "Reveal whole puzzle" };

        // Set before showing the list, so onClick reads the indexes as reveal choices.
        revealMenuShown = true;
        shareMenuShown = false;

        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setItems(items, this);
        AlertDialog alert = build.create();
        alert.show();
    }


    /**
     * Restore flow. The fields are pre-filled with the stored key and pin. The positive button
     * saves what was typed before checking it, so blank entries are persisted as well. A blank key
     * or pin shows a message; otherwise SyncHelper.restore runs with the current flavor.
     */
    private void showSyncDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final LayoutInflater inflater = LayoutInflater.from(this);

        final View layout = inflater.inflate(LayoutIds.syncDialog, null);
        ((TextView)layout.findViewById(ResId.syncTitleText)).setText(ResString.syncTitle);
        ((TextView)layout.findViewById(ResId.syncMessageText)).setText(ResString.syncMessage);
        builder.setView(layout);

        EditText syncKeyInput = layout.findViewById(ResId.syncKeyInput);
        syncKeyInput.setText(syncKey);

        EditText syncPinInput = layout.findViewById(ResId.syncPinInput);
        syncPinInput.setText(syncPin);

        final BaseCrosswordActivity activity = this;
        // setCancelable(false) means only the two buttons close the dialog.
        builder
                .setCancelable(false)
                .setPositiveButton(getString(ResString.syncButton),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                syncKey = syncKeyInput.getText().toString().trim();
                                syncPin = syncPinInput.getText().toString().trim();
                                saveSyncPrefs();
                                if (syncKey.length() == 0 || syncPin.length() == 0)
                                    showMessageDialog(getString(ResString.syncTitle), getString(ResString.missingSyncDetails), "OK", null, 0);
                                else {
                                    SyncHelper.restore(activity, syncKey, syncPin, AppConfig.flavor);
                                }
                            }
                        })
                .setNegativeButton(getString(ResString.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Backup flow. It works like the sync dialog but calls SyncHelper.backup. It stops early with
     * a message when no puzzle has been started or solved.
     */
    private void showBackupDialog() {
        if (SyncHelper.countStartedPuzzles(this) + SyncHelper.countSolvedPuzzles(this) == 0)
            SyncHelper.showMessage(this, -1, "No puzzles to backup yet");
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            final LayoutInflater inflater = LayoutInflater.from(this);

            final View layout = inflater.inflate(LayoutIds.syncDialog, null);
            builder.setView(layout);

            EditText syncKeyInput = layout.findViewById(ResId.syncKeyInput);
            syncKeyInput.setText(syncKey);

            EditText syncPinInput = layout.findViewById(ResId.syncPinInput);
            syncPinInput.setText(syncPin);

            final BaseCrosswordActivity activity = this;
            builder
                    .setCancelable(false)
                    .setPositiveButton(getString(ResString.backupButton),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    syncKey = syncKeyInput.getText().toString().trim();
                                    syncPin = syncPinInput.getText().toString().trim();
                                    saveSyncPrefs();
                                    if (syncKey.length() == 0 || syncPin.length() == 0)
                                        showMessageDialog(getString(ResString.backupTitle), getString(ResString.missingSyncDetails), "OK", null, 0);
                                    else
                                        SyncHelper.backup(activity, syncKey, syncPin);
                                }
                            })
                    .setNegativeButton(getString(ResString.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Always returns true; the context is not read.
     */
    public static boolean isFeatureEnabled(Context context) {
        return true;
    }

    /**
     * Update the local cache of which packs this user has purchased.
     */
    public boolean updatePackSolvedState() {
        PurchaseLogger logger = new PurchaseLogger(this);
        // Reads purchased ids from the logger's cursor. A null cursor returns false without
        // calling onPacksLoaded.
        Cursor cursor = logger.queryPurchased();
        if (cursor == null) {
            // The user has not purchased anything.
            return false;
        } else {
            final Set<String> solvedIds = new HashSet<String>();
            // The finally block closes the cursor and the logger even if getColumnIndexOrThrow
            // throws because the _id column is missing.
            try {
                int columnIndex = cursor.getColumnIndexOrThrow("_id");
                while (cursor.moveToNext()) {
                    solvedIds.add(cursor.getString(columnIndex));
                }
            } finally {
                cursor.close();
                logger.close();
            }

            // Compares counts only. With all ten ids purchased the result is true, and with nine
            // it is false. Duplicate ids collapse in the set.
            final boolean allPackUnlocked = solvedIds.size() == packIds.size();

            // Deliver the result on the handler's thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The static set accumulates across calls and activities, and the callback
                    // receives the whole set, not just this call's ids. This runs after the method
                    // has already returned its value.
                    loadedPackIds.addAll(solvedIds);
                    onPacksLoaded(loadedPackIds);
                }
            });
            return allPackUnlocked;
        }
    }

    /**
     * Saves with apply, so the write finishes asynchronously.
     */
    private void saveSyncPrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_syncKey", syncKey);
        editor.putString("pref_syncPin", syncPin);
        editor.apply();
    }

    /**
     * Called on the main handler with the accumulated set of purchased pack ids.
     */
    public abstract void onPacksLoaded(Set<String> loadedPackIds);

    /**
     * Only codes 2, 4 and 5 show a dialog, and the code becomes the confirm button's action in
     * onDialogAction. Any other value shows nothing.
     */
    public void showResultDialog(int which) {
        String title = getString(ResString.confirmTitle);
        if (which == 2)
            showMessageDialog(title, getString(ResString.clearGridMessage), getString(ResString.clearGridButton), getString(ResString.cancel), which);
        else if (which == 4)
            showMessageDialog(title, getString(ResString.resetPackMessage), getString(ResString.resetPackButton), getString(ResString.cancel), which);
        else if (which == 5)
            showMessageDialog(title, getString(ResString.resetAllMessage), getString(ResString.resetAllButton), getString(ResString.cancel), which);
    }

    /**
     * Returns RESULT_OK with result set to show-inapp to the activity that started this one, then
     * closes.
     */
    public void finishWithInAppResult () {
        Intent data = new Intent();
        data.putExtra("result", "show-inapp");
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Build email text using current puzzle
     */
    public void sendFeedback() {
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@crossword.example"});

        String device = android.os.Build.DEVICE;
        String phoneModel = android.os.Build.MODEL;
        String phoneManufacturer = android.os.Build.MANUFACTURER;

        // Use the last part of the package name as the app name
        String packageName = getApplicationContext().getPackageName();
        String appName = packageName.substring(packageName.lastIndexOf('.') + 1, packageName.length());
        String versionName;

        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "X.X";
        }

        String pinCode = "";
        try {
            pinCode = SyncHelper.hashKey(syncKey, syncPin);
            pinCode = pinCode.substring(pinCode.length() - 4);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {}

        StringBuilder currentPuzzle = new StringBuilder();
        // Adds the last recorded puzzle in 1-based form. For example, lastPackId 0 and
        // lastPuzzleId 4 give puz(1/5). Nothing is added when no puzzle has been recorded.
        if (lastPackId != -1) {
            currentPuzzle.append("puz(").append(lastPackId+1).append("/").append(lastPuzzleId+1).append(")");
        }

        // The subject resource supplies the opening text. Model, device, manufacturer, app name,
        // version, flavor, puzzle position and the pin suffix follow it.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getApplication().getString(ResString.feedbackEmailSubject) + phoneModel + " "  + device + " " + phoneManufacturer + ") " + appName + " " + versionName + " " + AppConfig.flavor  + " " + currentPuzzle + " " + pinCode );
        emailIntent.putExtra(Intent.EXTRA_TEXT, getApplication().getString(ResString.feedbackEmailBody));
        emailIntent.setType("message/rfc822");
        // Started directly, without a chooser.
        startActivity(emailIntent);
    }

    /**
     * Items 0 and 1 reach onClick as feedback and rating.
     */
    public void showShareMenu() {
        CharSequence[] items;
        items = new CharSequence[] { "Feedback", "Rate" };

        shareMenuShown = true;
        revealMenuShown = false;

        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setItems(items, this);
        AlertDialog alert = build.create();
        alert.show();
    }

    /**
     * Initialises AppConfig and reloads the current pack, so isPuzzleSolved does not reuse a list
     * from another pack. Returns -2 when no puzzle from startPuzzleIndex onward is unsolved.
     */
    int getNextUnsolvedPuzzle() {
        AppConfig.init(getApplicationInfo());
        puzzles = PackPreferences.loadPuzzles(this, currentPackId);
        return findFirstUnsolved(currentPackId, startPuzzleIndex);
    }

    /**
     * Opens the puzzle list for lastPackId with the given puzzle id. FLAG_ACTIVITY_CLEAR_TOP
     * reuses a puzzle list already in the task and closes the activities above it.
     */
    void openPuzzleList(int puzzleId) {
        Intent intent = new Intent(this, PuzzleListActivity.class);
        intent.putExtra("packId", lastPackId);
        intent.putExtra("puzzleId", puzzleId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        navigatingToPuzzles = false;
        puzzleListLauncher.launch(intent);
    }

    /* Handles item selections */
    @Override
    public void onClick(DialogInterface dialog, int item) {
        // The static flags are checked first. After them the raw index decides: BUTTON_POSITIVE
        // (-1) comes from the store dialog, 0 and 1 come from showShareOptions, and any other
        // value reopens the share menu.
        if (shareMenuShown) {
            switch (item) {
                case 0:
                    sendFeedback();
                    break;
                case 1:
                    openRatingPage();
                    break;
            }
        }
        else if (revealMenuShown) {
            switch (item) {
                case 0:
                    // Passes the grid's current direction and the cursor cell, then refreshes the
                    // clue list and the grid.
                    CrosswordActivity.puzzle.fillLetter(CrosswordActivity.crosswordView.getCursor().acrossMode, CrosswordActivity.puzzle.curX, CrosswordActivity.puzzle.curY);
                    CrosswordActivity.puzzle.acrossClueView.notifyDataSetChanged();
                    CrosswordActivity.crosswordView.invalidate();
                    break;
                case 1:
                    CrosswordActivity.puzzle.fillWord(CrosswordActivity.crosswordView.getCursor().acrossMode, CrosswordActivity.puzzle.curX, CrosswordActivity.puzzle.curY);
                    CrosswordActivity.puzzle.acrossClueView.notifyDataSetChanged();
                    CrosswordActivity.crosswordView.invalidate();
                    break;
                case 2:
                    // A full reveal needs confirmation and arrives in onDialogAction as code 3.
                    showMessageDialog(getString(ResString.confirmTitle), getString(ResString.revealPuzzleMessage), getString(ResString.revealPuzzleButton), getString(ResString.cancel), 3);
                    break;
                case 3:
                    showMessageDialog(getString(ResString.confirmTitle), getString(ResString.clearGridMessage), getString(ResString.clearGridButton), getString(ResString.cancel), 2);
                    break;
                default:
                    if (item == 1010) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(getString(ResString.newsletterUrl)));

                        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("apprater", 0);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("newsLetterShown", true);
                        editor.apply();
                        startActivity(intent);
                    }
                    break;
            }
        }
        else if(item == AlertDialog.BUTTON_POSITIVE) {
            // The store is opened only when sharing is disabled in AppConfig.
            if ( ! AppConfig.enableShare) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(AppConfig.fullStoreUri);

                    // Except for the azp flavor, the intent is pinned to the platform's store app.
                    // If no app can handle it, the exception is ignored.
                    if (!AppConfig.isAzpFlavor()) {
                        intent.setPackage("com.android.vending");
                    }
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException anfe) {
                    // No app can handle the store Uri
                }
            }
        }
        else if(item == 0)
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Help! I'm stuck on this crossword clue");

            // Puts the current entry's letters inside brackets and turns dots into dashes, so the
            // letters C, . and T become [C-T].
            String phrase = "[";
            for (int i = 0; i < CrosswordActivity.puzzle.currentEntry().getLetters().length; i++) {
                phrase += CrosswordActivity.puzzle.currentEntry().getLetters()[i];
            }
            phrase = phrase.replace(".","-");
            phrase += "]";

            String text = "I'm stuck on this clue:\n" +
                    CrosswordActivity.puzzle.currentEntry().clueText + ":\n" + phrase
                    + "\n(Puzzlecorp pack " + (CrosswordActivity.puzzle.packIndex + 1)
                    + ", puzzle " + (CrosswordActivity.puzzle.puzzleIndex + 1) + ", "
                    + CrosswordActivity.puzzle.currentEntry().number + " " + CrosswordActivity.puzzle.currentEntry().direction.toLowerCase() + ") " + "\n\n";
            // With the share link enabled, the lite or full share text is appended. Otherwise the
            // last character is dropped, which is one of the two trailing newlines.
            text = (AppConfig.enableShareLink) ?
                    ((AppConfig.isLite()) ? text + AppConfig.liteShareText :
                            text + AppConfig.fullShareText) :
                    text.substring(0, text.length() - 1);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(intent,"It is good to share"));
        }
        else if(item == 1)
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            String text = "";
            // The bb flavor uses its own subject and text resources.
            if (AppConfig.flavor.equals("bb")) {
                intent.putExtra(Intent.EXTRA_SUBJECT, getApplication().getString(ResString.shareSubjectBb));
                text += getApplication().getString(ResString.shareTextBb);
            } else {
                intent.putExtra(Intent.EXTRA_SUBJECT, getApplication().getString(ResString.shareSubject));
                text += getApplication().getString(ResString.shareText);
            }

            text = (AppConfig.enableShareLink) ?
                    ((AppConfig.isLite()) ? text + AppConfig.liteShareText :
                            text + AppConfig.fullShareText) :
                    text.substring(0, text.length() - 1);
            // Removes a colon left at the end of the text.
            text = (text.endsWith(":")) ? text.substring(0, text.length() - 1) : text;

            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(intent,"It is good to share"));
        }
        else {
            showShareMenu();
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Recorded so onPause can remove this dialog.
        dialogId = id;
        int messageId;
        int titleId;
        int positiveId;
        int negativeId = -1;

        switch(id) {
            case(1): {
                messageId = ResString.noticeMessage;
                titleId = ResString.noticeTitle;
                positiveId = ResString.ok;
                noticeShown = true;
                break;
            }
            case(2): {
                messageId = ResString.warningMessage;
                titleId = ResString.warningTitle;
                positiveId = ResString.ok;
                warningShown = true;
                break;
            }
            // Only the store dialog has two buttons. Its positive button routes to onClick as
            // BUTTON_POSITIVE.
            case(50): {
                messageId = ResString.storeMessage;
                titleId = ResString.storeTitle;
                positiveId = ResString.storeButton;
                negativeId = ResString.cancel;
                break;
            }
            default: {
                messageId = ResString.defaultNoticeMessage;
                titleId = ResString.noticeTitle;
                positiveId = ResString.ok;
                noticeShown = true;
                break;
            }
        }

        // negativeId stays -1 unless a case set it, and that selects the one-button form. The
        // empty listeners just let the button dismiss the dialog.
        if(negativeId == -1){
            // One button
            return new AlertDialog.Builder(this)
                    .setTitle(titleId)
                    .setMessage(messageId)
                    .setPositiveButton(positiveId, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }).create();
        } else {
            // Two buttons
            return new AlertDialog.Builder(this)
                    .setTitle(titleId)
                    .setMessage(messageId)
                    .setPositiveButton(positiveId, this)
                    .setNegativeButton(negativeId, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }).create();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Every screen inflates the same options menu layout.
        inflater.inflate(LayoutIds.optionsMenu, menu);
        return true;
    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The home (up) button closes this screen.
        if (i == android.R.id.home) {
            finish();
            return true;
        }
        else if (i == ResId.menuHelp) {
            Intent intent = new Intent();
            intent.setClass(this, HelpActivity.class);
            startActivityForResult(intent, 1);
            return true;
        }
        else if (i == ResId.menuShare) {
            showShareOptions();
            return true;
        }
        else if (i == ResId.menuFeedback) {
            showShareMenu();
            return true;
        }
        else if (i == ResId.menuSettings) {
            Intent intent = new Intent();
            intent.setClass(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }
        else if (i == ResId.menuResetPack) {
            // Reset choices go through a confirmation dialog before onDialogAction runs them.
            showResultDialog(4);
            return true;
        }
        else if (i == ResId.menuResetAll) {
            showResultDialog(5);
            return true;
        }
        else if (i == ResId.menuBackup) {
            this.showBackupDialog();
            return true;
        }
        else if (i == ResId.menuSync) {
            this.showSyncDialog();
            return true;
        }
        else if (i == ResId.menuNewsletter) {
            // Marks the newsletter as shown, just as accepting the prompt does, so
            // showNewsletterPrompt will not offer it again.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(ResString.newsletterUrl)));

            SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("apprater", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("newsLetterShown", true);
            editor.apply();

            startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        // Removes the managed dialog so it is rebuilt through onCreateDialog the next time it is
        // shown.
        removeDialog(dialogId);
        super.onPause();
    }


    /**
     * Records ratingVisited even when no store app could be opened. That flag is one of the
     * conditions for the newsletter prompt.
     */
    public void openRatingPage() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(AppConfig.fullStoreUri);

            if (!AppConfig.isAzpFlavor()) {
                intent.setPackage("com.android.vending");
            }
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No store app available to open the rating page
        }

        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("apprater", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ratingVisited", true);
        editor.apply();
    }

    public void showShareOptions() {
        revealMenuShown = false;
        shareMenuShown = false;

        // Only the clue and crossword screens can share the current clue. Every other screen goes
        // straight to sharing game info through index 1.
        if ((this instanceof ClueActivity) || (this instanceof CrosswordActivity)) {
            CharSequence[] items = {"Share current clue", "Share game info"};

            AlertDialog.Builder build = new AlertDialog.Builder(this);
            build.setTitle("Share");
            build.setItems(items, this);
            AlertDialog alert = build.create();
            alert.show();
        } else this.onClick(null, 1);
    }

    /**
     * Sets one of the two full-screen flags and clears the other, so the two never apply together.
     */
    protected void applyStatusBarSetting() {
        if (showStatusBar) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    /**
     * Copies stored preferences into the static fields, using defaults for missing keys. Some
     * values are written back so that their defaults are stored too.
     */
    void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        welcomePopupShown = prefs.getBoolean("welcomePopupShown", false);
        // Write the loaded values back so they are persisted
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean("welcomePopupShown", welcomePopupShown);

        // The default here is custom0, not the field's initial value custom.
        keyboardType = prefs.getString("pref_keyboard", "custom0");
        stationaryDelete = prefs.getBoolean("pref_stationarydelete", false);
        stationarySpace = prefs.getBoolean("pref_stationaryspace", false);
        jumpToNextClue = prefs.getBoolean("pref_jumpToNextClue", true);
        jumpFilledCells = prefs.getBoolean("pref_jumpfilledcells", true);
        hintsEnabled = prefs.getBoolean("pref_hints", false);
        lastPackId = prefs.getInt(packIdKey, -1);
        lastPuzzleId = prefs.getInt(puzzleIdKey, -1);
        // Also copied into ClueListAdapter's static flag so the clue list follows the same
        // setting.
        ClueListAdapter.markIncomplete = markIncomplete = prefs.getBoolean("pref_dimmedlandscapeclues", false);

        // Devices whose manufacturer string contains either listed name show the status bar by
        // default. All other devices hide it by default.
        if (!( manufacturer.contains("Amazon" ) ) && !( manufacturer.contains("Research In Motion" ) ) ) {
            showStatusBar = prefs.getBoolean("pref_showstatusbar", false);
        } else {
            showStatusBar = prefs.getBoolean("pref_showstatusbar", true);
        }
        prefEditor.putBoolean("pref_showstatusbar", showStatusBar);
        hidePortraitActionBar = prefs.getBoolean("pref_hideportraitactionbar", false);
        prefEditor.putBoolean("pref_hideportraitactionbar", hidePortraitActionBar);
        hideLandscapeActionBar = prefs.getBoolean("pref_hidelandscapeactionbar", false);
        prefEditor.putBoolean("pref_hidelandscapeactionbar", hideLandscapeActionBar);
        hideKeyboard = prefs.getBoolean("pref_hidekeyboard", false);
        forceSoftKeyboard = prefs.getBoolean("pref_forcesoftkeyboard", false);
        syncKey = prefs.getString("pref_syncKey", "");
        syncPin = prefs.getString("pref_syncPin", "");
        prefEditor.apply();

        // Set last, so other code can tell that the static settings have been read.
        prefsLoaded = true;
    }

    /**
     * Writes the static settings back with apply.
     */
    void savePreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("welcomePopupShown", welcomePopupShown);
        editor.putString("pref_keyboard", keyboardType);
        editor.putBoolean("pref_stationarydelete", stationaryDelete);
        editor.putBoolean("pref_stationaryspace", stationarySpace);
        editor.putBoolean("pref_jumpToNextClue", jumpToNextClue);
        editor.putBoolean("pref_jumpfilledcells", jumpFilledCells);
        editor.putBoolean("pref_hints", hintsEnabled);
        editor.putBoolean("pref_dimmedlandscapeclues", markIncomplete);
        editor.putBoolean("pref_showstatusbar", showStatusBar);
        editor.putBoolean("pref_hideportraitactionbar", hidePortraitActionBar);
        editor.putBoolean("pref_hidelandscapeactionbar", hideLandscapeActionBar);
        editor.putBoolean("pref_hidekeyboard", hideKeyboard);
        editor.putBoolean("pref_forcesoftkeyboard", forceSoftKeyboard);
        editor.apply();
    }

    /**
     * Offers the newsletter once. It appears only when it has not been shown, more than two
     * puzzles are solved, and ratingVisited, fedBackToUs or dontshowagain is set. For example, 3
     * solved with ratingVisited set shows the prompt, while 2 solved does not.
     */
    protected void showNewsletterPrompt(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
        Boolean newsLetterShown = prefs.getBoolean("newsLetterShown", false);
        Integer solvedCount = prefs.getInt("puzzleSolvedCount", 0);
        Boolean dontShowAgain = prefs.getBoolean("dontshowagain", false);
        Boolean ratingVisited = prefs.getBoolean("ratingVisited", false);
        Boolean fedBackToUs = prefs.getBoolean("fedBackToUs", false);

        if (!newsLetterShown && solvedCount > 2 && (ratingVisited || fedBackToUs || dontShowAgain)) {
            String yes = "Yes";
            String no = "No";
            this.showMessageDialog("Newsletter", "Would you like to join our puzzle newsletter?", yes, no, 1010);

            // Marked as shown at once with a synchronous commit, so the prompt is not repeated
            // even if the user answers No or cancels.
            SharedPreferences.Editor editor = context.getSharedPreferences("apprater", 0).edit();
            editor.putBoolean("newsLetterShown", true);
            editor.commit();
        }
    }

}
