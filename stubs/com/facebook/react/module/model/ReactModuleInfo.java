package com.facebook.react.module.model;

/**
 * Stand-in for React Native's ReactModuleInfo: what a package tells the host about a module.
 */
public class ReactModuleInfo {
    public final String name;

    public ReactModuleInfo(String name, String className, boolean canOverrideExistingModule, boolean needsEagerInit,
            boolean hasConstants, boolean isCxxModule, boolean isTurboModule) {
        // Other arguments are dropped; React Native keeps each one.
        this.name = name;
    }
}
