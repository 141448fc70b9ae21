/*
 * Shows one unified order to the signed-in partner: it fetches the order detail, fills the status
 * banner, customer fields and totals, and lists the rental items below. initData picks the agent
 * or staff endpoint from the stored role and starts loadOrderDetail. Its parseBody sums the item
 * amounts and hands the user, order and filtered list to showOrderDetail. The cancel and QR
 * controls start hidden or disabled, and only showOrderDetail turns them on, according to the
 * order status. Cancelling sends a DELETE and, on success, reloads the detail through the same
 * path so the banner and buttons follow the status the server now returns.
 */
package com.yzq.rent.admin;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.king.base.util.PrefsUtils;
import com.king.base.util.StringUtils;
import com.yzq.rent.R;
import com.yzq.rent.adapter.OrderAdapter;
import com.yzq.rent.base.PureActivity;
import com.yzq.rent.db.User;
import com.yzq.rent.model.Order;
import com.yzq.rent.model.Payment;
import com.yzq.rent.network.ApiCallback;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.network.BaseResponse;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 内勤订单详情界面
 */

public class PartnerOrderDetailActivity extends PureActivity {

    private ImageView backIv;
    private ListView listView;

    private TextView qrcodeButton;
    private TextView cancelButton;

    private RelativeLayout statusLayout;
    private TextView statusText;
    private TextView userNameText;
    private TextView userPhoneText;
    private TextView userIdentifyText;
    private TextView unifiedOrderIdText;
    private TextView unifiedOrderTimeText;
    private TextView totalAmountText;
    private TextView totalDepositText;
    private TextView totalRentalText;

    private RelativeLayout amountLayout;
    private TextView totalAmountLabel;

    /**
     * Unified order number taken from the "order_id" extra; it is sent as unified_order_no for
     * both the detail request and the cancel request.
     */
    private String orderId;
    /**
     * Set by parseBody from the response's "unified_order" object before showOrderDetail runs, and
     * null until the first successful load, which is what the QR button checks.
     */
    private Payment order;
    /**
     * Stored role, defaulting to 1 when none is saved: 1 selects the agent URLs and 2 the staff
     * URLs, and with any other value neither the detail nor the cancel request is sent.
     */
    private int role;

    private OrderAdapter adapter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_order_detail;
    }

    @Override
    public void initViews() {
        backIv = findView(R.id.back_iv);
        listView = findView(R.id.listview);

        qrcodeButton = findView(R.id.activity_order_detail_qrcode);
        cancelButton = findView(R.id.activity_order_cancel);

        statusLayout = findView(R.id.order_status_rl);
        statusText = findView(R.id.order_status_tv);
        userNameText = findView(R.id.user_name_tv);
        userPhoneText = findView(R.id.user_phone_tv);
        userIdentifyText = findView(R.id.user_identify_tv);
        unifiedOrderIdText = findView(R.id.unified_order_id_tv);
        unifiedOrderTimeText = findView(R.id.unified_order_time_tv);
        totalAmountText = findView(R.id.order_total_amount_tv);
        totalDepositText = findView(R.id.order_total_deposit_tv);
        totalRentalText = findView(R.id.order_total_rental_tv);

        amountLayout = findView(R.id.order_amount_rl);
        totalAmountLabel = findView(R.id.order_total_amount_label);
    }

    @Override
    public void initData() {
        orderId = getIntent().getStringExtra("order_id");
        role = PrefsUtils.getInt(context, "role", 1);

        if (role == 1) {
            loadOrderDetail(orderId, ApiUrls.AGENT_ORDER_DETAIL_URL);
        } else if (role == 2) {
            loadOrderDetail(orderId, ApiUrls.STAFF_ORDER_DETAIL_URL);
        }

        // Until the detail arrives the order status is unknown, so cancel stays hidden and the QR
        // button inert; if the request fails they stay this way.
        cancelButton.setVisibility(View.INVISIBLE);
        qrcodeButton.setEnabled(false);
    }

    @Override
    public void initListeners() {
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PartnerOrderDetailActivity.this.finish();
            }
        });

        qrcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Guards against a tap before the first successful load; this activity finishes
               // after starting the QR screen, so going back from there does not return to this
               // page.
               if (order != null) {
                   Intent intent = new Intent(PartnerOrderDetailActivity.this, OrderQrcodeActivity.class);
                   intent.putExtra("order", order);
                   startActivity(intent);
                   finish();
               }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank order number only shows a toast, and with a role other than 1 or 2 the
                // tap does nothing.
                if (StringUtils.isNotEmpty(orderId)) {
                    if (role == 1) {
                        cancelOrder(orderId, ApiUrls.AGENT_ORDER_URL);
                    } else if (role == 2) {
                        cancelOrder(orderId, ApiUrls.STAFF_ORDER_URL);
                    }
                } else {
                    showToast("订单编号为空");
                }
            }
        });
    }

    /**
     * Handles status 0 (pending payment), 1 (paid) and 2 (cancelled); any other status leaves the
     * banner text and both buttons as they were, which on first load means cancel hidden and QR
     * disabled.
     */
    private void showOrderDetail(User user, Payment order, ArrayList<Order> orderList) {
        if (order.getOrder_status() == 0) {
            statusText.setText("订单待支付");
            statusLayout.setBackground(getResources().getDrawable(R.drawable.gradient_bg_blue));
            cancelButton.setVisibility(View.VISIBLE);
            qrcodeButton.setEnabled(true);
        } else if (order.getOrder_status() == 1) {
            statusText.setText("订单已支付");
            statusLayout.setBackground(getResources().getDrawable(R.color.limegreen));
            cancelButton.setVisibility(View.INVISIBLE);
            qrcodeButton.setEnabled(true);
        } else if (order.getOrder_status() == 2) {
            statusText.setText("订单已取消");
            statusLayout.setBackground(getResources().getDrawable(R.color.colorGray));
            cancelButton.setVisibility(View.INVISIBLE);
            qrcodeButton.setEnabled(false);
        }

        userNameText.setText("姓名：" + user.getReal_name());
        userPhoneText.setText(user.getPhone());

        if (user.getIdentity_verified()) {
            userIdentifyText.setText("实名认证：已认证");
        } else {
            userIdentifyText.setText("实名认证：未认证");
        }

        // When no item passed the rental filter in parseBody, the amount row is hidden and the
        // label switches to the repair-fee wording; otherwise it reads as the amount actually
        // paid.
        if (orderList.isEmpty()) {
            amountLayout.setVisibility(View.GONE);
            totalAmountLabel.setText("维修费用：");
        } else {
            amountLayout.setVisibility(View.VISIBLE);
            totalAmountLabel.setText("实付款：");
        }

        unifiedOrderIdText.setText(order.getUnified_order_no());
        unifiedOrderTimeText.setText(order.getCreated());
        totalAmountText.setText("¥" + order.getAmount());

        // A new adapter is built on every load, so the reload after a cancel replaces the rows
        // instead of adding to them.
        adapter = new OrderAdapter(context, orderList);
        listView.setAdapter(adapter);
        // Sizing has to come after setAdapter because the helper reads the adapter back from the
        // list.
        setListViewHeightBasedOnChildren(listView);

        adapter.notifyDataSetChanged();
    }

    /**
     * Sets the list's height to the sum of its rows so all rows are laid out at once and the list
     * never needs to scroll itself; each row is built through the adapter, measured with
     * unspecified size, and dividers are counted only between rows, so three 100 px rows with a 2
     * px divider give 300 + 2 × 2 = 304 px, and an empty adapter gives 0 because Math.max stops
     * the divider count at 0 instead of −1.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;// 如果没有设置数据适配器，则ListView没有子项，返回。
        }

        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {// listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);// 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight();// 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    private void loadOrderDetail(String unifiedOrderNo, String url) {
        OkHttpUtils.get().url(url)
                .addParams("unified_order_no", unifiedOrderNo)
                .tag(this)
                .build()
                .execute(new ApiCallback() {
                    @Override
                    public void onResponse(Object response, int id) {
                        parseBody((String) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        showToast("请求失败！");
                    }

                    public void parseBody(String response, int id) {
                        Gson gson = new com.google.gson.GsonBuilder().create();
                        BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);

                        // Only a status of 200 is parsed further; any other status shows the
                        // server message and leaves the screen as it was.
                        if (baseResponse.getStatus() == 200) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);

                                User user = gson.fromJson(jsonObject.getString("user"), User.class);

                                order = gson.fromJson(jsonObject.getString("unified_order"), Payment.class);

                                JSONArray jsonArray = jsonObject.getJSONArray("user_order_list");

                                double totalDeposit = 0.0;
                                double totalRental = 0.0;
                                ArrayList<Order> orderList = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {

                                    Order item = gson.fromJson(jsonArray.getString(i), Order.class);

                                    // Only items with order_type 2 and identity type 1 or 2 are
                                    // listed and counted as rental, order_type 1 items count as
                                    // deposit without being listed, and others are ignored: for
                                    // {type 2, identity 1, 30}, {type 1, 50} and {type 2, identity
                                    // 3, 10} the list holds one row, rental is 30.0 and deposit
                                    // 50.0.
                                    if (item.getOrder_type() == 2 && (item.getOrder_identity_type() == 1 || item.getOrder_identity_type() == 2)) {
                                        orderList.add(item);
                                        totalRental += item.getAmount();
                                    }
                                    if (item.getOrder_type() == 1) { // 定金
                                        totalDeposit += item.getAmount();
                                    }
                                }

                                // Totals are doubles appended to the currency sign, so a deposit
                                // of 50 shows as "¥50.0".
                                totalDepositText.setText("¥" + totalDeposit);
                                totalRentalText.setText("¥" + totalRental);

                                // 显示详情
                                showOrderDetail(user, order, orderList);
                            } catch (JSONException e) {
                                // A missing "user", "unified_order" or "user_order_list" key ends
                                // up here; only the stack trace is printed and showOrderDetail is
                                // not reached.
                                e.printStackTrace();
                            }
                        } else {
                            showToast(baseResponse.getMessage());
                        }
                    }
                });
    }

    /**
     * Sends the unified order number as a JSON body {"unified_order_no": ...} in a DELETE to the
     * role-specific order URL.
     */
    private void cancelOrder(String unifiedOrderNo, String url) {
        final Gson gson = new com.google.gson.GsonBuilder().create();

        HashMap<String, String> params = new HashMap<>();
        params.put("unified_order_no", unifiedOrderNo);

        String json = gson.toJson(params);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

        OkHttpUtils.delete()
                .url(url)
                .requestBody(body)
                .tag(this)
                .build()
                .execute(new ApiCallback() {
                    @Override
                    public void onResponse(Object response, int id) {
                        parseBody((String) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        showToast("请求失败！");
                    }

                    public void parseBody(String response, int id) {
                        BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);

                        if (baseResponse.getStatus() == 200) {
                            showToast("订单取消成功");

                            // The detail is loaded again with the same role choice so the banner
                            // and buttons are redrawn from the status the server now holds.
                            if (role == 1) {
                                loadOrderDetail(unifiedOrderNo, ApiUrls.AGENT_ORDER_DETAIL_URL);
                            } else if (role == 2) {
                                loadOrderDetail(unifiedOrderNo, ApiUrls.STAFF_ORDER_DETAIL_URL);
                            }
                        } else {
                            showToast(baseResponse.getMessage());
                        }
                    }
                });
    }
}
