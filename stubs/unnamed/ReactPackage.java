package unnamed;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/**
 * Stand-in for React Native's ReactPackage: how the host gets a package's native modules.
 */
public interface ReactPackage {
    /**
     * Only modules here; React Native's interface also has createViewManagers.
     */
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
