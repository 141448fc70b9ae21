/*
 * Serves as the home screen for the two partner roles, chosen by the "role" preference. Role 1
 * gets the rental and order menu and agent figures, and role 2 gets the repair-task menu and
 * service counts. initData builds the menu grid from the role, and the grid's click handler sends
 * each menu id to its target screen. Each onResume and each pull-to-refresh fetches the user's own
 * record from the endpoint for that role, then fills the header with the counts and the name
 * prefixed by grade. A 403001 reply clears the stored token and restarts at login. Two back
 * presses within two seconds end the process.
 */
package com.yzq.rent.admin;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.king.base.util.PrefsUtils;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.header.progresslayout.ProgressLayout;
import com.yzq.rent.R;
import com.yzq.rent.activity.LoginActivity;
import com.yzq.rent.activity.SettingsActivity;
import com.yzq.rent.adapter.MenuGridAdapter;
import com.yzq.rent.base.PureActivity;
import com.yzq.rent.model.MessageItem;
import com.yzq.rent.model.StaffInfo;
import com.yzq.rent.network.ApiCallback;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.network.BaseResponse;
import com.yzq.rent.product.AdminProductActivity;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class MainPartnerActivity extends PureActivity {
    /**
     * This flag is static, so it is shared by every instance. handleBackPress sets it, and a timer
     * thread clears it 2000 ms later.
     */
    private static Boolean exitTipShown = false;

    private TextView staffNameView;
    private ImageView settingsView;

    // bike info
    private TextView batteryValueView;
    private TextView bikeValueView;
    private TextView batteryLabelView;
    private TextView bikeLabelView;

    // menu 功能
    private GridView gridView;
    private MenuGridAdapter menuAdapter;
    private List<MessageItem> menuItems;

    /**
     * The role is read once in initData and then decides the menu, the endpoint and the header
     * layout. Any value other than 1 or 2 leaves the grid empty and fetches nothing.
     */
    private int role;
    private TwinklingRefreshLayout refreshLayout;

    @Override
    public int getLayoutId() {
        return R.layout.activity_main_partner;
    }

    @Override
    public void initViews() {
        staffNameView = findView(R.id.staff_tv);
        settingsView = findView(R.id.setting_iv);
        batteryValueView = findView(R.id.rental_battery_tv);
        bikeValueView = findView(R.id.rental_bike_tv);
        bikeLabelView = findView(R.id.rental_bike_label);
        batteryLabelView = findView(R.id.rental_battery_label);
        gridView = findView(R.id.grid_view);
        refreshLayout = findView(R.id.refreshLayout);

        // Only pull-down refresh is used, so load-more is switched off.
        ProgressLayout headerView = new ProgressLayout(context);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setEnableLoadmore(false);
    }

    @Override
    public void initData() {
        role = PrefsUtils.getInt(context, "role", 0);

        menuItems = new ArrayList<>();
        menuAdapter = new MenuGridAdapter(context, menuItems);
        gridView.setAdapter(menuAdapter);
        // loadMenuItems uses both menuAdapter and refreshLayout, so it must run after the adapter
        // is set and after initViews has created the layout.
        loadMenuItems();
    }

    @Override
    public void initListeners() {
        settingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainPartnerActivity.this.openActivity(SettingsActivity.class);
            }
        });

        refreshLayout.setOnRefreshListener(new com.lcodecore.tkrefreshlayout.RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                // A refresh re-fetches the same endpoint that onResume uses. Each fetch ends the
                // refresh animation on every outcome.
                if (role == 1)
                    fetchAgentInfo();
                else if (role == 2)
                    fetchStaffInfo();
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The switch uses the item's id, not its grid position. For example, role 2's
                // third tile has id 7 and opens PartnerRepairActivity with flag value 3, while its
                // fourth tile has id 8 and passes 6.
                switch (menuItems.get(position).getId()) {
                    case 1:
                        MainPartnerActivity.this.openActivity(SearchUserActivity.class);
                        break;
                    case 2:
                        MainPartnerActivity.this.openActivity(SearchRentalActivity.class);
                        break;
                    case 3:
                        MainPartnerActivity.this.openActivity(AdminProductActivity.class);
                        break;
                    case 4:
                        MainPartnerActivity.this.openActivity(PartnerOrderActivity.class);
                        break;
                    case 5:
                        MainPartnerActivity.this.openActivityWithFlags(PartnerRepairActivity.class, 1);
                        break;
                    case 6:
                        MainPartnerActivity.this.openActivityWithFlags(PartnerRepairActivity.class, 2);
                        break;
                    case 7:
                        MainPartnerActivity.this.openActivityWithFlags(PartnerRepairActivity.class, 3);
                        break;
                    case 8:
                        MainPartnerActivity.this.openActivityWithFlags(PartnerRepairActivity.class, 6);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void loadMenuItems() {
        // Clearing first lets this run again without duplicating tiles.
        menuItems.clear();
        if (role == 1) {
            menuItems.add(new MessageItem(1, R.mipmap.img_partner_rental, "用户租赁", ""));
            menuItems.add(new MessageItem(2, R.mipmap.img_partner_bind, "退还车辆", ""));
            menuItems.add(new MessageItem(3, R.mipmap.img_partner_repair, "生产模式", ""));
            menuItems.add(new MessageItem(4, R.mipmap.img_partner_order, "订单管理", ""));
        } else if (role == 2) {
            menuItems.add(new MessageItem(5, R.mipmap.img_task_waiting, "维修申请", ""));
            menuItems.add(new MessageItem(6, R.mipmap.img_task_accepted, "进行中", ""));
            menuItems.add(new MessageItem(7, R.mipmap.img_task_completed, "已完成", ""));
            menuItems.add(new MessageItem(8, R.mipmap.img_task_evaluted, "已评价", ""));
        }
        // Ends any refresh animation that is still showing, then redraws the grid with the new
        // list.
        refreshLayout.finishRefreshing();
        menuAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fetch runs on every resume, so counts changed in child screens show up when the user
        // comes back here.
        if (role == 1)
            fetchAgentInfo();
        else if (role == 2)
            fetchStaffInfo();
    }

    /**
     * The first press shows the exit tip and arms the flag. A second press within 2000 ms calls
     * System.exit, which ends the whole process instead of finishing the activity.
     */
    private void handleBackPress() {
        if (!exitTipShown) {
            exitTipShown = true;
            Toast.makeText(this, getString(R.string.exit_tip), Toast.LENGTH_SHORT).show();
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    exitTipShown = false;
                    // Cancelling inside run stops the timer's thread after its single task, so
                    // each first press leaves no thread running.
                    timer.cancel();
                }
            }, 2000);
        } else {
            System.exit(0);
        }
    }

    /** 系统返回键监听 */
    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    // 填充合伙人信息
    private void showPartnerInfo(StaffInfo self) {
        // For role 1, each value reads as rented over total, for example "3 / 10". For role 2, the
        // two fields show processing and finished job counts, and their compound drawables are
        // removed.
        if (role == 1) {
            bikeValueView.setText(self.getRented_bike_amount() + " / " + self.getBike_amount());
            batteryValueView.setText(self.getRented_battery_amount() + " / " + self.getBattery_amount());
            bikeLabelView.setText("已租赁/总的车辆");
            batteryLabelView.setText("已租赁/总的电池");
        } else if (role == 2) {
            bikeValueView.setText(self.getProcessing_service_amount() + "");
            batteryValueView.setText(self.getFinished_service_amount() + "");
            bikeValueView.setCompoundDrawables(null, null, null, null);
            batteryValueView.setCompoundDrawables(null, null, null, null);
            bikeLabelView.setText("处理中工单");
            batteryLabelView.setText("已完成工单");
        }

        // Grade 1 and 2 add a title prefix to the name. Any other grade shows the bare name.
        String gradePrefix = "";
        if (self.getGrade() == 1) {
            gradePrefix = "城市总代理—";
        } else if (self.getGrade() == 2) {
            gradePrefix = "代理商—";
        }
        staffNameView.setText(gradePrefix + self.getName());
    }

    /**
     * Runs for role 2 only. Apart from the URL, it is identical to fetchAgentInfo.
     */
    private void fetchStaffInfo() {
        OkHttpUtils.get().url(ApiUrls.STAFF_SELF_URL).tag(this).build().execute(new ApiCallback() {
            @Override
            public void onResponse(Object response, int id) {
                handleResponse((String) response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                refreshLayout.finishRefreshing();
                showToast("请求失败！");
            }

            public void handleResponse(String response, int id) {
                com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
                BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);
                if (baseResponse.getStatus() == 200) {
                    try {
                        JSONObject json = new JSONObject(response);
                        StaffInfo self = gson.fromJson(json.getString("self"), StaffInfo.class);
                        // Both roles store their own id under the same "agent_id" key.
                        PrefsUtils.put(context, "agent_id", self.getId());
                        showPartnerInfo(self);
                    } catch (JSONException e) {
                        // If the "self" key is missing, the header is left unchanged and no toast
                        // is shown.
                        e.printStackTrace();
                    }
                } else if (baseResponse.getStatus() == 403001) {
                    PrefsUtils.put(context, "token", "");
                    MainPartnerActivity.this.openActivityWithFlagsAndFinish(LoginActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    showToast(baseResponse.getMessage());
                }
                // Reached on every reply branch, so the refresh header never stays spinning.
                // onError stops it separately.
                refreshLayout.finishRefreshing();
            }
        });
    }

    /**
     * Runs for role 1 only, using the agent endpoint. The reply handling matches fetchStaffInfo.
     */
    private void fetchAgentInfo() {
        OkHttpUtils.get().url(ApiUrls.AGENT_SELF_URL).tag(this).build().execute(new ApiCallback() {
            @Override
            public void onResponse(Object response, int id) {
                handleResponse((String) response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                refreshLayout.finishRefreshing();
                showToast("请求失败！");
            }

            public void handleResponse(String response, int id) {
                com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
                BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);
                if (baseResponse.getStatus() == 200) {
                    try {
                        JSONObject json = new JSONObject(response);
                        StaffInfo self = gson.fromJson(json.getString("self"), StaffInfo.class);
                        PrefsUtils.put(context, "agent_id", self.getId());
                        showPartnerInfo(self);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (baseResponse.getStatus() == 403001) {
                    PrefsUtils.put(context, "token", "");
                    MainPartnerActivity.this.openActivityWithFlagsAndFinish(LoginActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    showToast(baseResponse.getMessage());
                }
                refreshLayout.finishRefreshing();
            }
        });
    }
}
