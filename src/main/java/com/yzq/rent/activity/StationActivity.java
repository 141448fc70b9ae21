/*
 * Shows partner stations near the user on an AMap map with a bottom-sheet list, and plans a
 * cycling route from the user's position to the chosen station. setupMap registers the activity as
 * the map's location source; activate starts a one-shot, high-accuracy location client, and the
 * fix in onLocationChanged centres the map and calls loadStations with the fix's city. The
 * response fills the stations list and the markers list in the same order, so one index names the
 * same station in both. List clicks, marker clicks and the route button share that selection
 * through selectedMarker and the adapter's selected position. The button calls searchRideRoute,
 * whose asynchronous result reaches onRideRouteSearched and is drawn as a RouteOverlay that
 * replaces any earlier one.
 */
package com.yzq.rent.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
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
import com.king.base.util.ToastUtils;
import com.yzq.rent.R;
import com.yzq.rent.adapter.StationAdapter;
import com.yzq.rent.route.RouteOverlay;
import com.yzq.rent.model.Station;
import com.yzq.rent.network.ApiCallback;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.network.BaseResponse;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the map's location source and as the listener for location fixes, geocoding and route
 * searches; of the route callbacks, only the ride one does any work.
 */
public class StationActivity extends AppCompatActivity implements AMapLocationListener,
        LocationSource, GeocodeSearch.OnGeocodeSearchListener, RouteSearch.OnRouteSearchListener {

    private ImageView backButton;
    private Button searchRouteButton;

    private AMap map;
    private MapView mapView;
    private ListView stationListView;
    private LinearLayout bottomSheet;
    private BottomSheetBehavior bottomSheetBehavior;

    /**
     * Set by activate and cleared by deactivate; while it is null, onLocationChanged ignores every
     * fix.
     */
    private OnLocationChangedListener locationListener;
    /**
     * Built only when it is null in activate; deactivate destroys it and sets it back to null, so
     * the next activate builds a new client.
     */
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;
    private GeocodeSearch geocodeSearch;
    private RouteSearch routeSearch;
    /**
     * Keeps the last ride result that had at least one path; its start and target positions are
     * handed to the overlay.
     */
    private RideRouteResult rideRouteResult;
    /**
     * The route now drawn on the map; list clicks, map clicks and each new route result remove it
     * from the map.
     */
    private RouteOverlay routeOverlay;

    private StationAdapter stationAdapter;
    /**
     * Filled by parseResponse in response order and shown by stationAdapter; index i matches
     * markers index i.
     */
    private List<Station> stations;
    /**
     * One marker per station, added by addStationMarker in the same order as stations, so list
     * positions and marker indexes can be used for each other.
     */
    private List<Marker> markers;

    /**
     * The marker with the large icon: the first station after a load, or the last station picked
     * from the list or the map.
     */
    private Marker selectedMarker;

    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_partner_station);

        mapView = (MapView) findViewById(R.id.map);
        // The MapView gets onCreate before initMap asks it for the map.
        mapView.onCreate(savedInstanceState);
        initMap();

        // initViews must run before initData, because initData binds the adapter to the
        // stationListView that initViews finds.
        initViews();
        initData();
    }

    private void initViews(){
        backButton = (ImageView) findViewById(R.id.back_iv);
        searchRouteButton = (Button) findViewById(R.id.search_route_btn);
        // Stays disabled until a station load returns at least one station.
        searchRouteButton.setEnabled(false);

        stationListView = (ListView) findViewById(R.id.station_listview);

        bottomSheet = (LinearLayout) findViewById(R.id.bottomSheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The start is the map's own my-location point, which the location source feeds
                // through locationListener.
                LatLonPoint start = new LatLonPoint(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude());
                if (selectedMarker != null) {
                    LatLng selectedLatLng = selectedMarker.getOptions().getPosition();

                    // Station positions are GPS coordinates, kept in the marker's options, so the
                    // end point is converted into the map's system before the route search. The
                    // start point from getMyLocation is used unchanged.
                    CoordinateConverter converter  = new CoordinateConverter(StationActivity.this);
                    // CoordType.GPS 待转换坐标类型
                    converter.from(CoordinateConverter.CoordType.GPS);
                    // sourceLatLng待转换坐标点 LatLng类型
                    converter.coord(selectedLatLng);
                    // 执行转换操作
                    LatLng newLatLng = converter.convert();


                    LatLonPoint end = new LatLonPoint(newLatLng.latitude, newLatLng.longitude);

                    searchRideRoute(start, end);
                } else {
                    ToastUtils.show(StationActivity.this, "请先选中地图上的代理站点");
                }
            }
        });

        // Used only by searchAddress; its results arrive in onRegeocodeSearched.
        geocodeSearch = new GeocodeSearch(this);
        geocodeSearch.setOnGeocodeSearchListener(this);

        // Ride route results from this search arrive in onRideRouteSearched.
        routeSearch = new RouteSearch(this);
        routeSearch.setRouteSearchListener(this);

        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        // A list click marks the row, removes any drawn route, flies to the station and moves the
        // large icon to its marker. Any exception in these steps is printed, and the steps after
        // it are skipped.
        stationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                try{
                    stationAdapter.setSelectedPosition(position);

                    if(routeOverlay != null){
                        routeOverlay.removeFromMap();
                    }

                    Station station = stations.get(position);

                    // Builds the point from the station's GPS values and converts it, as the route
                    // button does, so the camera lands where the marker is drawn.
                    LatLng selectedLatLng = new LatLng(station.getLat(), station.getLng());
                    CoordinateConverter converter = new CoordinateConverter(StationActivity.this);
                    // CoordType.GPS 待转换坐标类型
                    converter.from(CoordinateConverter.CoordType.GPS);
                    // sourceLatLng待转换坐标点 LatLng类型
                    converter.coord(selectedLatLng);
                    // 执行转换操作
                    LatLng newLatLng = converter.convert();

                    // Zoom 17 over 800 ms, the same view the marker click uses.
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(newLatLng, 17), 800, null);

                    // The old selection gets the small icon back before the new one gets the large
                    // icon, so only one marker looks selected.
                    if(selectedMarker != null){
                        setMarkerSelected(selectedMarker, false);
                    }

                    // Takes the marker at the same index as the clicked station, relying on both
                    // lists being filled in step.
                    Marker marker = markers.get(position);
                    selectedMarker = marker;
                    setMarkerSelected(marker, true);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });

    }

    /**
     * 初始化AMap对象
     */
    private void initMap() {

        // The map is fetched and set up only once; the listeners below are set on each call, and
        // onCreate is the only caller.
        if (map == null) {
            map = mapView.getMap();
            setupMap();
        }

        map.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {

            }
        });

        // A tap on empty map clears the route, zooms out to level 12 around the tapped point over
        // 1000 ms and collapses the sheet; the selected marker is kept.
        map.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

                if(routeOverlay != null){
                    routeOverlay.removeFromMap();
                }

                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12), 1000, null);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

            }
        });

        // A marker click moves the selection to that marker, syncs the list row, opens the sheet
        // and zooms to 17; returning true marks the click as handled by this listener.
        map.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                if(selectedMarker != null){
                    setMarkerSelected(selectedMarker, false);
                }

                selectedMarker = marker;
                setMarkerSelected(marker, true);
                // Finds the clicked marker's index by scanning all markers, so the list can
                // highlight and scroll to the matching station.
                for (int i = 0; i < markers.size(); i++) {
                    if(markers.get(i).equals(marker)){
                        stationAdapter.setSelectedPosition(i);
                        stationListView.smoothScrollToPosition(i);
                    }
                }

                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                // The marker's own position is already converted by the map (setGps), so the
                // GPS position it was given is converted here.
                LatLng selectedLatLng = marker.getOptions().getPosition();

                CoordinateConverter converter = new CoordinateConverter(StationActivity.this);
                // CoordType.GPS 待转换坐标类型
                converter.from(CoordinateConverter.CoordType.GPS);
                // sourceLatLng待转换坐标点 LatLng类型
                converter.coord(selectedLatLng);
                // 执行转换操作
                LatLng newLatLng = converter.convert();

                map.animateCamera(CameraUpdateFactory.newLatLngZoom(newLatLng, 17), 800, null);

                return true;
            }
        });

        map.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {

            }
        });
    }

    /**
     * 设置一些amap的属性
     */
    private void setupMap() {
        map.getUiSettings().setZoomControlsEnabled(false);
        // With this activity as location source and my-location enabled, the map calls activate
        // and deactivate to start and stop locating.
        map.setLocationSource(this);
        //启用定位
        map.setMyLocationEnabled(true);
        // 设置地图定位方法：每次定位，定位跟随，定位旋转
        map.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);

    }

    /**
     * Creates both lists empty and passes stations to StationAdapter; parseResponse later changes
     * that same list and then calls notifyDataSetChanged.
     */
    private void initData() {
        stations = new ArrayList<Station>();
        stations.clear();
        markers = new ArrayList<>();
        markers.clear();
        stationAdapter = new StationAdapter(this, stations);
        stationListView.setAdapter(stationAdapter);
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
        // Stops and destroys the location client, so no fixes arrive while the activity is paused.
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
        // The client may already be null here, since onPause ran deactivate.
        if (null != locationClient) {
            locationClient.onDestroy();
        }
        dismissProgress();
        // Cancels HTTP calls tagged with this activity, which covers the station request made in
        // loadStations.
        OkHttpUtils.getInstance().cancelTag(this);
    }

    /**
     * An error code of 0 counts as a successful fix; it draws the my-location dot, sets the camera
     * to zoom 12 and loads stations for the fix's city. Failed fixes are only logged. Because the
     * client locates once, each new client produces at most one station load.
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (locationListener != null && amapLocation != null) {
            if (amapLocation != null
                    && amapLocation.getErrorCode() == 0) {
                locationListener.onLocationChanged(amapLocation);// 显示系统小蓝点

                LatLng myLatLng = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLatLng , 12));
                loadStations(amapLocation.getCity());
            } else {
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

        this.locationListener = listener;
        if (locationClient == null) {
            locationClient = new AMapLocationClient(this);
            locationOption = new AMapLocationClientOption();

            locationClient.setLocationListener(this);

            // Asks for a single fix rather than continuous updates.
            locationOption.setOnceLocation(true);
            // 设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // 设置定位参数
            locationClient.setLocationOption(locationOption);
            locationClient.startLocation();
        }
    }

    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        locationListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    /**
     * 发起逆地理编码
     */
    public void searchAddress(LatLonPoint latLonPoint) {
        if (latLonPoint != null) {
            RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);
            geocodeSearch.getFromLocationAsyn(query);
        }
    }

    /**
     * 逆地理编码回调
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // Non-success codes are shown to the user together with the code.
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {
                String addressName = result.getRegeocodeAddress().getFormatAddress();
            }
        } else {
            ToastUtils.show(this,"未知的地址信息：" + rCode);
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
    }

    /**
     * Adds one station marker and appends it to markers, keeping the index in step with stations.
     * The anchor sets the bottom centre of the icon on the point, and setGps makes the map treat
     * the position as GPS and convert it. The first station gets the large icon and becomes
     * selectedMarker.
     */
    private void addStationMarker(LatLng latLng, boolean isFirst){
        MarkerOptions options = new MarkerOptions()
                .anchor(0.5f, 1.0f)
                .draggable(false)
                .setGps(true)
                .position(latLng);
        if(isFirst){
            options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.img_station_marker));
            selectedMarker = map.addMarker(options);
            markers.add(selectedMarker);
        }else{
            options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.img_station_marker_small));
            Marker marker = map.addMarker(options);
            markers.add(marker);
        }

    }

    /**
     * Swaps a marker between the large and small icon. It recycles the current icon bitmap, writes
     * the new icon into the marker's options and pushes them back with setMarkerOptions, then
     * returns the same marker.
     */
    private Marker setMarkerSelected(Marker marker, boolean isSelected){
        MarkerOptions options = marker.getOptions();

        BitmapDescriptor iconBitmap = options.getIcon();
        if(iconBitmap != null){
            iconBitmap.recycle();
        }

        if(isSelected){
            options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.img_station_marker));
        }else{
            options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.img_station_marker_small));
        }

        marker.setMarkerOptions(options);

        return marker;
    }

    /**
     * Reuses one dialog for every search; it can be cancelled, and onRideRouteSearched or
     * onDestroy dismisses it.
     */
    private void showProgress(){
        if(progressDialog == null){
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.setMessage("正在搜索");
        progressDialog.show();
    }

    /**
     * Does nothing when no dialog was ever created.
     */
    private void dismissProgress(){
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }

    /**
     * 骑行路径规划
     */
    public void searchRideRoute(final LatLonPoint startPoint, final LatLonPoint endPoint) {

        if(startPoint == null) {
            ToastUtils.show(this, "定位中，稍后再试...");
            return;
        }

        if (endPoint == null) {
            ToastUtils.show(this, "终点未设置");
        }

        showProgress();

        final RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
                startPoint, endPoint);

        RouteSearch.RideRouteQuery query = new RouteSearch.RideRouteQuery(fromAndTo, 4);
        // The query runs in the background; the result comes back through onRideRouteSearched.
        routeSearch.calculateRideRouteAsyn(query);// 异步路径规划骑行模式查询
    }

    @Override
    public void onBusRouteSearched(BusRouteResult busRouteResult, int errorCode) {

    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int errorCode) {

    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int errorCode) {

    }

    /**
     * Dismisses the dialog first, whatever the outcome. On success it draws only the first path,
     * removes the old overlay before adding the new one, and zooms the map to fit the route. A
     * failure code, null paths or an empty path list all show the same failure toast.
     */
    @Override
    public void onRideRouteSearched(RideRouteResult result, int errorCode) {

        dismissProgress();
        if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getPaths() != null) {

                if (result.getPaths().size() > 0) {
                    rideRouteResult = result;
                    final RidePath ridePath = rideRouteResult.getPaths()
                            .get(0);
                    if (ridePath == null) {
                        return;
                    }

                    if(routeOverlay != null){
                        routeOverlay.removeFromMap();
                    }

                    routeOverlay = new RouteOverlay(this, map, ridePath,
                            rideRouteResult.getStartPos(),
                            rideRouteResult.getTargetPos());
                    routeOverlay.addToMap();
                    routeOverlay.zoomToSpan();
                } else {
                    ToastUtils.show(StationActivity.this, "搜索路径失败！");
                }

            } else {
                ToastUtils.show(StationActivity.this, "搜索路径失败！");
            }
        } else {
            ToastUtils.show(StationActivity.this, "搜索路径失败！");
        }

    }

    /**
     * Requests the station list for a city with a GET whose address parameter is the city, tagged
     * with this activity so that onDestroy can cancel it. On a 200 envelope, parseResponse
     * rebuilds the stations, markers and list from group_list.
     */
    private void loadStations(String city){

        final Gson gson = new GsonBuilder().create();
        String url = ApiUrls.API_GROUP_LIST_URL;

        OkHttpUtils.get().url(url).addParams("address",city).tag(this).build().execute(new ApiCallback() {

            @Override
            public void onResponse(Object response, int id)  {
                parseResponse((String) response,id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                ToastUtils.show(StationActivity.this,"请求失败！");
            }

            public void parseResponse(String jsonString, int id) {

                // The body is read twice: first into BaseResponse for status and message, then as
                // a raw JSONObject to reach group_list.
                BaseResponse response = gson.fromJson(jsonString, BaseResponse.class);

                // The envelope status must be 200 before group_list is read. Otherwise its message
                // is passed to ToastUtils.show.
                if(response.getStatus() == 200) {
                    try{
                        JSONObject json = new JSONObject(jsonString);
                        JSONArray jsonArray = json.getJSONArray("group_list");
                        // Each started client loads again (onResume after onPause), so the
                        // stations and markers of the last load are replaced, not added to.
                        stations.clear();
                        for (Marker marker : markers) {
                            marker.remove();
                        }
                        markers.clear();
                        // Row 0 is marked to match the first marker, which addStationMarker makes
                        // the selected one.
                        stationAdapter.setSelectedPosition(0);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Station station = gson.fromJson(jsonArray.getString(i), Station.class);
                            stations.add(station);
                            // i == 0 gives the first station the large icon and makes it
                            // selectedMarker; every later station gets the small icon.
                            addStationMarker(new LatLng(station.getLat(),station.getLng()), i == 0);
                        }
                        stationAdapter.notifyDataSetChanged();

                        // The route button is enabled only when the list has at least one station.
                        if(jsonArray.length() == 0){
                            searchRouteButton.setEnabled(false);
                        }else {
                            searchRouteButton.setEnabled(true);
                        }

                    }catch (Exception ex){
                        // An exception partway through the loop leaves the stations parsed so far
                        // in the list and on the map, and the button enabled when there are any.
                        ex.printStackTrace();
                        stationAdapter.notifyDataSetChanged();
                        searchRouteButton.setEnabled(!stations.isEmpty());
                    }

                }else{
                    ToastUtils.show(StationActivity.this,response.getMessage());
                }

            }
        });
    }
}
