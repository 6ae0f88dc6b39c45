package edu.buffalo.cse.phonelab.localutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import edu.buffalo.cse.phonelab.localutils.fileobserver.SingleFileObserver;
import edu.buffalo.cse.phonelab.localutils.logcat.AppLogcat;
import edu.buffalo.cse.phonelab.localutils.logcat.LogcatPlusFileTree;
import edu.buffalo.cse.phonelab.localutils.receivers.CooldownAlarmReceiver;
import edu.buffalo.cse.phonelab.localutils.receivers.ReceiverService;
import edu.buffalo.cse.phonelab.localutils.root.RootUtils;
import edu.buffalo.cse.phonelab.localutils.temperature.SysfsTemperatureTracker;
import edu.buffalo.cse.phonelab.localutils.temperature.TemperatureEventListener;
import edu.buffalo.cse.phonelab.localutils.temperature.TemperatureReading;
import edu.buffalo.cse.phonelab.localutils.temperature.TemperatureReadings;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class LocalUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void appLogcatRunsItsCommandThroughTheShellWithEitherConstructor() throws Exception {
        AppLogcat logcat = new AppLogcat(RuntimeEnvironment.getApplication());
        logcat.setOutdir("expt");
        File out = new File(logcat.getPath(), "out.log");
        logcat.run("echo captured > " + out);
        assertEquals("captured\n", LocalUtils.readFile(out.getPath()));
        assertTrue(AppLogcat.canRunLogcat());

        AppLogcat bare = new AppLogcat();
        assertNull(bare.getPath());
        bare.setOutdir(folder.getRoot().getPath());
        assertEquals(folder.getRoot().getPath(), bare.getPath());
        String cmdline = bare.buildCmdline(folder.getRoot().getPath(), "f.log");
        assertEquals("/system/bin/logcat -v threadtime -d -f " + folder.getRoot() + "/f.log -r 102400 -n 1000 ", cmdline);
        bare.run("echo bare > " + bare.getPath() + "/f.log");
        assertEquals("bare\n", LocalUtils.readFile(folder.getRoot() + "/f.log"));
    }

    @Test
    public void fileTreeWritesGzippedLinesAndRotates() throws Exception {
        LogcatPlusFileTree tree = new LogcatPlusFileTree(folder.getRoot().getPath());
        Timber.plant(tree);
        try {
            Timber.tag("Tag").d("first\nsecond");
            File first = tree.getFile();
            ReflectionHelpers.setField(tree, "MAX_FILE_SIZE", 1L);
            Thread.sleep(2);
            Timber.tag("Tag").w("third");
            tree.stop();
            String[] lines = LocalUtils.readFile(first.getPath()).split("\n");
            assertEquals(2, lines.length);
            String[] fields = lines[1].split("\t");
            assertEquals(5, fields.length);
            assertEquals("D", fields[3]);
            assertEquals("Tag: second", fields[4]);
            assertTrue(first.getName().endsWith(".gz"));
            assertNotEquals(first, tree.getFile());
            assertTrue(LocalUtils.readFile(tree.getFilePath()).endsWith("\tW\tTag: third\n"));
        } finally {
            Timber.uproot(tree);
        }
    }

    @Test
    public void rootUtilsReadThroughSu() throws Exception {
        File f = folder.newFile("root.txt");
        Files.write(f.toPath(), "one\ntwo\n".getBytes());
        assertEquals("one\ntwo", RootUtils.readFile(f.getPath()));
        assertFalse(RootUtils.isRootAvailable());
    }

    @Test
    public void sysfsTrackerPollsPausesAndResumes() throws Exception {
        SysfsTemperatureTracker tracker = SysfsTemperatureTracker.trackAvailableSensors();
        tracker.useSensorAsDefault("no-such-sensor");
        tracker.setDelay(10);
        LinkedBlockingQueue<TemperatureReading> readings = new LinkedBlockingQueue<>();
        // Another listener registers the queue's listener on the polling thread, at its first reading
        tracker.registerListener(new TemperatureEventListener() {
            boolean first = true;

            @Override
            public void onTemperatureReading(TemperatureReading reading) {
                if (first) {
                    first = false;
                    tracker.registerListener(readings::add);
                }
            }
        });
        tracker.start();
        TemperatureReading reading = readings.poll(5, TimeUnit.SECONDS);
        assertTrue(Float.isNaN(reading.getTemperature()));
        assertEquals("no-such-sensor", reading.getTemperatureData().getString("defaultKey"));

        tracker.onPause();
        Thread.sleep(300);
        readings.clear();
        Thread.sleep(100);
        assertTrue(readings.isEmpty());
        tracker.onResume();
        assertTrue(readings.poll(5, TimeUnit.SECONDS) != null);
        tracker.interrupt();
        tracker.join();

        TemperatureReadings all = new TemperatureReadings();
        all.add(reading);
        assertEquals(reading.getTimestamp(), all.getTimestamps().getLong(0));
        assertEquals(reading.getTemperatureData(), all.getTemperatures().get(0));
    }

    @Test
    public void cooldownReschedulesWhileWarmAndEndsWhenCool() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Float> temps = new LinkedList<>(Arrays.asList(50f, 40f, 30f));
        List<Float> intermediate = new LinkedList<>();
        boolean[] done = {false};
        PowerManager.WakeLock lock = ((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "test");
        lock.acquire();
        CooldownAlarmReceiver.externalWakeLock = lock;
        CooldownAlarmReceiver.MAX_SLEEP_TIME_MS = Long.MAX_VALUE;
        CooldownAlarmReceiver.temperatureSensorInterface = () -> temps.remove(0);
        CooldownAlarmReceiver car = new CooldownAlarmReceiver(app, 35, () -> done[0] = true, intermediate::add);
        car.run();
        assertFalse(lock.isHeld());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (int i = 0; i < 2; i++) {
            assertFalse(done[0]);
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertTrue(done[0]);
        assertEquals(Arrays.asList(40f, 30f), intermediate);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        JSONObject json = CooldownAlarmReceiver.fullJson;
        assertEquals(50, json.getDouble("startTemp"), 0.001);
        assertEquals(40, json.getJSONObject("0").getDouble("tempAfterSleep"), 0.001);
        assertEquals(30, json.getJSONObject("last").getDouble("tempAfterSleep"), 0.001);

        new CooldownAlarmReceiver().onReceive(app, new Intent("CAR.BEEP"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void receiverServiceRegistersTheClassesGivenBeforeItStarts() throws Exception {
        ReflectionHelpers.setStaticField(ReceiverService.class, "started", false);
        LocalUtils.registerReceivers();
        Robolectric.buildService(ReceiverService.class).create().startCommand(0, 1);
        boolean registered = false;
        for (org.robolectric.shadows.ShadowApplication.Wrapper w :
                shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            registered |= w.getBroadcastReceiver() instanceof CooldownAlarmReceiver
                    && w.getIntentFilter().hasAction("CAR.BEEP");
        }
        assertTrue(registered);
    }

    @Test
    public void sensorHelperFansOneRegistrationOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sm);
        shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE));
        SensorHelper helper = new SensorHelper(app, Sensor.TYPE_AMBIENT_TEMPERATURE);
        List<SensorEvent> a = new LinkedList<>();
        List<SensorEvent> b = new LinkedList<>();
        helper.registerListener(listener(a));
        helper.registerListener(listener(b));
        Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        SensorEvent event = org.robolectric.shadows.SensorEventBuilder.newBuilder(sensor, new float[] {21f}).build();
        shadow.sendSensorEventToListeners(event);
        assertEquals(1, a.size());
        assertEquals(1, b.size());
        helper.onPause();
        assertFalse(shadow.hasListener(helper));
        helper.onResume();
        assertTrue(shadow.hasListener(helper));
    }

    private static SensorEventListener listener(List<SensorEvent> events) {
        return new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                events.add(event);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
    }

    @Test
    public void singleFileObserverWatchesItsPath() throws Exception {
        File f = folder.newFile("watched");
        LinkedBlockingQueue<Integer> events = new LinkedBlockingQueue<>();
        SingleFileObserver observer = new SingleFileObserver(f.getPath()) {
            @Override
            public void onEvent(int event, String path) {
                events.add(event);
            }
        };
        assertEquals(f.getPath(), observer.getPath());
        observer.startWatching();
        Files.write(f.toPath(), "changed".getBytes());
        assertTrue(events.poll(5, TimeUnit.SECONDS) != null);
        observer.stopWatching();
    }

    @Test
    public void readFileGunzipsAndJoinJoins() throws Exception {
        File gz = folder.newFile("data.gz");
        try (java.io.Writer w = new java.io.OutputStreamWriter(
                new java.util.zip.GZIPOutputStream(new java.io.FileOutputStream(gz)), "UTF-8")) {
            w.write("zipped\ntext");
        }
        assertEquals("zipped\ntext", LocalUtils.readFile(gz.getPath()));
        assertEquals("a\tb\tc", LocalUtils.StringJoin(Arrays.asList("a", "b", "c"), "\t"));
        assertEquals("SmartphonesExposed->LocalUtilsTest", LocalUtils.getTag(LocalUtilsTest.class));
    }
}
