/*
 * One tab of a paged order list for the current agent, filtered by order status according to the
 * INDEX_KEY argument. onResume and pull-to-refresh reset to page 1 and reload, and load-more
 * fetches the next page. handleResponse appends rows to the list shared with PartnerOrderAdapter,
 * advances pageNumber and turns off load-more when a page comes back short. Row taps open order
 * details, and the adapter's cancel action sends a DELETE and then reloads from page 1, while
 * receipt opens a QR screen with the whole Payment. Requests are tagged with the fragment and
 * cancelled in onDestroy.
 */
package com.yzq.rent.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.yzq.rent.R;
import com.yzq.rent.adapter.PartnerOrderAdapter;
import com.yzq.rent.admin.OrderQrcodeActivity;
import com.yzq.rent.admin.PartnerOrderDetailActivity;
import com.yzq.rent.model.Payment;
import com.yzq.rent.network.ApiCallback;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.network.BaseResponse;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderListFragment extends com.king.base.BaseFragment {

    /**
     * Argument keys read in initData. getArguments must be non-null, and a missing index reads as
     * 0, the unfiltered tab.
     */
    public static final String TAB_NAME_KEY = "intent_String_tabname";
    public static final String INDEX_KEY = "intent_int_index";

    private String tabName;
    /**
     * Next page to request, counting from 1. It grows only after a successful response and is
     * reset to 1 before every fresh load.
     */
    private int pageNumber = 1;
    /**
     * 0 requests every order, and any n above 0 filters by status n - 1.
     */
    private int tabIndex = 0;
    private TwinklingRefreshLayout refreshLayout;
    private ListView listView;
    private PartnerOrderAdapter adapter;
    private List<Payment> orders;

    @Override
    public int inflaterRootView() {
        // Reuses the fragment_repair layout, which supplies the listview, empty_view and
        // refreshLayout ids.
        return R.layout.fragment_repair;
    }

    @Override
    public void initUI() {
        listView = findView(R.id.listview);
        View emptyView = findView(R.id.empty_view);
        listView.setEmptyView(emptyView);

        refreshLayout = findView(R.id.refreshLayout);
        com.lcodecore.tkrefreshlayout.header.progresslayout.ProgressLayout headerView = new com.lcodecore.tkrefreshlayout.header.progresslayout.ProgressLayout(getContext());
        refreshLayout.setHeaderView(headerView);
    }

    @Override
    public void initData() {
        orders = new ArrayList<>();
        Bundle args = getArguments();
        tabName = args.getString(TAB_NAME_KEY);
        tabIndex = args.getInt(INDEX_KEY);

        adapter = new PartnerOrderAdapter(getContext(), orders);
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Load-more is turned back on because a short page in an earlier load may have disabled
        // it.
        refreshLayout.setEnableLoadmore(true);
        pageNumber = 1;
        loadOrders(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OkHttpUtils.getInstance().cancelTag(this);
    }

    @Override
    public void addListeners() {
        refreshLayout.setOnRefreshListener(new com.lcodecore.tkrefreshlayout.RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                refreshLayout.setEnableLoadmore(true);
                pageNumber = 1;
                loadOrders(false);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                loadOrders(true);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), PartnerOrderDetailActivity.class);
                // position indexes orders directly because the list has no header views.
                intent.putExtra("order_id", orders.get(position).getUnified_order_no());
                startActivity(intent);
            }
        });

        adapter.setListener(new PartnerOrderAdapter.OnOrderActionListener() {
            @Override
            public void onCancel(Payment order) {
                cancelOrder(order.getUnified_order_no());
            }

            @Override
            public void onReceipt(Payment order) {
                Intent intent = new Intent(getActivity(), OrderQrcodeActivity.class);
                // The whole Payment travels as an extra, so it must be Serializable or Parcelable
                // for this putExtra call to compile.
                intent.putExtra("order", order);
                startActivity(intent);
            }
        });
    }

    private void loadOrders(final boolean loadMore) {
        final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
        Map<String, String> params = new HashMap<>();
        params.put("page", "" + pageNumber);
        params.put("per_page", "" + ApiUrls.PAGE_SIZE);

        // 第一个标签为全部订单，其余按状态筛选
        if (tabIndex > 0) {
            // For example, tabIndex 3 sends order_status "2".
            params.put("order_status", "" + (tabIndex - 1));
        }
        // agent_id comes from preferences and is 0 if it was never stored.
        params.put("agent_id", "" + com.king.base.util.PrefsUtils.getInt(getActivity(), "agent_id", 0));

        OkHttpUtils
                .get()
                .url(ApiUrls.AGENT_UNIFIED_ORDER_LIST_URL)
                .params(params)
                .tag(this)
                .build()
                .execute(new ApiCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        showToast("请求失败！");
                        // loadMore was captured when the request was made, so the matching
                        // indicator, load-more or refresh, is stopped.
                        if (loadMore) {
                            refreshLayout.finishLoadmore();
                        } else {
                            refreshLayout.finishRefreshing();
                        }
                    }

                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((String) response, id);
                    }

                    public void handleResponse(String response, int id) {
                        BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);
                        if (baseResponse.getStatus() == 200) {
                            // Page 1 replaces the list and later pages append to it. Clearing here
                            // rather than before the request keeps the old rows visible until new
                            // data arrives.
                            if (pageNumber == 1) {
                                orders.clear();
                            }
                            // The page counter moves on before parsing, so even a parse failure
                            // advances to the next page.
                            pageNumber++;

                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                JSONArray ordersArray = jsonObject.getJSONArray("unified_order_list");
                                for (int i = 0; i < ordersArray.length(); i++) {
                                    Payment order = gson.fromJson(ordersArray.getString(i), Payment.class);
                                    orders.add(order);
                                }
                                // A short page marks the end. With PAGE_SIZE 10, 7 rows disable
                                // load-more, while exactly 10 leaves it on, and the next load may
                                // return 0 rows and disable it then.
                                if (ordersArray.length() < ApiUrls.PAGE_SIZE) {
                                    refreshLayout.setEnableLoadmore(false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Notifies even after a parse failure so a cleared list falls back to
                            // the empty view.
                            adapter.notifyDataSetChanged();
                            if (loadMore) {
                                refreshLayout.finishLoadmore();
                            } else {
                                refreshLayout.finishRefreshing();
                            }
                        } else {
                            showToast(baseResponse.getMessage());
                            if (loadMore) {
                                refreshLayout.finishLoadmore();
                            } else {
                                refreshLayout.finishRefreshing();
                            }
                        }
                    }
                });
    }

    private void cancelOrder(String orderNo) {
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
        Map<String, String> params = new HashMap<>();
        params.put("unified_order_no", orderNo);
        String jsonString = gson.toJson(params);
        // DELETE carrying a JSON body of the form {"unified_order_no": orderNo}.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonString);
        OkHttpUtils
                .delete()
                .url(ApiUrls.AGENT_ORDER_URL)
                .requestBody(body)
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
                        BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);
                        if (baseResponse.getStatus() == 200) {
                            showToast("订单取消成功");
                            // After a successful cancel the list reloads from page 1 with
                            // load-more re-enabled, so the order's new state replaces the stale
                            // row.
                            refreshLayout.setEnableLoadmore(true);
                            pageNumber = 1;
                            loadOrders(false);
                        } else {
                            showToast(baseResponse.getMessage());
                        }
                    }
                });
    }
}
