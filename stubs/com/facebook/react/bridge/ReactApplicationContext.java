package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Stand-in for React Native's ReactApplicationContext: the context the host gives its native
 * modules. Its only JS module is the device event emitter; the host tells it the resumed activity.
 */
public class ReactApplicationContext extends ContextWrapper {
    private final DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter =
            new DeviceEventManagerModule.RCTDeviceEventEmitter();
    private Activity currentActivity;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    /**
     * Any class but the emitter's throws ClassCastException; React Native returns a proxy for any
     * JS module.
     */
    public <T> T getJSModule(Class<T> moduleInterface) {
        return moduleInterface.cast(eventEmitter);
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
