/*
 * Robolectric tests that drive the customer's repair screens and the map screens against the test
 * server from AppTest: they start activities, click views and read their text. Most tests call
 * customer() first, which signs in the customer and the repair staff and fills token and
 * staffToken. repair() and process() then move repairs through the server's states as the staff
 * would, so each screen opens on a known record. Because the activities load over the network,
 * results are awaited with waitUntil or waitToast, and detailScreen and evaluateScreen wrap that
 * wait. The map tests first set the geocoder answers and a simulated location, then check the
 * camera with inMiddle and the markers with tap.
 */
package com.yzq.rent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.support.design.widget.BottomSheetBehavior;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.DeviceGeocoder;
import com.google.gson.Gson;
import com.yzq.rent.activity.ApplyRepairActivity;
import com.yzq.rent.activity.ChoosePlaceActivity;
import com.yzq.rent.activity.MyRepairActivity;
import com.yzq.rent.activity.OrderActivity;
import com.yzq.rent.activity.PositionActivity;
import com.yzq.rent.activity.RepairDetailActivity;
import com.yzq.rent.activity.RepairEvaluateActivity;
import com.yzq.rent.activity.StationActivity;
import com.yzq.rent.db.User;
import com.yzq.rent.db.UserDbHelper;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.util.PasswordEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Repairs on the customer side, stations and places on the map. */
public class RepairMapTest extends AppTest {
    /**
     * The apply form is expected to prefill PHONE, and STAFF_PHONE is the number the detail screen
     * dials once the staff has accepted a repair.
     */
    private static final String PHONE = "13700000001", STAFF_PHONE = "13900000002";
    /**
     * Both are filled by customer(), so any server call made as customer or staff needs customer()
     * to have run first in the test.
     */
    private String token, staffToken;

    // ---- 18 apply for a repair ----

    @Test
    public void applyForRepairChecksTheFormPicksThePlaceAndOpensTheNewRepair() throws Exception {
        customer();
        // The location sits on the first address, and the geocoder hands back both addresses for
        // any point, so the place chooser can list them after the current address.
        placeAnswers(30.2741, 120.1551, address("文三路100号", "浙江省杭州市西湖区文三路100号", 30.2741, 120.1551),
                address("黄龙体育中心", "浙江省杭州市西湖区黄龙路1号", 30.2690, 120.1300));
        // The form is expected to open with the phone of the user that customer() saved locally.
        ApplyRepairActivity apply = start(ApplyRepairActivity.class);
        assertEquals(PHONE, text(apply, R.id.apply_repair_phone_et));

        // Each submit below is refused for the first field still unfilled, in the order way, fault
        // type, phone, address, time; each step fills one field and submits again.
        click(apply, R.id.apply_repair_btn);
        waitToast("请选择维修方式");
        click(apply, R.id.apply_repair_way_rl);
        // Way 0 hides the time row and way 1 shows it, so the check for a missing time only comes
        // up once way 1 is chosen.
        pick(0);
        assertEquals(View.GONE, apply.findViewById(R.id.apply_repair_time_rl).getVisibility());
        click(apply, R.id.apply_repair_way_rl);
        pick(1);
        assertEquals("预约维修", text(apply, R.id.apply_repair_way_tv));
        assertEquals(View.VISIBLE, apply.findViewById(R.id.apply_repair_time_rl).getVisibility());
        click(apply, R.id.apply_repair_btn);
        waitToast("请选择故障类型");
        click(apply, R.id.apply_repair_type_rl);
        pick(2);
        // A phone of a single space counts as not filled.
        type(apply, R.id.apply_repair_phone_et, " ");
        click(apply, R.id.apply_repair_btn);
        waitToast("请填写联系方式");
        type(apply, R.id.apply_repair_phone_et, "13700000009");
        click(apply, R.id.apply_repair_btn);
        waitToast("请选择维修地址");

        // The place: the current address first, then the places near it.
        click(apply, R.id.apply_repair_address_rl);
        // The address row starts the chooser for a result under request code 3000; the test opens
        // the chooser from that same intent and hands its result back by hand.
        ShadowActivity.IntentForResult forResult = shadowOf(apply).getNextStartedActivityForResult();
        assertEquals(3000, forResult.requestCode);
        assertEquals(ChoosePlaceActivity.class.getName(), forResult.intent.getComponent().getClassName());
        ChoosePlaceActivity choose = start(ChoosePlaceActivity.class, forResult.intent);
        ListView places = choose.findViewById(R.id.listview);
        // Three rows from two geocoder answers: the current address first with its full line, then
        // the nearby places, so row 2 is the second answer.
        waitUntil(() -> places.getAdapter().getCount() == 3);
        assertEquals("浙江省杭州市西湖区文三路100号", text(row(places, 0), R.id.text_title));
        places.performItemClick(null, 2, 2);
        assertTrue(choose.isFinishing());
        shadowOf(apply).receiveResult(forResult.intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        // The form shows the picked place's name rather than its address line.
        waitUntil(() -> text(apply, R.id.apply_repair_address_tv).equals("黄龙体育中心"));

        click(apply, R.id.apply_repair_btn);
        waitToast("请选择预约时间");
        click(apply, R.id.apply_repair_time_rl);
        // The test expects indexes (1, 4) to mean tomorrow at 10:00, as the next line asserts.
        pick(1, 4);
        assertEquals("明天 10:00", text(apply, R.id.apply_repair_time_tv));
        type(apply, R.id.apply_repair_description_et, "骑着骑着不走了");
        click(apply, R.id.apply_repair_btn);

        // A valid submit opens the new repair's detail screen and closes the form.
        RepairDetailActivity detail = next(RepairDetailActivity.class);
        assertTrue(apply.isFinishing());
        waitUntil(() -> text(detail, R.id.repair_status_tv).equals("工单等待受理"));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Locale.US keeps the date digits ASCII, so the string matches the detail's yyyy-MM-dd
        // form.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(tomorrow.getTime());
        assertEquals(day + " 10:00:00", text(detail, R.id.repair_appointment_time_tv));
        assertEquals("预约维修", text(detail, R.id.repair_type_tv));
        // Fault index 2, picked earlier, is expected to read as this fault type.
        assertEquals("电机不转", text(detail, R.id.repair_fault_type_tv));
        assertEquals("13700000009", text(detail, R.id.repair_phone_tv));
        assertEquals("黄龙体育中心", text(detail, R.id.repair_address_tv));
        assertEquals("骑着骑着不走了", text(detail, R.id.repair_description_tv));
        // On a fresh server the first repair has id 1, which the detail shows padded to eight
        // digits.
        assertEquals("00000001", text(detail, R.id.repair_serial_tv));
        // The server stores the picked place's latitude, 30.2690, and not the current location's
        // 30.2741.
        assertEquals(30.2690, detail(1).getDouble("lat"), 1e-4);
    }

    // ---- 19 my repairs in tabs ----

    @Test
    public void myRepairsShowEachStateInItsTabWithTheActionsItAllows() throws Exception {
        customer();
        // Four repairs in states 1, 2, 2 and 3. Only the first has a fee, so only it gets a fee
        // order.
        int unpaid = repair("电池没电", 2, 80);
        int applied = repair("轮胎漏气", 1, 0); // not repair 1: the cancel must name the row's repair
        int noFee = repair("大灯故障", 2, 0);
        int done = repair("刹车失灵", 3, 0);
        String feeOrder = order(unpaid);
        MyRepairActivity my = start(MyRepairActivity.class);
        ListView all = tab(my, 0), waiting = tab(my, 1), repairing = tab(my, 2), repaired = tab(my, 3);
        // Tab counts follow the states: all four in the first tab, the state-1 repair waiting,
        // both state-2 repairs repairing, and the state-3 repair done.
        waitUntil(() -> all.getAdapter().getCount() == 4 && waiting.getAdapter().getCount() == 1
                && repairing.getAdapter().getCount() == 2 && repaired.getAdapter().getCount() == 1);
        // Lists run newest first, so the repair created last tops the all tab.
        assertEquals("刹车失灵", text(row(all, 0), R.id.item_repair_title_tv));

        View row = row(waiting, 0);
        assertEquals("申请中", text(row, R.id.item_repair_status_tv));
        assertEquals(View.GONE, row.findViewById(R.id.item_pay_repairer_tv).getVisibility());
        // The row's cancel acts on that row's repair. The server then reports it with status 5,
        // and the waiting tab empties.
        row.findViewById(R.id.item_cancel_repair_tv).performClick();
        waitToast("维修申请已取消!");
        waitUntil(() -> waiting.getAdapter().getCount() == 0);
        assertEquals(5, detail(applied).getInt("service_status"));

        // Newest first again: the fee-less repair was created after the fee one, so it is row 0.
        View noFeeRow = row(repairing, 0), unpaidRow = row(repairing, 1);
        assertEquals("暂未付款", text(noFeeRow, R.id.item_pay_repairer_tv));
        // With no fee order the pay text shows but is disabled. An accepted repair also offers no
        // cancel.
        assertFalse(noFeeRow.findViewById(R.id.item_pay_repairer_tv).isEnabled());
        assertEquals(View.GONE, noFeeRow.findViewById(R.id.item_cancel_repair_tv).getVisibility());
        TextView pay = unpaidRow.findViewById(R.id.item_pay_repairer_tv);
        assertEquals("去付款", pay.getText().toString());
        // Paying starts the next screen with the fee order's number as order_id.
        pay.performClick();
        assertEquals(feeOrder, nextIntent().getStringExtra("order_id"));

        TextView evaluate = row(repaired, 0).findViewById(R.id.item_repair_evaluate_tv);
        assertEquals("我要评价", evaluate.getText().toString());
        evaluate.performClick();
        Intent evaluating = nextIntent();
        assertEquals(RepairEvaluateActivity.class.getName(), evaluating.getComponent().getClassName());
        assertEquals(done, evaluating.getIntExtra("service_id", 0));
        // The customer's evaluate screen gets staff false; the default of true here makes a
        // missing extra fail the check.
        assertFalse(evaluating.getBooleanExtra("staff", true));

        // Row 1 of the all tab is the fee-less repair, since newest-first order is done, fee-less,
        // applied, unpaid.
        all.performItemClick(null, 1, 1);
        assertEquals(noFee, next(RepairDetailActivity.class).getIntent().getIntExtra("service_id", 0));
    }

    @Test
    public void repairListLoadsMorePagesUntilAShortOne() throws Exception {
        customer();
        // PAGE_SIZE + 2 repairs make one full page followed by a short page of two.
        for (int i = 1; i <= ApiUrls.PAGE_SIZE + 2; i++) {
            repair("故障" + i, 1, 0);
        }
        ActivityController<MyRepairActivity> screen = Robolectric.buildActivity(MyRepairActivity.class).setup();
        ListView all = tab(screen.get(), 0);
        waitUntil(() -> all.getAdapter().getCount() == ApiUrls.PAGE_SIZE);
        loadMore(all);
        waitUntil(() -> all.getAdapter().getCount() == ApiUrls.PAGE_SIZE + 2);
        // The oldest repair closes the list once both pages are in.
        assertEquals("故障1", text(row(all, ApiUrls.PAGE_SIZE + 1), R.id.item_repair_title_tv));

        // The short page was the last: a drag at the end asks for no third page, though the server now has one.
        for (int i = ApiUrls.PAGE_SIZE + 3; i <= 2 * ApiUrls.PAGE_SIZE + 1; i++) {
            repair("故障" + i, 1, 0);
        }
        loadMore(all);
        // Waiting for all answers before counting shows that no request added rows.
        waitForAnswers();
        assertEquals(ApiUrls.PAGE_SIZE + 2, all.getAdapter().getCount());

        // Back from a repair's detail the list starts again at its first page and pages on.
        screen.pause().resume();
        waitUntil(() -> all.getAdapter().getCount() == ApiUrls.PAGE_SIZE);
        // The newest repair, created last, heads the fresh first page.
        assertEquals("故障" + (2 * ApiUrls.PAGE_SIZE + 1), text(row(all, 0), R.id.item_repair_title_tv));
        loadMore(all);
        waitUntil(() -> all.getAdapter().getCount() == 2 * ApiUrls.PAGE_SIZE);
        loadMore(all);
        // The third page holds a single repair, the oldest, which ends the list.
        waitUntil(() -> all.getAdapter().getCount() == 2 * ApiUrls.PAGE_SIZE + 1);
        assertEquals("故障1", text(row(all, 2 * ApiUrls.PAGE_SIZE), R.id.item_repair_title_tv));
    }

    // ---- 20 repair detail ----

    @Test
    public void repairDetailFollowsTheRepairFromWaitingToPaidToDone() throws Exception {
        customer();
        int id = repair("电机不转", 1, 0);
        // A state-1 repair at the coordinates repair() always sends, 30.27 and 120.15.
        RepairDetailActivity detail = detailScreen(id);
        assertEquals("等待维修人员接单", text(detail, R.id.repair_name_tv));
        assertEquals("超时未受理，将自动关闭", text(detail, R.id.amount_repair_tv));
        assertEquals(View.GONE, detail.findViewById(R.id.pay_repair_tv).getVisibility());
        // The address row opens the map screen on the repair's coordinates, under its own title.
        click(detail, R.id.repair_address_rl);
        Intent map = nextIntent();
        assertEquals(PositionActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(30.27, map.getDoubleExtra("lat", 0), 1e-6);
        assertEquals(120.15, map.getDoubleExtra("lng", 0), 1e-6);
        assertEquals("维修地点", map.getStringExtra("title"));

        // Accepted meanwhile: the server refuses the cancel and the screen shows why.
        process(id, "accept");
        click(detail, R.id.cancel_repair_tv);
        waitToast("工单已受理，无法取消");
        // A fresh screen shows the accepted state and the staff's name and phone. With no fee
        // order yet, paying is disabled.
        RepairDetailActivity accepted = detailScreen(id);
        assertEquals("工单已受理", text(accepted, R.id.repair_status_tv));
        assertEquals("维修员小王", text(accepted, R.id.repair_name_tv));
        TextView pay = accepted.findViewById(R.id.pay_repair_tv);
        assertEquals("暂未付款", pay.getText().toString());
        assertFalse(pay.isEnabled());
        assertEquals(View.GONE, accepted.findViewById(R.id.cancel_repair_tv).getVisibility());
        click(accepted, R.id.repair_call_phone_iv);
        assertEquals("tel:" + STAFF_PHONE, nextIntent().getDataString());

        // The staff creates a fee order of 50, which the detail shows as its amount with one
        // decimal place.
        call("POST", ApiUrls.STAFF_ORDER_URL, staffToken, "{\"service_id\":" + id + ",\"service_fee\":50}");
        RepairDetailActivity unpaid = detailScreen(id);
        waitUntil(() -> text(unpaid, R.id.pay_repair_tv).equals("立即付款"));
        assertEquals("维修费用：¥50.0", text(unpaid, R.id.amount_repair_tv));
        click(unpaid, R.id.pay_repair_tv);
        // Paying opens the order screen on the repair's fee order and closes the detail.
        assertEquals(order(id), next(OrderActivity.class).getIntent().getStringExtra("order_id"));
        assertTrue(unpaid.isFinishing());

        // Once the server confirms payment, a fresh detail shows the repair as done and offers an
        // evaluation.
        server.confirmPayment(order(id));
        RepairDetailActivity done = detailScreen(id);
        assertEquals("工单维修完成", text(done, R.id.repair_status_tv));
        assertEquals("立即评价", text(done, R.id.evaluate_repair_tv));
        click(done, R.id.evaluate_repair_tv);
        RepairEvaluateActivity evaluate = next(RepairEvaluateActivity.class);
        assertEquals(id, evaluate.getIntent().getIntExtra("service_id", 0));

        server.stop(); // the detail can't be loaded: its place can't be opened either
        // With the server stopped, a fresh screen gets the failure toast. The address click then
        // runs with no detail loaded, and the test passes as long as nothing throws.
        RepairDetailActivity failed = start(RepairDetailActivity.class, new Intent(app, RepairDetailActivity.class).putExtra("service_id", id));
        waitToast("请求失败！");
        click(failed, R.id.repair_address_rl);
    }

    @Test
    public void cancellingAWaitingRepairLeavesItCancelledWithoutActions() throws Exception {
        customer();
        int id = repair("外壳损坏", 1, 0);
        // A state-1 repair, so its detail offers the cancel.
        RepairDetailActivity detail = detailScreen(id);
        click(detail, R.id.cancel_repair_tv);
        waitToast("维修申请已取消!");
        // After the cancel the status turns to cancelled, and both cancel and evaluate are hidden.
        waitUntil(() -> text(detail, R.id.repair_status_tv).equals("工单已取消"));
        assertEquals(View.GONE, detail.findViewById(R.id.cancel_repair_tv).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.evaluate_repair_tv).getVisibility());
    }

    // ---- 21 evaluate ----

    @Test
    public void customerRatesADoneRepairOnceAndStaffSeesTheRating() throws Exception {
        customer();
        int id = repair("充电异常", 3, 0);
        // A done repair opened as customer still has no evaluation, so the submit button shows.
        RepairEvaluateActivity evaluate = evaluateScreen(id, false);
        assertEquals(View.VISIBLE, evaluate.findViewById(R.id.repair_evaluate_btn).getVisibility());
        // Submitting with no stars is refused.
        click(evaluate, R.id.repair_evaluate_btn);
        waitToast("请点击星评价");
        RatingBar service = evaluate.findViewById(R.id.service_ratingBar), speed = evaluate.findViewById(R.id.repair_ratingBar);
        // The grade text follows each bar as it changes: 4 reads good, 3 middling, 2 poor.
        service.setRating(4);
        assertEquals("好评", text(evaluate, R.id.service_grade_tv));
        speed.setRating(3);
        assertEquals("中评", text(evaluate, R.id.repair_grade_tv));
        speed.setRating(2);
        assertEquals("差评", text(evaluate, R.id.repair_grade_tv));
        type(evaluate, R.id.other_evaluate_et, "来得有点慢");
        click(evaluate, R.id.repair_evaluate_btn);
        waitToast("评价成功!");
        assertTrue(evaluate.isFinishing());

        // After one evaluation the screen opens read-only, keeps the saved text, and the detail's
        // button changes to viewing.
        RepairEvaluateActivity again = evaluateScreen(id, false);
        assertEquals(View.GONE, again.findViewById(R.id.repair_evaluate_btn).getVisibility());
        assertEquals("来得有点慢", text(again, R.id.other_evaluate_et));
        assertEquals("查看评价", text(detailScreen(id), R.id.evaluate_repair_tv));

        // Storing the staff token under the pref key "token" makes the screen's requests run as
        // staff.
        com.king.base.util.PrefsUtils.put(app, "token", staffToken);
        RepairEvaluateActivity staff = evaluateScreen(id, true);
        // The staff sees the ratings as submitted, 4 and 2, and not the 3 that was set in between.
        assertEquals(4f, ((RatingBar) staff.findViewById(R.id.service_ratingBar)).getRating(), 0);
        assertEquals(2f, ((RatingBar) staff.findViewById(R.id.repair_ratingBar)).getRating(), 0);
        assertEquals("好评", text(staff, R.id.service_grade_tv));
        assertEquals("差评", text(staff, R.id.repair_grade_tv));
        assertEquals(View.GONE, staff.findViewById(R.id.repair_evaluate_btn).getVisibility());
        assertFalse(staff.findViewById(R.id.other_evaluate_et).isEnabled());
    }

    // ---- 22 stations ----

    @Test
    public void stationsInMyCityShowOnTheMapAndInTheListAndARouteLeadsToThePickedOne() throws Exception {
        customer();
        // Partner type 1 is the agent whose stations and phone the screen shows; the staff added
        // in customer() uses type 2.
        int agent = server.addPartner(1, "13900000001", "123456", "代理商");
        // Two stations share the city of my place and one lies in another city, and the list is
        // expected to show only the two.
        server.addStation(agent, "杭州市", "西湖网点", "浙江省杭州市西湖区文三路100号", 30.2741, 120.1551);
        server.addStation(agent, "上海市", "徐汇网点", "上海市徐汇区漕溪北路300号", 31.1880, 121.4365);
        server.addStation(agent, "杭州市", "滨江网点", "浙江省杭州市滨江区江南大道200号", 30.2084, 120.2120);
        String agentToken = call("POST", ApiUrls.AGENT_LOGIN_URL, null, "{\"phone\":\"13900000001\",\"password\":\""
                + PasswordEncoder.encode("123456") + "\"}").getString("token");
        // The agent adds one bike, which the first station's count shows; the other station shows
        // none.
        call("POST", ApiUrls.AGENT_BIKE_URL, agentToken, "{\"bike_code\":\"B0001\"}");
        // address() takes the locality from characters 3 to 5 of the line, which here gives the
        // same city as the two listed stations.
        placeAnswers(30.25, 120.17, address("武林广场", "浙江省杭州市下城区武林广场", 30.25, 120.17));
        ActivityController<StationActivity> screen = Robolectric.buildActivity(StationActivity.class).setup();
        StationActivity stations = screen.get();
        ListView list = stations.findViewById(R.id.station_listview);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("西湖网点", text(row(list, 0), R.id.item_station_name_tv));
        assertEquals("浙江省杭州市滨江区江南大道200号", text(row(list, 1), R.id.item_station_address_tv));
        assertEquals("剩余1台车，0块电池", text(row(list, 0), R.id.item_station_count_tv));
        assertEquals("剩余0台车，0块电池", text(row(list, 1), R.id.item_station_count_tv));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.item_station_phone_iv).getVisibility());
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(stations.findViewById(R.id.bottomSheet));
        // A station's marker stands on its place: a tap there picks it and opens the list.
        tap(stations, 30.2741, 120.1551, 4);
        waitUntil(() -> sheet.getState() == BottomSheetBehavior.STATE_EXPANDED);
        assertTrue(stations.findViewById(R.id.search_route_btn).isEnabled());

        list.performItemClick(null, 1, 1);
        // Picking a list row centres the camera on that station.
        assertTrue(inMiddle(stations, 30.2084, 120.2120));
        click(stations, R.id.search_route_btn);
        // The map frames the route, from my place to the station.
        waitUntil(() -> inMiddle(stations, (30.25 + 30.2084) / 2, (120.17 + 120.2120) / 2));
        // Its start marker stands on my place: a tap there brings the camera onto it.
        tap(stations, 30.25, 120.17, 20);
        assertTrue(inMiddle(stations, 30.25, 120.17));

        // Another pick clears the route drawn for the last one: a tap on my place hits no route marker.
        list.performItemClick(null, 0, 0);
        // Four pixels up would hit a start marker, as the 20-pixel tap did while the route was
        // shown.
        tap(stations, 30.25, 120.17, 4);
        assertNotEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());

        // Calling a station's agent and coming back shows the same stations.
        row(list, 1).findViewById(R.id.item_station_phone_iv).performClick();
        assertEquals("tel:13900000001", nextIntent().getDataString());
        // The first item object is kept, so the wait can tell that the list was replaced on return
        // rather than left as it was.
        Object before = list.getAdapter().getItem(0);
        screen.pause().stop().restart().start().resume();
        waitUntil(() -> list.getAdapter().getItem(0) != before || list.getAdapter().getCount() != 2);
        // The reload replaces the rows instead of adding to them.
        assertEquals(2, list.getAdapter().getCount());

        // A tap on a station's marker picks it: the big icon, the camera on it, the list open.
        tap(stations, 30.2084, 120.2120, 4);
        assertTrue(inMiddle(stations, 30.2084, 120.2120));
        waitUntil(() -> sheet.getState() == BottomSheetBehavior.STATE_EXPANDED);
        // Only its icon is big (no marker of the last load is left): a tap above a small icon's top
        // still hits it, but not the other station's.
        int small = BitmapFactory.decodeResource(app.getResources(), R.mipmap.img_station_marker_small).getHeight();
        // small + 2 pixels lies above a small icon's top, so only a big icon can still be hit
        // there.
        tap(stations, 30.2084, 120.2120, small + 2);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        tap(stations, 30.2741, 120.1551, small + 2);
        assertNotEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
    }

    // ---- 23 a place on the map ----

    @Test
    public void aPlaceShowsItsAddressAndARouteOnceMyLocationIsKnown() throws Exception {
        customer();
        // The geocoder returns this place for any lookup.
        shadowOf(DeviceGeocoder.get(app)).setFromLocation(Arrays.asList(
                address("西湖", "浙江省杭州市西湖区龙井路1号", 30.2590, 120.1300)));
        Intent intent = new Intent(app, PositionActivity.class);
        intent.putExtra("lat", 30.2590);
        intent.putExtra("lng", 120.1300);
        intent.putExtra("title", "寻车定位");
        PositionActivity position = start(PositionActivity.class, intent);
        assertEquals("寻车定位", text(position, R.id.position_title_tv));
        waitUntil(() -> text(position, R.id.location_address_tv).equals("浙江省杭州市西湖区龙井路1号"));
        AMap map = ((MapView) position.findViewById(R.id.map)).getMap();
        // The map opens centred on the place it was given.
        assertTrue(inMiddle(position, 30.2590, 120.1300));

        click(position, R.id.search_route_btn);
        // With no location fix yet, the route button only shows a toast.
        waitToast("定位中，稍后再试...");

        // About 20 km away: more than an hour at riding speed.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(30.4390, 120.1300));
        // The fix is 0.18 degrees of latitude north, which at about 111.2 km a degree is 20.0 km.
        waitUntil(() -> map.getMyLocation() != null);
        click(position, R.id.search_route_btn);
        waitUntil(() -> !text(position, R.id.item_position_distance_tv).isEmpty());
        // The route reads 79 minutes for 20.0 km. The camera frames both ends, so it centres on
        // their middle latitude.
        assertEquals("1小时19分钟(20.0公里)", text(position, R.id.item_position_distance_tv));
        assertTrue(inMiddle(position, (30.2590 + 30.4390) / 2, 120.1300));
    }

    // ---- helpers ----

    /** Signs the customer in and keeps the user as the SMS login does. */
    private void customer() throws Exception {
        // The self record is saved to the local database the way the SMS login saves it, so
        // screens that read the user, such as the apply form's phone, can find it.
        token = signIn(PHONE);
        JSONObject self = call("GET", ApiUrls.API_SELF_URL, token, null);
        UserDbHelper.saveUser(app, new Gson().fromJson(self.getJSONObject("user").toString(), User.class));
        // The staff is created here so any test can process repairs. Its password is sent encoded,
        // as it is for the agent login.
        server.addPartner(2, STAFF_PHONE, "123456", "维修员小王");
        staffToken = call("POST", ApiUrls.STAFF_LOGIN_URL, null, "{\"phone\":\"" + STAFF_PHONE
                + "\",\"password\":\"" + PasswordEncoder.encode("123456") + "\"}").getString("token");
    }

    /** A repair of the customer, taken by the staff to state 1, 2 (with a fee order when fee > 0) or 3. */
    private int repair(String subject, int state, int fee) throws Exception {
        // Every repair uses service_type 1, the same fixed coordinates and address, and a reserved
        // time of now in epoch seconds.
        JSONObject service = call("POST", ApiUrls.API_SERVICE_URL, token, "{\"service_type\":1,\"subject\":\"" + subject
                + "\",\"reserved_time\":" + System.currentTimeMillis() / 1000 + ",\"address\":\"文三路100号\","
                + "\"lat\":30.27,\"lng\":120.15,\"phone\":\"" + PHONE + "\"}").getJSONObject("service");
        int id = service.getInt("id");
        // Steps run in order: accept for state 2 and above, then the fee order, then finish for
        // state 3.
        if (state > 1) process(id, "accept");
        if (fee > 0) call("POST", ApiUrls.STAFF_ORDER_URL, staffToken, "{\"service_id\":" + id + ",\"service_fee\":" + fee + "}");
        if (state > 2) process(id, "finish");
        return id;
    }

    private void process(int id, String action) throws Exception {
        // Fails the test unless the response body reports status 200.
        assertEquals(200, call("PUT", ApiUrls.STAFF_SERVICE_PROCESS_URL, staffToken,
                "{\"service_id\":" + id + ",\"action\":\"" + action + "\"}").getInt("status"));
    }

    private JSONObject detail(int id) throws Exception {
        // Reads the repair record as the customer, straight from the server.
        return call("GET", ApiUrls.API_SERVICE_URL + "?service_id=" + id, token, null).getJSONObject("service");
    }

    /** The number of the repair's fee order. */
    private String order(int id) throws Exception {
        // Same request as detail(), read for the unified order number; org.json throws if the
        // repair has no fee order.
        return call("GET", ApiUrls.API_SERVICE_URL + "?service_id=" + id, token, null)
                .getJSONObject("unified_order").getString("unified_order_no");
    }

    private RepairDetailActivity detailScreen(int id) {
        Intent intent = new Intent(app, RepairDetailActivity.class).putExtra("service_id", id);
        RepairDetailActivity detail = start(RepairDetailActivity.class, intent);
        // The wait ends once the serial shows, which these tests take as the sign that the detail
        // has loaded.
        waitUntil(() -> !text(detail, R.id.repair_serial_tv).isEmpty());
        return detail;
    }

    private RepairEvaluateActivity evaluateScreen(int id, boolean staff) {
        Intent intent = new Intent(app, RepairEvaluateActivity.class).putExtra("service_id", id).putExtra("staff", staff);
        RepairEvaluateActivity evaluate = start(RepairEvaluateActivity.class, intent);
        // Same wait as detailScreen, keyed on the repair's title.
        waitUntil(() -> !text(evaluate, R.id.repair_title_tv).isEmpty());
        return evaluate;
    }

    /** A tap on the map, up pixels above a place (on a marker's icon standing there, if it reaches so high), handled. */
    private static void tap(Activity a, double lat, double lng, int up) {
        MapView map = a.findViewById(R.id.map);
        // Projects the place to screen pixels. Screen y grows downward, so subtracting up moves
        // the tap up onto an icon standing above the point.
        Point at = map.getMap().getProjection().toScreenLocation(new LatLng(lat, lng));
        // Only an up event is sent, at time 0. The main looper is then idled so the tap's handlers
        // have run by the time tap returns.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x, at.y - up, 0));
        shadowOf(getMainLooper()).idle();
    }

    /** Whether the place shows in the middle of the map, to the pixel. */
    private static boolean inMiddle(Activity a, double lat, double lng) {
        MapView map = a.findViewById(R.id.map);
        Point at = map.getMap().getProjection().toScreenLocation(new LatLng(lat, lng));
        // Checks within one pixel on both axes, because half of an odd width or height falls
        // between two pixels.
        return Math.abs(at.x - map.getWidth() / 2f) <= 1 && Math.abs(at.y - map.getHeight() / 2f) <= 1;
    }

    /** My location and what the geocoder answers for any point. */
    private void placeAnswers(double lat, double lng, Address... addresses) {
        shadowOf(DeviceGeocoder.get(app)).setFromLocation(Arrays.asList(addresses));
        // The simulated fix is what the screens get as my location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(lat, lng));
    }

    private static Location location(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The fix is stamped with the current time.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static Address address(String name, String line, double lat, double lng) {
        Address address = new Address(Locale.CHINA);
        address.setFeatureName(name);
        address.setAddressLine(0, line);
        // For a line that opens with a three-character province and then a three-character city,
        // characters 3 to 5 are the city, which the station test's listing is expected to match.
        address.setLocality(line.substring(3, 6));
        address.setLatitude(lat);
        address.setLongitude(lng);
        return address;
    }

    /** The list of a tab of MyRepairActivity. */
    private ListView tab(MyRepairActivity my, int index) {
        // FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>".
        // The wait covers a page that has not been created yet.
        waitUntil(() -> my.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.tab_viewPager + ":" + index) != null);
        return my.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.tab_viewPager + ":" + index)
                .getView().findViewById(R.id.listview);
    }
}
