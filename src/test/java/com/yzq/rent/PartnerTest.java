/*
 * Robolectric tests that drive the partner screens against the fake server `server` from
 * `AppTest`: agents (role 1) stock bikes and batteries, rent them through the order form, page and
 * cancel orders, take returns and register products, while repair staff (role 2) accept, charge,
 * waive and reject repair requests. Each test first signs in through `login`, which leaves the
 * token in prefs for the screens to use. Test data is also seeded with direct `call`s. The private
 * helpers build customers, orders and repairs through the API, feed scanner results back to the
 * asking screen, and read QR codes off the screen.
 */
package com.yzq.rent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.king.base.util.PrefsUtils;
import com.yzq.rent.activity.LoginActivity;
import com.yzq.rent.activity.PositionActivity;
import com.yzq.rent.activity.QrCodeActivity;
import com.yzq.rent.activity.RepairEvaluateActivity;
import com.yzq.rent.activity.SettingsActivity;
import com.yzq.rent.admin.AdminLoginActivity;
import com.yzq.rent.admin.FillOrderActivity;
import com.yzq.rent.admin.FillRepairActivity;
import com.yzq.rent.admin.OrderQrcodeActivity;
import com.yzq.rent.admin.PartnerOrderActivity;
import com.yzq.rent.admin.PartnerOrderDetailActivity;
import com.yzq.rent.admin.PartnerRepairActivity;
import com.yzq.rent.admin.PartnerRepairDetailActivity;
import com.yzq.rent.admin.MainPartnerActivity;
import com.yzq.rent.admin.ReturnResultActivity;
import com.yzq.rent.admin.SearchRentalActivity;
import com.yzq.rent.admin.SearchUserActivity;
import com.yzq.rent.model.Payment;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.product.AdminProductActivity;
import com.yzq.rent.product.BindGumiEcuActivity;
import com.yzq.rent.product.ProductBikeActivity;
import com.yzq.rent.product.ProductBindActivity;
import com.yzq.rent.product.ProductBmsActivity;
import com.yzq.rent.product.ProductEcuActivity;
import com.yzq.rent.product.SyncEcuActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The partner side: agent and repair staff. */
public class PartnerTest extends AppTest {

    /** A partner signs in through AdminLoginActivity; returns the token it saved. */
    private String login(int role, String phone) {
        // Registers the partner on the fake server with a fixed password, so the form below can
        // only succeed with these exact credentials.
        server.addPartner(role, phone, "pw1234", "张三");
        // The role goes into prefs before the login screen starts. Tests pass 1 for an agent and 2
        // for staff, and the home screen shows different figures for each.
        PrefsUtils.put(app, "role", role);
        AdminLoginActivity a = start(AdminLoginActivity.class);
        type(a, R.id.admin_phone_et, phone);
        type(a, R.id.admin_pwd_et, "pw1234");
        click(a, R.id.activity_login_btn);
        // A successful sign-in must leave for the partner home; any other next screen fails the
        // test here, before a token is read.
        assertEquals(MainPartnerActivity.class.getName(), nextIntent().getComponent().getClassName());
        // Reads back what the sign-in stored. The default "" only comes back if no token was
        // saved.
        return PrefsUtils.getString(app, "token", "");
    }

    /** A customer, verified by real name; returns the user's token. */
    private String customer(String phone) throws Exception {
        // Gets a customer token from the fake server and then verifies the real name through the
        // API. The order form later needs the verified state to place an order.
        String token = server.userToken(phone);
        call("POST", ApiUrls.API_USER_IDENTIFY_URL, token, "{\"name\":\"李四\",\"identity\":\"110101199001011234\"}");
        return token;
    }

    /** The code a scan in product mode hands back to the screen that asked for it. */
    private void scan(Activity a, int button, String code) {
        // The button must launch the scanner in product mode. Nothing is scanned: the result is
        // handed straight back.
        click(a, button);
        Intent scan = nextIntent();
        assertEquals(QrCodeActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra("productMode", false));
        // Robolectric delivers this result to the activity as if the scanner had finished with
        // RESULT_OK and the given "code" extra.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("code", code));
    }

    /**
     * Presses the positive button of the newest dialog; the cast assumes that dialog is a
     * MaterialDialog.
     */
    private static void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Text of the QR code shown by the view. */
    private static String decode(ImageView v) throws Exception {
        // Assumes the view holds a BitmapDrawable, as the QR screen sets it.
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        // Copies the pixels row by row (stride = width) into one ARGB array for ZXing.
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // The hybrid binarizer turns luminance into black and white. QRCodeReader throws if no
        // code is found, which fails the calling test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
    }

    /** Goes from the user search to the order form for the customer. */
    private FillOrderActivity fillOrder(String phone) {
        SearchUserActivity s = start(SearchUserActivity.class);
        type(s, R.id.user_phone_et, phone);
        // Waits for the lookup to fill in the auth status. Clicking the order button before that
        // only yields the "find the user first" toast, as the rental test shows.
        waitUntil(() -> !text(s, R.id.user_auth_status_tv).isEmpty());
        click(s, R.id.fill_order_btn);
        return next(FillOrderActivity.class);
    }

    @Test
    public void agentHomeShowsFiguresOpensMenuAndLogsOutOnExpiry() throws Exception {
        // Agent account. Every request below is made with its token.
        String token = login(1, "13900000011");
        // stock: two bikes and three batteries, one of each rented out
        call("POST", ApiUrls.AGENT_BIKE_URL, token, "{\"bike_code\":\"B1\"}");
        call("POST", ApiUrls.AGENT_BIKE_URL, token, "{\"bike_code\":\"B2\"}");
        for (int k = 1; k <= 3; k++)
            call("POST", ApiUrls.AGENT_BATTERY_URL, token, "{\"bms_id\":" + k + ",\"battery_code\":\"C" + k + "\"}");
        // A paid order of B1 with C1 for a verified customer makes one bike and one battery count
        // as rented.
        server.confirmPayment(order(token, "{\"user_id\":" + userId(customer("13800000011"))
                + ",\"bike_code\":\"B1\",\"battery_code_list\":[\"C1\"],\"bike_lease\":1,\"battery_lease\":1}"));
        MainPartnerActivity home = start(MainPartnerActivity.class);
        // Figures read rented / total: one of two bikes here, and one of three batteries below.
        waitUntil(() -> text(home, R.id.rental_bike_tv).equals("1 / 2"));
        assertEquals("1 / 3", text(home, R.id.rental_battery_tv));
        call("POST", ApiUrls.AGENT_BIKE_URL, token, "{\"bike_code\":\"B3\"}");
        // A pull-down on the refresh layout reloads the figures, so the bike B3 added through the
        // API shows up as a third bike.
        drag(home.findViewById(R.id.refreshLayout), 50, 20, 0, 380);
        waitUntil(() -> text(home, R.id.rental_bike_tv).equals("1 / 3"));
        GridView grid = home.findViewById(R.id.grid_view);
        // Expected targets of the agent grid, in item order; item k must open menu[k].
        Class<?>[] menu = {SearchUserActivity.class, SearchRentalActivity.class, AdminProductActivity.class, PartnerOrderActivity.class};
        assertEquals(menu.length, grid.getAdapter().getCount());
        for (int k = 0; k < menu.length; k++) {
            grid.performItemClick(null, k, k);
            assertEquals(menu[k].getName(), nextIntent().getComponent().getClassName());
        }
        click(home, R.id.setting_iv);
        SettingsActivity settings = next(SettingsActivity.class); // a partner has no saved user
        CompoundButton push = settings.findViewById(R.id.switchButton);
        // The push switch must still be on once the server has answered.
        push.setChecked(true);
        waitForAnswers();
        assertTrue(push.isChecked());

        // An invalid token makes the next refresh fail with an expired login.
        PrefsUtils.put(app, "token", "expired");
        drag(home.findViewById(R.id.refreshLayout), 50, 20, 0, 380);
        Intent back = nextIntent();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        // Expired login clears the task, goes to LoginActivity and finishes the home screen.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && home.isFinishing());
        // The "x" default proves the token is stored as an empty string rather than removed.
        assertEquals("", PrefsUtils.getString(app, "token", "x"));
    }

    @Test
    public void agentRentsBikeAndBatteriesToAUserAndShowsThePaymentCode() throws Exception {
        // Stock: one bike and two batteries, so every code scanned below exists.
        String agent = login(1, "13900000012");
        call("POST", ApiUrls.AGENT_BIKE_URL, agent, "{\"bike_code\":\"B1\"}");
        call("POST", ApiUrls.AGENT_BATTERY_URL, agent, "{\"bms_id\":1,\"battery_code\":\"C1\"}");
        call("POST", ApiUrls.AGENT_BATTERY_URL, agent, "{\"bms_id\":2,\"battery_code\":\"C2\"}");
        customer("13800000001");
        SearchUserActivity s = start(SearchUserActivity.class);
        // Ordering before a user has been looked up only shows a toast.
        click(s, R.id.fill_order_btn);
        waitToast("请先查找用户信息");
        type(s, R.id.user_phone_et, "13800000001");
        waitUntil(() -> text(s, R.id.user_name_tv).equals("李四"));
        assertEquals("已认证", text(s, R.id.user_auth_status_tv));
        click(s, R.id.fill_order_btn);
        FillOrderActivity o = next(FillOrderActivity.class);
        assertEquals("3个月", text(o, R.id.rental_duration_tv));
        // three months at first: deposits 500 + 200 a battery, rent 150 a bike and 60 a battery each month
        scan(o, R.id.bike_scan_iv, "B1");
        // Bike only, three months: 500 deposit + 3 × 150 rent = 950.
        waitUntil(() -> text(o, R.id.order_total_amount_tv).equals("订单总计：¥950.0"));
        scan(o, R.id.battery_scan_iv, "C1");
        // Adding C1: 950 + 200 deposit + 3 × 60 rent = 1330.
        waitUntil(() -> text(o, R.id.order_total_amount_tv).equals("订单总计：¥1330.0"));
        scan(o, R.id.add_battery_rl, "C2");
        // The second battery through the add row: 1330 + 380 = 1710, with deposits 500 + 200 + 200
        // = 900.
        waitUntil(() -> text(o, R.id.order_total_amount_tv).equals("订单总计：¥1710.0"));
        assertEquals("¥900.0", text(o, R.id.total_deposit_tv));
        click(o, R.id.rental_duration_rl);
        // Monthly rent is now 150 + 60 + 60 = 270. 4140 = 900 + 12 × 270, so picker entry 6 is a
        // twelve-month lease.
        pick(6);
        waitUntil(() -> text(o, R.id.order_total_amount_tv).equals("订单总计：¥4140.0"));
        click(o, R.id.rental_duration_rl);
        pick(1);
        // 1440 = 900 + 2 × 270: entry 1 is two months, as the label confirms.
        waitUntil(() -> text(o, R.id.order_total_amount_tv).equals("订单总计：¥1440.0"));
        assertEquals("2个月", text(o, R.id.rental_duration_tv));
        // Placing the order opens its detail page, which stays unpaid until paid.
        click(o, R.id.get_order_info_tv);
        PartnerOrderDetailActivity d = next(PartnerOrderDetailActivity.class);
        waitUntil(() -> text(d, R.id.order_status_tv).equals("订单待支付"));
        String no = text(d, R.id.unified_order_id_tv);
        assertEquals("¥1440.0", text(d, R.id.order_total_amount_tv));
        click(d, R.id.activity_order_detail_qrcode);
        OrderQrcodeActivity q = next(OrderQrcodeActivity.class);
        assertEquals("【" + no + "】", text(q, R.id.order_qrcode_serial_tv));
        // The QR code must hold exactly the order number shown in brackets above it.
        assertEquals(no, decode(q.findViewById(R.id.order_qrcode_iv)));
    }

    @Test
    public void orderFormRefusesWhatCannotBeRented() throws Exception {
        // The only stock is battery C1, so any bike code is unknown.
        String agent = login(1, "13900000013");
        call("POST", ApiUrls.AGENT_BATTERY_URL, agent, "{\"bms_id\":1,\"battery_code\":\"C1\"}");
        SearchUserActivity s = start(SearchUserActivity.class);
        type(s, R.id.user_phone_et, "13800000002");
        // An unregistered phone is refused. The user is then created without real-name
        // verification.
        waitToast("用户不存在");
        server.userToken("13800000002");
        FillOrderActivity o = fillOrder("13800000002");
        assertEquals("实名认证：未认证", text(o, R.id.user_identify_tv));
        scan(o, R.id.bike_scan_iv, "B9");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // An unknown bike gives an alert titled "车辆不存在" (vehicle does not exist) and leaves the
        // bike field empty.
        assertEquals("车辆不存在", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("", text(o, R.id.bike_id_et));
        scan(o, R.id.battery_scan_iv, "C1");
        // Battery only, three months: 200 deposit + 3 × 60 = 380.
        waitUntil(() -> text(o, R.id.order_total_amount_tv).equals("订单总计：¥380.0"));
        scan(o, R.id.add_battery_rl, "C1");
        // The same code on the second battery slot is refused as a duplicate.
        waitToast("两个电池的编号重复！");
        click(o, R.id.other_battery_delete_iv);
        click(o, R.id.get_order_info_tv);
        // Even with a valid battery, an unverified user can't order.
        waitToast("用户未实名认证，无法下单");
    }

    private int userId(String token) throws Exception {
        // The user's numeric id, which agent orders need as user_id.
        return call("GET", ApiUrls.API_SELF_URL, token, null).getJSONObject("user").getInt("id");
    }

    /** An order the agent makes for a user; returns its number. */
    private String order(String agent, String json) throws Exception {
        // Creates the order and returns unified_order.unified_order_no from the response.
        return call("POST", ApiUrls.AGENT_ORDER_URL, agent, json).getJSONObject("unified_order").getString("unified_order_no");
    }

    /** Orders of the agent for a user, one new battery each; returns their numbers, oldest first. */
    private List<String> orders(String agent, int count) throws Exception {
        // All orders go to one verified customer. Each loop adds battery Ck with bms_id k, so no
        // battery is ordered twice.
        int userId = userId(customer("13800000003"));
        List<String> out = new ArrayList<>();
        for (int k = 1; k <= count; k++) {
            call("POST", ApiUrls.AGENT_BATTERY_URL, agent, "{\"bms_id\":" + k + ",\"battery_code\":\"C" + k + "\"}");
            // battery_lease 1 is one month: 200 deposit + 60 rent, as the detail test checks.
            out.add(order(agent, "{\"user_id\":" + userId + ",\"battery_code_list\":[\"C" + k + "\"],\"battery_lease\":1}"));
        }
        return out;
    }

    private int status(String token, String no) throws Exception {
        // Numeric order_status read straight from the server. The tests expect 2 after a cancel.
        return call("GET", ApiUrls.AGENT_ORDER_URL + "?unified_order_no=" + no, token, null).getJSONObject("unified_order").getInt("order_status");
    }

    @Test
    public void agentOrdersInTabsPageCancelAndShowTheCode() throws Exception {
        String agent = login(1, "13900000014");
        // Eleven unpaid orders, one more than a page; the oldest is then paid.
        List<String> nos = orders(agent, 11);
        server.confirmPayment(nos.get(0));
        PartnerOrderActivity a = start(PartnerOrderActivity.class);
        ListView[] lists = new ListView[4];
        waitUntil(() -> {
            // Each tab fragment keeps its own list. Its "intent_int_index" argument gives the tab
            // it belongs to, so lists[k] is tab k.
            for (Fragment fr : a.getSupportFragmentManager().getFragments())
                if (fr.getView() != null) lists[fr.getArguments().getInt("intent_int_index")] = fr.getView().findViewById(R.id.listview);
            // Ready once all four tabs exist, tab 0 shows its first page of ten, and tab 2 shows
            // the single paid order.
            return lists[3] != null && lists[0].getCount() == 10 && lists[2].getCount() == 1;
        });
        assertEquals("订单已支付", text(row(lists[2], 0), R.id.item_receipt_order_tv));
        ListView all = lists[0];
        loadMore(all);
        // Loading more brings the eleventh order onto the all-orders tab.
        waitUntil(() -> all.getCount() == 11);

        row(all, 0).findViewById(R.id.item_receipt_order_tv).performClick();
        Intent code = nextIntent();
        assertEquals(OrderQrcodeActivity.class.getName(), code.getComponent().getClassName());
        // Rows are newest first: row 0 is the eleventh order, and its receipt button passes the
        // whole Payment to the QR screen.
        assertEquals(nos.get(10), ((Payment) code.getSerializableExtra("order")).getUnified_order_no());
        all.performItemClick(null, 1, 1);
        // Tapping row 1 opens the detail for the tenth order by its number.
        assertEquals(nos.get(9), nextIntent().getStringExtra("order_id"));
        row(all, 0).findViewById(R.id.item_cancel_order_tv).performClick();
        waitToast("订单取消成功");
        // The cancel must reach the server, not just the row.
        assertEquals(2, status(agent, nos.get(10)));
        // After the cancel the list is reloaded to one page. The cancelled order stays on top with
        // no cancel button and a disabled receipt button.
        waitUntil(() -> all.getCount() == 10);
        View cancelled = row(all, 0);
        assertEquals("已取消", text(cancelled, R.id.item_status_tv));
        assertEquals(View.GONE, cancelled.findViewById(R.id.item_cancel_order_tv).getVisibility());
        assertFalse(cancelled.findViewById(R.id.item_receipt_order_tv).isEnabled());
        // a pull down that the server refuses ends, and so does one that fails
        all.setSelection(0);
        waitForAnswers();
        PrefsUtils.put(app, "token", "expired");
        drag((View) all.getParent(), 50, 100, 0, 300);
        waitToast("登录已过期，请重新登录");
        // A refused refresh still ends, and the list springs back to no offset.
        assertEquals(0, all.getTranslationY(), 0);
        server.stop();
        drag((View) all.getParent(), 50, 100, 0, 300);
        waitToast("请求失败！");
        // With the server stopped the request fails, and the pull is ended the same way.
        assertEquals(0, all.getTranslationY(), 0);
    }

    @Test
    public void orderDetailShowsLinesAndTotalsAndCancels() throws Exception {
        String agent = login(1, "13900000015");
        List<String> nos = orders(agent, 2);
        String no = nos.get(0);
        server.confirmPayment(nos.get(1));
        // A paid order can't be cancelled, but its QR code stays available.
        PartnerOrderDetailActivity paid = start(PartnerOrderDetailActivity.class,
                new Intent(app, PartnerOrderDetailActivity.class).putExtra("order_id", nos.get(1)));
        waitUntil(() -> text(paid, R.id.order_status_tv).equals("订单已支付"));
        assertEquals(View.INVISIBLE, paid.findViewById(R.id.activity_order_cancel).getVisibility());
        assertTrue(paid.findViewById(R.id.activity_order_detail_qrcode).isEnabled());
        Intent i = new Intent(app, PartnerOrderDetailActivity.class).putExtra("order_id", no);
        PartnerOrderDetailActivity d = start(PartnerOrderDetailActivity.class, i);
        waitUntil(() -> text(d, R.id.order_status_tv).equals("订单待支付"));
        // One battery for one month: 200 deposit + 60 rent = 260, in one line.
        assertEquals("¥200.0", text(d, R.id.order_total_deposit_tv));
        assertEquals("¥60.0", text(d, R.id.order_total_rental_tv));
        assertEquals("¥260.0", text(d, R.id.order_total_amount_tv));
        assertEquals(1, ((ListView) d.findViewById(R.id.listview)).getCount());
        assertTrue(d.findViewById(R.id.activity_order_detail_qrcode).isEnabled());
        click(d, R.id.activity_order_cancel);
        waitToast("订单取消成功");
        waitUntil(() -> text(d, R.id.order_status_tv).equals("订单已取消"));
        assertEquals(View.INVISIBLE, d.findViewById(R.id.activity_order_cancel).getVisibility());
        // After cancelling, both cancel and QR code are unavailable.
        assertFalse(d.findViewById(R.id.activity_order_detail_qrcode).isEnabled());
        assertEquals(2, status(agent, no));
    }

    @Test
    public void agentTakesBackABikeAndRefundsItsDeposit() throws Exception {
        String agent = login(1, "13900000016");
        call("POST", ApiUrls.AGENT_BIKE_URL, agent, "{\"bike_code\":\"B1\"}");
        call("POST", ApiUrls.AGENT_BATTERY_URL, agent, "{\"bms_id\":1,\"battery_code\":\"C1\"}");
        String user = customer("13800000004");
        // The customer rents and pays for bike B1 and battery C1, so there are two rental rows and
        // 500 in bike deposit.
        server.confirmPayment(order(agent, "{\"user_id\":" + userId(user) + ",\"bike_code\":\"B1\",\"battery_code_list\":[\"C1\"],\"bike_lease\":1,\"battery_lease\":1}"));
        SearchRentalActivity r = start(SearchRentalActivity.class);
        click(r, R.id.activity_return_bike_tv);
        // Returning before any user is found only shows a toast.
        waitToast("请输入手机号搜索用户");
        type(r, R.id.user_phone_et, "13800000004");
        ListView list = r.findViewById(R.id.listview);
        waitUntil(() -> list.getCount() == 2);
        assertEquals("车辆总押金：500.0元", text(r, R.id.user_bike_deposit_tv));
        type(r, R.id.user_phone_et, "13800000099"); // nobody: the user found before is neither shown nor refunded
        waitToast("用户不存在");
        assertEquals(0, list.getCount());
        click(r, R.id.activity_return_bike_tv);
        waitToast("请输入手机号搜索用户");
        type(r, R.id.user_phone_et, "13800000004");
        waitUntil(() -> list.getCount() == 2);
        View bike = row(list, 0);
        assertEquals("B1", text(bike, R.id.item_bike_serial_tv));
        assertEquals("正常租借中", text(bike, R.id.item_rental_status_tv));
        // The bike deposit can't be refunded while the bike is still rented.
        click(r, R.id.activity_return_bike_tv);
        confirm();
        waitToast("请先归还车辆");
        // Unbinding the bike row returns it and leaves only the battery row.
        bike.findViewById(R.id.item_rental_unbind_tv).performClick();
        confirm();
        waitToast("车辆已成功归还！");
        waitUntil(() -> list.getCount() == 1);
        click(r, R.id.activity_return_bike_tv);
        confirm();
        // With no bike left, the refund goes through and opens the result screen.
        ReturnResultActivity done = next(ReturnResultActivity.class);
        assertEquals("车辆押金退还成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, call("GET", ApiUrls.DEVICE_URL, user, null).getDouble("bike_deposit"), 0);
        // Only the bike deposit goes back; the 200 battery deposit is untouched.
        assertEquals(200, call("GET", ApiUrls.DEVICE_URL, user, null).getDouble("battery_deposit"), 0);
        click(done, R.id.back_to_main_btn);
        assertEquals(MainPartnerActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    @Test
    public void agentProducesBikesBatteriesAndEcus() throws Exception {
        String agent = login(1, "13900000017");
        AdminProductActivity menu = start(AdminProductActivity.class);
        click(menu, R.id.product_bike_rl);
        ProductBikeActivity bike = next(ProductBikeActivity.class);
        // Creating a bike with no code is refused before any request.
        click(bike, R.id.product_btn);
        waitToast("请填写车辆编号");
        scan(bike, R.id.bike_code_iv, "B1");
        click(bike, R.id.product_btn);
        waitToast("创建成功");
        // A successful creation closes the bike screen.
        assertTrue(bike.isFinishing());
        click(menu, R.id.product_bind_rl);
        ProductBindActivity bind = next(ProductBindActivity.class);
        scan(bind, R.id.bike_code_iv, "B1");
        scan(bind, R.id.ecu_code_iv, "E1");
        // The bind screen stays open; binding to E1 before that ECU exists fails on the server.
        click(bind, R.id.bind_btn);
        waitToast("ECU不存在");
        // registering an ECU is hidden from the menu; its screen is still in the manifest
        assertEquals(View.GONE, menu.findViewById(R.id.product_ecu_rl).getVisibility());
        ProductEcuActivity ecu = start(ProductEcuActivity.class);
        // A scanned JSON payload is split up: its TOKEN value lands in the token field.
        scan(ecu, R.id.ecu_token_iv, "{\"UUID\":\"U1\",\"TOKEN\":\"T1\"}");
        assertEquals("T1", text(ecu, R.id.ecu_token_et));
        click(ecu, R.id.product_btn);
        waitToast("请填写ECU编号");
        scan(ecu, R.id.ecu_code_iv, "E1");
        click(ecu, R.id.product_btn);
        waitToast("创建成功");
        // Once E1 exists, the same bind screen binds B1 to it.
        click(bind, R.id.bind_btn);
        waitToast("绑定成功");
        click(menu, R.id.product_bms_rl);
        ProductBmsActivity bms = next(ProductBmsActivity.class);
        assertEquals(InputType.TYPE_CLASS_NUMBER, bms.<EditText>findViewById(R.id.bms_code_et).getInputType()); // read as an int
        assertEquals(InputType.TYPE_CLASS_TEXT, bms.<EditText>findViewById(R.id.battery_code_et).getInputType() & InputType.TYPE_MASK_CLASS);
        // "x1" is not a number, so creation is refused until the integer 42 is scanned.
        scan(bms, R.id.bms_code_iv, "x1");
        scan(bms, R.id.battery_scan_iv, "C1");
        click(bms, R.id.product_btn);
        waitToast("电池编号必须为整型数据！");
        scan(bms, R.id.bms_code_iv, "42");
        click(bms, R.id.product_btn);
        waitToast("创建成功");
        click(menu, R.id.sync_ecu_rl);
        SyncEcuActivity sync = next(SyncEcuActivity.class);
        // Syncing works for the E1 created above.
        scan(sync, R.id.ecu_code_iv, "E1");
        click(sync, R.id.product_btn);
        waitToast("同步ECU数据成功");
        click(menu, R.id.product_bind_gumi_rl);
        BindGumiEcuActivity gumi = next(BindGumiEcuActivity.class);
        scan(gumi, R.id.bike_code_iv, "B1");
        scan(gumi, R.id.ecu_code_iv, "860000000000001");
        click(gumi, R.id.product_btn);
        waitToast("绑定谷米设备成功");
        JSONObject self = call("GET", ApiUrls.AGENT_SELF_URL, agent, null).getJSONObject("self");
        // The agent's own figures count the one bike and one battery made here.
        assertEquals(1, self.getInt("bike_amount"));
        assertEquals(1, self.getInt("battery_amount"));
    }

    /** Repairs a customer applies for, subjects R1..Rn; returns the customer's token. */
    private String repairs(String phone, int count) throws Exception {
        // Repairs are created in order, so R k gets service id k, as the later tests rely on.
        String user = server.userToken(phone);
        for (int k = 1; k <= count; k++)
            call("POST", ApiUrls.API_SERVICE_URL, user, "{\"service_type\":1,\"subject\":\"R" + k + "\",\"reserved_time\":1700000000,"
                    + "\"address\":\"文三路100号\",\"lat\":30.27,\"lng\":120.15,\"phone\":\"" + phone + "\"}");
        return user;
    }

    private <T extends Activity> T screen(Class<T> type, String key, int value) {
        // Starts the screen with a single int extra, such as the service id.
        return start(type, new Intent(app, type).putExtra(key, value));
    }

    @Test
    public void staffWorksThroughRepairListsByState() throws Exception {
        // Eleven waiting repairs, more than one page of ten.
        String user = repairs("13800000005", 11);
        String staff = login(2, "13900000021");
        MainPartnerActivity home = start(MainPartnerActivity.class);
        // The staff home labels its first figure as repairs in progress instead of rented bikes.
        waitUntil(() -> text(home, R.id.rental_bike_label).equals("处理中工单"));
        ((GridView) home.findViewById(R.id.grid_view)).performItemClick(null, 0, 0);
        PartnerRepairActivity waiting = next(PartnerRepairActivity.class);
        ListView list = waiting.findViewById(R.id.listview);
        waitUntil(() -> list.getCount() == 10);
        loadMore(list);
        waitUntil(() -> list.getCount() == 11);
        View first = row(list, 0);
        // Newest first: R11 heads the waiting list. Waiting rows can't be charged yet.
        assertEquals("R11", text(first, R.id.item_repair_title_tv));
        assertEquals(View.GONE, first.findViewById(R.id.item_receipt_repair_tv).getVisibility());
        first.findViewById(R.id.item_accept_repair_tv).performClick();
        confirm();
        waitToast("已接受用户申请，请立即前往!");
        // The accepted repair leaves the waiting list, leaving ten.
        waitUntil(() -> list.getCount() == 10);
        row(list, 0).findViewById(R.id.item_reject_repair_tv).performClick();
        confirm();
        waitToast("您已拒绝用户申请!");
        // R10, now on top, was rejected; the server records status 4 for it.
        assertEquals(4, call("GET", ApiUrls.API_SERVICE_URL + "?service_id=10", user, null).getJSONObject("service").getInt("service_status"));
        MainPartnerActivity figures = start(MainPartnerActivity.class);
        // A fresh home screen counts the one accepted repair as in progress.
        waitUntil(() -> text(figures, R.id.rental_bike_tv).equals("1"));

        click(waiting, R.id.repair_accepted_ly);
        PartnerRepairActivity accepted = next(PartnerRepairActivity.class);
        ListView mine = accepted.findViewById(R.id.listview);
        waitUntil(() -> mine.getCount() == 1);
        View r = row(mine, 0);
        // An accepted repair with no fee order offers to collect payment.
        assertEquals("去收款", text(r, R.id.item_receipt_repair_tv));
        r.findViewById(R.id.item_contact_user_tv).performClick();
        // Contacting the user shows the phone number in a toast.
        assertEquals("13800000005", ShadowToast.getTextOfLatestToast());
        r.findViewById(R.id.item_receipt_repair_tv).performClick();
        Intent fill = nextIntent();
        assertEquals(FillRepairActivity.class.getName(), fill.getComponent().getClassName());
        // Collecting opens the fee form for service 11 and its user.
        assertEquals(11, fill.getIntExtra("service_id", 0));
        assertEquals(userId(user), fill.getIntExtra("user_id", 0));
        // A fee order made through the API switches the row from collecting to showing that order.
        String no = call("POST", ApiUrls.STAFF_ORDER_URL, staff, "{\"user_id\":" + userId(user) + ",\"service_id\":11,\"service_fee\":50}")
                .getJSONObject("unified_order").getString("unified_order_no");
        click(waiting, R.id.repair_accepted_ly);
        ListView again = next(PartnerRepairActivity.class).findViewById(R.id.listview);
        waitUntil(() -> again.getCount() == 1);
        assertEquals("收款订单", text(row(again, 0), R.id.item_receipt_repair_tv));
        row(again, 0).findViewById(R.id.item_receipt_repair_tv).performClick();
        // The row now opens the fee order by its number.
        assertEquals(no, nextIntent().getStringExtra("order_id"));

        server.confirmPayment(no);
        click(waiting, R.id.repair_completed_ly);
        ListView done = next(PartnerRepairActivity.class).findViewById(R.id.listview);
        waitUntil(() -> done.getCount() == 1);
        // Once paid the repair is completed, but it can't be evaluated until the customer has
        // rated it.
        assertFalse(row(done, 0).findViewById(R.id.item_repair_evaluate_tv).isEnabled());
        call("POST", ApiUrls.API_SERVICE_APPRAISAL_URL, user, "{\"service_id\":11,\"attitude_stars\":5,\"speed_stars\":4}");
        click(waiting, R.id.repair_evaluted_ly);
        ListView rated = next(PartnerRepairActivity.class).findViewById(R.id.listview);
        waitUntil(() -> rated.getCount() == 1);
        assertEquals("查看评价", text(row(rated, 0), R.id.item_repair_evaluate_tv));
        row(rated, 0).findViewById(R.id.item_repair_evaluate_tv).performClick();
        Intent evaluation = nextIntent();
        assertEquals(RepairEvaluateActivity.class.getName(), evaluation.getComponent().getClassName());
        // The evaluation screen is opened in staff mode for service 11.
        assertTrue(evaluation.getBooleanExtra("staff", false));
        assertEquals(11, evaluation.getIntExtra("service_id", 0));
        server.stop();
        drag((View) rated.getParent(), 50, 20, 0, 380);
        waitToast("请求失败！");
        assertEquals(0, rated.getTranslationY(), 0); // the failed refresh is ended too
    }

    @Test
    public void staffRepairDetailAcceptsChargesAFeeOrWaivesIt() throws Exception {
        String user = repairs("13800000006", 3);
        String staff = login(2, "13900000022");
        PartnerRepairDetailActivity d = screen(PartnerRepairDetailActivity.class, "service_id", 1);
        // Service 1 is waiting: it can be rejected but not charged.
        waitUntil(() -> text(d, R.id.repair_status_tv).equals("工单等待受理"));
        assertEquals(View.VISIBLE, d.findViewById(R.id.reject_repair_tv).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.receipt_repair_tv).getVisibility());
        click(d, R.id.accept_repair_tv);
        confirm();
        waitUntil(() -> text(d, R.id.repair_status_tv).equals("工单已受理"));
        assertEquals("去收款", text(d, R.id.receipt_repair_tv));
        click(d, R.id.repair_call_phone_iv);
        Intent dial = nextIntent();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000006", dial.getDataString());
        click(d, R.id.repair_address_rl);
        Intent map = nextIntent();
        assertEquals(PositionActivity.class.getName(), map.getComponent().getClassName());
        // The map opens at the longitude sent with the request.
        assertEquals(120.15, map.getDoubleExtra("lng", 0), 1e-9);
        click(d, R.id.receipt_repair_tv);
        FillRepairActivity fill = next(FillRepairActivity.class);
        assertEquals(InputType.TYPE_CLASS_NUMBER, fill.<EditText>findViewById(R.id.repair_fee_et).getInputType()); // whole yuan, read as an int
        click(fill, R.id.repair_receipt_btn);
        waitToast("请填写维修费用！");
        // The value is above int's maximum of 2147483647, so it is refused.
        type(fill, R.id.repair_fee_et, "3000000000"); // more than an int holds
        click(fill, R.id.repair_receipt_btn);
        waitToast("请填写正确的维修费用！");
        type(fill, R.id.repair_fee_et, "80");
        click(fill, R.id.repair_receipt_btn);
        // A valid fee creates the order and shows its QR code with the amount.
        OrderQrcodeActivity q = next(OrderQrcodeActivity.class);
        assertEquals("¥80.0", text(q, R.id.order_total_amount_tv));
        PartnerRepairDetailActivity charged = screen(PartnerRepairDetailActivity.class, "service_id", 1);
        waitUntil(() -> text(charged, R.id.receipt_repair_tv).equals("收款订单"));
        assertEquals("维修费用：¥80.0", text(charged, R.id.amount_repair_tv));
        click(charged, R.id.receipt_repair_tv);
        PartnerOrderDetailActivity o = next(PartnerOrderDetailActivity.class);
        waitUntil(() -> text(o, R.id.order_status_tv).equals("订单待支付"));
        // A repair fee order shows its own total label and hides the amount row.
        assertEquals("维修费用：", text(o, R.id.order_total_amount_label));
        assertEquals(View.GONE, o.findViewById(R.id.order_amount_rl).getVisibility());
        click(o, R.id.activity_order_cancel);
        waitUntil(() -> text(o, R.id.order_status_tv).equals("订单已取消"));
        PartnerRepairDetailActivity again = screen(PartnerRepairDetailActivity.class, "service_id", 1);
        // Cancelling the fee order makes the repair chargeable again.
        waitUntil(() -> text(again, R.id.receipt_repair_tv).equals("去收款"));

        // Service 2 is accepted through the API so the fee form can waive it directly.
        call("PUT", ApiUrls.STAFF_SERVICE_PROCESS_URL, staff, "{\"service_id\":2,\"action\":\"accept\"}");
        FillRepairActivity free = start(FillRepairActivity.class, new Intent(app, FillRepairActivity.class)
                .putExtra("service_id", 2).putExtra("user_id", userId(user)));
        click(free, R.id.repair_free_tv);
        confirm();
        waitToast("维修工单已完成，未收取费用!");
        PartnerRepairDetailActivity waived = screen(PartnerRepairDetailActivity.class, "service_id", 2);
        waitUntil(() -> text(waived, R.id.repair_status_tv).equals("工单维修完成"));
        assertEquals("本次维修免费", text(waived, R.id.amount_repair_tv));
        // A waived repair ends as completed and free, with evaluation disabled.
        assertFalse(waived.findViewById(R.id.evaluate_repair_tv).isEnabled());

        PartnerRepairDetailActivity rejected = screen(PartnerRepairDetailActivity.class, "service_id", 3);
        waitUntil(() -> text(rejected, R.id.repair_status_tv).equals("工单等待受理"));
        click(rejected, R.id.reject_repair_tv);
        confirm();
        waitUntil(() -> text(rejected, R.id.repair_status_tv).equals("工单已拒绝"));
        // After a rejection the repair can no longer be accepted.
        assertEquals(View.GONE, rejected.findViewById(R.id.accept_repair_tv).getVisibility());

        server.stop(); // the detail can't be loaded: its place can't be opened either
        PartnerRepairDetailActivity failed = screen(PartnerRepairDetailActivity.class, "service_id", 3);
        waitToast("请求失败！");
        // The click must not throw, even though no detail arrived.
        click(failed, R.id.repair_address_rl);
    }
}
