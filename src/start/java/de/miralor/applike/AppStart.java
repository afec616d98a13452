/*
 * Runs the whole app inside one JUnit test. A JDK HttpServer on a loopback port answers manifest
 * and bundle GETs from files and takes log POSTs, and its URL goes into BundleUpdater and
 * LogConfig before the activity exists. Robolectric's main thread moves on only when its looper is
 * idled, so every wait here is a loop that idles, sleeps and checks a condition against a
 * deadline. The logsReceived latch is how the server thread tells the test that an upload came in.
 */
package de.miralor.applike;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.calnovex.CalnovexModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import io.belriza.BelriZaSdkInternalBridgeModule;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.BundleUpdater;
import unnamed.LogConfig;
import unnamed.PackageList;
import unnamed.ReactPackage;
import unnamed.ReactRootView;

/**
 * Starts the app as Android would, with Robolectric as its host: serves stubs/bundle-server on
 * 127.0.0.1 as the bundle update server and the log server, launches MainActivity, waits for the
 * bundle, prints the screen, does the JS side's part for the React Native modules, then pauses
 * the activity, which sends the cached logs. Run: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Counted down by log POSTs, which are handled on a server thread; after the pause the test
     * waits on it to learn whether an upload arrived.
     */
    private final CountDownLatch logsReceived = new CountDownLatch(1);

    /**
     * Runs the class through JUnitCore, outside a build tool's test runner, prints each failure's
     * stack trace and exits with 0 on success or 1 on failure, so a script can read the outcome.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Robolectric leaves a non-daemon main thread behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Every POST counts as a log upload, whatever its path. Any other request is served from
     * stubs/bundle-server by its request path, so GET /manifest.json reads
     * stubs/bundle-server/manifest.json relative to the working directory.
     */
    private void serve(HttpExchange exchange) throws IOException {
        byte[] body;
        if ("POST".equals(exchange.getRequestMethod())) {
            System.out.println("Log server received " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            logsReceived.countDown();
            body = new byte[0];
        } else {
            Path file = Paths.get("stubs/bundle-server", exchange.getRequestURI().getPath());
            System.out.println("Bundle server: GET " + exchange.getRequestURI());
            if (!Files.isRegularFile(file)) {
                // A length of -1 means no body, and closing the exchange ends the 404 without
                // writing anything.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file);
        }
        // For HttpServer a length of 0 would mean a chunked body of unknown length, so an empty
        // body, such as every POST answer, is sent with -1 instead.
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port and backlog 0 takes its default; the real port
        // is read back below to build the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Both URLs are set before the activity is built, so the launch contacts this server and
        // not the configured production hosts.
        BundleUpdater.setUpdateUrl(base + "/manifest.json");
        LogConfig.setProdUrl(base + "/logs");
        try {
            // setup() runs create, start, postCreate, resume and visible, so the activity is on
            // screen when it returns, though its bundle may still be loading.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            System.out.println("Launch screen shows: " + activity.getBottomMessage().getText());
            ViewGroup content = activity.findViewById(android.R.id.content);
            // Gives the download and bundle load up to 20 s. Each round idles the main looper so
            // posted work runs, then sleeps 50 ms so background threads can progress.
            long deadline = System.currentTimeMillis() + 20_000;
            while (!(content.getChildAt(0) instanceof ReactRootView) && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // Once the deadline passes, the failure quotes the launch screen's message, which
            // shows how far the launch got.
            if (!(content.getChildAt(0) instanceof ReactRootView)) {
                throw new AssertionError("No bundle loaded; screen still shows: " + activity.getBottomMessage().getText());
            }
            ReactRootView root = (ReactRootView) content.getChildAt(0);
            System.out.println("Screen shows the React root view: component " + root.getJSModuleName()
                    + ", bundle file " + root.getReactInstanceManager().jsBundleFile);

            // The JS-side calls run while the activity is still resumed, before the pause below
            // starts the log upload.
            runJsSide(controller.get());

            // Pausing sends the cached logs to serve's POST branch. The await prints false rather
            // than failing when nothing arrives within 10 s.
            controller.pause();
            System.out.println("Activity paused; logs sent: " + logsReceived.await(10, TimeUnit.SECONDS));
        } finally {
            // Stops the server with no grace delay, even when a step above throws.
            server.stop(0);
        }
    }

    /** The JS side's part: gets each module of PackageList's packages by name and calls it. */
    private void runJsSide(MainActivity activity) throws InterruptedException {
        // Builds a new ReactApplicationContext on the application and marks the activity as its
        // resumed host, so modules that ask for a current activity get this one.
        ReactApplicationContext context = new ReactApplicationContext(activity.getApplication());
        context.onHostResume(activity);
        Map<String, NativeModule> modules = new HashMap<>();
        // Modules are keyed by getName(), the name JS uses, so a later module with the same name
        // replaces an earlier one.
        for (ReactPackage reactPackage : new PackageList(((MainApplication) activity.getApplication()).getReactNativeHost()).getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
        }
        System.out.println("JS finds the modules " + modules.keySet());
        // A name missing from the map gives null here, and the first call through it then throws
        // NullPointerException inside call.
        CalnovexModule calnovex = (CalnovexModule) modules.get("Calnovex");
        call("Calnovex.multiply(6, 7)", promise -> calnovex.multiply(6, 7, promise));
        BelriZaSdkInternalBridgeModule belriza = (BelriZaSdkInternalBridgeModule) modules.get("RTCBelriZaSdkInternalBridge");
        // This call comes before initSdk, so it prints the rejection that an SDK which is not
        // built yet gives.
        call("getUserId before initSdk", belriza::getUserId);
        call("initSdk", promise -> belriza.initSdk("app-key", "campaign", "spring-sale", 0, 0, -2, -1, null, true, promise));
        call("getUserId", belriza::getUserId);
        call("getAttribution", belriza::getAttribution);
        call("getAdvertiserIdInfo", belriza::getAdvertiserIdInfo);
        call("getTestGroupId", belriza::getTestGroupId);
        call("createAffiliateLink(friends)", promise -> belriza.createAffiliateLink("friends", promise));
        call("getPreliminaryRetargetingParameters", belriza::getPreliminaryRetargetingParameters);
        call("getRetargetingParameters", belriza::getRetargetingParameters);
        call("setCustomUserId(user-7)", promise -> belriza.setCustomUserId("user-7", promise));
        WritableNativeMap dimensions = new WritableNativeMap();
        dimensions.putString("level", "3");
        call("publishEvent(level_done)", promise -> belriza.publishEvent("level_done", dimensions, 12.5, "seconds", null, promise));
        call("forwardAdImpression(rewarded)", promise -> belriza.forwardAdImpression("rewarded", "unit-1", "network", "placement",
                "group", "segment", "campaign", "bundle", 0.02, "EUR", promise));
        // Prints the events the modules have sent to JS up to this point; events that arrive after
        // this loop are not shown.
        for (Map.Entry<String, Object> event : context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).events) {
            System.out.println("JS event " + event.getKey() + ": " + event.getValue());
        }
    }

    /**
     * Hands the method a promise that prints the outcome and opens a latch, then waits up to 10 s,
     * idling the main looper between 50 ms checks so results posted to the main thread can arrive.
     * A call that never settles does not fail the run: after the deadline, call returns without
     * printing anything for it.
     */
    private void call(String name, Consumer<Promise> method) throws InterruptedException {
        CountDownLatch settled = new CountDownLatch(1);
        method.accept(new Promise() {
            @Override
            public void resolve(Object value) {
                System.out.println(name + " resolved: " + value);
                settled.countDown();
            }

            @Override
            public void reject(String code, String message, Throwable throwable) {
                System.out.println(name + " rejected: " + code + " " + message);
                settled.countDown();
            }
        });
        long deadline = System.currentTimeMillis() + 10_000;
        while (!settled.await(50, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
