/*
 * Supplies React Native with one native module, a CalnovexModule made with the app's React
 * context.
 */
package com.calnovex

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import unnamed.ReactPackage

class CalnovexPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return listOf(CalnovexModule(reactContext))
  }
}
