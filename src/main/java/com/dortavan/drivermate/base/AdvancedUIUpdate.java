/*
 * Receives status broadcasts and acts only on position updates. On each one it re-reads the stored
 * wheel side and sensor position from shared preferences, then sets the advanced fragment's radio
 * buttons and position image to match. The constructor fetches the fragment's widgets once, so the
 * fragment must have its views before this receiver is built. A short toast confirms each update,
 * but only while the fragment is attached to an activity.
 */
package com.dortavan.drivermate.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.dortavan.drivermate.AdvancedFragment;
import com.dortavan.drivermate.R;
import com.dortavan.drivermate.ble.DrivermateService;
import com.dortavan.drivermate.utils.Constant;

public class AdvancedUIUpdate extends BroadcastReceiver {
    Intent drivermateServiceIntent;

    private DrivermateService drivermateService;
    RadioButton lefthandWheel;
    RadioButton righthandWheel;
    RadioButton mirrorPosition;
    RadioButton wheelPosition;
    RadioButton frontSurface;
    ImageView positionShow;

    /**
     * Written only when a position update arrives, so it keeps its disconnected starting value
     * until then.
     */
    int status = Constant.disconnectedstatus;

    AdvancedUIUpdate uiupdate;

    AdvancedFragment advanceFragment;

    /**
     * Every refresh reuses the widget references taken here from the fragment's getters.
     */
    public AdvancedUIUpdate(AdvancedFragment aFragment){
        advanceFragment = aFragment;
        lefthandWheel = aFragment.getLefthandWheel();
        righthandWheel = aFragment.getRighthandWheel();
        mirrorPosition = aFragment.getMirrorPosition();
        wheelPosition = aFragment.getWheelPosition();
        positionShow = aFragment.getPositionShow();
        frontSurface = aFragment.getFrontSurface();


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
        // A missing extra yields -1. That value, like every status other than a position update,
        // falls to the default case and changes nothing.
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

        // True takes the left-hand branch below and false the right-hand one.
        boolean wheeltype = sp.getBooleanWithDefaultTrue("wheeltype");

        int positionTypeInt = sp.getInt("positiontype");

        // Stays 0 when positiontype is not 0, 1 or 2. Such a value therefore shows the left mirror
        // image while leaving all three position buttons untouched.
        int position = 0;//0 left mirror, 1 front (left hand), 2 right mirror, 3 front (right hand), 4 wheel





        // Both hand buttons are set in each branch, so exactly one of them ends up checked.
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

            // This is a separate if rather than part of the else-if chain, but positionTypeInt can
            // equal only one of 0, 1 and 2, so at most one of the three blocks runs.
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
                // The wheel position gives code 4 on either side, so both hands share the
                // position_wheel image.
                position = 4;

            }

            if (positionTypeInt == 2){

                wheelPosition.setChecked(false);
                mirrorPosition.setChecked(false);
                frontSurface.setChecked(true);
                position = 3;

            }

        }

        // The codes map to drawables one to one. For example, left hand with positiontype 2 gives
        // code 1 and the front_right drawable, and right hand with positiontype 0 gives code 2 and
        // position_right.
        if (position == 0) {
            positionShow.setImageDrawable(advanceFragment.getResources().getDrawable(R.drawable.position_left));
        }else if (position == 1) {
            positionShow.setImageDrawable(advanceFragment.getResources().getDrawable(R.drawable.front_right));

        }else if (position == 2) {
            positionShow.setImageDrawable(advanceFragment.getResources().getDrawable(R.drawable.position_right));

        }else if (position == 3) {
            positionShow.setImageDrawable(advanceFragment.getResources().getDrawable(R.drawable.front_left));

        }else if (position == 4) {
            positionShow.setImageDrawable(advanceFragment.getResources().getDrawable(R.drawable.position_wheel));
        }


        // The toast needs the fragment's activity and resources, so it is skipped when the
        // fragment is detached, while the widget updates above still run.
        if (advanceFragment.isAdded()){
            String resStr = advanceFragment.getResources().getString(R.string.posupdatenotify);
            Toast.makeText(advanceFragment.getActivity(),resStr,Toast.LENGTH_SHORT).show();
        }

    }



}
