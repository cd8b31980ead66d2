package com.tapsdk.tapad.internal.net.json;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Maps JSON to the model; wire names are the snake_case of the field names.
 */
public class JsonParser {

    /**
     * For example, a field named trackId is read from track_id.
     */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    /**
     * Returns null for an empty text.
     */
    public static <T> T parse(String json, JsonTypeRef<T> typeRef) {
        // One Gson instance is thread-safe and is shared by all calls.
        return GSON.fromJson(json, typeRef.getType());
    }
}
