/*
 * Lists a staff member's repair work orders for one status and lets them act on each one. The
 * status comes from the launching intent's flags and selects the title and icon. For status 1
 * only, it also shows a header whose three shortcuts reopen this screen for statuses 2, 3 and 6.
 * loadRepairList pages the staff service list into serviceList, which the adapter was given. It
 * restarts from page 1 on every resume, pull-to-refresh and successful accept or reject. Row
 * buttons report back through the adapter listener: accept and reject go through a confirmation
 * dialog to processService, while evaluate and receipt open other screens, the receipt case
 * sometimes only after a lookup in openOrderDetail.
 */
package com.yzq.rent.admin;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.king.base.util.Logger;
import com.king.base.util.ToastUtils;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.header.progresslayout.ProgressLayout;
import com.yzq.rent.R;
import com.yzq.rent.activity.RepairEvaluateActivity;
import com.yzq.rent.adapter.PartnerRepairAdapter;
import com.yzq.rent.base.PureActivity;
import com.yzq.rent.model.Payment;
import com.yzq.rent.model.ServiceOrder;
import com.yzq.rent.network.ApiCallback;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.network.BaseResponse;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 内勤维修列表页面
 */

public class PartnerRepairActivity extends PureActivity {

    private ImageView backIv;
    private LinearLayout repairListHeader;

    private LinearLayout acceptedLayout;
    private LinearLayout completedLayout;
    private LinearLayout evaluatedLayout;

    private TextView titleText;
    private TextView orderTypeText;

    private TwinklingRefreshLayout refreshLayout;
    private ListView listView;

    /**
     * Next page to request; it is reset to 1 before a reload and advanced only after a 200
     * response, so a failed load-more asks for the same page again.
     */
    private int page = 1;
    /**
     * Work order status read from the intent flags, sent as service_status and passed to the
     * adapter; initData handles 1, 2, 3 and 6.
     */
    private int status;

    private List<ServiceOrder> serviceList;
    private PartnerRepairAdapter adapter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_partner_repair;
    }

    @Override
    public void initViews() {
        backIv = findView(R.id.back_iv);
        listView = findView(R.id.listview);
        View emptyView = findView(R.id.empty_view);
        // ListView shows this view whenever the adapter has no rows, for example before the first
        // page arrives or when a status has no work orders.
        listView.setEmptyView(emptyView);

        refreshLayout = findView(R.id.refreshLayout);

        ProgressLayout headerView = new ProgressLayout(context);
        refreshLayout.setHeaderView(headerView);

        repairListHeader = findView(R.id.repair_list_header);
        acceptedLayout = findView(R.id.repair_accepted_ly);
        completedLayout = findView(R.id.repair_completed_ly);
        evaluatedLayout = findView(R.id.repair_evaluted_ly);
        titleText = findView(R.id.partner_repair_title_tv);
        orderTypeText = findView(R.id.repair_order_type_tv);
    }

    @Override
    public void initData() {
        // The status travels in the intent flags rather than in an extra, so this screen must be
        // launched with the number set as its flags.
        status = getIntent().getFlags();
        Drawable repairImg = null;

        if (status == 1) {
            repairListHeader.setVisibility(View.VISIBLE);
            titleText.setText("维修列表");
            orderTypeText.setText("待处理工单");
            repairImg = getResources().getDrawable(R.mipmap.icon_repair_waiting_gray);
        } else if (status == 2) {
            repairListHeader.setVisibility(View.GONE);
            titleText.setText("进行中工单");
            orderTypeText.setText("进行中工单");
            repairImg = getResources().getDrawable(R.mipmap.icon_repair_accepted_gray);
        } else if (status == 3) {
            repairListHeader.setVisibility(View.GONE);
            titleText.setText("已完成工单");
            orderTypeText.setText("已完成工单");
            repairImg = getResources().getDrawable(R.mipmap.icon_repair_completed_gray);
        } else if (status == 6) {
            repairListHeader.setVisibility(View.GONE);
            titleText.setText("已评价工单");
            orderTypeText.setText("已评价工单");
            repairImg = getResources().getDrawable(R.mipmap.icon_repair_completed_gray);
        }

        // setCompoundDrawables draws using the drawable's own bounds, so they are set to its
        // minimum size first; with unset bounds the icon would take no space and not show.
        repairImg.setBounds(0, 0, repairImg.getMinimumWidth(), repairImg.getMinimumHeight());
        orderTypeText.setCompoundDrawables(repairImg, null, null, null);

        serviceList = new ArrayList<>();
        adapter = new PartnerRepairAdapter(getContext(), serviceList, status);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first page is fetched again every time the screen comes back, for example after
        // evaluating or filling a receipt, so the list matches the server. Load-more comes back
        // on as after a pull-to-refresh.
        refreshLayout.setEnableLoadmore(true);
        page = 1;
        loadRepairList(false);
    }

    @Override
    public void initListeners() {
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each shortcut opens this screen again with 2, 3 or 6, the values initData maps to the
        // in-progress, completed and evaluated lists.
        acceptedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivityWithFlags(PartnerRepairActivity.class, 2);
            }
        });

        completedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivityWithFlags(PartnerRepairActivity.class, 3);
            }
        });

        evaluatedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivityWithFlags(PartnerRepairActivity.class, 6);
            }
        });

        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                // A pull-to-refresh starts again at page 1 and turns load-more back on, since an
                // earlier short page may have switched it off.
                refreshLayout.setEnableLoadmore(true);

                page = 1;
                loadRepairList(false);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                // Load-more requests the current value of page, which the last successful load
                // already advanced.
                loadRepairList(true);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PartnerRepairActivity.this, PartnerRepairDetailActivity.class);
                // The click position indexes serviceList directly; this holds because no header
                // views are added to this ListView here.
                intent.putExtra("service_id", serviceList.get(position).getId());
                startActivity(intent);
            }
        });

        adapter.setListener(new PartnerRepairAdapter.OnRepairActionListener() {
            @Override
            public void onReject(final int serviceId) {
                new MaterialDialog.Builder(context)
                        .title("确认拒绝此工单？")
                        .content("拒绝此工单，将导致用户的维修被取消。")
                        .negativeText("取消")
                        .positiveText("拒绝申请")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog,
                                                @NonNull DialogAction which) {
                                // 拒绝
                                processService(serviceId, "reject");
                            }
                        })
                        .show();
            }

            @Override
            public void onAccept(final int serviceId) {
                new MaterialDialog.Builder(context)
                        .title("确认接受此工单？")
                        .content("接受此工单，你需要前往用户的位置，处理好相关故障。")
                        .negativeText("取消")
                        .positiveText("接受申请")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog,
                                                @NonNull DialogAction which) {
                                // 接受
                                processService(serviceId, "accept");
                            }
                        })
                        .show();
            }

            @Override
            public void onContact(String phone) {
                // Contact only shows the phone number in a toast; it does not dial.
                ToastUtils.show(context, phone);
            }

            @Override
            public void onEvaluate(int serviceId) {
                Intent intent = new Intent(PartnerRepairActivity.this, RepairEvaluateActivity.class);
                intent.putExtra("staff", true);
                intent.putExtra("service_id", serviceId);
                startActivity(intent);
            }

            @Override
            public void onReceipt(ServiceOrder serviceOrder) {
                // A service_order_id of 0 opens FillRepairActivity with the work order and user
                // ids; any other value is sent as user_order_id to openOrderDetail, which resolves
                // it to a unified order before showing it.
                if (serviceOrder.getService_order_id() == 0) {
                    Intent intent = new Intent(PartnerRepairActivity.this, FillRepairActivity.class);
                    intent.putExtra("service_id", serviceOrder.getId());
                    intent.putExtra("user_id", serviceOrder.getUser_id());
                    startActivity(intent);
                } else {
                    openOrderDetail(serviceOrder.getService_order_id());
                }
            }
        });
    }

    /**
     * Loads one page of the staff service list for this status: the first page replaces the list,
     * later pages append, and a page shorter than PAGE_SIZE turns load-more off. With a PAGE_SIZE
     * of 10, a first page of 7 rows clears the list, adds 7, sets page to 2 and disables
     * load-more. isLoadMore only decides which indicator is stopped when the request ends.
     */
    private void loadRepairList(final boolean isLoadMore) {
        Gson gson = new com.google.gson.GsonBuilder().create();

        HashMap<String, String> params = new HashMap<>();
        params.put("page", page + "");
        params.put("per_page", ApiUrls.PAGE_SIZE + "");
        params.put("service_status", status + "");

        Logger.debug(params.toString());

        GetBuilder getBuilder = OkHttpUtils.get()
                .url(ApiUrls.STAFF_SERVICE_LIST_URL);
        getBuilder.params(params)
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
                        // The indicator is stopped on failure as well, so the refresh or load-more
                        // animation does not keep running after an error.
                        if (isLoadMore) {
                            refreshLayout.finishLoadmore();
                        } else {
                            refreshLayout.finishRefreshing();
                        }
                    }

                    public void parseBody(String response, int id) {
                        BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);

                        if (baseResponse.getStatus() == 200) {
                            // Clearing only on page 1 lets a reload from onResume, a refresh or
                            // processService replace the rows, while load-more appends to them.
                            if (page == 1) {
                                serviceList.clear();
                            }

                            page++;

                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                JSONArray jsonArray = jsonObject.getJSONArray("service_list");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    ServiceOrder serviceOrder = gson.fromJson(jsonArray.getString(i), ServiceOrder.class);
                                    serviceList.add(serviceOrder);
                                }
                                // A short page is taken as the last one; a full page leaves
                                // load-more on even if the next page turns out empty.
                                if (jsonArray.length() < ApiUrls.PAGE_SIZE) {
                                    refreshLayout.setEnableLoadmore(false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            adapter.notifyDataSetChanged();

                            if (isLoadMore) {
                                refreshLayout.finishLoadmore();// 完成加载更多
                            } else {
                                refreshLayout.finishRefreshing();// 完成刷新
                            }
                        } else {
                            showToast(baseResponse.getMessage());
                            if (isLoadMore) {
                                refreshLayout.finishLoadmore();
                            } else {
                                refreshLayout.finishRefreshing();
                            }
                        }
                    }
                });
    }

    /**
     * Sends the action for one work order as a JSON PUT body with "service_id" and "action", where
     * Gson writes the boxed int as a JSON number; on 200 a toast matching the action is shown and
     * the list is reloaded from page 1.
     */
    private void processService(final int serviceId, final String action) {
        Gson gson = new com.google.gson.GsonBuilder().create();

        HashMap<String, Object> params = new HashMap<>();
        params.put("service_id", serviceId);
        params.put("action", action);

        String json = gson.toJson(params);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

        OkHttpUtils.put()
                .url(ApiUrls.STAFF_SERVICE_PROCESS_URL)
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
                            if (com.king.base.util.StringUtils.isEqual(action, "reject")) {
                                showToast("您已拒绝用户申请!");
                            } else if (com.king.base.util.StringUtils.isEqual(action, "accept")) {
                                showToast("已接受用户申请，请立即前往!");
                            } else if (com.king.base.util.StringUtils.isEqual(action, "finish")) {
                                showToast("已完成维修!");
                            }
                            // Reloading from page 1 clears the list so the acted-on work order is
                            // redrawn with whatever state the server now returns for this status.
                            page = 1;
                            loadRepairList(false);
                        } else {
                            showToast(baseResponse.getMessage());
                        }
                    }
                });
    }

    /**
     * Looks up a user order through the staff order URL only to read its unified order number,
     * then opens PartnerOrderDetailActivity with it as the "order_id" extra that screen's initData
     * reads.
     */
    private void openOrderDetail(int userOrderId) {
        OkHttpUtils.get()
                .url(ApiUrls.STAFF_ORDER_URL)
                .addParams("user_order_id", userOrderId + "")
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

                        // Nothing opens when the request fails, the status is not 200, or
                        // "unified_order" is missing from the body.
                        if (baseResponse.getStatus() == 200) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);

                                Payment order = gson.fromJson(jsonObject.getString("unified_order"), Payment.class);

                                Intent intent = new Intent(PartnerRepairActivity.this, PartnerOrderDetailActivity.class);
                                intent.putExtra("order_id", order.getUnified_order_no());
                                startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            showToast(baseResponse.getMessage());
                        }
                    }
                });
    }
}
