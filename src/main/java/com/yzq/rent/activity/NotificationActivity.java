/*
 * Shows a paged list of notifications with pull-to-refresh and load-more, and opens a detail
 * screen when a row is tapped. initViews must run before initData, because initData attaches the
 * adapter to the list view that initViews looks up and then fetches the first page. The
 * notifications list is shared by the adapter, the item-click handler and the response parser.
 * pageNumber is the paging cursor: refresh resets it to 1, and each status-200 response advances
 * it. A tap on an identity-type 1 row first fetches that order to get its number for
 * OrderActivity; a type 2 row opens RepairDetailActivity directly.
 */
package com.yzq.rent.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.header.progresslayout.ProgressLayout;
import com.yzq.rent.R;
import com.yzq.rent.adapter.NotificationAdapter;
import com.yzq.rent.base.PureActivity;
import com.yzq.rent.network.ApiCallback;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.network.BaseResponse;
import com.yzq.rent.model.Notification;
import com.yzq.rent.model.Payment;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends PureActivity {

    private ImageView backImageView;
    private ListView listView;
    private TwinklingRefreshLayout refreshLayout;
    private NotificationAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so the parser clears and appends to it in
     * place and then calls notifyDataSetChanged; assigning a new list here would leave the adapter
     * showing the old one.
     */
    private List<Notification> notifications;

    /**
     * The 1-based page to request next. For example, after the first page loads successfully it
     * becomes 2, so the next load-more asks for page 2.
     */
    private int pageNumber = 1;

    @Override
    public int getLayoutId() {
        return R.layout.activity_notification;
    }

    @Override
    public void initViews() {
        backImageView = (ImageView) findView(R.id.back_iv);
        listView = (ListView) findView(R.id.listview);
        View emptyView = findView(R.id.empty_view);
        // The list view shows this view whenever the adapter has no rows, such as when the first
        // page comes back empty.
        listView.setEmptyView(emptyView);

        refreshLayout = (TwinklingRefreshLayout) findView(R.id.refreshLayout);
        ProgressLayout headerView = new ProgressLayout(context);
        refreshLayout.setHeaderView(headerView);
    }

    @Override
    public void initData() {
        notifications = new ArrayList<>();
        adapter = new NotificationAdapter(context, notifications);
        // The adapter has to be attached before the first load, because the response handler calls
        // adapter.notifyDataSetChanged.
        listView.setAdapter(adapter);

        loadNotifications(false);
    }

    @Override
    public void initListeners() {
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                // A short page earlier may have switched load-more off, so refresh turns it back
                // on and restarts at page 1, which makes the parser replace the list instead of
                // appending.
                refreshLayout.setEnableLoadmore(true);
                pageNumber = 1;
                loadNotifications(false);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                // Passing true makes completion finish with finishLoadmore() instead of
                // finishRefreshing().
                loadNotifications(true);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position is used directly as an index into notifications, the list the
                // adapter draws.
                Notification notification = notifications.get(position);
                // A non-zero identity of type 1 is treated as an order id and one of type 2 as a
                // service id. An identity of 0, or any other type, only shows a toast.
                if (notification.getNotification_identity_type() == 1) {
                    if (notification.getNotification_identity() != 0)
                        openOrderDetail(notification.getNotification_identity());
                    else
                        showToast("暂无订单详情！");
                } else if (notification.getNotification_identity_type() == 2) {
                    if (notification.getNotification_identity() != 0) {
                        Intent intent = new Intent(NotificationActivity.this, RepairDetailActivity.class);
                        intent.putExtra("service_id", notification.getNotification_identity());
                        startActivity(intent);
                    } else
                        showToast("暂无订单详情！");
                } else
                    showToast("暂无订单详情！");
            }
        });
    }

    /**
     * loadMore is true for load-more and false for the first load and for pull-down. It only
     * chooses which finish call is made.
     */
    private void loadNotifications(final boolean loadMore) {
        // One Gson instance is built per request and captured by the callback for both parsing
        // steps.
        final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
        String url = ApiUrls.NOTIFICATION_LIST_URL;
        // Sends the current page and the fixed page size as query parameters; the request is
        // tagged with this activity.
        OkHttpUtils.get().url(url).addParams("page", "" + pageNumber).addParams("per_page", "" + ApiUrls.PAGE_SIZE).tag(this).build().execute(new ApiCallback() {

            @Override
            public void onResponse(Object response, int id) {
                parseResponse((String) response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                showToast("请求失败！");
                if (loadMore)
                    refreshLayout.finishLoadmore();
                else
                    refreshLayout.finishRefreshing();
            }

            public void parseResponse(String result, int id) {
                // The body is parsed twice: first into BaseResponse to read the status and
                // message, then with org.json to reach the notification_list array.
                BaseResponse baseResponse = gson.fromJson(result, BaseResponse.class);
                // On a status other than 200, the list and the counter are left as they are, and
                // the refresh indicator is finished.
                if (baseResponse.getStatus() == 200) {
                    // The list is cleared only after a status-200 reply to a page-1 request, so a
                    // failed refresh keeps the old rows on screen.
                    if (pageNumber == 1)
                        notifications.clear();
                    // The counter advances before the body is parsed, so it still moves on if
                    // parsing throws.
                    pageNumber++;
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        JSONArray notificationArray = jsonObject.getJSONArray("notification_list");
                        for (int i = 0; i < notificationArray.length(); i++)
                            notifications.add(gson.fromJson(notificationArray.getString(i), Notification.class));
                        // A page shorter than PAGE_SIZE is taken as the last one. If PAGE_SIZE
                        // were 10, seven rows would switch load-more off. A page of exactly 10
                        // leaves it on, and load-more stays on until a later page comes back
                        // short.
                        if (notificationArray.length() < ApiUrls.PAGE_SIZE)
                            refreshLayout.setEnableLoadmore(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // This runs after the try block, so rows added before an exception are still
                    // shown and the refresh indicator is still finished.
                    adapter.notifyDataSetChanged();
                    if (loadMore)
                        refreshLayout.finishLoadmore();     //加载完毕
                    else
                        refreshLayout.finishRefreshing();           //下拉刷新完毕
                } else {
                    showToast(baseResponse.getMessage());
                    if (loadMore)
                        refreshLayout.finishLoadmore();
                    else
                        refreshLayout.finishRefreshing();
                }
            }
        });
    }

    /**
     * Looks the order up by its numeric id and opens OrderActivity with the order's
     * unified_order_no, because OrderActivity loads orders by number.
     */
    private void openOrderDetail(int orderId) {
        String url = ApiUrls.API_ORDER_DETAIL_URL;
        OkHttpUtils.get().url(url).addParams("unified_order_id", orderId + "").tag(this).build().execute(new ApiCallback() {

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
                        Payment order = gson.fromJson(jsonObject.getString("unified_order"), Payment.class);
                        Intent intent = new Intent(NotificationActivity.this, OrderActivity.class);
                        // OrderActivity.initData reads this extra as orderNo, so the key has to
                        // match on both sides.
                        intent.putExtra("order_id", order.getUnified_order_no());
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else
                    showToast(baseResponse.getMessage());
            }
        });
    }
}
