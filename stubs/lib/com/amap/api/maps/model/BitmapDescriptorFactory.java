/* Stand-in for AMap's BitmapDescriptorFactory (AMap map SDK, not served by any registry): icons from resources. */
package com.amap.api.maps.model;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
