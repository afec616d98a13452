package com.facebook.react.defaults

import android.app.Application
import unnamed.ReactNativeHost

/**
 * Stand-in for React Native's DefaultReactNativeHost: a host with the new-architecture and Hermes
 * switches. The JVM has no JS engine, so neither switch changes what this host makes.
 */
abstract class DefaultReactNativeHost(application: Application) : ReactNativeHost(application) {
    protected open val isNewArchEnabled: Boolean
        get() = false

    protected open val isHermesEnabled: Boolean
        get() = true
}
