/*
 * Shows the current rental. A GET to the device endpoint returns deposit, bike and battery data,
 * which showBikeInfo writes into the header labels and the battery list. The battery ListView is
 * given a fixed height equal to the sum of its rows after each load, so every battery shows
 * without the list scrolling on its own. The renew control opens ExtendRentActivity and is enabled
 * only when there is a bike or at least one battery. The agreement icon opens the rental guide
 * page.
 */
package com.yzq.rent.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.king.base.util.StringUtils;
import com.king.base.util.TimeUtils;
import com.yzq.rent.R;
import com.yzq.rent.adapter.BatteryListAdapter;
import com.yzq.rent.base.PureActivity;
import com.yzq.rent.model.Bike;
import com.yzq.rent.model.BatteryInfo;
import com.yzq.rent.model.DepositInfo;
import com.yzq.rent.network.ApiCallback;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.network.BaseResponse;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;

import okhttp3.Call;

/**
 * des:Bike Manage页面
 */

public class BikeManageActivity extends PureActivity {

    private TextView bikeCodeTv; //车编码
    private TextView bikeDescriptionTv; //车型头衔
    private TextView bikeDepositTv; //车辆押金
    private TextView bikeRentalTv; //租金
    private TextView bikeDeadlineTv; //租赁到期时间
    private TextView batteryDepositTv; //电押金
    private TextView addDurationTv; //续租
    private ListView listView;
    private ImageView backIv;
    private ImageView agreementIv;

    /**
     * The adapter starts on an empty list in initData. Later loads replace its items through
     * setItems, and batteryList itself is not updated.
     */
    private BatteryListAdapter batteryAdapter;
    private ArrayList<BatteryInfo> batteryList;

    @Override
    public int getLayoutId() {
        return R.layout.activity_bike_manage;
    }

    @Override
    public void initViews() {

        backIv = (ImageView) findView(R.id.back_iv);
        listView = (ListView) findView(R.id.listview);
        bikeCodeTv = (TextView) findView(R.id.bike_code_tv);
        bikeDescriptionTv = (TextView) findView(R.id.bike_description_tv);
        bikeDepositTv = (TextView) findView(R.id.bike_deposit_tv);
        batteryDepositTv = (TextView) findView(R.id.battery_deposit_tv);
        bikeRentalTv = (TextView) findView(R.id.bike_rental_tv);
        bikeDeadlineTv = (TextView) findView(R.id.bike_deadline_tv);
        addDurationTv = (TextView) findView(R.id.bike_manage_add_duration_tv);
        agreementIv = (ImageView) findView(R.id.rent_return_agreement_iv);
        View emptyView = findView(R.id.empty_view);
        // While the adapter has no rows, empty_view is shown in their place.
        listView.setEmptyView(emptyView);
    }

    @Override
    public void initData() {
        batteryList = new ArrayList<>();
        batteryAdapter = new BatteryListAdapter(context, batteryList);
        listView.setAdapter(batteryAdapter);

        // The list is wired to its adapter before the request is sent, so the response can fill
        // it.
        loadBikeInfo();
    }

    @Override
    public void initListeners() {

        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        agreementIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWeb("租还须知", ApiUrls.GUIDE_RENT_URL);
            }
        });

        addDurationTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(ExtendRentActivity.class);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
            }
        });
    }

    //填充车辆租金信息
    private void showBikeInfo(DepositInfo depositInfo) {
        // A null result leaves every label at its layout default.
        if (depositInfo != null) {
            bikeDepositTv.setText(depositInfo.getBike_deposit() + "元");
            batteryDepositTv.setText("电池总押金：" + depositInfo.getBattery_deposit() + "元");

            //加载车辆租金、到期等信息
            Bike bike = depositInfo.getBike();
            // Bike labels are filled only when the bike passes the isNotEmpty check. Otherwise
            // they keep whatever they showed before.
            if (StringUtils.isNotEmpty(bike)) {
                bikeCodeTv.setText("车辆编号：" + bike.getBike_code());
                bikeDescriptionTv.setText(bike.getDescription());
                bikeRentalTv.setText(bike.getBike_rent_price() + "元/月");
                // The deadline arrives as "yyyy-MM-dd HH:mm:ss" and is shown as the date only.
                bikeDeadlineTv.setText(TimeUtils.formatDate(bike.getDeadline(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"));
            }

            //加载电池信息
            batteryAdapter.setItems(depositInfo.getBattery_list());
            //计算listview高度(适应scrollview)
            setListViewHeight(listView);
            // The height was measured from the new items before this call. setListViewHeight calls
            // getView directly, so it already sees the replaced items.
            batteryAdapter.notifyDataSetChanged();

            //根据车辆租金状态来确认操作
            if (!StringUtils.isNotEmpty(bike) && depositInfo.getBattery_list().size() == 0) {
                addDurationTv.setEnabled(false);
            } else {
                addDurationTv.setEnabled(true);
            }
        }
    }

    //获取车辆租金信息
    private void loadBikeInfo() {
        OkHttpUtils.get()
                .url(ApiUrls.DEVICE_URL)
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
                        handleResponse((String)response, id);
                    }

                    public void handleResponse(String response, int id) {
                        Gson gson = new com.google.gson.GsonBuilder().create();
                        BaseResponse responseBean = gson.fromJson(response, BaseResponse.class);
                        if (responseBean.getStatus() == 200) {
                            // On status 200, the whole body is parsed a second time as
                            // DepositInfo.
                            DepositInfo depositInfo = gson.fromJson(response, DepositInfo.class);
                            showBikeInfo(depositInfo);
                        } else {
                            // On any other status, the server's message is toasted and the labels
                            // are left as they were.
                            showToast(responseBean.getMessage());
                        }
                    }
                });
    }



    //计算listview高度
    public void setListViewHeight(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        // Each row is built fresh and measured with unconstrained specs (0 is
        // MeasureSpec.UNSPECIFIED), so each row reports its own natural height.
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, hence count minus one. For example, 3 rows of 120 px
        // with a 2 px divider give 360 + 2 × 2 = 364 px.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }
}
