/*
 * Enum of three constants whose names match those of VibrationMode.
 */
package com.dortavan.drivermate.ble.model;

public enum ConnStatus {
    VIBRATION_WITH_LIGHT,
    VIBRATION_WITH_MIDDLE,
    VIBRATION_WITH_HEAVY
}
