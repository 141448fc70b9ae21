/* Stand-in for AMap's PoiSearch (AMap search SDK, not served by any registry; AMap's servers are not
 * here): the places near the bound's centre are the addresses the shared android.location.Geocoder
 * (DeviceGeocoder) gives for it, up to AMap's page size of 20, asked off the main thread; the listener
 * hears them on the main thread with CODE_AMAP_SUCCESS, or another code and no result when the
 * Geocoder failed. Keyword, category and city change nothing. */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.location.Address;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.DeviceGeocoder;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    /** AMap's page size when the query sets none. */
    private static final int PAGE_SIZE = 20;
    /** The stand-in's code for a Geocoder that failed. */
    private static final int NO_ANSWER = 1900;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.context = context.getApplicationContext();
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        new Thread() {
            @Override
            public void run() {
                PoiResult result = null;
                int code = NO_ANSWER;
                try {
                    LatLonPoint center = bound.getCenter();
                    List<Address> addresses = DeviceGeocoder.get(context).getFromLocation(
                            center.getLatitude(), center.getLongitude(), PAGE_SIZE);
                    ArrayList<PoiItem> pois = new ArrayList<>();
                    if (addresses != null) {
                        for (Address address : addresses) {
                            pois.add(poiItem(address, center, pois.size()));
                        }
                    }
                    result = new PoiResult(pois);
                    code = AMapException.CODE_AMAP_SUCCESS;
                } catch (IOException e) {
                    // No geocoder answer: NO_ANSWER.
                }
                final PoiResult answer = result;
                final int rCode = code;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onPoiSearched(answer, rCode);
                        }
                    }
                });
            }
        }.start();
    }

    /** A place from an address: its feature name (else its first line) over its street, in its city and district. */
    private static PoiItem poiItem(Address address, LatLonPoint center, int index) {
        LatLonPoint point = address.hasLatitude() && address.hasLongitude()
                ? new LatLonPoint(address.getLatitude(), address.getLongitude()) : center;
        String title = address.getFeatureName() != null ? address.getFeatureName() : address.getAddressLine(0);
        String snippet = address.getThoroughfare() != null ? address.getThoroughfare() : "";
        // The id comes from the address's place in the Geocoder's list (the third address gets
        // "geocoder-2"), not from an AMap POI id.
        PoiItem item = new PoiItem("geocoder-" + index, point, title, snippet);
        if (address.getLocality() != null) {
            item.setCityName(address.getLocality());
        }
        if (address.getSubLocality() != null) {
            item.setAdName(address.getSubLocality());
        }
        return item;
    }

    public static class Query {
        public Query(String query, String ctgr, String city) {
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;

        /** The radius changes nothing: Geocoder answers for the point alone. */
        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
        }

        public LatLonPoint getCenter() {
            return center;
        }
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }
}
