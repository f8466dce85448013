package com.garlatra.generic.iptvclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** AccountInfo's parsing and error mapping, and StaticDataHolder's rules for the accounts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestIPTVPlayer.class)
public class AccountInfoTest {
    private HttpServer mServer;
    private int mStatus;
    private String mBody;

    @Before
    public void startServer() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        mServer.createContext("/", exchange -> {
            byte[] body = mBody.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(mStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    private static AccountInfo fetch(String login, String password, String apiURL) {
        AccountInfo[] ready = new AccountInfo[1];
        new AccountInfo(login, password, apiURL, RuntimeEnvironment.getApplication(), info -> ready[0] = info);
        TestIPTVPlayer.idleUntil(() -> ready[0] != null);
        return ready[0];
    }

    private AccountInfo answer(int status, String body) {
        mStatus = status;
        mBody = body;
        return fetch("u1", "p1", "http://localhost:" + mServer.getAddress().getPort() + "/");
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void answerFillsAccountWithItsEmbeddedErrorAndWarning() throws Exception {
        AccountInfo info = answer(200, "[{\"uid\":\"u1\",\"full_name\":\"Ann Lee\",\"status\":\"active\","
                + "\"created\":\"2024-01-31\",\"paid_till\":\"2024-12-31\",\"email\":\"e\",\"phone\":\"p\",\"city\":\"c\","
                + "\"lang\":\"en\",\"tariff_id_max\":3,\"channels_count\":7,\"tariffs\":\"t\",\"monthly_fee\":1.5,"
                + "\"tech_support\":\"ts\",\"provider\":\"pr\",\"logo_small\":\"ls\",\"logo_large\":\"ll\",\"website_url\":\"w\","
                + "\"error_message\":\"{\\\"message\\\":\\\"Blocked\\\"}\",\"warning\":\"Pay\"}]");

        assertEquals("Ann Lee", info.getFullName());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-12-31"), info.getPaidTill());
        assertEquals(7, info.getChannelsCount());
        assertEquals(1.5, info.getMonthlyFee(), 0);
        assertEquals("Blocked", info.getErrorMessage());
        assertEquals("Pay", info.getWarning());
        assertTrue(info.getRetrievedDate() != null);
    }

    @Test
    public void missingFieldIsAParseFailure() {
        AccountInfo info = answer(200, "[{\"uid\":\"u2\",\"full_name\":\"Ann Lee\"}]");

        assertEquals("u2", info.getUid());
        assertEquals("Ann Lee", info.getFullName());
        assertEquals("accountInfo: JSON parsing failed2", info.getErrorMessage());
    }

    @Test
    public void errorsMapToTheirMessagesAndKeepTheLogin() {
        assertEquals("Nope", answer(401, "{\"message\":\"Nope\",\"http_code\":401,\"code\":\"auth\"}").getErrorMessage());
        assertEquals(text(R.string.error_server_side), answer(500, "{}").getErrorMessage());
        assertEquals(text(R.string.error_parse_reply), answer(200, "not json").getErrorMessage());
        mServer.stop(0);
        AccountInfo offline = answer(200, "[]");
        assertEquals(text(R.string.error_network_timeout), offline.getErrorMessage());
        assertEquals("u1", offline.getUid());
        assertEquals("p1", offline.getPassword());
    }

    @Test
    public void serverErrorTextIsTheMessageOrEmpty() {
        assertEquals("Nope", StaticDataHolder.getServerErrorText(error("{\"message\":\"Nope\"}")));
        assertEquals("", StaticDataHolder.getServerErrorText(error("{\"code\":\"auth\"}")));
        assertEquals("", StaticDataHolder.getServerErrorText(error("<html>")));
    }

    private static VolleyError error(String body) {
        return new VolleyError(new NetworkResponse(401, body.getBytes(StandardCharsets.UTF_8),
                Collections.<String, String>emptyMap(), false));
    }

    @Test
    public void onlyALaterAccountReplacesTheCurrentOneButEachWarns() throws Exception {
        TestIPTVPlayer.idleUntil(StaticDataHolder::isAdapterReady);
        String api = StaticDataHolder.getApiURL();
        AccountInfo viewer = fetch("viewer", "secret", api);
        Thread.sleep(5);
        AccountInfo guest = fetch("guest", "guest", api);

        StaticDataHolder.setCurrentAccountInfo(guest);
        assertEquals(guest, StaticDataHolder.getCurrentAccountInfo());
        StaticDataHolder.setCurrentAccountInfo(viewer);
        assertEquals(guest, StaticDataHolder.getCurrentAccountInfo());
        assertTrue(StaticDataHolder.isGuest);
        assertEquals(viewer.getWarning(), ShadowToast.getTextOfLatestToast());

        Thread.sleep(5);
        AccountInfo later = fetch("viewer", "secret", api);
        StaticDataHolder.setCurrentAccountInfo(later);
        assertEquals(later, StaticDataHolder.getCurrentAccountInfo());
        assertFalse(StaticDataHolder.isGuest);
        assertEquals("viewer", RuntimeEnvironment.getApplication()
                .getSharedPreferences(StaticDataHolder.PREF_ACCOUNT, Context.MODE_PRIVATE)
                .getString(StaticDataHolder.PREF_ACCOUNT_UID, ""));
        assertFalse("channels reload", StaticDataHolder.isAdapterReady());
    }
}
