/*
 * Only valid parameters arrive here; a link the service refuses never calls it.
 */
package io.belriza;

public interface RetargetingParametersListener {
    /**
     * Called once the service has found the launch link's parameters valid, or at registration
     * when it already has.
     */
    void onRetargetingParametersReceived(RetargetingParameters params);
}
