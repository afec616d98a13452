/*
 * Bridges a React Native JavaScript layer to a BelriZaSdk instance. initialize builds and stores
 * the SDK and registers this object as its attribution and retargeting listener. The other bridge
 * methods fetch the SDK through getSdk, which throws SdkNotInitializedException before initialize
 * succeeds and after shutdown. Asynchronous SDK results arrive as AsyncFuture callbacks, which
 * become resolved or rejected React promises, optionally converted into WritableMap objects by the
 * static *ToMap helpers. SDK listener callbacks are not returned through promises; they are pushed
 * to JavaScript as device events.
 */
package io.belriza;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.SdkNotInitializedException;

public class BelriZaModule implements AttributionListener, RetargetingParametersListener, PreliminaryRetargetingParametersListener {
    /**
     * Shared by all module instances. Each preliminaryParametersToMap call takes the next value,
     * starting at 1, so later validation events can be matched to the map that announced them.
     */
    public static final AtomicInteger callbackCounter = new AtomicInteger(0);

    public final ReactApplicationContext reactContext;
    /**
     * Null until initialize succeeds, and null again after shutdown; getSdk throws while it is
     * null.
     */
    public BelriZaSdk sdk;

    public BelriZaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
        this.sdk = null;
    }

    /**
     * Every failure reaches JavaScript with the code EUNSPECIFIED and a message made of the class
     * name and the exception message. For example, an IllegalStateException with message "x" gives
     * "java.lang.IllegalStateException: x", and a null message prints as "null".
     */
    public static void rejectWithError(com.facebook.react.bridge.Promise promise, Throwable e) {
        promise.reject("EUNSPECIFIED", e.getClass().getName() + ": " + e.getMessage(), e);
    }

    public static WritableMap advertiserIdInfoToMap(AdvertiserIdInfo info) {
        WritableMap map = new WritableNativeMap();
        map.putString("advertiserId", info.getAdvertiserId());
        map.putBoolean("isLimitedAdTracking", info.isLimitedAdTracking());
        return map;
    }

    /**
     * Builds the JS attribution object. The optional source, adset and recruiter fields are
     * written as explicit nulls, so their keys are present either way.
     */
    public static WritableMap attributionResponseToMap(AttributionResponse response) {
        WritableMap map = new WritableNativeMap();
        map.putString("userId", response.getUserId().toString());
        map.putString("installId", response.getInstallId().toString());
        map.putString("userType", response.getUserType());
        map.putString("type", response.getType());
        map.putMap("campaign", campaignToMap(response.getCampaign()));
        map.putMap("channel", channelToMap(response.getChannel()));
        map.putMap("network", idStringToMap(response.getNetwork()));
        if (response.getSourceId() != null) {
            map.putString("sourceId", response.getSourceId());
        } else {
            map.putNull("sourceId");
        }
        if (response.getSourceBundleId() != null) {
            map.putString("sourceBundleId", response.getSourceBundleId());
        } else {
            map.putNull("sourceBundleId");
        }
        if (response.getSourcePlacement() != null) {
            map.putString("sourcePlacement", response.getSourcePlacement());
        } else {
            map.putNull("sourcePlacement");
        }
        if (response.getAdsetId() != null) {
            map.putString("adsetId", response.getAdsetId());
        } else {
            map.putNull("adsetId");
        }
        AttributionResponse.Recruiter recruiter = response.getRecruiter();
        if (recruiter != null) {
            WritableMap rmap = new WritableNativeMap();
            rmap.putString("advertiserId", recruiter.getAdvertiserId());
            rmap.putString("userId", recruiter.getUserId());
            rmap.putString("packageId", recruiter.getPackageId());
            rmap.putString("platform", recruiter.getPlatform());
            map.putMap("recruiter", rmap);
        } else {
            map.putNull("recruiter");
        }
        // WritableMap has no long setter, so the millisecond timestamp is sent as a double.
        map.putDouble("createdAt", response.getCreatedAt().getTime());
        return map;
    }

    public static WritableMap campaignToMap(AttributionResponse.Campaign campaign) {
        // Campaign and channel both start from the shared id/name map and each add one extra key.
        WritableMap map = idStringToMap(campaign);
        map.putString("type", campaign.getType());
        return map;
    }

    public static WritableMap channelToMap(AttributionResponse.Channel channel) {
        WritableMap map = idStringToMap(channel);
        map.putBoolean("incent", channel.isIncent());
        return map;
    }

    public static WritableMap idStringToMap(AttributionResponse.IdString idString) {
        WritableMap map = new WritableNativeMap();

        map.putInt("id", idString.getId());
        map.putString("name", idString.getName());

        return map;
    }

    public static WritableMap retargetingParametersToMap(RetargetingParameters parameters) {
        // Null input maps to null, which the event and promise paths then hand to JavaScript as
        // is.
        if (parameters == null) {
            return null;
        }

        WritableMap map = new WritableNativeMap();
        map.putBoolean("wasAlreadyInstalled", parameters.wasAlreadyInstalled());
        if (parameters.getUri() != null) {
            map.putString("uri", parameters.getUri().toString());
        } else {
            map.putNull("uri");
        }
        WritableMap params = new WritableNativeMap();
        // Every parameter is copied as a string under its own key inside a nested map.
        for (Map.Entry<String, String> entry : parameters.getParameters().entrySet()) {
            params.putString(entry.getKey(), entry.getValue());
        }
        map.putMap("parameters", params);
        if (parameters.getPromotionParameter() != null) {
            map.putString("promotion", parameters.getPromotionParameter());
        } else {
            map.putNull("promotion");
        }
        return map;
    }

    /**
     * Walks down through context wrappers until it reaches the Application, returning null when
     * none is found.
     */
    public final Application findApplication(Context c) {
        // Application is itself a ContextWrapper, so it must be tested first; otherwise the walk
        // would step past it into its base context.
        if (c instanceof Application) {
            return (Application) c;
        } else if (c instanceof ContextWrapper) {
            return findApplication(((ContextWrapper) c).getBaseContext());
        } else if (c != null && c != c.getApplicationContext()) {
            return findApplication(c.getApplicationContext());
        } else {
            return null;
        }
    }

    /**
     * Converts an SDK future's raw result into the value handed to the JS promise.
     */
    public interface Transform {
        Object apply(Object in);
    }

    /**
     * Adapts an SDK future to a React promise. The anonymous object implements the SDK's own
     * Promise interface, not React's. When non-null, the transform runs inside the resolve
     * callback, at the moment the future completes.
     */
    public final void resolveFutureMapped(com.facebook.react.bridge.Promise promise, AsyncFuture future, Transform transform) {
        future.registerPromiseCallback(new Promise() {
            @Override
            public void reject(Throwable throwable) {
                rejectPromise(promise, throwable);
            }

            @Override
            public void resolve(Object o) {
                promise.resolve(transform != null ? transform.apply(o) : o);
            }
        });
    }

    public final void resolveFuture(com.facebook.react.bridge.Promise promise, AsyncFuture future) {
        resolveFutureMapped(promise, future, null);
    }

    // Discards the future's result so the JS promise resolves with null.
    public static Object toNull(Object ignored) { return null; }

    /**
     * Used for SDK calls whose result JavaScript does not need.
     */
    public final void resolveFutureVoid(com.facebook.react.bridge.Promise promise, AsyncFuture future) {
        resolveFutureMapped(promise, future, BelriZaModule::toNull);
    }

    public static void rejectPromise(com.facebook.react.bridge.Promise promise, Throwable throwable) {
        rejectWithError(promise, throwable);
    }

    /**
     * Prefers the activity; without one, it searches the context for the Application and rejects
     * if neither exists. Each builder option is applied only when its sentinel check passes. The
     * sdk field is set only after build and all three listener registrations succeed, so a failure
     * leaves the previous value in place.
     */
    public void initialize(Activity activity, Context context, String apiKey, String trackingKey, String trackingValue, double inactivityTimeframeMilliseconds, double reAttributionTimeframeMilliseconds, double reFetchReAttributionDelaySeconds, double firebaseIntegration, String customUserId, boolean automaticInAppPurchaseTracking, com.facebook.react.bridge.Promise promise) {
        try {
            SdkBuilder builder;
            if (activity != null) {
                builder = new BelriZaSdkBuilder(activity, apiKey);
            } else {
                Application application = findApplication(context);
                if (application != null) {
                    builder = new BelriZaSdkBuilder(application, apiKey);
                } else {
                    throw new RuntimeException("Could neither find an activity or the application object");
                }
            }
            // Both halves of the tracking pair are required; if either is null, the pair is
            // skipped.
            if(trackingKey != null &&  trackingValue != null) {
                builder.setTrackingId(trackingKey, trackingValue);
            }
            // Non-positive timeframes keep the builder default. The cast truncates, so 1500.9
            // becomes 1500.
            if(inactivityTimeframeMilliseconds > 0) {
                builder.setInactivityTimeFrame((long)inactivityTimeframeMilliseconds);
            }
            if(reAttributionTimeframeMilliseconds > 0) {
                builder.setReAttributionTimeFrame((long)reAttributionTimeframeMilliseconds);
            }
            // -1 keeps the SDK default, 1 enables the integration, any other value disables it
            if(firebaseIntegration != -1) {
                builder.setEnableFirebaseIntegration(firebaseIntegration == 1);
            }
            // Values of -2 and below keep the default. -1, 0 and positive values are passed on,
            // for example 2.7 becomes 2 after the cast.
            if(reFetchReAttributionDelaySeconds > -2) {
                builder.setReFetchReAttributionDelaySeconds((long) reFetchReAttributionDelaySeconds);
            }
            if(customUserId != null) {
                builder.setCustomUserId(customUserId);
            }
            builder.setAutomaticInAppPurchaseTracking(automaticInAppPurchaseTracking);
            builder.setPlatformType(PlatformType.REACT_NATIVE);

            BelriZaSdk sdk = builder.build();
            sdk.registerAttributionListener(this);
            sdk.registerRetargetingParametersListener(this);
            sdk.registerPreliminaryRetargetingParametersListener(this);
            this.sdk = sdk;
            promise.resolve(null);
        } catch(Exception ex) {
            rejectWithError(promise, ex);
        }
    }

    /**
     * Applies directly to the running SDK and resolves at once with null, without a future.
     */
    public void setAutomaticPurchaseTracking(boolean enabled, com.facebook.react.bridge.Promise promise) {
        try {
            BelriZaSdk sdk = getSdk();
            sdk.setAutomaticInAppPurchaseTracking(enabled);
            promise.resolve(null);
        } catch(Exception ex) {
            rejectWithError(promise, ex);
        }
    }

    /**
     * Also works when nothing is initialized. Clearing the field makes later bridge calls reject
     * through getSdk.
     */
    public void shutdown() {
        if(this.sdk != null) {
            this.sdk.shutdown();
        }
        this.sdk = null;
    }

    public final BelriZaSdk getSdk() throws SdkNotInitializedException {
        if(this.sdk == null) {
            throw new SdkNotInitializedException();
        } else {
            return this.sdk;
        }
    }

    public void setCustomUserId(String customUserId, com.facebook.react.bridge.Promise promise) {
        try {
            BelriZaSdk sdk = getSdk();
            // Resolves with null once the future completes.
            AsyncFuture fut = sdk.setCustomUserId(customUserId);
            resolveFutureVoid(promise, fut);
        } catch(Exception ex) {
            rejectWithError(promise, ex);
        }
    }

    public void getUserId(com.facebook.react.bridge.Promise promise) {
        try {
            BelriZaSdk sdk = getSdk();
            AsyncFuture fut = sdk.getUserId();
            resolveFuture(promise, fut);
        } catch(Exception ex) {
            rejectWithError(promise, ex);
        }
    }

    public void getAttribution(com.facebook.react.bridge.Promise promise) {
        try {
            BelriZaSdk sdk = getSdk();
            AsyncFuture fut = sdk.getAttribution();
            // Produces the same map shape that the belriZaAttribution event carries.
            resolveFutureMapped(promise, fut, v -> attributionResponseToMap((AttributionResponse)v));
        } catch(Exception ex) {
            rejectWithError(promise, ex);
        }
    }

    @Override
    public void onAttributionReceived(AttributionResponse attribution) {
        WritableMap map = attributionResponseToMap(attribution);
        // Pushes each attribution update to JavaScript as a belriZaAttribution event rather than
        // through a promise.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("belriZaAttribution", map);
    }

    /**
     * Returns the parameter map at once with a fresh callbackId, then starts validation. Its
     * outcome arrives later as either a Validated or a ValidationFailed event carrying the same
     * callbackId. Calling this twice for the same parameters starts two validations with different
     * ids.
     */
    public final WritableMap preliminaryParametersToMap(PreliminaryRetargetingParameters params) {
        WritableMap map = retargetingParametersToMap(params);
        if(params == null || map == null){
            return null;
        }
        final int callbackId = callbackCounter.incrementAndGet();
        map.putInt("callbackId", callbackId);
        AsyncFuture fut = params.validate();
        fut.registerPromiseCallback(new Promise() {
            @Override
            public void reject(Throwable throwable) {
                WritableMap map = new WritableNativeMap();
                StringBuilder builder = new StringBuilder();
                Throwable e = throwable;
                // Flattens the cause chain into one string. For example, a RuntimeException "a"
                // caused by an IOException "b" gives "java.lang.RuntimeException: 'a'", a newline,
                // then "caused by java.io.IOException: 'b'".
                while(e != null) {
                    builder.append(e.getClass().getName());
                    builder.append(": '");
                    builder.append(e.getMessage());
                    builder.append('\'');
                    e = e.getCause();
                    if(e != null) {
                        builder.append("\ncaused by ");
                    }
                }
                map.putString("exception", builder.toString());
                map.putInt("callbackId", callbackId);
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("belriZaPreliminaryRetargetingParametersValidationFailed", map);
            }

            @Override
            public void resolve(Object o) {
                // The interface hands over an Object, so this casts it and delegates to the typed
                // overload below.
                resolve((PreliminaryRetargetingParameters.ValidateResult) o);
            }

            public void resolve(PreliminaryRetargetingParameters.ValidateResult validateResult) {
                WritableMap map = new WritableNativeMap();
                map.putMap("attribution", attributionResponseToMap(validateResult.attributionResponse()));
                map.putBoolean("valid", validateResult.isValid());
                // A null validParameters becomes an explicit null under the parameters key.
                WritableMap params = retargetingParametersToMap(validateResult.validParameters());
                if(params != null) {
                    map.putMap("parameters", params);
                } else {
                    map.putNull("parameters");
                }
                map.putInt("callbackId", callbackId);
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("belriZaPreliminaryRetargetingParametersValidated", map);
            }
        });
        return map;
    }

    @Override
    public void onPreliminaryRetargetingParametersReceived(PreliminaryRetargetingParameters params) {
        try {
            // The immediate map is emitted as belriZaPreliminaryRetargetingParameters; the
            // validation events follow separately.
            WritableMap map = preliminaryParametersToMap(params);
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("belriZaPreliminaryRetargetingParameters", map);
        } catch (SdkNotInitializedException ex) {
            throw new RuntimeException("Impossible - got an event from the SDK, but the SDK reports as being uninitialized", ex);
        }
    }

    @Override
    public void onRetargetingParametersReceived(RetargetingParameters params) {
        WritableMap map = retargetingParametersToMap(params);
        // Null parameters produce a null event payload.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("belriZaRetargetingParameters", map);
    }

    public void getAdvertiserIdInfo(com.facebook.react.bridge.Promise promise) {
        try {
            BelriZaSdk sdk = getSdk();
            AsyncFuture fut = sdk.getAdvertiserIdInfo();
            // Resolves with a map holding advertiserId and isLimitedAdTracking.
            resolveFutureMapped(promise, fut, info -> advertiserIdInfoToMap((AdvertiserIdInfo)info));
        } catch(Exception ex) {
            rejectWithError(promise, ex);
        }
    }

    public void getTestGroupId(com.facebook.react.bridge.Promise promise) {
        try {
            BelriZaSdk sdk = getSdk();
            AsyncFuture fut = sdk.getTestGroupId();
            // Resolves with the raw future value, untransformed.
            resolveFuture(promise, fut);
        } catch(Exception ex) {
            rejectWithError(promise, ex);
        }
    }

    public void createAffiliateLink(String name, com.facebook.react.bridge.Promise promise) {
        try {
            BelriZaSdk sdk = getSdk();
            AsyncFuture fut = sdk.createAffiliateLink(name);
            resolveFuture(promise, fut);
        } catch(Exception ex) {
            rejectWithError(promise, ex);
        }
    }

    public void getRetargetingParameters(com.facebook.react.bridge.Promise promise) {
        try {
            BelriZaSdk sdk = getSdk();
            AsyncFuture fut = sdk.getRetargetingParameters();
            resolveFutureMapped(promise, fut, params -> retargetingParametersToMap((RetargetingParameters)params));
        } catch(Exception ex) {
            rejectWithError(promise, ex);
        }
    }

    public void getPreliminaryRetargetingParameters(com.facebook.react.bridge.Promise promise) {
        try {
            BelriZaSdk sdk = getSdk();
            PreliminaryRetargetingParameters params = sdk.getPreliminaryRetargetingParameters();
            // Resolves synchronously with the map, or with null. The validation outcome is
            // reported later, and only through events.
            promise.resolve(preliminaryParametersToMap(params));
        } catch(Exception ex) {
            rejectWithError(promise, ex);
        }
    }

    public void setFirebaseAppInstanceId(String firebaseAppInstanceId, com.facebook.react.bridge.Promise promise) {
        try {
            BelriZaSdk sdk = getSdk();
            AsyncFuture fut = sdk.setFirebaseAppInstanceId(firebaseAppInstanceId);
            resolveFutureVoid(promise, fut);
        } catch(Exception ex) {
            rejectWithError(promise, ex);
        }
    }

    public void integrateWithIronSource(boolean acceptBelriZaUserId, String ironSourceUserId, com.facebook.react.bridge.Promise promise) {
        try {
            BelriZaSdk sdk = getSdk();
            // An explicit ironSource id is applied right away, and the call's result is not
            // awaited. Without one, acceptBelriZaUserId selects the user id source and the promise
            // waits for that future.
            if(ironSourceUserId != null) {
                sdk.integrateWithIronSource(ironSourceUserId);
                promise.resolve(null);
            } else {
                AsyncFuture fut = sdk.integrateWithIronSource(acceptBelriZaUserId ? UserIdSource.BelriZa : UserIdSource.NoUserId);
                resolveFutureVoid(promise, fut);
            }
        } catch(Exception ex) {
            rejectWithError(promise, ex);
        }
    }

    /**
     * Each dimension is read as a string. The single value serves both the unit measure and the
     * price: value 2.5 with unit "seconds" and currency "USD" sets 2.5 seconds and a value of 2.5
     * USD.
     */
    public final UserEvent buildUserEvent(String userEvent, ReadableMap dimensions, double value, String unit, String currency) {
        UserEvent evt = new UserEvent(userEvent);
        ReadableMapKeySetIterator iter = dimensions.keySetIterator();
        while(iter.hasNextKey()) {
            String key = iter.nextKey();
            String dimensionValue = dimensions.getString(key);
            evt.addDimension(key, dimensionValue);
        }
        if(unit != null) {
            // An unrecognised or null unit leaves no measure set.
            switch(unit) {
                case "milliseconds":
                    evt.setMilliseconds(value);
                    break;
                case "seconds":
                    evt.setSeconds(value);
                    break;
                case "count":
                    evt.setCount(value);
                    break;
            }
        }
        if(currency != null) {
            Money price = new Money(value, currency);
            evt.setValue(price);
        }

        return evt;
    }

    public void publishUserEvent(String userEvent, ReadableMap dimensions, double value, String unit, String currency, com.facebook.react.bridge.Promise promise) {
        try {
            BelriZaSdk sdk = getSdk();
            // publishEvent returns no future here, so the promise resolves right after the call.
            sdk.publishEvent(buildUserEvent(userEvent, dimensions, value, unit, currency));
            promise.resolve(null);
        } catch(Exception ex) {
            rejectWithError(promise, ex);
        }
    }

    public void trackAdImpression(String type, String adUnit, String network, String placement, String testGroup, String segmentName, String campaignName, String bundleId, double revenue, String currency, com.facebook.react.bridge.Promise promise) {
        try {
            BelriZaSdk sdk = getSdk();
            AdFormat format;
            // A null type makes the string switch throw NullPointerException, which the catch
            // turns into a rejection.
            switch(type) {
                case "banner":
                    format = AdFormat.Banner;
                    break;
                case "interstitial":
                    format = AdFormat.Interstitial;
                    break;
                case "rewarded":
                    format = AdFormat.Rewarded;
                    break;
                case "rewarded_interstitial":
                    format = AdFormat.RewardedInterstitial;
                    break;
                case "app_open":
                    format = AdFormat.AppOpen;
                    break;
                case "native":
                    format = AdFormat.Native;
                    break;
                default:
                    format = null;
                    break;
            }
            // Unknown formats are passed on by name
            AdImpression impression;
            if(format == null) {
                impression = new AdImpression(type, adUnit);
            } else {
                impression = new AdImpression(format, adUnit);
            }
            // Revenue is dropped when currency is null. The result of setRevenue is kept because
            // the setters return the impression used by the chain below.
            if(currency != null) {
                Money price = new Money(revenue, currency);
                impression = impression.setRevenue(price);
            }
            // campaignName is stored as the instance name.
            AdImpression info = impression
                    .setNetwork(network)
                    .setPlacement(placement)
                    .setTestGroup(testGroup)
                    .setSegmentName(segmentName)
                    .setInstanceName(campaignName)
                    .setBundleId(bundleId);
            // The promise resolves with whatever forwardAdImpression returns.
            promise.resolve(sdk.forwardAdImpression(info));
        } catch(Exception ex) {
            rejectWithError(promise, ex);
        }
    }
}
