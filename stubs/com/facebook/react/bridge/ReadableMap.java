package com.facebook.react.bridge;

/**
 * Stand-in for React Native's ReadableMap: a map that JS hands to native code.
 */
public interface ReadableMap {
    ReadableMapKeySetIterator keySetIterator();

    String getString(String name);
}
