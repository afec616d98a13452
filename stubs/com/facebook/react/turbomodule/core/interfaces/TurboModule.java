package com.facebook.react.turbomodule.core.interfaces;

/**
 * Stand-in for React Native's TurboModule marker of the new architecture.
 */
public interface TurboModule {
}
