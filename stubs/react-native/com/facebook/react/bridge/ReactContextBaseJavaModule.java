/*
 * Stand-in for React Native (com.facebook.react:react-android), whose maps and JavaScript modules
 * run only on its Android-only native library and a JavaScript engine. It holds just the members
 * that the app's native modules call, so that they build and run under Robolectric.
 */
package com.facebook.react.bridge;

import java.util.Map;

/** A native module that holds the app's ReactApplicationContext. */
public abstract class ReactContextBaseJavaModule {
    private final ReactApplicationContext reactApplicationContext;

    protected ReactContextBaseJavaModule(final ReactApplicationContext reactContext) {
        reactApplicationContext = reactContext;
    }

    public abstract String getName();

    public Map<String, Object> getConstants() {
        return null;
    }

    /** Called when the module is torn down. */
    public void invalidate() {
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }
}
