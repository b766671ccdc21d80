/*
 * Restores saved progress off the UI thread behind a progress dialog: it blanks every pack's
 * answers, resets pack preferences, hands the first JSON object to SyncHelper.restore, then
 * reports the result and refreshes the pack list. The activity is held weakly, so each step checks
 * it still exists.
 */
package com.fenvidex.crossword.grid;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class RestoreTask extends AsyncTask<JSONObject, Void, Integer> {
    private WeakReference<BaseCrosswordActivity> activityRef;
    private ProgressDialog progressDialog;

    RestoreTask(BaseCrosswordActivity activity) {
        this.activityRef = new WeakReference<BaseCrosswordActivity>(activity);
    }

    @Override
    protected Integer doInBackground(JSONObject... objects) {
        BaseCrosswordActivity activity = this.activityRef.get();
        if(activity != null) {
            // clear out the db
            PuzzleDatabase database = new PuzzleDatabase(activity.getApplicationContext());
            // Packs 0 to packCount-1 are cleared, each through its own open, update and close.
            for(int i = 0; i < AppConfig.packCount; i++) {
                database.clearPuzzleAnswer(i);
            }
            PackPreferences.reset(activity);

            return SyncHelper.restore(activity, objects[0]);
        }
        // -1 is returned when the activity is gone before work starts.
        return -1;
    }

    @Override
    protected void onPostExecute(Integer result) {
        BaseCrosswordActivity activity = this.activityRef.get();
        if(activity != null && !activity.isFinishing()) {
            if(this.progressDialog != null && this.progressDialog.isShowing()) {
                try {
                    // Dismiss errors are ignored so the result is still handled.
                    this.progressDialog.dismiss();
                } catch(Exception ignore) {}
            }
            // After the result is handled, the activity must be a PackListActivity or the cast
            // throws ClassCastException.
            SyncHelper.handleResult(activity, result, null);
            // refresh
            ((PackListActivity) activity).refreshPackList();
        }
    }

    @Override
    protected void onPreExecute() {
        BaseCrosswordActivity activity = this.activityRef.get();
       if(activity != null) {
            this.progressDialog = new ProgressDialog(activity);
            this.progressDialog.setTitle("Restoring");
            this.progressDialog.setMessage("Please wait...");
            this.progressDialog.show();
        }
    }
}
