/*
 * Provides the driver alert settings screen: alarm mode, a low-speed checkbox stored as gpsalarm,
 * vibration, sensitivity and sound level. A click stores the choice in the app's shared
 * preferences and, for every setting except vibration, forwards a command to DrivermateService by
 * starting it with an intent whose CMDINT extra names the action. refreshStatus rebuilds all
 * controls from the stored values. It runs on resume and whenever a preference other than the
 * face-position keys changes, so the screen follows writes made elsewhere. The fragment starts and
 * binds the service when its view is created, hands the service the host MainActivity, and unbinds
 * in onDestroyView.
 */
package com.dortavan.drivermate;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dortavan.drivermate.base.BaseApplication;
import com.dortavan.drivermate.base.NewSettingUIUpdate;
import com.dortavan.drivermate.base.SharePreferenceUtil;
import com.dortavan.drivermate.ble.DrivermateService;

public class NewSettingsFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener {


    /**
     * Both callbacks check the component class name, so only a DrivermateService binding is
     * handled. On connect, the binder is unwrapped into the static drivermateService and the
     * service is given the host activity; the cast throws ClassCastException if the host is not a
     * MainActivity. On disconnect, the service's activity reference is cleared.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (className.getClassName().equals(DrivermateService.class.getName())) {
                drivermateService = ((DrivermateService.LocalBinder) service).getService();

                drivermateService.setMainActivity((MainActivity) getActivity());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (className.getClassName().equals(DrivermateService.class.getName())) {
                drivermateService.setMainActivity(null);
            }
        }

    };
    View view;
    RadioGroup alarmtype;
    RadioGroup sensitivitytype;
    RadioGroup vibratetype;
    RadioGroup soundtype;
    NewSettingUIUpdate uiupdate;
    /**
     * Static, so a service reference set by one instance of this fragment is still seen by the
     * next.
     */
    private static DrivermateService drivermateService;


    CheckBox lowspeednoalarm;

    RadioButton lowspeedalarm;
    RadioButton noalarm;
    RadioButton novibrate;
    RadioButton vibratealways;
    RadioButton sensitivity1;
    RadioButton sensitivity2;
    RadioButton sensitivity3;

    RadioButton sound1, sound2, sound3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_newsetttings, container, false);


        alarmtype = view.findViewById(R.id.alarmtype);
        // Tags 0, 1 and 2 label the alarm, vibration and sensitivity groups; the sound group gets
        // no tag.
        alarmtype.setTag(0);
        vibratetype = view.findViewById(R.id.vibratetype);
        vibratetype.setTag(1);
        sensitivitytype = view.findViewById(R.id.sensitivitytype);
        sensitivitytype.setTag(2);

        lowspeednoalarm = view.findViewById(R.id.lowspeednoalarm);
        lowspeedalarm = view.findViewById(R.id.lowspeedalarm);
        noalarm = view.findViewById(R.id.noalarm);

        novibrate = view.findViewById(R.id.novibrate);
        vibratealways = view.findViewById(R.id.vibratealways);

        sensitivity1 = view.findViewById(R.id.sensitivity1);
        sensitivity2 = view.findViewById(R.id.sensitivity2);
        sensitivity3 = view.findViewById(R.id.sensitivity3);

        soundtype=view.findViewById(R.id.soundtype);

        sound1 = view.findViewById(R.id.sound1);
        sound2=view.findViewById(R.id.sound2);
        sound3=view.findViewById(R.id.sound3);


        // All eleven controls route to the single onClick, which switches on the view id.
        lowspeednoalarm.setOnClickListener(this);

        lowspeedalarm.setOnClickListener(this);
        noalarm.setOnClickListener(this);

        novibrate.setOnClickListener(this);
        vibratealways.setOnClickListener(this);


        sensitivity1.setOnClickListener(this);
        sensitivity2.setOnClickListener(this);
        sensitivity3.setOnClickListener(this);

        sound1.setOnClickListener(this);
        sound2.setOnClickListener(this);
        sound3.setOnClickListener(this);


        // The controls show the stored values only once onResume calls refreshStatus.
        initDriverMateService();
        return view;
    }

    /**
     * Each group is cleared first, then the button matching the stored index is checked. An index
     * outside the handled values leaves its group with nothing checked; for example, alarmtype 2
     * matches neither branch. Sensitivity and sound are read through getIntWithDefaultOne, while
     * alarm and vibration use getInt.
     */
    private void refreshStatus() {
        SharePreferenceUtil sp = BaseApplication.getSharePreferenceUtil();

        int alarmtypeInt = sp.getInt("alarmtype");
        int vibratetypeInt = sp.getInt("vibratetype");
        int sensitivitytypeInt = sp.getIntWithDefaultOne("sensitivitytype");

        int soundtypeInt = sp.getIntWithDefaultOne("soundtype");

        boolean gpsalarm = sp.getBoolean("gpsalarm");
        alarmtype.clearCheck();
        vibratetype.clearCheck();
        sensitivitytype.clearCheck();

        soundtype.clearCheck();

        // alarmtype 1 selects lowspeedalarm and 0 selects noalarm, the same values onClick writes.
        if (alarmtypeInt == 1) {
            ((RadioButton) view.findViewById(R.id.lowspeedalarm)).setChecked(true);
            ((RadioButton) view.findViewById(R.id.noalarm)).setChecked(false);
        } else if (alarmtypeInt == 0) {
            ((RadioButton) view.findViewById(R.id.lowspeedalarm)).setChecked(false);
            ((RadioButton) view.findViewById(R.id.noalarm)).setChecked(true);
        }

        if (gpsalarm) {
            ((CheckBox) view.findViewById(R.id.lowspeednoalarm)).setChecked(true);
        } else {
            ((CheckBox) view.findViewById(R.id.lowspeednoalarm)).setChecked(false);

        }

        // The low-speed checkbox is disabled while alarmtype is 0, matching what the noalarm click
        // does. Its checked state still follows gpsalarm.
        if (alarmtypeInt == 0) {
            ((CheckBox) view.findViewById(R.id.lowspeednoalarm)).setEnabled(false);
        } else {
            ((CheckBox) view.findViewById(R.id.lowspeednoalarm)).setEnabled(true);
        }

        // The order is reversed here: vibratetype 0 is vibratealways and 1 is novibrate.
        if (vibratetypeInt == 0) {
            ((RadioButton) view.findViewById(R.id.vibratealways)).setChecked(true);
            ((RadioButton) view.findViewById(R.id.novibrate)).setChecked(false);
        } else if (vibratetypeInt == 1) {
            ((RadioButton) view.findViewById(R.id.vibratealways)).setChecked(false);
            ((RadioButton) view.findViewById(R.id.novibrate)).setChecked(true);
        }

        // A stored index of 0 to 2 selects sensitivity1 to sensitivity3. onClick sends the index
        // plus one, so index 1 corresponds to $setsense:2#.
        if (sensitivitytypeInt == 0) {
            ((RadioButton) view.findViewById(R.id.sensitivity1)).setChecked(true);
            ((RadioButton) view.findViewById(R.id.sensitivity2)).setChecked(false);
            ((RadioButton) view.findViewById(R.id.sensitivity3)).setChecked(false);
        } else if (sensitivitytypeInt == 1) {
            ((RadioButton) view.findViewById(R.id.sensitivity1)).setChecked(false);
            ((RadioButton) view.findViewById(R.id.sensitivity2)).setChecked(true);
            ((RadioButton) view.findViewById(R.id.sensitivity3)).setChecked(false);

        } else if (sensitivitytypeInt == 2) {
            ((RadioButton) view.findViewById(R.id.sensitivity1)).setChecked(false);
            ((RadioButton) view.findViewById(R.id.sensitivity2)).setChecked(false);
            ((RadioButton) view.findViewById(R.id.sensitivity3)).setChecked(true);

        }

        if (soundtypeInt == 0) {
            ((RadioButton) view.findViewById(R.id.sound1)).setChecked(true);
            ((RadioButton) view.findViewById(R.id.sound2)).setChecked(false);
            ((RadioButton) view.findViewById(R.id.sound3)).setChecked(false);
        } else if (soundtypeInt == 1) {
            ((RadioButton) view.findViewById(R.id.sound1)).setChecked(false);
            ((RadioButton) view.findViewById(R.id.sound2)).setChecked(true);
            ((RadioButton) view.findViewById(R.id.sound3)).setChecked(false);

        } else if (soundtypeInt == 2) {
            ((RadioButton) view.findViewById(R.id.sound1)).setChecked(false);
            ((RadioButton) view.findViewById(R.id.sound2)).setChecked(false);
            ((RadioButton) view.findViewById(R.id.sound3)).setChecked(true);

        }


    }

    /**
     * Each send builds a fresh Intent: the CMDINT extra selects the action and cmdStr carries the
     * text, such as $setvol:2#. startService hands it to the running service, or starts one if
     * none is running.
     */
    private void sendCmdStr(String cmdStr) {
        //向服务发送消息
        Intent it = new Intent(getActivity(), DrivermateService.class);

        Bundle bundle = new Bundle();

        bundle.putInt("CMDINT", MConfig.CMDINT_SEND_CMDSTR);
        bundle.putString("cmdStr", cmdStr);

        it.putExtras(bundle);
        getActivity().startService(it);
    }

    /**
     * Uses the same intent route as sendCmdStr, but CMDINT selects the speed-based alert and the
     * gpsalarm extra carries the checkbox state.
     */
    private void sendAlertAccordingToSpeed(boolean on) {
        //向服务发送消息
        Intent it = new Intent(getActivity(), DrivermateService.class);

        Bundle bundle = new Bundle();

        bundle.putInt("CMDINT", MConfig.CMDINT_SEND_ALERT_ACCORDINTTO_GPS);

        bundle.putBoolean("gpsalarm", on);

        it.putExtras(bundle);
        getActivity().startService(it);
    }

    /**
     * Only the CMDINT value is sent, with no other extras; sendAlertOpenAlways differs only in
     * that value.
     */
    private void sendAlertClosedAlways() {
        //向服务发送消息
        Intent it = new Intent(getActivity(), DrivermateService.class);

        Bundle bundle = new Bundle();

        bundle.putInt("CMDINT", MConfig.CMDINT_SEND_ALERT_CLOSE_AWAYS);

        it.putExtras(bundle);
        getActivity().startService(it);
    }

    private void sendAlertOpenAlways() {
        //向服务发送消息
        Intent it = new Intent(getActivity(), DrivermateService.class);

        Bundle bundle = new Bundle();

        bundle.putInt("CMDINT", MConfig.CMDINT_SEND_ALERT_OPEN_WAYS);

        it.putExtras(bundle);
        getActivity().startService(it);
    }

    /**
     * Each radio case acts only when its button is now checked. A click on an already selected
     * button therefore still rewrites the preference and resends its command.
     */
    @Override
    public void onClick(View v) {
        SharedPreferences sharedPreferences = BaseApplication.getSharePreferenceUtil().getSharedPreferences();//获取SharedPreferences对象
        // The listener is detached for the whole switch and re-attached at the end. As a result,
        // writes below that notify listeners synchronously do not re-run refreshStatus in the
        // middle of the click.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

        SharePreferenceUtil sp = BaseApplication.getSharePreferenceUtil();
        switch (v.getId()) {


            //gps
            case R.id.lowspeedalarm:
                RadioButton radioButton = (RadioButton) v;
                if (radioButton.isChecked()) {
                    // Stores 1, sends the open-always command and enables the gpsalarm checkbox,
                    // the same state refreshStatus derives from alarmtype 1.
                    sp.putInt("alarmtype", 1);
                    sendAlertOpenAlways();
                    ((CheckBox) view.findViewById(R.id.lowspeednoalarm)).setEnabled(true);
                }

                break;


            case R.id.noalarm:
                radioButton = (RadioButton) v;
                if (radioButton.isChecked()) {
                    sp.putInt("alarmtype", 0);
                    sendAlertClosedAlways();
                    ((CheckBox) view.findViewById(R.id.lowspeednoalarm)).setEnabled(false);

                }

                break;


            case R.id.lowspeednoalarm:
                // The checkbox has already toggled when onClick runs, so isChecked gives the new
                // state; both states are stored and sent.
                CheckBox checkbox = (CheckBox) v;
                if (checkbox.isChecked()) {
                    sp.putBoolean("gpsalarm", true);
                    sendAlertAccordingToSpeed(true);

                } else {
                    sp.putBoolean("gpsalarm", false);
                    sendAlertAccordingToSpeed(false);
                }
                break;


            //vibrate
            case R.id.vibratealways:

                // Vibration choices are only stored; no command goes to the service.
                radioButton = (RadioButton) v;
                if (radioButton.isChecked()) {
                    sp.putInt("vibratetype", 0);

                }
                break;


            case R.id.novibrate:
                radioButton = (RadioButton) v;
                if (radioButton.isChecked()) {
                    sp.putInt("vibratetype", 1);

                }
                break;


            case R.id.sound1:
                radioButton = (RadioButton) v;
                if (radioButton.isChecked()) {
                    // Sound index 0 to 2 is stored and sent as level 1 to 3; here, soundtype 0
                    // goes out as $setvol:1#.
                    sp.putInt("soundtype", 0);
                    sendCmdStr("$setvol:1#");

                }
                break;


            case R.id.sound2:
                radioButton = (RadioButton) v;
                if (radioButton.isChecked()) {
                    sp.putInt("soundtype", 1);
                    sendCmdStr("$setvol:2#");

                }
                break;



            case R.id.sound3:
                radioButton = (RadioButton) v;
                if (radioButton.isChecked()) {
                    sp.putInt("soundtype", 2);
                    sendCmdStr("$setvol:3#");

                }
                break;


            //sensitivity
            case R.id.sensitivity1:
                // Follows the same pattern as sound: stored index 0 to 2, command argument 1 to 3.
                radioButton = (RadioButton) v;
                if (radioButton.isChecked()) {
                    sp.putInt("sensitivitytype", 0);
                    sendCmdStr("$setsense:1#");

                }
                break;


            case R.id.sensitivity2:

                radioButton = (RadioButton) v;
                if (radioButton.isChecked()) {
                    sp.putInt("sensitivitytype", 1);
                    sendCmdStr("$setsense:2#");

                }
                break;


            case R.id.sensitivity3:

                radioButton = (RadioButton) v;
                if (radioButton.isChecked()) {
                    sp.putInt("sensitivitytype", 2);

                    sendCmdStr("$setsense:3#");
                }
                break;

        }

        // Re-attached even when the id matched no case, so the listener stays registered while the
        // fragment is resumed.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

    }


    /**
     * bindService with flags 0 does not create the service, so startService runs first to make
     * sure there is one for the bind to reach.
     */
    private void initDriverMateService() {
        Intent intent = new Intent(getActivity(), DrivermateService.class);
        getActivity().startService(intent);
        getActivity().bindService(intent, mServiceConnection,
                0);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the bindService made in onCreateView.
        getActivity().unbindService(mServiceConnection);
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = BaseApplication.getSharePreferenceUtil().getSharedPreferences();//获取SharedPreferences对象
        // Registering here and removing in onPause keeps preference callbacks to the resumed
        // state. refreshStatus then catches up on anything written while paused.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        refreshStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = BaseApplication.getSharePreferenceUtil().getSharedPreferences();//获取SharedPreferences对象
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Skips a null key and the face-position keys that RealtimePositionFragment reads, because
        // none of them affects this screen's controls.
        if (key != null && !key.equals("x1") && !key.equals("x2") && !key.equals("y1") && !key.equals("y2") && !key.equals("realtimefaceposition"))
            refreshStatus();
    }
}
