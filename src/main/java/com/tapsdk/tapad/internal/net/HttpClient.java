/*
 * Sends requests to one base URL through the shared OkHttp client and turns the answers into model
 * objects. postRaw builds a POST with query params, headers and a JSON body, and post parses its
 * text with JsonParser. postRx and getRx wrap the same work in an Observable that sends nothing
 * until it is subscribed to. The request runs again on each subscription, on whatever thread
 * subscribes. execute is where the body is read and a non-2xx status becomes an ApiException.
 */
package com.tapsdk.tapad.internal.net;

import com.tapsdk.tapad.internal.net.exception.ApiException;
import com.tapsdk.tapad.internal.net.json.JsonParser;
import com.tapsdk.tapad.internal.net.json.JsonTypeRef;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * One client per base URL. Headers go on the request, params into the query string and the body
 * as JSON.
 */
public class HttpClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * The library's one OkHttp client, shared for its connection pool and threads.
     */
    public static final OkHttpClient okHttpClient = new OkHttpClient();

    private final String baseUrl;

    public HttpClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Returns the response body text; a non-2xx answer throws ApiException.
     */
    public String postRaw(String path, Map<String, String> headers, Map<String, String> params, JSONObject body)
            throws IOException, ApiException {
        // Base and path are joined as plain strings, so the slash between them must come from
        // exactly one side. HttpUrl.get throws IllegalArgumentException for a malformed result.
        HttpUrl.Builder url = HttpUrl.get(baseUrl + path).newBuilder();
        // A null params or headers map throws NullPointerException; an empty one adds nothing.
        for (Map.Entry<String, String> param : params.entrySet()) {
            url.addQueryParameter(param.getKey(), param.getValue());
        }
        Request.Builder request = new Request.Builder().url(url.build())
                .post(RequestBody.create(JSON, body.toString()));
        // addHeader appends, so a name given twice is sent twice rather than replaced.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.addHeader(header.getKey(), header.getValue());
        }
        return execute(request.build());
    }

    public <T> T post(JsonTypeRef<T> type, String path, Map<String, String> headers, Map<String, String> params, JSONObject body)
            throws IOException, ApiException {
        return JsonParser.parse(postRaw(path, headers, params, body), type);
    }

    public <T> Observable<T> postRx(final JsonTypeRef<T> type, final String path, final Map<String, String> headers,
                           final Map<String, String> params, final JSONObject body) {
        return Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(ObservableEmitter<T> emitter) throws Exception {
                // An IOException or ApiException thrown here reaches the subscriber through
                // onError, as Observable.create does for any exception thrown in subscribe.
                emitter.onNext(post(type, path, headers, params, body));
                emitter.onComplete();
            }
        });
    }

    /**
     * GETs the base URL followed by target.
     */
    public <T> Observable<T> getRx(final JsonTypeRef<T> type, final String target) {
        return Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(ObservableEmitter<T> emitter) throws Exception {
                // No headers or params are added, so target must already carry any query string.
                emitter.onNext(JsonParser.parse(execute(new Request.Builder().url(baseUrl + target).build()), type));
                emitter.onComplete();
            }
        });
    }

    private String execute(Request request) throws IOException, ApiException {
        try (Response response = okHttpClient.newCall(request).execute()) {
            // The body is read before the status check so that ApiException carries the server's
            // error text; try-with-resources closes the response either way.
            String text = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                throw new ApiException(response.code(), text);
            }
            return text;
        }
    }
}
