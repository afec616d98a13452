/*
 * Throws an AssertionError when called off Android's main thread.
 */
package com.facebook.react.bridge;

import android.os.Looper;

/**
 * Stand-in for React Native's UiThreadUtil.
 */
public class UiThreadUtil {
    public static void assertOnUiThread() {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new AssertionError("Expected to run on UI thread!");
        }
    }
}
