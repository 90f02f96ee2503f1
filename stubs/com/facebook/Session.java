/*
 * Stands in for the Facebook SDK's Session (a sign-in service this machine has no host for).
 * A run or test opens the active session with the signed-in user's fields; i() is the active
 * session, a() tells whether it is open, h() closes it. Each change of state is reported to the
 * status callback the session was opened with.
 */
package com.facebook;

import org.json.JSONObject;

public class w {

    public interface g {
        void a(w session, z state, Exception exception);
    }

    private static w active;

    final JSONObject user;
    private final g callback;
    private z state = z.OPENED;

    private w(JSONObject user, g callback) {
        this.user = user;
        this.callback = callback;
    }

    public static w open(JSONObject user, g callback) {
        active = new w(user, callback);
        active.report();
        return active;
    }

    public static w i() {
        return active;
    }

    public boolean a() {
        return state == z.OPENED;
    }

    public void h() {
        if (state == z.CLOSED) return;
        state = z.CLOSED;
        report();
    }

    private void report() {
        if (callback != null) callback.a(this, state, null);
    }
}
