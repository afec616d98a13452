package io.invertase.firebase.crashlytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Crashlytics' native helper: records exceptions to Logcat and keeps the
 * custom keys that crash reports would carry.
 */
public class ReactNativeFirebaseCrashlyticsNativeHelper {
    public static final String TAG = "Crashlytics";
    public static final Map<String, String> customKeys = new LinkedHashMap<>();

    /**
     * Only logs to Logcat here, where Crashlytics would record the throwable as a non-fatal
     * report.
     */
    public static void recordNativeException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }

    public static synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }
}
