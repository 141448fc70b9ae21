/* Stand-in for AMap's LocationSource (AMap map SDK, not served by any registry): what feeds the map
 * where I am; the map calls activate when its my-location layer comes on. */
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
