/*
 * Stands in for the Facebook SDK's SessionState: isClosed() tells whether the session is closed.
 */
package com.facebook;

public enum SessionState {
    /**
     * There are only two states here. The SDK's SessionState also has opening and login-failed
     * states.
     */
    OPENED, CLOSED;

    public boolean isClosed() {
        return this == CLOSED;
    }
}
