package com.facebook.soloader;

import android.content.Context;

/**
 * Stand-in for SoLoader, which loads React Native's native libraries: the JVM has none to load.
 */
public class SoLoader {
    /**
     * Does nothing, unlike SoLoader, which loads native libraries.
     */
    public static void init(Context context, boolean nativeExopackage) {
    }
}
