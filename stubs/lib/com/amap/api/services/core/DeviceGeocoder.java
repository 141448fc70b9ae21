/* Stand-in only, for no AMap class (AMap's remote search servers are not here): the one
 * android.location.Geocoder that every AMap stand-in asks for addresses (location client, reverse
 * geocode, POI search), so that a run or a test sets its answers in one place, e.g. with
 * Robolectric's ShadowGeocoder: shadowOf(DeviceGeocoder.get(context)).setFromLocation(addresses). */
package com.amap.api.services.core;

import android.content.Context;
import android.location.Geocoder;

public final class DeviceGeocoder {
    private static Context application;
    private static Geocoder geocoder;

    /** The application's Geocoder; a new application (as each Robolectric test has) gets a new one. */
    public static synchronized Geocoder get(Context context) {
        Context app = context.getApplicationContext();
        if (geocoder == null || app != application) {
            application = app;
            geocoder = new Geocoder(app);
        }
        return geocoder;
    }
}
