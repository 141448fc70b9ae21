/*
 * Shows one unified order (its status, contact details, deposit and rent totals, and its item
 * list) and lets the user pay it through WeChat or Alipay, or cancel it. The order number arrives
 * as the "order_id" extra, and onResume reloads the order each time the screen comes to the front,
 * including after returning from a payment app. loadOrder stores the loaded Payment in the order
 * field, and the pay button needs that field before it opens showPayDialog. The dialog's choice
 * leads to requestWechatPay, which passes server-supplied parameters to the WeChat SDK, or to
 * requestAlipayPay, which runs the Alipay PayTask on a worker thread and posts its result to
 * messageHandler. cancelOrder reloads the order after a successful cancel, so the screen shows the
 * new status.
 */
package com.yzq.rent.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.alipay.sdk.app.PayTask;
import com.king.base.util.StringUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yzq.rent.R;
import com.yzq.rent.adapter.OrderAdapter;
import com.yzq.rent.base.PureActivity;
import com.yzq.rent.network.ApiCallback;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.network.BaseResponse;
import com.yzq.rent.model.Order;
import com.yzq.rent.model.Payment;
import com.yzq.rent.db.User;
import com.yzq.rent.pay.PayResult;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends PureActivity {

    private ImageView backImageView;
    private ListView listView;
    private TextView payButton, cancelButton;
    private RelativeLayout orderStatusLayout;
    private TextView orderStatusText;
    private TextView userNameText, userPhoneText, userIdentifyText;
    private TextView orderIdText, orderTimeText, totalAmountText;
    private TextView depositText, rentalText;

    private RelativeLayout amountLayout;
    private TextView amountLabel;

    /**
     * Replaced with a new adapter each time showOrder runs, so it always wraps the latest item
     * list.
     */
    private OrderAdapter adapter;
    /**
     * Set only by loadOrder, so it stays null until the first successful response. showPayDialog
     * reads its amount and number, so the pay button opens it only once the order has loaded.
     */
    private Payment order;
    /**
     * The unified order number read from the intent. It does not change afterwards and is used
     * both to load and to cancel the order.
     */
    private String orderNo;

    private IWXAPI wxApi;
    /**
     * Holds the most recent WeChat pay request built from the server's response.
     */
    private PayReq payReq;

    @Override
    public int getLayoutId() {
        return R.layout.activity_confirm_order;
    }

    @Override
    public void initViews() {
        backImageView = (ImageView) findView(R.id.back_iv);
        listView = (ListView) findView(R.id.listview);
        payButton = (TextView) findView(R.id.activity_order_pay);
        cancelButton = (TextView) findView(R.id.activity_order_cancel);

        orderStatusLayout = (RelativeLayout) findView(R.id.order_status_rl);
        orderStatusText = (TextView) findView(R.id.order_status_tv);

        userNameText = (TextView) findView(R.id.user_name_tv);
        userPhoneText = (TextView) findView(R.id.user_phone_tv);
        userIdentifyText = (TextView) findView(R.id.user_identify_tv);

        orderIdText = (TextView) findView(R.id.unified_order_id_tv);
        orderTimeText = (TextView) findView(R.id.unified_order_time_tv);
        totalAmountText = (TextView) findView(R.id.order_total_amount_tv);

        depositText = (TextView) findView(R.id.order_total_deposit_tv);
        rentalText = (TextView) findView(R.id.order_total_rental_tv);

        amountLayout = (RelativeLayout) findView(R.id.order_amount_rl);
        amountLabel = (TextView) findView(R.id.order_total_amount_label);
    }

    @Override
    public void initData() {
        orderNo = getIntent().getStringExtra("order_id");
        // The API object is created and registered here, before requestWechatPay can send any
        // request through it.
        wxApi = WXAPIFactory.createWXAPI(this, null);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    @Override
    public void initListeners() {
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // order stays null until loadOrder's first successful response, so taps before
                // then do nothing.
                if (order != null) {
                    showPayDialog(order);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling is offered only when an order number is present. In the confirm
                // dialog, the negative button calls cancelOrder and the positive button only
                // closes the dialog.
                if (StringUtils.isNotEmpty(orderNo)) {
                    new com.afollestad.materialdialogs.MaterialDialog.Builder(context)
                            .title("取消订单？")
                            .content("请确认是否要取消订单")
                            .negativeText("取消订单")
                            .positiveText("继续支付")
                            .onNegative(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull com.afollestad.materialdialogs.MaterialDialog dialog, @NonNull DialogAction action) {
                                    cancelOrder(orderNo);
                                }
                            })
                            .show();
                } else
                    showToast("订单编号为空");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume, the first start included, means initData must already have
        // set orderNo. It also means the status and buttons update after the user comes back from
        // a payment app.
        loadOrder(orderNo);
    }

    private void showPayDialog(final Payment order) {
        // Builds a bottom-sheet style dialog for choosing the payment channel and shows the amount
        // of the order passed in.
        final Dialog dialog = new Dialog(context, R.style.BottomDialog);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_choose_pay, null);
        dialog.setContentView(contentView);

        // The view was inflated with no parent, so it gets layout params only once setContentView
        // attaches it to the dialog window; the width is then set to the full screen width.
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(layoutParams);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        dialog.show();

        ImageView closeImageView = (ImageView) contentView.findViewById(R.id.choose_pay_close);
        TextView confirmTextView = (TextView) contentView.findViewById(R.id.confirm_pay_tv);
        TextView orderAmountTextView = (TextView) contentView.findViewById(R.id.pay_order_amount_tv);
        final RadioButton alipayButton = (RadioButton) contentView.findViewById(R.id.alipay_pay_rb);
        final RadioButton wechatButton = (RadioButton) contentView.findViewById(R.id.wechat_pay_rb);
        orderAmountTextView.setText("¥" + order.getAmount());
        // WeChat is preselected, and each button's click handler unchecks the other, so exactly
        // one of the two stays checked.
        wechatButton.setChecked(true);
        alipayButton.setChecked(false);

        wechatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wechatButton.setChecked(true);
                alipayButton.setChecked(false);
            }
        });

        alipayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wechatButton.setChecked(false);
                alipayButton.setChecked(true);
            }
        });

        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        confirmTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the request starts. Because one button is always
                // checked, any case where WeChat is not checked means Alipay.
                dialog.dismiss();
                if (wechatButton.isChecked()) {
                    // 微信客户端需支持支付接口
                    boolean isPaySupported = wxApi.getWXAppSupportAPI() >= 570425345;
                    if (isPaySupported)
                        requestWechatPay(order.getUnified_order_no());
                    else
                        showToast("未安装微信客户端");
                } else
                    requestAlipayPay(order.getUnified_order_no());
            }
        });
    }

    /**
     * Order status 0 (unpaid) enables both pay and cancel, while status 1 (paid) and status 2
     * (cancelled) hide cancel and disable both buttons. Any other status leaves the status views
     * and buttons as they were.
     */
    private void showOrder(User user, Payment order, ArrayList<Order> orders) {
        //订单信息
        if (order.getOrder_status() == 0) {
            orderStatusText.setText("订单未支付");
            orderStatusLayout.setBackground(getResources().getDrawable(R.drawable.gradient_bg_blue));
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setEnabled(true);
            payButton.setEnabled(true);
        } else if (order.getOrder_status() == 1) {
            orderStatusText.setText("订单已支付");
            orderStatusLayout.setBackground(getResources().getDrawable(R.color.limegreen));
            cancelButton.setVisibility(View.INVISIBLE);
            cancelButton.setEnabled(false);
            payButton.setEnabled(false);
        } else if (order.getOrder_status() == 2) {
            orderStatusText.setText("订单已取消");
            orderStatusLayout.setBackground(getResources().getDrawable(R.color.colorGray));
            cancelButton.setVisibility(View.INVISIBLE);
            cancelButton.setEnabled(false);
            payButton.setEnabled(false);
        }

        //联系人信息
        userNameText.setText("姓名：" + user.getReal_name());
        userPhoneText.setText(user.getPhone());
        if (user.getIdentity_verified())
            userIdentifyText.setText("实名认证：已认证");
        else
            userIdentifyText.setText("实名认证：未认证");

        // When no rental items passed loadOrder's filter, the amount row is hidden.
        if (orders.isEmpty()) {
            amountLayout.setVisibility(View.GONE);
            amountLabel.setText("维修费用：");
        } else {
            amountLayout.setVisibility(View.VISIBLE);
            amountLabel.setText("实付款：");
        }

        //订单基本信息
        orderIdText.setText(order.getUnified_order_no());
        orderTimeText.setText(order.getCreated());
        totalAmountText.setText("¥" + order.getAmount());

        //订单详情
        adapter = new OrderAdapter(context, orders);
        listView.setAdapter(adapter);
        adjustListHeight(listView);
        adapter.notifyDataSetChanged();
    }

    /**
     * Posts a JSON body of unified_order_no and channel "wxpay" to the pay endpoint, and expects a
     * payment object back.
     */
    private void requestWechatPay(String orderNo) {
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
        Map<String, String> params = new HashMap<>();
        params.put("unified_order_no", orderNo);
        params.put("channel", "wxpay");
        String jsonString = gson.toJson(params);

        OkHttpUtils.postString().url(ApiUrls.API_PAY_URL)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(jsonString)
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

                    public void parseResponse(String result, int id) {
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        BaseResponse baseResponse = gson.fromJson(result, BaseResponse.class);
                        if (baseResponse.getStatus() == 200) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                // Each field of the server's payment object is copied into the
                                // PayReq. A missing key throws JSONException, which is only
                                // logged, so no request is sent and no toast appears.
                                JSONObject payObject = jsonObject.getJSONObject("payment");
                                payReq = new PayReq();
                                payReq.appId = payObject.getString("appid");
                                payReq.partnerId = payObject.getString("partnerid");
                                payReq.prepayId = payObject.getString("prepayid");
                                payReq.nonceStr = payObject.getString("noncestr");
                                payReq.timeStamp = payObject.getString("timestamp");
                                payReq.packageValue = payObject.getString("package");
                                payReq.sign = payObject.getString("sign");
                                payReq.extData = "Android";
                                // The result of the WeChat payment is not handled in this class;
                                // the reload in onResume shows any change in status when the user
                                // returns.
                                wxApi.sendReq(payReq);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else
                            showToast(baseResponse.getMessage());
                    }
                });
    }

    /**
     * Sends the same request body as requestWechatPay with channel "alipay". Here the payment
     * field is read as a string of order info and passed on to payWithAlipay.
     */
    private void requestAlipayPay(String orderNo) {
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
        Map<String, String> params = new HashMap<>();
        params.put("unified_order_no", orderNo);
        params.put("channel", "alipay");
        String jsonString = gson.toJson(params);

        OkHttpUtils.postString().url(ApiUrls.API_PAY_URL)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(jsonString)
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

                    public void parseResponse(String result, int id) {
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        BaseResponse baseResponse = gson.fromJson(result, BaseResponse.class);
                        if (baseResponse.getStatus() == 200) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                String payInfo = jsonObject.getString("payment");
                                payWithAlipay(payInfo);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else
                            showToast(baseResponse.getMessage());
                    }
                });
    }

    /**
     * PayTask.pay blocks until the Alipay flow ends, so it runs on a new thread. The raw result
     * string is sent back to messageHandler under message code 20001, the same code handleMessage
     * matches.
     */
    private void payWithAlipay(final String orderInfo) {

        Thread thread = new Thread() {
            public void run() {
                super.run();
                PayTask payTask = new PayTask(OrderActivity.this);
                String result = payTask.pay(orderInfo, true);
                Message message = new Message();
                message.what = 20001;
                message.obj = result;
                messageHandler.sendMessage(message);
            }
        };
        thread.start();
    }

    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 20001:
                    // PayResult is built from the raw string returned by PayTask, and only its
                    // resultStatus is read.
                    PayResult payResult = new PayResult((String) msg.obj);
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        showToast("支付成功");
                        // On success, this opens the payment result screen and finishes this
                        // activity.
                        openActivityAndFinish(PayResultActivity.class);
                    } else {
                        // Each known status code shows its own message, and any other code is
                        // shown with the code appended.
                        if (TextUtils.equals(resultStatus, "8000"))
                            showToast("支付结果确认中");
                        else if (TextUtils.equals(resultStatus, "6002"))
                            showToast("当前网络异常");
                        else if (TextUtils.equals(resultStatus, "6001"))
                            showToast("已取消支付");
                        else if (TextUtils.equals(resultStatus, "4000"))
                            showToast("支付失败");
                        else
                            showToast("支付失败,交易状态码为:" + resultStatus);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Fetches the order by number. The response carries a user object, the unified_order object
     * and a user_order_list array, which together fill the whole screen.
     */
    private void loadOrder(final String orderNo) {
        OkHttpUtils.get().url(ApiUrls.API_ORDER_DETAIL_URL).addParams("unified_order_no", orderNo).tag(this).build()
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

                    public void parseResponse(String result, int id) {
                        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
                        BaseResponse baseResponse = gson.fromJson(result, BaseResponse.class);
                        if (baseResponse.getStatus() == 200) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                User user = gson.fromJson(jsonObject.getString("user"), User.class);
                                // The order field is assigned before the item list is parsed, so
                                // it is set, and the pay button can use it, even if a later step
                                // throws.
                                order = gson.fromJson(jsonObject.getString("unified_order"), Payment.class);

                                JSONArray orderArray = jsonObject.getJSONArray("user_order_list");
                                ArrayList<Order> orders = new ArrayList<>();

                                // Worked example: item A has type 1 and amount 500, item B has
                                // type 2, identity type 1 and amount 120, and item C has type 2,
                                // identity type 3 and amount 80. The result is a deposit of 500.0,
                                // a rent of 120.0 and only B in the list. Totals are doubles, so
                                // the text reads "¥500.0".
                                double deposit = 0;
                                double rental = 0;
                                for (int i = 0; i < orderArray.length(); i++) {
                                    Order od = gson.fromJson(orderArray.getString(i), Order.class);
                                    //order_type 为2的订单加入列表并计入租金，为1的计入押金
                                    if (od.getOrder_type() == 2 && (od.getOrder_identity_type() == 1 || od.getOrder_identity_type() == 2)) {
                                        orders.add(od);
                                        rental += od.getAmount();
                                    }
                                    if (od.getOrder_type() == 1)
                                        deposit += od.getAmount();
                                }
                                depositText.setText("¥" + deposit);
                                rentalText.setText("¥" + rental);
                                // The totals are written first, and showOrder then fills in the
                                // rest of the screen.
                                showOrder(user, order, orders);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else
                            showToast(baseResponse.getMessage());
                    }
                });
    }

    /**
     * Sends DELETE to the order endpoint with a JSON body holding the order number. On status 200
     * it reloads the order, so the screen shows the cancelled status and the buttons are disabled.
     */
    private void cancelOrder(final String orderNo) {
        final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
        Map<String, String> params = new HashMap<>();
        params.put("unified_order_no", orderNo);
        String jsonString = gson.toJson(params);
        // The DELETE builder takes a prepared RequestBody, so the JSON is wrapped here by hand.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonString);
        OkHttpUtils.delete().url(ApiUrls.API_ORDER_URL).requestBody(body).tag(this).build()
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

                    public void parseResponse(String result, int id) {
                        BaseResponse baseResponse = gson.fromJson(result, BaseResponse.class);
                        if (baseResponse.getStatus() == 200) {
                            showToast("订单取消成功");
                            loadOrder(orderNo);
                        } else
                            showToast(baseResponse.getMessage());
                    }
                });
    }

    /**
     * 把listview的显示内容全部展开
     *
     * @param listView :对应的listview
     */
    public void adjustListHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        // With no adapter set there is nothing to measure, and the height is left unchanged.
        if (listAdapter == null)
            return;
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {//listAdapter.getCount()返回数据项的数目
            // Each row is inflated fresh, with no recycled view, and measured with unspecified
            // specs to get its natural height.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);                     //计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight();//统计所有子项的总高度
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, so there are count − 1 of them. For example, 3 rows of
        // 100px with a 2px divider give 300 + 2×2 = 304. With no rows, max keeps the divider part
        // at 0, so the height is 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }
}
