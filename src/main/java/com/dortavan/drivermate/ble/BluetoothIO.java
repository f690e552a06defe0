/*
 * Callers queue reads and writes as Operation objects. startNext hands the oldest one to GATT only
 * when none is in flight, and the matching GATT callback calls finish, which reports the result
 * and starts the next. The waiting list and current are shared between caller threads and GATT
 * callbacks and are guarded by the list's monitor. Notified values are routed by characteristic
 * UUID to the listeners in notifyListeners.
 */
package com.dortavan.drivermate.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.dortavan.drivermate.ble.listeners.NotifyListener;
import com.dortavan.drivermate.ble.model.Profile;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

/**
 * One GATT link to a device. connect() reports success once the services are discovered. GATT
 * takes one read or write at a time, so operations wait in a queue and each reports to its own
 * callback (which may be null) when the device answers.
 */
public class BluetoothIO extends BluetoothGattCallback {
    private static final String TAG = "BluetoothIO";

    /**
     * Set by connect and cleared only by release; while it is null, a queued operation fails as
     * soon as it comes up.
     */
    public BluetoothGatt gatt;
    /**
     * Cleared as soon as the connect outcome is reported, so that outcome is reported once. While
     * it is set, a disconnect counts as a failed connect.
     */
    private ActionCallback connectCallback;
    private NotifyListener disconnectedListener;
    private final Map<UUID, NotifyListener> notifyListeners = new HashMap<UUID, NotifyListener>();

    private abstract class Operation {
        final ActionCallback callback;

        Operation(ActionCallback callback) {
            this.callback = callback;
        }

        /** Hands the operation to GATT; false when GATT refuses it. */
        abstract boolean start();
    }

    /**
     * Operations in arrival order; current is the one GATT is working on, or null when idle, and
     * both are changed only under this list's lock.
     */
    private final LinkedList<Operation> waiting = new LinkedList<Operation>();
    private Operation current;

    public void connect(Context context, BluetoothDevice device, ActionCallback callback) {
        connectCallback = callback;
        // autoConnect false asks for a direct connection; this object receives all of the link's
        // GATT callbacks.
        gatt = device.connectGatt(context, false, this);
    }

    public void setDisconnectedListener(NotifyListener listener) {
        disconnectedListener = listener;
    }

    public BluetoothDevice getDevice() {
        return gatt == null ? null : gatt.getDevice();
    }

    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * Closes at once instead of waiting for the disconnect callback. Queued operations are dropped
     * without their callbacks hearing anything.
     */
    public void release() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        connectCallback = null;
        disconnectedListener = null;
        notifyListeners.clear();
        dropOperations();
    }

    private void dropOperations() {
        synchronized (waiting) {
            waiting.clear();
            current = null;
        }
    }

    /**
     * Writes to a characteristic of the camera's service.
     */
    public void writeCharacteristic(UUID characteristicUUID, byte[] value, ActionCallback callback) {
        writeCharacteristic(Profile.UUID_SERVICE_DRIVERMATE, characteristicUUID, value, callback);
    }

    public void writeCharacteristic(UUID serviceUUID, UUID characteristicUUID, final byte[] value,
                                    ActionCallback callback) {
        final BluetoothGattCharacteristic chara = find(serviceUUID, characteristicUUID, callback);
        if (chara != null) {
            enqueue(new Operation(callback) {
                boolean start() {
                    // The value is set only when the operation starts, so two queued writes to the
                    // same characteristic each send their own value.
                    chara.setValue(value);
                    return gatt.writeCharacteristic(chara);
                }
            });
        }
    }

    /**
     * Writes to the band's vibration characteristic in the given service.
     */
    public void writeBandCharacteristic(UUID serviceUUID, byte[] value) {
        // With no callback, neither success nor failure of the vibration write is reported.
        writeCharacteristic(serviceUUID, Profile.UUID_CHAR_VIBRATION, value, null);
    }

    public void readCharacteristic(UUID characteristicUUID, ActionCallback callback) {
        final BluetoothGattCharacteristic chara = find(Profile.UUID_SERVICE_DRIVERMATE, characteristicUUID, callback);
        if (chara != null) {
            enqueue(new Operation(callback) {
                boolean start() {
                    return gatt.readCharacteristic(chara);
                }
            });
        }
    }

    /**
     * Writes the value, then reads the characteristic back; the callback gets the read.
     */
    public void writeAndRead(final UUID characteristicUUID, byte[] value, final ActionCallback callback) {
        writeCharacteristic(characteristicUUID, value, new ActionCallback() {
            @Override
            public void onSuccess(Object data) {
                // Runs inside finish after current has been cleared, so the read joins the back of
                // the queue behind anything queued meanwhile.
                readCharacteristic(characteristicUUID, callback);
            }

            @Override
            public void onFail(int errorCode, String msg) {
                // The caller's callback is used here without a null check, so writeAndRead needs a
                // non-null callback. A missing characteristic for the write also ends up here,
                // through find.
                callback.onFail(errorCode, msg);
            }
        });
    }

    /**
     * The callback gets the signal strength as an Integer.
     */
    public void readRssi(ActionCallback callback) {
        // Needs no service lookup; finish boxes the reported rssi into an Integer.
        enqueue(new Operation(callback) {
            boolean start() {
                return gatt.readRemoteRssi();
            }
        });
    }

    /**
     * Switches notifications of a camera characteristic on and hands each value to the listener.
     */
    public void setNotifyListener(UUID characteristicUUID, NotifyListener listener) {
        BluetoothGattCharacteristic chara = find(Profile.UUID_SERVICE_DRIVERMATE, characteristicUUID, null);
        if (chara == null) {
            return;
        }
        // This only enables delivery on the phone; the queued descriptor write below asks the
        // device to send.
        if (!gatt.setCharacteristicNotification(chara, true)) {
            Log.w(TAG, "notifications refused for " + characteristicUUID);
            return;
        }
        // Registered before the descriptor write is queued, so values sent right after the device
        // accepts it already find a listener.
        notifyListeners.put(characteristicUUID, listener);
        final BluetoothGattDescriptor descriptor = chara.getDescriptor(Profile.UUID_DESCRIPTOR_CLIENT_CONFIG);
        if (descriptor != null) {
            // No callback, so a failed descriptor write goes unreported; without the descriptor,
            // only the local switch is made.
            enqueue(new Operation(null) {
                boolean start() {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    return gatt.writeDescriptor(descriptor);
                }
            });
        }
    }

    private BluetoothGattCharacteristic find(UUID serviceUUID, UUID characteristicUUID, ActionCallback callback) {
        // Null when not connected or before services are discovered. A failure is then reported to
        // the callback synchronously, and nothing is queued.
        BluetoothGattService service = gatt == null ? null : gatt.getService(serviceUUID);
        BluetoothGattCharacteristic chara = service == null ? null : service.getCharacteristic(characteristicUUID);
        if (chara == null) {
            Log.w(TAG, "no characteristic " + characteristicUUID);
            if (callback != null) {
                callback.onFail(-1, "no characteristic " + characteristicUUID);
            }
        }
        return chara;
    }

    private void enqueue(Operation operation) {
        synchronized (waiting) {
            waiting.add(operation);
        }
        startNext();
    }

    private void startNext() {
        Operation next;
        synchronized (waiting) {
            // Keeps one operation in flight; a call made while one is running only leaves the new
            // one waiting.
            if (current != null || waiting.isEmpty()) {
                return;
            }
            next = current = waiting.poll();
        }
        // A refused start is finished at once with GATT_FAILURE, which reports it and moves on, so
        // one refusal does not stall the queue.
        if (gatt == null || !next.start()) {
            finish(null, BluetoothGatt.GATT_FAILURE);
        }
    }

    /**
     * Ends the operation in flight, reports it (a success when status is GATT_SUCCESS) and starts
     * the next one.
     */
    private void finish(Object data, int status) {
        Operation done;
        synchronized (waiting) {
            done = current;
            current = null;
        }
        if (done == null) {
            // An answer arriving after the queue was dropped finds no operation and is ignored.
            return;
        }
        if (done.callback != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                done.callback.onSuccess(data);
            } else {
                done.callback.onFail(status, "GATT operation failed, status " + status);
            }
        }
        startNext();
    }

    private void connectFailed(BluetoothGatt gatt, int status, String msg) {
        ActionCallback callback = connectCallback;
        connectCallback = null;
        // The callback is cleared before anything else, so a connect failure is reported only
        // once, and the link is closed before the caller hears of it.
        gatt.close();
        if (callback != null) {
            callback.onFail(status, msg);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.d(TAG, "connection state " + newState + ", status " + status);
        // Discovery starts only on a successful connect. A connected state with an error status,
        // and states such as connecting, fall through and are ignored.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            if (!gatt.discoverServices()) {
                connectFailed(gatt, status, "service discovery did not start");
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            dropOperations();
            // A pending connect callback means the link dropped before discovery finished. That is
            // reported as a connect failure, and the disconnected listener is not called.
            if (connectCallback != null) {
                connectFailed(gatt, status, "connect failed");
            } else {
                gatt.close();
                if (disconnectedListener != null) {
                    disconnectedListener.onNotify(null);
                }
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            ActionCallback callback = connectCallback;
            connectCallback = null;
            if (callback != null) {
                callback.onSuccess(gatt);
            }
        } else {
            connectFailed(gatt, status, "service discovery failed");
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Each completion callback ends the current operation; since only one is ever in flight,
        // the answer belongs to it.
        finish(characteristic, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        finish(characteristic, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        finish(descriptor, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        finish(rssi, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Looked up by characteristic UUID only, so the value goes to whichever listener was set
        // for that UUID.
        NotifyListener listener = notifyListeners.get(characteristic.getUuid());
        if (listener != null) {
            listener.onNotify(characteristic.getValue());
        }
    }
}
