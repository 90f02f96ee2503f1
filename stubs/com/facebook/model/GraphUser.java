/*
 * Stands in for the Facebook SDK's GraphUser: the signed-in user's fields; b() gives them as JSON
 * text.
 */
package com.facebook.c;

import org.json.JSONObject;

public class e {

    private final JSONObject fields;

    public e(JSONObject fields) {
        this.fields = fields;
    }

    public String b() {
        return fields.toString();
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
