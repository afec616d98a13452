/*
 * Exposes the SDK to JavaScript through React Native's legacy bridge, keeping one BelriZaModule
 * per module instance for its whole life. Every call from JavaScript lands in a @ReactMethod here
 * and goes straight to that shared impl, sometimes under a different method name. The module's
 * life is bounded by the React context: the constructor builds impl, and invalidate shuts it down.
 */
package io.belriza;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

/**
 * Legacy-bridge module that hands every JavaScript call to one BelriZaModule. Each method passes
 * its Promise along, so settling it is left to impl.
 */
public class BelriZaSdkInternalBridgeModule extends ReactContextBaseJavaModule {
    /**
     * Must equal the name in NativeBelriZaSdkInternalBridgeSpec and the key BelriZaSdkPackage
     * checks, or JavaScript cannot find the module.
     */
    static final String NAME = "RTCBelriZaSdkInternalBridge";
    /**
     * Created once in the constructor and final, so every JavaScript call on this module instance
     * reaches the same impl and its state.
     */
    private final BelriZaModule impl;

    public BelriZaSdkInternalBridgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Built from the same context passed to super, so impl and this module belong to one React
        // instance.
        impl = new BelriZaModule(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void invalidate() {
        // The base teardown runs first, then impl is shut down so its work does not outlive the
        // React context that owns this module.
        super.invalidate();
        impl.shutdown();
    }

    @ReactMethod
    public void initSdk(String apiKey, String trackingKey, String trackingValue, double inactivityTimeframeMilliseconds, double reAttributionTimeframeMilliseconds, double reFetchReAttributionDelaySeconds, double firebaseIntegration, String customUserId, boolean automaticInAppPurchaseTracking, Promise promise) {
        // getCurrentActivity() returns null when no Activity is attached, so impl receives null in
        // that case. The JavaScript bridge delivers every number as a double, including the
        // millisecond and second timeframes and firebaseIntegration, and they are passed on
        // unconverted.
        impl.initialize(getCurrentActivity(), getReactApplicationContext(), apiKey, trackingKey, trackingValue, inactivityTimeframeMilliseconds, reAttributionTimeframeMilliseconds, reFetchReAttributionDelaySeconds, firebaseIntegration, customUserId, automaticInAppPurchaseTracking, promise);
    }

    @ReactMethod
    public void createAffiliateLink(String campaignId, Promise promise) {
        impl.createAffiliateLink(campaignId, promise);
    }

    @ReactMethod
    public void setCustomUserId(String newUserId, Promise promise) {
        impl.setCustomUserId(newUserId, promise);
    }

    @ReactMethod
    public void getUserId(Promise promise) {
        impl.getUserId(promise);
    }

    @ReactMethod
    public void setAutomaticInAppPurchaseTracking(boolean isAutoCollect, Promise promise) {
        // The JavaScript-facing name differs from impl's method name; renaming either side
        // silently changes what JavaScript must call.
        impl.setAutomaticPurchaseTracking(isAutoCollect, promise);
    }

    @ReactMethod
    public void getAdvertiserIdInfo(Promise promise) {
        impl.getAdvertiserIdInfo(promise);
    }

    @ReactMethod
    public void publishEvent(String eventName, ReadableMap dimensions, double value, String unit, String currency, Promise promise) {
        // Dimensions stay a ReadableMap and value stays a double; impl does any conversion.
        impl.publishUserEvent(eventName, dimensions, value, unit, currency, promise);
    }

    @ReactMethod
    public void getPreliminaryRetargetingParameters(Promise promise) {
        impl.getPreliminaryRetargetingParameters(promise);
    }

    @ReactMethod
    public void getRetargetingParameters(Promise promise) {
        impl.getRetargetingParameters(promise);
    }

    @ReactMethod
    public void getTestGroupId(Promise promise) {
        impl.getTestGroupId(promise);
    }

    @ReactMethod
    public void forwardAdImpression(String type, String adUnit, String network, String placement, String testGroup, String segmentName, String campaignName, String bundleId, double revenue, String currency, Promise promise) {
        // Argument order must match the JavaScript call exactly, since nine of the ten values are
        // Strings and a swap would not be caught by the compiler.
        impl.trackAdImpression(type, adUnit, network, placement, testGroup, segmentName, campaignName, bundleId, revenue, currency, promise);
    }

    @ReactMethod
    public void setFirebaseAppInstanceId(String appInstanceId, Promise promise) {
        impl.setFirebaseAppInstanceId(appInstanceId, promise);
    }

    @ReactMethod
    public void getAttribution(Promise promise) {
        impl.getAttribution(promise);
    }

    @ReactMethod
    public void integrateWithIronSource(boolean acceptBelriZaUserId, String ironSourceUserId, Promise promise) {
        impl.integrateWithIronSource(acceptBelriZaUserId, ironSourceUserId, promise);
    }

}
