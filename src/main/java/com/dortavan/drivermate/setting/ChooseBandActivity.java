/*
 * Screen that lists bands reported through DrivermateBandService, lets the user choose a default
 * band and toggles automatic connection. onCreate wires the views, restores the ALERT2BAND switch
 * from shared preferences, then starts and binds the service; once bound, the service is handed
 * this activity and a scan is requested. bandNameList is public and refreshList reads its last
 * entry, so a name must be appended before each refreshList call. Each command reaches the service
 * as a startService intent with a CMDINT extra, and the chosen band is saved under DEFAULTBAND.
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
import com.dortavan.drivermate.ble.DrivermateBandService;
import com.github.rahatarmanahmed.cpv.CircularProgressView;

import java.util.ArrayList;
import java.util.List;

public class ChooseBandActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	DeviceListAdapter listAdapter;
	ListView listView;
	/**
	 * Shared by reference with the adapter, so names appended here appear after refreshList
	 * without calling setList again.
	 */
	public List<String> bandNameList = new ArrayList<String>();
	ToggleButton autoConnBandTb;
	// tag 1 while scanning, 0 when idle
	private CircularProgressView loadingBar = null;
	int loadingbarTag = 0;
	/**
	 * Static, so it outlives any one instance of this screen; onDestroy detaches the activity from
	 * the service but leaves this field set.
	 */
	private static DrivermateBandService drivermateBandService;
	ChooseBandActivity chooseBandActivity;

	public void refreshList() {
		listAdapter.notifyDataSetChanged();
		String defaultDeviceName = BaseApplication.getSharePreferenceUtil()
				.getString("DEFAULTBAND");
		// Reads the last entry, so at least one name must be in the list; only that newest row is
		// checked against the saved default.
		String deviceName = bandNameList.get(bandNameList.size() - 1);
		if (deviceName.equals(defaultDeviceName)) {
			listView.setItemChecked(bandNameList.size() - 1, true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.band_setting_activity);
		chooseBandActivity = this;
		autoConnBandTb = findViewById(R.id.connectBand_switch);
		listView = findViewById(R.id.list_view);
		listAdapter = new DeviceListAdapter(this);
		listAdapter.setList(bandNameList);
		listView.setAdapter(listAdapter);
		findViewById(R.id.back_btn).setOnClickListener(this);
		loadingBar = findViewById(R.id.refreshbtn);
		// Starts at 1 because binding triggers a scan, so the first tap on the spinner stops
		// scanning rather than starting a second scan.
		loadingBar.setTag(1);
		loadingBar.setColor(Color.BLUE);
		loadingBar.setOnClickListener(this);
		autoConnBandTb.setOnClickListener(this);

		boolean autoConn = BaseApplication.getSharePreferenceUtil()
				.getBoolean("ALERT2BAND");
		bandNameList.clear();
		if (autoConn) {
			autoConnBandTb.setChecked(true);
		} else {
			autoConnBandTb.setChecked(false);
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
			// Tag 0 starts a scan; any other value stops the running one.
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
		case R.id.connectBand_switch: {
			// The switch has already changed when the click arrives, so isChecked gives the new
			// state; the preference is saved before the service is asked to connect or disconnect.
			if (autoConnBandTb.isChecked()) {
				sp.putBoolean("ALERT2BAND", true);
				connectBlueToothService();
			} else {
				sp.putBoolean("ALERT2BAND", false);
				disconnectBlueToothService();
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
		stopLoadDeviceListBlueToothService();
		// Unbinding calls no onServiceDisconnected, so the service lets go of this activity here.
		if (drivermateBandService != null)
			drivermateBandService.setChooseBandActivity(null);
		unbindService(mServiceConnection);
	}
	private void initService(){
		Intent intent = new Intent(this, DrivermateBandService.class);
		// The service is started first because bindService with flags 0 does not create it;
		// started this way, it keeps running after this screen unbinds.
		startService(intent);
		bindService(intent, mServiceConnection, 0);
	}
	private void loadDeviceListBlueToothService() {
		Intent intent = new Intent(this, DrivermateBandService.class);
		Bundle bundle = new Bundle();
		// The four command senders differ only in this CMDINT value.
		bundle.putInt("CMDINT", MConfig.CMDINT_LIST_BAND);
		intent.putExtras(bundle);
		startService(intent);
	}

	private void stopLoadDeviceListBlueToothService() {
		Intent intent = new Intent(this, DrivermateBandService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("CMDINT", MConfig.CMDINT_STOP_LIST_BAND);
		intent.putExtras(bundle);
		startService(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String deviceNameUsed = bandNameList.get(position);
		view.findViewById(R.id.checked_icon).setVisibility(View.VISIBLE);
		// Redraws the rows, so the icon leaves the band chosen before.
		listAdapter.notifyDataSetChanged();
		SharePreferenceUtil sp = BaseApplication.getSharePreferenceUtil();
		sp.putString("DEFAULTBAND", deviceNameUsed);
		// The default is stored before connecting, so it is already saved when the connect command
		// is sent.
		boolean autoConnBand = sp.getBoolean("ALERT2BAND");
		if (autoConnBand) {
			connectBlueToothService();
		}
	}

	private void connectBlueToothService() {
		Intent intent = new Intent(this, DrivermateBandService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("CMDINT", MConfig.CMDINT_CONN_BAND);
		intent.putExtras(bundle);
		startService(intent);
	}

	private void disconnectBlueToothService() {
		Intent intent = new Intent(this, DrivermateBandService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("CMDINT", MConfig.CMDINT_DISCONN_BAND);
		intent.putExtras(bundle);
		startService(intent);
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
			// The cast holds only while the binder is the service's LocalBinder, which requires
			// the service to run in this process.
			drivermateBandService = ((DrivermateBandService.LocalBinder) service)
					.getService();
			drivermateBandService.setChooseBandActivity(chooseBandActivity);
			// The scan is requested only after the service has been given this activity.
			loadDeviceListBlueToothService();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			drivermateBandService.setChooseBandActivity(null);
		}
	};

}
