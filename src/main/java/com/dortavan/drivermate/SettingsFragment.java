/*
 * Shows three saved on/off settings, two rows that open device and band chooser screens, and four
 * buttons that send numeric commands to DrivermateService. onCreateView binds every view to this
 * fragment as click listener and sets the toggles from shared preferences. onClick then writes
 * each toggle change back under the same keys and, for speed detect, also sends a command. Chooser
 * screens are started for a result, and onActivityResult shows the name the chooser saved in
 * preferences.
 */
package com.dortavan.drivermate;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dortavan.drivermate.base.BaseApplication;
import com.dortavan.drivermate.base.SharePreferenceUtil;
import com.dortavan.drivermate.ble.DrivermateService;
import com.dortavan.drivermate.setting.ChooseBandActivity;
import com.dortavan.drivermate.setting.ChooseDeviceActivity;

/**
 * Settings Fragment
 * Switches for alert band, speed detect and sensitivity, choice of device and band,
 * and capture image commands sent to the service.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener{

    /**
     * Request code for the device chooser; onActivityResult compares against it, so it must stay
     * different from GET_CODE_CHOOSEBAND.
     */
    int GET_CODE_CHOOSEDEVICE=1;

    /**
     * Request code for the band chooser, checked in onActivityResult.
     */
    int GET_CODE_CHOOSEBAND=2;

    ToggleButton autoConnBandTb;//auto connect alert band
    ToggleButton speedDetectTb;//speed detect turn on
    ToggleButton increaseSenstiveTb;//alert sensitive
    TextView nameConnectedTv;//name of alert equipment

    TextView bandnameConnectedTv;//name of smart band

    Button captureBtn;//capture image
    /**
     * Each of these buttons sends one MConfig command through sendCmdInt; see the matching cases
     * in onClick.
     */
    Button getNextImageBtn;
    Button getLastImageBtn;

    Button captureBtn2;
    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Override Function:onCreateView
     * Function: inflate layout and show saved switch settings
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);


        autoConnBandTb=view.findViewById(R.id.connectBand_switch);
        speedDetectTb=view.findViewById(R.id.speeddetect_switch);
        increaseSenstiveTb=view.findViewById(R.id.increaseSenstive_switch);
        // The arrow icon and the name label open the same chooser, so both ids share one case in
        // onClick.
        view.findViewById(R.id.arrow_icon).setOnClickListener(this);

        nameConnectedTv=view.findViewById(R.id.name_connected);
        nameConnectedTv.setOnClickListener(this);


        view.findViewById(R.id.bandarrow_icon).setOnClickListener(this);
        bandnameConnectedTv=view.findViewById(R.id.bandname_connected);
        bandnameConnectedTv.setOnClickListener(this);


        captureBtn=view.findViewById(R.id.captureimage_btn);
        captureBtn.setOnClickListener(this);

        getNextImageBtn=view.findViewById(R.id.getnextimage_btn);
        getNextImageBtn.setOnClickListener(this);
        getLastImageBtn=view.findViewById(R.id.getlastimage_btn);
        getLastImageBtn.setOnClickListener(this);

        captureBtn2=view.findViewById(R.id.captureimage_btn2);
        captureBtn2.setOnClickListener(this);


        // The toggles use click listeners rather than checked-change listeners, so setting them
        // from preferences below neither writes back nor sends commands.
        autoConnBandTb.setOnClickListener(this);
        speedDetectTb.setOnClickListener(this);
        increaseSenstiveTb.setOnClickListener(this);

        //read setting
        SharePreferenceUtil sp= BaseApplication.getSharePreferenceUtil();
        // These three keys are the same ones onClick writes, so each toggle shows the last value
        // the user chose.
        boolean alert2Band=sp.getBoolean("ALERT2BAND");
        boolean speedDetect=sp.getBoolean("OpenAlertUnderStatic");
        boolean increaseSenstive=sp.getBoolean("INCREASESENSTIVE");
        // Each if/else only copies the stored flag onto its toggle, the same as calling setChecked
        // with the flag.
        if(alert2Band){
            autoConnBandTb.setChecked(true);
        }else {
            autoConnBandTb.setChecked(false);
        }
        if(speedDetect){
            speedDetectTb.setChecked(true);
        }else{
            speedDetectTb.setChecked(false);
        }
        if(increaseSenstive){
            increaseSenstiveTb.setChecked(true);
        }else{
            increaseSenstiveTb.setChecked(false);
        }
        return view;
    }


    @Override
    public void onClick(View v) {
        //setting tag
        SharePreferenceUtil sp= BaseApplication.getSharePreferenceUtil();
        // By the time a ToggleButton's click listener runs it has already flipped, so isChecked()
        // gives the new state the user just chose.
        switch (v.getId()) {
            case R.id.captureimage_btn:
                sendCmdInt(MConfig.CMDINT_SEND_CAPTURE_IMG);
                break;

            case R.id.getnextimage_btn:
                sendCmdInt(MConfig.CMDINT_SEND_GETNEXT_IMG);
                break;
            case R.id.getlastimage_btn:
                sendCmdInt(MConfig.CMDINT_SEND_GETLAST_IMG);
                break;
            case R.id.captureimage_btn2:
                sendCmdInt(MConfig.CMDINT_SEND_CAPTURE_IMG2);
                break;
            case R.id.connectBand_switch:
                if(autoConnBandTb.isChecked()){
                    sp.putBoolean("ALERT2BAND",true);
                }else {
                    sp.putBoolean("ALERT2BAND",false);
                }
                break;
            case R.id.speeddetect_switch:
                // Speed detect is the only toggle that also tells the service: on sends
                // CMDINT_SEND_ALERT_OPEN_WAYS, off sends CMDINT_SEND_ALERT_ACCORDINTTO_GPS, each
                // after the flag is saved.
                if(speedDetectTb.isChecked()){
                    sp.putBoolean("OpenAlertUnderStatic",true);
                    sendCmdInt(MConfig.CMDINT_SEND_ALERT_OPEN_WAYS);
                }else{
                    sp.putBoolean("OpenAlertUnderStatic",false);
                    sendCmdInt(MConfig.CMDINT_SEND_ALERT_ACCORDINTTO_GPS);
                }
                break;
            case R.id.increaseSenstive_switch:
                if(increaseSenstiveTb.isChecked()){
                    sp.putBoolean("INCREASESENSTIVE",true);
                }else{
                    sp.putBoolean("INCREASESENSTIVE",false);
                }
                break;
            // Both ids fall into one case, so tapping the label or the arrow opens
            // ChooseDeviceActivity with request code 1.
            case R.id.name_connected:case R.id.arrow_icon:
                Intent intent=new Intent();
                intent.setClass(getActivity(), ChooseDeviceActivity.class);
                Bundle bundle=new Bundle();
                bundle.putString("uid","settting_action");//tag for chooseDevice
                intent.putExtras(bundle);
                // Started for a result so that onActivityResult runs when the chooser closes.
                startActivityForResult(intent,GET_CODE_CHOOSEDEVICE);
                break;
            case R.id.bandname_connected:case R.id.bandarrow_icon:
                Intent chooseBandIntent=new Intent();
                chooseBandIntent.setClass(getActivity(), ChooseBandActivity.class);
                Bundle chooseBandbundle=new Bundle();
                chooseBandbundle.putString("uid","settting_action");//tag for choosebandActivity
                chooseBandIntent.putExtras(chooseBandbundle);
                startActivityForResult(chooseBandIntent,GET_CODE_CHOOSEBAND);
                break;
        }
    }

    /**
     * send cmdint to service
     * @param cmdint
     */
    private void sendCmdInt(int cmdint){
        // Each call builds a new start request carrying one int under the key CMDINT for the
        // service to read from its extras; getActivity() must be non-null, so this works only
        // while the fragment is attached.
        Intent intent =new Intent(getActivity(), DrivermateService.class);
        Bundle bundle=new Bundle();
        bundle.putInt("CMDINT",cmdint);
        intent.putExtras(bundle);
        getActivity().startService(intent);
    }

    /**
     * receive message from startActivityForResult
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are not read: whatever the chooser stored under DEFAULTDEVICE is
        // shown, whichever way the chooser was closed.
        if(requestCode==GET_CODE_CHOOSEDEVICE){//set nameConnected;
            String nameconnected=BaseApplication.getSharePreferenceUtil().getString("DEFAULTDEVICE");
            // A null or empty name leaves the label text as it was.
            if(nameconnected!=null && !nameconnected.equals((""))){
                nameConnectedTv.setText(nameconnected);
            }

        }else if(requestCode==GET_CODE_CHOOSEBAND){//set bandnameConnected;
            // Same rule for the band, with the name read from DEFAULTBAND.
            String bandnameconnected=BaseApplication.getSharePreferenceUtil().getString("DEFAULTBAND");
            if(bandnameconnected!=null && !bandnameconnected.equals((""))){
                bandnameConnectedTv.setText(bandnameconnected);
            }
        }
    }

    private void isdebugMode(View view){
        view.findViewById(R.id.ver_lin2).setVisibility(View.GONE);
        view.findViewById(R.id.ver_lin3).setVisibility(View.GONE);
        view.findViewById(R.id.ver_lin4).setVisibility(View.GONE);
        view.findViewById(R.id.ver_lin5).setVisibility(View.GONE);
        view.findViewById(R.id.speeddetect_rel).setVisibility(View.GONE);

        view.findViewById(R.id.captureimage_rel).setVisibility(View.GONE);
        view.findViewById(R.id.captureimage_rel2).setVisibility(View.GONE);
    }
}
