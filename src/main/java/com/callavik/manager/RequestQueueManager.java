package com.callavik.manager;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley queue, made from the application context on first use.
 */
public class RequestQueueManager {

    private static RequestQueueManager mInstance;
    private RequestQueue mRequestQueue;

    private RequestQueueManager(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized RequestQueueManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RequestQueueManager(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }

    public void cancelAll(Object tag) {
        mRequestQueue.cancelAll(tag);
    }

    /**
     * The request in the queue whose error listener is the given one, or null. A request is still
     * in the queue while its error is delivered; the filter only looks and cancels nothing.
     */
    public Request<?> findRequest(final Response.ErrorListener errorListener) {
        final Request<?>[] found = new Request<?>[1];
        mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                if (request.getErrorListener() == errorListener)
                    found[0] = request;
                return false;
            }
        });
        return found[0];
    }
}
