package com.fenvidex.crossword.grid;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * Process-wide singleton holding one request queue; the context passed first is kept in a static
 * field for the life of the process.
 */
public class RequestManager {

    private static RequestManager instance;
    private static Context context;
    private RequestQueue requestQueue;

    private RequestManager(Context context) {
        RequestManager.context = context;
        requestQueue = getRequestQueue();
    }

    /**
     * Synchronized so two threads can't both see a null instance and build two queues; later
     * context arguments are ignored.
     */
    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // A null getUrl() only logs a stack trace here; the request is still queued.
        if (request.getUrl() == null) {
            try {
                throw new RuntimeException("FOOO");
            } catch(Exception exception) {
                exception.printStackTrace();
            }
        }
        getRequestQueue().add(request);
    }

    public RequestQueue getRequestQueue() {
        // Built lazily and then reused; the queue from Volley.newRequestQueue is overwritten by the one built
        // below, which is started with start().
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
            // The application context is used for the cache directory, so no activity is pinned by
            // the queue.
            DiskBasedCache cache = new DiskBasedCache(context.getApplicationContext().getCacheDir(), 1000);
            HurlStack stack = new HurlStack();
            BasicNetwork network = new BasicNetwork(stack);
            requestQueue = new RequestQueue(cache, network);
            requestQueue.start();
        }
        return requestQueue;
    }
}
