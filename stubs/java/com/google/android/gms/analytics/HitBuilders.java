/*
 * Stand-in for Google Analytics' HitBuilders: each builder makes the hit's parameters under their
 * Measurement Protocol keys.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder<T>> {

        final Map<String, String> params = new HashMap<String, String>();

        HitBuilder(String hitType) {
            params.put("&t", hitType);
        }

        /**
         * Google Analytics' own HitBuilder offers a public set(key, value) for any parameter; this
         * stub has only this package-private put, so only the setters below reach it.
         */
        @SuppressWarnings("unchecked")
        T put(String key, String value) {
            params.put(key, value);
            return (T) this;
        }

        public T setCustomDimension(int index, String dimension) {
            return put("&cd" + index, dimension);
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return put("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return put("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return put("&el", label);
        }

        public EventBuilder setValue(long value) {
            return put("&ev", Long.toString(value));
        }
    }
}
