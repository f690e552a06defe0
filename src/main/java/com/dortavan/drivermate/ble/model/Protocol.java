/*
 * Fixed command payloads kept as public byte arrays. Each constant is one shared array, so callers
 * must send it as it is and never change its elements, or every later use would send the changed
 * bytes.
 */
package com.dortavan.drivermate.ble.model;

/**
 * Byte commands written to the devices' characteristics.
 */
public class Protocol {
    public static final byte[] PAIR = {2};

    public static final byte[] STOP_VIBRATION = {0};
    public static final byte[] VIBRATION_WITH_LIGHT = {1};
    public static final byte[] VIBRATION_WITH_MIDDLE = {2};
    public static final byte[] VIBRATION_WITH_HEAVY = {3};

    // 0x0e, then red, green, blue
    public static final byte[] SET_COLOR_RED = {14, (byte) 0xff, 0, 0};
    public static final byte[] SET_COLOR_BLUE = {14, 0, 0, (byte) 0xff};
    public static final byte[] SET_COLOR_GREEN = {14, 0, (byte) 0xff, 0};
    public static final byte[] SET_COLOR_ORANGE = {14, (byte) 0xff, (byte) 0x80, 0};
}
