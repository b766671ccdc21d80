/*
 * Queues a Volley string request from a background thread: argument 0 must be a Context and
 * argument 1 a StringRequest, or the casts throw.
 */
package com.fenvidex.crossword.grid;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.toolbox.StringRequest;

public class RequestTask extends AsyncTask<Object,Void,RequestManager> {
    @Override
    public RequestManager doInBackground(Object... objects) {
        RequestManager manager = RequestManager.getInstance((Context)objects[0]);
        manager.addToRequestQueue((StringRequest)objects[1]);
        return manager;
    }
}
