/*
 * Tests the app's handling of camera notifications from end to end under Robolectric. Each test
 * starts with the camera peer connected, feeds it raw packets or text replies, and then checks the
 * database, shared preferences, band writes, toasts and outgoing alerts. Alert tests that send
 * mail and SMS first call startServers, which runs a local GreenMail SMTP server and an HTTP
 * server for the SMS endpoint, names them in system properties and seeds two contacts. tearDown
 * stops both servers and clears those properties. Background sends are awaited by polling the
 * request queue with a timeout and then running the main looper.
 */
package com.dortavan.drivermate;

import android.content.Intent;
import android.os.Environment;

import com.amap.api.location.AMapLocation;
import com.dortavan.drivermate.base.BaseApplication;
import com.dortavan.drivermate.base.SharePreferenceUtil;
import com.dortavan.drivermate.ble.model.Protocol;
import com.dortavan.drivermate.db.DBHelper;
import com.dortavan.drivermate.model.DriveDataReported;
import com.dortavan.drivermate.model.SharingItem;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraNotificationTest {
    private AndroidHost host;
    private final BlePeer camera = new BlePeer("00:11:22:33:44:55", "Drivermate");
    private SharePreferenceUtil sp;
    private GreenMail smtp;
    private HttpServer smsServer;
    /**
     * Filled on the HTTP server's thread and read on the test thread, hence a blocking queue; a
     * timed poll that returns null also proves nothing was sent.
     */
    private final LinkedBlockingQueue<JSONObject> smsRequests = new LinkedBlockingQueue<JSONObject>();
    /**
     * HTTP status the fake SMS endpoint answers with; failedSmsIsSentAgainTwice switches it to
     * 500.
     */
    private int smsAnswer = 200;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        sp = BaseApplication.getSharePreferenceUtil();
        host.start();
        host.connect(camera);
    }

    @After
    public void tearDown() {
        if (smtp != null) smtp.stop();
        if (smsServer != null) smsServer.stop(0);
        System.clearProperty("mail.smtp.host");
        System.clearProperty("mail.smtp.port");
        System.clearProperty("avoscloud.server");
    }

    private void startServers() throws Exception {
        // A dynamic port avoids clashes between runs, and authentication is off so the stored test
        // password is accepted.
        smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort())
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        smtp.start();
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
        // Port 0 lets the system pick a free port, which is read back for the avoscloud.server
        // property.
        smsServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        smsServer.createContext("/1.1/requestSmsCode", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // A body that is not JSON makes the handler throw, so nothing reaches the queue and
            // the waiting poll returns null.
            try {
                smsRequests.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // A length of -1 sends the status with an empty body.
            exchange.sendResponseHeaders(smsAnswer, -1);
            exchange.close();
        });
        smsServer.start();
        System.setProperty("avoscloud.server", "http://127.0.0.1:" + smsServer.getAddress().getPort());
        // The mail test expects this username as the sender of the alert message.
        sp.putString("MAILUSERNAME", "alerts@drivermate.example");
        sp.putString("MAILPASSWORD", "test password");
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        // One e-mail contact and one phone contact, so each triggered alert is expected to yield
        // exactly one message and one SMS request.
        for (String contact : new String[]{"driver.family@mail.example", "13800000000"}) {
            SharingItem item = new SharingItem();
            item.setSharingContent(contact);
            db.insertSharingItem(item);
        }
    }

    private void alerts(int count) {
        for (int i = 0; i < count; i++) {
            // Every alert carries the same bytes; the SMS test expects it reported as a heavy
            // fatigue alert.
            camera.notify((byte) 1, (byte) 0, (byte) 1, (byte) 2);
        }
    }

    /** Runs the main looper until the background sends have answered. */
    private JSONObject nextSmsRequest() throws Exception {
        // Waits up to 10 seconds for the handler and returns null on timeout; the short sleep and
        // idle then let the send finish and run whatever it posted to the main looper.
        JSONObject request = smsRequests.poll(10, TimeUnit.SECONDS);
        Thread.sleep(100);
        shadowOf(getMainLooper()).idle();
        return request;
    }

    @Test
    public void driveRecordIsStored() {
        // Bytes 2 and 3 read little-endian as 0x012C = 300, the asserted recordtime; 7 is the
        // asserted identifySn, and the next six bytes are the asserted ratios.
        camera.notify(new byte[]{2, 7, 0x2c, 0x01, 90, 6, 4, 80, 15, 5, 0, 0, 0, 0});
        // One byte shorter than the first packet; the test expects it to add no row, so id 2 stays
        // empty.
        camera.notify(new byte[]{2, 8, 0x2c, 0x01, 90, 6, 4, 80, 15, 5, 0, 0, 0});

        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        DriveDataReported row = db.queryDriveDataReportedById(1);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), row.createDate);
        assertEquals(7, row.identifySn);
        assertEquals(300, row.recordtime);
        assertArrayEquals(new int[]{90, 6, 4, 80, 15, 5}, new int[]{row.normalFatigueRatio, row.lightFatigueRatio,
                row.heavyFatigueRatio, row.normalDistractedRatio, row.lightDistractedRatio, row.heavyDistractedRatio});
        assertNull(db.queryDriveDataReportedById(2));
    }

    @Test
    public void alertVibratesTheBandByLevel() {
        // With vibratetype 0 and ALERT2BAND on, the test expects one band write for each alert
        // that has a level.
        sp.putInt("vibratetype", 0);
        sp.putBoolean("ALERT2BAND", true);
        BlePeer band = new BlePeer("66:55:44:33:22:11", "bong2");
        // CMDINT 12 is handed to the band service object, after which the band peer advertises to
        // its scan and accepts the connection.
        Intent connectBand = new Intent().putExtra("CMDINT", 12);
        host.band.onStartCommand(connectBand, 0, 0);
        band.advertise();
        band.acceptConnection(BlePeer.bandService());
        assertTrue(host.band.connected);

        for (int level = 1; level <= 3; level++) {
            camera.notify((byte) 1, (byte) 0, (byte) 1, (byte) level);
        }
        // A three-byte alert with no level byte, and an alert sent after vibratetype becomes 1,
        // must both add no write, so only three vibrations are expected.
        camera.notify((byte) 1, (byte) 0, (byte) 1);
        sp.putInt("vibratetype", 1);
        camera.notify((byte) 1, (byte) 0, (byte) 1, (byte) 1);

        assertEquals(Arrays.asList(new String(Protocol.VIBRATION_WITH_LIGHT), new String(Protocol.VIBRATION_WITH_MIDDLE),
                new String(Protocol.VIBRATION_WITH_HEAVY)), band.written);
    }

    @Test
    public void everySixthAlertTellsEachContact() throws Exception {
        startServers();
        sp.putInt("alarmtype", 0);

        // Five alerts send nothing; the sixth triggers one SMS and one e-mail, and the 200 ms poll
        // at the end shows that no second SMS follows.
        alerts(5);
        assertEquals(0, smtp.getReceivedMessages().length);
        assertTrue(smsRequests.isEmpty());

        alerts(1);
        JSONObject sms = nextSmsRequest();
        assertEquals("13800000000", sms.getString("mobilePhoneNumber"));
        assertEquals("warning_template", sms.getString("template"));
        assertEquals("Fatigue", sms.getString("dangertype"));
        assertEquals("Heavy", sms.getString("dangerlevel"));
        // No location fix has arrived, so the reported speed is 0.
        assertEquals("0", sms.getString("speed"));
        assertTrue(sms.getString("time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        assertEquals("driver.family@mail.example", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
        assertEquals("alerts@drivermate.example", smtp.getReceivedMessages()[0].getFrom()[0].toString());
        assertEquals("1/0", new String(smtp.getReceivedMessages()[0].getRawInputStream().readAllBytes(),
                StandardCharsets.UTF_8).trim());
        assertNull(smsRequests.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void failedSmsIsSentAgainTwice() throws Exception {
        startServers();
        smsAnswer = 500;
        // With every answer 500, the SMS is sent three times in all, the first try plus two
        // retries, and the 500 ms poll then finds no fourth.
        alerts(6);
        for (int attempt = 0; attempt < 3; attempt++) {
            assertEquals("13800000000", nextSmsRequest().getString("mobilePhoneNumber"));
        }
        assertNull(smsRequests.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void lowSpeedModeCountsOnlyAlertsAbove40KmH() throws Exception {
        startServers();
        // With alarmtype 1 and no speed known yet, six alerts are expected to send nothing.
        sp.putInt("alarmtype", 1);
        alerts(6);
        assertNull(smsRequests.poll(300, TimeUnit.MILLISECONDS));

        AMapLocation fix = new AMapLocation("gps");
        // 12 m/s is 43.2 km/h, which is above the limit, and the SMS reports it as "43".
        fix.setSpeed(12f);
        host.camera.onGPSUpdate(fix);
        alerts(6);
        assertEquals("43", nextSmsRequest().getString("speed"));
    }

    @Test
    public void imagePacketsAreSavedAsAJpeg() throws Exception {
        // A packet with byte 4 set that arrives before any packet with byte 4 zero is expected to
        // save no image.
        byte[] late = {3, 0, 2, 0, 1, 9, 9, 9};
        camera.notify(late);
        assertNull(sp.getString("realtimefacepath"));

        byte[] first = new byte[20];
        byte[] second = new byte[20];
        first[0] = second[0] = 3;
        first[2] = second[2] = 2;
        // The two packets differ only in byte 4 and in their payload, which is bytes 5 to 19 of
        // each.
        second[4] = 1;
        for (int i = 5; i < 20; i++) {
            first[i] = (byte) i;
            second[i] = (byte) (100 + i);
        }
        camera.notify(first);
        assertNull(sp.getString("realtimefacepath"));
        camera.notify(second);

        File image = new File(sp.getString("realtimefacepath"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "drivermate"), image.getParentFile());
        assertTrue(image.getName().endsWith(".jpg"));
        // The expected file is 45 bytes long: the first packet's 15 payload bytes, then the
        // second's 15, then 15 zero bytes.
        byte[] expected = new byte[45];
        System.arraycopy(first, 5, expected, 0, 15);
        System.arraycopy(second, 5, expected, 15, 15);
        assertArrayEquals(expected, Files.readAllBytes(image.toPath()));
    }

    @Test
    public void settingsQueryChainStoresEachReply() {
        // Two empty data packets surround the version reply; the writes asserted at the end hold a
        // single version query and a single position query for them.
        camera.notify((byte) 9, (byte) 0);
        camera.reply(4, "V2.1");
        camera.notify((byte) 9, (byte) 0);
        assertEquals("V2.1", sp.getString(MConfig.DEVICEVERSION));

        // Each row holds a reply text, the expected positiontype and the expected wheeltype. The
        // second field becomes positiontype, and only a fourth field of 1 sets wheeltype true; 255
        // reads as false.
        String[][] positions = {{"$getpos:0,0,255,1#", "0", "true"}, {"$getpos:0,0,255,0#", "0", "false"},
                {"$getpos:0,2,1,1#", "2", "true"}, {"$getpos:0,2,1,0#", "2", "false"}, {"$getpos:0,1,1,255#", "1", "false"}};
        for (String[] position : positions) {
            camera.reply(7, position[0]);
            assertEquals(Integer.parseInt(position[1]), sp.getInt("positiontype"));
            assertEquals(Boolean.parseBoolean(position[2]), sp.getBoolean("wheeltype"));
        }
        camera.reply(12, "$getsense:0,2#");
        // Stored one below the reply's second number (2 becomes 1), as soundtype is below (3
        // becomes 2), while alarmtype keeps the number as sent.
        assertEquals(1, sp.getInt("sensitivitytype"));
        camera.reply(13, "$getalarm:0,1#");
        assertEquals(1, sp.getInt("alarmtype"));
        camera.reply(17, "$getvol:0,3#");
        assertEquals(2, sp.getInt("soundtype"));

        // Each of the five position replies leads to one sense query; the sense and alarm replies
        // add one alarm query and one volume query, and the volume reply adds nothing.
        assertEquals(Arrays.asList("$version:0#", "$getpos#", "$getsense:#", "$getsense:#", "$getsense:#",
                "$getsense:#", "$getsense:#", "$getalarm:#", "$getvol:#"), camera.written);
    }

    @Test
    public void unknownRepliesAreAskedAgainFiveTimesInAll() {
        // A volume number of 9 and a bare "?" both count as unknown replies; the assertions pin
        // down every write they cause and the total of eight.
        for (int i = 0; i < 4; i++) {
            camera.reply(17, "$getvol:9#");
        }
        for (int i = 0; i < 3; i++) {
            camera.reply(13, "?");
        }
        assertEquals(Collections.nCopies(4, "$getvol:#"), camera.written.subList(0, 4));
        assertEquals(Arrays.asList("$getalarm:#", "$getvol:#", "$getvol:#", "$getvol:#"), camera.written.subList(4, 8));
        assertEquals(8, camera.written.size());
    }

    @Test
    public void faceBoxIsStored() {
        camera.reply(15, "fp:10,20,110,140");
        assertArrayEquals(new int[]{10, 20, 110, 140, 1}, new int[]{sp.getInt("x1"), sp.getInt("y1"),
                sp.getInt("x2"), sp.getInt("y2"), sp.getInt("realtimefaceposition")});
        // An all-zero box clears the face flag.
        camera.reply(15, "fp:0,0,0,0");
        assertEquals(0, sp.getInt("realtimefaceposition"));
        // A field that is not a number, or too few fields, is expected to change nothing: the
        // earlier box stays and the flag stays 0.
        camera.reply(15, "fp:1,2,x,4");
        camera.reply(15, "fp:1,2");
        assertArrayEquals(new int[]{10, 20, 110, 140, 0}, new int[]{sp.getInt("x1"), sp.getInt("y1"),
                sp.getInt("x2"), sp.getInt("y2"), sp.getInt("realtimefaceposition")});
    }

    @Test
    public void positionReplyIsToasted() {
        camera.reply(6, "$setpos:0#");
        // Toasts are posted to the main looper, so it is run before the latest toast is read.
        shadowOf(getMainLooper()).idle();
        assertEquals("Mounting position updated", ShadowToast.getTextOfLatestToast());
        camera.reply(6, "$setpos:1#");
        shadowOf(getMainLooper()).idle();
        assertEquals("Failed to update the mounting position", ShadowToast.getTextOfLatestToast());
    }
}
