/*
 * GPSManager calls this with fixes whose error code is zero.
 */
package com.dortavan.drivermate.gps.interfaces;

import com.amap.api.location.AMapLocation;

public interface GPSCallback {
    void onGPSUpdate(AMapLocation location);
}
