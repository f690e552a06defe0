package com.dortavan.drivermate;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dortavan.drivermate.base.BaseApplication;
import com.dortavan.drivermate.base.SharePreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private AndroidHost host;
    private SharePreferenceUtil sp;

    @Before
    public void setUp() {
        host = new AndroidHost();
        sp = BaseApplication.getSharePreferenceUtil();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsDeviceHomeStoresTheFlagAndAsksForPermissions() {
        MainActivity activity = host.start();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof DeviceHomeFragment);
        assertEquals("Device home", text(activity, R.id.toolbar_title));
        assertEquals("Please search for your device", text(activity, R.id.statustext));
        assertEquals("Search device", text(activity, R.id.searchbtn));
        assertTrue(sp.contains(MConfig.OpenAlertUnderStatic));
        assertFalse(sp.getBoolean(MConfig.OpenAlertUnderStatic));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)));
    }

    @Test
    public void storedFlagIsKeptAndGrantedPermissionsAreNotAskedAgain() {
        sp.putBoolean(MConfig.OpenAlertUnderStatic, true);
        for (com.dortavan.drivermate.permission.AppPermissions p : MainActivity.APP_PERMISSIONS) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(p.getPermission());
        }
        MainActivity activity = host.start();

        assertTrue(sp.getBoolean(MConfig.OpenAlertUnderStatic));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void drawerShowsEveryScreenAndBackReturnsToDeviceHome() {
        MainActivity activity = host.start();
        Object[][] screens = {
                {R.id.nav_historydata, HistoryDataFragment.class, "History"},
                {R.id.nav_sharing, SharingFragment.class, "Sharing contacts"},
                {R.id.nav_settings, NewSettingsFragment.class, "Settings"},
                {R.id.nav_advanced, AdvancedFragment.class, "Advanced"},
                {R.id.adjust, RealtimePositionFragment.class, "Adjust"},
                {R.id.nav_devicesettings, SettingsFragment.class, "Device settings"},
                {R.id.nav_about, AboutFragment.class, "About"},
                {R.id.nav_devicehome, DeviceHomeFragment.class, "Device home"}};
        for (Object[] screen : screens) {
            host.open((Integer) screen[0]);
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
            assertEquals(screen[1], shown.getClass());
            assertEquals(screen[2], text(activity, R.id.toolbar_title));
            assertEquals(screen[0].equals(R.id.nav_historydata) ? View.VISIBLE : View.GONE,
                    activity.findViewById(R.id.jumptoday).getVisibility());

            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            shadowOf(getMainLooper()).idle();
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof DeviceHomeFragment);
            assertEquals("Device home", text(activity, R.id.toolbar_title));
            assertFalse(activity.isFinishing());
            ShadowToast.reset();
        }
    }

    @Test
    public void backTwiceOnDeviceHomeExits() {
        MainActivity activity = host.start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }
}
