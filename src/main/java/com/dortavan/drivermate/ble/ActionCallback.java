/*
 * Receives the outcome of an asynchronous band operation: result data, or an error code with a
 * message.
 */
package com.dortavan.drivermate.ble;

public interface ActionCallback {
	public void onSuccess(Object data);
	public void onFail(int errorCode, String msg);
}
