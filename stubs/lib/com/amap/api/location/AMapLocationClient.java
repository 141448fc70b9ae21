/* Stand-in for AMap's AMapLocationClient (AMap location SDK, not served by any registry; no AMap
 * location service here): fixes come from Android's LocationManager (the GPS or network provider's
 * last known location, else their next update), their address from the shared android.location.Geocoder
 * (DeviceGeocoder), looked up off the main thread; the listener hears each fix on the main thread. With
 * no permission or no provider on, it hears a location with a non-zero error code. */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.DeviceGeocoder;

import java.io.IOException;
import java.util.List;

public class AMapLocationClient {
    /** AMap's error code for a missing location permission. */
    private static final int ERROR_NO_PERMISSION = 12;
    /** The stand-in's error code when no provider can give a fix. */
    private static final int ERROR_NO_LOCATION = 13;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Context context;
    private final LocationManager locationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocation lastKnownLocation;
    private boolean started;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (option.isOnceLocation()) {
                locationManager.removeUpdates(this);
            }
            deliver(location);
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        started = true;
        try {
            Location last = null;
            for (String provider : PROVIDERS) {
                if (last == null) {
                    last = locationManager.getLastKnownLocation(provider);
                }
            }
            if (last != null) {
                deliver(last);
                if (option.isOnceLocation()) {
                    return;
                }
            }
            boolean listening = false;
            for (String provider : PROVIDERS) {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, 1000L, 0f, updates, Looper.getMainLooper());
                    listening = true;
                }
            }
            if (!listening && last == null) {
                fail(ERROR_NO_LOCATION, "no location provider is on");
            }
        } catch (SecurityException e) {
            fail(ERROR_NO_PERMISSION, "no location permission");
        }
    }

    public void stopLocation() {
        started = false;
        locationManager.removeUpdates(updates);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    /** The last fix this client delivered, or null before the first. */
    public AMapLocation getLastKnownLocation() {
        return lastKnownLocation;
    }

    private void deliver(final Location location) {
        new Thread() {
            @Override
            public void run() {
                AMapLocation fix = new AMapLocation(location);
                try {
                    List<Address> addresses = DeviceGeocoder.get(context)
                            .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        if (address.getAddressLine(0) != null) {
                            fix.setAddress(address.getAddressLine(0));
                        }
                        if (address.getLocality() != null) {
                            fix.setCity(address.getLocality());
                        }
                    }
                } catch (IOException e) {
                    // No geocoder answer: the fix goes out without an address.
                }
                post(fix);
            }
        }.start();
    }

    private void fail(int errorCode, String errorInfo) {
        AMapLocation fix = new AMapLocation("");
        fix.setErrorCode(errorCode);
        fix.setErrorInfo(errorInfo);
        post(fix);
    }

    private void post(final AMapLocation fix) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (started) {
                    if (fix.getErrorCode() == 0) {
                        lastKnownLocation = fix;
                    }
                    if (listener != null) {
                        listener.onLocationChanged(fix);
                    }
                }
            }
        });
    }
}
