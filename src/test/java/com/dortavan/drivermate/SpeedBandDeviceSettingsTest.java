/*
 * Robolectric tests cover the camera and band services, which act on intents carrying a CMDINT
 * code, together with the screens that send those codes. They check GPS speed switching the
 * alerts, alarm commands, the device settings switches and capture buttons, the device and band
 * choosers, band connect, drop and reconnect, restarts with a null intent, and teardown. setUp
 * starts the activity, connects a camera peer and delivers the intents started so far, so every
 * test begins with those already handled. The helpers work in pairs: command and startedCommands
 * feed intents to the services, while listed, icons and activeScans read back what the choosers
 * and the Bluetooth LE scanner hold.
 */
package com.dortavan.drivermate;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dortavan.drivermate.base.BaseApplication;
import com.dortavan.drivermate.base.SharePreferenceUtil;
import com.dortavan.drivermate.ble.model.Protocol;
import com.dortavan.drivermate.ble.model.VibrationMode;
import com.dortavan.drivermate.setting.ChooseBandActivity;
import com.dortavan.drivermate.setting.ChooseDeviceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeedBandDeviceSettingsTest {
    private AndroidHost host;
    private MainActivity activity;
    private final BlePeer camera = new BlePeer("00:11:22:33:44:55", "Drivermate");
    private SharePreferenceUtil sp;

    @Before
    public void setUp() {
        host = new AndroidHost();
        sp = BaseApplication.getSharePreferenceUtil();
        activity = host.start();
        host.connect(camera);
        host.deliverStartedIntents();
    }

    /**
     * gpsalarm is added only when it is non-null, so null sends an intent without that extra. The
     * intent goes straight to the camera service's onStartCommand rather than through
     * startService.
     */
    private void command(int cmdint, Boolean gpsalarm) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("CMDINT", cmdint);
        if (gpsalarm != null) bundle.putBoolean("gpsalarm", gpsalarm);
        intent.putExtras(bundle);
        host.camera.onStartCommand(intent, 0, 0);
    }

    /** GPS fixes as the location service hands them on, until the camera is written to (3 s at most). */
    private void fix(float speed) throws InterruptedException {
        // The loop ends as soon as the written list grows past its size on entry. A speed that
        // causes no write runs all 30 rounds of a 100 ms real sleep plus 500 ms of looper time.
        int writes = camera.written.size();
        for (int i = 0; i < 30 && camera.written.size() == writes; i++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(31.23);
            location.setLongitude(121.47);
            location.setAccuracy(5);
            location.setSpeed(speed);
            Bundle extras = new Bundle();
            extras.putInt("satellites", 10);
            location.setExtras(extras);
            // Both the wall-clock time and the elapsed realtime are set to now for each fix, and
            // every fix reports 10 satellites with 5 m accuracy.
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
            Thread.sleep(100);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    @Test
    public void gpsSpeedSwitchesTheAlerts() throws InterruptedException {
        // GPS alerts need the location permissions granted, the GPS provider enabled and gpsalarm
        // stored as true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        sp.putBoolean("gpsalarm", true);

        // Command 3 writes "$alarm:1#" at once, and "$alarm:2#" follows after 2 s of looper time.
        command(3, null);
        assertEquals(Arrays.asList("$alarm:1#"), camera.written);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("$alarm:1#", "$alarm:2#"), camera.written);

        camera.written.clear();
        // Trace: 6 m/s writes "$alarm:3#"; 5 m/s writes nothing, so its fix runs all rounds; 4 m/s
        // writes "$alarm:2#".
        fix(6f);
        assertEquals(Arrays.asList("$alarm:3#"), camera.written);
        fix(5f);
        assertEquals(Arrays.asList("$alarm:3#"), camera.written);
        fix(4f);
        assertEquals(Arrays.asList("$alarm:3#", "$alarm:2#"), camera.written);
    }

    @Test
    public void alertCommandsFollowTheAlarmMode() {
        // Command 4 with gpsalarm true sends "$alarm:2#". With it false, the value follows
        // alarmtype: 0 sends "$alarm:0#" and 1 sends "$alarm:1#". Command 23 sends "$alarm:0#".
        command(4, true);
        sp.putInt("alarmtype", 0);
        command(4, false);
        sp.putInt("alarmtype", 1);
        command(4, false);
        command(23, null);
        assertEquals(Arrays.asList("$alarm:2#", "$alarm:0#", "$alarm:1#", "$alarm:0#"), camera.written);

        // After command 2, neither 23 nor 3 writes anything, so the count stays at 4.
        command(2, null);
        command(23, null);
        command(3, null);
        assertEquals(4, camera.written.size());
    }

    /**
     * The switches on the device settings screen are ToggleButtons; other ids would fail the cast.
     */
    private boolean checked(int id) {
        return ((ToggleButton) activity.findViewById(id)).isChecked();
    }

    @Test
    public void deviceSettingsSwitchesAndCaptureButtons() {
        // Both flags are stored before the screen opens, so the switches must show them on first
        // display. OpenAlertUnderStatic was written as false by the start-up in setUp.
        sp.putBoolean(MConfig.ALERT2BAND, true);
        sp.putBoolean(MConfig.INCREASESENSTIVE, true);
        host.open(R.id.nav_devicesettings);
        assertTrue(checked(R.id.connectBand_switch));
        assertFalse(checked(R.id.speeddetect_switch));
        assertTrue(checked(R.id.increaseSenstive_switch));

        host.click(R.id.connectBand_switch);
        assertFalse(sp.getBoolean(MConfig.ALERT2BAND));
        host.click(R.id.increaseSenstive_switch);
        assertFalse(sp.getBoolean(MConfig.INCREASESENSTIVE));
        host.click(R.id.speeddetect_switch);
        assertTrue(sp.getBoolean(MConfig.OpenAlertUnderStatic));
        host.click(R.id.speeddetect_switch);
        assertFalse(sp.getBoolean(MConfig.OpenAlertUnderStatic));
        // The four switch clicks and the four buttons together leave six commands, in the order
        // they were written.
        for (int button : new int[]{R.id.captureimage_btn, R.id.getnextimage_btn, R.id.getlastimage_btn, R.id.captureimage_btn2}) {
            host.click(button);
        }
        assertEquals(Arrays.asList("$alarm:1#", "$alarm:0#", "$catch:1#", "$watch:0#", "$watch:0xff#", "$catchshow#"),
                camera.written);
    }

    /**
     * Reads the adapter items as strings, which the choosers form as name, dash, address.
     */
    private List<String> listed(android.app.Activity chooser) {
        ListView list = chooser.findViewById(R.id.list_view);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add((String) list.getAdapter().getItem(i));
        }
        return names;
    }

    /**
     * Drains every started-service intent and records its CMDINT code, if it has one. Class names
     * ending in DrivermateService go to the camera service and all others to the band service. The
     * looper then runs for one frame delay only, so a spinning refresh control does not keep it
     * busy.
     */
    private List<Integer> startedCommands() {
        List<Integer> commands = new ArrayList<Integer>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.hasExtra("CMDINT")) {
                commands.add(intent.getIntExtra("CMDINT", 0));
            }
            if (intent.getComponent().getClassName().endsWith("DrivermateService")) {
                host.camera.onStartCommand(intent, 0, 0);
            } else {
                host.band.onStartCommand(intent, 0, 0);
            }
        }
        shadowOf(getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        return commands;
    }

    /**
     * Reads the checked icon of each child view, so only rows that have been laid out are counted.
     */
    private List<Integer> icons(android.app.Activity chooser) {
        ListView list = chooser.findViewById(R.id.list_view);
        List<Integer> icons = new ArrayList<Integer>();
        for (int i = 0; i < list.getChildCount(); i++) {
            icons.add(list.getChildAt(i).findViewById(R.id.checked_icon).getVisibility());
        }
        return icons;
    }

    /**
     * Counts the scan callbacks registered on the default adapter's LE scanner; 0 means no scan is
     * running.
     */
    private int activeScans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size();
    }

    @Test
    public void deviceChooserListsScansAndChoosesTheDevice() {
        host.open(R.id.nav_devicesettings);
        host.click(R.id.name_connected);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // setup takes the chooser through create, start and resume, and its start must ask for
        // command 7.
        ActivityController<ChooseDeviceActivity> controller = Robolectric.buildActivity(ChooseDeviceActivity.class, request.intent).setup();
        ChooseDeviceActivity chooser = controller.get();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(7), startedCommands());
        // a second list scan takes the first one's place, and the camera stays connected
        command(7, null);
        assertEquals(1, activeScans());
        camera.written.clear();
        host.camera.captureImage();
        assertEquals(Arrays.asList("$catch:1#"), camera.written);

        BlePeer first = new BlePeer("AA:00:00:00:00:01", "Drivermate");
        BlePeer second = new BlePeer("AA:00:00:00:00:02", "Drivermate");
        // Each peer advertises twice, yet each appears once, listed as name and address.
        for (BlePeer peer : new BlePeer[]{first, second, first, second}) {
            peer.advertise();
        }
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("Drivermate-AA:00:00:00:00:01", "Drivermate-AA:00:00:00:00:02"), listed(chooser));

        // the refresh control spins while it scans: frames are stepped, not run to the end
        ShadowChoreographer.setPaused(true);
        chooser.findViewById(R.id.refreshbtn).performClick();
        assertEquals(Arrays.asList(8), startedCommands());
        assertEquals(0, activeScans());
        chooser.findViewById(R.id.refreshbtn).performClick();
        assertEquals(Arrays.asList(7), startedCommands());
        assertEquals(1, activeScans());

        // Picking row 0 stores the default device without sending any command. Once the
        // autoconnect switch is on, picking row 1 sends 2 and then 1, leaves the camera
        // unconnected and shows the checked icon on row 1 only.
        shadowOf((ListView) chooser.findViewById(R.id.list_view)).performItemClick(0);
        assertEquals("Drivermate-AA:00:00:00:00:01", sp.getString(MConfig.DEFAULTDEVICE));
        assertEquals(Collections.emptyList(), startedCommands());
        chooser.findViewById(R.id.connect_switch).performClick();
        assertTrue(sp.getBoolean(MConfig.AUTOCONN));
        shadowOf((ListView) chooser.findViewById(R.id.list_view)).performItemClick(1);
        assertEquals("Drivermate-AA:00:00:00:00:02", sp.getString(MConfig.DEFAULTDEVICE));
        assertEquals(Arrays.asList(2, 1), startedCommands());
        assertFalse(host.camera.connected);
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE), icons(chooser));

        // The back button finishes the chooser, and the result handed to the activity updates the
        // shown device name.
        chooser.findViewById(R.id.back_btn).performClick();
        assertTrue(chooser.isFinishing());
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, new Intent());
        assertEquals("Drivermate-AA:00:00:00:00:02", ((TextView) activity.findViewById(R.id.name_connected)).getText().toString());

        // a device found after the chooser is gone is not put on it
        chooser.findViewById(R.id.refreshbtn).performClick();
        chooser.findViewById(R.id.refreshbtn).performClick();
        assertEquals(Arrays.asList(8, 7), startedCommands());
        controller.destroy();
        new BlePeer("AA:00:00:00:00:03", "Drivermate").advertise();
        assertEquals(2, listed(chooser).size());
    }

    @Test
    public void bandChooserListsOnlyBands() {
        host.open(R.id.nav_devicesettings);
        host.click(R.id.bandname_connected);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ChooseBandActivity chooser = Robolectric.buildActivity(ChooseBandActivity.class, request.intent).setup().get();
        shadowOf(getMainLooper()).idle();
        // The chooser's start asks for command 10. Sending 10 to the band service again still
        // leaves one active scan.
        assertEquals(Arrays.asList(10), startedCommands());
        host.band.onStartCommand(new Intent().putExtra("CMDINT", 10), 0, 0);
        assertEquals(1, activeScans());

        // Of three advertisers, only the one named bong3 is listed.
        new BlePeer("BB:00:00:00:00:01", "bong3").advertise();
        new BlePeer("BB:00:00:00:00:02", "Drivermate").advertise();
        new BlePeer("BB:00:00:00:00:03", "band").advertise();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("bong3-BB:00:00:00:00:01"), listed(chooser));

        // Refresh sends 11 and stops the band scan.
        chooser.findViewById(R.id.refreshbtn).performClick();
        assertEquals(Arrays.asList(11), startedCommands());
        assertEquals(0, activeScans());

        // Picking the row stores the default band. The connectBand switch then sends 12 when
        // turned on and 13 when turned off, storing ALERT2BAND to match each time.
        shadowOf((ListView) chooser.findViewById(R.id.list_view)).performItemClick(0);
        assertEquals("bong3-BB:00:00:00:00:01", sp.getString(MConfig.DEFAULTBAND));
        chooser.findViewById(R.id.connectBand_switch).performClick();
        assertTrue(sp.getBoolean(MConfig.ALERT2BAND));
        assertEquals(Arrays.asList(12), startedCommands());
        chooser.findViewById(R.id.connectBand_switch).performClick();
        assertFalse(sp.getBoolean(MConfig.ALERT2BAND));
        assertEquals(Arrays.asList(13), startedCommands());

        chooser.findViewById(R.id.back_btn).performClick();
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, new Intent());
        assertEquals("bong3-BB:00:00:00:00:01", ((TextView) activity.findViewById(R.id.bandname_connected)).getText().toString());
    }

    @Test
    public void bandConnectsReconnectsAndVibrates() {
        ImageView dot = activity.findViewById(R.id.bandstatus_iv);
        BlePeer band = new BlePeer("BB:00:00:00:00:01", "bong3");
        // Command 12 plus an advertisement make the service open a GATT to the band. Failing that
        // first GATT with status 133 sets the error dot.
        host.band.onStartCommand(new Intent().putExtra("CMDINT", 12), 0, 0);
        band.advertise();
        BluetoothGatt failed = shadowOf(band.device).getBluetoothGatts().get(0);
        shadowOf(failed).getGattCallback().onConnectionStateChange(failed, 133, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(getMainLooper()).idle();
        assertEquals(R.drawable.errordot, shadowOf(dot.getDrawable()).getCreatedFromResId());

        // After 30 s of looper time a new command 12 and advertisement connect, and the band
        // service is accepted, which shows the online dot.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        host.band.onStartCommand(new Intent().putExtra("CMDINT", 12), 0, 0);
        band.advertise();
        band.acceptConnection(BlePeer.bandService());
        shadowOf(getMainLooper()).idle();
        assertTrue(host.band.connected);
        assertEquals(R.drawable.online, shadowOf(dot.getDrawable()).getCreatedFromResId());

        // A dropped link shows the offline dot, and a vibration sent while disconnected writes
        // nothing.
        band.dropConnection();
        shadowOf(getMainLooper()).idle();
        assertFalse(host.band.connected);
        assertEquals(R.drawable.offline, shadowOf(dot.getDrawable()).getCreatedFromResId());
        host.band.startVibration(VibrationMode.VIBRATION_WITH_HEAVY);
        assertTrue(band.written.isEmpty());

        // The link comes back without a new command, and the vibration is then written as the
        // protocol's heavy-vibration bytes.
        band.acceptConnection(BlePeer.bandService());
        shadowOf(getMainLooper()).idle();
        assertTrue(host.band.connected);
        host.band.startVibration(VibrationMode.VIBRATION_WITH_HEAVY);
        assertEquals(Arrays.asList(new String(Protocol.VIBRATION_WITH_HEAVY)), band.written);

        // a manual disconnect stays, and a later connection is restored again
        host.band.onStartCommand(new Intent().putExtra("CMDINT", 13), 0, 0);
        assertFalse(host.band.connected);
        // So far there are three GATTs: the failed one, the connection after 30 s and the
        // reconnect after the drop; command 13 opens none. A fresh connect followed by a drop then
        // adds two, one for the connection and one for the reconnect, which gives 5.
        assertEquals(3, shadowOf(band.device).getBluetoothGatts().size());
        host.band.onStartCommand(new Intent().putExtra("CMDINT", 12), 0, 0);
        band.advertise();
        band.acceptConnection(BlePeer.bandService());
        band.dropConnection();
        assertEquals(5, shadowOf(band.device).getBluetoothGatts().size());
    }

    @Test
    public void restartedServicesTakeTheNullIntentAndConnectTheSavedChoices() {
        // Both services accept a null intent, as they get when restarted, before the saved choices
        // are written.
        host.camera.onStartCommand(null, 0, 0);
        host.band.onStartCommand(null, 0, 0);
        sp.putString(MConfig.DEFAULTDEVICE, "Drivermate-AA:00:00:00:00:02");
        sp.putString(MConfig.DEFAULTBAND, "bong3-BB:00:00:00:00:01");
        // Command 9 connects each service to the address after the dash in its saved string; for
        // example, "Drivermate-AA:00:00:00:00:02" gives AA:00:00:00:00:02. The camera peer from
        // setUp keeps its single GATT, so no new one was opened to it.
        command(9, null);
        host.band.onStartCommand(new Intent().putExtra("CMDINT", 9), 0, 0);
        assertEquals("AA:00:00:00:00:02", host.camera.getDevice().getAddress());
        assertEquals(1, shadowOf(camera.device).getBluetoothGatts().size());
        assertEquals("BB:00:00:00:00:01", host.band.getDevice().getAddress());
    }

    @Test
    public void destroyedServicesEndTheirScansAndLink() {
        // A camera list scan from command 7 and a band scan from command 10 are running.
        // Destroying both services must leave no scan and close the camera's GATT.
        command(7, null);
        host.band.onStartCommand(new Intent().putExtra("CMDINT", 10), 0, 0);
        host.camera.onDestroy();
        host.band.onDestroy();
        assertEquals(0, activeScans());
        assertTrue(shadowOf(camera.gatt).isClosed());
    }
}
