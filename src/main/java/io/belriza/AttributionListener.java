/*
 * BelriZaSdk calls this while holding its lock, from the attribution task or inside registration.
 */
package io.belriza;

public interface AttributionListener {
    /**
     * Called once the service has attributed this install, or at registration when it already has.
     */
    void onAttributionReceived(AttributionResponse attribution);
}
