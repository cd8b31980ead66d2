package com.tapsdk.tapad.internal.net.exception;

/**
 * A non-2xx answer, with its status and body.
 */
public class ApiException extends Exception {
    public final int status;
    public final String body;

    public ApiException(int status, String body) {
        // The message joins status and body, as in "HTTP 404: not found".
        super("HTTP " + status + ": " + body);
        this.status = status;
        this.body = body;
    }
}
