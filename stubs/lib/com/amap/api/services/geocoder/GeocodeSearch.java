/* Stand-in for AMap's GeocodeSearch (AMap search SDK, not served by any registry; AMap's servers are
 * not here): a reverse geocode asks the shared android.location.Geocoder (DeviceGeocoder) off the main
 * thread, and the listener hears the answer on the main thread, with CODE_AMAP_SUCCESS when the
 * Geocoder gave an address and another code when it gave none or failed. */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.DeviceGeocoder;

import java.io.IOException;
import java.util.List;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";
    /** The stand-in's code for a point the Geocoder has no address for. */
    private static final int NO_ADDRESS = 1900;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        new Thread() {
            @Override
            public void run() {
                RegeocodeResult result = null;
                int code = NO_ADDRESS;
                try {
                    List<Address> addresses = DeviceGeocoder.get(context).getFromLocation(
                            query.getPoint().getLatitude(), query.getPoint().getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        // Only the first line of the first Geocoder address reaches the result
                        // here, whereas AMap's reverse geocode comes from its servers with the
                        // address split into province, city, district and more.
                        result = new RegeocodeResult(query, new RegeocodeAddress(addresses.get(0).getAddressLine(0)));
                        code = AMapException.CODE_AMAP_SUCCESS;
                    }
                } catch (IOException e) {
                    // No geocoder answer: NO_ADDRESS.
                }
                final RegeocodeResult answer = result;
                final int rCode = code;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onRegeocodeSearched(answer, rCode);
                        }
                    }
                });
            }
        }.start();
    }

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }
}
