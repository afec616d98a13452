package com.facebook.react.bridge;

/**
 * Stand-in for React Native's NativeModule: a module that JS looks up by its name.
 */
public interface NativeModule {
    String getName();
}
