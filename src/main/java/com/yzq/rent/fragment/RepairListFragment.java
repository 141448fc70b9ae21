/*
 * Shows one tab's repair orders in a pull-to-refresh list and sends row actions to the detail,
 * cancel, pay and evaluate flows. The tab index arrives as the INDEX_KEY argument and becomes
 * serviceStatus, which filters every list request except on tab 0. The refresh, load-more and
 * cancel paths share pageNumber and services. Resetting to page 1 and calling loadServices(false)
 * replaces the list, while loadServices(true) appends the next page. Every request is tagged with
 * the fragment, so onDestroy can cancel any still in flight.
 */
package com.yzq.rent.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.yzq.rent.R;
import com.yzq.rent.activity.OrderActivity;
import com.yzq.rent.activity.RepairDetailActivity;
import com.yzq.rent.activity.RepairEvaluateActivity;
import com.yzq.rent.adapter.RepairAdapter;
import com.yzq.rent.model.Payment;
import com.yzq.rent.model.ServiceOrder;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的维修：一个标签页的维修工单列表
 */
public class RepairListFragment extends com.king.base.BaseFragment {

    /**
     * Argument key read in initData. When its int value is positive it is sent as service_status,
     * so 0 lists orders of every status.
     */
    public static final String INDEX_KEY = "intent_int_index";

    /**
     * Next page to request, starting at 1. A successful list response advances it by one, and
     * every full reload sets it back to 1 first.
     */
    private int pageNumber = 1;
    private int serviceStatus = 0;
    private TwinklingRefreshLayout refreshLayout;
    private ListView listView;
    private RepairAdapter adapter;
    /**
     * The adapter holds this same list. It is changed in place and then notifyDataSetChanged is
     * called; it is never replaced.
     */
    private List<ServiceOrder> services;

    @Override
    public int inflaterRootView() {
        return R.layout.fragment_repair;
    }

    @Override
    public void initUI() {
        listView = findView(R.id.listview);
        View emptyView = findView(R.id.empty_view);
        // The empty view shows whenever the adapter has no rows, for example before the first
        // response or when a status has no orders.
        listView.setEmptyView(emptyView);

        refreshLayout = findView(R.id.refreshLayout);
        com.lcodecore.tkrefreshlayout.header.progresslayout.ProgressLayout headerView = new com.lcodecore.tkrefreshlayout.header.progresslayout.ProgressLayout(getContext());
        refreshLayout.setHeaderView(headerView);
    }

    @Override
    public void initData() {
        services = new ArrayList<>();
        Bundle args = getArguments();
        // getInt returns 0 when the key is absent, which selects the unfiltered tab.
        serviceStatus = args.getInt(INDEX_KEY);

        // The adapter must be built from the same services instance that loadServices later fills.
        adapter = new RepairAdapter(getContext(), services);
        listView.setAdapter(adapter);
    }

    /**
     * Reloads from page 1 each time the fragment comes back into view, so changes made on the
     * detail, payment or evaluation screens show up. Load-more is re-enabled because a short last
     * page may have turned it off.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshLayout.setEnableLoadmore(true);
        pageNumber = 1;
        loadServices(false);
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
                // Same reset as onResume: re-enable load-more and start over at page 1, so the
                // response clears the list.
                refreshLayout.setEnableLoadmore(true);
                pageNumber = 1;
                loadServices(false);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                // pageNumber is not reset here, so the request fetches the page after the last one
                // loaded and its rows are appended.
                loadServices(true);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), RepairDetailActivity.class);
                // position indexes services directly, which matches the adapter's rows because
                // both use the same list.
                intent.putExtra("service_id", services.get(position).getId());
                startActivity(intent);
            }
        });

        adapter.setListener(new RepairAdapter.OnRepairActionListener() {
            @Override
            public void onCancel(int id) {
                cancelService(id);
            }

            @Override
            public void onPay(int id) {
                // The id from the row is looked up as a unified order id before the order screen
                // opens.
                openOrderDetail(id);
            }

            @Override
            public void onEvaluate(int id) {
                Intent intent = new Intent(getActivity(), RepairEvaluateActivity.class);
                intent.putExtra("staff", false);
                intent.putExtra("service_id", id);
                startActivity(intent);
            }
        });
    }

    /**
     * Requests page pageNumber with ApiUrls.PAGE_SIZE rows. loadMore only decides which refresh
     * indicator is finished. Whether rows replace or append depends on pageNumber being 1 when the
     * response arrives.
     */
    private void loadServices(final boolean loadMore) {
        final Gson gson = new GsonBuilder().create();
        Map<String, String> params = new HashMap<>();
        params.put("page", "" + pageNumber);
        params.put("per_page", "" + ApiUrls.PAGE_SIZE);

        // 第一个标签为全部工单，其余按状态筛选
        if (serviceStatus > 0) {
            params.put("service_status", "" + serviceStatus);
        }

        // Tagged with this fragment so cancelTag in onDestroy drops the call.
        OkHttpUtils
                .get()
                .url(ApiUrls.API_SERVICE_LIST_URL)
                .params(params)
                .tag(this)
                .build()
                .execute(new ApiCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        showToast("请求失败！");
                        // Only the indicator that started this request is stopped.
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
                        // The body is parsed twice: first into BaseResponse for status and
                        // message, then as a JSONObject to read service_list.
                        BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);
                        if (baseResponse.getStatus() == 200) {
                            // Clearing only on page 1 makes a refresh replace the rows while later
                            // pages append. Clearing here, rather than before the request, keeps
                            // the old rows visible until new data arrives.
                            if (pageNumber == 1) {
                                services.clear();
                            }
                            // Advanced after every 200 status, so the next load-more asks for the
                            // following page; after page 1 it becomes 2.
                            pageNumber++;

                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                JSONArray servicesArray = jsonObject.getJSONArray("service_list");
                                for (int i = 0; i < servicesArray.length(); i++) {
                                    ServiceOrder service = gson.fromJson(servicesArray.getString(i), ServiceOrder.class);
                                    services.add(service);
                                }
                                // A page shorter than PAGE_SIZE means no more rows. For example,
                                // if PAGE_SIZE were 10 and 7 items came back, load-more stays off
                                // until a reset re-enables it.
                                if (servicesArray.length() < ApiUrls.PAGE_SIZE) {
                                    refreshLayout.setEnableLoadmore(false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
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

    /**
     * Sends a DELETE with a JSON body {"service_id": id}. On status 200 it reloads from page 1 so
     * the cancelled order shows its new state; otherwise it shows the server's message.
     */
    private void cancelService(int serviceId) {
        final Gson gson = new GsonBuilder().create();
        Map<String, Object> params = new HashMap<>();
        params.put("service_id", serviceId);
        String jsonString = gson.toJson(params);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonString);
        OkHttpUtils
                .delete()
                .url(ApiUrls.API_SERVICE_URL)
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
                            showToast("维修申请已取消!");
                            // Same reset sequence as a pull-to-refresh.
                            refreshLayout.setEnableLoadmore(true);
                            pageNumber = 1;
                            loadServices(false);
                        } else {
                            showToast(baseResponse.getMessage());
                        }
                    }
                });
    }

    /**
     * 维修费用订单只带订单id，先查出订单编号再打开订单页付款
     */
    private void openOrderDetail(int orderId) {
        // Queries by unified_order_id, then passes the order's unified_order_no, not the numeric
        // id, to OrderActivity as order_id.
        OkHttpUtils
                .get()
                .url(ApiUrls.API_ORDER_URL)
                .addParams("unified_order_id", orderId + "")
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
                        BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);
                        if (baseResponse.getStatus() == 200) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // unified_order is read as JSON text and parsed into Payment. A
                                // missing field raises JSONException, which is only logged, so no
                                // screen opens.
                                Payment order = gson.fromJson(jsonObject.getString("unified_order"), Payment.class);
                                Intent intent = new Intent(getActivity(), OrderActivity.class);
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
