/*
 * Wraps the AMap location client so that one registered GPSCallback receives successful location
 * fixes. startListening creates the client on first use, installs a listener, configures repeated
 * high-accuracy updates every gpsMinTime milliseconds and starts it. stopListening stops and
 * destroys the client and clears the field, so the next start builds a new one. The callback can
 * be set or replaced at any time, because the listener reads the field on every fix instead of
 * capturing it.
 */
package com.dortavan.drivermate.gps.managers;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.dortavan.drivermate.gps.interfaces.GPSCallback;

public class GPSManager {
    private static final int MY_PERMISSION_ACCESS_COARSE_LOCATION = 11;
    private static final int MY_PERMISSION_ACCESS_FINE_LOCATION = 12;

    /**
     * Passed to setInterval, so 500 asks for a fix about every half second.
     */
    private static final int gpsMinTime = 500;
    private static final int gpsMinDistance = 0;
    private Context context;
    private AMapLocationListener locationListener = null;
    private GPSCallback gpsCallback = null;

    //声明AMapLocationClient类对象
    public AMapLocationClient mLocationClient = null;
    //声明AMapLocationClientOption对象
    public AMapLocationClientOption mLocationOption = null;

    public GPSCallback getGPSCallback() {
        return gpsCallback;
    }

    public void setGPSCallback(GPSCallback GPSCallback) {
        this.gpsCallback = GPSCallback;
    }

    public void startListening(Context context) {
        startLocation(context);
    }

    public void stopListening() {
        try {
            if (mLocationClient != null) {
                // The listener is set only inside startLocation and is never cleared, so this
                // check only keeps stop from acting before any start.
                if (locationListener != null) {
                    mLocationClient.stopLocation();
                    mLocationClient.onDestroy();
                    mLocationClient = null;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void startLocation(Context context) {
        // A second start without a stop reuses the same client and replaces its listener and
        // options.
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(context);
        }

        //声明定位回调监听器
        locationListener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                if (amapLocation != null) {
                    // Fixes with a nonzero error code are dropped without notice, and so are fixes
                    // that arrive while no callback is set.
                    if (amapLocation.getErrorCode() == 0 && gpsCallback != null) {
                        gpsCallback.onGPSUpdate(amapLocation);
                    }
                }
            }
        };
        //设置定位回调监听
        mLocationClient.setLocationListener(locationListener);
        //初始化AMapLocationClientOption对象
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置是否返回地址信息
        mLocationOption.setNeedAddress(false);
        //设置是否只定位一次
        mLocationOption.setOnceLocation(false);
        //设置是否强制刷新WIFI
        mLocationOption.setWifiActiveScan(true);
        //设置是否允许模拟位置
        mLocationOption.setMockEnable(false);
        //设置定位间隔,单位毫秒
        mLocationOption.setInterval(gpsMinTime);
        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        //启动定位
        mLocationClient.startLocation();
    }

}
