/*
 * Enum naming four LED colors: red, blue, orange and green.
 */
package com.dortavan.drivermate.ble.model;

public enum LedColor {
    RED,
    BLUE,
    ORANGE,
    GREEN
}
