/*
 * Walks sign-in, sign-up and password reset screen by screen under Robolectric: each screen is
 * built from the intent the previous one started, driven by clicks and typed text, and the outcome
 * is checked in the preferences, the xUtils database and the server's user/info reply. show
 * records every controller in screens so closeScreens tears them down after each test. started
 * drains the application's queue of started activities until the wanted screen appears, dropping
 * the others. await idles the main looper and polls for up to ten seconds so network work can
 * finish and its posted results run. Setup that is not under test, such as registering, completing
 * a profile or storing the config, goes straight to the server through call.
 */
package com.meltevia.taptip;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.meltevia.taptip.activities.App;
import com.meltevia.taptip.activities.CountrySelectorActivity;
import com.meltevia.taptip.activities.IntentionCityActivity;
import com.meltevia.taptip.activities.IntentionCountryActivity;
import com.meltevia.taptip.activities.LoginActivity;
import com.meltevia.taptip.activities.MainActivity;
import com.meltevia.taptip.activities.OldLoginActivity;
import com.meltevia.taptip.activities.RegActivity;
import com.meltevia.taptip.activities.RegStep2Activity;
import com.meltevia.taptip.activities.TapTipIntroNew;
import com.meltevia.taptip.domain.User;
import com.meltevia.taptip.util.DbHelper;
import com.meltevia.taptip.util.PrefsUtils;
import com.meltevia.taptip.v2.actvities.ForgotPasswordActivity;
import com.meltevia.taptip.wxapi.WXEntryActivity;
import com.yalantis.ucrop.UCrop;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.xutils.x;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.TapTipServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1-6: launch, phone / email / WeChat sign-in, sign-up with the profile step, forgotten
 * password; each driven through the screens against the server stand-in.
 */
public class SignInJobsTest extends AppTestBase {

    private final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * Launch stores the config, shows the go button on the third slide, opens login with +86, and
     * a second launch goes straight to login.
     */
    @Test
    public void launchFetchesConfigShowsSlidesOnceThenLogin() throws Exception {
        assertTrue(app() instanceof App);
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        TapTipIntroNew intro = show(TapTipIntroNew.class, launch);
        // The config file at App.configPath appears only once the launch has fetched and saved it.
        await("config stored", () -> new File(App.configPath).exists());
        View go = intro.findViewById(R.id.ib_go);
        ((ViewPager) intro.findViewById(R.id.viewpager)).setCurrentItem(2);
        assertEquals(View.VISIBLE, go.getVisibility());
        go.performClick();
        LoginActivity login = show(LoginActivity.class, started(LoginActivity.class));
        assertEquals("+86", text(login, R.id.textAreaCode));
        // The intro is launched again; started times out unless it goes to login without the
        // slides.
        show(TapTipIntroNew.class, launch);
        assertNotNull("second launch skips the slides", started(LoginActivity.class));
    }

    @Test
    public void phoneLoginWithCountryPickerOpensMain() throws Exception {
        String phone = newPhone();
        // Registered under country "2" and completed, so sign-in goes to the main screen and not
        // the profile step.
        JSONObject user = complete(registerIn("2", phone, "secret1"));
        LoginActivity login = loginScreen();
        // Row 1 of the country list gives the +44 checked next.
        pickCountry(login, R.id.btnLocation, 1);
        assertEquals("+44", text(login, R.id.textAreaCode));
        signIn(login, phone, "secret1");
        started(MainActivity.class);
        assertSession(user.getString("id"));
    }

    @Test
    public void emailLoginOpensMain() throws Exception {
        JSONObject user = complete(register(newPhone(), "secret1"));
        // The email is attached on the server so the email login can find the account.
        call("user/edit.co", "ticket", user.getString("ticket"), "email", "ann@example.com");
        // login_layout_olduser opens the email login screen.
        click(loginScreen(), R.id.login_layout_olduser);
        OldLoginActivity old = show(OldLoginActivity.class, started(OldLoginActivity.class));
        type(old, R.id.editAccount, "ann@example.com");
        type(old, R.id.editPassword, "secret1");
        click(old, R.id.btnLogin);
        started(MainActivity.class);
        assertSession(user.getString("id"));
    }

    @Test
    public void emailLoginWithIncompleteProfileGoesToProfileStepThenMain() throws Exception {
        JSONObject user = register(newPhone(), "secret1");
        call("user/edit.co", "ticket", user.getString("ticket"), "email", "cat@example.com");
        click(loginScreen(), R.id.login_layout_olduser);
        screens.get(screens.size() - 1).pause(); // the phone login screen goes behind, off the EventBus
        OldLoginActivity old = show(OldLoginActivity.class, started(OldLoginActivity.class));
        type(old, R.id.editAccount, "cat@example.com");
        type(old, R.id.editPassword, "secret1");
        click(old, R.id.btnLogin);
        // The profile has no nickname, so a successful email login leads to the profile step.
        RegStep2Activity step2 = show(RegStep2Activity.class, started(RegStep2Activity.class));
        type(step2, R.id.reg2_nickname, "Cat");
        click(step2, R.id.reg2_btnNext);
        pickCity(show(IntentionCountryActivity.class, started(IntentionCountryActivity.class)));
        started(MainActivity.class);
        assertSession(user.getString("id"));
        // The nickname typed in the profile step reached the server.
        assertEquals("Cat", info(user.getString("id")).getString("nickName"));
    }

    /**
     * WeChat first sign-in goes through the country step; a second sign-in with the same account
     * goes straight to main.
     */
    @Test
    public void wechatNewUserPicksCountryThenSignsInDirectly() throws Exception {
        click(loginScreen(), R.id.btnLoginByWeixin);
        show(WXEntryActivity.class, started(WXEntryActivity.class));
        IntentionCountryActivity country = show(IntentionCountryActivity.class, started(IntentionCountryActivity.class));
        pickCity(country);
        started(MainActivity.class);
        // The id the WeChat sign-in stored; an empty string if none was stored.
        String id = PrefsUtils.getPreferences(app()).getString("userId", "");
        JSONObject stored = info(id);
        // These values come from the first country and city rows pickCity chooses.
        assertEquals("英国", stored.getString("inCountry"));
        assertEquals("伦敦", stored.getString("inCity"));
        // A session that ends through requestSimple/requestWithTag clears only the preferences,
        // so the next WeChat sign-in finds its user row already stored.
        PrefsUtils.clearPreferences(app());
        // The second sign-in must land on main with the same id, with no country step between.
        click(loginScreen(), R.id.btnLoginByWeixin);
        show(WXEntryActivity.class, started(WXEntryActivity.class));
        started(MainActivity.class);
        assertSession(id);
    }

    /**
     * Full sign-up: SMS code, password, profile with avatar, then country and city; every field is
     * checked on the server.
     */
    @Test
    public void signUpWithSmsCodeThenProfileCountryAndCity() throws Exception {
        String phone = newPhone();
        click(loginScreen(), R.id.butReg);
        RegActivity reg = show(RegActivity.class, started(RegActivity.class));
        pickCountry(reg, R.id.reg_btnLocation, 1);
        type(reg, R.id.reg_phone, phone);
        click(reg, R.id.reg_btnGetSmsCode);
        // The server records a code for the phone once the app has requested it.
        await("sms code", () -> TapTipServer.captchaFor(phone) != null);
        type(reg, R.id.reg_code, TapTipServer.captchaFor(phone));
        type(reg, R.id.reg_password, "secret1");
        click(reg, R.id.reg_btnSubmit);
        RegStep2Activity step2 = show(RegStep2Activity.class, started(RegStep2Activity.class));
        type(step2, R.id.reg2_nickname, "Bea");
        ((RadioButton) step2.findViewById(R.id.reg2_female)).setChecked(true);
        // The crop result is handed in directly with an 8x8 PNG; the toast awaited next confirms
        // the avatar upload.
        step2.onActivityResult(UCrop.REQUEST_CROP, Activity.RESULT_OK,
                new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(croppedImage())));
        await("avatar uploaded", () -> "上传成功!".equals(ShadowToast.getTextOfLatestToast()));
        click(step2, R.id.reg2_btnNext);
        pickCity(show(IntentionCountryActivity.class, started(IntentionCountryActivity.class)));
        started(MainActivity.class);
        JSONObject stored = info(PrefsUtils.getPreferences(app()).getString("userId", ""));
        assertEquals(phone, stored.getString("viewPhone"));
        assertEquals("Bea", stored.getString("nickName"));
        // With the female button checked the stored sex is false.
        assertFalse(stored.getBooleanValue("sex"));
        assertTrue(stored.getString("avatar").startsWith("avatar/"));
        assertEquals("英国", stored.getString("inCountry"));
        assertEquals("伦敦", stored.getString("inCity"));
    }

    /** The country step re-created while its city screen is open (a rotation) still takes the city. */
    @Test
    public void countryStepTakesTheCityAfterARestart() throws Exception {
        // Prepares the state sign-up leaves: the user row in the database, the session, and the
        // config file read from the server.
        JSONObject user = register(newPhone(), "secret1");
        DbHelper.saveUser(new Gson().fromJson(user.toJSONString(), User.class)); // signed up, as RegActivity leaves it
        storeSession(user);
        try (FileWriter config = new FileWriter(App.configPath)) {
            config.write(call("common/config.co").getString("data"));
        }
        // Both controllers below use this same intent so the recreated screen starts as the first
        // one did.
        Intent intent = new Intent(app(), IntentionCountryActivity.class).putExtra("nickname", "Dan").putExtra("sex", "1");
        ActivityController<IntentionCountryActivity> before = Robolectric.buildActivity(IntentionCountryActivity.class, intent);
        screens.add(before);
        // Picking the first country starts the city screen, whose request intent is kept for the
        // result.
        pickRow(before.setup().get(), R.id.countryList, 0);
        Intent request = started(IntentionCityActivity.class);
        IntentionCityActivity city = show(IntentionCityActivity.class, request);
        pickRow(city, R.id.cityList, 0);

        Bundle state = new Bundle();
        // Saves state, then tears the first instance down as a rotation would.
        before.pause().saveInstanceState(state).stop().destroy();
        // The new instance is created from the saved bundle, with restoreInstanceState between
        // start and postCreate as the framework orders it.
        ActivityController<IntentionCountryActivity> after = Robolectric.buildActivity(IntentionCountryActivity.class, intent)
                .create(state).start().restoreInstanceState(state).postCreate(state);
        screens.add(after);
        // The city result reaches the new instance, which knows of the pending request only
        // through the restored state.
        shadowOf(after.get()).receiveResult(request, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
        // Resumed after the result, matching the framework's delivery of results before onResume.
        after.resume().visible();
        click(after.get(), R.id.intentionBottomBtn);
        started(MainActivity.class);
        assertEquals("伦敦", info(user.getString("id")).getString("inCity"));
    }

    /** The user handed to the country step keeps its school and WeChat ids through a parcel. */
    @Test
    public void userKeepsItsSchoolAndWechatIdsThroughAParcel() {
        User user = new Gson().fromJson("{\"id\":7,\"schoolId\":20101,\"wechatUnionid\":\"wx-7\",\"nickName\":\"Ann\"}",
                User.class);
        Parcel parcel = Parcel.obtain();
        user.writeToParcel(parcel, 0);
        // The parcel is rewound before reading; otherwise the read would start at the end of what
        // was written.
        parcel.setDataPosition(0);
        User back = User.CREATOR.createFromParcel(parcel);
        assertEquals(Integer.valueOf(20101), back.getSchoolId());
        assertEquals("wx-7", back.getWechatUnionid());
        assertEquals("Ann", back.getNickName());
    }

    /**
     * Valid credentials but no nickname: sign-in stores the session and opens the profile step,
     * which must stay open.
     */
    @Test
    public void loginWithIncompleteProfileGoesToProfileStep() throws Exception {
        String phone = newPhone();
        JSONObject user = register(phone, "secret1");
        signIn(loginScreen(), phone, "secret1");
        RegStep2Activity step2 = show(RegStep2Activity.class, started(RegStep2Activity.class));
        assertSession(user.getString("id"));
        assertFalse("the session check keeps the new user", step2.isFinishing());
    }

    @Test
    public void forgotPasswordResetsWithSmsCodeThenNewPasswordSignsIn() throws Exception {
        String phone = newPhone();
        JSONObject user = complete(register(phone, "secret1"));
        // The code left over from registration; the wait below needs a new one to differ from it.
        String oldCode = TapTipServer.captchaFor(phone);
        click(loginScreen(), R.id.btnForgotPwd);
        ForgotPasswordActivity reset = show(ForgotPasswordActivity.class, started(ForgotPasswordActivity.class));
        pickCountry(reset, R.id.fp_BtnLocation, 0);
        type(reset, R.id.fp_phone, phone);
        click(reset, R.id.btnGetSmsCode);
        await("sms code", () -> !TapTipServer.captchaFor(phone).equals(oldCode));
        type(reset, R.id.fp_password, "secret2");
        // A code that surely differs from the real one: 111111 when the real code is 000000,
        // otherwise 000000.
        type(reset, R.id.fp_code, TapTipServer.captchaFor(phone).equals("000000") ? "111111" : "000000");
        click(reset, R.id.fp_btnReset);
        await("refused", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the app has started no screen.
        assertNull("a refused reset stays here", shadowOf((Application) app()).getNextStartedActivity());
        // The real code is accepted, and the reset returns to the login screen where the new
        // password works.
        type(reset, R.id.fp_code, TapTipServer.captchaFor(phone));
        click(reset, R.id.fp_btnReset);
        LoginActivity login = show(LoginActivity.class, started(LoginActivity.class));
        signIn(login, phone, "secret2");
        started(MainActivity.class);
        assertSession(user.getString("id"));
    }

    /**
     * An empty phone is refused locally with a toast and the button stays enabled; a wrong
     * password is refused by the server.
     */
    @Test
    public void loginRefusesAnEmptyFieldAndAWrongPassword() throws Exception {
        String phone = newPhone();
        complete(register(phone, "secret1"));
        LoginActivity login = loginScreen();
        signIn(login, "", "secret1");
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        signIn(login, phone, "wrong");
        await("refused", () -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // After the server's refusal the button is enabled again and the loading layer gone, so
        // the user can retry.
        await("button back", () -> login.findViewById(R.id.btnLogin).isEnabled()
                && login.findViewById(R.id.loadingLayer).getVisibility() == View.GONE);
        // A refused sign-in stores no user id.
        assertEquals("", PrefsUtils.getPreferences(app()).getString("userId", ""));
    }

    /**
     * The same code trick as the reset test; the submit stays enabled and no session is stored.
     */
    @Test
    public void signUpRefusesAWrongSmsCode() throws Exception {
        String phone = newPhone();
        click(loginScreen(), R.id.butReg);
        RegActivity reg = show(RegActivity.class, started(RegActivity.class));
        pickCountry(reg, R.id.reg_btnLocation, 0);
        type(reg, R.id.reg_phone, phone);
        click(reg, R.id.reg_btnGetSmsCode);
        await("sms code", () -> TapTipServer.captchaFor(phone) != null);
        type(reg, R.id.reg_code, TapTipServer.captchaFor(phone).equals("000000") ? "111111" : "000000");
        type(reg, R.id.reg_password, "secret1");
        click(reg, R.id.reg_btnSubmit);
        await("refused", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(reg.findViewById(R.id.reg_btnSubmit).isEnabled());
        assertEquals("", PrefsUtils.getPreferences(app()).getString("userId", ""));
    }

    // ---- the user's moves ----

    /** The launcher, as on a later launch (slides seen), up to the login screen with the config read. */
    private LoginActivity loginScreen() throws Exception {
        // FIRST set to "1" in the "fff" preferences marks the slides as seen; commit writes it
        // before the intro reads it.
        app().getSharedPreferences("fff", 0).edit().putString("FIRST", "1").commit();
        show(TapTipIntroNew.class, null);
        Intent login = started(LoginActivity.class);
        // The config is awaited before login is shown so it can read the config.
        await("config stored", () -> new File(App.configPath).exists());
        return show(LoginActivity.class, login);
    }

    private void signIn(LoginActivity login, String phone, String password) throws Exception {
        type(login, R.id.editAccount, phone);
        type(login, R.id.editPassword, password);
        ((CheckBox) login.findViewById(R.id.checkBox)).setChecked(true);
        click(login, R.id.btnLogin);
    }

    /**
     * Opens the selector from the given button, picks a row, and relays the selector's result back
     * to the calling screen.
     */
    private void pickCountry(Activity screen, int button, int row) throws Exception {
        click(screen, button);
        Intent request = started(CountrySelectorActivity.class);
        CountrySelectorActivity selector = show(CountrySelectorActivity.class, request);
        pickRow(selector, R.id.countryList, row);
        shadowOf(screen).receiveResult(request, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        // Runs what the calling screen posts while handling the result.
        idle();
    }

    /** The first foreign country (英国), its first city (伦敦), then the start button. */
    private void pickCity(IntentionCountryActivity country) throws Exception {
        pickRow(country, R.id.countryList, 0);
        Intent request = started(IntentionCityActivity.class);
        IntentionCityActivity city = show(IntentionCityActivity.class, request);
        pickRow(city, R.id.cityList, 0);
        shadowOf(country).receiveResult(request, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
        click(country, R.id.intentionBottomBtn);
    }

    /**
     * The controller is recorded before setup so it is closed after the test even if setup throws.
     */
    private <T extends Activity> T show(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        screens.add(controller);
        controller.setup();
        // Runs work the new screen posted while being set up before it is handed back.
        idle();
        return controller.get();
    }

    /** Waits for the screen the app starts next, skipping others. */
    private Intent started(Class<? extends Activity> screen) throws Exception {
        // A one-element array carries the match out of the lambda.
        Intent[] found = new Intent[1];
        await(screen.getSimpleName() + " started", () -> {
            // Each poll drains the queue: non-matching intents, and those with no component, are
            // discarded and cannot be found by a later call.
            for (Intent i; (i = shadowOf((Application) app()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void pickRow(Activity screen, int list, int row) {
        ListView view = (ListView) screen.findViewById(list);
        // The row view comes from the adapter, and its index serves as both position and id.
        view.performItemClick(view.getAdapter().getView(row, null, view), row, row);
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // Deadline 10000 ms, polled every 50 ms; the condition is checked before the deadline
        // test, so it gets one last check after the time runs out.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out: " + what);
            }
        }
    }

    // ---- what was stored ----

    private static void assertSession(String id) throws Exception {
        assertEquals(id, PrefsUtils.getPreferences(app()).getString("userId", ""));
        assertFalse(PrefsUtils.getPreferences(app()).getString("ticket", "").isEmpty());
        assertNotNull("user row", x.getDb(DbHelper.daoConfig).findById(User.class, id));
    }

    private static JSONObject info(String id) throws Exception {
        String ticket = PrefsUtils.getPreferences(app()).getString("ticket", "");
        // The user's own id goes in as both followId and userId, with the stored ticket, to read
        // the profile the server keeps.
        return call("user/info.co", "followId", id, "ticket", ticket, "userId", id).getJSONObject("data");
    }

    private static JSONObject registerIn(String countryId, String phone, String password) throws Exception {
        // Requests a REGISTER code so the server has one to return through captchaFor.
        call("common/captcha/phone.co", "phone", phone, "countryId", countryId, "type", "REGISTER");
        String[] secret = encrypt(password);
        return call("common/register.co", "captcha", TapTipServer.captchaFor(phone), "uuid", secret[0],
                "phone", phone, "countryId", countryId, "password", secret[1]).getJSONObject("data");
    }

    /** Gives a registered user the nickname and country a complete profile has. */
    private static JSONObject complete(JSONObject user) throws Exception {
        // Country 2 and city 201 with their names, the same place pickCity chooses; the given
        // object is returned unchanged.
        call("user/edit.co", "ticket", user.getString("ticket"), "nickName", "Ann",
                "inCountry", "英国", "inCountryId", "2", "inCity", "伦敦", "inCityId", "201");
        return user;
    }

    private static File croppedImage() throws Exception {
        File file = new File(app().getCacheDir(), "crop.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @After
    public void closeScreens() {
        // Each controller is paused, stopped and destroyed in the order it was created.
        for (ActivityController<?> controller : screens) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
    }
}
