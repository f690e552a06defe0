/*
 * A broadcast receiver tied to the device choice activity. It reads the status extra from each
 * intent, but its switch has only a default case, so every broadcast leaves the activity
 * unchanged.
 */
package com.dortavan.drivermate.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortavan.drivermate.ble.DrivermateService;
import com.dortavan.drivermate.setting.ChooseDeviceActivity;
import com.dortavan.drivermate.utils.Constant;

public class DeviceListUIUpdate extends BroadcastReceiver {
    Intent drivermateServiceIntent;

    private DrivermateService drivermateService;




    /**
     * Never changed after construction, because onReceive has no case that writes it.
     */
    int status = Constant.disconnectedstatus;

    ChooseDeviceActivity activity;

    DeviceListUIUpdate uiupdate;

    public DeviceListUIUpdate(ChooseDeviceActivity context){
        activity = context;
        uiupdate = this;
    }


    public void setDrivermateServiceIntent(Intent i){
        drivermateServiceIntent = i;

    }

    /**
     * The service and its intent passed to these setters are only stored.
     */
    public void setDrivermateService(DrivermateService s){
        drivermateService = s;

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int tempStatus = intent.getIntExtra("status", -1);
        switch(tempStatus){

            default:;
        }


    }





}
