/*
 * Envelope of an API answer: status code, message and typed data.
 */
package com.tapsdk.tapad.internal.net;

public class ApiResponse<T> {
    public int code;
    public String msg;
    public T data;
}
