package com.facebook.react.bridge;

/**
 * Stand-in for React Native's Promise: the JS side's promise that a native method settles.
 */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message, Throwable throwable);
}
