/*
 * Notification hub listing four fixed entries: order notices, user agreement, rent and return
 * notes, and rental process. loadMessages refills the shared list and notifies the adapter. The
 * first entry opens NotificationActivity and the other three open web pages. Pull-to-refresh only
 * rebuilds the same four entries and closes the refresh header.
 */
package com.yzq.rent.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.header.progresslayout.ProgressLayout;
import com.yzq.rent.R;
import com.yzq.rent.adapter.MessageKindAdapter;
import com.yzq.rent.base.PureActivity;
import com.yzq.rent.model.MessageItem;
import com.yzq.rent.network.ApiUrls;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知
 */
public class MessageActivity extends PureActivity {

  private ListView listView;
  private TwinklingRefreshLayout refreshLayout;
  private MessageKindAdapter adapter;
  private List<MessageItem> messages;
  private ImageView backImageView;

  @Override
  public int getLayoutId() {
    return R.layout.activity_message;
  }

  @Override
  public void initViews() {
    backImageView = (ImageView) findView(R.id.back_iv);
    listView = (ListView) findView(R.id.listview);
    View emptyView = findView(R.id.empty_view);
    // The empty view shows only while the adapter has no rows, which here is before the first
    // loadMessages.
    listView.setEmptyView(emptyView);

    refreshLayout = (TwinklingRefreshLayout) findView(R.id.refreshLayout);
    ProgressLayout headerView = new ProgressLayout(context);
    refreshLayout.setHeaderView(headerView);
    // Load-more is switched off, so only pull-down refresh triggers loadMessages.
    refreshLayout.setEnableLoadmore(false);
  }

  @Override
  public void initData() {
    messages = new ArrayList<>();
    // The adapter holds this same list object, so loadMessages changes it in place rather than
    // replacing it.
    adapter = new MessageKindAdapter(context, messages);
    listView.setAdapter(adapter);
    loadMessages();
  }

  @Override
  public void initListeners() {

    backImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
      @Override
      public void onRefresh(TwinklingRefreshLayout refreshLayout) {
        loadMessages();
      }

      @Override
      public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
        // Load-more, if ever triggered, rebuilds the same list as a refresh.
        loadMessages();
      }
    });

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the order rows are added in loadMessages; reordering those adds without
        // changing these cases sends taps to the wrong target.
        switch (position) {
          case 0:
            openActivity(NotificationActivity.class);
            break;
          case 1:
            openWeb("用户协议", ApiUrls.GUIDE_REGISTER_URL);
            break;
          case 2:
            openWeb("租还须知", ApiUrls.GUIDE_RENT_URL);
            break;
          case 3:
            openWeb("租车流程", ApiUrls.GUIDE_INDEX_URL);
            break;
          default:
        }
      }
    });
  }

  private void loadMessages() {
    // Clearing first keeps a refresh from appending a duplicate set of four rows.
    messages.clear();
    messages.add(new MessageItem(2, R.mipmap.img_message_inform, "订单通知", "租赁、续签、逾期等通知"));
    messages.add(new MessageItem(3, R.mipmap.img_message_protocol, "用户协议", "平台用户使用协议"));
    messages.add(new MessageItem(4, R.mipmap.img_message_return, "租还须知", "用户租借及退还车辆须知"));
    messages.add(new MessageItem(5, R.mipmap.img_message_rental, "租车流程", "新用户租赁流程"));
    adapter.notifyDataSetChanged();
    // Ends the header animation on every call, including the first call from initData when no
    // refresh is running.
    refreshLayout.finishRefreshing();
  }
}
