/*
 * Single-method callback interface that receives a raw byte array through onNotify.
 */
package com.dortavan.drivermate.ble.listeners;

public interface NotifyListener {
    public void onNotify(byte[] data);
}
