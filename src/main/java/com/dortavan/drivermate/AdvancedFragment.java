/*
 * Lets the user pick a wheel side and a device position with radio buttons. The choice is stored
 * in shared preferences, a matching picture is shown and a position command goes to the device
 * service. onCreateView finds the views, makes this fragment their click handler, then starts and
 * binds the service. onResume registers the preference listener and redraws from stored values
 * through refreshStatus. A tap goes through onClick, which writes the preference keys, maps
 * wheeltype and positiontype to one of five picture indexes and sends a command with sendCmdStr.
 */
package com.dortavan.drivermate;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dortavan.drivermate.base.AdvancedUIUpdate;
import com.dortavan.drivermate.base.BaseApplication;
import com.dortavan.drivermate.base.SharePreferenceUtil;
import com.dortavan.drivermate.ble.DrivermateService;

/**
 * Advanced settings
 */
public class AdvancedFragment extends Fragment implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Static, so every instance of this class shares it. It is set when the bind completes and is
	 * given the hosting MainActivity.
	 */
	private static DrivermateService drivermateService;

	View view;
	RadioGroup wheelType;
	RadioGroup positionType;
	RadioButton lefthandWheel;
	public RadioButton getLefthandWheel() {
		return lefthandWheel;
	}
	public RadioButton getRighthandWheel() {
		return righthandWheel;
	}
	public RadioButton getMirrorPosition() {
		return mirrorPosition;
	}

	public RadioButton getWheelPosition() {
		return wheelPosition;
	}
	public RadioButton getFrontSurface() {
		return frontSurface;
	}
	public ImageView getPositionShow() {
		return positionShow;
	}

	RadioButton righthandWheel;
	RadioButton mirrorPosition;
	RadioButton wheelPosition;  //wheel position
	RadioButton frontSurface;
	ImageView positionShow;

	/**
	 * Both callbacks act only for the main service, recognised by its class name.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			if (className.getClassName().equals(DrivermateService.class.getName())) {
				drivermateService = ((DrivermateService.LocalBinder) service).getService();
				drivermateService.setMainActivity((MainActivity)getActivity());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className){
			if (className.getClassName().equals(DrivermateService.class.getName())) {
				// Clears the activity reference given on connect when the connection to the
				// service is lost.
				drivermateService.setMainActivity(null);
			}
		}
	};
	AdvancedUIUpdate uiupdate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_advanced, container,false);

		lefthandWheel = view.findViewById(R.id.lefthand);
		righthandWheel= view.findViewById(R.id.righthand);

		mirrorPosition= view.findViewById(R.id.mirror);
		wheelPosition= view.findViewById(R.id.wheel);
		frontSurface= view.findViewById(R.id.front);

		lefthandWheel.setOnClickListener(this);
		righthandWheel.setOnClickListener(this);
		mirrorPosition.setOnClickListener(this);
		wheelPosition.setOnClickListener(this);
		frontSurface.setOnClickListener(this);

		positionShow = view.findViewById(R.id.position_show);

		wheelType = view.findViewById(R.id.wheeltype);
		wheelType.setTag(0);
		positionType = view.findViewById(R.id.pisitiontype);
        positionType.setTag(1);

		initDriverMateService();
		return view;
	}


	/**
	 * Rebuilds the radio checks and the picture from stored preferences without sending any
	 * command, so it is fit to run on resume and on outside changes. A true "wheeltype" means
	 * left-hand, and a "positiontype" of 0, 1 or 2 selects mirror, wheel or front. These map to
	 * picture indexes 0 to 4. For example, right-hand with front (false, 2) gives 3 and the
	 * front_left drawable, while wheel gives 4 on either side.
	 */
	private void refreshStatus() {
		SharePreferenceUtil sp = BaseApplication.getSharePreferenceUtil();
		boolean wheeltype = sp.getBooleanWithDefaultTrue("wheeltype");
		int positionTypeInt = sp.getInt("positiontype");

		// Stays 0 when positiontype holds any other value, so the position_left picture is shown
		// in that case.
		int postion =0;


		// Clearing both groups first drops any check left over from a tap before the stored state
		// is applied below.
		wheelType.clearCheck();
		positionType.clearCheck();

		if (wheeltype) {
			((RadioButton)view.findViewById(R.id.lefthand)).setChecked(true);
			((RadioButton)view.findViewById(R.id.righthand)).setChecked(false);
			if (positionTypeInt ==0) {
				((RadioButton)view.findViewById(R.id.wheel)).setChecked(false);
				((RadioButton)view.findViewById(R.id.mirror)).setChecked(true);
				((RadioButton)view.findViewById(R.id.front)).setChecked(false);
				postion = 0;
			}else if (positionTypeInt ==1) {
				((RadioButton)view.findViewById(R.id.wheel)).setChecked(true);
				((RadioButton)view.findViewById(R.id.mirror)).setChecked(false);
				((RadioButton)view.findViewById(R.id.front)).setChecked(false);
				postion = 4;
			}
			if (positionTypeInt ==2) {
				((RadioButton)view.findViewById(R.id.wheel)).setChecked(false);
				((RadioButton)view.findViewById(R.id.mirror)).setChecked(false);
				((RadioButton)view.findViewById(R.id.front)).setChecked(true);
				postion = 1;
			}
		}else {
			((RadioButton)view.findViewById(R.id.lefthand)).setChecked(false);
			((RadioButton)view.findViewById(R.id.righthand)).setChecked(true);
			if (positionTypeInt ==0) {
				((RadioButton)view.findViewById(R.id.wheel)).setChecked(false);
				((RadioButton)view.findViewById(R.id.mirror)).setChecked(true);
				((RadioButton)view.findViewById(R.id.front)).setChecked(false);
				postion = 2;
			}else if (positionTypeInt ==1) {
				((RadioButton)view.findViewById(R.id.wheel)).setChecked(true);
				((RadioButton)view.findViewById(R.id.mirror)).setChecked(false);
				((RadioButton)view.findViewById(R.id.front)).setChecked(false);
				postion = 4;
			}
			if (positionTypeInt ==2) {
				((RadioButton)view.findViewById(R.id.wheel)).setChecked(false);
				((RadioButton)view.findViewById(R.id.mirror)).setChecked(false);
				((RadioButton)view.findViewById(R.id.front)).setChecked(true);
				postion = 3;
			}
		}

		// Uses the same index-to-drawable table as onClick, which also sends a command for the
		// index.
		if (postion==0) {
			positionShow.setImageDrawable(getResources().getDrawable(R.drawable.position_left));
		}else if (postion==1) {
			positionShow.setImageDrawable(getResources().getDrawable(R.drawable.front_right));
		}else if (postion==2) {
			positionShow.setImageDrawable(getResources().getDrawable(R.drawable.position_right));
		}else if (postion==3) {
			positionShow.setImageDrawable(getResources().getDrawable(R.drawable.front_left));
		}else if (postion==4) {
			positionShow.setImageDrawable(getResources().getDrawable(R.drawable.position_wheel));
		}
	}


	/**
	 * Sends a raw command string to the device through the service.
	 *
	 * @param cmdStr command to send
	 */
	private void sendCmdStr(String cmdStr) {
		// The command travels as intent extras: CMDINT picks the operation and cmdStr holds the
		// text. startService delivers it whether or not the service is already running.
		Intent drivermateServiceIntent = new Intent(getActivity(), DrivermateService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("CMDINT", MConfig.CMDINT_SEND_CMDSTR);
		bundle.putString("cmdStr", cmdStr);
		drivermateServiceIntent.putExtras(bundle);       
		getActivity().startService(drivermateServiceIntent);
	}


	/**
	 * Handles taps on the five radio buttons. Any view whose id is not realtimeposition is cast to
	 * RadioButton.
	 */
	public void onClick(View v) {

		RadioButton t = null;

		// The listener is removed before the writes below and added back after them, so this
		// fragment's callback is not registered while they happen.
		BaseApplication.getSharePreferenceUtil().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

		if (v.getId()!=R.id.realtimeposition)
			t = (RadioButton) v;
		SharePreferenceUtil sp = BaseApplication.getSharePreferenceUtil();
		switch (v.getId()) {
		case R.id.lefthand:
			// Unchecking the left-hand button stores right-hand. The right-hand case below mirrors
			// this.
			if (t.isChecked()) sp.putBoolean("wheeltype", true);
			else sp.putBoolean("wheeltype", false);
			break;
		case R.id.righthand:
			if (t.isChecked()) sp.putBoolean("wheeltype", false);
			else sp.putBoolean("wheeltype", true);
			break;
		case R.id.mirror:
			// A position key is written only for a checked button; an unchecked tap leaves the
			// stored position as it was.
			if (t.isChecked()) sp.putInt("positiontype", 0);
			break;
		case R.id.front:
			if (t.isChecked()) sp.putInt("positiontype", 2);
			break;
		case R.id.wheel:
			if (t.isChecked()) sp.putInt("positiontype", 1);
			break;
		default:
			break;
		}


		BaseApplication.getSharePreferenceUtil().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);


		// Reads back the stored values rather than the tapped button, so the picture and command
		// follow the saved state even when the tap wrote nothing.
		boolean wheeltype = sp.getBooleanWithDefaultTrue("wheeltype");
		int positionTypeInt = sp.getInt("positiontype");

		int postion =0;

		if (wheeltype) {
			if (positionTypeInt ==0) {
				postion = 0;
			}else if (positionTypeInt ==1) {
				postion = 4;
			}
			if (positionTypeInt ==2) {
				postion = 1;
			}
		}else {
			if (positionTypeInt ==0) {
				postion = 2;
			}else if (positionTypeInt ==1) {
				postion = 4;
			}
			if (positionTypeInt ==2) {
				postion = 3;
			}
		}

		if (postion==0) {
			positionShow.setImageDrawable(getResources().getDrawable(R.drawable.position_left));
			// Each of the five indexes sends its own fixed command string through the service. For
			// example, index 0 and index 2 send different strings although both are mirror
			// positions.
			sendCmdStr("$setpos:0,255,1#");
		}else if (postion==1) {
			positionShow.setImageDrawable(getResources().getDrawable(R.drawable.front_right));
			sendCmdStr("$setpos:2,1,1#");
		}else if (postion==2) {
			positionShow.setImageDrawable(getResources().getDrawable(R.drawable.position_right));
			sendCmdStr("$setpos:0,255,0#");
		}else if (postion==3) {
			positionShow.setImageDrawable(getResources().getDrawable(R.drawable.front_left));
			sendCmdStr("$setpos:2,1,0#");
		}else if (postion==4) {
			positionShow.setImageDrawable(getResources().getDrawable(R.drawable.position_wheel));
			sendCmdStr("$setpos:1,1,255#");
		}

	}

	/**
	 * Unregisters any earlier receiver before registering a new one, so at most one
	 * AdvancedUIUpdate from this fragment is registered.
	 */
	private void registerReceiver2UIUpdate( DrivermateService drivermateService,Intent drivermateServiceIntent) {
		if (uiupdate==null){
			registerReceiver(drivermateService, drivermateServiceIntent);
		}else{
			getActivity().unregisterReceiver(uiupdate);
			registerReceiver(drivermateService, drivermateServiceIntent);
		}
	}

	private void registerReceiver( DrivermateService bluetoothLeService,
			Intent drivermateServiceIntent) {
		// The receiver is given this fragment, the service and its intent, and it listens only for
		// the advancedui_update action.
		uiupdate = new AdvancedUIUpdate(this);
		uiupdate.setDrivermateServiceIntent(drivermateServiceIntent);
		uiupdate.setDrivermateService(bluetoothLeService);

		IntentFilter filter = new IntentFilter();
		filter.addAction("advancedui_update");
		getActivity().registerReceiver(uiupdate, filter);
	}

	/**
	 * bindService with flags 0 does not create the service, so the binding depends on the
	 * startService call just before it.
	 */
	private void initDriverMateService() {
		Intent drivermateServiceIntent = new Intent(getActivity(), DrivermateService.class);
		getActivity().startService(drivermateServiceIntent);
		getActivity().bindService(drivermateServiceIntent, mServiceConnection,0);     
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the bind made in onCreateView.
		getActivity().unbindService(mServiceConnection);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The preference listener is active only between onResume and onPause. refreshStatus then
		// catches up on any changes made while the fragment was paused.
		BaseApplication.getSharePreferenceUtil().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		refreshStatus();
	}

	@Override
	public void onPause() {
		super.onPause();
		BaseApplication.getSharePreferenceUtil().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Any non-null key other than the five listed coordinate and face keys redraws the screen;
		// those five are skipped.
		if (key!=null){
			if (!key.equals("x1")
					&& !key.equals("x2")
					&& !key.equals("y1")
					&& !key.equals("y2")
					&& !key.equals("realtimefaceposition")
					
					) refreshStatus();
		}
	}

}
