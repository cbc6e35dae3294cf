/*
 * Robolectric tests drive the account screens against the StubServer started in the static
 * initializer. Each flow is followed screen by screen: assertStarted checks which activity a
 * screen asked for, and open builds that activity with the same intent. Server answers arrive off
 * the main thread, so checks wait with StubHelper.waitFor or advance the main looper with idle.
 * Tests that change an account first register a fresh phone through register. Read-only checks log
 * in as 13800000001 or 13800000002 with 123456.
 */
package com.zalviren.p.fkj;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zalviren.p.fkj.bean.Post;
import com.zalviren.p.fkj.http.ApiAdapter;
import com.zalviren.p.fkj.http.RRetrofit;
import com.zalviren.p.fkj.service.LoginService;
import com.zalviren.p.fkj.stub.StubServer;
import com.zalviren.p.fkj.ui.CityListActivity;
import com.zalviren.p.fkj.ui.DistrictListActivity;
import com.zalviren.p.fkj.ui.FindActivity;
import com.zalviren.p.fkj.ui.GroupListActivity;
import com.zalviren.p.fkj.ui.LoginActivity;
import com.zalviren.p.fkj.ui.MainActivity;
import com.zalviren.p.fkj.ui.ModifyHeadActivity;
import com.zalviren.p.fkj.ui.ModifyNameActivity;
import com.zalviren.p.fkj.ui.ModifyPlaceActivity;
import com.zalviren.p.fkj.ui.ModifyPwdActivity;
import com.zalviren.p.fkj.ui.MyPostActivity;
import com.zalviren.p.fkj.ui.ProvinceListActivity;
import com.zalviren.p.fkj.ui.RegActivity;
import com.zalviren.p.fkj.ui.SettingActivity;
import com.zalviren.p.fkj.ui.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import static com.zalviren.p.fkj.StubHelper.assertStarted;
import static com.zalviren.p.fkj.StubHelper.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Counter added into newPhone so that phones made within the same second still differ.
     */
    private static int users;

    static {
        // Runs before any test, so the server is answering when the first activity is built.
        StubHelper.start();
    }

    @Test
    public void welcomeLogsInWithStoredLogin() {
        // Logging in first leaves a stored login, which is what makes the welcome screen go
        // straight to the main screen.
        login("13800000001", "123456");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewGroup splash = (ViewGroup) ((ViewGroup) welcome.findViewById(android.R.id.content)).getChildAt(0);
        // The splash's first child is an image that must have a drawable set.
        assertNotNull(((ImageView) splash.getChildAt(0)).getDrawable());
        // The main screen starts a task of its own, so back from it doesn't return here.
        assertTrue((assertStarted(MainActivity.class, welcome).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void welcomeOpensLoginWithoutLoginOrAnswer() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Three seconds of main-looper time lets the welcome screen's delayed step run. With no
        // stored login it must end on the login screen and finish itself.
        idle(3);
        assertStarted(LoginActivity.class, welcome);
        assertTrue(welcome.isFinishing());

        // Now there is a stored login, but the locked server never answers. After the same three
        // seconds, welcome still falls back to the login screen.
        login("13800000001", "123456");
        StubServer server = StubHelper.start();
        synchronized (server) {
            // The server answers nothing while its lock is held.
            welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            idle(3);
            assertStarted(LoginActivity.class, welcome);
        }
    }

    @Test
    public void logInOffersStoredAccountNextTime() throws IOException {
        String phone = register("abcdef");
        login(phone, "abcdef");
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The stored account fills the phone and a six-character password field. Submitting
        // without typing logs in.
        assertEquals(phone, text(again, R.id.login_phone));
        assertEquals(6, text(again, R.id.login_pwd).length());
        again.findViewById(R.id.login_submit).performClick();
        assertStarted(MainActivity.class, again);

        // Typing on after the stored password's placeholder clears it for a password of one's own.
        LoginActivity typed = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) typed.findViewById(R.id.login_pwd)).append("x");
        assertEquals("", text(typed, R.id.login_pwd));
        // Once the placeholder is gone, the real password typed by hand logs in too.
        submitLogin(typed, phone, "abcdef");
        assertStarted(MainActivity.class, typed);
    }

    @Test
    public void logInRejectsShortFieldsAndWrongPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each bad submit checks one rule: a 10-digit phone, then a 5-character password, then a
        // wrong password for a known phone. The last assert proves none of them left the login
        // screen.
        submitLogin(login, "1380000000", "123456");
        assertToast("请输入11位正确的手机号码");
        submitLogin(login, "13800000002", "12345");
        assertToast("请输入至少6位密码");
        submitLogin(login, "13800000002", "1234567");
        assertToast("密码错误");
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void registerFromLoginScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_reg).performClick();
        // Registration walks province, city, district and group, each list picked by its row text.
        Activity province = open(ProvinceListActivity.class, login);
        clickRow(province, R.id.province_list_recycler_view, "浙江省");
        Activity city = open(CityListActivity.class, province);
        clickRow(city, R.id.city_list_recycler_view, "杭州市");
        Activity district = open(DistrictListActivity.class, city);
        clickRow(district, R.id.district_list_recycler_view, "西湖区");
        Activity groups = open(GroupListActivity.class, district);
        RecyclerView groupList = groups.findViewById(R.id.group_list_recycler_view);
        // The group list fills from the server after the screen opens, so the count of 2 is
        // awaited. A pull-to-refresh must then keep it at 2, not append a second copy.
        assertTrue(StubHelper.waitFor(() -> groupList.getAdapter().getItemCount() == 2));
        StubHelper.refresh(groups.findViewById(R.id.group_list_swipe_refresh_layout));
        assertEquals(2, groupList.getAdapter().getItemCount());
        clickRow(groups, R.id.group_list_recycler_view, "西湖社区");
        RegActivity reg = (RegActivity) open(RegActivity.class, groups);
        // The chosen group's id reaches the register screen as an extra. The -1 default makes a
        // missing extra fail.
        assertEquals(1L, reg.getIntent().getLongExtra(RegActivity.KEY_GROUP_ID, -1));

        String phone = newPhone();
        type(reg, R.id.find_phone, phone);
        String code = requestCode(reg);
        // The code button counts down from 60. One idled second later it reads 59.
        assertEquals("60秒后重试", text(reg, R.id.find_code_btn));
        idle(1);
        assertEquals("59秒后重试", text(reg, R.id.find_code_btn));
        type(reg, R.id.find_code, code);
        type(reg, R.id.find_pwd, "abcdef");
        reg.findViewById(R.id.find_submit).performClick();
        assertToast("用户注册成功");
        // The register screen opens the login screen itself. Login is then submitted with the
        // fields as that screen filled them.
        login = (LoginActivity) open(LoginActivity.class, reg);
        assertEquals(phone, text(login, R.id.login_phone));
        login.findViewById(R.id.login_submit).performClick();
        assertStarted(MainActivity.class, login);
    }

    @Test
    public void registerRejectsRegisteredPhoneWrongCodeAndShortFields() {
        // Builds the register screen directly with group 1, skipping the place lists.
        Intent intent = new Intent().putExtra(RegActivity.KEY_GROUP_ID, 1L);
        RegActivity reg = Robolectric.buildActivity(RegActivity.class, intent).setup().get();
        // A seeded, already registered phone makes the code request fail. The button goes back to
        // offering a retry.
        type(reg, R.id.find_phone, "13800000001");
        reg.findViewById(R.id.find_code_btn).performClick();
        assertToast("获取验证码失败:此手机号码已被注册");
        assertEquals("重新获取", text(reg, R.id.find_code_btn));

        String phone = newPhone();
        type(reg, R.id.find_phone, phone);
        String code = requestCode(reg);
        // Dropping the first character makes the phone 10 digits and the code 5 digits. The
        // password "abcde" is 5 characters, so each submit trips one rule.
        submitReg(reg, phone.substring(1), code, "abcdef");
        assertToast("请输入11位正确的手机号码");
        submitReg(reg, phone, code.substring(1), "abcdef");
        assertToast("请输入6位正确的验证码");
        submitReg(reg, phone, code, "abcde");
        assertToast("请输入至少6位密码");
        // Picks a six-digit code sure to differ from the real one, so only the server's code check
        // can reject it.
        submitReg(reg, phone, code.equals("000000") ? "111111" : "000000", "abcdef");
        assertToast("短信验证码错误");
    }

    @Test
    public void resetPasswordThenNewOneLogsIn() throws IOException {
        String phone = register("abcdef");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_find).performClick();
        FindActivity find = (FindActivity) open(FindActivity.class, login);
        type(find, R.id.find_phone, phone);
        String code = requestCode(find);
        type(find, R.id.find_code, code);
        type(find, R.id.find_pwd, "fedcba");
        find.findViewById(R.id.find_submit).performClick();
        // The reset screen finishes once the server accepts the new password.
        assertTrue(StubHelper.waitFor(find::isFinishing));

        // The login screen opened before the reset is still there. The old password now fails
        // there and the new one succeeds.
        submitLogin(login, phone, "abcdef");
        assertToast("密码错误");
        login(phone, "fedcba");
    }

    @Test
    public void drawerShowsUserAndGroupAndOpensRows() {
        // The intent the login screen built is used to start the main screen, as the app would.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login("13800000001", "123456")).setup().get();
        assertEquals("张三", text(main, R.id.nav_user_name));
        assertEquals("张三", text(main, R.id.main_menu_item_1_name_text));
        assertEquals("13800000001", text(main, R.id.main_menu_item_2_phone_text));
        // The head view's controller text names the image key, which shows the drawer loaded this
        // user's avatar.
        assertTrue(String.valueOf(((SimpleDraweeView) main.findViewById(R.id.nav_user_head))
                .getController()).contains("seed/avatar1.png"));
        // The place comes from a separate request, so it is awaited. The centre phone shown below
        // it comes with the same answer.
        assertTrue(StubHelper.waitFor(() -> "西湖社区".equals(text(main, R.id.main_menu_item_3_place_text))));
        assertEquals("0571-88880001", text(main, R.id.main_menu_item_4_center_text));
        // Back closes the open drawer and keeps the app in front.
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opened without animation so the drawer is fully open before back is pressed.
        drawer.openDrawer(GravityCompat.START, false);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The two idles with computeScroll between them let the drawer's closing slide run to its
        // end before the check.
        idle(1);
        drawer.computeScroll();
        idle(1);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        main.findViewById(R.id.main_menu_item_1_name).performClick();
        assertStarted(ModifyNameActivity.class, main);
        main.findViewById(R.id.nav_user_head).performClick();
        assertStarted(ModifyHeadActivity.class, main);
        main.findViewById(R.id.main_menu_item_3_place).performClick();
        Activity place = open(ModifyPlaceActivity.class, main);
        // The place screen's left title button must close it.
        place.findViewById(R.id.title_left).performClick();
        assertTrue(place.isFinishing());
        main.findViewById(R.id.main_menu_item_4_my_post).performClick();
        assertStarted(MyPostActivity.class, main);
        main.findViewById(R.id.main_menu_item_5_setting).performClick();
        assertStarted(SettingActivity.class, main);
    }

    @Test
    public void changeNicknameShowsInDrawerAndPosts() throws IOException {
        String phone = register("abcdef");
        Intent toMain = login(phone, "abcdef");
        String content = "改名前的动态 " + phone;
        // Posts through the api with this user's token. Code 10001 is the server's success code,
        // the same one register expects.
        assertTrue(api().publishPost(content, "").execute().body().code == 10001);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        // The moments list loads from the server, so the row is awaited.
        assertTrue(StubHelper.waitFor(() -> row(main, R.id.fragment_moments_recycler_view, content) != null));

        main.findViewById(R.id.main_menu_item_1_name).performClick();
        ModifyNameActivity mod = (ModifyNameActivity) open(ModifyNameActivity.class, main);
        View save = mod.findViewById(R.id.title_right_text);
        // A lone space is refused as shorter than 1 character, so the name is judged after its
        // spaces are dropped.
        type(mod, R.id.mod_name_user_name, " ");
        save.performClick();
        assertDialog("昵称至少1个字");
        // Twenty-one characters, one over the 20 allowed.
        type(mod, R.id.mod_name_user_name, "一二三四五六七八九十一二三四五六七八九十一");
        save.performClick();
        assertDialog("昵称不能超过20个字");

        // The last four digits of the phone keep the name apart from other runs. For example,
        // 13923456703 gives 新名6703.
        String name = "新名" + phone.substring(7);
        type(mod, R.id.mod_name_user_name, name);
        save.performClick();
        assertToast("昵称修改成功");
        assertTrue(mod.isFinishing());
        // Saving updates the drawer and the row already shown without reopening the main screen.
        assertEquals(name, text(main, R.id.nav_user_name));
        assertEquals(name, text(main, R.id.main_menu_item_1_name_text));
        View post = row(main, R.id.fragment_moments_recycler_view, content);
        assertEquals(name, text(post, R.id.item_moments_user_name));
        // The server's copy of the post must carry the new nickname too, not only the screen.
        for (Post p : api().post(1, 20).execute().body().data.data) {
            if (content.equals(p.content)) {
                assertEquals(name, p.nickname);
            }
        }
    }

    @Test
    public void changePasswordChecksFieldsThenNewOneLogsIn() throws IOException {
        String phone = register("abcdef");
        login(phone, "abcdef");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.setting_modify_pwd).performClick();
        ModifyPwdActivity mod = (ModifyPwdActivity) open(ModifyPwdActivity.class, setting);
        // Fields are checked in order: old password length, new password length, then new and
        // confirm matching. These checks show toasts. Only a wrong old password reaches the
        // server, and it answers with a dialog.
        submitPwd(mod, "abcde", "fedcba", "fedcba");
        assertToast("原密码至少6位");
        submitPwd(mod, "abcdef", "fedcb", "fedcb");
        assertToast("请输入至少6位密码");
        submitPwd(mod, "abcdef", "fedcba", "fedcbb");
        assertToast("新密码与确认密码不一致");
        submitPwd(mod, "abcdeg", "fedcba", "fedcba");
        assertDialog("原密码错误");
        submitPwd(mod, "abcdef", "fedcba", "fedcba");
        assertToast("密码修改成功");
        assertTrue(mod.isFinishing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submitLogin(login, phone, "abcdef");
        assertToast("密码错误");
        login(phone, "fedcba");
    }

    @Test
    public void settingsClearsCacheAndLogsOut() throws IOException {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                login("13800000002", "123456")).setup();
        File junk = new File(main.get().getCacheDir(), "junk");
        // 4096 zero bytes in the cache dir make the shown cache size non-zero.
        Files.write(junk.toPath(), new byte[4096]);
        main.get().findViewById(R.id.main_menu_item_5_setting).performClick();
        SettingActivity setting = (SettingActivity) open(SettingActivity.class, main.get());
        // The size reads like (4.00KB), with two decimals and a KB or MB unit.
        assertTrue(text(setting, R.id.setting_cache).matches("\\(\\d+\\.\\d\\d[KM]B\\)"));
        setting.findViewById(R.id.setting_clear_cache).performClick();
        assertFalse(junk.exists());
        assertEquals("(0.00B)", text(setting, R.id.setting_cache));

        setting.findViewById(R.id.setting_logout).performClick();
        // Logout restarts MainActivity. The intent is delivered to the running main screen, which
        // must then open login and finish itself.
        Intent logout = assertStarted(MainActivity.class, setting);
        main.newIntent(logout);
        assertStarted(LoginActivity.class, main.get());
        assertTrue(main.get().isFinishing());
        // The default of true makes a missing isLogin key fail as well.
        assertFalse(main.get().getSharedPreferences("fkj.ini", Context.MODE_PRIVATE).getBoolean("isLogin", true));
    }

    @Test
    public void refusedRequestShowsLogoutDialog() throws IOException {
        String phone = register("abcdef");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, login(phone, "abcdef")).setup();
        main.get().findViewById(R.id.main_menu_item_1_name).performClick();
        ModifyNameActivity mod = (ModifyNameActivity) open(ModifyNameActivity.class, main.get());
        // The server refuses this token, so the next request ends in the logged-out dialog.
        RRetrofit.token = "expired";
        type(mod, R.id.mod_name_user_name, "过期");
        mod.findViewById(R.id.title_right_text).performClick();
        Dialog dialog = assertDialog("登录已失效，请重新登录");
        // The dialog's button restarts MainActivity from the name screen. The running main screen
        // then turns to login as on logout.
        dialog.findViewById(R.id.dialog_btn).performClick();
        main.newIntent(assertStarted(MainActivity.class, mod));
        assertStarted(LoginActivity.class, main.get());
        assertTrue(main.get().isFinishing());
    }

    // ---- helpers

    private static ApiAdapter api() {
        return FkjApplication.getInstance().getApiAdapter();
    }

    private static String newPhone() {
        // Seconds times 100 plus the counter, kept to 8 digits after 139. For example, second
        // 1234567 with counter 3 gives 123456703, then 23456703, so the phone is 13923456703.
        return String.format("139%08d", (System.currentTimeMillis() / 1000 * 100 + users++) % 100000000);
    }

    /**
     * Registers a new user in group 1 through the app's api, as RegActivity does, and returns the
     * phone.
     */
    private static String register(String pwd) throws IOException {
        String phone = newPhone();
        api().getRegSms(phone).execute();
        // Fetches the SMS code the stub holds for this phone and sends the password through
        // LoginService.toMd5, as the app's api takes it. 10001 means the account was created.
        assertEquals(10001, api().reg(phone, StubHelper.smsCode(phone), LoginService.toMd5(pwd), 1).execute().body().code);
        return phone;
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock, running whatever came due, such as the countdown's
        // ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void type(Activity a, int id, String text) {
        EditText view = a.findViewById(id);
        view.setText("");
        view.setText(text);
    }

    private static void submitLogin(LoginActivity login, String phone, String pwd) {
        type(login, R.id.login_phone, phone);
        type(login, R.id.login_pwd, pwd);
        login.findViewById(R.id.login_submit).performClick();
    }

    /**
     * Logs in on the login screen and returns the intent it opens MainActivity with.
     */
    private static Intent login(String phone, String pwd) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submitLogin(login, phone, pwd);
        // Returns the intent so a test can build MainActivity with exactly what login passed.
        return assertStarted(MainActivity.class, login);
    }

    private static void submitReg(RegActivity reg, String phone, String code, String pwd) {
        type(reg, R.id.find_phone, phone);
        type(reg, R.id.find_code, code);
        type(reg, R.id.find_pwd, pwd);
        reg.findViewById(R.id.find_submit).performClick();
    }

    private static void submitPwd(ModifyPwdActivity mod, String old, String pwd, String confirm) {
        type(mod, R.id.mod_pwd_old_pwd, old);
        type(mod, R.id.mod_pwd_new_pwd, pwd);
        type(mod, R.id.mod_pwd_confirm_pwd, confirm);
        mod.findViewById(R.id.mod_pwd_submit).performClick();
    }

    /**
     * Taps the code button of the register or reset screen and returns the code the server sent.
     */
    private static String requestCode(Activity a) {
        a.findViewById(R.id.find_code_btn).performClick();
        // The loading view goes away when the code request is answered. The stub is then asked for
        // the code it holds for the phone in the field.
        assertTrue(StubHelper.waitFor(() -> a.findViewById(R.id.find_loading).getVisibility() == View.GONE));
        return StubHelper.smsCode(text(a, R.id.find_phone));
    }

    /**
     * Checks that the screen opened the given one and starts it with the intent it built.
     */
    private static Activity open(Class<? extends Activity> screen, Activity from) {
        return Robolectric.buildActivity(screen, assertStarted(screen, from)).setup().get();
    }

    private static void assertToast(String text) {
        // The wait's result is ignored. The assert after it gives the message when the toast never
        // came.
        StubHelper.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private static Dialog assertDialog(String text) {
        // Matches only a showing dialog whose content view holds this exact text, since earlier
        // dialogs may still be the latest.
        StubHelper.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && text.equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_content)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(text, text(dialog.getWindow().getDecorView(), R.id.dialog_content));
        return dialog;
    }

    /**
     * The row of the list that shows the text, after laying the list out; null if none does.
     */
    private static View row(Activity a, int listId, String text) {
        RecyclerView list = a.findViewById(listId);
        // Tests get no real layout pass, so the list is measured and laid out at 1080 by 4000
        // pixels to create its visible rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            // Rows are matched by any descendant showing the text, not by the row view itself.
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static void clickRow(Activity a, int listId, String text) {
        View row = row(a, listId, text);
        assertNotNull(row);
        row.performClick();
    }
}
