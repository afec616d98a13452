package unnamed;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for React Native's TurboReactPackage: a package whose modules are listed by its info
 * provider and created by getModule.
 */
public abstract class ModuleInfoPackage implements ReactPackage {
    public abstract NativeModule getModule(String name, ReactApplicationContext reactContext);

    public abstract ModuleInfoProvider getReactModuleInfoProvider();

    /**
     * Builds every listed module here; React Native's TurboReactPackage throws on this call and is
     * read through getModule instead.
     */
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        for (ReactModuleInfo info : getReactModuleInfoProvider().getReactModuleInfos().values()) {
            NativeModule module = getModule(info.name, reactContext);
            if (module != null) {
                modules.add(module);
            }
        }
        return modules;
    }
}
