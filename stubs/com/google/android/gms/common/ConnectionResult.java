/*
 * Stands in for Google Play services' ConnectionResult: what the API client hands its
 * connection-failed listener when it cannot connect.
 */
package com.google.android.gms.common;

/**
 * This class has no error code, unlike Play services' ConnectionResult.
 */
public class ConnectionResult {
}
