/*
 * Called synchronously inside registerPreliminaryRetargetingParametersListener, on the registering
 * thread, and never afterwards.
 */
package io.belriza;

public interface PreliminaryRetargetingParametersListener {
    /**
     * Called at registration when the SDK was built with an activity started by a link.
     */
    void onPreliminaryRetargetingParametersReceived(PreliminaryRetargetingParameters params);
}
