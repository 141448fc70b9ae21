/* Stand-in for AMap's AMapLocationListener (AMap location SDK, not served by any registry): hears the fixes of an AMapLocationClient. */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
