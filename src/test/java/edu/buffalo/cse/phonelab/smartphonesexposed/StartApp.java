package edu.buffalo.cse.phonelab.smartphonesexposed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;

import edu.buffalo.cse.phonelab.localutils.LocalUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in Robolectric, which stands in for the phone, as Android would: launches
 * MainActivity with the extras given as -Dextras="KEY VALUE ..." (like am start --es KEY VALUE),
 * creates and starts each service that the app starts, keeps a sticky battery broadcast and runs
 * the main looper. After a few seconds it prints the app's log file.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Bundle extras = new Bundle();
        String[] args = System.getProperty("extras", "").trim().split("\\s+");
        for (int i = 0; i + 1 < args.length; i += 2) {
            extras.putString(args[i], args[i + 1]);
        }
        launch(extras);
        runFor(5000);
        MainActivity.logTree.stop();
        System.out.println(LocalUtils.readFile(MainActivity.logTree.getFilePath()));
    }

    public static ActivityController<MainActivity> launch(Bundle extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        Intent intent = new Intent(app, MainActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        startServices();
        return controller;
    }

    /**
     * Creates and starts each service that the app asked to start, then runs the main looper.
     */
    public static void startServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> service =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void runFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            startServices();
            Thread.sleep(50);
        }
    }
}
