/*
 * Tests the bridge module under Robolectric with a plain Application. findBridge builds a fresh
 * context and picks the bridge out of the package list by name; shutDown invalidates it, so each
 * test starts with no SDK built. Calls go through JsPromise, whose CompletableFuture lets call and
 * rejected block up to 5 s for the answer. Results reach JS as WritableNativeMaps and are turned
 * into HashMaps before comparison. Outgoing requests are read from
 * BelriZaService.instance().received and JS events from the context's device event emitter, and
 * both are polled.
 */
package io.belriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.belriza.service.BelriZaService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.ActivityLogHandler;
import unnamed.LogConfig;
import unnamed.LogReporter;
import unnamed.PackageList;
import unnamed.ReactPackage;

/**
 * Does the JS side's part: gets the bridge from PackageList's packages by name and calls it with
 * promises. One test a job, then the error paths.
 */
@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BelriZaSdkTest {
    private ReactApplicationContext context;
    private BelriZaSdkInternalBridgeModule bridge;
    /**
     * Set by every init from getUserId; awaitSent counts only bodies that carry this ID.
     */
    private String userId;
    /**
     * Saved before each test and restored after it, because the SDK installs its own process-wide
     * handler and the crash test installs another.
     */
    private Thread.UncaughtExceptionHandler previousHandler;

    @Before
    public void findBridge() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // PackageList ignores its host, so null is enough; if two modules had this name, the last
        // one would win.
        for (ReactPackage reactPackage : new PackageList(null).getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                if (module.getName().equals("RTCBelriZaSdkInternalBridge")) {
                    bridge = (BelriZaSdkInternalBridgeModule) module;
                }
            }
        }
    }

    @After
    public void shutDown() {
        // Runs even after a failed test, so the next test starts with no SDK built.
        bridge.invalidate();
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    @Test
    public void initSdkSendsEverySettingWithTheAttributionRequest() throws Exception {
        // With network net-a and campaign spring, the settings must match this exact JSON, key
        // order included. init's 1500, 60000 and 5 appear as inactivityTimeFrameMillis,
        // reAttributionTimeFrameMillis and reFetchReAttributionDelaySeconds, and "custom-1"
        // appears as customUserId.
        init("key-1", "net-a", "spring");
        assertEquals("{\"platform\":\"ReactNative-Android\",\"trackingId\":{\"key\":\"net-a\",\"value\":\"spring\"},"
                + "\"inactivityTimeFrameMillis\":1500,\"reAttributionTimeFrameMillis\":60000,\"firebaseIntegration\":true,"
                + "\"reFetchReAttributionDelaySeconds\":5,\"customUserId\":\"custom-1\",\"automaticInAppPurchaseTracking\":true}",
                awaitSent("/attribution", b -> true).getJSONObject("settings").toString());
    }

    @Test
    public void getUserIdIsTheSameAcrossBuilds() throws Exception {
        init("key-1", null, null);
        String first = userId;
        // Invalidating and building again must give back the same user ID, so the ID outlives a
        // build.
        bridge.invalidate();
        init("key-1", null, null);
        assertEquals(first, userId);
    }

    @Test
    public void getAttributionNamesTheTrackingCampaignAndReachesJs() throws Exception {
        init("key-1", "net-a", "spring");
        Map<String, Object> attribution = (Map<String, Object>) call(bridge::getAttribution);
        // The attribution must have exactly these keys, and its nested campaign map must be named
        // after the tracking campaign.
        assertEquals(Set.of("userId", "installId", "userType", "type", "campaign", "channel", "network", "sourceId",
                "sourceBundleId", "sourcePlacement", "adsetId", "recruiter", "createdAt"), attribution.keySet());
        assertEquals(userId, attribution.get("userId"));
        assertEquals("spring", ((Map<String, Object>) attribution.get("campaign")).get("name"));
        // The same map must also be emitted to JS as the belriZaAttribution event.
        assertEquals(attribution, awaitEvent("belriZaAttribution", e -> true));
    }

    @Test
    public void advertiserIdTestGroupAndAffiliateLinkAreAnswered() throws Exception {
        init("key-1", null, null);
        Map<String, Object> info = (Map<String, Object>) call(bridge::getAdvertiserIdInfo);
        // The advertiser ID must match what the platform client reports for this context.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(context).getId(), info.get("advertiserId"));
        assertEquals(false, info.get("isLimitedAdTracking"));
        assertTrue(call(bridge::getTestGroupId) instanceof Integer);
        String link = (String) call(p -> bridge.createAffiliateLink("spring sale", p));
        // The link must contain the user ID and end with the campaign form-encoded, so "spring
        // sale" gives campaign=spring+sale.
        assertTrue(link, link.contains(userId) && link.endsWith("campaign=spring+sale"));
    }

    @Test
    public void retargetingParametersComeFromTheLaunchLink() throws Exception {
        // Resuming the context with an activity started by this VIEW link before init lets the SDK
        // read campaign and promotion from the link.
        startedWith("https://app.example/open?campaign=x&promotion=y");
        init("key-1", null, null);
        Map<String, Object> preliminary = (Map<String, Object>) call(bridge::getPreliminaryRetargetingParameters);
        Map<String, Object> parameters = Map.of("campaign", "x", "promotion", "y");
        assertEquals(parameters, preliminary.get("parameters"));
        assertEquals("y", preliminary.get("promotion"));
        // Validation finishes later and arrives as an event, which is tied to the preliminary
        // result by its callbackId.
        Map<String, Object> validated = awaitValidation("Validated", preliminary);
        assertEquals(true, validated.get("valid"));
        assertEquals(parameters, ((Map<String, Object>) validated.get("parameters")).get("parameters"));
        // After validation the final parameters equal the link's query parameters, and both stages
        // are also emitted as events.
        assertEquals(parameters, ((Map<String, Object>) call(bridge::getRetargetingParameters)).get("parameters"));
        awaitEvent("belriZaPreliminaryRetargetingParameters", e -> parameters.equals(e.get("parameters")));
        awaitEvent("belriZaRetargetingParameters", e -> parameters.equals(e.get("parameters")));
    }

    @Test
    public void settingsResolveNullAndReachTheService() throws Exception {
        init("key-1", null, null);
        // Every setter resolves null at once; the matching /settings requests are checked
        // afterwards by polling.
        assertNull(call(p -> bridge.setCustomUserId("user-2", p)));
        assertNull(call(p -> bridge.setAutomaticInAppPurchaseTracking(false, p)));
        assertNull(call(p -> bridge.setFirebaseAppInstanceId("fb-1", p)));
        assertNull(call(p -> bridge.integrateWithIronSource(true, "is-1", p)));
        // With a null ID, the sent ironSourceUserId falls back to the SDK's user ID, as the last
        // check shows.
        assertNull(call(p -> bridge.integrateWithIronSource(true, null, p)));
        awaitSent("/settings", b -> "user-2".equals(b.opt("customUserId")));
        awaitSent("/settings", b -> Boolean.FALSE.equals(b.opt("automaticInAppPurchaseTracking")));
        awaitSent("/settings", b -> "fb-1".equals(b.opt("firebaseAppInstanceId")));
        awaitSent("/settings", b -> "is-1".equals(b.opt("ironSourceUserId")));
        awaitSent("/settings", b -> userId.equals(b.opt("ironSourceUserId")));
    }

    @Test
    public void eventsAndAdImpressionsReachTheServiceAsSent() throws Exception {
        init("key-1", null, null);
        WritableNativeMap dimensions = new WritableNativeMap();
        dimensions.putString("world", "2");
        // For each unit the event body must be exactly this JSON, with 12.5 appearing both as the
        // measurement amount and as a value in EUR.
        for (String unit : new String[] {"milliseconds", "seconds", "count"}) {
            assertNull(call(p -> bridge.publishEvent("level_up", dimensions, 12.5, unit, "EUR", p)));
            String sent = "{\"name\":\"level_up\",\"dimensions\":{\"world\":\"2\"},\"measurement\":{\"unit\":\"" + unit
                    + "\",\"amount\":12.5},\"value\":{\"amount\":12.5,\"currency\":\"EUR\"}}";
            awaitSent("/events", b -> sent.equals(b.optString("event")));
        }
        for (String format : new String[] {"banner", "interstitial", "rewarded", "rewarded_interstitial", "app_open", "native", "video", "free"}) {
            // The free format gets a null currency and its impression then carries no revenue;
            // every other format carries 0.5 USD.
            String currency = format.equals("free") ? null : "USD";
            call(p -> bridge.forwardAdImpression(format, "unit", "net", "place", "group", "segment", "camp", "com.example.game", 0.5, currency, p));
            JSONObject impression = awaitSent("/ad-impressions", b -> format.equals(b.optJSONObject("impression").optString("format")))
                    .getJSONObject("impression");
            assertEquals("com.example.game", impression.getString("bundleId"));
            // optJSONObject gives null for a missing or null revenue, and String.valueOf turns
            // that null into "null".
            assertEquals(currency == null ? "null" : "{\"amount\":0.5,\"currency\":\"USD\"}", String.valueOf(impression.optJSONObject("revenue")));
        }
    }

    @Test
    public void aCrashAfterSeveralBuildsIsStoredAndReportedOnceThenCleared() throws Exception {
        // A separate log server with two queued answers, one for each upload that the loop below
        // may trigger.
        MockWebServer logServer = new MockWebServer();
        logServer.enqueue(new MockResponse());
        logServer.enqueue(new MockResponse());
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // Configured here with its last boolean true and reset in finally with it false, so the
        // change does not leak into other tests.
        LogConfig.configure(null, "app", "1", "1", "user", "token", logServer.url("/logs").toString(), false, true, new ActivityLogHandler(activity));
        List<Throwable> passedOn = new ArrayList<>();
        // Installed before the builds; the handler that init puts in place must pass each crash on
        // to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        try {
            // Three builds come before the crash, and passedOn must then hold the crash exactly
            // once, so repeated builds do not pass it on twice.
            for (int build = 0; build < 3; build++) {
                bridge.invalidate();
                init("key-1", null, null);
            }
            IllegalStateException crash = new IllegalStateException("crash-" + userId);
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(List.of(crash), passedOn);
            // The first rebuild after the crash must report it exactly once, and the second must
            // find nothing left to report.
            for (int build = 0; build < 2; build++) {
                bridge.invalidate();
                init("key-1", null, null);
                LogReporter.instance().reportCachedLogs().get(5, TimeUnit.SECONDS);
                RecordedRequest sent = logServer.takeRequest(1, TimeUnit.SECONDS);
                String logs = sent == null ? "" : sent.getBody().readUtf8();
                int reported = build == 0 ? 1 : 0;
                // split with limit -1 keeps trailing empty parts, so parts minus one counts the
                // matches: one match gives two parts.
                assertEquals(reported, logs.split("\"metric\":\"crash\"", -1).length - 1);
                assertEquals(reported, logs.split("IllegalStateException: crash-" + userId, -1).length - 1);
            }
        } finally {
            LogConfig.configure(null, "app", "1", "1", "user", "token", logServer.url("/logs").toString(), false, false, new ActivityLogHandler(activity));
            logServer.shutdown();
        }
    }

    // Error paths

    @Test
    public void everyCallRejectsBeforeInitAndAfterInvalidate() throws Exception {
        // Round 0 checks every call before any init, and round 1 checks them again after an init
        // followed by an invalidate.
        for (int round = 0; round < 2; round++) {
            for (Consumer<Promise> call : List.<Consumer<Promise>>of(bridge::getUserId, bridge::getAttribution,
                    bridge::getAdvertiserIdInfo, bridge::getTestGroupId, p -> bridge.createAffiliateLink("x", p),
                    bridge::getPreliminaryRetargetingParameters, bridge::getRetargetingParameters,
                    p -> bridge.setCustomUserId("u", p), p -> bridge.setAutomaticInAppPurchaseTracking(true, p),
                    p -> bridge.setFirebaseAppInstanceId("f", p), p -> bridge.integrateWithIronSource(true, null, p),
                    p -> bridge.publishEvent("e", new WritableNativeMap(), 1, null, null, p),
                    p -> bridge.forwardAdImpression("banner", null, null, null, null, null, null, null, 0, null, p))) {
                // The message has Throwable.toString's form: the class name, then ": ".
                assertTrue(rejected(call).startsWith("unnamed.SdkNotInitializedException: "));
            }
            init("key-1", null, null);
            bridge.invalidate();
        }
    }

    @Test
    public void withoutATrackingIdOrLinkTheAttributionIsOrganicAndRetargetingNull() throws Exception {
        init("key-1", null, null);
        Map<String, Object> attribution = (Map<String, Object>) call(bridge::getAttribution);
        assertEquals("organic", ((Map<String, Object>) attribution.get("campaign")).get("name"));
        // Without a launch link, both retargeting calls resolve null rather than rejecting.
        assertNull(call(bridge::getPreliminaryRetargetingParameters));
        assertNull(call(bridge::getRetargetingParameters));
    }

    @Test
    public void aLinkNamingNoCampaignIsNotValid() throws Exception {
        startedWith("https://app.example/open?promotion=y");
        init("key-1", null, null);
        Map<String, Object> validated = awaitValidation("Validated", (Map<String, Object>) call(bridge::getPreliminaryRetargetingParameters));
        assertEquals(false, validated.get("valid"));
        // The parameters key is present but null, and containsKey tells that case apart from a
        // missing key.
        assertTrue(validated.containsKey("parameters") && validated.get("parameters") == null);
        assertNull(call(bridge::getRetargetingParameters));
    }

    @Test
    public void aBlankApiKeyIsRefusedByTheService() throws Exception {
        startedWith("https://app.example/open?campaign=x");
        // A blank key still builds, but the service refuses it, and the 401 reaches validation as
        // an event and both later calls as rejections.
        init(" ", null, null);
        Map<String, Object> failed = awaitValidation("ValidationFailed", (Map<String, Object>) call(bridge::getPreliminaryRetargetingParameters));
        assertEquals("java.io.IOException: '401 Unauthorized: the API key is blank'", failed.get("exception"));
        assertTrue(rejected(bridge::getAttribution).startsWith("java.io.IOException: 401"));
        assertTrue(rejected(bridge::getRetargetingParameters).startsWith("java.io.IOException: 401"));
    }

    @Test
    public void aNullAdTypeRejects() throws Exception {
        init("key-1", null, null);
        // A null ad type rejects with a NullPointerException instead of resolving.
        assertTrue(rejected(p -> bridge.forwardAdImpression(null, "unit", null, null, null, null, null, null, 0.5, "USD", p))
                .startsWith("java.lang.NullPointerException"));
    }

    private void init(String apiKey, String network, String campaign) throws Exception {
        // The fixed arguments are the same in every test and produce the settings asserted in the
        // first test; the user ID is then read once for the helpers.
        assertNull(call(p -> bridge.initSdk(apiKey, network, campaign, 1500, 60000, 5, 1, "custom-1", true, p)));
        userId = (String) call(bridge::getUserId);
    }

    private void startedWith(String link) {
        // onHostResume makes this activity, with its VIEW intent, the context's current activity.
        context.onHostResume(Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get());
    }

    private static final class JsPromise implements Promise {
        /**
         * Completes normally on resolve and exceptionally on reject; code and message are written
         * before completion, so a thread woken by get sees them.
         */
        final CompletableFuture<Object> result = new CompletableFuture<>();
        String code;
        String message;

        @Override
        public void resolve(Object value) {
            result.complete(value);
        }

        @Override
        public void reject(String code, String message, Throwable throwable) {
            this.code = code;
            this.message = message;
            result.completeExceptionally(throwable);
        }
    }

    private static Object call(Consumer<Promise> method) throws Exception {
        JsPromise promise = new JsPromise();
        method.accept(promise);
        Object value = promise.result.get(5, TimeUnit.SECONDS);
        // Maps come back as HashMaps so that tests can compare them with plain equals.
        return value instanceof WritableNativeMap ? ((WritableNativeMap) value).toHashMap() : value;
    }

    /** The rejection's message. */
    private static String rejected(Consumer<Promise> method) throws Exception {
        JsPromise promise = new JsPromise();
        method.accept(promise);
        try {
            // A resolve fails the test with the resolved value, and a reject makes get throw
            // ExecutionException; a call with no answer within 5 s throws TimeoutException out of
            // the test.
            fail("resolved with " + promise.result.get(5, TimeUnit.SECONDS));
        } catch (ExecutionException expected) {
            // Every rejection must carry the code EUNSPECIFIED.
            assertEquals("EUNSPECIFIED", promise.code);
        }
        return promise.message;
    }

    private Map<String, Object> awaitValidation(String outcome, Map<String, Object> preliminary) throws InterruptedException {
        // Matching on callbackId keeps an event for some other preliminary result from being
        // taken.
        return awaitEvent("belriZaPreliminaryRetargetingParameters" + outcome, e -> preliminary.get("callbackId").equals(e.get("callbackId")));
    }

    // Events and requests come from background threads, so these two poll.
    private Map<String, Object> awaitEvent(String name, Predicate<Map<String, Object>> match) throws InterruptedException {
        // Each round copies the event list while holding the emitter's lock and scans the copy
        // outside it; 500 rounds of 10 ms give about 5 s.
        RCTDeviceEventEmitter emitter = context.getJSModule(RCTDeviceEventEmitter.class);
        for (int i = 0; i < 500; i++) {
            List<Map.Entry<String, Object>> events;
            synchronized (emitter) {
                events = new ArrayList<>(emitter.events);
            }
            for (Map.Entry<String, Object> event : events) {
                if (event.getKey().equals(name) && match.test(((WritableNativeMap) event.getValue()).toHashMap())) {
                    return ((WritableNativeMap) event.getValue()).toHashMap();
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no event " + name);
    }

    private JSONObject awaitSent(String path, Predicate<JSONObject> match) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            for (JSONObject body : BelriZaService.instance().received(path)) {
                // Only bodies with the current user ID count, so requests that carry another ID
                // are passed over.
                if (userId.equals(body.optString("userId")) && match.test(body)) {
                    return body;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("nothing sent to " + path);
    }
}
