/* Stand-in for AMap's UiSettings (AMap map SDK, not served by any registry): the stand-in map draws no
 * zoom or my-location buttons, so these switches change nothing. */
package com.amap.api.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
