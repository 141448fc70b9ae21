/*
 * Renews the rental of the user's bike and batteries. loadDevices fetches the devices and turns
 * them into RentalRecord rows shared with ExtendRentAdapter. A change in the ticked rows or in the
 * duration picker calls requestBudget, which posts the same parameters renewParams builds and
 * shows the returned total. Confirm posts those parameters to the renew endpoint and opens
 * OrderActivity with the resulting unified order number. The shared state is the rentals list and
 * rentalMonths, which feed every request through renewParams.
 */
package com.yzq.rent.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qqtheme.framework.picker.SinglePicker;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.yzq.rent.R;
import com.yzq.rent.adapter.ExtendRentAdapter;
import com.yzq.rent.base.PureActivity;
import com.yzq.rent.model.BatteryInfo;
import com.yzq.rent.model.Bike;
import com.yzq.rent.model.DepositInfo;
import com.yzq.rent.model.Payment;
import com.yzq.rent.model.RentalRecord;
import com.yzq.rent.network.ApiCallback;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.network.BaseResponse;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 续租：选择车辆和电池、续租时长，预算后生成续租订单去支付
 */
public class ExtendRentActivity extends PureActivity {

    private ImageView backIv;
    private ListView listView;
    private RelativeLayout durationRl;
    private TextView rentalDurationTv;
    private TextView orderTotalAmountTv;
    private TextView confirmTv;

    private ExtendRentAdapter adapter;
    /**
     * Backing list handed to the adapter. loadDevices clears and refills it in place, then
     * notifies the adapter.
     */
    private List<RentalRecord> rentals;
    /**
     * Defaults to 3 months, which matches the picker's preselected index 2. Every renewal request
     * uses this one value for both bike and battery lease length.
     */
    private int rentalMonths = 3;

    @Override
    public int getLayoutId() {
        return R.layout.activity_extend_rent;
    }

    @Override
    public void initViews() {
        backIv = findView(R.id.back_iv);
        listView = findView(R.id.listview);
        durationRl = findView(R.id.rental_duration_rl);
        rentalDurationTv = findView(R.id.rental_duration_tv);
        orderTotalAmountTv = findView(R.id.order_total_amount_tv);
        confirmTv = findView(R.id.extend_rent_confirm_tv);
    }

    @Override
    public void initData() {
        rentals = new ArrayList<>();
        adapter = new ExtendRentAdapter(context, rentals);
        listView.setAdapter(adapter);

        loadDevices();
    }

    @Override
    public void initListeners() {
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        adapter.setListener(new ExtendRentAdapter.OnExtendChangeListener() {
            @Override
            public void onExtendChanged(int index, RentalRecord rental) {
                // Any change to a row's renewal choice re-prices the whole order, not just that
                // row.
                requestBudget();
            }
        });

        durationRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                durationSinglePicker();
            }
        });

        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same parameter builder as the budget request, so the confirmed order
                // matches the total shown. An empty map means no row is ticked, and nothing is
                // posted.
                HashMap<String, Object> params = renewParams();
                if (params.isEmpty()) {
                    showToast("请选择续租的车辆或电池");
                } else {
                    postRenew(params);
                }
            }
        });
    }

    /**
     * Shows a bottom picker of renewal durations. A pick updates the label and rentalMonths, then
     * requests a fresh budget.
     */
    public void durationSinglePicker() {
        List<String> options = new ArrayList<>();
        options.add("1个月");
        options.add("2个月");
        options.add("3个月");
        options.add("4个月");
        options.add("5个月");
        options.add("半年");
        options.add("1年");

        SinglePicker<String> picker = new SinglePicker<>(this, options);
        picker.setCanceledOnTouchOutside(true);
        // Always opens on "3个月", whatever was picked before, because the index is not taken from
        // rentalMonths.
        picker.setSelectedIndex(2);
        picker.setDividerVisible(true);
        picker.setTopLineColor(getResources().getColor(R.color.line_bg));
        picker.setLineHeight(1.0f);
        picker.setDividerColor(getResources().getColor(R.color.line_bg));
        picker.setTextSize(18);
        picker.setTextColorNormal(getResources().getColor(R.color.colorDark));
        picker.setTextColor(getResources().getColor(R.color.colorBlack));
        picker.setTopLineVisible(false);
        picker.setButtonTextColor(getResources().getColor(R.color.colorAccent));
        picker.setAnimationStyle(R.style.BottomDialog_Animation);
        picker.setOnItemPickListener(new SinglePicker.OnItemPickListener<String>() {
            @Override
            public void onItemPicked(int index, String item) {
                rentalDurationTv.setText(item);
                // The first six options are 1-6 months, the last one is a full year
                if (index < 6) {
                    // Index maps to months by adding one. For example, index 5, the "半年" row,
                    // gives 6 months.
                    rentalMonths = index + 1;
                } else if (index == 6) {
                    rentalMonths = 12;
                }
                requestBudget();
            }
        });
        picker.show();
    }

    //获取我的车辆和电池
    private void loadDevices() {
        // Fetches the user's current bike and batteries. The tag lets requests be cancelled by
        // this activity as a group.
        OkHttpUtils.get()
                .url(ApiUrls.DEVICE_URL)
                .tag(this)
                .build()
                .execute(new ApiCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        showToast("请求失败！");
                    }

                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((String) response, id);
                    }

                    public void handleResponse(String response, int id) {
                        Gson gson = new GsonBuilder().create();
                        BaseResponse responseBean = gson.fromJson(response, BaseResponse.class);
                        // The status is checked on a generic BaseResponse first. Only then is the
                        // same JSON parsed again as DepositInfo.
                        if (responseBean.getStatus() == 200) {
                            DepositInfo depositInfo = gson.fromJson(response, DepositInfo.class);
                            // Clearing before the adds keeps rows from doubling if this runs
                            // again. The bike row, when there is one, always comes first, followed
                            // by one row per battery.
                            rentals.clear();
                            Bike bike = depositInfo.getBike();
                            if (bike != null) {
                                rentals.add(new RentalRecord(bike.getId(), bike.getBike_code(), bike.getDeadline(), true, bike.getBike_rent_price(), true));
                            }
                            if (depositInfo.getBattery_list() != null) {
                                for (BatteryInfo battery : depositInfo.getBattery_list()) {
                                    rentals.add(new RentalRecord(battery.getId(), battery.getBattery_code(), battery.getDeadline(), false, battery.getBattery_rent_price(), true));
                                }
                            }
                            adapter.notifyDataSetChanged();
                            // Prices the initial selection right after loading, so the total is
                            // shown before the user changes anything.
                            requestBudget();
                        } else {
                            showToast(responseBean.getMessage());
                        }
                    }
                });
    }

    /**
     * 续租参数：勾选的车辆和电池及续租月数
     */
    private HashMap<String, Object> renewParams() {
        // Builds the renewal body from the ticked rows. For example, with a ticked bike of id 7,
        // ticked batteries 11 and 12, and rentalMonths 3, the result is {bike_id: 7, bike_lease:
        // 3, battery_id_list: [11, 12], battery_lease: 3}. With nothing ticked, the map is empty.
        // Because put overwrites, only the last ticked bike row would remain.
        HashMap<String, Object> params = new HashMap<>();
        List<Integer> battery_id_list = new ArrayList<>();
        for (RentalRecord rental : adapter.getItems()) {
            if (rental.isExtendRental()) {
                if (rental.isBike()) {
                    params.put("bike_id", rental.getId());
                    params.put("bike_lease", rentalMonths);
                } else {
                    battery_id_list.add(rental.getId());
                }
            }
        }
        // Battery keys are added only when at least one battery is ticked, so a bike-only renewal
        // carries no battery fields.
        if (battery_id_list.size() > 0) {
            params.put("battery_id_list", battery_id_list);
            params.put("battery_lease", rentalMonths);
        }
        return params;
    }

    //续租预算
    private void requestBudget() {
        HashMap<String, Object> params = renewParams();
        // With nothing selected, the total is reset to zero locally and no request is sent.
        if (params.isEmpty()) {
            orderTotalAmountTv.setText("续租总计：¥0");
            return;
        }
        // Declared final so the anonymous callback can use the same Gson instance.
        final Gson gson = new GsonBuilder().create();
        OkHttpUtils
                .postString()
                .url(ApiUrls.BUDGET_RENEW_URL)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(gson.toJson(params))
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
                        showToast("请求失败！");
                    }

                    public void handleResponse(String response, int id) {
                        BaseResponse res = gson.fromJson(response, BaseResponse.class);
                        if (res.getStatus() == 200) {
                            try {
                                JSONObject json = new JSONObject(response);
                                // A missing or non-numeric "budget" field throws JSONException. It
                                // is only printed, so the previous total stays on screen.
                                double budget = json.getDouble("budget");
                                // A double is concatenated as is, so a budget of 120 shows as
                                // "续租总计：¥120.0".
                                orderTotalAmountTv.setText("续租总计：¥" + budget);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            showToast(res.getMessage());
                        }
                    }
                });
    }

    //生成续租订单，打开订单去支付
    private void postRenew(HashMap<String, Object> params) {
        final Gson gson = new GsonBuilder().create();
        OkHttpUtils
                .postString()
                .url(ApiUrls.RENEW_URL)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(gson.toJson(params))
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
                        showToast("请求失败！");
                    }

                    public void handleResponse(String response, int id) {
                        BaseResponse res = gson.fromJson(response, BaseResponse.class);
                        if (res.getStatus() == 200) {
                            try {
                                JSONObject json = new JSONObject(response);
                                // getString returns the "unified_order" value as text, and Gson
                                // then parses that text into Payment.
                                Payment payment = gson.fromJson(json.getString("unified_order"), Payment.class);
                                Intent intent = new Intent(ExtendRentActivity.this, OrderActivity.class);
                                intent.putExtra("order_id", payment.getUnified_order_no());
                                startActivity(intent);
                                // This form closes once the order opens, so Back from
                                // OrderActivity does not return to an already-submitted renewal.
                                finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            showToast(res.getMessage());
                        }
                    }
                });
    }
}
