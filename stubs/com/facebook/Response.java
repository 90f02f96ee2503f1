/*
 * Stands in for the Facebook SDK's Response: the answer to a Request, handed to its callback with
 * the user it carries.
 */
package com.facebook;

/**
 * This class carries nothing, unlike the SDK's Response, which holds the reply and any error.
 */
public class Response {
}
