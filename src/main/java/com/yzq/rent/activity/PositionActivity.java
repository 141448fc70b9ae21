/*
 * Shows one destination on a map and plans a ride route to it from the user's position. The
 * destination comes from the "lat", "lng" and "title" intent extras. Once the map has loaded, a
 * bike marker is placed there and the spot is reverse-geocoded into an address line. The activity
 * is also the map's location source: it runs a single-fix location client whose result feeds the
 * map's my-location dot. Pressing the route button reads that dot as the start, asks for a ride
 * route, draws the first path and shows its duration and distance.
 */
package com.yzq.rent.activity;

import android.app.ProgressDialog;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RidePath;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.king.base.util.Logger;
import com.king.base.util.ToastUtils;
import com.yzq.rent.R;
import com.yzq.rent.route.RouteFormatter;
import com.yzq.rent.route.RouteOverlay;

public class PositionActivity extends AppCompatActivity implements AMapLocationListener,
        LocationSource,
        GeocodeSearch.OnGeocodeSearchListener,
        RouteSearch.OnRouteSearchListener {
    private AMap aMap;
    private MapView mapView;
    private TextView locationAddressTv;

    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationClientOption;
    private LocationSource.OnLocationChangedListener onLocationChangedListener;

    private GeocodeSearch geocodeSearch;

    private RouteSearch routeSearch;
    private RideRouteResult rideRouteResult;
    private RouteOverlay rideRouteOverlay;

    /**
     * Destination in two coordinate types: LatLonPoint for the search services and LatLng for map
     * drawing; both are set once in onCreate.
     */
    private LatLonPoint destPoint;
    private LatLng latLng;

    private ProgressDialog progressDialog = null;

    private ImageView backIv;
    private TextView positionTitleTv;
    private Button searchRouteBtn;
    private TextView itemPositionDistanceTv;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_position);
        mapView = (MapView) findViewById(R.id.map);
        // The MapView needs its lifecycle forwarded: onCreate here, then onResume, onPause,
        // onSaveInstanceState and onDestroy in the matching overrides below.
        mapView.onCreate(savedInstanceState);

        //初始化视图以及数据

        double lat = getIntent().getDoubleExtra("lat", 0);
        // Missing extras default to 0, so an intent without coordinates puts the destination at
        // latitude 0, longitude 0.
        double lng = getIntent().getDoubleExtra("lng", 0);
        title = getIntent().getStringExtra("title");
        Logger.error("lat:"+ lat +",lng:"+ lng);
        latLng = new LatLng(lat,lng);
        destPoint = new LatLonPoint(latLng.latitude, latLng.longitude);
        // initMap only registers the load callback; that callback uses geocodeSearch and
        // locationAddressTv, which are set up in initViews.
        initMap();
        initViews();
    }

    private void initViews() {
        backIv = (ImageView) findViewById(R.id.back_iv);
        positionTitleTv = (TextView) findViewById(R.id.position_title_tv);
        locationAddressTv = (TextView) findViewById(R.id.location_address_tv);
        searchRouteBtn = (Button) findViewById(R.id.search_route_btn);
        itemPositionDistanceTv = (TextView) findViewById(R.id.item_position_distance_tv);

        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchRouteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 尚未定位成功时起点为空，由searchRoute提示用户
                Location myLocation = aMap.getMyLocation();
                LatLonPoint latLonPoint = myLocation == null ? null
                        : new LatLonPoint(myLocation.getLatitude(),myLocation.getLongitude());
                searchRoute(latLonPoint,destPoint);
            }
        });

        positionTitleTv.setText(title);

        geocodeSearch = new GeocodeSearch(this);
        geocodeSearch.setOnGeocodeSearchListener(this);

        routeSearch = new RouteSearch(this);
        routeSearch.setRouteSearchListener(this);
    }

    private void initMap() {
        // The null check makes setupMap run only for the first map obtained, so its settings are
        // not applied twice.
        if (aMap==null){
            aMap = mapView.getMap();
            setupMap();
        }

        // Adding the marker and reverse-geocoding wait until the map has loaded; the camera move
        // in onRegeocodeSearched depends on this.
        aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                addMarker(latLng);
                reverseGeocode();
            }
        });
    }

    private void setupMap(){
        aMap.getUiSettings().setZoomControlsEnabled(false);//不显示地图上的＋，－ 按钮

        // 设置定位监听
        aMap.setLocationSource(this);

        // 设置为true表示系统定位按钮显示并响应点击，false表示隐藏，默认是false
        aMap.setMyLocationEnabled(true);

        // 设置定位的类型为定位模式，可以由定位、跟随或地图根据面向方向旋转几种
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Stopping location on pause also drops the map's listener; activate must run again before
        // the dot updates.
        deactivate();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        if (null != locationClient) {
            locationClient.onDestroy();
        }
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // After deactivate sets the listener to null, late fixes are ignored instead of being
        // forwarded to a map that no longer listens.
        if (onLocationChangedListener != null && amapLocation != null) {
            if (amapLocation != null && amapLocation.getErrorCode() == 0) {


                onLocationChangedListener.onLocationChanged(amapLocation);// 显示系统小蓝点


            } else {
                // A failed fix is only logged; the dot stays unset, and pressing the route button
                // then shows the "still locating" toast.
                String errText = "定位失败," + amapLocation.getErrorCode() + ": "
                        + amapLocation.getErrorInfo();
                Log.e("AmapErr", errText);

            }
        }
    }

    /**
     * 激活定位
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        // The listener is replaced on each call, but a new client is built only when none exists,
        // which is after the first call or after deactivate.
        onLocationChangedListener = listener;
        if (locationClient == null) {
            locationClient = new AMapLocationClient(this);
            locationClientOption = new AMapLocationClientOption();
            // 设置定位监听
            locationClient.setLocationListener(this);
            locationClientOption.setOnceLocation(true);
            // 设置为高精度定位模式
            locationClientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // With once-location set above, each client asks for a single fix, so the route start
            // stays at that fix until activate creates a new client.
            // 设置定位参数
            locationClient.setLocationOption(locationClientOption);
            // 启动定位
            locationClient.startLocation();
        }
    }

    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        // The client is stopped, destroyed and set to null so that the next activate builds a
        // fresh client and gets a new single fix.
        onLocationChangedListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    public void reverseGeocode(){
        if (destPoint != null) {
            // The answer comes back asynchronously in onRegeocodeSearched.
            RegeocodeQuery query = new RegeocodeQuery(destPoint, 200,
                    GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
            geocodeSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
        }
    }


    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // Only a success code with a full formatted address updates the text and moves the camera;
        // a success without an address changes nothing and shows no message.
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {

                String address = result.getRegeocodeAddress().getFormatAddress();

                locationAddressTv.setText(address);

                // Zoom level 17 centred on the destination, not on the user.
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));

            }
        } else {
            ToastUtils.show(this,"未知的地址信息："+ rCode);
        }
    }

    /**
     * Only reverse lookups are sent, so forward results never need handling.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }


    /**
     * 在地图上添加marker
     */
    private void addMarker(LatLng latlng) {

        // Anchor (0.5, 1.0) puts the bottom centre of the icon on the position, so the pin's tip
        // marks the spot.
        MarkerOptions options = new MarkerOptions()
                .anchor(0.5f, 1.0f)
                .draggable(false)
                .position(latlng)
                .icon(BitmapDescriptorFactory
                        .fromResource(R.mipmap.icon_bike_marker));
        aMap.addMarker(options);
    }

    /**
     * 显示进度框
     */
    private void showProgressDialog() {
        // One dialog is reused across searches; style and message are set again on each show.
        if (progressDialog == null)
            progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(false);
        // The user can cancel the dialog; the route result is still handled when it arrives.
        progressDialog.setCancelable(true);
        progressDialog.setMessage("正在搜索");
        progressDialog.show();
    }

    /**
     * 隐藏进度框
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * 开始搜索路径规划方案
     */
    public void searchRoute(LatLonPoint startPoint,LatLonPoint endPoint) {
        // A null start means no fix yet; the search is skipped and nothing is shown.
        if (startPoint == null) {
            Toast.makeText(this, "定位中，稍后再试...", Toast.LENGTH_SHORT).show();
            return;
        }
        if (endPoint == null) {
            Toast.makeText(this, "终点未设置", Toast.LENGTH_SHORT).show();
        }
        showProgressDialog();
        final RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
                startPoint, endPoint);

        RouteSearch.RideRouteQuery query = new RouteSearch.RideRouteQuery(
                fromAndTo, 4);
        // The result arrives in onRideRouteSearched, which dismisses the dialog shown above.
        routeSearch.calculateRideRouteAsyn(query);// 异步路径规划骑行模式查询
    }

    /**
     * Only ride routes are requested, so the bus, drive and walk callbacks from the listener
     * interface stay empty.
     */
    @Override
    public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int i) {

    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int i) {

    }

    @Override
    public void onRideRouteSearched(RideRouteResult result, int rCode) {
        // The dialog is closed first so it goes away on every outcome, including failures and an
        // empty first path.
        dismissProgressDialog();
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getPaths() != null) {
                // An empty path list gets no overlay and the failure message.
                if (result.getPaths().size() > 0) {
                    rideRouteResult = result;
                    // Only the first returned path is drawn and measured; other paths are ignored.
                    final RidePath ridePath = rideRouteResult.getPaths()
                            .get(0);
                    if(ridePath == null) {
                        return;
                    }
                    // The route of an earlier search is taken off first, so only one route shows.
                    if (rideRouteOverlay != null) {
                        rideRouteOverlay.removeFromMap();
                    }
                    rideRouteOverlay = new RouteOverlay(
                            this, aMap, ridePath,
                            rideRouteResult.getStartPos(),
                            rideRouteResult.getTargetPos());
                    rideRouteOverlay.removeFromMap();
                    rideRouteOverlay.addToMap();
                    rideRouteOverlay.zoomToSpan();
                    // Distance and duration are cast to int, which drops fractions (a duration of
                    // 725.6 becomes 725) before RouteFormatter turns them into
                    // "duration(distance)".
                    int dis = (int) ridePath.getDistance();
                    int dur = (int) ridePath.getDuration();
                    String des = RouteFormatter.formatDuration(dur) + "("
                            + RouteFormatter.formatDistance(dis) +")";
                    itemPositionDistanceTv.setText(des);
                } else {
                    ToastUtils.show(this,"搜索路径失败！");
                }

            } else {
                ToastUtils.show(this,"搜索路径失败！");
            }
        } else {
            ToastUtils.show(this,"搜索路径失败！");
        }
    }
}
