/*
 * Exercises MainActivity's device home screen against a camera peer. It covers search, connect and
 * disconnect, reconnection after a dropped link, a failed connect, the scan timeout, the band
 * status dot, the vibrate checkbox and command retries. A connection is started by handing the
 * camera service a CMDINT 1 intent, after which the peer advertises and accepts. The main looper
 * is then run so that posted UI updates land before the assertions.
 */
package com.dortavan.drivermate;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortavan.drivermate.base.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceHomeTest {
    private AndroidHost host;
    private MainActivity activity;
    private final BlePeer camera = new BlePeer("00:11:22:33:44:55", "Drivermate");

    @Before
    public void setUp() {
        host = new AndroidHost();
        activity = host.start();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** What the app's other paths do to connect (the failure screen, the device chooser): CMDINT 1. */
    private void startConnect() {
        // The extras go in a Bundle, and onStartCommand is called on the host's service object
        // directly rather than through startService.
        Intent intent = new Intent(activity, com.dortavan.drivermate.ble.DrivermateService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("CMDINT", 1);
        intent.putExtras(bundle);
        host.camera.onStartCommand(intent, 0, 0);
    }

    private void connect() {
        startConnect();
        camera.advertise();
        camera.acceptConnection(BlePeer.cameraService());
        // Runs posted UI updates so the status text, button and message view reflect the new
        // connection.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The question goes through a proxy on this machine, which records it and answers no.
     */
    @Test
    public void searchAsksTheConfigServerAndConnectsNothingByItself() throws Exception {
        // Requests reach the proxy on its own thread; the queue hands their URIs over to the test
        // thread.
        LinkedBlockingQueue<String> asked = new LinkedBlockingQueue<String>();
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            // Status 503 answers no, with an empty body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        proxy.start();
        // The proxy properties route plain-HTTP requests through the local server; they are
        // cleared in finally so later tests connect directly.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        try {
            // Cleared so that getNextStartedService below sees only services started by this
            // click.
            shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
            activity.findViewById(R.id.searchbtn).performClick();
            assertEquals("http://config.example:8080/drivermate.json", asked.poll(10, TimeUnit.SECONDS));
            // Gives the failed request time to come back before the main looper runs what it
            // posted.
            Thread.sleep(200);
            shadowOf(getMainLooper()).idle();
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            proxy.stop(0);
        }

        assertEquals("Search device", text(R.id.statustext));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // No client was opened to the camera, so nothing connected on its own.
        assertTrue(shadowOf(camera.device).getBluetoothGatts().isEmpty());
    }

    @Test
    public void connectsToTheCameraAndDisconnects() {
        connect();

        assertTrue(host.camera.connected);
        // Expects the app to have written the enable value to the data characteristic's
        // descriptor.
        assertTrue(camera.notificationsOn());
        assertEquals("Device connected", text(R.id.statustext));
        assertEquals("Disconnect", text(R.id.searchbtn));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.msg_text).getVisibility());

        host.click(R.id.searchbtn);

        assertFalse(host.camera.connected);
        assertFalse(shadowOf(camera.gatt).isConnected());
        assertEquals("Please search for your device", text(R.id.statustext));
        assertEquals("Search device", text(R.id.searchbtn));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.msg_text).getVisibility());

        // connected again, a dropped link is restored
        connect();
        camera.dropConnection();
        // Three clients are expected: the first connection, the connection after the disconnect,
        // and one more opened for the dropped link.
        assertEquals(3, shadowOf(camera.device).getBluetoothGatts().size());
    }

    @Test
    public void failedConnectShowsTheFailureAndSearchesAgain() {
        startConnect();
        camera.advertise();
        // The app's first client is taken, and status 133 with STATE_DISCONNECTED is delivered
        // straight to its callback as a failed connect.
        BluetoothGatt gatt = shadowOf(camera.device).getBluetoothGatts().get(0);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(getMainLooper()).idle();

        assertFalse(host.camera.connected);
        assertEquals("Failed to connect the device", text(R.id.searchbtn));
        assertEquals("Search device", text(R.id.statustext));
        // Advertising again is expected to open a second client, which shows that the scan
        // resumed.
        camera.advertise();
        assertEquals(2, shadowOf(camera.device).getBluetoothGatts().size());
    }

    @Test
    public void noDeviceWithinFiveSecondsIsToldSo() {
        startConnect();
        // After four seconds there is no toast yet; one more second, five in all, brings it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse("No device found nearby".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("No device found nearby", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bandDotAndVibrateChoice() {
        ImageView dot = activity.findViewById(R.id.bandstatus_iv);
        int[][] statuses = {{11, R.drawable.online}, {12, R.drawable.errordot}, {13, R.drawable.offline}};
        for (int[] status : statuses) {
            // Statuses 11, 12 and 13 sent on action_update are expected to show the online, error
            // and offline drawables.
            activity.sendBroadcast(new Intent("action_update").putExtra("status", status[0]));
            shadowOf(getMainLooper()).idle();
            assertEquals(status[1], shadowOf(dot.getDrawable()).getCreatedFromResId());
        }

        CheckBox vibrate = activity.findViewById(R.id.bandcheck);
        // The first click is expected to store 0 and the second click 1.
        vibrate.performClick();
        assertEquals(0, BaseApplication.getSharePreferenceUtil().getInt("vibratetype"));
        vibrate.performClick();
        assertEquals(1, BaseApplication.getSharePreferenceUtil().getInt("vibratetype"));
    }

    @Test
    public void refusedCommandIsTriedUpToTheRetryCount() {
        connect();
        camera.refuseWrites = true;
        // With every write refused, the capture command is expected ten times, its retry count,
        // and no more.
        host.camera.captureImage();
        assertEquals(Collections.nCopies(10, "$catch:1#"), camera.written);

        camera.refuseWrites = false;
        camera.written.clear();
        // With refusals off and the log cleared, the next command goes out once.
        host.camera.getNextImage();
        assertEquals(Arrays.asList("$watch:0#"), camera.written);
    }
}
