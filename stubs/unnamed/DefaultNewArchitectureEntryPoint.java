package unnamed;

/**
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint: the app runs the old architecture.
 */
public class DefaultNewArchitectureEntryPoint {
    /**
     * Always false here; React Native returns the flag that load() set.
     */
    public static boolean getFabricEnabled() {
        return false;
    }
}
