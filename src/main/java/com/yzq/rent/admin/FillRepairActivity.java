/*
 * Lets staff charge a fee for a repair job, or waive it, for the job and user identified by the
 * "service_id" and "user_id" intent extras. The receipt button reads the fee as a whole number and
 * POSTs it as JSON to the staff order endpoint. On success, it turns the returned "unified_order"
 * into a Payment and opens OrderQrcodeActivity so the customer can scan and pay. The "free" text
 * asks for confirmation, then PUTs a "finish" action to the service process endpoint. Either
 * network path closes this screen once the server answers with status 200.
 */
package com.yzq.rent.admin;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.afollestad.materialdialogs.DialogAction;
import com.king.base.util.Logger;
import com.king.base.util.StringUtils;
import com.yzq.rent.R;
import com.yzq.rent.base.PureActivity;
import com.yzq.rent.model.Payment;
import com.yzq.rent.network.ApiCallback;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.network.BaseResponse;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class FillRepairActivity extends PureActivity {
    private ImageView backView;
    private EditText feeInput;
    private Button receiptButton;
    private TextView freeView;

    /**
     * Both ids are read once in initData and are reused by both button handlers; the handlers pass
     * them as arguments rather than reading the fields.
     */
    private int serviceId;
    private int userId;

    @Override
    public int getLayoutId() {
        return R.layout.activity_fill_repair;
    }

    @Override
    public void initViews() {
        backView = findView(R.id.back_iv);
        feeInput = findView(R.id.repair_fee_et);
        receiptButton = findView(R.id.repair_receipt_btn);
        freeView = findView(R.id.repair_free_tv);
    }

    @Override
    public void initData() {
        // A missing extra becomes 0, and that 0 is sent to the server unchanged.
        serviceId = getIntent().getIntExtra("service_id", 0);
        userId = getIntent().getIntExtra("user_id", 0);
    }

    @Override
    public void initListeners() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FillRepairActivity.this.finish();
            }
        });

        receiptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fee = feeInput.getText().toString();
                // The empty check comes first so an empty field gets its own message instead of
                // falling into the parse error below.
                if (StringUtils.isEmpty(fee)) {
                    showToast("请填写维修费用！");
                } else {
                    try {
                        // Only whole numbers in int range pass; for example, "120" is sent as 120,
                        // while "12.5" or "abc" throws and shows the "enter a valid fee" toast. A
                        // leading minus sign still parses.
                        int cash = Integer.parseInt(fee);
                        submitOrder(userId, serviceId, cash);
                    } catch (NumberFormatException e) {
                        showToast("请填写正确的维修费用！");
                    }
                }
            }
        });

        freeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new com.afollestad.materialdialogs.MaterialDialog.Builder(context)
                        .title("免费维修？")
                        .content("点击免单，此次维修将不收取任何费用。")
                        .negativeText("取消")
                        .positiveText("免单")
                        .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull com.afollestad.materialdialogs.MaterialDialog dialog, @NonNull DialogAction which) {
                                // This is the only caller of updateRepairStatus in this screen, so
                                // the success branch there always takes its "finish" case, the
                                // no-charge message.
                                updateRepairStatus(serviceId, "finish");
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Sends a body shaped like {"user_id":7,"service_id":42,"service_fee":120}; because the map is
     * a HashMap, key order in the JSON is not fixed. The gson instance is final because the
     * callback reuses it to parse the reply.
     */
    private void submitOrder(int userId, int serviceId, int cash) {
        final Gson gson = new com.google.gson.GsonBuilder().create();
        Map<String, Object> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("service_id", serviceId);
        params.put("service_fee", cash);
        String json = gson.toJson(params);
        Logger.error("订单参数：" + json);
        // postString sends the JSON text as the raw request body, with the given media type,
        // instead of as form fields.
        OkHttpUtils.postString()
                .url(ApiUrls.STAFF_ORDER_URL)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(json)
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
                        // The reply is parsed twice: once into BaseResponse to read status and
                        // message, and once as a JSONObject to pull out the payload field.
                        BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);
                        if (baseResponse.getStatus() == 200) {
                            try {
                                JSONObject json = new JSONObject(response);
                                // getString returns the JSON text of "unified_order", and Gson
                                // maps that text onto Payment. If the key is missing, a
                                // JSONException goes to the catch below.
                                Payment payment = gson.fromJson(json.getString("unified_order"), Payment.class);
                                Intent intent = new Intent(FillRepairActivity.this, OrderQrcodeActivity.class);
                                intent.putExtra("order", payment);
                                startActivity(intent);
                                // Finishing here means Back on the QR screen skips this fee form.
                                finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showToast("请求失败！");
                            }
                        } else {
                            // Any status other than 200 shows the server's own message, and the
                            // form stays open so the fee can be changed.
                            showToast(baseResponse.getMessage());
                        }
                    }
                });
    }

    /**
     * Sends {"service_id":..,"action":..} with PUT. action is final because the callback compares
     * it to choose the toast.
     */
    private void updateRepairStatus(int serviceId, final String action) {
        final Gson gson = new com.google.gson.GsonBuilder().create();
        Map<String, Object> params = new HashMap<>();
        params.put("service_id", serviceId);
        params.put("action", action);
        String json = gson.toJson(params);
        // put() takes a prebuilt RequestBody, so the JSON is wrapped here; submitOrder passes the
        // string straight to postString instead.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        OkHttpUtils.put()
                .url(ApiUrls.STAFF_SERVICE_PROCESS_URL)
                .requestBody(requestBody)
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
                        BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);
                        if (baseResponse.getStatus() == 200) {
                            // An action other than reject, accept or finish shows no toast, but
                            // the screen still closes below.
                            if (StringUtils.isEqual(action, "reject"))
                                showToast("您已拒绝用户申请!");
                            else if (StringUtils.isEqual(action, "accept"))
                                showToast("已接受用户申请，请立即前往!");
                            else if (StringUtils.isEqual(action, "finish"))
                                showToast("维修工单已完成，未收取费用!");
                            finish();
                        } else {
                            showToast(baseResponse.getMessage());
                        }
                    }
                });
    }
}
