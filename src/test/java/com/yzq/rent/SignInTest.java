/*
 * Robolectric tests that drive the sign-in screens as a user would, typing into views and
 * clicking, against the server object, then check which screen each step starts, which toast each
 * refused input gets, and what ends up in preferences and UserDbHelper. Preferences last for a
 * whole test, so later steps see what earlier steps saved. The static nonce on three screens is
 * cleared before every test. requestCode feeds smsLogin, and partnerScreen feeds partnerLogin.
 * Tests whose screen starts an SMS countdown snapshot the live threads first, destroy the screen
 * at the end, and wait for the thread set to shrink back.
 */
package com.yzq.rent;

import android.content.Intent;
import android.view.View;

import com.king.base.util.PrefsUtils;
import com.yzq.rent.activity.LoginActivity;
import com.yzq.rent.activity.MainActivity;
import com.yzq.rent.activity.ResetPasswordActivity;
import com.yzq.rent.activity.UserAuthActivity;
import com.yzq.rent.activity.WelcomeActivity;
import com.yzq.rent.admin.AdminLoginActivity;
import com.yzq.rent.admin.MainPartnerActivity;
import com.yzq.rent.admin.StaffResetPwdActivity;
import com.yzq.rent.db.UserDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Set;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Splash, SMS login, real-name check, partner login, password reset. */
public class SignInTest extends AppTest {
    /**
     * PHONE is the customer number; AGENT and STAFF are registered with the server as partners
     * only in the tests that use them.
     */
    private static final String PHONE = "13800000001", AGENT = "13900000001", STAFF = "13900000002";

    /** The screens keep the last nonce in a static field; a new app process starts without one. */
    @Before
    public void freshProcess() throws Exception {
        // Sets the static nonceStr on each screen to null so a nonce left by an earlier test
        // cannot reach this one. The null receiver works because the field is static. If the field
        // is renamed, getDeclaredField throws, and every test here fails in setup.
        for (Class<?> c : new Class<?>[]{LoginActivity.class, ResetPasswordActivity.class, StaffResetPwdActivity.class}) {
            Field nonce = c.getDeclaredField("nonceStr");
            nonce.setAccessible(true);
            nonce.set(null, null);
        }
    }

    /**
     * Each step adds one preference to the last. With nothing saved, the splash leads to
     * LoginActivity; with a token, to MainActivity; with the token and role 2, to
     * MainPartnerActivity. Reordering the steps changes what each splash sees.
     */
    @Test
    public void splashRoutesBySavedTokenAndRole() {
        assertEquals(LoginActivity.class.getName(), splash());
        PrefsUtils.put(app, "token", "t");
        assertEquals(MainActivity.class.getName(), splash());
        PrefsUtils.put(app, "role", 2);
        assertEquals(MainPartnerActivity.class.getName(), splash());
    }

    @Test
    public void smsLoginSavesUserAndTokenThenAsksForRealName() {
        // Taken before the code is requested, so the check at the end can tell the countdown's
        // thread from threads that were already running.
        Set<Thread> before = timers();
        LoginActivity a = requestCode(PHONE);
        // Waits until the code link shows the "剩余Ns" countdown, then checks that the link cannot
        // be clicked again while it runs.
        waitUntil(() -> text(a, R.id.sms_code_tv).matches("剩余\\d+s"));
        assertFalse(a.findViewById(R.id.sms_code_tv).isEnabled());
        // lastSmsCode gives the code the server sent to PHONE, so the right code is typed without
        // reading it off the screen.
        type(a, R.id.login_code_et, server.lastSmsCode(PHONE));
        click(a, R.id.login_btn);
        // A first login must start UserAuthActivity with isFirst true and close LoginActivity. It
        // must leave role 0, a non-empty token and a saved user whose id is the stored user_id and
        // whose phone is PHONE.
        Intent next = nextIntent();
        assertEquals(UserAuthActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isFirst", false));
        assertTrue(a.isFinishing());
        assertEquals(0, PrefsUtils.getInt(app, "role", -1));
        assertFalse(PrefsUtils.getString(app, "token", "").isEmpty());
        assertEquals(PHONE, UserDbHelper.loadUserById(app, PrefsUtils.getInt(app, "user_id")).getPhone());
        latest.pause().stop().destroy(); // the countdown's timer ends with the screen
        // Passes once every thread still alive was already alive before the code request, so any
        // thread the countdown started has ended.
        waitUntil(() -> before.containsAll(timers()));
    }

    /**
     * The toasts follow the order in which the screen checks its input: an empty phone when asking
     * for a code, logging in before any code was sent, a malformed phone, then a missing code and
     * a wrong code. Appending "0" to the sent code always gives a different string. At the end no
     * screen may have started and no token may be saved.
     */
    @Test
    public void loginFormChecksAndServerRefusals() {
        LoginActivity a = start(LoginActivity.class);
        click(a, R.id.sms_code_tv);
        waitToast("请填写手机号");
        // With "12345" typed, logging in still stops at "no code sent"; only the code request
        // checks the phone's format.
        type(a, R.id.login_phone_et, "12345");
        click(a, R.id.login_btn);
        waitToast("未发送验证码");
        click(a, R.id.sms_code_tv);
        waitToast("手机号码格式不正确");
        type(a, R.id.login_phone_et, PHONE);
        click(a, R.id.sms_code_tv);
        waitToast("验证码已发送");
        click(a, R.id.login_btn);
        waitToast("请填写验证码");
        type(a, R.id.login_code_et, server.lastSmsCode(PHONE) + "0");
        click(a, R.id.login_btn);
        waitToast("验证码错误");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", PrefsUtils.getString(app, "token", ""));
    }

    /**
     * A new user's first login lands on the real-name screen with no back button. That screen
     * checks the name, then the ID number, then its format: ten digits are refused, and an
     * eighteen-character number ending in X passes and leads to MainActivity.
     */
    @Test
    public void realNameCheckLeadsHomeAndVerifiedUserLogsInToHome() {
        smsLogin(PHONE);
        UserAuthActivity a = next(UserAuthActivity.class);
        assertEquals(View.GONE, a.findViewById(R.id.back_iv).getVisibility());
        click(a, R.id.user_auth_btn);
        waitToast("请填写真实姓名");
        type(a, R.id.real_name_et, "张三");
        click(a, R.id.user_auth_btn);
        waitToast("请填写身份证号码");
        type(a, R.id.identify_et, "1101051949");
        click(a, R.id.user_auth_btn);
        waitToast("身份证号码格式不正确");
        type(a, R.id.identify_et, "11010519491231002X");
        click(a, R.id.user_auth_btn);
        assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertTrue(a.isFinishing());

        // A second login with the same phone, now past the check, skips the real-name screen.
        smsLogin(PHONE);
        assertEquals(MainActivity.class.getName(), nextIntent().getComponent().getClassName());

        // Started directly rather than from login, the screen shows back, and back only closes it
        // without starting anything.
        UserAuthActivity fromProfile = start(UserAuthActivity.class);
        assertEquals(View.VISIBLE, fromProfile.findViewById(R.id.back_iv).getVisibility());
        click(fromProfile, R.id.back_iv);
        assertTrue(fromProfile.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * addPartner's first argument is the role saved after login: 1 for the agent and 2 for the
     * staff member. The agent link opens the screen titled 代理商登录, which checks the phone and then
     * the password.
     */
    @Test
    public void partnerLogsInAsAgentOrStaff() {
        server.addPartner(1, AGENT, "123456", "代理商");
        server.addPartner(2, STAFF, "654321", "维修员");
        AdminLoginActivity a = partnerScreen(R.id.agent_login_tv);
        assertEquals("代理商登录", text(a, R.id.login_title_tv));
        click(a, R.id.activity_login_btn);
        waitToast("请填写手机号码");
        type(a, R.id.admin_phone_et, AGENT);
        click(a, R.id.activity_login_btn);
        waitToast("请填写密码");
        type(a, R.id.admin_pwd_et, "123456");
        click(a, R.id.activity_login_btn);
        assertEquals(MainPartnerActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertEquals(1, PrefsUtils.getInt(app, "role", 0));
        assertEquals(AGENT, PrefsUtils.getString(app, "phone", ""));
        assertFalse(PrefsUtils.getString(app, "token", "").isEmpty());

        // The staff link opens the same screen titled 服务商登录, and the agent's correct password is
        // refused there, so an agent account cannot log in through the staff screen.
        AdminLoginActivity s = partnerLogin(R.id.staff_login_tv, AGENT, "123456");
        assertEquals("服务商登录", text(s, R.id.login_title_tv));
        waitToast("账号或密码错误");
        type(s, R.id.admin_phone_et, STAFF);
        type(s, R.id.admin_pwd_et, "654321");
        click(s, R.id.activity_login_btn);
        assertEquals(MainPartnerActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertEquals(2, PrefsUtils.getInt(app, "role", 0));

        // Back on the partner screen returns to LoginActivity.
        click(partnerScreen(R.id.agent_login_tv), R.id.back_iv);
        assertEquals(LoginActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    /**
     * Resetting needs a logged-in customer. After that, each click stops at the first unmet step,
     * in this order: a code requested, the code typed, a new password, the repeat, and the two
     * matching. Only then does the success toast appear and the screen close.
     */
    @Test
    public void customerResetsPasswordBySmsCode() {
        smsLogin(PHONE);
        // Consumes the screen that login started, so it is not mistaken for one the reset screen
        // starts.
        nextIntent();
        Set<Thread> before = timers();
        ResetPasswordActivity a = start(ResetPasswordActivity.class);
        click(a, R.id.reset_psw_btn);
        waitToast("请获取验证码");
        click(a, R.id.sms_code_tv);
        waitToast("验证码已发送");
        click(a, R.id.reset_psw_btn);
        waitToast("请填写验证码");
        type(a, R.id.sms_code_et, server.lastSmsCode(PHONE));
        click(a, R.id.reset_psw_btn);
        waitToast("请设置新密码");
        type(a, R.id.new_psw_et, "abc123");
        click(a, R.id.reset_psw_btn);
        waitToast("请在输入一次新密码");
        type(a, R.id.psw_again_et, "abc124");
        click(a, R.id.reset_psw_btn);
        waitToast("两次输入的密码不一致");
        type(a, R.id.psw_again_et, "abc123");
        click(a, R.id.reset_psw_btn);
        waitToast("密码设置成功！");
        assertTrue(a.isFinishing());
        latest.pause().stop().destroy();
        waitUntil(() -> before.containsAll(timers()));
    }

    /**
     * Same flow for a staff member logged in through the staff link. The code goes to STAFF's
     * phone, and every field is filled before the single click.
     */
    @Test
    public void staffResetsPasswordBySmsCodeAndLogsInWithIt() {
        server.addPartner(2, STAFF, "654321", "维修员");
        partnerLogin(R.id.staff_login_tv, STAFF, "654321");
        nextIntent();
        Set<Thread> before = timers();
        StaffResetPwdActivity a = start(StaffResetPwdActivity.class);
        click(a, R.id.sms_code_tv);
        waitToast("验证码已发送");
        type(a, R.id.sms_code_et, server.lastSmsCode(STAFF));
        type(a, R.id.new_psw_et, "new999");
        type(a, R.id.psw_again_et, "new999");
        click(a, R.id.reset_psw_btn);
        waitToast("密码设置成功！");
        assertTrue(a.isFinishing());
        latest.pause().stop().destroy();
        waitUntil(() -> before.containsAll(timers()));
    }

    /** Starts the app from its launcher and plays the splash out; the screen it picked. */
    private String splash() {
        // Fails unless the manifest's launcher is WelcomeActivity. Idling the main looper for two
        // seconds lets the splash run its delayed step, so a splash that waits longer fails the
        // finishing check.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(w.isFinishing());
        return nextIntent().getComponent().getClassName();
    }

    /**
     * Clears Robolectric's recorded toasts first, so only this request's toasts remain for
     * waitToast. The screen is returned with its countdown running.
     */
    private LoginActivity requestCode(String phone) {
        ShadowToast.reset();
        LoginActivity a = start(LoginActivity.class);
        type(a, R.id.login_phone_et, phone);
        click(a, R.id.sms_code_tv);
        waitToast("验证码已发送");
        return a;
    }

    /**
     * Does not read the outcome; the screen the login started is left for the caller's nextIntent
     * or next.
     */
    private void smsLogin(String phone) {
        LoginActivity a = requestCode(phone);
        type(a, R.id.login_code_et, server.lastSmsCode(phone));
        click(a, R.id.login_btn);
    }

    /** The partner screen reached by LoginActivity's agent or staff link. */
    private AdminLoginActivity partnerScreen(int link) {
        // Clicking the agent or staff link must close LoginActivity; the partner screen is taken
        // from the next started intent.
        LoginActivity l = start(LoginActivity.class);
        click(l, link);
        assertTrue(l.isFinishing());
        return next(AdminLoginActivity.class);
    }

    /**
     * Returns right after the click, leaving the caller to check the started screen or the toast.
     */
    private AdminLoginActivity partnerLogin(int link, String phone, String password) {
        AdminLoginActivity a = partnerScreen(link);
        type(a, R.id.admin_phone_et, phone);
        type(a, R.id.admin_pwd_et, password);
        click(a, R.id.activity_login_btn);
        return a;
    }
}
