/*
 * Runs as a started and bound Android service that finds a BLE device named Drivermate (some scans
 * also take LanQianTech), connects through a BluetoothIO and reacts to its notifications. Scans
 * come in a connect kind, which takes the first matching device, and a list kind, which feeds the
 * open ChooseDeviceActivity. Both kinds pick the old or the Lollipop scanner API by SDK level and
 * share the scanning, deviceSearched and callback fields that stop() depends on. Once connected,
 * monitorDataReported decodes notifications by their first byte: alerts drive band vibration and
 * email or SMS notices, reports go to the database, image packets are put together into a file,
 * and settings replies are copied into shared preferences. The version, position, sensitivity and
 * alarm replies each send the next query. Commands arrive as CMDINT intents in onStartCommand or
 * as direct calls through LocalBinder, and GPS updates switch the device alarm on and off by
 * speed.
 */
package com.dortavan.drivermate.ble;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.creativityapps.gmailbackgroundlibrary.BackgroundMail;
import com.dortavan.drivermate.MConfig;
import com.dortavan.drivermate.MainActivity;
import com.dortavan.drivermate.R;
import com.dortavan.drivermate.RealtimePositionFragment;
import com.dortavan.drivermate.base.BaseApplication;
import com.dortavan.drivermate.base.SharePreferenceUtil;
import com.dortavan.drivermate.ble.listeners.NotifyListener;
import com.dortavan.drivermate.ble.model.BatteryInfo;
import com.dortavan.drivermate.ble.model.LedColor;
import com.dortavan.drivermate.ble.model.Profile;
import com.dortavan.drivermate.ble.model.Protocol;
import com.dortavan.drivermate.ble.model.VibrationMode;
import com.dortavan.drivermate.db.DBHelper;
import com.dortavan.drivermate.gps.interfaces.Constants;
import com.dortavan.drivermate.gps.interfaces.GPSCallback;
import com.dortavan.drivermate.gps.managers.GPSManager;
import com.dortavan.drivermate.model.DriveDataReported;
import com.dortavan.drivermate.model.SharingItem;
import com.dortavan.drivermate.setting.ChooseDeviceActivity;
import com.dortavan.drivermate.utils.ByteUtil;
import com.dortavan.drivermate.utils.Constant;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 保持手机端与设备的连接。
 * 涉及到蓝牙扫描的相关功能，在该类里实现。
 */
public class DrivermateService extends Service implements GPSCallback {
    /**
     * Set by setChooseDeviceActivity; while it is non-null, list-scan results are added to its
     * deviceNameList, and connect falls back to it for the context, broadcasts and toasts when
     * mainActivity is null.
     */
    private ChooseDeviceActivity chooseDeviceActivity;
    /**
     * Main receiver of action_update broadcasts and the Toast host for scan hints; connect and the
     * disconnect listeners prefer it over chooseDeviceActivity as context.
     */
    private MainActivity mainActivity;
    /**
     * True from a successful connect until disconnect or a drop. Command writes in sendCmd and the
     * alarm methods do nothing while it is false, and startConnect and the connect scans ignore
     * new devices while it is true.
     */
    public boolean connected = false;

    private static final String TAG = "DrivermateService";

    /**
     * Milliseconds that scanAndConnect waits before stopping with a hardwarenotfound toast when no
     * device was taken.
     */
    private static final long SCAN_PERIOD = 5 * 1000;
    /**
     * Milliseconds a list scan runs before scanAndGetList's timer stops it.
     */
    private static final long SCANLIST_PERIOD = 30 * 1000;
    /**
     * uuid16 expands "fff0" into 0000fff0-0000-1000-8000-00805F9B34FB; the scan filters use
     * Profile.UUID_SERVICE_DRIVERMATE instead.
     */
    private final UUID serviceUUID = uuid16("fff0");

    /**
     * GATT link wrapper. reInitialize releases and replaces it before each connect scan and
     * onDestroy releases it, so every method here reads the field afresh rather than keeping a
     * copy.
     */
    private BluetoothIO io;
    /**
     * Guards initialize so io and the Handler are built once, until reInitialize clears it.
     */
    public boolean initialized;
    /**
     * Built lazily by startGPSLocationIfNeed and reused across starts; onDestroy stops and drops
     * it.
     */
    private GPSManager gpsManager = null;
    private BluetoothDevice firstBluetoothDevice;
    /**
     * Whether the device alarm is taken to be on. It starts true and only the success callbacks of
     * the four alarm writes change it; onGPSUpdate and startVibration read it.
     */
    private boolean alerting = true;
    /**
     * Shared counter: scan hits and connect failures raise it, and a successful connect or write
     * resets it. The alarm-write retries compare it with 4 and sendCmd with 10, so counts from one
     * path shorten the retries of another.
     */
    private int retrytimes = 0;
    /**
     * Devices from the latest list scan keyed "name-address"; the same key is stored as
     * DEFAULTDEVICE and looked up by the connect-to-device command.
     */
    private Map<String, BluetoothDevice> deviceMap = new HashMap<String, BluetoothDevice>();
    private int deviceIndex = 0;
    private List<String> deviceNameList = new ArrayList<String>();
    /**
     * True between starting a scan and stop(). stop only touches the scanner while it is set, and
     * the list-scan timer reads it to decide whether to dismiss the loading view.
     */
    private boolean scanning = false;
    /**
     * Set once a connect scan has taken a device or failed, so later results of that scan are
     * ignored and the 5 s check stays silent.
     */
    private boolean deviceSearched = false;

    /**
     * The Context last picked from mainActivity or chooseDeviceActivity, used for the connect
     * call, broadcasts and the database in report handling.
     */
    private Context context;
    /**
     * Set by disconnect and the disconnect command; the normal disconnect listener reads it to
     * skip reconnecting and to drop the band, and connect clears it.
     */
    private boolean manualDisconn = false;
    private int retryconntimes = 10;
    /**
     * Failure count for updateWarning2Server; a successful post resets it.
     */
    int saveWarningtimes = 0;
    /**
     * Second BLE service. This one starts its connection after ours connects, forwards vibration
     * to it, and disconnects it on a manual or re-conn drop.
     */
    private DrivermateBandService drivermateBandService;
    boolean uploadStarted = false;
    private boolean showLoading = false;
    /**
     * Failure count shared by sendEmail and sendSMS; each resends only while it stays below 3.
     */
    int sendtimes = 0;
    /**
     * Re-query budget shared by the position, sensitivity, alarm and volume handlers: together
     * they resend at most 5 queries for replies that match none of the known strings.
     */
    int retriveTimes = 0;
    /**
     * Created in initialize on the calling thread's Looper, which is the main thread via onCreate;
     * onStartCommand uses it for the delayed GPS handover.
     */
    Handler hander;
    /**
     * Alert counter for notices: six counted alerts with at least one sharing contact send email
     * or SMS and reset it to 0.
     */
    int warningtimes = 0;
    /**
     * Cleared on each successful connect; the version reply sets it, and status code 9 asks for
     * the version only while it is false.
     */
    boolean versionGotten = false;
    boolean senseGotten = false;

    public void setChooseDeviceActivity(ChooseDeviceActivity chooseDeviceActivity) {
        this.chooseDeviceActivity = chooseDeviceActivity;
    }

    public void setRealtimePositionFragment(RealtimePositionFragment realtimePositionFragment) {
        this.realtimePositionFragment = realtimePositionFragment;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setDrivermateBandService(DrivermateBandService drivermateBandService) {
        this.drivermateBandService = drivermateBandService;
    }

    /**
     * Repeat calls do nothing until reInitialize resets initialized. The new Handler binds to the
     * calling thread's Looper, so the first call must come from a thread that has one.
     */
    public void initialize() {
        if (!initialized) {
            io = new BluetoothIO();
            initialized = true;
            hander = new Handler();
        }
    }

    /**
     * Drops the old link and builds a fresh BluetoothIO. The connect scans call it so that a new
     * connection never uses a released io, and the list scans skip it while connected.
     */
    public void reInitialize() {
        if (io != null)
            io.release();
        io = null;
        initialized = false;
        initialize();
    }

    /**
     * Does nothing when not connected. connected is cleared here at once, before the link reports
     * the drop, and manualDisconn makes the disconnect listener leave the link down.
     */
    public void disconnect() {
        if (connected) {
            manualDisconn = true;
            io.disconnect();
            connected = false;
        }

    }

    /**
     * Connect scan for SDK 18 to 20 using startLeScan. A result must pass isTargetBleServer and is
     * taken only while nothing has been taken yet and no link is up. The first one whose name is
     * Drivermate, in any case, stops the scan, is connected and gets the normal disconnect
     * listener.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void startScanConnectJellybean() {
        // Device scan callback.
        reInitialize();
        leScanCallback = new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi,
                                 final byte[] scanRecord) {

                // Dynamic filter function.
                if (!deviceSearched && !connected && isTargetBleServer(device, scanRecord)) {
                    // Counted for every result passing the filter, whether or not its name
                    // matches.
                    retrytimes++;
                    Log.d(TAG, "找到附近的蓝牙设备: name:" + device.getName() + ",uuid:" + device.getUuids() + ",add:"
                            + device.getAddress() + ",type:" + device.getType() + ",bondState:"
                            + device.getBondState() + ",rssi:" + rssi);

                    if (device.getName() != null && device.getName().equalsIgnoreCase("Drivermate")) {
                        // Stopping first clears scanning and the callback field, and the adapter
                        // stops delivering results from this scan.
                        stop();
                        connect(device);

                        setNormalDisconnectedListener(device);
                        deviceSearched = true;
                    }

                }
            }
        };
        // Reset after the callback is built but before the scan starts, so the first result sees
        // deviceSearched false.
        deviceSearched = false;
        scanning = true;
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        deviceIndex = 0;
        if (ba != null) {
            if (ba.isDiscovering()) {
                ba.cancelDiscovery();
            }
            ba.startLeScan(leScanCallback);
        } else {
            // scanning is already true here, so a later stop() still runs its branch, which checks
            // the adapter for null.
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    String resStr = getResources().getString(R.string.pleaseturnonbluetooth);
                    Toast.makeText(mainActivity, resStr, Toast.LENGTH_SHORT)
                            .show();
                }
            });


        }
    }

    /**
     * Connect scan for SDK 21 and up, using BluetoothLeScanner in low-latency mode with a filter
     * on device name and the Profile service UUID. The first acceptable result stops the scan,
     * gets the normal disconnect listener and is connected. A scan failure also ends the attempt
     * and broadcasts scanfailuretatus to the main activity.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startScanConnectLollipop() {
        // Device scan callback.
        reInitialize();
        scanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {

            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (!deviceSearched && !connected) {
                    BluetoothDevice device = result.getDevice();
                    Log.d(TAG, "找到附近的蓝牙设备: name:" + device.getName() + ",uuid:" + device.getUuids() + ",add:"
                            + device.getAddress() + ",type:" + device.getType() + ",bondState:"
                            + device.getBondState() + ",rssi:" + result.getRssi());

                    // Counted for every result seen while still searching, matched or not.
                    retrytimes++;

                    if (device.getName() != null && (device.getName().equalsIgnoreCase("Drivermate") || device.getName().equalsIgnoreCase("LanQianTech"))) {
                        stop();
                        setNormalDisconnectedListener(device);
                        connect(device);
                        deviceSearched = true;
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.d(TAG, "errorCode" + errorCode);
                stop();
                // Marking the attempt done keeps the 5 s check from also showing hardwarenotfound.
                deviceSearched = true;
                if (mainActivity != null) {
                    Intent intent = new Intent("action_update");
                    intent.putExtra("status", Constant.scanfailuretatus);
                    mainActivity.sendBroadcast(intent);
                }
            }
        };

        // One filter, so the scanner reports only devices whose name is exactly "Drivermate" and
        // that advertise the service UUID.
        List<ScanFilter> scanFilters = Arrays.asList(new ScanFilter.Builder()
                .setDeviceName("Drivermate")
                .setServiceUuid(
                        new ParcelUuid(Profile.UUID_SERVICE_DRIVERMATE)).build()

        );
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(
                ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // getBluetoothLeScanner returns null while Bluetooth is off, which leads to the toast
        // branch below.
        BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter
                .getDefaultAdapter().getBluetoothLeScanner();
        scanning = true;
        deviceSearched = false;
        deviceIndex = 0;
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.startScan(scanFilters, scanSettings, scanCallback);
        } else {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    String resStr = getResources().getString(R.string.pleaseturnonbluetooth);
                    Toast.makeText(mainActivity, resStr, Toast.LENGTH_SHORT)
                            .show();
                }
            });

        }


    }

    /**
     * List scan for SDK 18 to 20: every Drivermate or LanQianTech device is put into deviceMap and
     * the chooser's list, and the chooser is refreshed on its UI thread; nothing is connected
     * here.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void startScanAndGetListJellybean() {
        // Device scan callback. A connected io is kept: the list scan does not use it, and the
        // link stays up until the user picks another device.
        if (!connected)
            reInitialize();
        leScanCallback = new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi,
                                 final byte[] scanRecord) {

                // Dynamic filter function.
                if (isTargetBleServer(device, scanRecord)) {
                    Log.d(TAG, "找到附近的蓝牙设备: name:" + device.getName() + ",uuid:" + device.getUuids() + ",add:"
                            + device.getAddress() + ",type:" + device.getType() + ",bondState:"
                            + device.getBondState() + ",rssi:" + rssi);
                    String item = device.getName() + "-" + device.getAddress();
                    // Keys are "name-address", so a device is listed once. deviceMap uses the same
                    // key, and onStartCommand case 9 connects from it. Results arriving after the
                    // chooser has closed are dropped.
                    if (chooseDeviceActivity != null && !chooseDeviceActivity.deviceNameList.contains(item)) {
                        if (device.getName() != null && (device.getName().equalsIgnoreCase("Drivermate") || device.getName().equalsIgnoreCase("LanQianTech"))) {
                            deviceMap.put(item, device);
                            chooseDeviceActivity.deviceNameList.add(item);

                            chooseDeviceActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    chooseDeviceActivity.refreshList();
                                }
                            });
                        }
                    }
                }
            }
        };
        // deviceNameList here is the service's own list; the chooser keeps a separate list that
        // this does not clear.
        deviceMap.clear();
        deviceNameList.clear();
        scanning = true;
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        if (ba != null) {
            ba.startLeScan(leScanCallback);
        } else {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    String resStr = getResources().getString(R.string.pleaseturnonbluetooth);
                    Toast.makeText(mainActivity, resStr, Toast.LENGTH_SHORT)
                            .show();
                }
            });

        }
    }

    /**
     * List scan for SDK 21 and up: the scanner filters only on the service UUID, then names
     * Drivermate or LanQianTech are kept, deduplicated against the chooser's list. A scan failure
     * stops the scan and toasts scandevicefailed on the chooser.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startScanAndGetListLollipop() {

        // Device scan callback. A connected io is kept, as in the Jellybean variant.
        if (!connected)
            reInitialize();
        scanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {

            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                Log.d(TAG, "找到附近的蓝牙设备: name:" + device.getName() + ",uuid:" + device.getUuids() + ",add:"
                        + device.getAddress() + ",type:" + device.getType() + ",bondState:"
                        + device.getBondState() + ",rssi:" + result.getRssi());
                String item = device.getName() + "-" + device.getAddress();
                // A later advertisement from the same device builds the same "name-address" key
                // and is skipped, so each device shows once.
                if (chooseDeviceActivity != null && !chooseDeviceActivity.deviceNameList.contains(item)) {
                    if (device.getName() != null && (device.getName().equalsIgnoreCase("Drivermate") || device.getName().equalsIgnoreCase("LanQianTech"))) {
                        deviceMap.put(item, device);
                        chooseDeviceActivity.deviceNameList.add(item);

                        chooseDeviceActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                chooseDeviceActivity.refreshList();
                            }
                        });
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.d(TAG, "errorCode" + errorCode);
                stop();
                chooseDeviceActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        String resStr = getResources().getString(R.string.scandevicefailed);
                        Toast.makeText(chooseDeviceActivity,
                                resStr, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };

        List<ScanFilter> scanFilters = Arrays.asList(new ScanFilter.Builder()
                .setServiceUuid(
                        new ParcelUuid(Profile.UUID_SERVICE_DRIVERMATE)).build()
        );
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(
                ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter
                .getDefaultAdapter().getBluetoothLeScanner();
        deviceMap.clear();
        deviceNameList.clear();
        scanning = true;
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.startScan(scanFilters, scanSettings, scanCallback);
        } else {
            chooseDeviceActivity.runOnUiThread(new Runnable() {
                public void run() {
                    String resStr = getResources().getString(R.string.pleaseturnonbluetooth);
                    Toast.makeText(chooseDeviceActivity,
                            resStr, Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanCallback scanCallback;

    /**
     * Stops the scan by its callback and clears the field; when the scanner is unavailable, as
     * with Bluetooth off, only the field is cleared.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopScanLollipop() {
        BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter
                .getDefaultAdapter().getBluetoothLeScanner();
        if (bluetoothLeScanner != null)
            bluetoothLeScanner.stopScan(scanCallback);

        scanCallback = null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    synchronized public void stop() {
        if (scanning) {
            if (Build.VERSION.SDK_INT >= 21) {
                stopScanLollipop();
            } else {
                BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
                if (ba != null) {
                    ba.stopLeScan(leScanCallback);
                }
                leScanCallback = null;
            }
            scanning = false;
        }
    }

    /**
     * Stops any running scan, arms a 5 s check, then starts the connect scan for this SDK. The
     * check runs even if another scan has started by then and only asks whether any device was
     * taken. new Handler() binds to the caller's Looper, so this must be called on a thread that
     * has one.
     */
    synchronized public void scanAndConnect() {
        if (scanning)
            stop();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!deviceSearched) {
                    stop();
                    String resStr = getResources().getString(R.string.hardwarenotfound);
                    Toast.makeText(mainActivity, resStr, Toast.LENGTH_SHORT)
                            .show();
                }

            }
        }, SCAN_PERIOD);
        if (Build.VERSION.SDK_INT >= 21) {
            startScanConnectLollipop();
        } else {
            startScanConnectJellybean();
        }

    }

    synchronized public void scanAndGetList() {
        // Like scanAndConnect, a running scan is stopped first, so its callback is not lost. The
        // list scan stops after 30 s. The loading indicator is dismissed only if the scan was
        // still running and a chooser is open.
        if (scanning)
            stop();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (scanning && chooseDeviceActivity != null)
                    chooseDeviceActivity.stopLoading();
                stop();
            }
        }, SCANLIST_PERIOD);
        if (Build.VERSION.SDK_INT >= 21) {
            startScanAndGetListLollipop();
        } else {
            startScanAndGetListJellybean();
        }
    }

    /**
     * The only guard is connected; a scan already running is stopped and restarted by
     * scanAndConnect.
     */
    public void startConnect() {
        if (!connected) {
            scanAndConnect();
        }
    }

    /**
     * 16-bit UUID for characteristics and services
     */
    public static UUID uuid16(String uuid) {
        // For example "fff0" gives 0000fff0-0000-1000-8000-00805F9B34FB: the Bluetooth base UUID
        // with the 16-bit value put into its first group.
        return UUID.fromString("0000" + uuid + "-0000-1000-8000-00805F9B34FB");
    }

    /**
     * Dynamic filter for scaning ble device, BLE Server should redefine it
     * according to it's advertisement.
     */
    protected boolean isTargetBleServer(BluetoothDevice device, byte[] scanRecord) {
        // Accepts every device here, so the Jellybean scans rest on the name test alone; a
        // subclass can override it. The Lollipop scans do not call it.
        return true;
    }

    /**
     * Attempts to connect the BLE server with a simple callback.
     */
    public void connect(BluetoothDevice device) {
        // A new connection is wanted, so a drop of it reconnects again after a manual disconnect.
        manualDisconn = false;
        // On success the link is marked up, notifications are subscribed through
        // monitorDataReported, the band is started if the ALERT2BAND preference is on and the band
        // is idle, and the UI is told. On failure a failure broadcast goes out and startConnect
        // runs a new scan.
        if (mainActivity != null)
            context = mainActivity;
        else
            context = chooseDeviceActivity;
        io.connect(context, device, new ActionCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.d(TAG, "连接成功!!!");
                connected = true;
                SharePreferenceUtil sharePreferenceUtil = BaseApplication.getSharePreferenceUtil();
                boolean autoConnBand = sharePreferenceUtil.getBoolean(
                        "ALERT2BAND");
                // The listener is installed on each new connection, since reInitialize has
                // replaced io and any earlier registration with it.
                monitorDataReported();
                if (drivermateBandService != null && autoConnBand && !drivermateBandService.connected && !drivermateBandService.scanning) {
                    drivermateBandService.startConnect();
                }
                if (mainActivity != null) {
                    Intent intent = new Intent("action_update");
                    intent.putExtra("status", Constant.connectedstatus);
                    mainActivity.sendBroadcast(intent);
                } else {
                    chooseDeviceActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            String resStr = getResources().getString(R.string.deviceconnecting);
                            Toast.makeText(chooseDeviceActivity,
                                    resStr, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                // Resetting versionGotten lets the next status code 9 ask this device for its
                // version again.
                retrytimes = 0;
                versionGotten = false;
            }

            @Override
            public void onFail(int errorCode, String msg) {
                // Set for reconnection
                Log.d(TAG, "connect fail, code:" + errorCode + ",mgs:" + msg);
                connected = false;
                if (mainActivity != null)
                    context = mainActivity;
                else
                    context = chooseDeviceActivity;
                if (context != null) {
                    Intent intent = new Intent("action_update");
                    intent.putExtra("status", Constant.connectfailurestatus);
                    context.sendBroadcast(intent);
                }
                // connected is false here, so startConnect always scans again; retrytimes is
                // raised after that scan has started.
                startConnect();
                retrytimes++;
            }
        });
    }

    /**
     * Used for connections made by a scan or by the connect-to-device command. On each drop the UI
     * gets disconnectedstatus and GPS stops, both only when a context exists, and the same
     * BluetoothDevice is reconnected directly without scanning.
     */
    public void setNormalDisconnectedListener(final BluetoothDevice device) {
        // Disconnection listener
        io.setDisconnectedListener(new NotifyListener() {
            @Override
            public void onNotify(byte[] data) {
                connected = false;
                if (mainActivity != null)
                    context = mainActivity;
                else
                    context = chooseDeviceActivity;
                if (context != null) {
                    Intent intent = new Intent("action_update");
                    intent.putExtra("status", Constant.disconnectedstatus);
                    context.sendBroadcast(intent);
                    stopGPSLocationIfNeed();
                }
                // After a manual disconnect the link is not restored and the band is dropped too.
                // The next connect clears manualDisconn.
                if (!manualDisconn)
                    connect(device);
                if (drivermateBandService != null && manualDisconn) {
                    drivermateBandService.disconnect();
                }
            }
        });
    }

    /**
     * A listener that never reconnects: a drop reports disconnectedstatus, stops GPS and
     * disconnects the band whatever manualDisconn holds.
     */
    public void setReConnDisconnectedListener() {

        io.setDisconnectedListener(new NotifyListener() {
            @Override
            public void onNotify(byte[] data) {
                connected = false;
                if (mainActivity != null)
                    context = mainActivity;
                else
                    context = chooseDeviceActivity;
                if (context != null) {
                    Intent intent = new Intent("action_update");
                    intent.putExtra("status", Constant.disconnectedstatus);
                    context.sendBroadcast(intent);
                    stopGPSLocationIfNeed();
                }
                if (drivermateBandService != null) {
                    drivermateBandService.disconnect();
                }
            }
        });
    }


    /**
     * Make a response of 'pair' with call back. Response will have value of
     * [key].Defined in protocol, 0x02 represents success, other value
     * represents fail.
     */
    public void pair(final ActionCallback callback) {
        // Writes Protocol.PAIR to the pair characteristic and reads it back; a reply of any length
        // other than one byte fails with -1, like a wrong value.
        ActionCallback ioCallback = new ActionCallback() {
            @Override
            public void onSuccess(Object data) {
                BluetoothGattCharacteristic cha = (BluetoothGattCharacteristic) data;
                Log.d(TAG, "pair result " + Arrays.toString(cha.getValue()));
                if (cha.getValue().length == 1 && cha.getValue()[0] == 0x02) {
                    callback.onSuccess(null);
                } else {
                    callback.onFail(-1, "respone values no succ!");
                }
            }

            @Override
            public void onFail(int errorCode, String msg) {
                callback.onFail(errorCode, msg);
            }
        };
        io.writeAndRead(Profile.UUID_CHAR_PAIR, Protocol.PAIR, ioCallback);
    }

    public BluetoothDevice getDevice() {
        return io.getDevice();
    }

    /**
     * Read signal strength.
     */
    public void readRssi(ActionCallback callback) {
        io.readRssi(callback);
    }

    /**
     * Read battery level.
     */
    public void getDeviceInfo(final ActionCallback callback) {
        // Reads the device-info characteristic and accepts only a 10-byte value, which
        // BatteryInfo.fromByteData parses; any other length fails with -1.
        ActionCallback ioCallback = new ActionCallback() {
            @Override
            public void onSuccess(Object data) {
                BluetoothGattCharacteristic cha = (BluetoothGattCharacteristic) data;
                Log.d(TAG, "getBatteryInfo result " + Arrays.toString(cha.getValue()));
                if (cha.getValue().length == 10) {
                    BatteryInfo info = BatteryInfo.fromByteData(cha.getValue());
                    callback.onSuccess(info);
                } else {
                    callback.onFail(-1, "result format wrong!");
                }
            }

            @Override
            public void onFail(int errorCode, String msg) {
                callback.onFail(errorCode, msg);
            }
        };
        io.readCharacteristic(Profile.UUID_CHAR_DEVICE_INFO, ioCallback);
    }

    /**
     * Start vibration.
     */
    public void startVibration(VibrationMode mode) {
        // Vibrates the band, not this device: the mode is forwarded when ALERT2BAND is on, a band
        // service is attached and the alarm is taken to be on. An idle band is scanned for first,
        // and the vibration request is sent right away without waiting for that connection.
        SharePreferenceUtil sharePreferenceUtil = BaseApplication.getSharePreferenceUtil();
        boolean alert2Band = sharePreferenceUtil.getBoolean(
                "ALERT2BAND");
        if (alert2Band && drivermateBandService != null && alerting) {
            if (!drivermateBandService.connected && !drivermateBandService.scanning) {
                drivermateBandService.scanAndConnect();
            }
            drivermateBandService.startVibration(mode);
        }
    }

    /**
     * Stop vibration.
     */
    public void stopVibration() {
        // Unlike startVibration, this writes STOP_VIBRATION to this device's vibration
        // characteristic, with no callback.
        io.writeCharacteristic(Profile.UUID_SERVICE_VIBRATION,
                Profile.UUID_CHAR_VIBRATION, Protocol.STOP_VIBRATION, null);
    }

    /**
     * Set the notification listener of device.
     */
    public void setDataReportedNotifyListener(NotifyListener listener) {
        io.setNotifyListener(Profile.UUID_DATA_NOTIFICATION, listener);
    }

    /**
     * Writes "$alarm:2#" to the command characteristic and ignores the result; these are the same
     * bytes closeAlertWIthGPS sends, without updating alerting or retrying.
     */
    public void increaseAlert() {
        String sendString = "$alarm:2#";
        byte[] sendByte = sendString.getBytes(Charset.forName("UTF-8"));
        ActionCallback callback = new ActionCallback() {

            @Override
            public void onSuccess(Object characteristic) {

            }

            @Override
            public void onFail(int errorCode, String msg) {

            }
        };
        io.writeCharacteristic(Profile.UUID_WRITE_DATA_2_DEVICE, sendByte, callback);
    }

    /**
     * Every notification is [code, second byte, payload]. For the text replies the second byte is
     * the payload length, so the text runs from offset 2. Replies 4, 7, 12 and 13 each send the
     * next query, so one version request walks version, position, sensitivity, alarm and volume
     * into preferences.
     */
    public void monitorDataReported() {
        setDataReportedNotifyListener(new NotifyListener() {
            @Override
            public void onNotify(byte[] data) {

                // Anything shorter than two bytes has no code and second byte, so it is dropped.
                if (data == null || data.length < 2) {
                    return;
                }
                // Both read as 0 to 255. The second byte is the sequence number for code 2, part
                // of the pack count for code 3 and the text length for the string replies.
                int orderCode = getUnsignedByte(data[0]);
                int idenditysnData = getUnsignedByte(data[1]);
                if (orderCode == 1) {//疲劳和注意力报警

                    // Alerts need type and level at offsets 2 and 3. These are read signed, so a
                    // byte of 0x80 or more is negative and falls to the heavy branch.
                    if (data.length < 4) {
                        return;
                    }
                    int alertTypeData = data[2];

                    int alertLevelData = data[3];


                    Log.d(TAG, "alertTypeData: " + alertTypeData);

                    Log.d(TAG, "alertLevelData: " + alertLevelData);

                    SharePreferenceUtil sharePreferenceUtil = BaseApplication.getSharePreferenceUtil();
                    int vibrateType = sharePreferenceUtil.getInt(
                            "vibratetype");
                    int alarmType = sharePreferenceUtil.getInt(
                            "alarmtype");
                    // Only vibratetype 0 vibrates: level 1 gives light, 2 middle, and any other
                    // level heavy.
                    if (vibrateType == 0) {
                        if (alertLevelData == 1) {
                            startVibration(VibrationMode.VIBRATION_WITH_LIGHT);
                        } else if (alertLevelData == 2) {
                            startVibration(VibrationMode.VIBRATION_WITH_MIDDLE);
                        } else {
                            startVibration(VibrationMode.VIBRATION_WITH_HEAVY);
                        }
                    }
                    // Notices depend on alarmtype: 1 counts only alerts while the last GPS speed
                    // is above 40 km/h, 0 counts every alert, and other values count none.
                    DBHelper db = new DBHelper(getBaseContext());
                    List<SharingItem> l = db.querySharingItems();
                    if (alarmType == 1) {
                        // speed keeps the last GPS update, so with GPS stopped it holds the last
                        // value received, or 0 before any update.
                        if (convertSpeed(speed) > 40) {
                            warningtimes++;
                            // The sixth counted alert with at least one contact notifies every
                            // contact and sets the count back to 0. With no contacts the count
                            // keeps rising, so the first alert after a contact is added sends at
                            // once.
                            if (warningtimes >= 6 && l.size() != 0) {
                                for (int i = 0; i < l.size(); i++) {
                                    SharingItem item = l.get(i);
                                    // A contact containing "@" is mailed; anything else is taken
                                    // as a phone number for SMS.
                                    if (item.getSharingContent().contains("@")) {
                                        sendEmail(item.getSharingContent(), alertTypeData, alertLevelData, new Date(), convertSpeed(speed));
                                    } else {
                                        sendSMS(item.getSharingContent(), alertTypeData, alertLevelData, new Date(), convertSpeed(speed));
                                    }

                                }
                                warningtimes = 0;
                            }

                        }
                    } else if (alarmType == 0) {
                        warningtimes++;
                        if (warningtimes >= 6 && l.size() != 0) {
                            for (int i = 0; i < l.size(); i++) {
                                SharingItem item = l.get(i);
                                if (item.getSharingContent().contains("@")) {
                                    sendEmail(item.getSharingContent(), alertTypeData, alertLevelData, new Date(), convertSpeed(speed));
                                } else {
                                    sendSMS(item.getSharingContent(), alertTypeData, alertLevelData, new Date(), convertSpeed(speed));
                                }
                            }
                            warningtimes = 0;
                        }
                    }

                } else if (orderCode == 2) {//存储实时疲劳分心数据
                    // A report needs 14 bytes: the record time in bytes 2 and 3, and ratio bytes
                    // from offset 4, of which bytes 4 to 9 are stored.
                    if (data.length < 14) {
                        return;
                    }
                    DriveDataReported driveDataReported = new DriveDataReported();
                    driveDataReported.identifySn = idenditysnData;
                    // The row is stamped with the phone's local date and time when the report
                    // arrives, not with a time from the device.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String nowStr = sdf.format(new Date());
                    System.out.println(nowStr);
                    driveDataReported.createDate = nowStr;
                    driveDataReported.createTime = System.currentTimeMillis();

                    // Argument order sets the byte order: here the later byte, data[3], goes
                    // first, while the code-3 fields pass their bytes in array order.
                    int recordtime = ByteUtil.unsignedShortToInt(data[3],
                            data[2]);

                    driveDataReported.recordtime = recordtime;


                    int normal_fatigue_ratio = getUnsignedByte(data[4]);
                    int light_fatigue_ratio = getUnsignedByte(data[5]);
                    int heavy_fatigue_ratio = getUnsignedByte(data[6]);
                    int normal_attention_ratio = getUnsignedByte(data[7]);
                    int light_attention_ratio = getUnsignedByte(data[8]);
                    int heavy_attention_ratio = getUnsignedByte(data[9]);
                    int none_fatigue_ratio = getUnsignedByte(data[10]);
                    int none_attention_ratio = getUnsignedByte(data[11]);
                    int avg_fatigue_ratio = getUnsignedByte(data[12]);
                    int avg_attention_ratio = getUnsignedByte(data[13]);
                    driveDataReported.normalFatigueRatio = normal_fatigue_ratio;
                    driveDataReported.lightFatigueRatio = light_fatigue_ratio;
                    driveDataReported.heavyFatigueRatio = heavy_fatigue_ratio;
                    driveDataReported.normalDistractedRatio = normal_attention_ratio;
                    driveDataReported.lightDistractedRatio = light_attention_ratio;
                    driveDataReported.heavyDistractedRatio = heavy_attention_ratio;
                    Log.d(TAG, "recordtime: " + recordtime);
                    Log.d(TAG, "normal_fatigue_ratio:" + normal_fatigue_ratio);
                    Log.d(TAG, "light_fatigue_ratio: " + light_fatigue_ratio);
                    Log.d(TAG, "heavy_fatigue_ratio: " + heavy_fatigue_ratio);
                    Log.d(TAG, "normal_attention_ratio:" + normal_attention_ratio);
                    Log.d(TAG, "light_attention_ratio:" + light_attention_ratio);
                    Log.d(TAG, "heavy_attention_ratio: " + heavy_attention_ratio);

                    if (mainActivity != null)
                        context = mainActivity;
                    else
                        context = chooseDeviceActivity;
                    // A new DBHelper is built for each report, with whichever UI context is
                    // attached.
                    DBHelper dbHelper = new DBHelper(context);
                    dbHelper.insertDriveDataReported(driveDataReported);

                } else if (orderCode == 3) {
                    // Image packet: pack count in bytes 1 and 2, pack index in bytes 3 and 4,
                    // image bytes from offset 5. Each pack lands at index times fixBytesCount, so
                    // 15 payload bytes per pack fill the buffer without gaps.
                    if (data.length < 5) {
                        return;
                    }
                    int totalPackCount = ByteUtil.unsignedShortToInt(data[1],
                            data[2]);
                    int packIndex = ByteUtil.unsignedShortToInt(data[3],
                            data[4]);
                    SharePreferenceUtil sharePreferenceUtil = BaseApplication.getSharePreferenceUtil();
                    try {
                        // Pack 0 allocates a fresh buffer of (count + 1) times 15 bytes; a count
                        // of 40 gives 615 bytes. Packs that arrive before any pack 0 are dropped
                        // by the null check below.
                        if (packIndex == 0) {
                            totalByte = new byte[(totalPackCount + 1) * fixBytesCount];
                            sharePreferenceUtil.putInt("recvpro", 0);
                        }
                        // recvpro goes to 0 and then straight to 2 for pack 0, so it reads 2 after
                        // any handled pack.
                        sharePreferenceUtil.putInt("recvpro", 2);
                        // Keeps the copy inside the buffer: with count 40, a pack at index 40
                        // carrying 15 bytes ends at 615 and fits, while one at index 41 starts at
                        // 615 and is dropped.
                        if (totalByte == null || packIndex < 0
                                || packIndex * fixBytesCount + (data.length - 5) > totalByte.length) {
                            return;
                        }
                        System.arraycopy(
                                data,
                                5,
                                totalByte,
                                packIndex * fixBytesCount,
                                data.length - 5
                        );

                        // Saving is triggered by the pack with index count - 1 arriving, not by a
                        // tally of received packs, so a pack that has not arrived yet stays zero
                        // in the file.
                        if (packIndex == totalPackCount - 1) {
                            // 创建文件夹
                            File targetDir = new File(
                                    Environment.getExternalStorageDirectory(),
                                    "drivermate"
                            );
                            if (!targetDir.exists()) {
                                targetDir.mkdir();
                            }
                            // 提供一个新的文件名
                            SimpleDateFormat tempFileFormat = new SimpleDateFormat(
                                    "yyyy-MM-dd-HH-mm-ss"
                            );
                            // Named by local time to the second, so a save at 14:05:09 gives a
                            // name ending in 14-05-09.jpg.
                            newFileName = tempFileFormat.format(new Date())
                                    + ".jpg";
                            sharePreferenceUtil.putInt("recvpro", 2);
                            File imageFile = new File(targetDir.getAbsolutePath(), newFileName);
                            // fos is null on entry because the finally below clears it, so a new
                            // stream opens for each image, and FileOutputStream truncates a file
                            // of the same name.
                            if (!imageFile.exists() || fos == null) {
                                imageFile.createNewFile();
                                fos = new FileOutputStream(imageFile);
                            }
                            packoffset = 0;
                            try {
                                // The whole buffer is written, including the spare pack of room at
                                // its end.
                                fos.write(totalByte);
                                fos.flush();
                            } finally {
                                fos.close();
                                fos = null;
                            }
                            // The saved path is published through the realtimefacepath preference.
                            sharePreferenceUtil.putString("realtimefacepath", imageFile.getAbsolutePath());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (orderCode == 4) {

                    // copyOfRange pads with zero bytes when the stated length runs past the
                    // packet, and those zeros end up in the stored string. Storing the version
                    // then asks for the position, which starts the settings chain.
                    byte[] versionBytes = Arrays.copyOfRange(data, 2, getUnsignedByte(data[1]) + 2);
                    try {
                        String version = new String(versionBytes, "UTF-8");
                        SharePreferenceUtil sharePreferenceUtil = BaseApplication.getSharePreferenceUtil();
                        sharePreferenceUtil.putString("DEVICEVERSION", version);
                        String sendString = "$getpos#";
                        sendCmd(sendString);
                        versionGotten = true;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (orderCode == 6) {

                    // Reply to a position change: exactly "$setpos:0#" shows the success toast and
                    // any other text the failure toast, both only when a main activity is
                    // attached.
                    byte[] replyBytes = Arrays.copyOfRange(data, 2, getUnsignedByte(data[1]) + 2);
                    String success = "$setpos:0#";
                    try {
                        String position = new String(replyBytes, "UTF-8");
                        if (position.equals(success)) {
                            showToast(R.string.posupdatenotify);
                        } else {
                            showToast(R.string.posupdatefailnotify);
                        }

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                } else if (orderCode == 7) {

                    // The sensitivity query goes out before this reply is parsed, so it is sent
                    // even when the reply is unknown.
                    byte[] replyBytes = Arrays.copyOfRange(data, 2, getUnsignedByte(data[1]) + 2);
                    String lefttmirror = "$getpos:0,0,255,1#";
                    String righttmirror = "$getpos:0,0,255,0#";
                    String leftFront = "$getpos:0,2,1,1#";
                    String rightFront = "$getpos:0,2,1,0#";
                    String dashBoard = "$getpos:0,1,1,255#";
                    String getSenseCMD = "$getsense:#";
                    sendCmd(getSenseCMD);
                    SharePreferenceUtil sharePreferenceUtil = BaseApplication.getSharePreferenceUtil();
                    try {
                        String position = new String(replyBytes, "UTF-8");
                        // Each known reply sets positiontype and, except for the dashboard one,
                        // wheeltype; "$getpos:0,2,1,1#" gives positiontype 2 and wheeltype true.
                        if (position.equals(dashBoard)) {
                            sharePreferenceUtil.putInt("positiontype", 1);

                        } else if (position.equals(righttmirror)) {
                            sharePreferenceUtil.putInt("positiontype", 0);
                            sharePreferenceUtil.putBoolean("wheeltype", false);
                        } else if (position.equals(lefttmirror)) {
                            sharePreferenceUtil.putInt("positiontype", 0);
                            sharePreferenceUtil.putBoolean("wheeltype", true);
                        } else if (position.equals(rightFront)) {
                            sharePreferenceUtil.putInt("positiontype", 2);
                            sharePreferenceUtil.putBoolean("wheeltype", false);
                        } else if (position.equals(leftFront)) {
                            sharePreferenceUtil.putInt("positiontype", 2);
                            sharePreferenceUtil.putBoolean("wheeltype", true);
                        } else {
                            // Unknown text asks again with "$getpos:#" while the shared
                            // retriveTimes budget lasts.
                            if (retriveTimes < 5) {
                                sendCmd("$getpos:#");
                                retriveTimes++;
                            }
                        }

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (orderCode == 9) {

                    // Code 9 asks for the version only until a version reply arrives on this
                    // connection; later code-9 notices do nothing.
                    if (!versionGotten)
                        getHardwareVersion();
                } else if (orderCode == 12) {

                    // "$getsense:0,1#", "0,2" and "0,3" map to sensitivitytype 0, 1 and 2; the
                    // alarm query follows whatever the result.
                    byte[] replyBytes = Arrays.copyOfRange(data, 2, getUnsignedByte(data[1])+2);
                    String low = "$getsense:0,1#";
                    String mid = "$getsense:0,2#";
                    String hig = "$getsense:0,3#";
                    SharePreferenceUtil sharePreferenceUtil = BaseApplication.getSharePreferenceUtil();
                    try {
                        String sense = new String(replyBytes, "UTF-8");
                        if (sense.equals(low)) {
                            sharePreferenceUtil.putInt("sensitivitytype", 0);
                        } else if (sense.equals(mid)) {
                            sharePreferenceUtil.putInt("sensitivitytype", 1);
                        } else if (sense.equals(hig)) {
                            sharePreferenceUtil.putInt("sensitivitytype", 2);
                        } else {
                            if (retriveTimes < 5) {
                                sendCmd("$getsense:#");
                                retriveTimes++;
                            }
                        }
                        String getAlarmCMD = "$getalarm:#";
                        sendCmd(getAlarmCMD);


                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (orderCode == 13) {

                    // "$getalarm:0,0#" stores alarmtype 0 and "0,1" stores 1. When the reply is
                    // the GPS one and gpsalarm is on, the alarm is switched off and GPS started,
                    // handing control to onGPSUpdate; the volume query goes last.
                    byte[] replyBytes = Arrays.copyOfRange(data, 2, getUnsignedByte(data[1])+2);
                    String Permanent = "$getalarm:0,0#";
                    String GPS = "$getalarm:0,1#";
                    SharePreferenceUtil sharePreferenceUtil = BaseApplication.getSharePreferenceUtil();
                    try {
                        String alarm = new String(replyBytes, "UTF-8");
                        if (alarm.equals(Permanent)) {
                            sharePreferenceUtil.putInt("alarmtype", 0);
                        } else if (alarm.equals(GPS)) {
                            sharePreferenceUtil.putInt("alarmtype", 1);
                        } else {
                            if (retriveTimes < 5) {
                                sendCmd("$getalarm:#");
                                retriveTimes++;
                            }
                        }
                        boolean gpsalarm = sharePreferenceUtil.getBoolean(
                                "gpsalarm");
                        if (gpsalarm && alarm.equals(GPS)) {
                            closeAlertWIthGPS();
                            startGPSLocationIfNeed();
                        }
                        String getvolCMD = "$getvol:#";
                        sendCmd(getvolCMD);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (orderCode == 15) {
                    // Face-position reply without "$...#" framing: "fp:0,0,0,0" clears
                    // realtimefaceposition, while "fp:10,20,110,140" stores x1 10, y1 20, x2 110,
                    // y2 140 and sets the flag to 1. All four are parsed before any put, so a
                    // field that is not a number leaves every stored value unchanged.
                    byte[] replyBytes = Arrays.copyOfRange(data, 2, getUnsignedByte(data[1])+2);
                    SharePreferenceUtil sharePreferenceUtil = BaseApplication.getSharePreferenceUtil();
                    try {
                        String realtimepos = new String(replyBytes, "UTF-8");
                        if (realtimepos.equals("fp:0,0,0,0")) {
                            sharePreferenceUtil.putInt("realtimefaceposition", 0);
                        } else {
                            String[] pos = realtimepos.split(",");
                            if (pos.length < 4 || pos[0].split(":").length < 2) {
                                return;
                            }
                            int x1 = Integer.parseInt(pos[0].split(":")[1]);
                            int y1 = Integer.parseInt(pos[1]);
                            int x2 = Integer.parseInt(pos[2]);
                            int y2 = Integer.parseInt(pos[3]);
                            sharePreferenceUtil.putInt("x1", x1);
                            sharePreferenceUtil.putInt("y1", y1);
                            sharePreferenceUtil.putInt("x2", x2);
                            sharePreferenceUtil.putInt("y2", y2);
                            sharePreferenceUtil.putInt("realtimefaceposition", 1);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else if (orderCode == 17) {

                    // "$getvol:0,1#", "0,2" and "0,3" map to soundtype 0, 1 and 2; this ends the
                    // chain, so nothing further is asked.
                    byte[] replyBytes = Arrays.copyOfRange(data, 2, getUnsignedByte(data[1])+2);
                    String low = "$getvol:0,1#";
                    String mid = "$getvol:0,2#";
                    String hig = "$getvol:0,3#";
                    SharePreferenceUtil sharePreferenceUtil = BaseApplication.getSharePreferenceUtil();
                    try {
                        String volume = new String(replyBytes, "UTF-8");
                        if (volume.equals(low)) {
                            sharePreferenceUtil.putInt("soundtype", 0);
                        } else if (volume.equals(mid)) {
                            sharePreferenceUtil.putInt("soundtype", 1);
                        } else if (volume.equals(hig)) {
                            sharePreferenceUtil.putInt("soundtype", 2);
                        } else {
                            if (retriveTimes < 5) {
                                sendCmd("$getvol:#");
                                retriveTimes++;
                            }
                        }

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Skips the toast when no main activity is attached; the string resource is resolved on the UI
     * thread.
     */
    private void showToast(final int stirngId) {
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    String resStr = getResources().getString(stirngId);
                    Toast.makeText(mainActivity, resStr, Toast.LENGTH_SHORT)
                            .show();
                }
            });


        }
    }


    /**
     * Broadcasts positionupdated as advancedui_update through the main activity; nothing is sent
     * without one.
     */
    private void sendAdvancedUIUpdate() {
        if (mainActivity != null) {
            Intent intent = new Intent("advancedui_update");
            intent.putExtra("status", Constant.positionupdated);
            mainActivity.sendBroadcast(intent);
        }
    }


    /**
     * The body is "<alert type>/<speed in km/h with no decimals>", so type 1 at 57.6 gives "1/58".
     * Credentials come from preferences, and a failure resends the same arguments while the shared
     * sendtimes stays below 3.
     */
    private void sendEmail(final String emailStr, final int warningtype, final int warninglevel, final Date time, final double speed) {
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(0);
        String speedstr = df.format(speed);
        // The sending account is a setting of this installation, not part of the code.
        SharePreferenceUtil sharePreferenceUtil = BaseApplication.getSharePreferenceUtil();
        BackgroundMail.newBuilder(this)
                .withUsername(sharePreferenceUtil.getString("MAILUSERNAME"))
                .withPassword(sharePreferenceUtil.getString("MAILPASSWORD"))
                .withMailto(emailStr)
                .withSubject("Drivermate Warning notification")
                .withBody(warningtype + "/" + speedstr)
                .withOnSuccessCallback(new BackgroundMail.OnSuccessCallback() {
                    @Override
                    public void onSuccess() {

                    }
                })
                .withOnFailCallback(new BackgroundMail.OnFailCallback() {
                    @Override
                    public void onFail() {
                        sendtimes++;
                        if (sendtimes < 3) {
                            sendEmail(emailStr, warningtype, warninglevel, time, speed);
                        }
                    }
                })
                .send();
    }

    /**
     * Fills warning_template through AVOSCloud. Type 1 becomes Fatigue and any other value
     * Distraction; level 1 becomes Slight and any other, 2 included, Heavy. For example type 1,
     * level 2 at 45.4 km/h gives Fatigue, Heavy and speed "45", with the time as yyyy-MM-dd
     * HH:mm:ss.
     */
    private void sendSMS(final String cellphone, final int warningtype, final int warninglevel, final Date time, final double speed) {
        String warningTypeStr = "";
        if (warningtype == 1) {
            warningTypeStr = "Fatigue";
        } else {
            warningTypeStr = "Distraction";
        }
        String warningLevelStr = "";
        if (warninglevel == 1) {
            warningLevelStr = "Slight";
        } else {
            warningLevelStr = "Heavy";
        }
        Map<String, Object> c = new HashMap<String, Object>();
        c.put("username", "drivermater");
        c.put("dangertype", warningTypeStr);
        c.put("dangerlevel", warningLevelStr);
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(0);
        c.put("speed", df.format(speed));
        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timestr = fmt.format(time);
        c.put("time", timestr);
        // On error the same message is resent while sendtimes stays below 3, and the error text is
        // logged.
        AVOSCloud.requestSMSCodeInBackground(cellphone, "warning_template", c, new RequestMobileCodeCallback() {
            @Override
            public void done(AVException e) {
                // 发送完成
                if (e != null) {
                    sendtimes++;
                    if (sendtimes < 3) {
                        sendSMS(cellphone, warningtype, warninglevel, time, speed);
                    }
                    Log.e("Drivermate.SendNotice", e.getMessage());
                }
            }
        });
    }

    /**
     * Posts one warning with position and speed through BaseApplication.getSyncHttpClient with a 5
     * s timeout. A failure resends while saveWarningtimes is at most 3, checked before it is
     * raised, so one warning gets at most 4 resends; success resets this counter and warningtimes.
     */
    private void updateWarning2Server(final int type, final int level, final double longitude, final double latitude, final double speed, final String time) {
        BaseApplication.getSyncHttpClient().setTimeout(5000);
        RequestParams param = new RequestParams();
        param.put("type", type);
        param.put("level", level);
        param.put("longitude", longitude);//经度
        param.put("latitude", latitude);//纬度
        param.put("speed", speed);//当前车速
        param.put("updateTime", time);
        BaseApplication.getSyncHttpClient().post("http://api.example:8080/drivermate/warning/json/save", param, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"
                Log.e(TAG, "提交告警信息成功:");
                saveWarningtimes = 0;
                warningtimes = 0;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.e(TAG, "提交告警信息出错:");
                if (saveWarningtimes <= 3) {
                    updateWarning2Server(type, level, longitude, latitude, speed, time);
                }
                saveWarningtimes++;
            }
        });
    }

    /**
     * Set the built-in LED color of device.
     */
    public void setLedColor(LedColor color) {
        // Maps the four colours to Protocol commands and writes to the control-point
        // characteristic without a callback; any other colour writes nothing.
        byte[] command;
        switch (color) {
            case RED:
                command = Protocol.SET_COLOR_RED;
                break;
            case BLUE:
                command = Protocol.SET_COLOR_BLUE;
                break;
            case GREEN:
                command = Protocol.SET_COLOR_GREEN;
                break;
            case ORANGE:
                command = Protocol.SET_COLOR_ORANGE;
                break;
            default:
                return;
        }
        io.writeCharacteristic(Profile.UUID_CHAR_CONTROL_POINT, command, null);
    }

    /**
     * Log all the supported services and characteristics.
     */
    public void showServicesAndCharacteristics() {
        for (BluetoothGattService ser : io.gatt.getServices()) {
            Log.d(TAG, "onServicesDiscovered:" + ser.getUuid());
            for (BluetoothGattCharacteristic cha : ser.getCharacteristics()) {
                Log.d(TAG, "characteristic:" + cha.getUuid());
            }
        }
    }


    /**
     * initialize runs here on the main thread, so io and hander exist before any onStartCommand or
     * binder call.
     */
    @Override
    public void onCreate() {
        initialize();

        super.onCreate();
        Log.e(TAG, "--------onCreate--------");
    }

    /**
     * getService hands bound clients this instance, so they can call the setters and commands
     * directly.
     */
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public DrivermateService getService() {
            return DrivermateService.this;
        }
    }

    /**
     * Each start intent carries one command; connection, scan and GPS state persist in the
     * instance between calls.
     */
    @Override
    public int onStartCommand(
            Intent mIntent,
            int flags,
            int startId) {
        Log.e(TAG, "--------onStartCommand--------");
        // CMDINT selects the action. A missing extra, or the null intent of a sticky restart,
        // gives 0, which matches no case.
        int cmdint = mIntent == null ? 0 : mIntent.getIntExtra("CMDINT", 0);
        switch (cmdint) {
            case MConfig.CMDINT_CONN:
                startConnect();
                break;
            case MConfig.CMDINT_DISCONN:
                manualDisconn = true;
                disconnect();
                break;
            case MConfig.CMDINT_SEND_ALERT_OPEN_WAYS:
                // The alarm is switched on permanently first; with gpsalarm on, 2 s later it is
                // switched off under GPS control and GPS starts, so speed then decides the alarm.
                openAlertPermanently();
                boolean gpsalarm = BaseApplication.getSharePreferenceUtil().getBoolean(
                        "gpsalarm");
                if (gpsalarm) {
                    hander.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeAlertWIthGPS();
                            startGPSLocationIfNeed();
                        }
                    }, 2000);

                }

                break;
            case MConfig.CMDINT_SEND_ALERT_ACCORDINTTO_GPS:
                // The extra decides here, not the stored preference. With it false, the stored
                // alarmtype picks permanent off (0) or on (1), and GPS stops either way.
                boolean gpsalarm1 = mIntent.getBooleanExtra(
                        "gpsalarm",
                        false
                );
                if (gpsalarm1) {
                    closeAlertWIthGPS();
                    startGPSLocationIfNeed();
                } else {
                    int alarmType = BaseApplication.getSharePreferenceUtil().getInt(
                            "alarmtype"
                    );
                    if (alarmType == 0) {
                        closeAlertPermanently();
                        stopGPSLocationIfNeed();
                    } else if (alarmType == 1) {
                        openAlertPermanently();
                        stopGPSLocationIfNeed();
                    }
                }

                break;

            case MConfig.CMDINT_LIST_DEVICE:
                scanAndGetList();
                break;
            // Ends a connect scan just as well as a list scan.
            case MConfig.CMDINT_STOP_LIST_DEVICE:
                stop();
                break;
            case MConfig.CMDINT_CONN_SPECIFY_DEVICE:
                // Disconnecting first sets manualDisconn, so the old link's listener does not
                // reconnect it; connect clears the flag for the new device.
                disconnect();
                String deviceName = BaseApplication.getSharePreferenceUtil()
                        .getString("DEFAULTDEVICE");
                // DEFAULTDEVICE is a "name-address" key filled by a list scan, and deviceMap is
                // cleared at the start of each list scan. After a restart the map is empty, so the
                // device is taken from the address in the key.
                BluetoothDevice bd = deviceMap.get(deviceName);
                if (bd == null && deviceName != null)
                    bd = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceName.substring(deviceName.lastIndexOf('-') + 1));
                if (bd == null)
                    break;
                setNormalDisconnectedListener(bd);
                connect(bd);
                // Marking the device taken silences the 5 s hardwarenotfound check of any pending
                // connect scan.
                deviceSearched = true;

                // The band is started as well if it is not connected.
                if (drivermateBandService != null && !drivermateBandService.connected)
                    drivermateBandService.startConnect();

                break;
            case MConfig.CMDINT_SEND_CAPTURE_IMG:

                captureImage();
                break;
            case MConfig.CMDINT_SEND_GETNEXT_IMG:
                getNextImage();
                break;
            case MConfig.CMDINT_SEND_GETLAST_IMG:
                getLastImage();
                break;
            case MConfig.CMDINT_SEND_CAPTURE_IMG2:

                captureRealTimeImage();
                break;
            case MConfig.CMDINT_GET_HARDWARE_VERSION:
                getHardwareVersion();
                break;
            case MConfig.CMDINT_SEND_CMDSTR:
                String cmdstr = mIntent.getStringExtra("cmdStr");
                sendCMDStr(cmdstr);
                break;
            case MConfig.CMDINT_SEND_ALERT_CLOSE_AWAYS:
                closeAlertPermanently();
                stopGPSLocationIfNeed();
                break;
        }
        // Returns the base result, so the restart mode is the Service default.
        return super.onStartCommand(
                mIntent,
                flags,
                startId
        );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A running scan and the GATT connection end with the service.
        stop();
        io.release();
        if (gpsManager != null) {
            gpsManager.stopListening();
            gpsManager = null;
        }
        Log.e(TAG, "--------onDestroy--------");

    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);
    }

    /**
     * For example 0xF0 is -16 as a Java byte and comes back as 240.
     */
    public int getUnsignedByte(byte data) {      //将data字节型数据转换为0~255 (0xFF 即BYTE)。
        return data & 0xFF;
    }

    /**
     * Keeps the last location for the alert logic. When gpsalarm is on, the alarm switches with
     * hysteresis: off when on and slower than MConfig.minSpeed, on when off and faster than
     * maxSpeed, unchanged between the two, so speeds near one threshold do not toggle it.
     */
    @Override
    public void onGPSUpdate(AMapLocation aMapLocation) {
        latitude = aMapLocation.getLatitude();
        longitude = aMapLocation.getLongitude();
        speed = aMapLocation.getSpeed();
        SharePreferenceUtil sharePreferenceUtil = BaseApplication.getSharePreferenceUtil();
        boolean gpsalarm = sharePreferenceUtil.getBooleanWithDefaultTrue(
                "gpsalarm");
        if (gpsalarm) {
            if (alerting && speed < MConfig.minSpeed) {
                closeAlertWIthGPS();
            } else if (!alerting && speed > MConfig.maxSpeed) {
                openAlertWIthGPS();
            }
        }
    }

    /**
     * Builds the GPSManager once and starts listening with the application context, so updates do
     * not depend on an activity; this service receives them through onGPSUpdate.
     */
    private void startGPSLocationIfNeed() {
        if (gpsManager == null)
            gpsManager = new GPSManager();
        gpsManager.startListening(getApplicationContext());
        gpsManager.setGPSCallback(this);
    }

    /**
     * Keeps the manager for reuse; only onDestroy drops it.
     */
    private void stopGPSLocationIfNeed() {
        if (gpsManager != null)
            gpsManager.stopListening();
    }

    // m/s -> km/h
    private double convertSpeed(double speedInM) {
        return Constants.HOUR_MULTIPLIER * speedInM * Constants.UNIT_MULTIPLIERS;
    }

    /**
     * Rounds half up through BigDecimal, so roundDecimal(1.25, 1) gives 1.3. BigDecimal(double)
     * takes the exact binary value, so 2.675 to two places gives 2.67.
     */
    private double roundDecimal(double d, int num) {
        BigDecimal bi = new BigDecimal(d);
        return bi.setScale(num, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * The image, version and raw-command helpers are one-line wrappers around sendCmd, so each is
     * dropped while disconnected and resent on write failure.
     */
    public void captureRealTimeImage() {
        String captureImageCmd = "$catchshow#";
        sendCmd(captureImageCmd);
    }

    public void captureImage() {
        String captureImageCmd = "$catch:1#";
        sendCmd(captureImageCmd);
    }

    public void getLastImage() {
        String getLastImageCmd = "$watch:0xff#";
        sendCmd(getLastImageCmd);
    }

    public void getNextImage() {
        String getNextImageCmd = "$watch:0#";
        sendCmd(getNextImageCmd);
    }

    /**
     * The version reply, code 4, starts the chain that reads position, sensitivity, alarm and
     * volume into preferences.
     */
    public void getHardwareVersion() {
        String getVersionCmd = "$version:0#";
        sendCmd(getVersionCmd);
    }

    public void sendCMDStr(String cmdStr) {
        sendCmd(cmdStr);
    }

    /**
     * Writes "$alarm:2#", and only once the write succeeds sets alerting false, which onGPSUpdate
     * uses to decide the next switch. Failures resend while retrytimes stays below 4; the counter
     * is shared, so an attempt starting at 3 gets one try.
     */
    public void closeAlertWIthGPS() {
        if (connected) {
            String closeAlertWIthGPSCmd = "$alarm:2#";
            byte[] byCloseAlertWIthGPS = closeAlertWIthGPSCmd.getBytes(Charset.forName("UTF-8"));
            ActionCallback callback = new ActionCallback() {
                @Override
                public void onSuccess(Object characteristic) {
                    Log.e(TAG, "--------closeAlertWIthGPS onSuccess--------");
                    retrytimes = 0;
                    alerting = false;
                }

                @Override
                public void onFail(int errorCode, String msg) {
                    Log.e(TAG, "--------closeAlertWIthGPS onFail--------");
                    retrytimes++;
                    if (retrytimes < 4)
                        closeAlertWIthGPS();
                }
            };

            io.writeCharacteristic(Profile.UUID_WRITE_DATA_2_DEVICE, byCloseAlertWIthGPS, callback);
        }
    }

    /**
     * Counterpart with "$alarm:3#": success sets alerting true, so startVibration forwards alerts
     * again.
     */
    public void openAlertWIthGPS() {
        if (connected) {
            String openAlertWIthGPSCmd = "$alarm:3#";
            byte[] byOpenAlertWIthGPS = openAlertWIthGPSCmd.getBytes(Charset.forName("UTF-8"));
            ActionCallback callback = new ActionCallback() {
                @Override
                public void onSuccess(Object characteristic) {
                    Log.e(TAG, "--------openAlertWIthGPS onSuccess--------");
                    retrytimes = 0;
                    alerting = true;
                }

                @Override
                public void onFail(int errorCode, String msg) {
                    Log.e(TAG, "--------openAlertWIthGPS onFail--------");
                    retrytimes++;
                    if (retrytimes < 4)
                        openAlertWIthGPS();

                }
            };
            io.writeCharacteristic(Profile.UUID_WRITE_DATA_2_DEVICE, byOpenAlertWIthGPS, callback);
        }
    }

    /**
     * Permanent off with "$alarm:0#"; like the GPS variant it clears alerting only on success and
     * resends under the same shared limit.
     */
    public void closeAlertPermanently() {
        if (connected) {
            String closeAlertPermanentlyCmd = "$alarm:0#";
            byte[] byCloseAlertPermanently = closeAlertPermanentlyCmd.getBytes(Charset.forName("UTF-8"));
            ActionCallback callback = new ActionCallback() {
                @Override
                public void onSuccess(Object characteristic) {
                    Log.e(TAG, "--------closeAlertWIthGPS onSuccess--------");
                    retrytimes = 0;
                    alerting = false;
                }

                @Override
                public void onFail(int errorCode, String msg) {
                    Log.e(TAG, "--------closeAlertWIthGPS onFail--------");
                    retrytimes++;
                    if (retrytimes < 4)
                        closeAlertPermanently();
                }
            };
            io.writeCharacteristic(Profile.UUID_WRITE_DATA_2_DEVICE, byCloseAlertPermanently, callback);
        }
    }

    /**
     * Permanent on with "$alarm:1#"; success sets alerting true.
     */
    public void openAlertPermanently() {
        if (connected) {
            String openAlertPermanentlyCmd = "$alarm:1#";
            byte[] byOpenAlertPermanently = openAlertPermanentlyCmd.getBytes(Charset.forName("UTF-8"));
            ActionCallback callback = new ActionCallback() {
                @Override
                public void onSuccess(Object characteristic) {
                    Log.e(TAG, "--------openAlertWIthGPS onSuccess--------");
                    retrytimes = 0;
                    alerting = true;
                }

                @Override
                public void onFail(int errorCode, String msg) {
                    Log.e(TAG, "--------openAlertWIthGPS onFail--------");
                    retrytimes++;
                    if (retrytimes < 4)
                        openAlertPermanently();
                }
            };
            io.writeCharacteristic(Profile.UUID_WRITE_DATA_2_DEVICE, byOpenAlertPermanently, callback);
        }
    }

    /**
     * Common write path: text commands go as UTF-8 to the command characteristic, and nothing
     * happens while disconnected. A failed write resends while retrytimes stays below 10, and
     * success resets the shared counter, which also restores the alarm writes' retry budget.
     */
    private void sendCmd(final String cmdStr) {
        if (connected) {
            byte[] cmdByte = cmdStr.getBytes(Charset.forName("UTF-8"));
            ActionCallback callback = new ActionCallback() {
                @Override
                public void onSuccess(Object characteristic) {
                    Log.e(TAG, "--------" + cmdStr + " onSuccess--------");
                    retrytimes = 0;
                }

                @Override
                public void onFail(int errorCode, String msg) {
                    Log.e(TAG, "-------" + cmdStr + " onFail--------");
                    retrytimes++;
                    if (retrytimes < 10)
                        sendCmd(cmdStr);
                }
            };
            io.writeCharacteristic(Profile.UUID_WRITE_DATA_2_DEVICE, cmdByte, callback);
        }
    }

    /**
     * Opened only while a finished image is saved, and set back to null in the same step.
     */
    FileOutputStream fos;
    /**
     * Buffer for code-3 image packets; pack 0 allocates it and it is kept after saving, so a pack
     * arriving without a new pack 0 writes into the previous buffer.
     */
    byte[] totalByte;
    /**
     * Name of the image file saved most recently.
     */
    String newFileName;
    /**
     * Reset to 0 when an image is saved; the copy position itself comes from the pack index.
     */
    int packoffset = 0;
    /**
     * The 15-byte packet stride used for totalByte.
     */
    int fixBytesCount = 15;
    RealtimePositionFragment realtimePositionFragment;
    /**
     * Last location from onGPSUpdate; speed is the AMapLocation value that convertSpeed turns into
     * km/h for the 40 km/h test and the notices.
     */
    double longitude;
    double latitude;
    double speed;
    private boolean isSubmitNow;
    private boolean moving;
}
