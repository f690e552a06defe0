/*
 * On each position-update broadcast, re-reads the stored wheel side and sensor position from
 * shared preferences, sets the hand and position radio buttons to match, and shows a short toast
 * while the settings fragment is attached. It follows the advanced screen's receiver but sets no
 * position image. The constructor keeps only the fragment, which supplies the resources and
 * activity for the toast.
 */
package com.dortavan.drivermate.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.dortavan.drivermate.NewSettingsFragment;
import com.dortavan.drivermate.R;
import com.dortavan.drivermate.ble.DrivermateService;
import com.dortavan.drivermate.utils.Constant;

public class NewSettingUIUpdate extends BroadcastReceiver {
    Intent drivermateServiceIntent;

    private DrivermateService drivermateService;
    RadioButton lefthandWheel;
    RadioButton righthandWheel;
    RadioButton mirrorPosition;
    RadioButton wheelPosition;
    RadioButton frontSurface;
    ImageView positionShow;

    int status = Constant.disconnectedstatus;

    NewSettingUIUpdate uiupdate;

    NewSettingsFragment newSettingsFragment;

    public NewSettingUIUpdate(NewSettingsFragment aFragment){
        newSettingsFragment = aFragment;

        uiupdate = this;
    }


    public void setDrivermateServiceIntent(Intent i){
        this.drivermateServiceIntent = i;

    }

    public void setDrivermateService(DrivermateService s){
        this.drivermateService = s;

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other status, including -1 for a missing extra, is ignored and leaves status
        // unchanged.
        int tempStatus = intent.getIntExtra("status", -1);
        switch(tempStatus){
            case Constant.positionupdated:
                status = tempStatus;
                refreshStatus();
                break;
            default:;
        }
    }



    //refresh all pos view status
    private void refreshStatus(){

        SharePreferenceUtil sp = BaseApplication.getSharePreferenceUtil();

        // True takes the left-hand branch. Within either branch, positiontype 0 checks the mirror
        // button, 1 the wheel button and 2 the front surface button. Any other value leaves the
        // three position buttons as they were.
        boolean wheeltype = sp.getBooleanWithDefaultTrue("wheeltype");

        int positionTypeInt = sp.getInt("positiontype");

        int position = 0;//0 left mirror, 1 front (left hand), 2 right mirror, 3 front (right hand), 4 wheel





        if (wheeltype) { //left hand

            lefthandWheel.setChecked(true);
            righthandWheel.setChecked(false);

            if (positionTypeInt == 0){

                wheelPosition.setChecked(false);
                mirrorPosition.setChecked(true);
                frontSurface.setChecked(false);
                position = 0;

            }else if (positionTypeInt == 1){

                wheelPosition.setChecked(true);
                mirrorPosition.setChecked(false);
                frontSurface.setChecked(false);
                position = 4;

            }

            // This is a separate if, but positionTypeInt can match only one of 0, 1 and 2, so at
            // most one block runs.
            if (positionTypeInt == 2){

                wheelPosition.setChecked(false);
                mirrorPosition.setChecked(false);
                frontSurface.setChecked(true);
                position = 1;

            }

        }else{
            lefthandWheel.setChecked(false);
            righthandWheel.setChecked(true);

            if (positionTypeInt == 0){

                wheelPosition.setChecked(false);
                mirrorPosition.setChecked(true);
                frontSurface.setChecked(false);
                position = 2;

            }else if (positionTypeInt == 1){

                wheelPosition.setChecked(true);
                mirrorPosition.setChecked(false);
                frontSurface.setChecked(false);
                position = 4;

            }

            if (positionTypeInt == 2){

                wheelPosition.setChecked(false);
                mirrorPosition.setChecked(false);
                frontSurface.setChecked(true);
                position = 3;

            }

        }

        // Resources and activity both come from the fragment, so the toast is skipped once it is
        // detached. The radio button changes above still run.
        if (newSettingsFragment.isAdded()){
            String resStr = newSettingsFragment.getResources().getString(R.string.posupdatenotify);
            Toast.makeText(newSettingsFragment.getActivity(),resStr, Toast.LENGTH_SHORT).show();
        }

    }



}
