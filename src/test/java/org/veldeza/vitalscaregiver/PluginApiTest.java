/*
 * Checks the plugin actions that the web page calls through exec: createService, setBaseUrl,
 * authenticateUser, logoutUser and saveToken. They run against a MockWebServer, which hands out
 * the answers queued in answers. Each exec result is compared as a status word and a message, and
 * SharedPreferencesUtility reads back what each action stored. The file also checks how
 * TetherRemoteLogService maps HTTP outcomes to error codes, and that dates in request bodies are
 * written in UTC.
 */
package org.veldeza.vitalscaregiver;

import com.lorlerex.backgroundbeacontracker.ApiServiceWrapper;
import com.lorlerex.backgroundbeacontracker.SharedPreferencesUtility;
import com.lorlerex.backgroundbeacontracker.TetherRemoteLogService;
import com.lorlerex.backgroundbeacontracker.model.BeaconPlus;
import com.lorlerex.backgroundbeacontracker.model.Encounter;
import com.lorlerex.backgroundbeacontracker.model.TetherEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Date;
import java.util.TimeZone;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The web page's calls that set up and use the API client (jobs 2 to 6 and 15). */
public class PluginApiTest extends AppTestBase {

    private SharedPreferencesUtility settings() {
        return new SharedPreferencesUtility(host);
    }

    @Test
    public void createServiceStoresTheSettingsOrAsksForAllOfThem() {
        // Given only a url, createService refuses and stores nothing; both a url and a namespace
        // are needed.
        assertEquals("ERROR Make sure you have a url and namespace", exec("createService", "[\"" + server.url("/") + "\"]"));
        assertFalse(settings().exists());
        assertEquals("OK OK", createService(false));
        assertEquals(NAMESPACE, settings().getNamespace());
        // The false argument of createService leaves encounter reporting off in the stored
        // settings.
        assertFalse(settings().getEncounterReporting());
    }

    @Test
    public void setBaseUrlPointsTheApiAtTheNewServer() throws Exception {
        createService(true);
        String url = server.url("/v2/").toString();
        assertEquals("OK OK", exec("setBaseUrl", "[\"" + url + "\"]"));
        exec("logoutUser", "[]");
        // The logout path is resolved against the new base url, so the server sees
        // /v2/user/logout.
        assertEquals("/v2/user/logout", server.takeRequest().getPath());
    }

    @Test
    public void authenticateUserKeepsTheSessionCookieForLaterCalls() throws Exception {
        // Before createService there is no API client, so authentication fails at once with API
        // error.
        assertEquals("ERROR API error", exec("authenticateUser", "[\"a@b.org\",\"pw\"]"));
        createService(true);
        answers.add(new MockResponse().addHeader("Set-Cookie", "session=abc; Path=/").setBody("{\"_id\":\"1\",\"email\":\"a@b.org\"}"));
        assertEquals("OK OK", exec("authenticateUser", "[\"a@b.org\",\"pw\"]"));
        RecordedRequest login = server.takeRequest();
        // The login posts a form to the root of the base url, with the @ in the email
        // percent-encoded.
        assertEquals("POST / HTTP/1.1", login.getRequestLine());
        assertEquals("email=a%40b.org&password=pw", login.getBody().readUtf8());
        assertTrue(settings().getAuthenticated());

        // A new wrapper, as each service builds one, still sends the session cookie
        new ApiServiceWrapper(host).getApi().logout().execute();
        assertEquals("session=abc", server.takeRequest().getHeader("Cookie"));
    }

    @Test
    public void authenticateUserFailsOnAnErrorOrAnEmptyAnswer() {
        createService(true);
        // A 401 counts as a failed login, and so does a 200 with no body; the authenticated flag
        // stays off after both.
        answers.add(new MockResponse().setResponseCode(401));
        assertEquals("ERROR Login failed", exec("authenticateUser", "[\"a@b.org\",\"wrong\"]"));
        answers.add(new MockResponse().setResponseCode(200));
        assertEquals("ERROR Login failed", exec("authenticateUser", "[\"a@b.org\",\"pw\"]"));
        assertFalse(settings().getAuthenticated());
    }

    @Test
    public void logoutUserClearsTheLoginOnlyWhenTheServerAgrees() throws Exception {
        settings().setAuthenticated();
        assertEquals("OK OK", exec("logoutUser", "[]"));
        assertFalse("without an API client the logout is local", settings().getAuthenticated());

        createService(true);
        settings().setAuthenticated();
        // The server's 500 keeps the login flag set; the second call succeeds and clears it.
        answers.add(new MockResponse().setResponseCode(500));
        assertEquals("ERROR Logout failed", exec("logoutUser", "[]"));
        assertTrue(settings().getAuthenticated());
        assertEquals("OK OK", exec("logoutUser", "[]"));
        assertFalse(settings().getAuthenticated());
        // takeRequest gives the first recorded request, the failed one; both calls send this same
        // request line.
        assertEquals("GET /user/logout HTTP/1.1", server.takeRequest().getRequestLine());
    }

    @Test
    public void saveTokenIsSentAsTheAuthorizationHeader() throws Exception {
        createService(true);
        exec("logoutUser", "[]");
        // Before saveToken, requests carry no Authorization header; afterwards the token is sent
        // as it is, with no scheme in front.
        assertNull(server.takeRequest().getHeader("Authorization"));
        assertEquals("OK OK", exec("saveToken", "[\"token-1\"]"));
        exec("logoutUser", "[]");
        assertEquals("token-1", server.takeRequest().getHeader("Authorization"));
    }

    @Test
    public void unknownActionIsRefused() {
        // An unknown action makes exec return false, and the callback gets UNKNOWN OPERATION as a
        // JSON string, quotes included.
        assertFalse(AndroidHost.exec(plugin, "fly", "[]", result -> results.add(result.getMessage())));
        assertEquals("\"UNKNOWN OPERATION\"", results.get(0));
    }

    @Test
    public void tetherEventAnswersMapToTheirErrors() throws Exception {
        createService(true);
        List<String> outcomes = new ArrayList<>();
        TetherRemoteLogService.ResultCallback callback = new TetherRemoteLogService.ResultCallback() {
            @Override
            public void onSubmitted(BeaconPlus beaconPlus, TetherEvent tetherEvent) {
                outcomes.add("submitted");
            }

            @Override
            public void onError(BeaconPlus beaconPlus, TetherRemoteLogService.ErrorCode errorCode, String errorMessage) {
                outcomes.add(errorCode + " " + errorMessage);
            }
        };
        TetherRemoteLogService service = new TetherRemoteLogService(host);
        BeaconPlus ann = BeaconPlus.create(1, "Ann", "Lee", "P-1", "0123456789ab");
        // One answer is queued per post, giving 200, 401, 404 and 500 in turn; 300 ms of simulated
        // time lets each callback arrive before the next answer is queued.
        for (int code : new int[] {200, 401, 404, 500}) {
            answers.add(new MockResponse().setResponseCode(code));
            service.addTetherEncounter(ann, TetherRemoteLogService.TetherEventType.ALERT, callback);
            AndroidHost.runFor(300);
        }
        // With the server shut down, the fifth post can't connect, and that gives
        // ENCOUNTER_SERVICE_ERROR.
        server.shutdown();
        service.addTetherEncounter(ann, TetherRemoteLogService.TetherEventType.ALERT, callback);
        AndroidHost.runFor(500);
        assertEquals("submitted", outcomes.get(0));
        // A 401 comes with a null message, a 404 with a fixed text, and a 500 with a message that
        // starts with the code.
        assertEquals("REMOTE_SERVICE_ERROR_UNAUTHORIZED null", outcomes.get(1));
        assertEquals("BEACON_NOT_FOUND 404 Error", outcomes.get(2));
        assertTrue(outcomes.get(3), outcomes.get(3).startsWith("REMOTE_SERVICE_ERROR_GENERAL 500:"));
        assertTrue(outcomes.get(4), outcomes.get(4).startsWith("ENCOUNTER_SERVICE_ERROR "));
    }

    @Test
    public void datesInBodiesAreUtcWhateverTheTimeZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Tokyo is nine hours ahead of UTC, so Date(0) written in local time would read 09:00. The
        // expected 00:00:00.000Z shows that the body is written in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            createService(true);
            new ApiServiceWrapper(host).getApi().submitEncounter("ns", "in", new Encounter(new Date(0), 0, 0, -60, "Ingress", null)).execute();
            assertTrue(server.takeRequest().getBody().readUtf8().startsWith("{\"time\":\"1970-01-01T00:00:00.000Z\""));
        } finally {
            // Restoring the default zone in finally keeps the other tests' time zone unchanged,
            // even when this test fails.
            TimeZone.setDefault(zone);
        }
    }
}
