package unnamed;

/**
 * Stand-in for React Native's Hermes executor factory: the JS engine is native code that no JVM
 * loads, so there is nothing to make.
 */
public class JsExecutorFactory {
}
