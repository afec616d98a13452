/*
 * Declares the JavaScript-facing contract of the bridge as abstract methods under one module name,
 * for code that needs a TurboModule-typed base. A subclass supplies the fourteen methods; each
 * takes a Promise last, which the implementation is expected to settle. The method names and
 * parameter order must match what JavaScript calls, because the bridge looks methods up by name
 * and passes arguments by position.
 */
package io.belriza;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import unnamed.SpecMethod;

/**
 * Implementing the TurboModule marker interface lets a subclass be treated as a TurboModule while
 * still using ReactContextBaseJavaModule.
 */
public abstract class NativeBelriZaSdkInternalBridgeSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * Same string as BelriZaSdkInternalBridgeModule.NAME. The two must stay equal.
   */
  public static final String NAME = "RTCBelriZaSdkInternalBridge";

  /**
   * Subclasses must pass the context up so getReactApplicationContext() works in their methods.
   */
  public NativeBelriZaSdkInternalBridgeSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    // Fixed here, so every subclass registers under the same key that BelriZaSdkPackage matches.
    return NAME;
  }

  @ReactMethod
  @SpecMethod
  public abstract void initSdk(String apiKey, String trackingKey, String trackingValue, double inactivityTimeframeMilliseconds, double reAttributionTimeframeMilliseconds, double reFetchReAttributionDelaySeconds, double firebaseIntegration, String customUserId, boolean automaticInAppPurchaseTracking, Promise promise);

  @ReactMethod
  @SpecMethod
  public abstract void createAffiliateLink(String campaignId, Promise promise);

  @ReactMethod
  @SpecMethod
  public abstract void setCustomUserId(String newUserId, Promise promise);

  @ReactMethod
  @SpecMethod
  public abstract void getUserId(Promise promise);

  @ReactMethod
  @SpecMethod
  public abstract void setAutomaticInAppPurchaseTracking(boolean isAutoCollect, Promise promise);

  @ReactMethod
  @SpecMethod
  public abstract void getAdvertiserIdInfo(Promise promise);

  @ReactMethod
  @SpecMethod
  public abstract void publishEvent(String eventName, ReadableMap dimensions, double value, String unit, String currency, Promise promise);

  @ReactMethod
  @SpecMethod
  public abstract void getPreliminaryRetargetingParameters(Promise promise);

  @ReactMethod
  @SpecMethod
  public abstract void getRetargetingParameters(Promise promise);

  @ReactMethod
  @SpecMethod
  public abstract void getTestGroupId(Promise promise);

  @ReactMethod
  @SpecMethod
  public abstract void forwardAdImpression(String type, String adUnit, String network, String placement, String testGroup, String segmentName, String campaignName, String bundleId, double revenue, String currency, Promise promise);

  @ReactMethod
  @SpecMethod
  public abstract void setFirebaseAppInstanceId(String appInstanceId, Promise promise);

  @ReactMethod
  @SpecMethod
  public abstract void getAttribution(Promise promise);

  @ReactMethod
  @SpecMethod
  public abstract void integrateWithIronSource(boolean acceptBelriZaUserId, String ironSourceUserId, Promise promise);
}
