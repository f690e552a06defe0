package com.dortavan.drivermate.ble.model;

import com.dortavan.drivermate.ble.DrivermateService;

import java.util.UUID;

/**
 * GATT services and characteristics of the camera and of the band, as 16-bit UUIDs in the
 * Bluetooth base UUID.
 */
public class Profile {
    // the camera
    public static final UUID UUID_SERVICE_DRIVERMATE = DrivermateService.uuid16("fff0");
    public static final UUID UUID_DATA_NOTIFICATION = DrivermateService.uuid16("fff1");
    public static final UUID UUID_WRITE_DATA_2_DEVICE = DrivermateService.uuid16("fff2");
    public static final UUID UUID_CHAR_PAIR = DrivermateService.uuid16("fff3");
    public static final UUID UUID_CHAR_DEVICE_INFO = DrivermateService.uuid16("fff4");
    public static final UUID UUID_CHAR_CONTROL_POINT = DrivermateService.uuid16("fff5");

    // the band: advertised service, and the vibration (alert level) service
    public static final UUID UUID_SERVICE_BONG = DrivermateService.uuid16("fee7");
    public static final UUID UUID_SERVICE_VIBRATION = DrivermateService.uuid16("1802");
    public static final UUID UUID_CHAR_VIBRATION = DrivermateService.uuid16("2a06");

    // client characteristic configuration descriptor, written to switch notifications on
    public static final UUID UUID_DESCRIPTOR_CLIENT_CONFIG = DrivermateService.uuid16("2902");
}
