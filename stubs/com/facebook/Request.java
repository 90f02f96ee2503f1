/*
 * Stands in for the Facebook SDK's Request for the signed-in user ("me"): newMeRequest(session,
 * callback) makes it, executeAsync() answers the session's user to the callback on the main
 * thread, or null when the session is not open.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    /**
     * The stub makes no network call and returns nothing. The SDK's executeAsync returns a
     * RequestAsyncTask.
     */
    public void executeAsync() {
        final GraphUser user = session.isOpened() ? new GraphUser(session.user) : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(user, new Response());
            }
        });
    }
}
