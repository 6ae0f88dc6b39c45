package edu.buffalo.cse.phonelab.smartphonesexposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import edu.buffalo.cse.phonelab.localutils.LocalUtils;
import edu.buffalo.cse.phonelab.localutils.temperature.TemperatureReading;
import edu.buffalo.cse.phonelab.smartphonesexposed.receivers.ConnectivityStateTracker;
import edu.buffalo.cse.phonelab.smartphonesexposed.services.DataTrackerService;
import edu.buffalo.cse.phonelab.smartphonesexposed.services.TemperatureTrackerService;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Calls the AndroidAPI object that the WebView holds, as the study page's JavaScript would.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidAPITest {
    private Application app;
    private AndroidAPI api;

    @Before
    public void startApp() throws Exception {
        app = StartApp.launch(null).get().getApplication();
        api = (AndroidAPI) AppTest.bridge();
    }

    private static void untilScript(String script) throws Exception {
        StartApp.until(() -> shadowOf(AppTest.webView()).getLastLoadedUrl().startsWith("javascript:" + script));
    }

    /**
     * Stops the sysfs polling (this machine has no sensors, so it reads NaN) and hands the
     * tracker one reading.
     */
    public static void reading(float temperature) throws Exception {
        Thread sysfs = ReflectionHelpers.getField(TemperatureTrackerService.INSTANCE.tracker, "sysfsTemperatureTracker");
        sysfs.interrupt();
        sysfs.join();
        TemperatureTrackerService.INSTANCE.tracker.onTemperatureReading(
                new TemperatureReading(System.currentTimeMillis(), new JSONObject()) {
                    @Override
                    public float getTemperature() {
                        return temperature;
                    }
                });
    }

    /**
     * Connects Wi-Fi and points DataTrackerService's uploads at the local server.
     */
    public static void uploadTo(Context context, LocalServer server) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(7), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Object service = ReflectionHelpers.getStaticField(DataTrackerService.class, "INSTANCE");
        ReflectionHelpers.setField(ReflectionHelpers.getField(service, "task"), "uploader",
                new Uploader(server.url(), "api/upload"));
    }

    @Test
    public void deviceCalls() throws Exception {
        api.getDeviceID("gotID({{data}})");
        untilScript("gotID(");
        JSONObject id = new JSONObject(shadowOf(AppTest.webView()).getLastLoadedUrl().replaceAll("^javascript:gotID\\((.*)\\)$", "$1"));
        assertTrue(id.has("Build.MODEL"));

        assertEquals(Runtime.getRuntime().availableProcessors(), new JSONObject(api.getDeviceInfo()).getInt("cpus"));
        assertFalse(api.isRootAvailable());
        api.getCPUBin("bin({{data}})");
        untilScript("bin({\"error\":\"This feature needs root access\"})");
        assertEquals(15, api.getBuildVersion());
    }

    @Test
    public void stateCalls() throws Exception {
        assertTrue(api.isPluggedIn());
        assertEquals(0.8f, api.getBatteryLevel(), 0.001);
        assertTrue(api.isScreenOn());
        assertFalse(new JSONObject(api.getTemperature()).has("temperature"));
        reading(36.5f);
        assertEquals(36.5, new JSONObject(api.getTemperature()).getDouble("temperature"), 0.001);

        int code = api.addChargeStateCallback("charge()");
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        StartApp.until(() -> "charge()".equals(shadowOf(AppTest.webView()).getLastEvaluatedJavascript()));
        api.removeChargeStateCallback(code);
        AppTest.webView().evaluateJavascript("none", null);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("none", shadowOf(AppTest.webView()).getLastEvaluatedJavascript());

        // The page adds a callback while a broadcast's callback reads the charge state.
        Thread[] page = new Thread[1];
        Runnable reader = () -> {
            page[0] = new Thread(() -> api.addChargeStateCallback("late()"));
            page[0].start();
            while (page[0].getState() != Thread.State.BLOCKED) {
                Thread.yield();
            }
            ConnectivityStateTracker.isPluggedIn(app);
        };
        ConnectivityStateTracker.registerCallback(reader);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        StartApp.until(() -> page[0] != null && !page[0].isAlive());
        ConnectivityStateTracker.unregisterCallback(reader);
    }

    @Test
    public void experimentStartsAndInterruptUndoesIt() throws Exception {
        String id = api.startExperiment();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertFalse(api.acquireWakeLock());
        assertTrue(DataTrackerService.blocked);
        shadowOf(Looper.getMainLooper()).idle();
        int flags = MainActivity.INSTANCE.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        api.log("Page", "step one");
        File log = new File(app.getExternalFilesDir(null), "logs/" + id + "/experiment.log");
        assertEquals(log.getAbsolutePath(), MainActivity.logTree.getFilePath());
        assertTrue(api.systemTime() > 0 && api.upTime() >= 0);

        api.interruptExperiment();
        assertFalse(wakeLock.isHeld());
        assertFalse(DataTrackerService.blocked);
        shadowOf(Looper.getMainLooper()).idle();
        flags = MainActivity.INSTANCE.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // With logcat, the experiment's folder is only made when the log is uploaded.
        api.startExperiment(true);
        api.interruptExperiment();
        assertFalse(wakeLock.isHeld());
        assertFalse(DataTrackerService.blocked);
        assertTrue(api.acquireWakeLock());
        MainActivity.logTree.stop();
        assertTrue(LocalUtils.readFile(log.getAbsolutePath()).contains("Page: step one"));
    }

    @Test
    public void sleepForDurationCoolsDownThroughAlarms() throws Exception {
        reading(40f);
        String[] result = new String[1];
        Thread js = new Thread(() -> result[0] = api.sleepForDuration(1));
        js.start();
        ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        while (js.isAlive()) {
            StartApp.until(() -> !alarms.getScheduledAlarms().isEmpty() || !js.isAlive());
            if (js.isAlive()) {
                alarms.fireAlarm(alarms.peekNextScheduledAlarm());
                shadowOf(Looper.getMainLooper()).idle();
            }
            js.join(100);
        }
        JSONObject json = new JSONObject(result[0]);
        assertEquals(40, json.getJSONObject("last").getDouble("tempAfterSleep"), 0.001);
        assertTrue(json.has("endUpTime"));
        assertTrue(MainActivity.INSTANCE.registeredReceivers.isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void workloads() throws Exception {
        JSONObject result = new JSONObject(api.runWorkloadPi(20, 200, null));
        assertTrue(result.getJSONArray("iterations").length() > 0);

        JSONArray digits = new JSONObject(api.runOrigWorkloadPi(30, 60000, null)).getJSONArray("computedDigits");
        assertEquals(Runtime.getRuntime().availableProcessors(), digits.length());
        assertEquals(30, digits.getInt(0));

        assertEquals("", api.warmup(50));
        api.warmupAsync(50, "warm()");
        untilScript("warm()");

        File binary = new File(app.getFilesDir(), "workload-pi-arm64");
        File args = new File(app.getFilesDir(), "args");
        java.nio.file.Files.write(binary.toPath(), ("#!/bin/sh\necho \"$@\" > " + args + "\n").getBytes());
        binary.setExecutable(true);
        api.runNativeWorkloadPi(10, 100);
        StartApp.until(args::exists);
        StartApp.until(() -> LocalUtils.readFile(args.getPath()).startsWith("-t 10 -d 100 -n "));
        assertTrue(LocalUtils.readFile(args.getPath()).trim().endsWith(" -s " + app.getExternalFilesDir(null) + "/native-socket"));
    }

    @Test
    public void uploadExperimentDataSendsDataAndLog() throws Exception {
        try (LocalServer server = new LocalServer()) {
            uploadTo(app, server);
            String id = api.startExperiment();
            api.log("Page", "measured");
            String key = api.startUploadData();
            api.upload(key, "{\"score\":");
            api.upload(key, "42}");
            api.finishUploadData(key);
            api.uploadExperimentData("origin", "endpoint", key);
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
            assertFalse(DataTrackerService.blocked);

            JSONObject data = null;
            JSONObject logs = null;
            for (int i = 0; i < 2; i++) {
                JSONObject body = new JSONObject(server.next()[1]);
                if (body.getString("type").equals("expt-data")) {
                    data = body;
                } else {
                    logs = body;
                }
            }
            assertEquals(42, data.getInt("score"));
            assertEquals(id, data.getString("experimentID"));
            assertEquals("expt-logs", logs.getString("type"));
            assertEquals(id, logs.getString("experimentID"));
            assertTrue(logs.getString("data").contains("Page: measured"));

            api.startExperiment();
            key = api.startUploadData();
            api.upload(key, "not json");
            api.uploadExperimentData("origin", "endpoint", key);
            reading(37f);
            assertEquals(37f, TemperatureTrackerService.getLastTemperature().getTemperature(), 0.001);
        }
    }

    /**
     * A rooted phone's su: it grants root and keeps the commands that it runs.
     */
    @Implements(Shell.SU.class)
    public static class RootedSu {
        static List<String> commands = new LinkedList<>();

        @Implementation
        public static List<String> run(String command) {
            commands.add(command);
            return java.util.Collections.singletonList("granted");
        }
    }

    @Test
    @Config(instrumentedPackages = "eu.chainfire.libsuperuser", shadows = RootedSu.class)
    public void rootedExperimentClearsTheLogWhenItStartsAndNotBeforeTheDump() throws Exception {
        try (LocalServer server = new LocalServer()) {
            uploadTo(app, server);
            api.startExperiment(true);
            assertTrue(RootedSu.commands.contains("logcat -c"));
            RootedSu.commands.clear();
            String key = api.startUploadData();
            api.upload(key, "{}");
            api.uploadExperimentData("origin", "endpoint", key, true);
            assertFalse(RootedSu.commands.contains("logcat -c"));
        }
    }

    @Test
    public void uiCalls() throws Exception {
        api.toast("hello");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        api.setupTestProgress();
        api.updateTestProgress(50);
        assertEquals(50, shadowOf(nm).getAllNotifications().get(0).extras.getInt(Notification.EXTRA_PROGRESS));
        api.teardownTestProgress(false);
        Notification done = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("android.resource://" + app.getPackageName() + "/2131165184", done.sound.toString());
        assertEquals(app.getPackageName() + ":raw/finished", app.getResources().getResourceName(2131165184));

        assertFalse(api.isDozeDisabled());
        api.showDozeDialog("Please disable doze");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(MainActivity.INSTANCE).getNextStartedActivity();
        while (!Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(settings.getAction())) {
            settings = shadowOf(MainActivity.INSTANCE).getNextStartedActivity();
        }
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }
}
