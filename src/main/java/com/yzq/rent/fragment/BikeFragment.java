/*
 * Shows the user's rented bike on a map screen, with its lock state, a lock/unlock toggle and the
 * current address. onActivityCreated creates the map, and initMap registers this fragment as its
 * location source. The map then calls activate, which starts a single high-accuracy fix;
 * onLocationChanged receives it, moves the camera and fills in the address. onResume loads the
 * bike from the server, updateBike stores bikeId and unlocked for the toggle to choose its action,
 * and sendBikeAction reloads the bike afterwards. onPause releases the location client through
 * deactivate, and onDestroy releases the map and cancels requests tagged with this fragment.
 */
package com.yzq.rent.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MyLocationStyle;
import com.yzq.rent.R;
import com.yzq.rent.model.Bike;
import com.yzq.rent.network.ApiCallback;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.network.BaseResponse;
import com.zhy.http.okhttp.OkHttpUtils;

import java.lang.reflect.Field;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONObject;

public class BikeFragment extends com.king.base.BaseFragment implements AMapLocationListener, LocationSource {
    private TextureMapView mapView;
    private AMap aMap;
    private RadioButton lockStatusRb, bleStatusRb;
    private ImageView settingIv, locationIv;
    private TextView switchTv, addressTv;
    //定位相关
    private OnLocationChangedListener locationChangedListener;
    /**
     * Created lazily in activate, then destroyed and nulled in deactivate, so it exists only while
     * the map's location layer is active.
     */
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;
    //车辆id
    private int bikeId;
    //车辆是否已开锁
    private boolean unlocked = false;

    public static BikeFragment newInstance() {
        // The arguments bundle is empty; no parameters are passed in.
        Bundle args = new Bundle();
        BikeFragment fragment = new BikeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int inflaterRootView() {
        return R.layout.fragment_bike;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The map view must receive onCreate with the saved state before getMap is used. If the
        // layout has no such view, aMap stays null and initMap is skipped.
        mapView = (TextureMapView) getView().findViewById(R.id.textureMapView);
        if (mapView != null) {
            mapView.onCreate(savedInstanceState);
            aMap = mapView.getMap();
            initMap();
        }
    }

    @Override
    public void initUI() {
        lockStatusRb = findView(R.id.bike_lock_status_rb);
        bleStatusRb = findView(R.id.bike_ble_status_rb);
        settingIv = findView(R.id.bike_setting_iv);
        switchTv = findView(R.id.bike_switch_tv);
        locationIv = findView(R.id.bike_location_iv);
        addressTv = findView(R.id.bike_address_tv);
    }

    @Override
    public void initData() {
        //初始化车辆id为0，即未租借车辆
        bikeId = 0;
    }

    @Override
    public void addListeners() {
        //设置界面
        settingIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        //开关锁
        switchTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Zero means no rented bike. initData() sets it to zero, and only a loaded bike
                // replaces it.
                if (bikeId == 0) {
                    showToast("您暂未租借车辆！");
                } else {
                    // An unlocked bike is sent "lock"; a locked one is sent "unlock".
                    if (unlocked) {
                        sendBikeAction(bikeId, "lock");
                    } else {
                        sendBikeAction(bikeId, "unlock");
                    }
                }
            }
        });
        locationIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recentres on the client's last cached fix at zoom 17, tilt 75 and bearing 0, the
                // same view onLocationChanged uses; with no cached fix the tap does nothing.
                AMapLocation location = locationClient.getLastKnownLocation();
                if (location != null) {
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 17f, 75f, 0)));
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        //执行mapView.onResume()，实现地图生命周期管理
        mapView.onResume();
        // The bike is reloaded on every resume, so a lock state changed elsewhere shows when the
        // user returns.
        loadBike();
    }

    @Override
    public void onPause() {
        super.onPause();
        //执行mapView.onPause()，实现地图生命周期管理
        mapView.onPause();
        // Stops and destroys the location client on each pause; see deactivate.
        deactivate();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //执行mapView.onSaveInstanceState(outState)，实现地图生命周期管理
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //执行mapView.onDestroy()，实现地图生命周期管理
        mapView.onDestroy();
        if (null != locationClient) {
            locationClient.onDestroy();
        }
        // Cancels pending requests tagged with this fragment, so their callbacks do not update the
        // views of a destroyed fragment.
        OkHttpUtils.getInstance().cancelTag(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the support Fragment's private child fragment manager by reflection. If the field
        // does not exist or cannot be set in the support library in use, the checked exception is
        // rethrown unchecked and detaching crashes.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    //初始化地图ui
    private void initMap() {
        // The map's own zoom controls and location button are hidden; locationIv serves as the
        // recentre button instead.
        aMap.getUiSettings().setZoomControlsEnabled(false);
        //设置定位监听
        aMap.setLocationSource(this);
        // 是否显示定位按钮
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        // 是否可触发定位并显示定位层
        aMap.setMyLocationEnabled(true);
        //定位Location的圆形蓝点的效果
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory
                .fromResource(R.mipmap.icon_user_location));
        //设置圆形的填充颜色
        myLocationStyle.radiusFillColor(getActivity().getResources().getColor(R.color.accentTran));
        //设置圆形的边框颜色
        myLocationStyle.strokeColor(getActivity().getResources().getColor(R.color.colorAccent));
        //设置Location样式
        aMap.setMyLocationStyle(myLocationStyle);
    }

    //"开关锁"按钮
    private void updateBike(Bike bike) {
        // bikeId becomes the server's id and replaces the initial zero, so the toggle starts
        // sending actions from now on.
        bikeId = bike.getId();
        // unlocked is the negation of the bike's is_locked: when true the screen shows "已开锁" and
        // offers "锁车".
        unlocked = !bike.getIs_locked();
        if (unlocked) {
            lockStatusRb.setChecked(true);
            lockStatusRb.setText("已开锁");
            switchTv.setText("锁车");
            // setBounds is required because setCompoundDrawables, unlike
            // setCompoundDrawablesWithIntrinsicBounds, draws nothing for a drawable without
            // bounds; the icon is sized to its minimum width and height.
            Drawable drawable = getResources().getDrawable(R.drawable.icon_bike_lock);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            switchTv.setCompoundDrawables(drawable, null, null, null);
        } else {
            lockStatusRb.setChecked(false);
            lockStatusRb.setText("已关锁");
            switchTv.setText("开锁");
            Drawable drawable = getResources().getDrawable(R.drawable.icon_bike_unlock);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            switchTv.setCompoundDrawables(drawable, null, null, null);
        }
    }

    //加载车辆
    private void loadBike() {
        // Requests the current user's bike with a GET. A 200 reply must carry a "bike" object at
        // the top level, which is parsed into Bike and shown.
        OkHttpUtils
                .get()
                .url(ApiUrls.BIKE_URL)
                .tag(this)
                .build()
                .execute(new ApiCallback() {
                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((String) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        showToast("请求失败！");
                    }

                    public void handleResponse(String response, int id) {
                        com.google.gson.Gson gson = new GsonBuilder().create();
                        BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);
                        if (baseResponse.getStatus() == 200) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String bikeString = jsonObject.getString("bike");
                                Bike bike = gson.fromJson(bikeString, Bike.class);
                                //显示车辆
                                updateBike(bike);
                            } catch (Exception e) {
                                // Any failure while reading or parsing "bike" is only printed. The
                                // screen and bikeId keep their previous values, which is zero
                                // before the first successful load.
                                e.printStackTrace();
                            }
                        } else {
                            showToast(baseResponse.getMessage());
                        }
                    }
                });
    }

    //车辆动作指令
    private void sendBikeAction(int bikeId, String action) {
        // Builds {"bike_id": id, "action": "lock" or "unlock"}; for example, bikeId 12 while
        // locked gives bike_id 12 with action "unlock". The id goes in as an Integer, so Gson
        // writes it as a JSON number.
        com.google.gson.Gson gson = new GsonBuilder().create();
        HashMap<String, Object> map = new HashMap<>();
        map.put("bike_id", bikeId);
        map.put("action", action);
        String content = gson.toJson(map);
        // The dialog stays up until onError or the delayed reload below dismisses it.
        showProgressDialog();
        OkHttpUtils
                .postString()
                .url(ApiUrls.BIKE_RPC_URL)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(content)
                .tag(this)
                .build()
                .execute(new ApiCallback() {
                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((String) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        showToast("请求失败！");
                        dismissProgressDialog();
                    }

                    public void handleResponse(String response, int id) {
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);
                        if (baseResponse.getStatus() == 200) {
                            loadBike();
                        } else {
                            showToast(baseResponse.getMessage());
                        }
                        // This runs whatever the status. On success loadBike runs twice, once
                        // immediately and again 2000 ms later. On this path dismissProgressDialog()
                        // runs only after the delay, while the error path calls it at once.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadBike();
                                dismissProgressDialog();
                            }
                        }, 2000);

                    }
                });
    }

    //AMapLocationListener 需要重写的方法
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Fixes are used only while the map listener is set, that is, between activate and
        // deactivate, and a null location is ignored. The address text is updated even when the
        // error code is nonzero.
        if (locationChangedListener != null && amapLocation != null) {
            if (amapLocation != null && amapLocation.getErrorCode() == 0) {
                locationChangedListener.onLocationChanged(amapLocation);// 显示系统小蓝点
                LatLng latLng = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
                // Zoom 17, tilt 75 and bearing 0 give a close, tilted view centred on the user.
                aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 17f, 75f, 0)));
            } else {
                Log.e("AmapErr", "定位失败," + amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo());
            }
            //更新地址
            addressTv.setText(amapLocation.getAddress());
        }
    }

    //LocationSource 需要重写的方法
    @Override
    public void activate(OnLocationChangedListener listener) {
        // The listener is replaced on every call, but a client is built only when none exists, so
        // repeated activation never starts a second client.
        locationChangedListener = listener;
        if (locationClient == null) {
            locationClient = new AMapLocationClient(getActivity());
            locationOption = new AMapLocationClientOption();
            //设置定位监听
            locationClient.setLocationListener(this);
            //设置单次定位
            locationOption.setOnceLocation(true);
            //设置定位模式为高精度模式
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位参数
            locationClient.setLocationOption(locationOption);
            locationClient.startLocation();
        }
    }

    //LocationSource 需要重写的方法
    @Override
    public void deactivate() {
        // Called by the map and by onPause. Nulling the client lets the next activate build a
        // fresh one, and the null check in onDestroy covers the case where it has already been
        // released.
        locationChangedListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }
}
