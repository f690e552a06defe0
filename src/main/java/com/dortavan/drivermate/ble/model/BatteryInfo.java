package com.dortavan.drivermate.ble.model;

import java.util.Calendar;

/**
 * The 10 bytes of the device information characteristic: level in percent, the last charge as
 * year since 2000, month (1-12), day, hour, minute, second, the charge cycles (two bytes, low
 * first) and the charging status.
 */
public class BatteryInfo {
    public int level;
    public Calendar lastChargedDate;
    public int cycles;
    public int status;

    public static BatteryInfo fromByteData(byte[] data) {
        BatteryInfo info = new BatteryInfo();
        info.level = data[0] & 0xff;
        info.lastChargedDate = Calendar.getInstance();
        info.lastChargedDate.clear();
        info.lastChargedDate.set(2000 + (data[1] & 0xff), (data[2] & 0xff) - 1, data[3] & 0xff,
                data[4] & 0xff, data[5] & 0xff, data[6] & 0xff);
        info.cycles = (data[7] & 0xff) | (data[8] & 0xff) << 8;
        info.status = data[9] & 0xff;
        return info;
    }
}
