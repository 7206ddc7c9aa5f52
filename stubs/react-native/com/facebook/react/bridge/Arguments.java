/*
 * Stand-in for React Native (com.facebook.react:react-android), whose maps and JavaScript modules
 * run only on its Android-only native library and a JavaScript engine. It holds just the members
 * that the app's native modules call, so that they build and run under Robolectric.
 */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Arguments {

    private Arguments() {
    }

    public static WritableMap createMap() {
        return new HashWritableMap();
    }

    /** A WritableMap kept in Java, in the order its keys were put. */
    private static final class HashWritableMap implements WritableMap {
        private final Map<String, Object> values = new LinkedHashMap<>();

        @Override
        public boolean hasKey(final String name) {
            return values.containsKey(name);
        }

        @Override
        public String getString(final String name) {
            return (String) values.get(name);
        }

        @Override
        public boolean getBoolean(final String name) {
            return (Boolean) values.get(name);
        }

        @Override
        public void putString(final String key, final String value) {
            values.put(key, value);
        }

        @Override
        public void putDouble(final String key, final double value) {
            values.put(key, value);
        }

        @Override
        public void putBoolean(final String key, final boolean value) {
            values.put(key, value);
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
