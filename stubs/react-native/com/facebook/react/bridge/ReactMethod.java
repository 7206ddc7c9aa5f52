/*
 * Stand-in for React Native (com.facebook.react:react-android), whose maps and JavaScript modules
 * run only on its Android-only native library and a JavaScript engine. It holds just the members
 * that the app's native modules call, so that they build and run under Robolectric.
 */
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a module method that JavaScript calls by name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod {
}
