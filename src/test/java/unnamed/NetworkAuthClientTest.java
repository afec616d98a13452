/*
 * Runs NetworkAuthClient against a local MockWebServer under Robolectric, with AuthPreferences
 * holding a bearer access token and a bearer refresh token before each test. A failure counts as
 * recorded when Robolectric's log has an entry under the crash-reporting helper's tag whose
 * throwable message contains the expected text. The tests fix when postRequest returns true and
 * which failures it records. They also fix how refreshToken builds its request and stores the
 * tokens it gets back, and that appsFlyerId sends the id with the access token after a delay.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import io.invertase.firebase.crashlytics.ReactNativeFirebaseCrashlyticsNativeHelper;

import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NetworkAuthClientTest {
    private final MockWebServer server = new MockWebServer();
    private final NetworkAuthClient client = new NetworkAuthClient();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server.start();
        // server.url("") ends in "/", and the regex strips it, so the client's paths, which start
        // with "/", join the base without a double slash.
        NetworkAuthClient.setApiUrl(server.url("").toString().replaceAll("/$", ""));
        AuthPreferences.INSTANCE.setValue(context, "token", "Bearer access");
        AuthPreferences.INSTANCE.setValue(context, "refresh_token", "Bearer refresh");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * The log builds up over a test, so a later call still sees entries from earlier requests in
     * the same test.
     */
    private static boolean recorded(String message) {
        return ShadowLog.getLogsForTag(ReactNativeFirebaseCrashlyticsNativeHelper.TAG).stream()
                .anyMatch(item -> item.throwable.getMessage().contains(message));
    }

    @Test
    public void postRequestIsTrueOnlyFor2xxAndRecordsFailuresButAuthErrors() throws Exception {
        String url = server.url("/post").toString();
        // Responses are served in queue order: an empty 200, a 500 with body "down", then a 401
        // with body "who", one for each call that reaches the server.
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse().setResponseCode(500).setBody("down"));
        server.enqueue(new MockResponse().setResponseCode(401).setBody("who"));
        assertTrue(client.postRequest(url, Headers.of(), RequestBody.create(null, "x")));
        assertFalse(client.postRequest(url, Headers.of(), null));
        assertTrue(recorded("code: 500 body: down"));
        assertFalse(client.postRequest(url, Headers.of(), null));
        // The 401 returns false like the 500, but nothing is recorded for it.
        assertFalse(recorded("code: 401"));
        assertFalse(client.postRequest("not a url", Headers.of(), null));
        // Only three requests arrived, so the malformed URL failed before anything was sent.
        assertEquals(3, server.getRequestCount());
        server.shutdown();
        // With the server shut down the connection fails, and that failure is recorded under a
        // different message.
        assertFalse(client.postRequest(url, Headers.of(), null));
        assertTrue(recorded("Network request unsuccessful"));
    }

    @Test
    public void refreshTokenPostsWithRefreshTokenAndSavesNewBearerTokens() throws Exception {
        // The response carries the bare tokens; lines below show they are stored with a "Bearer "
        // prefix.
        server.enqueue(new MockResponse().setBody("{\"refreshToken\": \"r2\", \"accessToken\": \"a2\"}"));
        assertTrue(client.refreshToken(context));
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/auth/v1/refresh-token", request.getPath());
        // The stored refresh token goes out exactly as saved, prefix included, rather than the
        // access token.
        assertEquals("Bearer refresh", request.getHeader("Authorization"));
        assertEquals(java.util.Locale.getDefault().getLanguage(), request.getHeader("X-Locale"));
        assertEquals("510", request.getHeader("X-App-Version"));
        // The refresh is a POST with an empty body.
        assertEquals(0, request.getBodySize());
        assertEquals("Bearer r2", AuthPreferences.INSTANCE.getValue(context, "refresh_token", null));
        assertEquals("Bearer a2", AuthPreferences.INSTANCE.getValue(context, "token", null));

        server.enqueue(new MockResponse().setBody("not json"));
        // The request itself succeeded, so the call returns true even though the JSON cannot be
        // read; the error is recorded and the saved token keeps its earlier value.
        assertTrue(client.postAndSaveTokens(server.url("/t").toString(), Headers.of(), null, context));
        assertTrue(recorded("Error while reading auth tokens"));
        assertEquals("Bearer a2", AuthPreferences.INSTANCE.getValue(context, "token", null));
    }

    @Test
    public void appsFlyerIdIsPostedWithTheAccessTokenAfter30Seconds() throws Exception {
        server.enqueue(new MockResponse());
        client.appsFlyerId(context, "af-1");
        // Waits up to 45 seconds to cover the delayed send.
        RecordedRequest request = server.takeRequest(45, TimeUnit.SECONDS);
        assertEquals("/notifications/v1/appsflyer-id", request.getPath());
        // Exactly one Authorization header, so the access token is not added twice.
        assertEquals(1, request.getHeaders().values("Authorization").size());
        assertEquals("Bearer access", request.getHeader("Authorization"));
        assertEquals("{\"id\":\"af-1\"}", request.getBody().readUtf8());
    }
}
