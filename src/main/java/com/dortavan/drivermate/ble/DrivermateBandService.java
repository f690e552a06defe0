/*
 * Runs as an Android service that finds a band over Bluetooth LE, connects to it through
 * BluetoothIO and reports link changes as "action_update" broadcasts carrying a status extra.
 * Commands arrive as an int extra in onStartCommand, or activities bind through LocalBinder,
 * register themselves with the setters and call methods directly. A connect scan stops at the
 * first matching band and connects to it, while a list scan fills the chooser's list and deviceMap
 * for a later pick. Each scan picks the Lollipop scanner API or the older adapter API by SDK
 * level. The flags scanning, bandSearched, connected and manualDisconn are shared by scan
 * callbacks, timers and connection listeners; they block overlapping scans and decide whether a
 * dropped link is reconnected.
 */
package com.dortavan.drivermate.ble;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Toast;

import com.dortavan.drivermate.MConfig;
import com.dortavan.drivermate.MainActivity;
import com.dortavan.drivermate.R;
import com.dortavan.drivermate.base.BaseApplication;
import com.dortavan.drivermate.ble.listeners.NotifyListener;
import com.dortavan.drivermate.ble.model.BatteryInfo;
import com.dortavan.drivermate.ble.model.Profile;
import com.dortavan.drivermate.ble.model.Protocol;
import com.dortavan.drivermate.ble.model.VibrationMode;
import com.dortavan.drivermate.setting.ChooseBandActivity;
import com.dortavan.drivermate.utils.Constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrivermateBandService extends Service {
    private static final String TAG = "DrivermateBandService";
    private static final long SCAN_PERIOD = 10000;
    /**
     * Length of a list scan in milliseconds; the timer in scanAndGetList ends the scan after it.
     */
    private static final long SCANLIST_PERIOD = 30000;
    /**
     * Set by the chooser screen. List-scan results go into its list, and toasts and the
     * scan-failure broadcast go through it while it is set.
     */
    private ChooseBandActivity chooseBandActivity;
    /**
     * When set, connect() uses it as the context for BluetoothIO and for every status broadcast.
     */
    MainActivity mainActivity;

    public void setChooseBandActivity(ChooseBandActivity chooseBandActivity) {
        this.chooseBandActivity = chooseBandActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Owns the GATT link and stays null until initialize() runs, so every connect, read or write
     * call needs initialize() first.
     */
    private BluetoothIO io;
    public boolean initialized;
    /**
     * Set true only by the connect success callback; it is cleared on failure, on a drop and by
     * disconnect(). Scan callbacks and startVibration read it.
     */
    public boolean connected;
    /**
     * Kept so stop() can hand stopLeScan the same object the scan was started with.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Kept so stopScanLollipop can hand stopScan the same callback the scan was started with.
     */
    private ScanCallback scanCallback;
    private Context context;
    private final IBinder mBinder = new LocalBinder();
    private BluetoothDevice firstBluetoothDevice;
    private int retrytimes = 0;
    /**
     * Devices seen by the latest list scan, keyed "name-address" exactly as the chooser lists
     * them; a saved band is looked up here by that key.
     */
    private Map<String, BluetoothDevice> deviceMap = new HashMap<String, BluetoothDevice>();
    private int deviceIndex = 0;
    private List<String> bandNameList = new ArrayList<String>();

    /**
     * True from the start of a scan until stop(). scanAndConnect refuses to start while it is set,
     * and stop() does nothing while it is clear.
     */
    public boolean scanning = false;
    /**
     * Set once a connect scan has picked a band, so results that still arrive before the scan has
     * stopped cannot start a second connection.
     */
    private boolean bandSearched = false;
    private boolean manualDisconn = false;

    /**
     * Creates io at most once; onCreate calls this, so io exists before commands or bound callers
     * reach the service.
     */
    public void initialize() {
        if (!initialized) {
            io = new BluetoothIO();
            initialized = true;
        }
    }

    public void disconnect() {
        // Acts only while the connected flag is set. manualDisconn tells the disconnect listener
        // not to reconnect.
        if (connected) {
            manualDisconn = true;
            io.disconnect();
            connected = false;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void startScanConnectJellybean() {
        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Ignores results once this scan has picked a band or while a link is already up.
                if (bandSearched || connected) {
                    return;
                }
                if ((!isTargetBleServer(device, scanRecord))) {
                    return;
                }
                retrytimes++;
                Log.d(TAG, "找到附近的蓝牙设备: " + "name:" + device.getName() + ",uuid:" + device.getUuids() + ",add:" + device.getAddress() + ",type:" + device.getType() + ",bondState:" + device.getBondState() + ",rssi:" + rssi);
                // This path needs the name to be exactly "bong", while the Lollipop path accepts
                // any name starting with "bong" among devices that pass its service UUID filter.
                if (device.getName() == null) return;
                if (!(device.getName().equals("bong"))) return;
                {
                    // The scan is stopped before connecting, and bandSearched is set last so that
                    // later callbacks return early.
                    deviceIndex++;
                    stop();
                    connect(device);
                    setDisconnectedListener(device);
                    bandSearched = true;

                }
            }
        };
        // Per-scan state is reset before the scan starts, so the callbacks of this scan see
        // bandSearched clear.
        bandSearched = false;
        scanning = true;
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        deviceIndex = 0;
        if (ba != null) {
            //原api起线程扫描
            ba.startLeScan(leScanCallback);
        } else {
            // Toasts are posted to the chooser's UI thread, where Android requires them to be
            // shown.
            chooseBandActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String resStr = getResources().getString(R.string.pleaseturnonbluetooth);
                    Toast.makeText(chooseBandActivity, resStr, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startScanConnectLollipop(){


        scanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (bandSearched || connected) {
                    return;
                }
                BluetoothDevice device=result.getDevice();
                int rssi=result.getRssi();
                Log.d(TAG, "找到附近的蓝牙设备: " +"name:" + device.getName() + ",uuid:" + device.getUuids() + ",add:" + device.getAddress() + ",type:" + device.getType() + ",bondState:" + device.getBondState() + ",rssi:" + rssi);
                retrytimes++;

                // A null name is rejected before startsWith is called; any name starting with
                // "bong", such as "bong2", is accepted.
                if (device.getName() == null || !device.getName().startsWith("bong"))
                    return;
                // stop() runs before the listener and the connect call, so a timer firing later
                // finds scanning already false.
                stop();
                setDisconnectedListener(device);
                connect(device);
                bandSearched=true;

            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.d(TAG, "errorCode" + errorCode);
                // Clearing scanning lets a later scanAndConnect start again. The chooser, if open,
                // then gets an action_update broadcast with the scan-failure status.
                stop();
                if (null != chooseBandActivity) {
                    Intent intent = new Intent("action_update");
                    intent.putExtra("status", Constant.scanfailuretatus);
                    chooseBandActivity.sendBroadcast(intent);
                }
            }
        };

        // The scan filter lets through only advertisements that carry the band's service UUID, so
        // the name check above sees only those.
        List<ScanFilter> filters = Arrays.asList(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(Profile.UUID_SERVICE_BONG)).build());

        // Low-latency mode scans most often and finds the band sooner at a higher power cost; the
        // 30 s timer in scanAndConnect bounds the scan.
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        scanning = true;
        bandSearched = false;
        deviceIndex = 0;
        // getBluetoothLeScanner() returns null while Bluetooth is off, so that case shows a toast
        // instead of scanning.
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.startScan(filters, scanSettings, scanCallback);

        } else {
            chooseBandActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String resStr = getResources().getString(R.string.pleaseturnonbluetooth);
                    Toast.makeText(chooseBandActivity, resStr, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void startScanAndGetListJellybean() {

        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

                if (!isTargetBleServer(device, scanRecord)) {
                    return;
                }
                Log.d(TAG, "找到附近的蓝牙设备: " + "name:" + device.getName() + ",uuid:" + device.getUuids() + ",add:" + device.getAddress() + ",type:" + device.getType() + ",bondState:" + device.getBondState() + ",rssi:" + rssi);
                String s = device.getName() + "-" + device.getAddress();
                // The key "name-address" is deduplicated against the activity's list, and
                // deviceMap uses the same key. A device seen again is not added twice. Results
                // arriving after the chooser has closed are dropped.
                if (chooseBandActivity == null || chooseBandActivity.bandNameList.contains(s))
                    return;
                if (device.getName() == null || !device.getName().startsWith("bong"))
                    return;
                deviceMap.put(s, device);
                chooseBandActivity.bandNameList.add(s);
                chooseBandActivity.refreshList();
            }
        };

        // deviceMap restarts empty for each list scan, so a key saved from an earlier scan can be
        // missing here later.
        deviceMap.clear();
        bandNameList.clear();

        scanning = true;
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        if (ba != null) {
            //原api起线程扫描
            ba.startLeScan(leScanCallback);
        } else {
            chooseBandActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String resStr = getResources().getString(R.string.pleaseturnonbluetooth);
                    Toast.makeText(chooseBandActivity, resStr, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @TargetApi(Build. VERSION_CODES. LOLLIPOP)
    private void startScanAndGetListLollipop(){
        scanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {

            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device=result.getDevice();
                int rssi=result.getRssi();
                Log.d(TAG, "找到附近的蓝牙设备: " + "name:" + device.getName() + ",uuid:" + device.getUuids() + ",add:" + device.getAddress() + ",type:" + device.getType() + ",bondState:" + device.getBondState() + ",rssi:" + rssi);
                String s = device.getName() + "-" + device.getAddress();
                // Same rules as the legacy list scan: the chooser must be open, a key already
                // listed is skipped, and the name must start with "bong".
                if (chooseBandActivity == null || chooseBandActivity.bandNameList.contains(s))
                    return;
                if (device.getName() == null || !device.getName().startsWith("bong"))
                    return;
                deviceMap.put(s, device);
                chooseBandActivity.bandNameList.add(s);
                chooseBandActivity.refreshList();
            }
            @Override
            public void onScanFailed(int errorCode) {
                Log.d(TAG, "errorCode" + errorCode);
                stop();
                chooseBandActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        String resStr = getResources().getString(R.string.scandevicefailed);
                        Toast.makeText(chooseBandActivity, resStr, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };

        // A filter with no criteria matches every advertisement, so the name prefix check in
        // onScanResult does all the selection on this path.
        List<ScanFilter> filters = Arrays.asList(new ScanFilter.Builder().build());
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        deviceMap.clear();
        bandNameList.clear();
        scanning = true;
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.startScan(filters, scanSettings, scanCallback);
        } else {
            Toast.makeText(chooseBandActivity, "Please Turn on Bluetooth ", Toast.LENGTH_SHORT).show();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopScanLollipop(){
        BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.stopScan(scanCallback);
        }
        scanCallback = null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    synchronized public void stop() {
        if (!scanning) {
            return;

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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



    /**
     * Does nothing while any scan runs, so repeated startConnect calls from failed connects do not
     * stack scans.
     */
    synchronized public void scanAndConnect() {
        if (scanning) {
            return;
        }
        // Ends the scan after 30 s whether or not a band was found. stop() checks only the flag,
        // so the timer stops whichever scan is running when it fires.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        }, 30000);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startScanConnectLollipop();
        } else {
            startScanConnectJellybean();
        }
    }

    synchronized public void scanAndGetList() {
        // A running scan is stopped first, so its callback is not lost. After SCANLIST_PERIOD
        // (30 s) the loading indicator of an open chooser is ended only if no earlier stop
        // already ended the scan.
        if (scanning) {
            stop();
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scanning && chooseBandActivity != null) {
                    chooseBandActivity.stopLoading();
                }
                stop();
            }
        }, SCANLIST_PERIOD);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startScanAndGetListLollipop();
        } else {
            startScanAndGetListJellybean();
        }
    }


    /**
     * Starts a connect scan only when no link is up; failed connects also retry through here.
     */
    public void startConnect() {
        if (!connected) {
            scanAndConnect();
        }
    }

    // Accepts every device; subclasses may narrow the match.
    protected boolean isTargetBleServer(BluetoothDevice device, byte[] scanRecord) {
        return true;
    }

    /**
     * The result goes out as an action_update broadcast with a connected or failed status. On
     * failure, startConnect begins a new connect scan, and that retry is skipped while another
     * scan is still running.
     */
    public void connect(BluetoothDevice device) {
        // A new connection is wanted, so a drop of it reconnects again after a manual disconnect.
        manualDisconn = false;
        // context keeps its earlier value when mainActivity is unset, and every broadcast below
        // goes through it.
        if (mainActivity != null)
            context = mainActivity;
        io.connect(context, device, new ActionCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.d(TAG, "连接成功!!!");
                connected = true;
                if (chooseBandActivity != null) {
                    chooseBandActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            String resStr = getResources().getString(R.string.bandconnected);
                            Toast.makeText(chooseBandActivity, resStr, Toast.LENGTH_SHORT).show();

                        }
                    });
                }
                Intent intent = new Intent("action_update");
                intent.putExtra("status", Constant.bandconnectedstatus);
                context.sendBroadcast(intent);
            }

            @Override
            public void onFail(int errorCode, String msg) {
                Log.d(TAG, "connect fail, code:" + errorCode + ",mgs:" + msg);
                connected = false;
                if (chooseBandActivity != null) {
                    chooseBandActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String resStr = getResources().getString(R.string.bandconnectfailed);
                            Toast.makeText(chooseBandActivity, resStr, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                Intent intent = new Intent("action_update");
                intent.putExtra("status", Constant.bandconnectfailurestatus);
                context.sendBroadcast(intent);
                startConnect();
            }
        });
    }

    /**
     * Registers with io a drop listener bound to this device. On a drop it broadcasts the
     * disconnected status and reconnects straight to the same device without scanning, unless
     * disconnect() set manualDisconn.
     */
    public void setDisconnectedListener(final BluetoothDevice device) {
        io.setDisconnectedListener(new NotifyListener() {
            @Override
            public void onNotify(byte[] data) {
                connected = false;
                Intent intent = new Intent("action_update");
                intent.putExtra("status", Constant.banddisconnectedstatus);
                context.sendBroadcast(intent);
                if (!manualDisconn) {
                    connect(device);
                }
            }
        });
    }

    public BluetoothDevice getDevice() {
        return io.getDevice();
    }

    public void readRssi(ActionCallback callback) {
        io.readRssi(callback);
    }

    /**
     * Reads the device-info characteristic and parses it only when its value is exactly 10 bytes.
     * For example, a 10-byte value becomes a BatteryInfo, while a 9- or 11-byte value gives
     * onFail(-1). Failures from io reach the caller unchanged.
     */
    public void getDeviceInfo(final ActionCallback callback) {
        ActionCallback ioCallback = new ActionCallback() {
            @Override
            public void onSuccess(Object data) {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) data;
                Log.d(TAG, "getBatteryInfo result " + Arrays.toString(characteristic.getValue()));
                if (characteristic.getValue().length == 10) {
                    BatteryInfo info = BatteryInfo.fromByteData(characteristic.getValue());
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
     * Writes the byte command for the mode only while connected. When there is no link, or for a
     * mode without a case, nothing is written and the caller gets no error.
     */
    public void startVibration(VibrationMode mode) {
        if (connected) {
            byte[] protocal;
            switch (mode) {
                case VIBRATION_WITH_LIGHT:
                    protocal = Protocol.VIBRATION_WITH_LIGHT;
                    break;
                case VIBRATION_WITH_MIDDLE:
                    protocal = Protocol.VIBRATION_WITH_MIDDLE;
                    break;
                case VIBRATION_WITH_HEAVY:
                    protocal = Protocol.VIBRATION_WITH_HEAVY;
                    break;
                default:
                    return;
            }
            io.writeBandCharacteristic(Profile.UUID_SERVICE_VIBRATION, protocal);
        }
    }

    @Override
    public void onCreate() {
        // io is created here, before any onStartCommand or bind call can use it.
        initialize();
        super.onCreate();
        Log.e(TAG, "--------onDriverMateBandSerivceCreate--------");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "--------onDriverMateBandSerivceStartCommand--------");
        // Selects the command: 11 stops scanning, 12 starts a connect scan, 13 disconnects, 10
        // scans for the list, and 9 reconnects to the saved band. A missing extra, or the null
        // intent of a sticky restart, reads as 0 and does nothing.
        int cmdint = intent == null ? 0 : intent.getIntExtra("CMDINT", 0);
        switch (cmdint) {
            case MConfig.CMDINT_STOP_LIST_BAND:
                stop();
                break;
            case MConfig.CMDINT_CONN_BAND:
                startConnect();
                break;
            case MConfig.CMDINT_DISCONN_BAND:
                disconnect();
                break;
            case MConfig.CMDINT_LIST_BAND:
                scanAndGetList();
                break;
            case MConfig.CMDINT_CONN_SPECIFY_DEVICE:
                disconnect();
                // DEFAULTBAND is a "name-address" key put into deviceMap by a list scan. The map
                // is cleared at the start of every list scan and is empty after a restart, so the
                // band is then taken from the address in the key.
                String bandName = BaseApplication.getSharePreferenceUtil().getString("DEFAULTBAND");
                BluetoothDevice bd = deviceMap.get(bandName);
                // The text after the last '-' is taken as the MAC address, so "bong-X" gives "X";
                // a value with no '-' gives lastIndexOf -1, and the whole string is used.
                if (bd == null && bandName != null)
                    bd = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bandName.substring(bandName.lastIndexOf('-') + 1));
                if (bd == null)
                    break;
                setDisconnectedListener(bd);
                connect(bd);
                // Marks a band as chosen, so a connect scan that is still running ignores further
                // results.
                bandSearched=true;
                break;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A running scan and the GATT connection end with the service.
        stop();
        io.release();
        Log.e(TAG, "--------onDestroy--------");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {
        public DrivermateBandService getService() {
            return DrivermateBandService.this;
        }
    }

    /**
     * Widens a signed byte to the range 0..255: (byte)0xF0 is -16, and -16 & 0xFF gives 240.
     */
    public int getUnsignedByte(byte data) {
        return data & 0xFF;
    }

}
