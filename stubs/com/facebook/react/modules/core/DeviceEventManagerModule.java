package com.facebook.react.modules.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for React Native's DeviceEventManagerModule: only its JS event emitter.
 */
public class DeviceEventManagerModule {
    /**
     * Keeps each emitted event, in order, for the JS side to read.
     */
    public static class RCTDeviceEventEmitter {
        public final List<Map.Entry<String, Object>> events = new ArrayList<>();

        /**
         * Events are only recorded; React Native's emitter interface delivers them to JS.
         */
        public synchronized void emit(String eventName, Object data) {
            events.add(new AbstractMap.SimpleEntry<>(eventName, data));
        }
    }
}
