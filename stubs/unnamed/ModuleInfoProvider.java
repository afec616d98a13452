package unnamed;

import com.facebook.react.module.model.ReactModuleInfo;

import java.util.Map;

/**
 * Stand-in for React Native's ReactModuleInfoProvider: a package's modules by name.
 */
public interface ModuleInfoProvider {
    Map<String, ReactModuleInfo> getReactModuleInfos();
}
