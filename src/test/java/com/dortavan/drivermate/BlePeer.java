/*
 * Plays a BLE camera or band for the app under Robolectric's Bluetooth shadows. A test builds a
 * peer and calls advertise so the app's running scans see the device. It then calls
 * acceptConnection, which takes the app's newest GATT client for the device, registers a service
 * on it and puts the peer in place of the client's callback. From then on, connection, discovery
 * and descriptor events pass through to the app's callback unchanged. Characteristic writes are
 * logged in written before they are forwarded, and notify and reply push camera data to the app.
 * acceptConnection must run before notify, reply, dropConnection or notificationsOn, since they
 * all use gatt.
 */
package com.dortavan.drivermate;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.dortavan.drivermate.ble.model.Profile;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays a BLE device (the camera or the band) through Robolectric's Bluetooth shadows: it
 * advertises to the running scans, accepts the app's GATT connection with its services, records
 * every write (or refuses it) and sends notifications.
 */
public class BlePeer extends BluetoothGattCallback {
    public final BluetoothDevice device;
    /**
     * The app's client for this device, set by acceptConnection; null until then.
     */
    public BluetoothGatt gatt;
    /**
     * The app's own callback, saved so that every override and notify can forward to it after the
     * peer has replaced it on the shadow gatt.
     */
    private BluetoothGattCallback app;
    /**
     * Each characteristic write decoded as UTF-8, in arrival order; refused writes are recorded
     * too.
     */
    public final List<String> written = new ArrayList<String>();
    /**
     * When true, the app is told GATT_WRITE_NOT_PERMITTED for every write in place of the shadow's
     * status.
     */
    public boolean refuseWrites;

    public BlePeer(String address, String name) {
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
    }

    public static BluetoothGattService cameraService() {
        BluetoothGattService service = new BluetoothGattService(Profile.UUID_SERVICE_DRIVERMATE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // A notify-only data characteristic carrying the client configuration descriptor that
        // notificationsOn reads back.
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(Profile.UUID_DATA_NOTIFICATION,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        data.addDescriptor(new BluetoothGattDescriptor(Profile.UUID_DESCRIPTOR_CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        service.addCharacteristic(new BluetoothGattCharacteristic(Profile.UUID_WRITE_DATA_2_DEVICE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    public static BluetoothGattService bandService() {
        BluetoothGattService service = new BluetoothGattService(Profile.UUID_SERVICE_VIBRATION,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(Profile.UUID_CHAR_VIBRATION,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    public void advertise() {
        // RSSI of -50, no scan record and timestamp 0.
        ScanResult result = new ScanResult(device, null, -50, 0);
        // Walks a copy of the callback list, so a callback that starts or stops a scan while
        // handling the result cannot change the list being walked.
        for (ScanCallback callback : new ArrayList<ScanCallback>(shadowOf(
                BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Takes the app's newest GATT client to this device, shows the services and connects. */
    public void acceptConnection(BluetoothGattService service) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The last client is taken so that after a reconnect, which opens another client for the
        // same device, the peer answers on the new one.
        gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        // Registered on the shadow so the app's service discovery finds this service and its
        // requests to enable notification on each characteristic are accepted.
        shadow.addDiscoverableService(service);
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            shadow.allowCharacteristicNotification(characteristic);
        }
        // The app's callback is read before the peer installs itself, and the swap comes before
        // notifyConnection so the connection event already flows through the peer.
        app = shadow.getGattCallback();
        shadow.setGattCallback(this);
        shadow.notifyConnection(device.getAddress());
    }

    public void dropConnection() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** Sends a notification of the camera's data characteristic. */
    public void notify(byte... value) {
        BluetoothGattCharacteristic data = gatt.getService(Profile.UUID_SERVICE_DRIVERMATE)
                .getCharacteristic(Profile.UUID_DATA_NOTIFICATION);
        // The value is set on the characteristic instance the app got from discovery, and the
        // app's callback is called directly, bypassing the shadow.
        data.setValue(value);
        app.onCharacteristicChanged(gatt, data, value);
    }

    /** Sends a reply: the order code, the text's length, then the text. */
    public void reply(int orderCode, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Example: reply(4, "V2.1") builds the 6 bytes {4, 4, 'V', '2', '.', '1'}. The length cast
        // keeps only the low 8 bits, so a 300-byte text is sent with length byte 44.
        byte[] packet = new byte[bytes.length + 2];
        packet[0] = (byte) orderCode;
        packet[1] = (byte) bytes.length;
        System.arraycopy(bytes, 0, packet, 2, bytes.length);
        notify(packet);
    }

    public boolean notificationsOn() {
        BluetoothGattDescriptor config = gatt.getService(Profile.UUID_SERVICE_DRIVERMATE)
                .getCharacteristic(Profile.UUID_DATA_NOTIFICATION).getDescriptor(Profile.UUID_DESCRIPTOR_CLIENT_CONFIG);
        // Returns false until the app writes the enable value; a descriptor that was never written
        // has a null value, which compares unequal.
        return java.util.Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        app.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Logged before forwarding, so writes that are then refused still appear in written.
        written.add(new String(characteristic.getValue(), StandardCharsets.UTF_8));
        app.onCharacteristicWrite(gatt, characteristic,
                refuseWrites ? BluetoothGatt.GATT_WRITE_NOT_PERMITTED : status);
    }
}
