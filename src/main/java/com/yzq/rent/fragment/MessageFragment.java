/*
 * Shows a fixed, locally built list of four message categories in a pull-to-refresh list, and
 * tapping a row opens either the notification screen or a web page with a guide URL and title.
 * initUI binds the views and sets up the refresh header, initData creates the list and adapter
 * before the first fill, and loadMessages rebuilds the same four entries on every refresh. The
 * list is shared with the adapter, so it is cleared and refilled in place rather than replaced.
 */
package com.yzq.rent.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.yzq.rent.R;
import com.yzq.rent.activity.NotificationActivity;
import com.yzq.rent.adapter.MessageKindAdapter;
import com.yzq.rent.base.WebActivity;
import com.yzq.rent.model.MessageItem;
import com.yzq.rent.network.ApiUrls;

import java.util.ArrayList;
import java.util.List;

public class MessageFragment extends com.king.base.BaseFragment {

    private ImageView backIcon;
    private ListView listView;
    private TwinklingRefreshLayout refreshLayout;
    private MessageKindAdapter adapter;

    /**
     * Backing list handed to the adapter in initData. loadMessages changes this same instance, so
     * assigning a new list here would leave the adapter showing the old one.
     */
    private List<MessageItem> messages;

    public static MessageFragment newInstance() {

        Bundle args = new Bundle();
        MessageFragment fragment = new MessageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int inflaterRootView() {
        return R.layout.activity_message;
    }

    @Override
    public void initUI() {
        backIcon = findView(R.id.back_iv);
        listView = findView(R.id.listview);
        View emptyView = findView(R.id.empty_view);
        // The empty view appears whenever the adapter has no rows, which here is only before the
        // first loadMessages call.
        listView.setEmptyView(emptyView);

        refreshLayout = findView(R.id.refreshLayout);
        com.lcodecore.tkrefreshlayout.header.progresslayout.ProgressLayout headerView = new com.lcodecore.tkrefreshlayout.header.progresslayout.ProgressLayout(getActivity());
        refreshLayout.setHeaderView(headerView);
        // Only pull-down refresh is enabled because the list is fixed and has no further pages.
        refreshLayout.setEnableLoadmore(false);

        // The shared layout carries a back icon that this fragment hides.
        backIcon.setVisibility(View.GONE);
    }

    @Override
    public void initData() {
        messages = new ArrayList<>();
        adapter = new MessageKindAdapter(getActivity(), messages);
        listView.setAdapter(adapter);

        // The adapter must be set first because loadMessages ends by calling notifyDataSetChanged
        // on it.
        loadMessages();
    }

    @Override
    public void addListeners() {
        refreshLayout.setOnRefreshListener(new com.lcodecore.tkrefreshlayout.RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                loadMessages();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                loadMessages();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are dispatched by list position, not by the first MessageItem constructor
                // value. Position 0 is the notification row even though it is built with 2, and
                // rows 1 to 3 open WebActivity with the "url" and "title" extras it reads.
                switch (position) {
                    case 0:
                        startActivity(NotificationActivity.class);
                        break;
                    case 1: {
                        Intent intent = new Intent(getActivity(), WebActivity.class);
                        intent.putExtra("url", ApiUrls.GUIDE_REGISTER_URL);
                        intent.putExtra("title", "用户协议");
                        startActivity(intent);

                        break;
                    }
                    case 2: {
                        Intent intent = new Intent(getActivity(), WebActivity.class);
                        intent.putExtra("url", ApiUrls.GUIDE_RENT_URL);
                        intent.putExtra("title", "租还须知");
                        startActivity(intent);
                        break;
                    }
                    case 3: {
                        Intent intent = new Intent(getActivity(), WebActivity.class);
                        intent.putExtra("url", ApiUrls.GUIDE_INDEX_URL);
                        intent.putExtra("title", "租车流程");
                        startActivity(intent);
                        break;
                    }
                }
            }
        });
    }

    private void loadMessages() {

        // Clearing before adding keeps exactly four rows however many times refresh runs.
        messages.clear();
        messages.add(new MessageItem(2, R.mipmap.img_message_inform, "订单通知", "租赁、续签、逾期等通知"));
        messages.add(new MessageItem(3, R.mipmap.img_message_protocol, "用户协议", "跑单王平台用户使用协议"));
        messages.add(new MessageItem(4, R.mipmap.img_message_return, "租还须知", "用户租借及退还车辆须知"));
        messages.add(new MessageItem(5, R.mipmap.img_message_rental, "租车流程", "新用户租赁流程"));

        adapter.notifyDataSetChanged();

        // Stops the refresh header at once because the data is built synchronously. This is also
        // reached on the first load from initData, when no pull is in progress.
        refreshLayout.finishRefreshing();
    }
}
