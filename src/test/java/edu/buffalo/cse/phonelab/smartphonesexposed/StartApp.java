package edu.buffalo.cse.phonelab.smartphonesexposed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;

import com.karumi.dexter.Dexter;

import edu.buffalo.cse.phonelab.localutils.LocalUtils;
import edu.buffalo.cse.phonelab.localutils.receivers.ReceiverService;
import edu.buffalo.cse.phonelab.localutils.temperature.SysfsTemperatureTracker;
import edu.buffalo.cse.phonelab.smartphonesexposed.receivers.BootReceiver;
import edu.buffalo.cse.phonelab.smartphonesexposed.services.DataTrackerService;
import edu.buffalo.cse.phonelab.smartphonesexposed.services.TemperatureTrackerService;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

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

    /**
     * Each Robolectric application is a new process: the app's own start flags begin unset.
     */
    public static Application freshProcess() {
        for (Class<?> c : new Class<?>[] {BootReceiver.class, ReceiverService.class,
                TemperatureTrackerService.class, DataTrackerService.class}) {
            ReflectionHelpers.setStaticField(c, "started", false);
        }
        ReflectionHelpers.setStaticField(Dexter.class, "instance", null);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof SysfsTemperatureTracker) {
                thread.interrupt();
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        chargingAt(app, 80);
        return app;
    }

    /**
     * The sticky battery broadcast of a phone on AC power at level percent.
     */
    public static void chargingAt(Context context, int level) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
    }

    public static ActivityController<MainActivity> launch(Bundle extras) throws Exception {
        Application app = freshProcess();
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

    /**
     * Runs the main looper until the condition holds, for at most 20 seconds.
     */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
