/*
 * Runs the device home screen. It starts and binds both the main device service and the band
 * service through one ServiceConnection, and switches a single button between search and
 * disconnect. Connection commands go to the services as CMDINT intent extras through startService.
 * Before the first connect, a remote JSON check must report the device as available, and the
 * result is kept in the available field. Status updates from the main service arrive through a
 * DeviceHomeUIUpdate receiver that is registered each time that service binds.
 */
package com.dortavan.drivermate;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dortavan.drivermate.base.BaseApplication;
import com.dortavan.drivermate.base.DeviceHomeUIUpdate;
import com.dortavan.drivermate.base.SharePreferenceUtil;
import com.dortavan.drivermate.ble.DrivermateBandService;
import com.dortavan.drivermate.ble.DrivermateService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Device Home
 */
public class DeviceHomeFragment extends Fragment {

	Intent drivermateServiceIntent;
	private static DrivermateService drivermateService;
	private  static DrivermateBandService drivermateBandService;

	private Button searchBtn;
	public ImageView statusimage;
	public ImageView bandstatusimage;

	private TextView statustext;
	private Button msg_text;

	public Button getSearchBtn() {
		return searchBtn;
	}


	public ImageView getStatusimage() {
		return statusimage;
	}

	public TextView getStatustext() {
		return statustext;
	}

	public Button getMsgText() {
		return msg_text;
	}

	/**
	 * One connection object serves both services. A class name other than the main service's is
	 * treated as the band service.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			SharePreferenceUtil sp = BaseApplication.getSharePreferenceUtil();
			if (className.getClassName().equals(DrivermateService.class.getName())) {
				drivermateService = ((DrivermateService.LocalBinder) service).getService();
				drivermateService.setMainActivity((MainActivity)getActivity());
				// The band service may have been bound first; it is handed on here then.
				if (drivermateBandService != null)
					drivermateService.setDrivermateBandService(drivermateBandService);
				Intent drivermateServiceIntent = new Intent(getActivity(), DrivermateService.class);
				registerReceiver2UIUpdate(drivermateService, drivermateServiceIntent);


				// Auto-connect runs only when AUTOCONN is set and the service reports that it is
				// not connected.
				boolean autoConn = sp.getBoolean("AUTOCONN");

				if (autoConn && !drivermateService.connected ){
					connectBlueToothService();
				}

			}else{
				drivermateBandService = ((DrivermateBandService.LocalBinder) service).getService();
				// The main service may not be bound yet; its connection hands the band on then.
				if (drivermateService != null)
					drivermateService.setDrivermateBandService(drivermateBandService);
				drivermateBandService.setMainActivity((MainActivity)getActivity());

				// The band connects only when ALERT2BAND is set, the main service is bound and
				// connected, and the band is neither scanning nor connected. In every other case
				// the band status image is set to offline.
				boolean autoConn = sp.getBoolean("ALERT2BAND");
				if (autoConn && drivermateService != null && drivermateService.connected && !drivermateBandService.scanning 
						&& !drivermateBandService.connected){
					connectBlueToothBandService();
					bandstatusimage.setImageResource(R.drawable.online);
				}else{
					bandstatusimage.setImageResource(R.drawable.offline);

				}

			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className){
			if (className.getClassName().equals(DrivermateService.class.getName())) {
				// Only the main service's activity reference is cleared; a band disconnect changes
				// nothing here.
				drivermateService.setMainActivity(null);
			}
		}
	};
	DeviceHomeUIUpdate uiupdate;

	//true once the remote check has reported the device as available
	boolean available=false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_device_home, container,
				false);

		searchBtn = view.findViewById(R.id.searchbtn);
		statusimage = view.findViewById(R.id.statusimage);

		bandstatusimage = view.findViewById(R.id.bandstatus_iv);


		statustext = view.findViewById(R.id.statustext);
		msg_text = view.findViewById(R.id.msg_text);

		final CheckBox cb = view.findViewById(R.id.bandcheck);
		cb.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SharePreferenceUtil sp = BaseApplication.getSharePreferenceUtil();
				// A checked box stores vibratetype 0; an unchecked box stores 1.
				if (cb.isChecked()) 
					sp.putInt("vibratetype", 0);
				else
					sp.putInt("vibratetype", 1);
			}

		});
		

		initDriverMateService();
		initDriverMateBandService();

		// Relies on the static reference left by an earlier instance. Before any bind it is null,
		// so the disconnected state is shown. When it reports connected, the service is bound
		// again here and the connected layout is shown at once.
		if (drivermateService!=null && drivermateService.connected ) {

			Intent drivermateServiceIntent= new Intent(getActivity(), DrivermateService.class);
			getActivity().bindService(drivermateServiceIntent, mServiceConnection,0);

			atConnectedStatus();
		}else{
			atDisconnectedStatus();
		}


		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinding calls no onServiceDisconnected, so the receiver registered there goes here.
		if (uiupdate != null)
			getActivity().unregisterReceiver(uiupdate);
		uiupdate = null;
		getActivity().unbindService(mServiceConnection);
	}



	/**
	 * Each of the three status methods replaces the button's click listener, so the button's
	 * action follows whichever status was set last.
	 */
	void atDisconnectedStatus(){
		statusimage.setBackgroundResource(R.drawable.product);
		statustext.setText(R.string.pleasesearchdevice);

		searchBtn.setText(R.string.searchdevice);
		msg_text.setVisibility(View.INVISIBLE);

		searchBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				statustext.setText(R.string.searchdevice);
				connectBlueToothService();
				Toast.makeText(getActivity(), "Start searching device ! ",Toast.LENGTH_SHORT).show();
			}

		});
	}


	void atConnectedStatus(){
		statusimage.setBackgroundResource(R.drawable.product);

		// The status text is left as it was. Only the button changes to disconnect, and the
		// message button becomes visible.
		searchBtn.setText(R.string.disconnectdevice);

		msg_text.setVisibility(View.VISIBLE);

		searchBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				disconnectBlueToothService();
			}
		});
	}



	void atFailureConnectStatus(){
		searchBtn.setText(R.string.searchdevice);
		statusimage.setBackgroundResource(R.drawable.product);
		statustext.setText(R.string.failedtoconnectdevice);
		msg_text.setVisibility(View.INVISIBLE);
		searchBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				statustext.setText(R.string.searchdevice);
				connectBlueToothService();
			}
		});
	}


	/**
	 * Once the remote check has reported the device available, later calls connect at once. Until
	 * then each call fetches the config, and only parseJsonData can start the connection. A failed
	 * request is ignored, so nothing starts.
	 */
	private void connectBlueToothService(){
		if (available){
			startServices();
		}else{
			// ask the remote config whether the device may be used before connecting
			String url = "http://config.example:8080/drivermate.json";
			StringRequest stringRequest = new StringRequest(url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							parseJsonData(response);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {

						}
					});

			// A new request queue is created for every check.
			RequestQueue rQueue = Volley.newRequestQueue(getActivity());
			rQueue.add(stringRequest);
		}
	}

	/**
	 * Sends CMDINT_CONN to the main service; startService creates the service if needed and
	 * delivers the command.
	 */
	void startServices(){
		Intent drivermateServiceIntent = new Intent(getActivity(), DrivermateService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("CMDINT", MConfig.CMDINT_CONN);
		drivermateServiceIntent.putExtras(bundle);       
		getActivity().startService(drivermateServiceIntent);

	};

	/**
	 * For example, {"available":1} starts the services and sets available to true, while
	 * {"available":0} sets it to false and connects nothing. A missing key or unreadable text
	 * throws JSONException, which is only printed, so available keeps its value and no connection
	 * starts.
	 */
	void parseJsonData(String response){
		try {
			JSONObject jsonobject = new JSONObject(response);
			int av = jsonobject.getInt("available");

			if (av==1){
				startServices();
				available=true;
			}else{
				available=false;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Uses the same command pattern as startServices, but sends CMDINT_CONN_BAND to the band
	 * service.
	 */
	private void connectBlueToothBandService(){

		Intent drivermateServiceIntent = new Intent(getActivity(), DrivermateBandService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("CMDINT", MConfig.CMDINT_CONN_BAND);
		drivermateServiceIntent.putExtras(bundle);       
		getActivity().startService(drivermateServiceIntent);
	}


	/**
	 * Disconnecting goes through the same startService path, with CMDINT_DISCONN as the command.
	 */
	private void disconnectBlueToothService(){
		Intent drivermateServiceIntent = new Intent(getActivity(), DrivermateService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("CMDINT", MConfig.CMDINT_DISCONN);
		drivermateServiceIntent.putExtras(bundle);       
		getActivity().startService(drivermateServiceIntent);
	}


	/**
	 * Called on every bind of the main service. Any earlier receiver is unregistered first, so
	 * only one stays registered.
	 */
	private void registerReceiver2UIUpdate( DrivermateService bluetoothLeService,Intent drivermateServiceIntent) {
		if (uiupdate==null){
			registerReceiver(bluetoothLeService, drivermateServiceIntent);
		}else{
			getActivity().unregisterReceiver(uiupdate);
			registerReceiver(bluetoothLeService, drivermateServiceIntent);
		}
	}

	private void registerReceiver( DrivermateService bluetoothLeService,
			Intent drivermateServiceIntent) {
		// The receiver listens for action_update and is given this fragment, the service and its
		// intent.
		uiupdate = new DeviceHomeUIUpdate(this);
		uiupdate.setDrivermateServiceIntent(drivermateServiceIntent);
		uiupdate.setDrivermateService(bluetoothLeService);

		IntentFilter filter = new IntentFilter();
		filter.addAction("action_update");
		getActivity().registerReceiver(uiupdate, filter);
	}

	private void initDriverMateService() {
		Intent drivermateServiceIntent = new Intent(getActivity(), DrivermateService.class);
		getActivity().startService(drivermateServiceIntent);
		getActivity().bindService(drivermateServiceIntent, mServiceConnection,0);     
	}

	/**
	 * Binds with the same connection as the main service, so onServiceConnected tells the two
	 * apart by class name.
	 */
	private void initDriverMateBandService() {
		Intent drivermateBandServiceIntent = new Intent(getActivity(), DrivermateBandService.class);
		getActivity().startService(drivermateBandServiceIntent);
		getActivity().bindService(drivermateBandServiceIntent, mServiceConnection,0);
	}

}
