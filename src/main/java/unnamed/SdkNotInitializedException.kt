package unnamed

/**
 * Thrown by SDK calls made before the SDK is built, or after it is shut down.
 */
class SdkNotInitializedException : RuntimeException("The SDK is not initialized: call initSdk first")
