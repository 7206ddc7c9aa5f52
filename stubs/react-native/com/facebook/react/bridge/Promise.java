/*
 * Stand-in for React Native (com.facebook.react:react-android), whose maps and JavaScript modules
 * run only on its Android-only native library and a JavaScript engine. It holds just the members
 * that the app's native modules call, so that they build and run under Robolectric.
 */
package com.facebook.react.bridge;

/** The answer a module gives to a JavaScript call; the caller (the host) implements it. */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);
}
