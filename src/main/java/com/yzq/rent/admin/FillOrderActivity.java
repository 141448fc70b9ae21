/*
 * Lets a partner build a rental order for the user passed in the launching intent under "user".
 * Bike and battery codes come from typing or from QrCodeActivity scans, and the rental length
 * comes from a picker. Each change calls requestBudget, which posts the codes to the budget URL
 * and shows the deposit and total. Tapping the order-info view runs the same budget request with
 * isBookOrder set. Only if that budget succeeds is postOrder called, using the bike and battery
 * ids the budget returned. A successful order opens PartnerOrderDetailActivity and closes this
 * screen.
 */
package com.yzq.rent.admin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qqtheme.framework.picker.SinglePicker;

import com.king.base.util.StringUtils;
import com.yzq.rent.R;
import com.yzq.rent.activity.QrCodeActivity;
import com.yzq.rent.base.PureActivity;
import com.yzq.rent.db.User;
import com.yzq.rent.model.BatteryInfo;
import com.yzq.rent.model.Bike;
import com.yzq.rent.model.Payment;
import com.yzq.rent.network.ApiCallback;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.network.BaseResponse;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 填写订单信息，预算
 */

public class FillOrderActivity extends PureActivity {

    private ImageView backIv;
    private RelativeLayout durationRl;
    private TextView orderInfoTv;
    private EditText bikeIdEt;
    private EditText batteryIdEt;
    private ImageView bikeScanIv;
    private ImageView batteryScanIv;
    private RelativeLayout addBatteryRl;
    private RelativeLayout otherBatteryCodeRl;
    private EditText otherBatteryCodeEt;
    private ImageView otherBatteryDeleteIv;
    private TextView userNameTv;
    private TextView userPhoneTv;
    private TextView userIdentifyTv;
    private TextView totalDepositTv;
    private TextView rentalDurationTv;
    private TextView orderTotalAmountTv;
    /**
     * Customer the order is for. Its id goes into every budget and order request.
     */
    private User user;
    /**
     * Lease length in months, sent as both bike_lease and battery_lease. It starts at 3 to match
     * the picker's preselected third option.
     */
    private int rentalMonths = 3;

    @Override
    public int getLayoutId() {
        return R.layout.activity_fill_order;
    }

    @Override
    public void initViews() {
        backIv = (ImageView) findView(R.id.back_iv);
        durationRl = (RelativeLayout) findView(R.id.rental_duration_rl);
        orderInfoTv = (TextView) findView(R.id.get_order_info_tv);
        bikeIdEt = (EditText) findView(R.id.bike_id_et);
        batteryIdEt = (EditText) findView(R.id.battery_id_et);
        bikeScanIv = (ImageView) findView(R.id.bike_scan_iv);
        batteryScanIv = (ImageView) findView(R.id.battery_scan_iv);
        addBatteryRl = (RelativeLayout) findView(R.id.add_battery_rl);
        otherBatteryCodeRl = (RelativeLayout) findView(R.id.other_battery_code_rl);
        otherBatteryCodeEt = (EditText) findView(R.id.other_battery_code_et);
        otherBatteryDeleteIv = (ImageView) findView(R.id.other_battery_delete_iv);
        userNameTv = (TextView) findView(R.id.user_name_tv);
        userPhoneTv = (TextView) findView(R.id.user_phone_tv);
        userIdentifyTv = (TextView) findView(R.id.user_identify_tv);
        totalDepositTv = (TextView) findView(R.id.total_deposit_tv);
        rentalDurationTv = (TextView) findView(R.id.rental_duration_tv);
        orderTotalAmountTv = (TextView) findView(R.id.order_total_amount_tv);
    }

    @Override
    public void initData() {
        // The second battery row stays hidden until a scan with request code 1002 fills it.
        otherBatteryCodeRl.setVisibility(View.GONE);
        // Precondition: the intent must carry a serializable "user" extra, because the lines below
        // read its fields directly.
        user = (User) getIntent().getSerializableExtra("user");
        userNameTv.setText("姓名：" + user.getReal_name());
        userPhoneTv.setText(user.getPhone());
        if (user.getIdentity_verified()) {
            userIdentifyTv.setText("实名认证：已认证");
        } else {
            userIdentifyTv.setText("实名认证：未认证");
        }
    }

    @Override
    public void initListeners() {
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        durationRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                durationSinglePicker(durationRl);
            }
        });
        orderInfoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true makes a successful budget go on to place the order. Request code 0
                // means a failed budget clears none of the code fields.
                requestBudget(true, 0);
            }
        });
        bikeScanIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FillOrderActivity.this, QrCodeActivity.class);
                intent.putExtra("productMode", true);
                // Request codes 1000, 1001 and 1002 tell onActivityResult which field gets the
                // scanned code: the bike, the first battery or the second battery.
                startActivityForResult(intent, 1000);
            }
        });
        batteryScanIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FillOrderActivity.this, QrCodeActivity.class);
                intent.putExtra("productMode", true);
                startActivityForResult(intent, 1001);
            }
        });
        addBatteryRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FillOrderActivity.this, QrCodeActivity.class);
                intent.putExtra("productMode", true);
                startActivityForResult(intent, 1002);
            }
        });
        otherBatteryDeleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text is what drops the second battery, because requestBudget reads
                // the field's text, not its visibility. The budget is then refreshed without that
                // battery.
                otherBatteryCodeEt.setText("");
                otherBatteryCodeRl.setVisibility(View.GONE);
                requestBudget(false, 0);
            }
        });
    }

    /**
     * Builds and shows a new duration picker on every call. It always opens on index 2 rather than
     * on the last choice, so the shown duration and the preselected row can differ.
     */
    public void durationSinglePicker(View view) {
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
                    // Index to months: index 4 gives 5, index 5 gives 6 and index 6 gives 12. The
                    // new value is used at once by the budget refresh below.
                    rentalMonths = index + 1;
                } else if (index == 6) {
                    rentalMonths = 12;
                }
                requestBudget(false, 0);
            }
        });
        picker.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan changes nothing. On success, the "code" extra replaces the matching
        // field and the budget is refreshed with the request code, so a rejected code can be
        // cleared again.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1000:
                    String bikeCode = data.getStringExtra("code");
                    bikeIdEt.setText(bikeCode);
                    requestBudget(false, requestCode);
                    break;
                case 1001:
                    String batteryCode = data.getStringExtra("code");
                    batteryIdEt.setText(batteryCode);
                    requestBudget(false, requestCode);
                    break;
                case 1002:
                    String otherCode = data.getStringExtra("code");
                    otherBatteryCodeEt.setText(otherCode);
                    otherBatteryCodeRl.setVisibility(View.VISIBLE);
                    requestBudget(false, requestCode);
                    break;
            }
        }
    }

    /**
     * Collects the current codes from the three fields and forwards them to postBudget. When both
     * battery fields hold the same code, only a toast is shown and no request is sent. The
     * displayed budget then keeps its previous value, and an order tap does nothing.
     */
    private void requestBudget(boolean isBookOrder, int requestCode) {
        String bike_code = bikeIdEt.getText().toString();
        String battery_code = batteryIdEt.getText().toString();
        String other_code = otherBatteryCodeEt.getText().toString();
        List<String> battery_code_list = new ArrayList<>();
        // Worked cases: battery "A" with second "B" sends ["A","B"]; "A" with "A" only shows the
        // toast; "" with "B" takes the else branch and sends ["B"]; all empty sends an empty list.
        if (StringUtils.isNotEmpty(battery_code) && StringUtils.isNotEmpty(other_code)) {
            if (StringUtils.isEqual(battery_code, other_code)) {
                showToast("两个电池的编号重复！");
            } else {
                if (StringUtils.isNotEmpty(battery_code)) {
                    battery_code_list.add(battery_code);
                }
                if (StringUtils.isNotEmpty(other_code)) {
                    battery_code_list.add(other_code);
                }
                postBudget(rentalMonths, bike_code, battery_code_list, isBookOrder, requestCode);
            }
        } else {
            if (StringUtils.isNotEmpty(battery_code)) {
                battery_code_list.add(battery_code);
            }
            if (StringUtils.isNotEmpty(other_code)) {
                battery_code_list.add(other_code);
            }
            postBudget(rentalMonths, bike_code, battery_code_list, isBookOrder, requestCode);
        }
    }

    /**
     * Builds the budget body from only the parts present. Bike keys are added only when a bike
     * code was entered, and battery keys only when the list is non-empty, both using the same
     * lease_time. For example, 6 months with bike "B1" and no batteries sends user_id, bike_code
     * "B1" and bike_lease 6. The body is logged before sending.
     */
    private void postBudget(final int lease_time, String bike_code, final List<String> battery_code_list, final boolean isBookOrder, final int requestCode) {
        final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
        HashMap<String, Object> params = new HashMap<>();
        params.put("user_id", user.getId());
        if (StringUtils.isNotEmpty(bike_code)) {
            params.put("bike_code", bike_code);
            params.put("bike_lease", lease_time);
        }
        if (battery_code_list.size() > 0) {
            params.put("battery_code_list", battery_code_list);
            params.put("battery_lease", lease_time);
        }
        String parameter = gson.toJson(params);
        com.king.base.util.Logger.error("预算参数：" + parameter);
        OkHttpUtils
                .postString()
                .url(ApiUrls.AGENT_BUDGET_URL)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(parameter)
                .tag(this)
                .build()
                .execute(new ApiCallback() {
                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((String) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // On a network failure, the field that triggered this request is emptied
                        // so a failed scan does not linger. Request code 0 leaves every field as
                        // it is.
                        e.printStackTrace();
                        showToast("请求失败！");
                        if (requestCode == 1000) {
                            bikeIdEt.setText("");
                        } else if (requestCode == 1001) {
                            batteryIdEt.setText("");
                        } else if (requestCode == 1002) {
                            otherBatteryCodeEt.setText("");
                        }
                    }

                    public void handleResponse(String response, int id) {
                        BaseResponse res = gson.fromJson(response, BaseResponse.class);
                        if (res.getStatus() == 200) {
                            try {
                                JSONObject json = new JSONObject(response);
                                // A missing numeric key throws JSONException and falls to the
                                // catch below, which only shows the failure toast.
                                double budget = json.getDouble("budget");
                                double bike_deposit = json.getDouble("bike_deposit");
                                double battery_deposit = json.getDouble("battery_deposit");
                                // The shown deposit is the sum of both deposits: 500.0 and 300.0
                                // display as ¥800.0. The double is concatenated as is, so the text
                                // keeps its decimal point.
                                double total_deposit = bike_deposit + battery_deposit;
                                totalDepositTv.setText("¥" + total_deposit);
                                orderTotalAmountTv.setText("订单总计：¥" + budget);
                                // The returned bike and batteries are kept so the order can be
                                // placed by server ids rather than by scanned codes. Battery ids
                                // follow the order of battery_list.
                                Bike bike = gson.fromJson(json.getString("bike"), Bike.class);
                                JSONArray batteryArray = json.getJSONArray("battery_list");
                                List<Integer> battery_id_list = new ArrayList<>();
                                for (int i = 0; i < batteryArray.length(); i++) {
                                    String batteryJson = batteryArray.getString(i);
                                    BatteryInfo batteryInfo = gson.fromJson(batteryJson, BatteryInfo.class);
                                    battery_id_list.add(batteryInfo.getId());
                                }
                                // Only the order-info tap reaches postOrder, and only after this
                                // whole budget response has parsed.
                                if (isBookOrder) {
                                    postOrder(lease_time, bike, battery_id_list);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showToast("请求失败！");
                            }
                        } else {
                            // A rejected budget clears the field named by requestCode, then shows
                            // the server message in a dialog. The dialog ignores back presses and
                            // outside taps and closes only through its button.
                            if (requestCode == 1000) {
                                bikeIdEt.setText("");
                            } else if (requestCode == 1001) {
                                batteryIdEt.setText("");
                            } else if (requestCode == 1002) {
                                otherBatteryCodeEt.setText("");
                            }
                            new AlertDialog.Builder(context)
                                    .setTitle(res.getMessage())
                                    .setMessage("请重新扫描二维码！")
                                    .setNegativeButton("我知道了", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        }
                    }
                });
    }

    /**
     * Places the order with the ids from the budget response and the same lease length. Bike keys
     * are added only when the isNotEmpty check on the Bike object passes, and battery keys only
     * when ids were returned.
     */
    private void postOrder(int lease_time, Bike bike, List<Integer> battery_id_list) {
        final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
        HashMap<String, Object> params = new HashMap<>();
        params.put("user_id", user.getId());
        if (StringUtils.isNotEmpty(bike)) {
            params.put("bike_id", bike.getId());
            params.put("bike_lease", lease_time);
        }
        if (battery_id_list.size() > 0) {
            params.put("battery_id_list", battery_id_list);
            params.put("battery_lease", lease_time);
        }
        String parameter = gson.toJson(params);
        com.king.base.util.Logger.error("订单参数：" + parameter);
        OkHttpUtils
                .postString()
                .url(ApiUrls.AGENT_ORDER_URL)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(parameter)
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
                                // The response's "unified_order" object is decoded into Payment.
                                // Its unified order number is what PartnerOrderDetailActivity
                                // receives as "order_id".
                                Payment payment = gson.fromJson(json.getString("unified_order"), Payment.class);
                                Intent intent = new Intent(FillOrderActivity.this, PartnerOrderDetailActivity.class);
                                intent.putExtra("order_id", payment.getUnified_order_no());
                                startActivity(intent);
                                // Finishing here removes the filled form from the back stack, so
                                // going back from the detail screen does not reopen it.
                                finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A non-200 order result only shows the server message. The form keeps
                            // its values, so the order tap can be retried.
                            showToast(res.getMessage());
                        }
                    }
                });
    }

}
