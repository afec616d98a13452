package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' GoogleApiClient, which the app never creates.
 */
public abstract class GoogleApiClient {
}
