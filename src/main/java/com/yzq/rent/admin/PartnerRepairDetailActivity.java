/*
 * Shows one repair work order to staff and lets them act on it according to its status. The order
 * id comes in as the "service_id" intent extra. Every onResume fetches the order, the user who
 * asked for the repair and any payment order, then hands them to updateDetail, which sets the
 * status text, the visible buttons and the fee line. Accept and reject ask for confirmation and
 * then call processService, a JSON PUT whose success starts a fresh load, so the screen follows
 * the server's state after each action. The other controls open the fee form, the payment order,
 * the evaluation screen, the map or the dialer.
 */
package com.yzq.rent.admin;


import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.king.base.util.StringUtils;
import com.king.base.util.SystemUtils;
import com.yzq.rent.R;
import com.yzq.rent.activity.PositionActivity;
import com.yzq.rent.activity.RepairEvaluateActivity;
import com.yzq.rent.base.PureActivity;
import com.yzq.rent.db.User;
import com.yzq.rent.model.Payment;
import com.yzq.rent.model.ServiceOrder;
import com.yzq.rent.network.ApiCallback;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.network.BaseResponse;
import com.zhy.http.okhttp.OkHttpUtils;
import jp.wasabeef.glide.transformations.CropCircleTransformation;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerRepairDetailActivity extends PureActivity {
    @Override
    public int getLayoutId() {
        return R.layout.activity_partner_repair_detail;
    }

    // 组件
    private ImageView backIv;
    /**
     * Action buttons start hidden and are shown per status by updateDetail, so at most the ones
     * fitting the current status are visible.
     */
    private TextView acceptRepairTv;
    private TextView receiptRepairTv;
    private TextView evaluateRepairTv;

    private TextView repairStatusTv;
    private TextView repairNameTv;
    private TextView repairDescriptionTv;
    private TextView repairSerialTv;
    private TextView repairCreateTimeTv;
    private TextView repairTypeTv;
    private TextView repairAppointmentTimeTv;
    private TextView repairFaultTypeTv;
    private TextView repairPhoneTv;
    private TextView repairAddressTv;
    private RelativeLayout repairAddressRl;
    private ImageView repairCallPhoneIv;
    private ImageView repairUserPortraitIv;

    /**
     * Shows the fee when a payment order exists, otherwise a hint that depends on the status.
     */
    private TextView amountRepairTv;
    private TextView rejectRepairTv;

    // 数据
    private int serviceId;
    /**
     * Last loaded order, null until the first successful load; the receipt, address and phone
     * handlers read it.
     */
    private ServiceOrder service;
    /**
     * Assigned only when a response carries a non-null "unified_order"; whether it is set decides
     * if the receipt button opens the order or the fee form.
     */
    private Payment unifiedOrder;

    @Override
    public void initViews() {
        backIv = (ImageView) findView(R.id.back_iv);
        acceptRepairTv = (TextView) findView(R.id.accept_repair_tv);
        receiptRepairTv = (TextView) findView(R.id.receipt_repair_tv);
        evaluateRepairTv = (TextView) findView(R.id.evaluate_repair_tv);

        repairStatusTv = (TextView) findView(R.id.repair_status_tv);
        repairNameTv = (TextView) findView(R.id.repair_name_tv);
        repairDescriptionTv = (TextView) findView(R.id.repair_description_tv);
        repairSerialTv = (TextView) findView(R.id.repair_serial_tv);
        repairCreateTimeTv = (TextView) findView(R.id.repair_create_time_tv);
        repairTypeTv = (TextView) findView(R.id.repair_type_tv);
        repairAppointmentTimeTv = (TextView) findView(R.id.repair_appointment_time_tv);
        repairFaultTypeTv = (TextView) findView(R.id.repair_fault_type_tv);
        repairPhoneTv = (TextView) findView(R.id.repair_phone_tv);
        repairAddressTv = (TextView) findView(R.id.repair_address_tv);
        repairAddressRl = (RelativeLayout) findView(R.id.repair_address_rl);
        repairCallPhoneIv = (ImageView) findView(R.id.repair_call_phone_iv);
        repairUserPortraitIv = (ImageView) findView(R.id.repair_user_portrait_iv);

        amountRepairTv = (TextView) findView(R.id.amount_repair_tv);
        rejectRepairTv = (TextView) findView(R.id.reject_repair_tv);

        // Kept invisible until updateDetail shows it, because its click handler dereferences
        // service, which is null before the first load.
        repairCallPhoneIv.setVisibility(View.INVISIBLE);

        // No action is offered until the status is known from the server.
        hideAllButtons();
    }

    @Override
    public void initData() {
        // A missing extra gives 0, and that 0 is still sent as the service_id in every request.
        serviceId = getIntent().getIntExtra("service_id", 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume means changes made in the fee form or the evaluation screen
        // appear on return.
        loadServiceDetail(serviceId);
    }

    @Override
    public void initListeners() {
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rejectRepairTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the positive button sends the reject request; the negative button just
                // closes the dialog.
                new MaterialDialog.Builder(context)
                        .title("确认拒绝此工单？")
                        .content("拒绝此工单，将导致用户的维修被取消。")
                        .negativeText("取消").positiveText("拒绝申请")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                processService(serviceId, "reject");
                            }
                        })
                        .show();
            }
        });
        acceptRepairTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(context)
                        .title("确认接受此工单？")
                        .content("接受此工单，你需要前往用户的位置，处理好相关故障。")
                        .negativeText("取消").positiveText("接受申请")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                processService(serviceId, "accept");
                            }
                        })
                        .show();

            }
        });
        receiptRepairTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is only visible after a load, so service is set here. With a payment
                // order it opens that order by its unified order number, otherwise the fee form
                // with the service and user ids.
                if (StringUtils.isNotEmpty(unifiedOrder)) {
                    // 已有收款订单，查看订单详情
                    Intent intent = new Intent(PartnerRepairDetailActivity.this, PartnerOrderDetailActivity.class);
                    intent.putExtra("order_id", unifiedOrder.getUnified_order_no());
                    startActivity(intent);
                }else {
                    // 未生成付款订单，跳转到填表
                    Intent intent = new Intent(PartnerRepairDetailActivity.this, FillRepairActivity.class);
                    intent.putExtra("service_id", serviceId);
                    intent.putExtra("user_id", service.getUser_id());
                    startActivity(intent);
                }
            }
        });
        evaluateRepairTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到维修评价界面
                Intent intent = new Intent(PartnerRepairDetailActivity.this, RepairEvaluateActivity.class);
                // Tells the evaluation screen it is opened from the staff side.
                intent.putExtra("staff", true);
                intent.putExtra("service_id", serviceId);
                startActivity(intent);
            }
        });
        // The address row can be tapped before any data arrives, hence the null check on service.
        repairAddressRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 显示维修位置
                if (service != null) {
                    Intent intent = new Intent(PartnerRepairDetailActivity.this, PositionActivity.class);
                    intent.putExtra("lat", service.getLat());
                    intent.putExtra("lng", service.getLng());
                    intent.putExtra("title", "维修地点");
                    startActivity(intent);
                }
            }
        });
        repairCallPhoneIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 拨号
                SystemUtils.call(context, service.getPhone());
            }
        });
    }

    // 隐藏四个按钮
    private void hideAllButtons(){
        // All four buttons are reset so each refresh starts from nothing visible.
        acceptRepairTv.setVisibility(View.GONE);
        receiptRepairTv.setVisibility(View.GONE);
        evaluateRepairTv.setVisibility(View.GONE);
        rejectRepairTv.setVisibility(View.GONE);
    }

    // 更新界面
    private void updateDetail(ServiceOrder service, User user, Payment unifiedOrder){
        // Resetting first matters on reload: when status moves from 1 to 2, accept and reject must
        // disappear and only the receipt button appear.
        hideAllButtons();
        int status = service.getService_status();

        // Status codes by their labels: 1 waiting, 2 accepted, 3 repair finished, 4 rejected, 5
        // cancelled. 4, 5 and any other value show no button.
        if (status == 1) {
            repairStatusTv.setText("工单等待受理");
            acceptRepairTv.setVisibility(View.VISIBLE);
            rejectRepairTv.setVisibility(View.VISIBLE);
        }else if (status == 2) {
            repairStatusTv.setText("工单已受理");
            receiptRepairTv.setVisibility(View.VISIBLE);
            // The label tells staff whether tapping opens an existing payment order or starts
            // collecting payment.
            if (StringUtils.isNotEmpty(unifiedOrder)) {
                receiptRepairTv.setText("收款订单");
            }else {
                receiptRepairTv.setText("去收款");
            }
        }else if (status == 3) {
            repairStatusTv.setText("工单维修完成");
            evaluateRepairTv.setVisibility(View.VISIBLE);
            // An evaluation counts as present when either star score is above 0. Without one the
            // button is disabled, so staff can only open an existing evaluation.
            if (service.getSpeed_stars() > 0 || service.getAttitude_stars() > 0) {
                evaluateRepairTv.setText("已评价");
                evaluateRepairTv.setEnabled(true);
            }else {
                evaluateRepairTv.setText("暂未评价");
                evaluateRepairTv.setEnabled(false);
            }
        }else if (status == 4) {
            repairStatusTv.setText("工单已拒绝");
        }else if (status == 5) {
            repairStatusTv.setText("工单已取消");
        }

        repairDescriptionTv.setText(service.getDescription());
        // The id is zero-padded to eight digits, e.g. 42 becomes "00000042".
        repairSerialTv.setText(String.format("%08d", service.getId()));
        repairCreateTimeTv.setText(service.getCreated());
        repairFaultTypeTv.setText(service.getSubject());
        repairPhoneTv.setText(service.getPhone());
        repairAddressTv.setText(service.getFormatted_address());
        repairAppointmentTimeTv.setText(service.getReserved_time());

        // Type 1 is shown as immediate rescue, 2 as an appointment repair, anything else as
        // unknown.
        if (service.getService_type() == 1) {
            repairTypeTv.setText("立即救援");
        }else if (service.getService_type() == 2) {
            repairTypeTv.setText("预约维修");
        }else {
            repairTypeTv.setText("未知");
        }

        // With a payment order the amount is shown in blue. Without one, status 3 means the repair
        // was free, status 1 shows the auto-close warning, and other statuses clear the line.
        if (StringUtils.isNotEmpty(unifiedOrder)) {
            amountRepairTv.setText("维修费用：¥" + unifiedOrder.getAmount());
            amountRepairTv.setTextColor(context.getResources().getColor(R.color.colorBlue));
        }else {
            if (status == 3) {
                amountRepairTv.setText("本次维修免费");
                amountRepairTv.setTextColor(context.getResources().getColor(R.color.orangered));
            }else if (status == 1) {
                amountRepairTv.setText("超时未受理，将自动关闭");
                amountRepairTv.setTextColor(context.getResources().getColor(R.color.colorDark));
            }else {
                amountRepairTv.setText("");
            }
        }

        repairNameTv.setText(user.getUsername());
        // Once a user is loaded the dialer can be used, since service is now set.
        repairCallPhoneIv.setVisibility(View.VISIBLE);
        // The default header image is shown while loading and on failure, and the picture is
        // cropped to a circle.
        Glide.with(context).load(user.getPortrait_url())
                .placeholder(R.mipmap.img_default_header)
                .error(getResources().getDrawable(R.mipmap.img_default_header))
                .bitmapTransform(new CropCircleTransformation(Glide.get(getContext()).getBitmapPool()))
                .into(repairUserPortraitIv);
    }

    // 加载服务详情
    private void loadServiceDetail(final int service_id) {
        // 发起get请求
        OkHttpUtils.get()
                .url(ApiUrls.STAFF_SERVICE_URL)
                .addParams("service_id", service_id + "")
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
                        // On a network error only a toast appears, and the screen keeps whatever
                        // it showed before.
                        showToast("请求失败！");
                    }

                    public void handleResponse(String response, int id){
                        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
                        // The envelope is parsed first for its status; only 200 goes on to the
                        // nested fields, any other status shows the server's message.
                        BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);
                        if (baseResponse.getStatus() == 200) {
                            try {
                                // Each nested object is read as a string from the raw JSON and
                                // then turned into its model by Gson. A JSONException, e.g. from a
                                // missing "service" or "user" key, is only logged and the screen
                                // is not updated.
                                JSONObject jsonObject = new JSONObject(response);
                                service = gson.fromJson(jsonObject.getString("service"), ServiceOrder.class);
                                User user = gson.fromJson(jsonObject.getString("user"), User.class);
                                // isNull is true both for a missing key and for JSON null; in
                                // either case unifiedOrder is not assigned.
                                if (!jsonObject.isNull("unified_order")) {
                                    unifiedOrder = gson.fromJson(jsonObject.getString("unified_order"), Payment.class);
                                }
                                updateDetail(service, user, unifiedOrder);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else {
                            // 状态码错误，提示信息
                            showToast(baseResponse.getMessage());
                        }
                    }
                });
    }

    // 工单的处理
    private void processService(final int serviceId, final String action){
        // Declared final so the anonymous callback below can reuse it for the response.
        final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();

        // put普通请求方式
        Map<String, Object> params = new HashMap<>();
        // The body is a JSON object with two fields, e.g. service_id 12 and action "accept".
        params.put("service_id", serviceId);
        params.put("action", action);

        String json = gson.toJson(params);

        // Sent as a raw JSON body with a UTF-8 JSON content type rather than as form parameters.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        OkHttpUtils.put()
                .url(ApiUrls.STAFF_SERVICE_PROCESS_URL)
                .requestBody(body)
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

                    public void handleResponse(String response, int id){
                        BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);
                        // On 200 a toast matching the action is shown and the order is reloaded,
                        // so buttons and texts follow the new status.
                        if (baseResponse.getStatus() == 200) {
                            // 处理成功进行刷新
                            if (StringUtils.isEqual(action, "reject")) {
                                showToast("您已拒绝用户申请!");
                            }else if (StringUtils.isEqual(action, "accept")) {
                                showToast("已接受用户申请，请立即前往!");
                            }else if (StringUtils.isEqual(action, "finish")) {
                                showToast("已完成维修!");
                            }
                            // Reloads with the id passed in, which here is always the activity's
                            // serviceId.
                            loadServiceDetail(serviceId);
                        }else {
                            // 状态码错误，提示信息
                            showToast(baseResponse.getMessage());
                        }
                    }
                });
    }
}
