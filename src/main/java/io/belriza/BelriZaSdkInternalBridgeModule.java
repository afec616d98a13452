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
    private final BelriZaModule impl;

    public BelriZaSdkInternalBridgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        impl = new BelriZaModule(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        impl.shutdown();
    }

    @ReactMethod
    public void initSdk(String appToken, String secret, String appVersion, double majorSdkVersion, double minorSdkVersion, double patchSdkVersion, double buildSdkVersion, String channel, boolean isTest, Promise promise) {
        impl.initialize(getCurrentActivity(), getReactApplicationContext(), appToken, secret, appVersion, majorSdkVersion, minorSdkVersion, patchSdkVersion, buildSdkVersion, channel, isTest, promise);
    }

    @ReactMethod
    public void createAffiliateLink(String campaignId, Promise promise) {
        impl.createAffiliateLink2(campaignId, promise);
    }

    @ReactMethod
    public void setCustomUserId(String newUserId, Promise promise) {
        impl.setCustomUserId2(newUserId, promise);
    }

    @ReactMethod
    public void getUserId(Promise promise) {
        impl.getUserId2(promise);
    }

    @ReactMethod
    public void setAutomaticInAppPurchaseTracking(boolean isAutoCollect, Promise promise) {
        impl.setAutomaticPurchaseTracking(isAutoCollect, promise);
    }

    @ReactMethod
    public void getAdvertiserIdInfo(Promise promise) {
        impl.getAdvertiserIdInfo2(promise);
    }

    @ReactMethod
    public void publishEvent(String eventName, ReadableMap jsonSchemeString, double revenue, String currency, String adType, Promise promise) {
        impl.publishUserEvent(eventName, jsonSchemeString, revenue, currency, adType, promise);
    }

    @ReactMethod
    public void getPreliminaryRetargetingParameters(Promise promise) {
        impl.getPreliminaryRetargetingParameters2(promise);
    }

    @ReactMethod
    public void getRetargetingParameters(Promise promise) {
        impl.getRetargetingParameters2(promise);
    }

    @ReactMethod
    public void getTestGroupId(Promise promise) {
        impl.getTestGroupId2(promise);
    }

    @ReactMethod
    public void forwardAdImpression(String ntid, String template, String network, String variant, String size, String medium, String adunit, String currency, double revenue, String subscriptions, Promise promise) {
        impl.trackAdImpression(ntid, template, network, variant, size, medium, adunit, currency, revenue, subscriptions, promise);
    }

    @ReactMethod
    public void setFirebaseAppInstanceId(String appInstanceId, Promise promise) {
        impl.setFirebaseAppInstanceId2(appInstanceId, promise);
    }

    @ReactMethod
    public void getAttribution(Promise promise) {
        impl.getAttribution2(promise);
    }

    @ReactMethod
    public void integrateWithIronSource(boolean isIronSource, String installId, Promise promise) {
        impl.integrateWithIronSource(isIronSource, installId, promise);
    }

}
