/*
 * Shows one repair service order chosen by the "service_id" extra and lets the user act on it
 * according to its status. Every onResume fetches the order from the detail endpoint. The response
 * carries the service plus an optional staff member and an optional payment order, and updateView
 * redraws the status text, labels and action buttons from them. Status 1 offers cancel, which
 * sends a DELETE with a JSON body and then reloads. Status 2 offers pay when a payment order
 * exists, which opens OrderActivity with its unified order number. Status 3 offers evaluation. The
 * address row opens a map, and the phone icon calls the assigned staff member.
 */
package com.yzq.rent.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.king.base.util.StringUtils;
import com.king.base.util.SystemUtils;
import com.yzq.rent.R;
import com.yzq.rent.base.PureActivity;
import com.yzq.rent.network.BaseResponse;
import com.yzq.rent.network.ApiCallback;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.model.ServiceOrder;
import com.yzq.rent.model.StaffInfo;
import com.yzq.rent.model.Payment;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class RepairDetailActivity extends PureActivity {
    /**
     * Taken from the "service_id" intent extra, defaulting to 0 when the extra is absent. It is
     * used for every request and for the evaluation screen.
     */
    private int serviceId;
    private StaffInfo staffInfo;
    private ServiceOrder serviceInfo;
    /**
     * The payment order for the repair. It stays null until a response carries a non-null
     * "unified_order".
     */
    private Payment unifiedOrderInfo;
    private TextView cancelRepairTv, payRepairTv, evaluateRepairTv;
    private TextView repairStatusTv, repairNameTv, repairDescriptionTv, repairSerialTv, repairCreateTimeTv,
            repairTypeTv, repairAppointmentTimeTv, repairFaultTypeTv, repairPhoneTv, repairAddressTv;
    private RelativeLayout repairAddressRl;
    private ImageView repairCallPhoneIv, backIv;
    private TextView amountRepairTv;

    @Override
    public int getLayoutId() {
        return R.layout.activity_repair_detail;
    }

    @Override
    public void initViews() {
        backIv = findView(R.id.back_iv);
        cancelRepairTv = findView(R.id.cancel_repair_tv);
        payRepairTv = findView(R.id.pay_repair_tv);
        evaluateRepairTv = findView(R.id.evaluate_repair_tv);

        repairStatusTv = findView(R.id.repair_status_tv);
        repairNameTv = findView(R.id.repair_name_tv);
        repairDescriptionTv = findView(R.id.repair_description_tv);

        repairSerialTv = findView(R.id.repair_serial_tv);
        repairCreateTimeTv = findView(R.id.repair_create_time_tv);
        repairTypeTv = findView(R.id.repair_type_tv);
        repairAppointmentTimeTv = findView(R.id.repair_appointment_time_tv);
        repairFaultTypeTv = findView(R.id.repair_fault_type_tv);
        repairPhoneTv = findView(R.id.repair_phone_tv);
        repairAddressTv = findView(R.id.repair_address_tv);
        repairAddressRl = findView(R.id.repair_address_rl);
        repairCallPhoneIv = findView(R.id.repair_call_phone_iv);
        amountRepairTv = findView(R.id.amount_repair_tv);

        // The call icon and every action button stay hidden until the first response lets
        // updateView decide what to show.
        repairCallPhoneIv.setVisibility(View.INVISIBLE);
        hideActionButtons();
    }

    @Override
    public void initData() {
        serviceId = getIntent().getIntExtra("service_id", 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the status after the user returns from payment,
        // evaluation or the map.
        loadServiceDetail(serviceId);
    }

    @Override
    public void initListeners() {
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        cancelRepairTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelService(serviceId);
            }
        });

        payRepairTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only when a payment order was loaded; updateView also disables this button
                // when there is none.
                if (StringUtils.isNotEmpty(unifiedOrderInfo)) {
                    Intent intent = new Intent(RepairDetailActivity.this, OrderActivity.class);
                    intent.putExtra("order_id", unifiedOrderInfo.getUnified_order_no());
                    startActivity(intent);
                    finish();
                }
            }
        });

        evaluateRepairTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the evaluation screen for this service with "staff" set to false.
                Intent intent = new Intent(RepairDetailActivity.this, RepairEvaluateActivity.class);
                intent.putExtra("staff", false);
                intent.putExtra("service_id", serviceId);
                startActivity(intent);
            }
        });

        repairAddressRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored until the first load has filled serviceInfo, since the coordinates come
                // from it.
                if (serviceInfo != null) {
                    Intent intent = new Intent(RepairDetailActivity.this, PositionActivity.class);
                    intent.putExtra("lat", serviceInfo.getLat());
                    intent.putExtra("lng", serviceInfo.getLng());
                    intent.putExtra("title", "维修地点");
                    startActivity(intent);
                }
            }
        });

        repairCallPhoneIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored when no staff member has been loaded.
                if (staffInfo != null) {
                    SystemUtils.call(context, staffInfo.getPhone());
                }
            }
        });
    }

    private void hideActionButtons() {
        cancelRepairTv.setVisibility(View.GONE);
        payRepairTv.setVisibility(View.GONE);
        evaluateRepairTv.setVisibility(View.GONE);
    }

    private void updateView(ServiceOrder serviceInfo, StaffInfo staffInfo, Payment unifiedOrderInfo) {
        // Hiding every button first stops a button from an earlier status remaining visible after
        // a reload.
        hideActionButtons();
        int status = serviceInfo.getService_status();
        if (status == 1) {
            repairStatusTv.setText("工单等待受理");
            cancelRepairTv.setVisibility(View.VISIBLE);
        } else if (status == 2) {
            repairStatusTv.setText("工单已受理");
            payRepairTv.setVisibility(View.VISIBLE);
            if (StringUtils.isNotEmpty(unifiedOrderInfo)) {
                payRepairTv.setEnabled(true);
                payRepairTv.setText("立即付款");
            } else {
                payRepairTv.setEnabled(false);
                payRepairTv.setText("暂未付款");
            }
        } else if (status == 3) {
            repairStatusTv.setText("工单维修完成");
            evaluateRepairTv.setVisibility(View.VISIBLE);
            // Both ratings must be above zero to show the view-evaluation label. For example,
            // speed 4 with attitude 0 still shows the evaluate-now label.
            if (serviceInfo.getSpeed_stars() > 0 && serviceInfo.getAttitude_stars() > 0) {
                evaluateRepairTv.setText("查看评价");
            } else {
                evaluateRepairTv.setText("立即评价");
            }
        } else if (status == 4) {
            repairStatusTv.setText("工单已拒绝");
        } else if (status == 5) {
            repairStatusTv.setText("工单已取消");
        }

        repairDescriptionTv.setText(serviceInfo.getDescription());
        // Zero-pads the id to eight digits, so id 42 is shown as "00000042".
        repairSerialTv.setText(String.format("%08d", serviceInfo.getId()));
        repairCreateTimeTv.setText(serviceInfo.getCreated());
        repairFaultTypeTv.setText(serviceInfo.getSubject());
        repairPhoneTv.setText(serviceInfo.getPhone());
        repairAddressTv.setText(serviceInfo.getFormatted_address());
        repairAppointmentTimeTv.setText(serviceInfo.getReserved_time());
        // Service type 1 and type 2 get their own labels; any other value shows the unknown label.
        if (serviceInfo.getService_type() == 1) {
            repairTypeTv.setText("立即救援");
        } else if (serviceInfo.getService_type() == 2) {
            repairTypeTv.setText("预约维修");
        } else {
            repairTypeTv.setText("未知");
        }
        // The branch is chosen by StringUtils.isNotEmpty on the staff object. When it passes, the
        // call icon appears with the staff name; otherwise the icon is hidden and a
        // waiting-for-staff label is shown.
        if (StringUtils.isNotEmpty(staffInfo)) {
            repairCallPhoneIv.setVisibility(View.VISIBLE);
            repairNameTv.setText(staffInfo.getName());
        } else {
            repairCallPhoneIv.setVisibility(View.INVISIBLE);
            repairNameTv.setText("等待维修人员接单");
        }
        if (StringUtils.isNotEmpty(unifiedOrderInfo)) {
            amountRepairTv.setText("维修费用：¥" + unifiedOrderInfo.getAmount());
            amountRepairTv.setTextColor(context.getResources().getColor(R.color.colorBlue));
        } else {
            // Without a payment order, a finished repair is shown as free and a waiting one shows
            // the auto-close notice; any other status shows nothing.
            if (status == 3) {
                amountRepairTv.setText("本次维修免费");
                amountRepairTv.setTextColor(context.getResources().getColor(R.color.orangered));
            } else if (status == 1) {
                amountRepairTv.setText("超时未受理，将自动关闭");
                amountRepairTv.setTextColor(context.getResources().getColor(R.color.colorDark));
            } else {
                amountRepairTv.setText("");
            }
        }
    }

    private void loadServiceDetail(int serviceId) {
        // Sends a GET to the detail endpoint with service_id as a query parameter. The request is
        // tagged with this activity.
        OkHttpUtils
                .get()
                .url(ApiUrls.API_SERVICE_DETAIL_URL)
                .addParams("service_id", serviceId + "")
                .tag(this)
                .build()
                .execute(new ApiCallback() {
                    @Override
                    public void onResponse(Object response, int id) {
                        parseResponse((String) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        showToast("请求失败！");
                    }

                    public void parseResponse(String response, int id) {
                        Gson gson = new com.google.gson.GsonBuilder().create();
                        BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);
                        // Only a 200 status in the body counts as success; any other status shows
                        // the server's message as a toast.
                        if (baseResponse.getStatus() == 200) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // "service" must be present or getString throws a JSONException.
                                // "staff" and "unified_order" are parsed only when they are not
                                // JSON null.
                                serviceInfo = gson.fromJson(jsonObject.getString("service"), ServiceOrder.class);
                                if (!jsonObject.isNull("staff")) {
                                    staffInfo = gson.fromJson(jsonObject.getString("staff"), StaffInfo.class);
                                }
                                if (!jsonObject.isNull("unified_order")) {
                                    unifiedOrderInfo = gson.fromJson(jsonObject.getString("unified_order"), Payment.class);
                                }

                                // The view is redrawn only after all parts are parsed; a
                                // JSONException skips the redraw and leaves the previous screen.
                                updateView(serviceInfo, staffInfo, unifiedOrderInfo);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            showToast(baseResponse.getMessage());
                        }
                    }
                });
    }

    private void cancelService(final int serviceId) {
        // Gson is captured by the callback to parse the cancel response.
        final Gson gson = new com.google.gson.GsonBuilder().create();
        Map<String, Object> param = new HashMap<>();
        param.put("service_id", serviceId);
        // The body is a one-field JSON object; service id 12 serializes as {"service_id":12}.
        String jsonString = gson.toJson(param);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonString);
        // Sends the cancel as an HTTP DELETE to the service endpoint, with the JSON object as the
        // request body.
        OkHttpUtils
                .delete()
                .url(ApiUrls.API_SERVICE_URL)
                .requestBody(requestBody)
                .tag(this)
                .build()
                .execute(new ApiCallback() {
                    @Override
                    public void onResponse(Object response, int id) {
                        parseResponse((String) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        showToast("请求失败！");
                    }

                    public void parseResponse(String response, int id) {
                        BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);
                        if (baseResponse.getStatus() == 200) {
                            showToast("维修申请已取消!");
                            // Reloading after a successful cancel lets updateView show the new
                            // status and hide the cancel button.
                            loadServiceDetail(serviceId);
                        } else {
                            showToast(baseResponse.getMessage());
                        }
                    }
                });
    }
}
