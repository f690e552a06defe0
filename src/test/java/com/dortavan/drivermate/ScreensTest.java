/*
 * Robolectric tests check the fragments shown in the content area on a fixed-size screen:
 * settings, mounting position, realtime adjust with its face box and frame, and the about page.
 * setUp starts the activity and connects a camera peer. The peer's written list records each
 * command string sent to it, in order. The open helper clears that list before navigating, so a
 * test sees only what the move to the new screen and its clicks send. Several tests also write
 * preferences directly and check that the shown screen follows them.
 */
package com.dortavan.drivermate;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dortavan.drivermate.base.BaseApplication;
import com.dortavan.drivermate.base.SharePreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w672dp-h800dp-mdpi")
public class ScreensTest {
    private AndroidHost host;
    private MainActivity activity;
    /**
     * A camera peer with a fixed address and name; tests compare its written list against the
     * exact command strings expected.
     */
    private final BlePeer camera = new BlePeer("00:11:22:33:44:55", "Drivermate");
    private SharePreferenceUtil sp;

    @Before
    public void setUp() {
        host = new AndroidHost();
        sp = BaseApplication.getSharePreferenceUtil();
        activity = host.start();
        host.connect(camera);
    }

    /**
     * Clearing comes first, so commands sent while the previous screen is left, as well as those
     * sent by the new one, stay in the list.
     */
    private void open(int item) {
        camera.written.clear();
        host.open(item);
    }

    /**
     * CompoundButton covers both the radio buttons and the check controls read here.
     */
    private boolean checked(int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    @Test
    public void settingsAreStoredAndSent() {
        open(R.id.nav_settings);
        // Index i is stored as i and sent as i + 1. For example, sound2 stores soundtype 1 and
        // sends "$setvol:2#".
        int[] sounds = {R.id.sound1, R.id.sound2, R.id.sound3};
        int[] senses = {R.id.sensitivity1, R.id.sensitivity2, R.id.sensitivity3};
        for (int i = 0; i < 3; i++) {
            host.click(sounds[i]);
            assertEquals(i, sp.getInt("soundtype"));
            host.click(senses[i]);
            assertEquals(i, sp.getInt("sensitivitytype"));
        }
        // The vibrate choices are stored as 1 for novibrate and 0 for vibratealways, but they add
        // nothing to the written list checked below.
        host.click(R.id.novibrate);
        assertEquals(1, sp.getInt("vibratetype"));
        host.click(R.id.vibratealways);
        assertEquals(0, sp.getInt("vibratetype"));
        assertEquals(Arrays.asList("$setvol:1#", "$setsense:1#", "$setvol:2#", "$setsense:2#", "$setvol:3#",
                "$setsense:3#"), camera.written);

        camera.written.clear();
        // lowspeedalarm stores alarmtype 1, sends "$alarm:1#" and enables lowspeednoalarm. Tapping
        // that control sets gpsalarm true and sends "$alarm:2#"; tapping it again sets gpsalarm
        // false and sends "$alarm:1#". noalarm then stores 0, sends "$alarm:0#" and disables it.
        host.click(R.id.lowspeedalarm);
        assertEquals(1, sp.getInt("alarmtype"));
        assertTrue(activity.findViewById(R.id.lowspeednoalarm).isEnabled());
        host.click(R.id.lowspeednoalarm);
        assertTrue(sp.getBoolean("gpsalarm"));
        host.click(R.id.lowspeednoalarm);
        assertFalse(sp.getBoolean("gpsalarm"));
        host.click(R.id.noalarm);
        assertEquals(0, sp.getInt("alarmtype"));
        assertFalse(activity.findViewById(R.id.lowspeednoalarm).isEnabled());
        assertEquals(Arrays.asList("$alarm:1#", "$alarm:2#", "$alarm:1#", "$alarm:0#"), camera.written);
    }

    @Test
    public void settingsFollowTheCameraButNotTheFaceBox() {
        open(R.id.nav_settings);
        // Trace: storing soundtype 2 checks sound3 at once. Checking sound1 by hand and then
        // writing x1 leaves sound1 checked. Writing alarmtype refreshes the screen from the stored
        // values, which brings back sound3, so the stored soundtype is still 2.
        sp.putInt("soundtype", 2);
        assertTrue(checked(R.id.sound3));
        ((RadioButton) activity.findViewById(R.id.sound1)).setChecked(true);
        sp.putInt("x1", 5);
        assertTrue(checked(R.id.sound1));
        sp.putInt("alarmtype", 0);
        assertTrue(checked(R.id.sound3));
        assertTrue(checked(R.id.noalarm));
    }

    @Test
    public void mountingPositionIsStoredShownAndSent() {
        open(R.id.nav_advanced);
        ImageView picture = activity.findViewById(R.id.position_show);
        // Each row holds the hand button, the position button, the expected wheeltype and
        // positiontype, the picture resource and the last command sent. For example, lefthand then
        // front gives true, 2, front_right and "$setpos:2,1,1#". Both wheel rows expect the same
        // picture and command, whichever hand is chosen.
        Object[][] choices = {
                {R.id.lefthand, R.id.mirror, true, 0, R.drawable.position_left, "$setpos:0,255,1#"},
                {R.id.lefthand, R.id.front, true, 2, R.drawable.front_right, "$setpos:2,1,1#"},
                {R.id.righthand, R.id.mirror, false, 0, R.drawable.position_right, "$setpos:0,255,0#"},
                {R.id.righthand, R.id.front, false, 2, R.drawable.front_left, "$setpos:2,1,0#"},
                {R.id.righthand, R.id.wheel, false, 1, R.drawable.position_wheel, "$setpos:1,1,255#"},
                {R.id.lefthand, R.id.wheel, true, 1, R.drawable.position_wheel, "$setpos:1,1,255#"}};
        for (Object[] choice : choices) {
            host.click((Integer) choice[0]);
            host.click((Integer) choice[1]);
            assertEquals(choice[2], sp.getBooleanWithDefaultTrue("wheeltype"));
            assertEquals(choice[3], sp.getInt("positiontype"));
            assertEquals(choice[4], shadowOf(picture.getDrawable()).getCreatedFromResId());
            // Only the last command is compared, since the hand click and the position click may
            // each write one.
            assertEquals(choice[5], camera.written.get(camera.written.size() - 1));
        }

        // Writing both preferences directly must update the checked buttons and the picture
        // without a click.
        sp.putBoolean("wheeltype", false);
        sp.putInt("positiontype", 0);
        assertTrue(checked(R.id.righthand));
        assertTrue(checked(R.id.mirror));
        assertEquals(R.drawable.position_right, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void adjustSwitchesRealtimeFramesAndTakesPictures() {
        open(R.id.adjust);
        // The shown fragment is paused and resumed by hand, and started intents are then
        // delivered. Together with the switch click this leaves three frame commands in order: 1,
        // 0, 1.
        host.click(R.id.realtimeposition);
        Fragment adjust = activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
        adjust.onPause();
        adjust.onResume();
        host.deliverStartedIntents();
        assertEquals(Arrays.asList("$setfren:1#", "$setfren:0#", "$setfren:1#"), camera.written);
        // A second click turns the realtime frames off. getpic stays GONE while SHOWIMAGECAPTER is
        // unset.
        host.click(R.id.realtimeposition);
        assertEquals(View.GONE, activity.findViewById(R.id.getpic).getVisibility());
        // Leaving the adjust screen sends one "$setfren:0#".
        open(R.id.nav_about);
        assertEquals(Collections.singletonList("$setfren:0#"), camera.written);

        // With SHOWIMAGECAPTER stored, reopening adjust shows getpic, and its click sends only
        // "$catchshow#".
        sp.putBoolean(MConfig.SHOWIMAGECAPTER, true);
        open(R.id.adjust);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.getpic).getVisibility());
        host.click(R.id.getpic);
        assertEquals(Collections.singletonList("$catchshow#"), camera.written);
    }

    /**
     * Writes the four corners one key at a time, x1 first and y2 last; the assertions below rely
     * on the screen picking up these writes in that order.
     */
    private void faceBox(int x1, int y1, int x2, int y2) {
        sp.putInt("x1", x1);
        sp.putInt("y1", y1);
        sp.putInt("x2", x2);
        sp.putInt("y2", y2);
    }

    /** The frame is 640 px wide here, so the camera's coordinates are not scaled. */
    @Test
    public void adjustShowsTheAveragedFaceBoxOverTheLastFrame() throws Exception {
        open(R.id.adjust);
        ImageView box = activity.findViewById(R.id.position_show);
        FrameLayout frame = activity.findViewById(R.id.position_show_fragment);
        assertEquals(640, frame.getWidth());

        // realtimefaceposition 1 makes the box visible. After the first three boxes the layout
        // must be exactly 146 by 139 with margins 78 and 77.
        sp.putInt("realtimefaceposition", 1);
        faceBox(100, 100, 200, 200);
        faceBox(110, 110, 210, 210);
        faceBox(120, 120, 220, 220);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) box.getLayoutParams();
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(Arrays.asList(146, 139, 78, 77),
                Arrays.asList(params.width, params.height, params.leftMargin, params.topMargin));
        // A fourth box, 10 px further right and down, moves both margins by exactly 10: from 78 to
        // 88 and from 77 to 87.
        faceBox(130, 130, 230, 230);
        params = (FrameLayout.LayoutParams) box.getLayoutParams();
        assertEquals(Arrays.asList(88, 87), Arrays.asList(params.leftMargin, params.topMargin));

        // With realtimefaceposition 0, an all-zero box leaves the box INVISIBLE.
        sp.putInt("realtimefaceposition", 0);
        faceBox(0, 0, 0, 0);
        assertEquals(View.INVISIBLE, box.getVisibility());

        // A 64 by 48 JPEG is written to the cache directory; storing its path must set it as the
        // frame's background.
        File image = new File(activity.getCacheDir(), "frame.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        sp.putString(MConfig.realtimefacepath, image.getAbsolutePath());
        assertTrue(frame.getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void aboutUnlocksImageCaptureOnTheNinthTap() {
        open(R.id.nav_about);
        TextView website = activity.findViewById(R.id.website);
        // The website text must be clickable through LinkMovementMethod, and its first URLSpan
        // must carry exactly this URL.
        assertTrue(website.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = ((Spanned) website.getText()).getSpans(0, website.length(), URLSpan.class);
        assertEquals("http://vendor.example", links[0].getURL());

        // Eight taps leave the flag unset, and the ninth sets it. The toast text is compared
        // character for character.
        for (int i = 0; i < 8; i++) {
            activity.findViewById(R.id.appicon).performClick();
        }
        assertFalse(sp.getBoolean(MConfig.SHOWIMAGECAPTER));
        activity.findViewById(R.id.appicon).performClick();
        assertTrue(sp.getBoolean(MConfig.SHOWIMAGECAPTER));
        assertEquals("Capture Image Avaiable now ! ", ShadowToast.getTextOfLatestToast());
    }
}
