/*
 * Receives the result of an asynchronous call, or the exception it failed with.
 */
package com.tapsdk.tapad.internal;

public interface Callback<T> {
    void onSuccess(T result);

    void onFail(Exception exception);
}
