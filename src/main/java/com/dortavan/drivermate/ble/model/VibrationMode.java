/*
 * Enum of three vibration strengths, running from light through middle to heavy.
 */
package com.dortavan.drivermate.ble.model;

public enum VibrationMode {
    VIBRATION_WITH_LIGHT,
    VIBRATION_WITH_MIDDLE,
    VIBRATION_WITH_HEAVY
}
