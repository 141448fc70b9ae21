/*
 * Lets the user pick a place and returns it to the caller. A single high-accuracy location fix is
 * reverse-geocoded into an address, which becomes the first row. A POI search around the same
 * point then appends nearby places after it. The callbacks form a chain: onLocationChanged starts
 * the regeocode, onRegeocodeSearched resets the list and starts the POI search, and onPoiSearched
 * appends its results. The places list is shared with the adapter, so a tapped row position is
 * also its index in places. That row's title and coordinates are sent back as the activity result.
 */
package com.yzq.rent.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.yzq.rent.R;
import com.yzq.rent.adapter.PoiResultAdapter;
import com.yzq.rent.base.PureActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择维修地点：当前位置在前，附近地点在后，选中后返回地址和经纬度
 */
public class ChoosePlaceActivity extends PureActivity implements AMapLocationListener,
        GeocodeSearch.OnGeocodeSearchListener, PoiSearch.OnPoiSearchListener {

    private ImageView backIv;
    private ListView listView;
    private PoiResultAdapter adapter;
    /**
     * The adapter holds this same list, so it is changed in place and followed by
     * notifyDataSetChanged. Replacing the list would leave the adapter and the click handler
     * looking at different data.
     */
    private List<PoiItem> places;

    private AMapLocationClient locationClient;
    private GeocodeSearch geocodeSearch;
    /**
     * Set from the location fix before the regeocode starts. The POI search runs only after a
     * successful regeocode, which only follows a successful fix, so the city is set by then.
     */
    private String city;

    @Override
    public int getLayoutId() {
        return R.layout.activity_choose_place;
    }

    @Override
    public void initViews() {
        backIv = findView(R.id.back_iv);
        listView = findView(R.id.listview);
    }

    @Override
    public void initData() {
        places = new ArrayList<>();
        adapter = new PoiResultAdapter(context);
        adapter.setItems(places);
        listView.setAdapter(adapter);

        geocodeSearch = new GeocodeSearch(this);
        geocodeSearch.setOnGeocodeSearchListener(this);

        locationClient = new AMapLocationClient(this);
        AMapLocationClientOption locationOption = new AMapLocationClientOption();
        locationClient.setLocationListener(this);
        // Once mode means onLocationChanged fires a single time, so the regeocode and the POI
        // search run at most once for each opening of this screen.
        locationOption.setOnceLocation(true);
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationClient.setLocationOption(locationOption);
        locationClient.startLocation();
    }

    @Override
    public void initListeners() {
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PoiItem place = places.get(position);
                Intent intent = new Intent();
                intent.putExtra("address", place.getTitle());
                // Coordinates are narrowed from double to float, which keeps about seven
                // significant digits. Callers must read "lat" and "lng" with getFloatExtra.
                intent.putExtra("lat", (float) place.getLatLonPoint().getLatitude());
                intent.putExtra("lng", (float) place.getLatLonPoint().getLongitude());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != locationClient) {
            // Releases the location client that initData created.
            locationClient.onDestroy();
        }
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // An error code of 0 means success. A null location is ignored and a failed fix is only
        // logged, so the list stays empty in both cases.
        if (amapLocation != null && amapLocation.getErrorCode() == 0) {
            city = amapLocation.getCity();
            LatLonPoint point = new LatLonPoint(amapLocation.getLatitude(), amapLocation.getLongitude());
            // 逆地理编码得到当前位置的地址
            RegeocodeQuery query = new RegeocodeQuery(point, 200, GeocodeSearch.AMAP);
            // The answer arrives asynchronously in onRegeocodeSearched, which has the listener set
            // in initData.
            geocodeSearch.getFromLocationAsyn(query);
        } else if (amapLocation != null) {
            Log.e("AmapErr", "定位失败," + amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo());
        }
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        if (rCode == AMapException.CODE_AMAP_SUCCESS && result != null && result.getRegeocodeAddress() != null) {
            RegeocodeAddress address = result.getRegeocodeAddress();
            // The point comes from the original query, so the first row keeps the exact located
            // coordinates and not a geocoded approximation.
            LatLonPoint point = result.getRegeocodeQuery().getPoint();
            // The list is cleared before the current-position row is added. POI results are only
            // ever appended after it, so that row always stays at index 0.
            places.clear();
            // The formatted address is used as both the title and the snippet. The title is what
            // the click handler sends back as "address".
            places.add(new PoiItem("regeo", point, address.getFormatAddress(), address.getFormatAddress()));
            adapter.notifyDataSetChanged();

            // 搜索当前位置附近的地点
            PoiSearch.Query query = new PoiSearch.Query("", "商务住宅|地名地址信息", city);
            // The keyword is empty, so matches come only from the type filter, limited to the
            // located city and to a 1000 bound around the point.
            PoiSearch poiSearch = new PoiSearch(this, query);
            poiSearch.setBound(new PoiSearch.SearchBound(point, 1000));
            poiSearch.setOnPoiSearchListener(this);
            poiSearch.searchPOIAsyn();
        } else {
            showToast("未知的地址信息：" + rCode);
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        if (rCode == AMapException.CODE_AMAP_SUCCESS && result != null && result.getPois() != null) {
            // Results are appended after the current-position row. On failure, only that first row
            // stays in the list.
            places.addAll(result.getPois());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem item, int rCode) {
    }
}
