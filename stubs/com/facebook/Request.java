/*
 * Stands in for the Facebook SDK's Request for the signed-in user ("me"): a(session, callback)
 * makes it, h() answers the session's user to the callback on the main thread, or null when the
 * session is not open.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.c.e;

public class Request {

    public interface c {
        void a(e user, v response);
    }

    private final w session;
    private final c callback;

    private Request(w session, c callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request a(w session, c callback) {
        return new Request(session, callback);
    }

    public void h() {
        final e user = session.a() ? new e(session.user) : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a(user, new v());
            }
        });
    }
}
