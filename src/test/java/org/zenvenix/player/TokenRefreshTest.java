package org.zenvenix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenvenix.player.feature.applications.PlayerApplicationRepository;
import org.zenvenix.player.restapi.model.AllApplicationApiResponse;
import org.zenvenix.player.restapi.model.ApplicationData;
import org.zenvenix.player.restapi.model.ApplicationRequestData;
import org.zenvenix.player.restapi.model.LogInBody;
import org.zenvenix.player.restapi.model.LogInResponse;
import org.zenvenix.player.restapi.model.User;
import org.zenvenix.player.util.AppSessionManager;
import org.zenvenix.stub.StandInServer;

import java.util.List;

import app.api.ApiRepository;
import player.sdk.core.callback.applications.ApplicationResponseCallback;

/** J15: the API client's interceptor answers a 401 by its code, seen through a repository call. */
@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest {
    private AppSessionManager session;
    private String outcome;

    @Before
    public void setUp() throws Exception {
        session = LoginTest.startSdk();
    }

    /** Loads the application list through the repository; the outcome names what came back. */
    private String loadApplications() {
        outcome = null;
        PlayerApplicationRepository repository = new PlayerApplicationRepository(RuntimeEnvironment.getApplication());
        repository.setApplicationResponseInterface(new ApplicationResponseCallback() {
            @Override
            public void onApplicationsLoaded(List<ApplicationData> applications) {
                outcome = applications.size() + " apps";
            }

            @Override
            public void onError(String message) {
                outcome = message;
            }

            @Override
            public void onSessionExpired() {
                outcome = "expired";
            }
        });
        repository.loadApplications(new ApplicationRequestData("1042", 10, 0, "android"));
        assertTrue(StandIn.waitFor(() -> outcome != null));
        return outcome;
    }

    @Test
    public void expiredAccessTokenIsRefreshedStoredAndRetried() {
        User before = session.getUser();
        StandInServer.expireAccessTokens();

        assertEquals("2 apps", loadApplications());
        User after = session.getUser();
        assertNotEquals(before.getAccesstoken(), after.getAccesstoken());
        assertNotEquals(before.getRefreshtoken(), after.getRefreshtoken());
        assertEquals(after.getAccesstoken(), ApiRepository.dataStore.getAccessToken());

        // the stored refresh token is the new one: the server dropped the old pair
        StandInServer.expireAccessTokens();
        assertEquals("2 apps", loadApplications());
        assertNotEquals(after.getRefreshtoken(), session.getUser().getRefreshtoken());
    }

    @Test
    public void concurrentExpiredCallsShareOneRefresh() {
        ApiRepository repository = ApiRepository.getInstance(RuntimeEnvironment.getApplication());
        ApplicationRequestData request = new ApplicationRequestData("1042", 10, 0, "android");
        // a few rounds: the first, run cold, rarely overlaps
        for (int round = 0; round < 3; round++) {
            StandInServer.expireAccessTokens();
            AllApplicationApiResponse[] replies = new AllApplicationApiResponse[2];
            repository.getApplications(request).subscribe(r -> replies[0] = r, e -> { });
            repository.getApplications(request).subscribe(r -> replies[1] = r, e -> { });
            assertTrue(StandIn.waitFor(() -> replies[0] != null && replies[1] != null));
            assertFalse(replies[0].getError() || replies[1].getError());
        }
    }

    @Test
    public void expiredTokenWithNoStoredUserGivesThe401() {
        // the refresh finds no user to take a refresh token from: the 1007 reply comes back
        session.saveUser(null);
        StandInServer.expireAccessTokens();
        assertEquals("expired", loadApplications());
    }

    @Test
    public void otherCodesRetryWithStoredTokensOrPassUntouched() {
        // another 401 (a refused password) reaches the caller as sent, and no token changes
        User stored = session.getUser();
        LogInBody body = new LogInBody();
        body.email_id = "ada@acme.example";
        body.password = "wrong-password";
        LogInResponse[] refused = new LogInResponse[1];
        ApiRepository.getInstance(RuntimeEnvironment.getApplication()).logInAlternate(body).subscribe(r -> refused[0] = r, e -> { });
        assertTrue(StandIn.waitFor(() -> refused[0] != null));
        assertEquals(1002, refused[0].code);
        assertEquals("Invalid email or password", refused[0].message[0]);
        assertEquals(stored.getRefreshtoken(), session.getUser().getRefreshtoken());

        // 1003: an unknown access token is replaced by the stored one and the call retried
        ApiRepository.dataStore.setAccessToken("not-a-token");
        assertEquals("2 apps", loadApplications());
        assertEquals(stored.getAccesstoken(), ApiRepository.dataStore.getAccessToken());

        // 1003 again after the retry: the second 401 comes back as it is
        stored.setAccesstoken("also-not-a-token");
        session.saveUser(stored);
        ApiRepository.dataStore.setAccessToken("not-a-token");
        assertEquals("Access token missing or invalid", loadApplications());
    }
}
