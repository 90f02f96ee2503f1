/*
 * Stands in for the Facebook SDK's GraphUser: the signed-in user's fields, given as a JSON
 * object by getInnerJSONObject().
 */
package com.facebook.model;

import org.json.JSONObject;

/**
 * This is a class with a public constructor. The SDK's GraphUser is an interface.
 */
public class GraphUser {

    private final JSONObject fields;

    public GraphUser(JSONObject fields) {
        this.fields = fields;
    }

    public JSONObject getInnerJSONObject() {
        return fields;
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
