/*
 * Stands in for the Facebook SDK's SessionState: b() tells whether the session is closed.
 */
package com.facebook;

public enum z {
    OPENED, CLOSED;

    public boolean b() {
        return this == CLOSED;
    }
}
