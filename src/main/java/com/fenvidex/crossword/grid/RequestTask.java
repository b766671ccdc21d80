package com.fenvidex.crossword.grid;

import android.content.Context;
import android.os.AsyncTask;

public class RequestTask extends AsyncTask<Object,Void,RequestManager> {
    @Override
    public RequestManager doInBackground(Object... objects) {
        RequestManager manager = RequestManager.getInstance((Context)objects[0]);
        manager.addToRequestQueue((e0.m_2)objects[1]);
        return manager;
    }
}
