package unnamed

/**
 * Stand-in for React Native's ReactApplication: an application that owns a ReactNativeHost.
 */
interface ReactApplication {
    val reactNativeHost: ReactNativeHost
}
