/*
 * Stands in for the Facebook SDK's Session (a sign-in service this machine has no host for).
 * A run or test opens the active session with the signed-in user's fields; getActiveSession()
 * is the active session, isOpened() tells whether it is open, closeAndClearTokenInformation()
 * closes it. Each change of state is reported to the
 * status callback the session was opened with.
 */
package com.facebook;

import org.json.JSONObject;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session active;

    final JSONObject user;
    private final StatusCallback callback;
    private SessionState state = SessionState.OPENED;

    private Session(JSONObject user, StatusCallback callback) {
        this.user = user;
        this.callback = callback;
    }

    /**
     * open has no counterpart in the SDK. It replaces the active session with one that is already
     * open and reports OPENED at once.
     */
    public static Session open(JSONObject user, StatusCallback callback) {
        active = new Session(user, callback);
        active.report();
        return active;
    }

    public static Session getActiveSession() {
        return active;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public void closeAndClearTokenInformation() {
        if (state == SessionState.CLOSED) return;
        state = SessionState.CLOSED;
        report();
    }

    private void report() {
        if (callback != null) callback.call(this, state, null);
    }
}
