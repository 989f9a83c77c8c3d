/*
 * Receives the outcome of loading: loaded with the ready SDK, or fail with the cause.
 */
package com.elnevia.sdk.android;

public interface W3wLoadedListener {
    void loaded(W3wAndroidSDK w3w);
    void fail(Exception e);
}
