package com.fenvidex.crossword.grid;

import android.content.Context;

/**
 * Process-wide singleton holding one request queue; the context passed first is kept in a static
 * field for the life of the process.
 */
public class RequestManager {

    private static RequestManager instance;
    private static Context context;
    private d0.o_2 requestQueue;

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

    public <T> void addToRequestQueue(d0.n_2<T> request) {
        // A null z() only logs a stack trace here; the request is still queued.
        if (request.z() == null) {
            try {
                throw new RuntimeException("FOOO");
            } catch(Exception exception) {
                exception.printStackTrace();
            }
        }
        getRequestQueue().a(request);
    }

    public d0.o_2 getRequestQueue() {
        // Built lazily and then reused; the queue from e0.n_2.a is overwritten by the one built
        // below, which is started with g().
        if (requestQueue == null) {
            requestQueue = e0.n_2.a(context.getApplicationContext());
            // The application context is used for the cache directory, so no activity is pinned by
            // the queue.
            e0.d_2 cache = new e0.d_2(context.getApplicationContext().getCacheDir(), 1000);
            e0.h_2 manager = new e0.h_2();
            e0.b_2 network = new e0.b_2(manager);
            requestQueue = new d0.o_2(cache, network);
            requestQueue.g();
        }
        return requestQueue;
    }
}
