/*
 * Checks how the app withdraws its push token on the server. The "fcm" preferences hold the owner
 * session and the used, deleting and clear flags. PullJob.syncOnce and PushRegistrationHelper send
 * to the token endpoint, and the stub push server counts those requests and stores tokens per
 * device id. Counts are totals since reset, so each retry() assertion compares a running total.
 */
package ru.fendafen.app;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import app.update.PushRegistrationHelper;
import java.io.IOException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    static final String TOKEN = "/api/v1/push/app/token";
    StubServers servers;
    Context ctx;
    SharedPreferences fcm;

    @Before
    public void setUp() {
        servers = StubServers.start();
        servers.reset();
        ctx = RuntimeEnvironment.getApplication();
        fcm = ctx.getSharedPreferences("fcm", 0);
    }

    void login(String token) {
        CookieManager.getInstance().setCookie("https://portal.example/", "access_token=" + token);
    }

    /**
     * Passes null for both objects and false, then returns the total token requests so far, so a
     * retry that sends nothing leaves the count unchanged.
     */
    int retry() {
        PushRegistrationHelper.retryPendingRegistration(ctx, null, null, false);
        return servers.push.requests(TOKEN);
    }

    /**
     * Every checked state expects used to be false once a sync or retry has run.
     */
    void state(String owner, boolean deleting, boolean clear) {
        assertEquals(owner, fcm.getString("owner", null));
        assertFalse(fcm.getBoolean("used", true));
        assertEquals(deleting, fcm.getBoolean("deleting", false));
        assertEquals(clear, fcm.getBoolean("clear", false));
    }

    @Test
    public void syncUnregistersTheUsedTokenOnce() throws Exception {
        login(servers.push.login("s1"));
        fcm.edit().putString("owner", "s1").putBoolean("used", true).commit();
        // With a used token owned by s1, one sync makes one pull and one token request carrying
        // the device id and a null token, and the server stores null for that device.
        assertTrue(PullJob.syncOnce(ctx, () -> true));
        assertEquals(1, servers.push.requests("/api/v1/push/app"));
        JSONObject body = servers.push.bodies(TOKEN).get(0);
        assertEquals(1, servers.push.requests(TOKEN));
        assertEquals(PullJob.getDeviceId(ctx), body.getString("device"));
        assertTrue(body.isNull("token"));
        assertEquals(JSONObject.NULL, servers.push.tokens().get(PullJob.getDeviceId(ctx)));
        state("s1", true, true);
    }

    @Test
    public void unregisteringFollowsTheAccountAndTheAnswer() throws Exception {
        login(servers.push.login("s1"));
        // With nothing pending, a retry sends nothing.
        assertEquals(0, retry());
        fcm.edit().putString("owner", "s1").putBoolean("used", true).commit();
        servers.push.setPushOff(true);
        PushRegistrationHelper helper = new PushRegistrationHelper(ctx, 0);
        // The server's push-off refusal comes back as -503.
        assertEquals(-503, helper.sendToken("s1", null));
        // While the server refuses, each retry sends again and clear stays false.
        assertEquals(2, retry());
        assertEquals(3, retry());
        state("s1", true, false);
        servers.push.setPushOff(false);
        // Once the server accepts, the next retry sends and the one after sends nothing.
        assertEquals(4, retry());
        assertEquals(4, retry());
        login(servers.push.login("s2"));
        // Logging in as s2 moves the owner to s2 and sends one more request.
        assertEquals(5, retry());
        state("s2", true, true);
        // a token the site does not accept: 401 also ends the undoing
        login(servers.push.login("s3").replaceFirst("[^.]+$", "forged"));
        assertEquals(6, retry());
        assertEquals(6, retry());
        state("s3", true, true);
        // With s3 logged in, sending for s1 throws IOException. With no cookies, sending for s3
        // throws as well, and the retry after that sends nothing.
        assertThrows(IOException.class, () -> helper.sendToken("s1", null));
        CookieManager.getInstance().removeAllCookies(null);
        assertThrows(IOException.class, () -> helper.sendToken("s3", null));
        assertEquals(6, retry());
        state("", true, false);
    }
}
