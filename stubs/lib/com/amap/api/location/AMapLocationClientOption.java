/* Stand-in for AMap's AMapLocationClientOption (AMap location SDK, not served by any registry): one fix
 * or a fix on every update. The stand-in asks Android's GPS and network providers in every mode. */
package com.amap.api.location;

public class AMapLocationClientOption {
    private boolean onceLocation;

    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
        return this;
    }

    public boolean isOnceLocation() {
        return onceLocation;
    }

    /**
     * The mode is dropped here, whereas AMap keeps it and returns it from getLocationMode.
     */
    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        return this;
    }

    public enum AMapLocationMode {
        Hight_Accuracy
    }
}
