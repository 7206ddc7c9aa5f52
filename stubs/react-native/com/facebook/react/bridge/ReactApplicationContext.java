/*
 * Stand-in for React Native (com.facebook.react:react-android), whose maps and JavaScript modules
 * run only on its Android-only native library and a JavaScript engine. It holds just the members
 * that the app's native modules call, so that they build and run under Robolectric.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app's context as React Native hands it to native modules. */
public class ReactApplicationContext extends ContextWrapper {
    private final RecordingEventEmitter eventEmitter = new RecordingEventEmitter();

    public ReactApplicationContext(final Context base) {
        super(base);
    }

    /** Runs the task on the UI queue thread, the main looper. */
    public void runOnUiQueueThread(final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Hands back the JavaScript side of a module; here only the device event emitter. */
    public <T> T getJSModule(final Class<T> moduleInterface) {
        return moduleInterface.cast(eventEmitter);
    }

    /** Keeps each event emitted to JavaScript, in order, for the host to read. */
    public static final class RecordingEventEmitter
            implements DeviceEventManagerModule.RCTDeviceEventEmitter {
        public final List<Map.Entry<String, Object>> events = new CopyOnWriteArrayList<>();

        @Override
        public void emit(final String eventName, final Object data) {
            events.add(new AbstractMap.SimpleImmutableEntry<>(eventName, data));
        }
    }
}
