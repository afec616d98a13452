/*
 * Registers the bridge module with React Native under a single name. The info provider advertises
 * that name, and getModule builds a new module only when React asks for it under that exact name.
 */
package io.belriza;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;

import java.util.Collections;

import unnamed.ModuleInfoPackage;
import unnamed.ModuleInfoProvider;

public class BelriZaSdkPackage extends ModuleInfoPackage {

    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        // Any other name falls through to null, meaning this package does not supply it.
        if (name.equals(BelriZaSdkInternalBridgeModule.NAME)) {
            return new BelriZaSdkInternalBridgeModule(reactContext);
        }

        return null;
    }

    @Override
    public ModuleInfoProvider getReactModuleInfoProvider() {
        // Each call builds a one-entry map; the flags declare a module that is neither overriding,
        // eagerly created, C++ nor Turbo.
        return () -> {
            return Collections.singletonMap(
                    BelriZaSdkInternalBridgeModule.NAME,
                    new ReactModuleInfo(
                            BelriZaSdkInternalBridgeModule.NAME,
                            BelriZaSdkInternalBridgeModule.NAME,
                            false, // canOverrideExistingModule
                            false, // needsEagerInit
                            true, // hasConstants
                            false, // isCxxModule
                            false // isTurboModule
                    ));
        };
    }
}
