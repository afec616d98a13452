package unnamed;

/**
 * Stand-in for React Native's DevSupportManager, the development build's tools. Only development
 * builds reload JS, and this build has none.
 */
public class DevSupportManager {
    /**
     * Does nothing here; React Native's manager reloads the JS bundle.
     */
    public void handleReloadJS() {
    }
}
