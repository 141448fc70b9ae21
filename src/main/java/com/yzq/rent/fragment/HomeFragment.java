/*
 * Shows the rental home screen: the user's avatar, the rented bike and batteries as cards, battery
 * and remaining-rent rings, a pending-payment banner and three fixed service shortcuts. initData
 * creates the lists and adapters, fills the service shortcuts and fetches the user profile once.
 * onResume fetches device and order data on every resume, so returning from other screens
 * refreshes them. Device data flows through showDeviceInfo into bikeItems, and updateBikeItems
 * then pads it with placeholder cards and toggles the guide banner. Every request is tagged with
 * this fragment, and onDestroy cancels them by that tag.
 */
package com.yzq.rent.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.king.base.BaseFragment;
import com.king.base.util.Logger;
import com.king.base.util.PrefsUtils;
import com.king.base.util.StringUtils;
import com.king.base.util.TimeUtils;
import com.yzq.rent.R;
import com.yzq.rent.adapter.BikeManageAdapter;
import com.yzq.rent.adapter.PlatformServiceAdapter;
import com.yzq.rent.activity.ApplyRepairActivity;
import com.yzq.rent.activity.BikeManageActivity;
import com.yzq.rent.activity.ExtendRentActivity;
import com.yzq.rent.activity.LoginActivity;
import com.yzq.rent.activity.MessageActivity;
import com.yzq.rent.activity.OrderActivity;
import com.yzq.rent.activity.PositionActivity;
import com.yzq.rent.activity.ProfileActivity;
import com.yzq.rent.activity.QrCodeActivity;
import com.yzq.rent.activity.StationActivity;
import com.yzq.rent.base.WebActivity;
import com.yzq.rent.model.Bike;
import com.yzq.rent.model.BatteryInfo;
import com.yzq.rent.model.DepositInfo;
import com.yzq.rent.model.Payment;
import com.yzq.rent.model.PlatformService;
import com.yzq.rent.model.RentalRecord;
import com.yzq.rent.db.User;
import com.yzq.rent.db.UserDbHelper;
import com.yzq.rent.network.ApiCallback;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.network.BaseResponse;
import com.yzq.rent.util.DateUtil;
import com.yzq.rent.widget.HorizontalListView;
import com.zhy.http.okhttp.OkHttpUtils;
import jp.wasabeef.glide.transformations.CropCircleTransformation;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment {

    /**
     * Returns a fragment with an empty argument bundle; no arguments are read back anywhere here.
     */
    public static HomeFragment newInstance() {
        Bundle args = new Bundle();
        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private ImageView avatarIv;
    private ImageView scanIv;
    private ImageView messageIv;
    private ImageView closeGuideIv;
    private HorizontalListView bikeListView;
    private HorizontalListView serviceListView;
    private TextView bikeManageDetailTv;
    private RelativeLayout guideRl;
    private DonutProgress batteryProgress;
    private DonutProgress rentalProgress;
    private TextView rentalDurationTv;
    private TextView waitingPayTv;

    private BikeManageAdapter bikeAdapter;
    private PlatformServiceAdapter serviceAdapter;
    /**
     * Orders awaiting payment, refilled by each order-list response; the banner click reads only
     * the first entry.
     */
    private List<Payment> orderList;
    /**
     * The same list instance is passed to the bike adapter and later to setItems, so it is cleared
     * and refilled in place rather than replaced.
     */
    private List<RentalRecord> bikeItems;
    private List<PlatformService> serviceItems;
    /**
     * The bike from the latest device response; when isNotEmpty rejects it, the position service
     * shows the rental-guide dialog instead of a map.
     */
    private Bike currentBike;
    /**
     * Set only by the close icon and kept only in memory, so the guide banner comes back after the
     * fragment is recreated.
     */
    private boolean guideDismissed = false;

    @Override
    public int inflaterRootView() {
        return R.layout.fragment_home;
    }

    @Override
    public void initUI() {
        avatarIv = findView(R.id.user_iv);
        scanIv = findView(R.id.scan_iv);
        messageIv = findView(R.id.message_iv);
        closeGuideIv = findView(R.id.close_guide_iv);
        bikeManageDetailTv = findView(R.id.bike_manage_detail_tv);
        bikeListView = findView(R.id.bike_horizontal_listview);
        serviceListView = findView(R.id.service_horizontal_listview);
        guideRl = findView(R.id.guide_rl);
        batteryProgress = findView(R.id.battery_donut_progress);
        rentalProgress = findView(R.id.rental_donut_progress);
        rentalDurationTv = findView(R.id.rental_bike_duration_tv);
        waitingPayTv = findView(R.id.waiting_pay_order_tv);
    }

    @Override
    public void initData() {
        // Lists and adapters must exist before loadServiceItems and the network callbacks run,
        // because those callbacks write into these lists.
        bikeItems = new ArrayList<>();
        bikeAdapter = new BikeManageAdapter(getActivity(), bikeItems);
        bikeListView.setAdapter(bikeAdapter);

        serviceItems = new ArrayList<>();
        serviceAdapter = new PlatformServiceAdapter(getActivity(), serviceItems);
        serviceListView.setAdapter(serviceAdapter);

        orderList = new ArrayList<>();

        loadServiceItems();
        // User info is requested here, once per view setup, while device and order data are
        // requested again in every onResume.
        requestUserInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        requestDeviceInfo();
        // Status 0 is sent as the order_status query parameter.
        requestOrderList(0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels every request tagged with this fragment, so no callback touches views after
        // destroy.
        OkHttpUtils.getInstance().cancelTag(this);
    }

    @Override
    public void addListeners() {
        avatarIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(ProfileActivity.class);
            }
        });

        scanIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(QrCodeActivity.class);
            }
        });

        messageIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(MessageActivity.class);
            }
        });

        waitingPayTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The banner can be visible while the list is empty, because visibility follows
                // the amount field; in that case the click does nothing.
                if (!orderList.isEmpty()) {
                    Intent intent = new Intent(getActivity(), OrderActivity.class);
                    // Only the first order's unified order number is passed on, even when several
                    // orders are pending.
                    intent.putExtra("order_id", orderList.get(0).getUnified_order_no());
                    startActivity(intent);
                }
            }
        });

        bikeManageDetailTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(BikeManageActivity.class);
            }
        });

        bikeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                startActivity(BikeManageActivity.class);
            }
        });

        // The bike code given to the callback is not forwarded; the extend screen opens without
        // knowing which item was tapped.
        bikeAdapter.setListener(new BikeManageAdapter.OnExtendClickListener() {
            @Override
            public void onExtendClick(String code) {
                startActivity(ExtendRentActivity.class);
            }
        });

        serviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match the insertion order in loadServiceItems (0 repair, 1 stations, 2
                // position), so reordering that list means changing these branches too.
                if (position == 0) {
                    startActivity(ApplyRepairActivity.class);
                } else if (position == 1) {
                    startActivity(StationActivity.class);
                } else if (position == 2) {
                    // The coordinates come from the last device response, so they are only as
                    // fresh as the most recent onResume.
                    if (StringUtils.isNotEmpty(currentBike)) {
                        Intent intent = new Intent(getActivity(), PositionActivity.class);
                        intent.putExtra("lat", currentBike.getLat());
                        intent.putExtra("lng", currentBike.getLng());
                        intent.putExtra("title", "寻车定位");
                        startActivity(intent);
                    } else {
                        new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                                .title("您暂未租借车辆！")
                                .content("租赁智能物联网外卖电动车后，自动开通此服务。点击租赁流程，查看更多。")
                                .negativeText("取消")
                                .positiveText("查看租赁流程")
                                .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull com.afollestad.materialdialogs.MaterialDialog dialog,
                                                  @NonNull com.afollestad.materialdialogs.DialogAction action) {
                                        // Opens the same rental-guide web page that the guide
                                        // banner opens.
                                        openGuide();
                                    }
                                })
                                .show();
                    }
                }
            }
        });

        guideRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGuide();
            }
        });

        closeGuideIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag makes later updateBikeItems calls keep the banner hidden even when
                // there are no rentals.
                guideDismissed = true;
                guideRl.setVisibility(View.GONE);
            }
        });

    }

    /**
     * 租赁流程页面
     */
    private void openGuide() {
        Intent intent = new Intent(getActivity(), WebActivity.class);
        intent.putExtra("url", ApiUrls.GUIDE_INDEX_URL);
        intent.putExtra("title", "如何去租车？");
        startActivity(intent);
    }

    /**
     * 加载服务项
     */
    private void loadServiceItems() {
        // Clearing first keeps the list at exactly three entries if this is called again.
        serviceItems.clear();
        serviceItems.add(new PlatformService(R.mipmap.icon_repair_bike,
                "车辆维修",
                "立即预约维修"));
        serviceItems.add(new PlatformService(R.mipmap.icon_partner_station,
                "代理站点",
                "查看附近站点"));
        serviceItems.add(new PlatformService(R.mipmap.icon_bike_position,
                "寻车定位",
                "定位车辆位置"));
        serviceAdapter.notifyDataSetChanged();
    }

    /**
     * 显示用户信息
     */
    private void showUserInfo(User user) {
        // Loads the portrait into avatarIv, cropped to a circle, and shows the default header
        // image while loading and on failure.
        com.bumptech.glide.Glide.with(getActivity())
                .load(user.getPortrait_url())
                .placeholder(R.mipmap.img_default_header)
                .error(getResources().getDrawable(R.mipmap.img_default_header))
                .bitmapTransform(new CropCircleTransformation(com.bumptech.glide.Glide.get(getContext()).getBitmapPool()))
                .into(avatarIv);
    }

    /**
     * Rebuilds bikeItems from a device response: the bike record first (flag true), then one
     * record per battery (flag false). A null response leaves the previous cards and rings
     * untouched.
     */
    private void showDeviceInfo(DepositInfo deviceInfo) {
        if (deviceInfo != null) {
            // Cleared before refilling because the list is shared with the adapter and would
            // otherwise collect duplicates on every resume.
            bikeItems.clear();
            currentBike = deviceInfo.getBike();
            if (StringUtils.isNotEmpty(currentBike)) {
                bikeItems.add(new RentalRecord(currentBike.getId(),
                        currentBike.getBike_code(),
                        currentBike.getDeadline(),
                        true,
                        currentBike.getBike_rent_price(),
                        true));
                batteryProgress.setProgress(currentBike.getBattery_level());

                try {
                    // Total rent length runs from the start line to the deadline; remaining time
                    // runs from the current timestamp, formatted as yyyy-MM-dd HH:mm:ss, to the
                    // deadline.
                    int totalDays = DateUtil.daysBetween(currentBike.getStartline(), currentBike.getDeadline());
                    float remainingDays = DateUtil.daysBetween(TimeUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"), currentBike.getDeadline());
                    // remainingDays is a float, so the division is not integer division. For
                    // example, 12 days left of a 30-day rent gives 12 / 30 * 100 = 40 percent, and
                    // the ring label reads 12天.
                    rentalProgress.setProgress((remainingDays / totalDays) * 100);
                    rentalProgress.setText((int) remainingDays + "天");
                    rentalDurationTv.setText(String.format(getString(R.string.rent_total_duration), totalDays));
                    Logger.error("总时长：" + totalDays + ",剩余时长：" + remainingDays);
                } catch (ParseException e) {
                    // If a date fails to parse, the rent ring and the duration text keep their
                    // previous values, while the battery ring is already updated.
                    e.printStackTrace();
                }
            } else {
                // With no rented bike, both rings reset to zero so values from an earlier response
                // do not linger.
                batteryProgress.setProgress(0);
                rentalProgress.setProgress(0);
                rentalProgress.setText("0天");
                rentalDurationTv.setText("您尚未租赁车辆");
            }

            List<BatteryInfo> batteryList = new ArrayList<>();
            // Battery records are added after the bike record, so the bike card, when present, is
            // always first.
            batteryList.addAll(deviceInfo.getBattery_list());

            for (int i = 0; i < batteryList.size(); i++) {
                bikeItems.add(new RentalRecord(batteryList.get(i).getId(), batteryList.get(i).getBattery_code(), batteryList.get(i).getDeadline(), false,
                        batteryList.get(i).getBattery_rent_price(), true));
            }
            // The flags report which real records exist, so updateBikeItems adds placeholders only
            // for the missing kinds.
            updateBikeItems(StringUtils.isNotEmpty(currentBike), !deviceInfo.getBattery_list().isEmpty());
        }
    }

    /**
     * Ensures the strip always shows at least one bike-type card and one battery-type card, using
     * dash placeholders (id 0, price 0, last flag false) for missing kinds. The guide banner is
     * shown only when there are no real records at all and the user has not closed it.
     */
    private void updateBikeItems(boolean hasBikeRecord, boolean hasBatteryRecord) {
        if (bikeItems.isEmpty()) {
            // Empty list case: bike placeholder first, battery placeholder second, matching the
            // order real records use.
            bikeItems.add(new RentalRecord(0, "——", "—:—", true, 0, false));
            bikeItems.add(new RentalRecord(0, "——", "—:—", false, 0, false));
            if (guideDismissed) {
                guideRl.setVisibility(View.GONE);
            } else {
                guideRl.setVisibility(View.VISIBLE);
            }
        } else {
            // Example: no bike and one battery gives [battery, bike placeholder]; here the
            // placeholder is appended after the real records rather than placed first.
            if (!hasBikeRecord) {
                bikeItems.add(new RentalRecord(0, "——", "—:—", true, 0, false));
            }
            if (!hasBatteryRecord) {
                bikeItems.add(new RentalRecord(0, "——", "—:—", false, 0, false));
            }
            // Any real rental hides the guide, whatever guideDismissed holds.
            guideRl.setVisibility(View.GONE);
        }
        // Passes the same list instance the adapter was built with, then triggers a redraw.
        bikeAdapter.setItems(bikeItems);
        bikeAdapter.notifyDataSetChanged();
    }

    /**
     * 获取车辆信息
     */
    private void requestDeviceInfo() {
        OkHttpUtils.get()
                .url(ApiUrls.DEVICE_URL)
                .tag(this)
                .build()
                .execute(new ApiCallback() {

                    @Override
                    public void onResponse(Object response, int id) {
                        // The callback hands back an Object; this code treats it as the raw
                        // response body string.
                        handleResponse((String) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        HomeFragment.this.showToast("请求失败！");
                        // On failure the old cards are replaced by the two placeholders, so a
                        // stale rental is not shown; the rings keep their previous values.
                        bikeItems.clear();
                        updateBikeItems(false, false);
                    }

                    public void handleResponse(String response, int id) {
                        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
                        // Parsed once as BaseResponse only to read status and message, then parsed
                        // again as DepositInfo from the same top-level JSON.
                        BaseResponse resultBean = gson.fromJson(response, BaseResponse.class);
                        if (resultBean.getStatus() == 200) {
                            DepositInfo deviceInfo = gson.fromJson(response, DepositInfo.class);
                            showDeviceInfo(deviceInfo);
                        } else {
                            // On a non-200 status the previous cards stay as they were.
                            HomeFragment.this.showToast(resultBean.getMessage());
                        }
                    }
                });
    }

    /**
     * 获取用户信息
     */
    private void requestUserInfo() {
        OkHttpUtils.get()
                .url(ApiUrls.API_SELF_URL)
                .tag(this)
                .build()
                .execute(new ApiCallback() {

                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((String) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        // The avatar keeps whatever image it already shows.
                        HomeFragment.this.showToast("请求失败！");
                    }

                    public void handleResponse(String response, int id) {
                        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
                        BaseResponse resultBean = gson.fromJson(response, BaseResponse.class);
                        if (resultBean.getStatus() == 200) {
                            try {
                                JSONObject json = new JSONObject(response);
                                // The user object sits under the top-level "user" key and is
                                // deserialized from that field's JSON text.
                                User user = gson.fromJson(json.getString("user"), User.class);
                                // The user is stored locally before display; a missing "user" key
                                // throws JSONException and skips both steps.
                                UserDbHelper.saveUser(getActivity(), user);
                                showUserInfo(user);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (resultBean.getStatus() == 403001) {
                            PrefsUtils.put(getContext(), "token", "");
                            // NEW_TASK with CLEAR_TASK empties the existing task, so Back cannot
                            // return to this screen with a cleared token.
                            HomeFragment.this.startActivity(LoginActivity.class,
                                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        } else {
                            HomeFragment.this.showToast(resultBean.getMessage());
                        }
                    }
                });
    }

    /**
     * 获取订单列表
     *
     * @param status 订单状态
     */
    private void requestOrderList(int status) {
        // Declared final because the anonymous callback below reuses this Gson instance for every
        // array element.
        final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
        Map<String, String> params = new HashMap<>();
        params.put("order_status", status + "");
        Logger.error(params.toString());
        OkHttpUtils.get()
                .url(ApiUrls.API_ORDER_LIST_URL).params(params)
                .tag(this)
                .build()
                .execute(new ApiCallback() {

                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((String) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        HomeFragment.this.showToast("请求失败！");
                    }

                    public void handleResponse(String response, int id) {
                        BaseResponse resultBean = gson.fromJson(response, BaseResponse.class);
                        if (resultBean.getStatus() == 200) {
                            try {
                                // Cleared before parsing, so if parsing then throws, the list
                                // stays empty or partly filled while the banner keeps its previous
                                // state.
                                orderList.clear();
                                JSONObject object = new JSONObject(response);
                                JSONArray array = object.getJSONArray("unified_order_list");
                                // Each array element is read as its JSON string and mapped to a
                                // Payment.
                                for (int i = 0; i < array.length(); i++) {
                                    orderList.add(gson.fromJson(array.getString(i), Payment.class));
                                }
                                // The banner follows the server's amount field, not the number of
                                // parsed orders. A null or zero amount hides it; for example,
                                // amount 2 shows "您有2笔订单需支付，请查看".
                                if (!object.isNull("amount") && object.getInt("amount") != 0) {
                                    waitingPayTv.setText("您有" + object.getInt("amount") + "笔订单需支付，请查看");
                                    waitingPayTv.setVisibility(View.VISIBLE);
                                } else {
                                    waitingPayTv.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // On a non-200 status, orderList and the banner keep their previous
                            // contents.
                            HomeFragment.this.showToast(resultBean.getMessage());
                        }
                    }
                });
    }
}
