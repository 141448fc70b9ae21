/*
 * Exercises the customer side of the app end to end against RentalServer: the home tab's rental
 * cards, service row and unpaid-order banner; the bike tab's lock switch; the message kinds and
 * paged notifications; the mine tab; the profile portrait upload; settings; and about. Each test
 * signs in with its own phone number and builds server data through rent and call, acting as agent
 * or staff. It then drives screens with clicks and touches and follows the intents they start
 * through opens and nextIntent, which consume them in order. Server state after each action is
 * read back through call.
 */
package com.yzq.rent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.amap.api.services.core.DeviceGeocoder;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.king.base.util.PrefsUtils;
import com.yzq.rent.activity.AboutUsActivity;
import com.yzq.rent.activity.ApplyRepairActivity;
import com.yzq.rent.activity.BikeManageActivity;
import com.yzq.rent.activity.ExtendRentActivity;
import com.yzq.rent.activity.LoginActivity;
import com.yzq.rent.activity.MainActivity;
import com.yzq.rent.activity.MessageActivity;
import com.yzq.rent.activity.MyRepairActivity;
import com.yzq.rent.activity.NotificationActivity;
import com.yzq.rent.activity.OrderActivity;
import com.yzq.rent.activity.PositionActivity;
import com.yzq.rent.activity.ProfileActivity;
import com.yzq.rent.activity.RepairDetailActivity;
import com.yzq.rent.activity.ResetPasswordActivity;
import com.yzq.rent.activity.SettingsActivity;
import com.yzq.rent.activity.StationActivity;
import com.yzq.rent.activity.UserAuthActivity;
import com.yzq.rent.admin.StaffResetPwdActivity;
import com.yzq.rent.base.WebActivity;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.util.PasswordEncoder;
import com.yzq.rent.widget.HorizontalListView;
import com.zhy.http.okhttp.OkHttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Customer home and account: the tabs of MainActivity and the screens they open. */
public class CustomerHomeTest extends AppTest {
    /**
     * A plain client for fetching the served portrait image, whose body is not JSON.
     */
    private final OkHttpClient http = new OkHttpClient();
    /**
     * The agent token, created by the first rent in a test. JUnit builds a new instance for each
     * test and each test has a new server, so this token never carries over between tests.
     */
    private String agent;

    /** The agent's new bike (or none) and batteries in an order for the customer, verified first; paid when asked. */
    private String rent(String token, boolean pay, String bike, String... batteries) throws Exception {
        // The first rent in a test creates an agent with one station, whose coordinates the
        // find-bike service later passes to PositionActivity. It then logs the agent in with the
        // encoded password.
        if (agent == null) {
            server.addStation(server.addPartner(1, "13900000001", "123456", "代理商"), "杭州市", "西湖网点", "文三路100号", 30.27, 120.15);
            agent = call("POST", ApiUrls.AGENT_LOGIN_URL, null, new JSONObject().put("phone", "13900000001")
                    .put("password", PasswordEncoder.encode("123456")).toString()).getString("token");
        }
        JSONObject user = call("GET", ApiUrls.API_SELF_URL, token, null).getJSONObject("user");
        // Identity is verified only once; later rents for the same user skip this step.
        if (!user.getBoolean("identity_verified"))
            call("POST", ApiUrls.API_USER_IDENTIFY_URL, token, "{\"name\":\"张三\",\"identity\":\"11010119900307001X\"}");
        // order is a single JSONObject changed in place. With a bike, bike_code is added before
        // the bike is posted, so it is also sent with the order itself.
        JSONObject order = new JSONObject().put("user_id", user.getInt("id")).put("bike_lease", 1).put("battery_lease", 1)
                .put("battery_code_list", new JSONArray(Arrays.asList(batteries)));
        if (bike != null) call("POST", ApiUrls.AGENT_BIKE_URL, agent, order.put("bike_code", bike).toString());
        // Each battery is registered under its code, with an M-prefixed bms_id, before the order
        // lists it.
        for (String b : batteries)
            call("POST", ApiUrls.AGENT_BATTERY_URL, agent, "{\"bms_id\":\"M" + b + "\",\"battery_code\":\"" + b + "\"}");
        String no = call("POST", ApiUrls.AGENT_ORDER_URL, agent, order.toString()).getJSONObject("unified_order").getString("unified_order_no");
        // Without pay the order stays unpaid, which is what the home banner check needs.
        if (pay) server.confirmPayment(no);
        return no;
    }

    /** Clicks the view and checks the screen it starts; returns the intent. */
    private Intent opens(View v, Class<?> type) {
        // Each check consumes one started intent, so checks must follow the order in which the
        // screens were started.
        v.performClick();
        Intent next = nextIntent();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    private Intent opens(Activity a, int id, Class<?> type) {
        return opens(a.findViewById(id), type);
    }

    /** The guide page opened: WebActivity gets its url. */
    private void opensPage(Intent web, String page) {
        assertEquals("https://api.rental.example/static/motorental/" + page, web.getStringExtra("url"));
    }

    /** A finger tap on the row's i-th item (HorizontalListView). */
    private static void tap(ViewGroup row, int i) {
        View item = row.getChildAt(i);
        // Item bounds are in content coordinates, so the row's scroll is subtracted to hit the
        // item on screen. For example, left 400, width 200 and scroll 150 give x 350, which the
        // row maps back to 500, inside that item. y sits just inside the item's top edge.
        float x = item.getLeft() + item.getWidth() / 2f - row.getScrollX(), y = item.getTop() + 2;
        touch(row, MotionEvent.ACTION_DOWN, x, y);
        // There is no move between down and up, so the row treats this as a tap rather than a
        // drag.
        touch(row, MotionEvent.ACTION_UP, x, y);
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private void idle() {
        // An always-true condition idles the main looper exactly once.
        waitUntil(() -> true);
    }

    @Test
    public void homeShowsMyRentalsAndLeadsToServices() throws Exception {
        String token = signIn("13800000001");
        // One paid rental with a bike and two batteries gives three cards; a second, unpaid
        // battery-only order gives the pay banner.
        rent(token, true, "BK001", "BT001", "BT002");
        String unpaid = rent(token, false, null, "BT003");
        // The bike is read directly from the server so the dates shown can be compared with the
        // server's values.
        JSONObject bike = call("GET", ApiUrls.BIKE_URL, token, null).getJSONObject("bike");
        // The activity is built here rather than with start so the controller stays available for
        // the pause and resume at the end.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        ViewGroup rentals = main.findViewById(R.id.bike_horizontal_listview), services = main.findViewById(R.id.service_horizontal_listview);
        TextView banner = main.findViewById(R.id.waiting_pay_order_tv);
        // Both the cards and the banner are waited for before any check runs.
        waitUntil(() -> rentals.getChildCount() == 3 && banner.getVisibility() == View.VISIBLE);
        assertEquals("编号：BK001", text(rentals.getChildAt(0), R.id.item_bike_manage_serial_tv));
        assertEquals("我的车辆", text(rentals.getChildAt(0), R.id.item_bike_manage_title_tv));
        assertEquals(bike.getString("deadline"), text(rentals.getChildAt(0), R.id.item_bike_manage_time_tv));
        assertEquals("编号：BT002", text(rentals.getChildAt(2), R.id.item_bike_manage_serial_tv));
        assertEquals("我的电池", text(rentals.getChildAt(2), R.id.item_bike_manage_title_tv));
        assertEquals(View.GONE, main.findViewById(R.id.guide_rl).getVisibility());
        assertEquals("100%", ((DonutProgress) main.findViewById(R.id.battery_donut_progress)).getText());
        // days left of the month rented: whole days from now to the deadline, over the whole term
        long total = Duration.between(LocalDateTime.parse(bike.getString("startline").replace(' ', 'T')),
                LocalDateTime.parse(bike.getString("deadline").replace(' ', 'T'))).toDays();
        assertEquals("总租期：" + total + "天", text(main, R.id.rental_bike_duration_tv));
        DonutProgress days = main.findViewById(R.id.rental_donut_progress);
        int left = Integer.parseInt(days.getText().replace("天", ""));
        // The term started moments ago, so the whole days left are either the full term or, after
        // truncation, one less.
        assertTrue(left + " of " + total, left == total || left == total - 1);
        Canvas ring = new Canvas();
        days.draw(ring);
        // The second drawn arc is the progress arc: 360 degrees times days left over total, so 29
        // of 30 days sweeps 348 degrees.
        assertEquals(3.6f * 100 * left / total, shadowOf(ring).getDrawnArc(1).sweepAngle, 0.04);

        assertEquals("您有1笔订单需支付，请查看", banner.getText().toString());
        // The banner carries the unpaid order's number to OrderActivity.
        assertEquals(unpaid, opens(banner, OrderActivity.class).getStringExtra("order_id"));
        opens(main, R.id.bike_manage_detail_tv, BikeManageActivity.class);
        // Card 1 is the first battery; a tap on the card body opens bike management.
        tap(rentals, 1);
        assertEquals(BikeManageActivity.class.getName(), nextIntent().getComponent().getClassName());
        TextView renew = rentals.getChildAt(1).findViewById(R.id.item_bike_manage_duration_tv);
        // The renew label's height equals its text layout plus padding, so the label wraps its
        // text exactly.
        assertEquals(renew.getLayout().getHeight() + renew.getTotalPaddingTop() + renew.getTotalPaddingBottom(), renew.getHeight());
        // A click on the label itself opens renewal, not the card's item click.
        opens(renew, ExtendRentActivity.class);
        assertEquals("车辆维修", text(services.getChildAt(0), R.id.item_service_title_tv));
        tap(services, 0);
        assertEquals(ApplyRepairActivity.class.getName(), nextIntent().getComponent().getClassName());
        tap(services, 1);
        assertEquals(StationActivity.class.getName(), nextIntent().getComponent().getClassName());
        // Dragging left by 300 px reaches the scroll clamp, which lines up the third service's
        // right edge with the row's right edge.
        drag(services, 300, 20, -300, 0); // the third service comes into sight
        assertEquals(services.getChildAt(2).getRight() - services.getWidth(), services.getScrollX());
        tap(services, 2);
        Intent find = nextIntent();
        assertEquals(PositionActivity.class.getName(), find.getComponent().getClassName());
        // These are the coordinates of the station added in rent.
        assertEquals(30.27, find.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(120.15, find.getDoubleExtra("lng", 0), 1e-9);

        server.stop(); // back on the home, my rentals can't be loaded: only the two empty cards show
        screen.pause().resume();
        waitForAnswers();
        assertEquals(2, ((HorizontalListView) rentals).getAdapter().getCount());
    }

    @Test
    public void homeWithoutRentalOffersTheGuideAndAStaleTokenGoesToLogin() throws Exception {
        // A token the server rejects: starting the home sends the app to login.
        PrefsUtils.put(app, "token", "stale");
        start(MainActivity.class);
        Intent login = nextIntent();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Login opens in a new, cleared task, and the saved token is cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertEquals("", PrefsUtils.getString(app, "token", "x"));

        // A second phone number with no rentals, so the home shows placeholders.
        signIn("13800000002");
        MainActivity main = start(MainActivity.class);
        ViewGroup rentals = main.findViewById(R.id.bike_horizontal_listview), services = main.findViewById(R.id.service_horizontal_listview);
        waitUntil(() -> "0天".equals(((DonutProgress) main.findViewById(R.id.rental_donut_progress)).getText()));
        assertEquals("您尚未租赁车辆", text(main, R.id.rental_bike_duration_tv));
        // Two placeholder cards with no serial number, and renewal is disabled.
        assertEquals(2, rentals.getChildCount());
        assertEquals("编号：——", text(rentals.getChildAt(0), R.id.item_bike_manage_serial_tv));
        assertFalse(rentals.getChildAt(1).findViewById(R.id.item_bike_manage_duration_tv).isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.waiting_pay_order_tv).getVisibility());
        // The find-bike service, third in the row, asks in a dialog instead of opening the map;
        // confirming opens the guide page.
        tap(services, 2);
        idle();
        assertEquals("您暂未租借车辆！", dialog().getTitleView().getText().toString());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        opensPage(nextIntent(), "guide/index.html");
        // The guide strip shows only when there is no rental. It opens the same page, and its
        // close button hides it.
        View guide = main.findViewById(R.id.guide_rl);
        assertEquals(View.VISIBLE, guide.getVisibility());
        opensPage(opens(guide, WebActivity.class), "guide/index.html");
        main.findViewById(R.id.close_guide_iv).performClick();
        assertEquals(View.GONE, guide.getVisibility());
    }

    @Test
    public void bikeTabShowsWhereIAmAndLocksAndUnlocksMyBike() throws Exception {
        // A simulated GPS fix and a fixed geocoder answer make the address text predictable.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.27);
        here.setLongitude(120.15);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, "浙江省杭州市西湖区文三路100号");
        shadowOf(DeviceGeocoder.get(app)).setFromLocation(Collections.singletonList(address));
        String token = signIn("13800000003");
        MainActivity main = start(MainActivity.class);
        click(main, R.id.rbBike);
        idle();
        // Without a bike, the switch only shows a toast.
        click(main, R.id.bike_switch_tv);
        waitToast("您暂未租借车辆！");
        waitUntil(() -> "浙江省杭州市西湖区文三路100号".equals(text(main, R.id.bike_address_tv)));

        // Rents a bike with no batteries; a new home is started so it loads the rental.
        rent(token, true, "BK002");
        MainActivity again = start(MainActivity.class);
        click(again, R.id.rbBike);
        idle();
        CompoundButton state = again.findViewById(R.id.bike_lock_status_rb);
        TextView lock = again.findViewById(R.id.bike_switch_tv);
        waitUntil(() -> lock.getCompoundDrawables()[0] != null); // my bike is shown
        assertEquals("开锁", lock.getText().toString());
        assertEquals("已关锁", state.getText().toString());
        assertFalse(state.isChecked());
        // Each click toggles the lock, and the server's is_locked value is read back after each
        // click to confirm the change reached it.
        click(again, R.id.bike_switch_tv);
        waitUntil(() -> "锁车".equals(text(again, R.id.bike_switch_tv)));
        assertEquals("已开锁", state.getText().toString());
        assertFalse(call("GET", ApiUrls.BIKE_URL, token, null).getJSONObject("bike").getBoolean("is_locked"));
        click(again, R.id.bike_switch_tv);
        waitUntil(() -> "开锁".equals(text(again, R.id.bike_switch_tv)));
        assertTrue(call("GET", ApiUrls.BIKE_URL, token, null).getJSONObject("bike").getBoolean("is_locked"));
    }

    @Test
    public void messageKindsLeadToNotificationsAndGuides() throws Exception {
        signIn("13800000004");
        MainActivity main = start(MainActivity.class);
        click(main, R.id.rbMsg);
        idle();
        ListView kinds = main.findViewById(R.id.listview);
        // There are four kinds: the first opens notifications, and the other three open the guide
        // pages in the order of pages.
        assertEquals(4, kinds.getChildCount());
        assertEquals("订单通知", text(kinds.getChildAt(0), R.id.item_message_title_tv));
        kinds.performItemClick(kinds.getChildAt(0), 0, 0);
        assertEquals(NotificationActivity.class.getName(), nextIntent().getComponent().getClassName());
        String[] pages = {"guide/register.html", "guide/rent.html", "guide/index.html"};
        for (int i = 1; i <= 3; i++) {
            kinds.performItemClick(kinds.getChildAt(i), i, i);
            opensPage(nextIntent(), pages[i - 1]);
        }

        click(main, R.id.rbHome);
        // The home's message icon opens MessageActivity with the same kinds; its row 2 opens the
        // rental guide in a WebActivity.
        click(main, R.id.message_iv);
        MessageActivity screen = next(MessageActivity.class);
        ListView list = screen.findViewById(R.id.listview);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(NotificationActivity.class.getName(), nextIntent().getComponent().getClassName());
        list.performItemClick(list.getChildAt(2), 2, 2);
        WebActivity web = next(WebActivity.class);
        assertEquals("租还须知", web.getIntent().getStringExtra("title"));
        opensPage(web.getIntent(), "guide/rent.html");
        // Confirms the WebView actually loaded the url it was given.
        assertEquals(web.getIntent().getStringExtra("url"), shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void notificationsPageAndOpenTheirOrderOrRepair() throws Exception {
        String token = signIn("13800000005");
        String last = null;
        for (int k = 1; k <= 6; k++) { // each order tells of itself, then of its cancellation
            last = rent(token, false, null, "BT10" + k);
            call("DELETE", ApiUrls.API_ORDER_URL + "?unified_order_no=" + last, token, null);
        }
        // A repair request that a staff member then accepts adds one more notification, which
        // becomes the newest.
        int service = call("POST", ApiUrls.API_SERVICE_URL, token, new JSONObject().put("service_type", 1).put("subject", "刹车失灵")
                .put("phone", "13800000005").put("address", "文三路100号").put("reserved_time", 1900000000)
                .put("lat", 30.27).put("lng", 120.15).toString()).getJSONObject("service").getInt("id");
        server.addPartner(2, "13900000002", "123456", "维修员");
        String staff = call("POST", ApiUrls.STAFF_LOGIN_URL, null, new JSONObject().put("phone", "13900000002")
                .put("password", PasswordEncoder.encode("123456")).toString()).getString("token");
        call("PUT", ApiUrls.STAFF_SERVICE_PROCESS_URL, staff, new JSONObject().put("service_id", service).put("action", "accept").toString());

        NotificationActivity screen = start(NotificationActivity.class);
        ListView list = screen.findViewById(R.id.listview);
        View layout = screen.findViewById(R.id.refreshLayout);
        // Six orders that each notify twice, plus the repair once, make 13 notifications: the
        // first page holds 10, and loading more brings the remaining 3.
        waitUntil(() -> list.getAdapter().getCount() == 10);
        loadMore(list);
        waitUntil(() -> list.getAdapter().getCount() == 13);
        // The last row is the oldest, the first order's pending-payment notice.
        assertEquals("订单待支付", text(row(list, 12), R.id.item_notification_title_tv));
        list.setSelection(0);
        idle();
        // With the list back at the top, a 300 px downward drag on the refresh layout reloads only
        // the first page.
        drag(layout, 50, 100, 0, 300);
        waitUntil(() -> list.getAdapter().getCount() == 10);

        idle();
        // Rows are newest first: the accepted repair opens its detail with the service id, and the
        // next row, the last order's cancellation, opens that order.
        assertEquals("维修工单已受理", text(list.getChildAt(0), R.id.item_notification_title_tv));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent repair = nextIntent();
        assertEquals(RepairDetailActivity.class.getName(), repair.getComponent().getClassName());
        assertEquals(service, repair.getIntExtra("service_id", 0));
        assertEquals("订单已取消", text(list.getChildAt(1), R.id.item_notification_title_tv));
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent order = nextIntent();
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(last, order.getStringExtra("order_id"));

        server.stop(); // a pull that fails ends: the list goes back up and can be pulled again
        drag(layout, 50, 100, 0, 300);
        waitToast("请求失败！");
        assertEquals(0, list.getTranslationY(), 0);
    }

    @Test
    public void mineTabShowsMyCardDepositAndMenu() throws Exception {
        String token = signIn("13800000006");
        rent(token, true, "BK003", "BT201", "BT202");
        MainActivity main = start(MainActivity.class);
        click(main, R.id.rbMine);
        // The deposit appears only after the mine tab's answer arrives, so the test waits for it.
        waitUntil(() -> "账户总押金：900.0元".equals(text(main, R.id.user_deposit_tv)));
        assertEquals("用户0006", text(main, R.id.user_nickname_tv));
        assertEquals("已实名认证", text(main, R.id.auth_status_tv));

        opens(main, R.id.profile_cardview, ProfileActivity.class);
        opens(main, R.id.settings_iv, SettingsActivity.class);
        opens(main, R.id.bike_manage_rl, BikeManageActivity.class);
        opens(main, R.id.my_repair_rl, MyRepairActivity.class);
        opens(main, R.id.about_app_rl, AboutUsActivity.class);
        opensPage(opens(main, R.id.my_service_rl, WebActivity.class), "guide/service.html");
        opensPage(opens(main, R.id.cooperation_rl, WebActivity.class), "cooperation/index.html");
        // Rating opens the app's store page by package name.
        click(main, R.id.grade_app_rl);
        Intent market = nextIntent();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.yzq.rent", market.getDataString());
        // Sharing to moments ends with the dialog closed and a failure toast shown.
        click(main, R.id.share_friend_rl);
        Dialog share = ShadowDialog.getLatestDialog();
        share.findViewById(R.id.share_moment_tv).performClick();
        assertFalse(share.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("分享失败："));

        // leaving the home before its answers come: they reach none of its tabs
        CompletableFuture<Void> held = new CompletableFuture<>();
        // The interceptor blocks every app request until held completes. newBuilder shares the
        // dispatcher, so waitForAnswers still sees these calls, while call is unaffected because
        // it uses its own client.
        OkHttpUtils.initClient(OkHttpUtils.getOkHttpClient().newBuilder().addInterceptor(chain -> {
            held.join();
            return chain.proceed(chain.request());
        }).build());
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        click(left.get(), R.id.rbMine);
        idle();
        // The home is destroyed while its mine-tab request is held. Releasing the request then
        // delivers answers to a screen that is gone, and the test passes if handling them throws
        // nothing.
        left.pause().stop().destroy();
        held.complete(null);
        waitForAnswers();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real image codecs
    public void profileShowsMeAndUploadsACroppedPortrait() throws Exception {
        String token = signIn("13800000007");
        MainActivity main = start(MainActivity.class);
        // The avatar on the home opens the profile.
        click(main, R.id.user_iv);
        ProfileActivity profile = next(ProfileActivity.class);
        waitUntil(() -> "13800000007".equals(text(profile, R.id.profile_phone_tv)));
        JSONObject me = call("GET", ApiUrls.API_SELF_URL, token, null).getJSONObject("user");
        assertEquals("用户0007", text(profile, R.id.profile_nickname_tv));
        assertEquals("未实名", text(profile, R.id.profile_auth_tv));
        // The registration time shown is the server's created value.
        assertEquals(me.getString("created"), text(profile, R.id.register_time_tv));
        opens(profile, R.id.identify_tv, UserAuthActivity.class);
        opens(profile, R.id.reset_password_tv, ResetPasswordActivity.class);

        ShadowActivity shadow = shadowOf(profile);
        // camera: the photo goes to the crop, which is cancelled
        click(profile, R.id.change_photo_tv);
        // The negative button chooses the camera.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", photo.getScheme()); // handed to another app: no file:// Uri
        assertTrue((camera.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        // Writes a blank 1200 by 900 PNG where the camera app would have saved the photo.
        save(photo, 1200, 900);
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        // The photo reaches the crop through the same Uri; cancelling the crop ends the upload
        // with a toast.
        assertEquals(photo, crop.intent.getData());
        shadow.receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        assertEquals("取消上传！", ShadowToast.getTextOfLatestToast());

        // gallery: the picked image is cropped square, shrunk and uploaded, then served back
        click(profile, R.id.change_photo_tv);
        // The positive button chooses the gallery.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        File picked = new File(app.getFilesDir(), "picked.png");
        save(Uri.fromFile(picked), 1600, 1200);
        // The picked image comes back as a file Uri in the result data.
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        crop = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop is asked for a 1:1 aspect ratio.
        assertEquals(1, crop.intent.getIntExtra("aspectX", 0));
        assertEquals(1, crop.intent.getIntExtra("aspectY", 0));
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(cropped, crop.intent.getClipData().getItemAt(0).getUri()); // the write grant covers it
        // The crop result is 1000 pixels square, while the portrait served back is 800 square.
        save(cropped, 1000, 1000);
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, null);
        waitToast("用户头像上传成功！");
        String url = call("GET", ApiUrls.API_SELF_URL, token, null).getJSONObject("user").getString("portrait_url");
        try (Response r = http.newCall(new Request.Builder().url(url).build()).execute()) {
            Bitmap served = BitmapFactory.decodeStream(r.body().byteStream());
            assertEquals(800, served.getWidth());
            assertEquals(800, served.getHeight());
        }

        // Verifying identity directly and then opening a fresh profile shows the verified state
        // and hides the identify link.
        call("POST", ApiUrls.API_USER_IDENTIFY_URL, token, "{\"name\":\"李四\",\"identity\":\"110101199003070021\"}");
        ProfileActivity verified = start(ProfileActivity.class);
        waitUntil(() -> "已实名".equals(text(verified, R.id.profile_auth_tv)));
        assertEquals(View.GONE, verified.findViewById(R.id.identify_tv).getVisibility());
        View auth = verified.findViewById(R.id.profile_auth_tv), authRow = (View) auth.getParent();
        // Once laid out, the status text ends exactly at the row's right padding.
        waitUntil(() -> auth.getRight() == authRow.getWidth() - authRow.getPaddingRight());
    }

    private void save(Uri file, int width, int height) throws Exception {
        try (OutputStream out = app.getContentResolver().openOutputStream(file)) {
            // Writes a blank ARGB bitmap of the given size; PNG is lossless, so the quality value
            // of 100 is ignored.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void settingsSwitchPushClearCacheAndLogOut() throws Exception {
        String token = signIn("13800000008");
        MainActivity main = start(MainActivity.class);
        click(main, R.id.rbMine);
        waitUntil(() -> "用户0008".equals(text(main, R.id.user_nickname_tv)));
        click(main, R.id.settings_iv);
        SettingsActivity settings = next(SettingsActivity.class);
        CompoundButton push = settings.findViewById(R.id.switchButton);
        // Push starts enabled; after it is turned off, the server is polled until push_enable
        // reads false.
        assertTrue(push.isChecked());
        push.setChecked(false);
        waitUntil(() -> !call("GET", ApiUrls.API_SELF_URL, token, null).getJSONObject("user").getBoolean("push_enable"));

        // Writes a 2048-byte file into the cache dir; the dialog reports it as 2048 / 1024 = 2.0
        // KB, and confirming deletes it.
        File cached = new File(app.getCacheDir(), "page.html");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[2048]);
        }
        click(settings, R.id.clear_cache_rl);
        assertEquals("缓存大小：2.0KB", dialog().getContentView().getText().toString());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(cached.exists());

        click(settings, R.id.app_update_rl);
        // The update check reports the current version as the latest, using a toast.
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
        opens(settings, R.id.my_profile_rl, ProfileActivity.class);
        opens(settings, R.id.set_account_rl, ResetPasswordActivity.class);
        // Logging out, once confirmed, clears the token, opens login in a new cleared task and
        // finishes settings.
        click(settings, R.id.exit_account_rl);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Intent login = nextIntent();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertEquals("", PrefsUtils.getString(app, "token", "x"));
        assertTrue(settings.isFinishing());

        PrefsUtils.put(app, "role", 1); // a partner's settings: no profile, the partner password screen
        SettingsActivity partner = start(SettingsActivity.class);
        assertEquals(View.GONE, partner.findViewById(R.id.my_profile_rl).getVisibility());
        // With role 1, the password screen is the staff one.
        opens(partner, R.id.set_account_rl, StaffResetPwdActivity.class);
    }

    @Test
    public void aboutShowsVersionPagesAndCall() throws Exception {
        AboutUsActivity about = start(AboutUsActivity.class);
        assertEquals("V1.2.0", text(about, R.id.current_version_tv));
        opensPage(opens(about, R.id.introduction_company_rl, WebActivity.class), "guide/instruction.html");
        opensPage(opens(about, R.id.user_protocol_rl, WebActivity.class), "guide/register.html");
        // Contact opens the dialer with a fixed number rather than placing the call.
        click(about, R.id.contact_us_rl);
        Intent dial = nextIntent();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000000", dial.getDataString());
        click(about, R.id.check_update_rl);
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
        // The back button finishes the screen.
        click(about, R.id.back_iv);
        assertTrue(about.isFinishing());
    }
}
