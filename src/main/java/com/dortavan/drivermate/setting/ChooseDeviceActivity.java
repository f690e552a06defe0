/*
 * Screen that lists devices reported through DrivermateService, lets the user choose a default
 * device and sets the AUTOCONN preference. Startup mirrors the band screen: the views are wired,
 * the switch is restored, the service is started and bound, and on connection the service gets
 * this activity and a scan begins. Unlike the band screen, the switch only stores the preference;
 * a connection is requested only when a device is tapped while AUTOCONN is on. deviceNameList is
 * public and refreshList reads its last entry, so a name must be appended before each refreshList
 * call.
 */
package com.dortavan.drivermate.setting;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.dortavan.drivermate.MConfig;
import com.dortavan.drivermate.R;
import com.dortavan.drivermate.base.BaseApplication;
import com.dortavan.drivermate.base.SharePreferenceUtil;
import com.dortavan.drivermate.ble.DrivermateService;
import com.github.rahatarmanahmed.cpv.CircularProgressView;

import java.util.ArrayList;
import java.util.List;

public class ChooseDeviceActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	DeviceListAdapter listAdapter;
	ListView listView;
	public List<String> deviceNameList = new ArrayList<String>();
	ToggleButton autoConnTb;
	// tag 1 while scanning, 0 when idle
	private CircularProgressView loadingBar = null;
	int loadingbarTag = 0;
	/**
	 * Static, so the reference survives across instances of this screen and is still set after
	 * onDestroy.
	 */
	private static DrivermateService drivermateService;
	ChooseDeviceActivity chooseDeviceActivity;

	public void refreshList() {
		listAdapter.notifyDataSetChanged();
		String defaultDeviceName = BaseApplication.getSharePreferenceUtil()
				.getString("DEFAULTDEVICE");
		// Only the newest entry is matched against DEFAULTDEVICE, so the list must be non-empty
		// when this runs.
		String deviceName = deviceNameList.get(deviceNameList.size() - 1);
		if (deviceName.equals(defaultDeviceName)) {
			listView.setItemChecked(deviceNameList.size() - 1, true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_setting_activity);
		chooseDeviceActivity = this;
		autoConnTb = findViewById(R.id.connect_switch);
		listView = findViewById(R.id.list_view);
		listAdapter = new DeviceListAdapter(this);
		listAdapter.setList(deviceNameList);
		listView.setAdapter(listAdapter);
		findViewById(R.id.back_btn).setOnClickListener(this);
		loadingBar = findViewById(R.id.refreshbtn);
		// Tag 1 matches the scan that binding triggers, so the first spinner tap stops that scan.
		loadingBar.setTag(1);
		loadingBar.setColor(Color.BLUE);
		loadingBar.setOnClickListener(this);
		autoConnTb.setOnClickListener(this);

		boolean autoConn = BaseApplication.getSharePreferenceUtil()
				.getBoolean("AUTOCONN");
		deviceNameList.clear();
		if (autoConn) {
			autoConnTb.setChecked(true);
		} else {
			autoConnTb.setChecked(false);
		}
		listView.setOnItemClickListener(this);
		initService();
	}

	public void startLoading() {
		loadingBar.setIndeterminate(true);
		loadingBar.setProgress(0);
		loadingBar.startAnimation();
		loadingBar.setTag(1);
	}

	public void stopLoading() {
		loadingBar.setIndeterminate(false);
		loadingBar.setProgress(100);
		loadingBar.setTag(0);
	}

	@Override
	public void onClick(View view) {
		SharePreferenceUtil sp = BaseApplication.getSharePreferenceUtil();
		switch (view.getId()) {
		case R.id.back_btn: {
			this.setResult(Activity.RESULT_OK, new Intent()
					.setAction("settting_action"));
			finish();
			break;
		}
		case R.id.refreshbtn: {
			// The tag is the only record of scan state: 0 starts a scan, and anything else stops
			// it.
			int loading = (Integer) loadingBar.getTag();
			if (loading == 0) {
				startLoading();
				loadDeviceListBlueToothService();
			} else {
				stopLoading();
				stopLoadDeviceListBlueToothService();
			}
			break;
		}
		case R.id.connect_switch: {
			if (autoConnTb.isChecked()) {
				// Changing the switch never connects or disconnects by itself; it only affects the
				// next device tap.
				sp.putBoolean("AUTOCONN", true);
			} else {
				sp.putBoolean("AUTOCONN", false);
			}
			break;
		}
		default:
			break;
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sent unconditionally, even if no scan was started.
		stopLoadDeviceListBlueToothService();
		// Unbinding calls no onServiceDisconnected, so the service lets go of this activity here.
		if (drivermateService != null)
			drivermateService.setChooseDeviceActivity(null);
		unbindService(mServiceConnection);
	}
	private void initService(){
		Intent intent = new Intent(this, DrivermateService.class);
		// Started before binding because flags 0 will not create the service, and a started
		// service keeps running after unbinding.
		startService(intent);
		bindService(intent, mServiceConnection, 0);
	}
	private void loadDeviceListBlueToothService() {
		Intent intent = new Intent(this, DrivermateService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("CMDINT", MConfig.CMDINT_LIST_DEVICE);
		intent.putExtras(bundle);
		startService(intent);
	}

	private void stopLoadDeviceListBlueToothService() {
		Intent intent = new Intent(this, DrivermateService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("CMDINT", MConfig.CMDINT_STOP_LIST_DEVICE);
		intent.putExtras(bundle);
		startService(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String deviceNameUsed = deviceNameList.get(position);
		// The icon is shown on the tapped row at once; notifyDataSetChanged then redraws every row
		// from the list view's checked state.
		view.findViewById(R.id.checked_icon).setVisibility(View.VISIBLE);
		// Redraws the rows, so the icon leaves the device chosen before.
		listAdapter.notifyDataSetChanged();
		SharePreferenceUtil sp = BaseApplication.getSharePreferenceUtil();
		sp.putString("DEFAULTDEVICE", deviceNameUsed);
		boolean autoConn = sp.getBoolean("AUTOCONN");
		if (autoConn) {
			// Both commands are sent in this order, disconnect then connect, after DEFAULTDEVICE
			// has been updated.
			disconnectBlueToothService();
			connectBlueToothService();
		}
	}

	private void connectBlueToothService() {
		Intent intent = new Intent(this, DrivermateService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("CMDINT", MConfig.CMDINT_CONN);
		intent.putExtras(bundle);
		startService(intent);
	}

	private void disconnectBlueToothService() {
		Intent intent = new Intent(this, DrivermateService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("CMDINT", MConfig.CMDINT_DISCONN);
		intent.putExtras(bundle);
		startService(intent);
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
			// The cast assumes the binder is the service's LocalBinder, which holds only when the
			// service runs in this process.
			drivermateService = ((DrivermateService.LocalBinder) service)
					.getService();
			drivermateService.setChooseDeviceActivity(chooseDeviceActivity);
			loadDeviceListBlueToothService();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// The null check keeps this callback from failing if the static field was never set.
			if (drivermateService != null) {
				drivermateService.setChooseDeviceActivity(null);
			}
		}
	};

}
