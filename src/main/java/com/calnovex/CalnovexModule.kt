/*
 * Registers a React Native module named Calnovex whose only bridge method multiplies two integers
 * and resolves the JavaScript promise with the product.
 */
package com.calnovex

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class CalnovexModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return NAME
  }

  @ReactMethod
  fun multiply(a: Int, b: Int, promise: Promise) {

    promise.resolve(a * b)
  }

  companion object {
    const val NAME = "Calnovex"
  }
}
