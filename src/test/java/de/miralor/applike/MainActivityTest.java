/*
 * Exercises MainActivity under Robolectric against a MockWebServer whose dispatcher serves the
 * update manifest, the bundle files and the log upload endpoint. setUp points BundleUpdater and
 * LogConfig at it before any activity is built. The volatile fields let a test change what later
 * requests see, because the dispatcher runs on the server's threads. Tests launch activities with
 * setup(), then wait for the bundle with awaitRootView, for crash-report log entries with recorded
 * and for uploads with takeLogs. All three poll, because that work finishes off the test thread.
 */
package de.miralor.applike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.common.LifecycleState;

import io.adjoe.sdk.reactnative.RNAdjoeSdkModule;
import io.invertase.firebase.crashlytics.ReactNativeFirebaseCrashlyticsNativeHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import unnamed.AuthPreferences;
import unnamed.BundleUpdater;
import unnamed.LogCategory;
import unnamed.LogConfig;
import unnamed.LogLevel;
import unnamed.LogReporter;
import unnamed.NotificationChannels;
import unnamed.OkHttpClientProvider;
import unnamed.PermissionListener;
import unnamed.ReactInstanceManager;
import unnamed.ReactRootView;
import unnamed.StartupTimer;
import unnamed.UpdatePreferences;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Read by the dispatcher on every manifest and bundle request; a test raises it so that the
     * next launch finds a newer manifest.
     */
    private volatile int bundleVersion = 1;
    /** The log server's answers, one for each upload in turn; the last one repeats. */
    private volatile int[] logStatuses = {200};
    /**
     * Starts at 0 in each test, as JUnit builds a new instance per test, and is incremented once
     * per /logs request to index logStatuses.
     */
    private final AtomicInteger logUploads = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.equals("/manifest.json")) {
                    // The manifest names the bundle by a relative URL that carries the version:
                    // version 2 gives bundleUrl bundle.js?v=2, which resolves against
                    // /manifest.json to /bundle.js?v=2.
                    return new MockResponse().setBody("{\"version\": " + bundleVersion
                            + ", \"experiment\": \"b\", \"bundleUrl\": \"bundle.js?v=" + bundleVersion + "\"}");
                } else if (path.startsWith("/bundle.js")) {
                    // The body is "bundle " plus the text after the first '=', so /bundle.js?v=2
                    // serves "bundle 2", which the test reads back from disk.
                    return new MockResponse().setBody("bundle " + path.substring(path.indexOf('=') + 1));
                } else if (path.equals("/logs")) {
                    // With statuses {200, 500, 200}, uploads 0, 1 and 2 get 200, 500 and 200, and
                    // every later upload gets 200, because Math.min clamps the index to the last
                    // entry.
                    return new MockResponse().setResponseCode(logStatuses[Math.min(logUploads.getAndIncrement(), logStatuses.length - 1)]);
                }
                // Any other path, such as /missing.json, gets a 404, and the failing-update test
                // relies on that.
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // These are static settings, set before each test's first launch so that the launch talks
        // to this test's server; a test may still override them afterwards.
        BundleUpdater.setUpdateUrl(server.url("/manifest.json").toString());
        LogConfig.setProdUrl(server.url("/logs").toString());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Polls up to 200 times, sleeping 25 ms and then idling the main looper, about 5 s in all,
     * until the content view's first child becomes the React root view; the assertion fails if the
     * bundle never loaded.
     */
    private static ReactRootView awaitRootView(Activity activity) throws InterruptedException {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < 200 && !(content.getChildAt(0) instanceof ReactRootView); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View view = content.getChildAt(0);
        assertTrue("bundle loaded", view instanceof ReactRootView);
        return (ReactRootView) view;
    }

    /**
     * Searches the entries logged under the crash-reporting helper's tag for a throwable, or any
     * of its causes, whose message contains the text, and gives up after about 5 s of 25 ms polls.
     */
    private static boolean recorded(String message) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ReactNativeFirebaseCrashlyticsNativeHelper.TAG)) {
                for (Throwable t = item.throwable; t != null; t = t.getCause()) {
                    // String.valueOf turns a null message into "null" instead of throwing.
                    if (String.valueOf(t.getMessage()).contains(message)) {
                        return true;
                    }
                }
            }
            Thread.sleep(25);
        }
        return false;
    }

    /**
     * Takes requests in arrival order, skipping manifest and bundle fetches, until it reaches a
     * /logs request, and returns that body. Taken requests are consumed, so the next call finds
     * the next upload, and a 10 s timeout on any take fails the test.
     */
    private String takeLogs() throws InterruptedException {
        RecordedRequest request;
        do {
            request = server.takeRequest(10, TimeUnit.SECONDS);
            assertNotNull("logs sent", request);
        } while (!request.getPath().equals("/logs"));
        return request.getBody().readUtf8();
    }

    @Test
    public void launchShowsLoadingScreenThenLoadsEachNewRemoteBundle() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String loading = activity.getString(R.string.bundle_loading_message);
        assertEquals(loading, activity.getBottomMessage().getText().toString());
        assertEquals(activity.getColor(R.color.primary_dark), activity.getWindow().getStatusBarColor());
        // These checks run right after setup(), so each side effect they test must already happen
        // during create and resume, before any bundle loads.
        assertNotNull(OkHttpClientProvider.createClient().cache());
        assertTrue(StartupTimer.getInstance().getStartTimeMillis() > 0);
        assertEquals(R.id.webview_layout, RNAdjoeSdkModule.webViewSupplier.getWebViewContainer().getId());
        assertSame(activity, RNAdjoeSdkModule.phoneVerificationSupplier.getActivity());
        // The launch must log the play-services failure under the crash-reporting tag.
        assertTrue(recorded("Play services are unavailable"));
        assertNotNull(activity.getSystemService(NotificationManager.class)
                .getNotificationChannel(NotificationChannels.DEFAULT_CHANNEL_ID));
        MainApplication app = (MainApplication) activity.getApplication();
        // Two reads return the same manager, so the host builds it once and keeps it.
        assertSame(app.getReactNativeHost().getReactInstanceManager(), app.getReactNativeHost().getReactInstanceManager());

        ReactRootView root = awaitRootView(activity);
        assertEquals("cashgiraffeProduction", root.getJSModuleName());
        // Version 1 lands in bundles/1 under the app's files dir, and the manager is given the
        // main.jsbundle path inside that folder.
        File bundle = new File(activity.getFilesDir(), "bundles/1/main.jsbundle");
        assertEquals(bundle.getPath(), root.getReactInstanceManager().jsBundleFile);
        assertEquals("bundle 1", new String(Files.readAllBytes(bundle.toPath())));
        // The stored version is the string "1", and the manifest's experiment "b" becomes a
        // crash-report custom key.
        assertEquals("1", AuthPreferences.INSTANCE.getBundleVersion(activity, null));
        assertEquals("b", ReactNativeFirebaseCrashlyticsNativeHelper.customKeys.get("bundle-experiment"));
        // The bundle came first: no slow-loading notice.
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
        assertEquals(loading, activity.getBottomMessage().getText().toString());

        // Raising the version makes the next launch fetch version 2 into its own folder next to
        // bundles/1 and load it.
        bundleVersion = 2;
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(new File(next.getFilesDir(), "bundles/2/main.jsbundle").getPath(),
                awaitRootView(next).getReactInstanceManager().jsBundleFile);
        assertEquals("2", AuthPreferences.INSTANCE.getBundleVersion(next, null));
    }

    @Test
    public void failingUpdateIsRecordedAndSlowNoticeShowsAfter15Seconds() throws Exception {
        // The dispatcher answers /missing.json with a 404, so the update fails and the screen
        // never gets a root view.
        BundleUpdater.setUpdateUrl(server.url("/missing.json").toString());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(recorded("Bundle update failed"));
        // Advancing the main looper's clock by 15 s fires the delayed slow-loading notice, which
        // replaces the loading message.
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
        assertEquals(activity.getString(R.string.bundle_loading_takes_more_than_15_seconds_message),
                activity.getBottomMessage().getText().toString());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertFalse(content.getChildAt(0) instanceof ReactRootView);
    }

    @Test
    public void resumeRecreatesOnlyWhenAnUpdateIsRequested() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = controller.get();
        awaitRootView(first);
        // The threads alive before the pause and resume, so that the loop below looks only at
        // Timer threads those two calls started.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // No update is requested at this point, so the resume must keep the same activity
        // instance.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, controller.get());
        // The resume cancels the pause's pending log shutdown, and its timer thread ends.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Timer")) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }

        // The flag is set while the activity is paused, so the next resume reads it, recreates the
        // activity and clears the flag.
        controller.pause();
        UpdatePreferences.INSTANCE.setCheckForUpdate(first, true);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, controller.get());
        assertFalse(UpdatePreferences.INSTANCE.shouldCheckForUpdate(first));
    }

    @Test
    public void playServicesResultRecreatesOnOkOrCanceledElseFinishes() throws Exception {
        // Both RESULT_OK and RESULT_CANCELED for request code 9881 must recreate the activity;
        // each round first waits for a loaded bundle.
        for (int resultCode : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity first = controller.get();
            awaitRootView(first);
            first.onActivityResult(9881, resultCode, null);
            shadowOf(Looper.getMainLooper()).idle();
            assertNotSame(first, controller.get());
        }
        // Any other result code must finish the activity and record the code in a crash-report
        // message: 42 gives "Result code: 42".
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onActivityResult(9881, 42, null);
        assertTrue(activity.isFinishing());
        assertTrue(recorded("Result code: 42"));
    }

    @Test
    public void lifecycleCallsReachTheReactInstanceManager() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ReactRootView root = awaitRootView(activity);
        ReactInstanceManager manager = root.getReactInstanceManager();
        // Right after setup() the manager is RESUMED, so the activity's resume reached it.
        assertEquals(LifecycleState.RESUMED, manager.getLifecycleState());

        // A back press moves the task to the back instead of finishing the activity.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/open"));
        // A new intent must reach both the manager and the activity's own getIntent.
        controller.newIntent(intent);
        assertSame(intent, manager.getLastIntent());
        assertSame(intent, activity.getIntent());

        int[] results = {0};
        // The listener counts its calls and returns true, which lets it be removed. The second
        // result with the same code therefore no longer reaches it, and the count stays at 1.
        PermissionListener listener = (requestCode, permissions, grantResults) -> ++results[0] > 0;
        String[] permissions = {android.Manifest.permission.CAMERA};
        activity.requestPermissions(permissions, 7, listener);
        activity.onRequestPermissionsResult(7, permissions, new int[]{0});
        activity.onRequestPermissionsResult(7, permissions, new int[]{0});
        assertEquals(1, results[0]);

        // Destroy must unmount the root view, take the manager back to BEFORE_CREATE and leave
        // BundleUpdater with no observers.
        controller.pause().stop().destroy();
        assertNull(root.getJSModuleName());
        assertEquals(LifecycleState.BEFORE_CREATE, manager.getLifecycleState());
        assertEquals(0, BundleUpdater.getInstance(activity).countObservers());
    }

    @Test
    public void pauseSendsCachedLogsAndKeepsThemWhenTheServerFails() throws Exception {
        // The first upload succeeds, the second fails with 500 and the third succeeds.
        logStatuses = new int[]{200, 500, 200};
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        awaitRootView(controller.get());
        LogReporter.instance().reportLog("second entry", LogCategory.DEFAULT, LogLevel.INFO, null);
        // The first pause's upload carries both the bundle-load entry written at startup and the
        // entry reported just before the pause.
        controller.pause();
        JSONArray logs = new JSONObject(takeLogs()).getJSONArray("logs");
        assertTrue(logs.toString().contains("Load bundle Version: 1; Experiment: b"));
        assertTrue(logs.toString().contains("second entry"));

        // This entry goes out with the upload that gets a 500, so it stays cached.
        LogReporter.instance().reportLog("kept entry", LogCategory.DEFAULT, LogLevel.INFO, null);
        controller.resume().pause();
        assertTrue(takeLogs().contains("kept entry"));
        // What the pause's shutdown task does a minute later: a last send.
        LogReporter.instance().onDestroy();
        String last = takeLogs();
        assertTrue(last.contains("kept entry"));
        // The 200 for the first upload cleared its entries, so only the entry whose upload failed
        // is sent again.
        assertFalse(last.contains("second entry"));
    }
}
