package com.meltevia.taptip;

import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.meltevia.taptip.util.PrefsUtils;
import com.meltevia.taptip.util.RsaUtils;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import server.TapTipServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: one server stand-in per test JVM, the app pointed at it through the
 * taptip.server setting, and a way to have a registered, signed-in user ready.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static TapTipServer server;
    private static int users;

    @BeforeClass
    public static void startServer() {
        if (server == null) {
            server = new TapTipServer(0);
            server.start();
            System.setProperty("taptip.server", server.baseUrl());
        }
    }

    /** xUtils keeps the first Application it is given (x.Ext.init), but each test has a new one. */
    @Before
    public void useThisTestsApplicationInXutils() throws Exception {
        java.lang.reflect.Field app = org.xutils.x.Ext.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, RuntimeEnvironment.getApplication());
    }

    /**
     * Lets the replies still on their way reach this test's app: one that arrived in the next test
     * would act there (a late USER_INVALID would clear that test's login).
     */
    @After
    public void drainReplies() throws Exception {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Something a test does, which may throw. */
    protected interface Step {
        void run() throws Exception;
    }

    /**
     * Runs step while nothing answers on the server stand-in's port, as on a lost network; then a
     * new, empty stand-in answers there again.
     */
    protected static void withServerDown(Step step) throws Exception {
        int port = server.port();
        server.stop();
        try {
            step.run();
        } finally {
            server = new TapTipServer(port);
            server.start();
        }
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Posts a form to the server stand-in as the app's client does, and returns the reply. */
    protected static JSONObject call(String path, String... keysAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        return JSON.parseObject(body.toString("UTF-8"));
    }

    /** The password as the app sends it: RSA with the server's public key, then Base64. */
    protected static String[] encrypt(String password) throws Exception {
        JSONObject key = call("common/public_key.co").getJSONObject("data");
        byte[] secret = RsaUtils.encrypt(password,
                RsaUtils.buildPublicKey(key.getString("modulus"), key.getString("exponent")));
        return new String[]{key.getString("uuid"), new String(Base64.encodeBase64(secret))};
    }

    /** Registers a new user with the phone captcha (country 1) and returns the server's user JSON. */
    protected static JSONObject register(String phone, String password) throws Exception {
        call("common/captcha/phone.co", "phone", phone, "countryId", "1", "type", "REGISTER");
        String[] secret = encrypt(password);
        return call("common/register.co", "captcha", TapTipServer.captchaFor(phone), "uuid", secret[0],
                "phone", phone, "countryId", "1", "isInternal", "1", "password", secret[1])
                .getJSONObject("data");
    }

    /** A new phone number for each call, so that tests sharing the server never collide. */
    protected static String newPhone() {
        return "1380000" + String.format("%04d", ++users);
    }

    /** Stores a session in the app's preferences as a login does. */
    protected static void storeSession(JSONObject user) {
        PrefsUtils.putString(app(), "userId", user.getString("id"));
        PrefsUtils.putString(app(), "ticket", user.getString("ticket"));
    }
}
