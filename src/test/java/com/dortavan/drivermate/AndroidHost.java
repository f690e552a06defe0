package com.dortavan.drivermate;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.support.design.widget.NavigationView;

import com.dortavan.drivermate.ble.DrivermateBandService;
import com.dortavan.drivermate.ble.DrivermateService;
import com.dortavan.drivermate.setting.ChooseBandActivity;
import com.dortavan.drivermate.setting.ChooseDeviceActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of Android that Robolectric leaves out: it creates the app's two services, hands
 * their binders to bindService and delivers the intents the screens start them with.
 */
public class AndroidHost {
    public final DrivermateService camera = Robolectric.buildService(DrivermateService.class).create().get();
    public final DrivermateBandService band = Robolectric.buildService(DrivermateBandService.class).create().get();
    public MainActivity activity;

    public AndroidHost() {
        Application app = RuntimeEnvironment.getApplication();
        forgetEarlierTests();
        ShadowApplication shadowApp = shadowOf(app);
        // As on Android, unbinding tells the connection nothing.
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        for (Class<?> service : new Class<?>[]{DrivermateService.class, DrivermateBandService.class}) {
            Intent intent = new Intent(app, service);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    service == DrivermateService.class ? camera.onBind(null) : band.onBind(null));
        }
    }

    /**
     * Launches the launcher activity and runs what it posts.
     */
    public MainActivity start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * Picks a drawer item.
     */
    public void open(int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(getMainLooper()).idle();
        deliverStartedIntents();
    }

    /**
     * Clicks a control of the screen shown and hands what it starts to the services.
     */
    public void click(int id) {
        activity.findViewById(id).performClick();
        deliverStartedIntents();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Connects the camera service to the played camera, as CMDINT 1 does.
     */
    public void connect(BlePeer peer) {
        camera.startConnect();
        peer.advertise();
        peer.acceptConnection(BlePeer.cameraService());
        shadowOf(getMainLooper()).idle();
        peer.written.clear();
    }

    /**
     * Hands every intent started since the last call to its service's onStartCommand.
     */
    public void deliverStartedIntents() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(DrivermateService.class.getName())) {
                camera.onStartCommand(intent, 0, 0);
            } else {
                band.onStartCommand(intent, 0, 0);
            }
        }
    }

    /**
     * Screens keep the bound service in static fields; a new test starts with none.
     */
    private static void forgetEarlierTests() {
        try {
            for (Class<?> owner : new Class<?>[]{DeviceHomeFragment.class, NewSettingsFragment.class,
                    AdvancedFragment.class, RealtimePositionFragment.class,
                    ChooseDeviceActivity.class, ChooseBandActivity.class}) {
                for (Field field : owner.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && Service.class.isAssignableFrom(field.getType())) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
            Field isExit = MainActivity.class.getDeclaredField("isExit");
            isExit.setAccessible(true);
            isExit.set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
