/*
 * Drives the rental app's screens under Robolectric against a test server, checking rentals,
 * extensions, order lookup and payment end to end. pendingOrder builds the shared starting state
 * over HTTP: a verified, signed-in customer plus an agent's unpaid order for one bike and two
 * batteries. It also stores both tokens in fields, so orderStatus only works after pendingOrder
 * has run. The server's confirmPayment marks an order paid without the app. The screen tests then
 * read on-screen text, toasts, dialogs and launched intents, and compare money figures against the
 * prices these orders produce.
 */
package com.yzq.rent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.content.ContentValues;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alipay.sdk.app.PayTask;
import com.yzq.rent.activity.BikeManageActivity;
import com.yzq.rent.activity.ExtendRentActivity;
import com.yzq.rent.activity.InputOrderActivity;
import com.yzq.rent.activity.MainActivity;
import com.yzq.rent.activity.OrderActivity;
import com.yzq.rent.activity.PayResultActivity;
import com.yzq.rent.activity.QrCodeActivity;
import com.yzq.rent.base.WebActivity;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.util.PasswordEncoder;
import com.yzq.rent.util.QrCodeUtil;
import com.yzq.rent.util.zxing.camera.CameraManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My rentals, extending them, scanning or typing an order, paying or cancelling it. */
public class RentalOrderTest extends AppTest {
    /**
     * The customer's phone: signIn uses it and the agent later finds the same user by it.
     */
    private static final String PHONE = "13800000001";
    /**
     * Tokens set by pendingOrder; agent must be set before orderStatus is called.
     */
    private String agent, user;

    /**
     * Runs after every test so an Alipay result stubbed by one test cannot leak into the next;
     * with null, a payment reports as cancelled.
     */
    @After
    public void resetAlipay() {
        PayTask.setResultForTest(null);
    }

    // ---- the customer's rental, made through the server's own flows over HTTP ----

    private JSONObject ok(String method, String url, String token, String json) throws Exception {
        // The HTTP status is read from the JSON body, and the whole body is the failure message so
        // a refused call shows the server's reason.
        JSONObject out = call(method, url, token, json);
        assertEquals(out.toString(), 200, out.getInt("status"));
        return out;
    }

    /** A verified customer, signed in, and an agent's unpaid order renting them bike B1 and batteries C1, C2 for a month. */
    private String pendingOrder() throws Exception {
        // The user must exist and pass identity checks before the agent can look them up by phone
        // and write an order for them.
        user = signIn(PHONE);
        ok("POST", ApiUrls.API_USER_IDENTIFY_URL, user, "{\"name\":\"张三\",\"identity\":\"110101199001011234\"}");
        server.addPartner(1, "13900000001", "123456", "代理商");
        agent = ok("POST", ApiUrls.AGENT_LOGIN_URL, null, "{\"phone\":\"13900000001\",\"password\":\""
                + PasswordEncoder.encode("123456") + "\"}").getString("token");
        // The bike and each battery must be registered to this agent before the order can name
        // them by code; each battery also carries its own bms_id.
        ok("POST", ApiUrls.AGENT_BIKE_URL, agent, "{\"bike_code\":\"B1\"}");
        ok("POST", ApiUrls.AGENT_BATTERY_URL, agent, "{\"bms_id\":\"M1\",\"battery_code\":\"C1\"}");
        ok("POST", ApiUrls.AGENT_BATTERY_URL, agent, "{\"bms_id\":\"M2\",\"battery_code\":\"C2\"}");
        int id = ok("GET", ApiUrls.AGENT_USER_URL + "?phone=" + PHONE, agent, null).getJSONObject("user").getInt("id");
        // A one-month lease of B1, C1 and C2 costs 150 + 2*60 = 270 rent and 500 + 400 deposit,
        // the figures the tests below check.
        return ok("POST", ApiUrls.AGENT_ORDER_URL, agent, "{\"user_id\":" + id + ",\"bike_code\":\"B1\",\"bike_lease\":1,"
                + "\"battery_code_list\":[\"C1\",\"C2\"],\"battery_lease\":1}")
                .getJSONObject("unified_order").getString("unified_order_no");
    }

    /**
     * Asks the server through the agent API, so it shows the stored status and not what the app
     * displays.
     */
    private String orderStatus(String orderNo) throws Exception {
        return ok("GET", ApiUrls.AGENT_ORDER_URL + "?unified_order_no=" + orderNo, agent, null)
                .getJSONObject("unified_order").getString("order_status");
    }

    /**
     * Adds each amount in turn to today's date and formats it as the deadline text is shown;
     * Calendar clamps a day that does not exist, so the 31st plus one month gives the next month's
     * last day.
     */
    private static String monthsOn(int... months) {
        Calendar c = Calendar.getInstance();
        for (int m : months) c.add(Calendar.MONTH, m);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    private OrderActivity openOrder(String orderNo) {
        // The order number travels in the order_id extra.
        OrderActivity order = start(OrderActivity.class, new Intent(app, OrderActivity.class).putExtra("order_id", orderNo));
        // The number appears only once the order has loaded, so callers may read the other fields
        // straight away.
        waitUntil(() -> text(order, R.id.unified_order_id_tv).equals(orderNo));
        return order;
    }

    /**
     * Without alipay the sheet's preselected method is used; the amount is read off this same
     * dialog afterwards.
     */
    private void pay(OrderActivity order, boolean alipay) {
        click(order, R.id.activity_order_pay);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (alipay) dialog.findViewById(R.id.alipay_pay_rb).performClick();
        dialog.findViewById(R.id.confirm_pay_tv).performClick();
    }

    // ---- my rentals ----

    @Test
    public void myRentalsShowDepositsBikeBatteriesAndAgreement() throws Exception {
        // Signed in with no paid order: every deposit reads zero and there is nothing to extend.
        signIn(PHONE);
        BikeManageActivity none = start(BikeManageActivity.class);
        waitUntil(() -> text(none, R.id.bike_deposit_tv).equals("0.0元"));
        assertFalse("nothing rented: nothing to extend", none.findViewById(R.id.bike_manage_add_duration_tv).isEnabled());

        // Paying through the server alone must be enough for the rental to appear.
        server.confirmPayment(pendingOrder());
        BikeManageActivity mine = start(BikeManageActivity.class);
        waitUntil(() -> text(mine, R.id.bike_deposit_tv).equals("500.0元"));
        assertEquals("电池总押金：400.0元", text(mine, R.id.battery_deposit_tv));
        assertEquals("车辆编号：B1", text(mine, R.id.bike_code_tv));
        assertEquals("150.0元/月", text(mine, R.id.bike_rental_tv));
        // A one-month lease paid today ends one month on.
        assertEquals(monthsOn(1), text(mine, R.id.bike_deadline_tv));
        ListView batteries = mine.findViewById(R.id.listview);
        assertEquals(2, batteries.getAdapter().getCount());
        assertTrue(mine.findViewById(R.id.bike_manage_add_duration_tv).isEnabled());

        // The agreement opens in the in-app web screen, with its title and page passed as extras.
        click(mine, R.id.rent_return_agreement_iv);
        WebActivity web = next(WebActivity.class);
        assertEquals("租还须知", web.getIntent().getStringExtra("title"));
        assertEquals("https://api.rental.example/static/motorental/guide/rent.html", web.getIntent().getStringExtra("url"));
        click(mine, R.id.bike_manage_add_duration_tv);
        next(ExtendRentActivity.class);
    }

    // ---- extending rentals ----

    @Test
    public void extendChosenRentalsByMonthsThenPayMovesDeadlines() throws Exception {
        // A paid rental is needed so there is something to extend.
        server.confirmPayment(pendingOrder());
        ExtendRentActivity extend = start(ExtendRentActivity.class);
        // The screen opens at three months for the bike and both batteries: 150*3 + 2*60*3 = 810.
        waitUntil(() -> text(extend, R.id.order_total_amount_tv).equals("续租总计：¥810.0")); // 3 months: 150*3 + 2*60*3

        click(extend, R.id.rental_duration_rl);
        // The seventh duration choice reads as a year, 12 months: 150*12 + 2*60*12 = 1800 + 1440 =
        // 3240.
        pick(6);
        waitUntil(() -> text(extend, R.id.order_total_amount_tv).equals("续租总计：¥3240.0"));
        assertEquals("1年", text(extend, R.id.rental_duration_tv));

        ListView list = extend.findViewById(R.id.listview);
        CheckBox[] boxes = new CheckBox[3];
        // Row 0 is the bike and rows 1 and 2 are the batteries, all selected at first.
        for (int k = 0; k < 3; k++) boxes[k] = list.getChildAt(k).findViewById(R.id.item_extend_rent_checkbox);
        boxes[0].performClick(); // the bike stays as it is
        // Without the bike only 2*60*12 = 1440 is left; each battery dropped takes off 720.
        waitUntil(() -> text(extend, R.id.order_total_amount_tv).equals("续租总计：¥1440.0"));
        boxes[1].performClick();
        waitUntil(() -> text(extend, R.id.order_total_amount_tv).equals("续租总计：¥720.0"));
        boxes[2].performClick();
        // Confirming with nothing chosen is refused by a toast and opens no order.
        waitUntil(() -> text(extend, R.id.order_total_amount_tv).equals("续租总计：¥0"));
        click(extend, R.id.extend_rent_confirm_tv);
        waitToast("请选择续租的车辆或电池");
        boxes[1].performClick();
        waitUntil(() -> text(extend, R.id.order_total_amount_tv).equals("续租总计：¥720.0"));
        boxes[2].performClick();
        waitUntil(() -> text(extend, R.id.order_total_amount_tv).equals("续租总计：¥1440.0"));
        // Rebinding a recycled row to a new position must not flip any row's selection, so the
        // bike stays out and the total stays at 1440.
        list.getAdapter().getView(1, list.getChildAt(0), list); // the bike's row reused for a battery leaves the bike out
        waitForAnswers();
        assertEquals("续租总计：¥1440.0", text(extend, R.id.order_total_amount_tv));

        // The extension becomes a new order that charges rent only, with no deposit.
        click(extend, R.id.extend_rent_confirm_tv);
        OrderActivity order = next(OrderActivity.class);
        waitUntil(() -> text(order, R.id.order_total_rental_tv).equals("¥1440.0"));
        assertEquals("¥0.0", text(order, R.id.order_total_deposit_tv));
    }

    // ---- scanning or typing an order ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real image codecs: a file that is no image decodes to nothing
    public void scanOrderCodeFromGalleryImageOpensOrder() throws Exception {
        String orderNo = pendingOrder();
        // The gallery holds one readable code and one file whose bytes are not an image.
        ContentValues image = new ContentValues(); // the order's QR code saved to the gallery, under 400 px: read unsampled
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "order.png");
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        try (OutputStream out = app.getContentResolver().openOutputStream(picked)) {
            QrCodeUtil.createQrCode(orderNo, 300, 300).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "broken.png");
        Uri broken = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        try (OutputStream out = app.getContentResolver().openOutputStream(broken)) {
            out.write("no image".getBytes());
        }
        // Robolectric's media player refuses a data source without media info, so every source
        // gets an empty one and the scanner screen can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());

        QrCodeActivity scan = start(QrCodeActivity.class);
        click(scan, R.id.qrcode_btn);
        // A file that cannot be decoded must show the failure toast and close the progress dialog.
        shadowOf(scan).receiveResult(nextIntent(), Activity.RESULT_OK, new Intent().setData(broken));
        waitToast("Scan failed!");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        click(scan, R.id.qrcode_btn);
        Intent pick = nextIntent();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A good code closes the scanner and opens the order it names.
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        OrderActivity order = next(OrderActivity.class);
        assertTrue(scan.isFinishing());
        waitUntil(() -> text(order, R.id.unified_order_id_tv).equals(orderNo));
        assertEquals("订单未支付", text(order, R.id.order_status_tv));
    }

    @Test
    public void cameraScanInProductModeReturnsTheCode() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // In product mode the manual-entry layout is hidden and the decoded code is returned to
        // the caller instead of opening an order.
        ActivityController<QrCodeActivity> controller = Robolectric.buildActivity(QrCodeActivity.class,
                new Intent(app, QrCodeActivity.class).putExtra("productMode", true)).setup();
        QrCodeActivity scan = controller.get();
        assertEquals(View.INVISIBLE, scan.findViewById(R.id.input_ly).getVisibility());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scan.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
        // The fake surface is never created by itself, so its callbacks are fired here to start
        // the camera preview.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);

        // The camera opened by the shared CameraManager is read by reflection so a preview frame
        // can be fed to it.
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        int side = Math.min(size.width, size.height);
        Bitmap code = QrCodeUtil.createQrCode("B1", side, side);
        // A YUV 4:2:0 frame has width*height luminance bytes plus half that again for colour, so a
        // 640x480 preview needs 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // The value 128 makes the whole frame mid grey and leaves the colour bytes neutral.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++) frame[y * size.width + x] = (byte) (code.getPixel(x, y) & 0xff);
        shadowOf(camera).invokePreviewCallback(frame);
        waitUntil(scan::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("B1", shadowOf(scan).getResultIntent().getStringExtra("code"));
        // Takes the activity through its whole teardown once the result is checked.
        controller.pause().stop().destroy();
    }

    @Test
    public void typedOrderNumberOpensOrderOrIsRefused() throws Exception {
        String orderNo = pendingOrder();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        QrCodeActivity scan = start(QrCodeActivity.class);
        click(scan, R.id.input_btn);
        InputOrderActivity input = next(InputOrderActivity.class);
        click(input, R.id.input_order_confirm_tv);
        // An empty field is refused before any lookup.
        waitToast("请输入订单编号");

        type(input, R.id.order_no_et, "20000101999999");
        click(input, R.id.input_order_confirm_tv);
        // An unknown number still opens the order screen, which then reports that the order does
        // not exist.
        OrderActivity missing = next(OrderActivity.class);
        waitToast("订单不存在");
        click(missing, R.id.activity_order_pay); // no order: no pay sheet
        // No dialog has been shown at any point in this test, so null proves that pay opened
        // nothing.
        assertNull(ShadowDialog.getLatestDialog());

        InputOrderActivity again = start(InputOrderActivity.class);
        type(again, R.id.order_no_et, orderNo);
        click(again, R.id.input_order_confirm_tv);
        OrderActivity order = next(OrderActivity.class);
        waitUntil(() -> text(order, R.id.unified_order_id_tv).equals(orderNo));
    }

    // ---- paying or cancelling an order ----

    @Test
    public void viewPendingOrderPayUnpaidThenCancelIt() throws Exception {
        String orderNo = pendingOrder();
        OrderActivity order = openOrder(orderNo);
        assertEquals("订单未支付", text(order, R.id.order_status_tv));
        // 500 + 400 deposit and 150 + 60 + 60 rent give the 1170 total.
        assertEquals("¥900.0", text(order, R.id.order_total_deposit_tv));
        assertEquals("¥270.0", text(order, R.id.order_total_rental_tv));
        assertEquals("¥1170.0", text(order, R.id.order_total_amount_tv));
        assertEquals("姓名：张三", text(order, R.id.user_name_tv));
        ListView lines = order.findViewById(R.id.listview);
        assertEquals(3, lines.getAdapter().getCount());
        View bike = row(lines, 0);
        assertEquals("150.00元/月", text(bike, R.id.item_order_content_tv));
        assertEquals("1个月", text(bike, R.id.item_order_duration_tv));

        pay(order, false);
        assertEquals("¥1170.0", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.pay_order_amount_tv));
        // The preselected method fails here, so the order stays unpaid.
        waitToast("未安装微信客户端");
        pay(order, true);
        // With no Alipay result stubbed, the payment reports as cancelled, and the server status
        // stays "0".
        waitToast("已取消支付");
        assertEquals("0", orderStatus(orderNo));

        click(order, R.id.activity_order_cancel);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        waitToast("订单取消成功");
        waitUntil(() -> text(order, R.id.order_status_tv).equals("订单已取消"));
        assertEquals(View.INVISIBLE, order.findViewById(R.id.activity_order_cancel).getVisibility());
        assertFalse(order.findViewById(R.id.activity_order_pay).isEnabled());
        // Cancelling on the screen changes the order on the server as well, to status "2".
        assertEquals("2", orderStatus(orderNo));
    }

    @Test
    public void alipaySuccessShowsResultScreenAndPaidOrderLocksButtons() throws Exception {
        String orderNo = pendingOrder();
        // The stubbed result makes the Alipay call report success.
        PayTask.setResultForTest("9000");
        OrderActivity order = openOrder(orderNo);
        pay(order, true);
        waitToast("支付成功");
        PayResultActivity result = next(PayResultActivity.class);
        assertTrue(order.isFinishing());
        click(result, R.id.back_to_main_btn);
        Intent main = nextIntent();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Only these two flags are masked and compared, so any other flags on the intent do not
        // matter.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                main.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        click(result, R.id.bike_manage_btn);
        next(BikeManageActivity.class);

        // A successful app payment does not change the server, so the order is confirmed there
        // before it is reopened.
        server.confirmPayment(orderNo);
        OrderActivity paid = openOrder(orderNo);
        waitUntil(() -> text(paid, R.id.order_status_tv).equals("订单已支付"));
        assertEquals(View.INVISIBLE, paid.findViewById(R.id.activity_order_cancel).getVisibility());
        assertFalse(paid.findViewById(R.id.activity_order_pay).isEnabled());
    }
}
