package com.tapsdk.tapad.internal.net.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Subclassed anonymously, as in new JsonTypeRef&lt;ApiResponse&lt;AdInfoResult&gt;&gt;() {}, to
 * capture the full generic type.
 */
public abstract class JsonTypeRef<T> {

    public Type getType() {
        // This works only for a direct subclass that names T; a raw subclass fails this cast.
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
