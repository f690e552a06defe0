/*
 * Robolectric tests drive MainActivity through an AndroidHost helper and check what it shows,
 * stores, requests and binds. They cover the first start, a start with the flag stored and every
 * permission granted, a trip through every drawer item with a back press after each, a service
 * connection handed over late, and the back key closing the drawer before a second press exits.
 * Each test gets a fresh host from setUp and starts the activity itself with host.start(). Results
 * are read back from the preference helper, the view tree and Robolectric shadows after the
 * activity has run.
 */
package com.dortavan.drivermate;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dortavan.drivermate.base.BaseApplication;
import com.dortavan.drivermate.base.SharePreferenceUtil;
import com.dortavan.drivermate.ble.DrivermateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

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

    /**
     * Casts the view to TextView, so the id must belong to one; here it is used for the toolbar
     * title, the status text and the search button.
     */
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
        // contains proves the activity wrote the flag, since reading a missing key back as false
        // alone would not tell a default from a stored false.
        assertTrue(sp.contains(MConfig.OpenAlertUnderStatic));
        assertFalse(sp.getBoolean(MConfig.OpenAlertUnderStatic));
        // Request code 1 is expected, and containsAll lets the array hold these three in any
        // order, alongside any other permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)));
    }

    @Test
    public void storedFlagIsKeptAndGrantedPermissionsAreNotAskedAgain() {
        // The flag is stored as true and every entry of APP_PERMISSIONS is granted before the
        // start, so the activity finds nothing to ask for and keeps the stored value.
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
        // Each row holds a drawer item id, the fragment class it must put in content_main and the
        // toolbar title it must set. The last row opens the home screen itself, so its back press
        // is a first back on home.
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
            // The jumptoday control is shown only on the history screen; for example, nav_sharing
            // must leave it GONE.
            assertEquals(screen[0].equals(R.id.nav_historydata) ? View.VISIBLE : View.GONE,
                    activity.findViewById(R.id.jumptoday).getVisibility());

            // The back press goes straight to onKeyDown, and the main looper is idled so the
            // queued fragment change has run before content_main is checked.
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            shadowOf(getMainLooper()).idle();
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof DeviceHomeFragment);
            assertEquals("Device home", text(activity, R.id.toolbar_title));
            assertFalse(activity.isFinishing());
            // Clears the recorded toasts, so each round starts without the ones shown in earlier
            // rounds.
            ShadowToast.reset();
        }
        // the screens left hold no binding and no receiver: only the shown home screen's remain
        Application app = RuntimeEnvironment.getApplication();
        // Copying into a set leaves the shadow's list unchanged, and removeAll drops every
        // connection that was later unbound, so only live bindings are counted.
        Set<ServiceConnection> bound = new HashSet<ServiceConnection>(shadowOf(app).getBoundServiceConnections());
        bound.removeAll(shadowOf(app).getUnboundServiceConnections());
        assertEquals(1, bound.size());
        int receivers = 0;
        // Counts only receivers whose filter carries "action_update"; receivers registered for
        // other actions do not affect the result.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            receivers += wrapper.getIntentFilter().hasAction("action_update") ? 1 : 0;
        }
        assertEquals(1, receivers);
    }

    @Test
    public void bandServiceBoundFirstReachesTheCameraServiceLater() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName cameraService = new ComponentName(app, DrivermateService.class);
        // Marking the camera service unbindable stops Robolectric from connecting it on its own;
        // the first connection the activity bound is then handed the camera's binder by hand.
        shadowOf(app).declareComponentUnbindable(cameraService);
        host.start();
        shadowOf(app).getBoundServiceConnections().get(0).onServiceConnected(cameraService, host.camera.onBind(null));

        // With ALERT2BAND on, connecting the camera peer must leave the band service scanning.
        sp.putBoolean(MConfig.ALERT2BAND, true);
        host.connect(new BlePeer("00:11:22:33:44:55", "Drivermate"));
        assertTrue(host.band.scanning);
    }

    @Test
    public void backTwiceOnDeviceHomeExits() {
        MainActivity activity = host.start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation. The down and up back events below must close
        // the drawer, and no toast is shown, so that press does not count towards exiting.
        drawer.openDrawer(GravityCompat.START, false);
        activity.dispatchKeyEvent(back);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // the drawer slides shut: its animation is stepped as a drawing pass would
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertNull(ShadowToast.getTextOfLatestToast());

        // The first back on the home screen only shows the toast; the second one finishes the
        // activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }
}
