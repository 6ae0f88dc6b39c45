/*
 * Robolectric tests that launch the app with a fake ambient temperature sensor and check what its
 * temperature tracker and data tracker services do. Readings are fed in through a helper or
 * straight through the shadow SensorManager, and files are written into the app's external files
 * folder. The app is pointed at a LocalServer, and each test checks which bodies arrive there and
 * which files are left. startApp runs before each test, so every test gets a freshly launched app
 * and its own sensor.
 */
package edu.buffalo.cse.phonelab.smartphonesexposed.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import edu.buffalo.cse.phonelab.localutils.LocalUtils;
import edu.buffalo.cse.phonelab.localutils.temperature.TemperatureReading;
import edu.buffalo.cse.phonelab.smartphonesexposed.AndroidAPITest;
import edu.buffalo.cse.phonelab.smartphonesexposed.LocalServer;
import edu.buffalo.cse.phonelab.smartphonesexposed.StartApp;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private Context context;
    private Sensor ambient;

    @Before
    public void startApp() throws Exception {
        // The sensor is added to the shadow SensorManager before the app is launched, so it is
        // already listed when the app starts.
        ambient = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
        shadowOf(ambient).setName("ambient");
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(ambient);
        // get() waits on the launch result, so every test begins with the app running and its
        // context at hand.
        context = StartApp.launch(null).get();
    }

    /**
     * How many spooled .gz objects wait in the app's files folder.
     */
    private static int spooled(File root) {
        // Only .gz entries directly in root are counted; files in subfolders such as logs are not.
        return root.list((dir, name) -> name.endsWith(".gz")).length;
    }

    @Test
    public void temperatureReadingsReachListenersAndABatchIsHandedOn() throws Exception {
        List<TemperatureReading> heard = new LinkedList<>();
        TemperatureTrackerService.registerTemperatureSensorCallback(heard::add);
        AndroidAPITest.reading(41f);
        assertEquals(41f, heard.get(0).getTemperature(), 0.001);
        // The last temperature must be the very object given to the listener, not an equal copy.
        assertSame(heard.get(0), TemperatureTrackerService.getLastTemperature());

        AndroidAPITest.reading(Float.NaN);
        // After a NaN reading, the last temperature must carry timestamp 0.
        assertEquals(0, TemperatureTrackerService.getLastTemperature().getTimestamp());

        // This event bypasses the helper and goes through the SensorManager listeners, so the
        // service's own sensor listener is what turns 39 into the last temperature.
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(ambient, new float[] {39f}).build(), ambient);
        assertEquals(39f, TemperatureTrackerService.getLastTemperature().getTemperature(), 0.001);

        try (LocalServer server = new LocalServer()) {
            AndroidAPITest.uploadTo(context, server);
            TemperatureTrackerService.TemperatureTracker tracker = TemperatureTrackerService.INSTANCE.tracker;
            // Setting lastStart to 0 makes the current batch look as if it began at the epoch, so
            // the reading of 42 that follows is expected to hand the batch to the server.
            ReflectionHelpers.setField(tracker, "lastStart", 0L);
            AndroidAPITest.reading(42f);
            JSONObject batch = new JSONObject(server.next()[1]);
            assertEquals("temperature-data", batch.getString("type"));
            // Four readings were fed (41, NaN, 39, 42); the batch only has to hold three or more
            // timestamps.
            assertTrue(batch.getJSONArray("timestamps").length() >= 3);
            assertTrue(batch.getLong("lastTimestamp") > 0);
        }
    }

    @Test
    public void submitSpoolsOffWifiAndTheTimerTaskUploadsEverything() throws Exception {
        File root = context.getExternalFilesDir(null);
        // No upload target is set yet, so the object is expected to end up as one .gz file in
        // root.
        DataTrackerService.submit(new JSONObject().put("n", 1), "spooled");
        StartApp.until(() -> spooled(root) == 1);

        String id = UUID.randomUUID().toString();
        Files.createDirectories(new File(root, id).toPath());
        Files.write(new File(root, id + "/experiment.log").toPath(), "expt line".getBytes());
        Files.createDirectories(new File(root, "misc").toPath());
        Files.write(new File(root, "misc/a.txt").toPath(), "misc data".getBytes());
        // Nothing here creates logs, so Files.write relies on the app having made that folder
        // already.
        Files.write(new File(root, "logs/old.log").toPath(), "old line".getBytes());

        try (LocalServer server = new LocalServer()) {
            AndroidAPITest.uploadTo(context, server);
            TimerTask task = DataTrackerService.INSTANCE.task;
            for (int level : new int[] {30, 80}) {
                StartApp.chargingAt(context, level);
                // At 30 percent, canUpload must be false, and at 80 it must be true; the loop ends
                // at 80, so the run below is allowed to upload.
                assertEquals(level > 30, ReflectionHelpers.callInstanceMethod(task, "canUpload"));
            }
            task.run();
            Map<String, String> bodies = new HashMap<>();
            for (int i = 0; i < 4; i++) {
                String body = server.next()[1];
                // JSON bodies are keyed by their type field and any other body by "raw"; put
                // returning an old value would mean a kind arrived twice.
                String type = body.startsWith("{") ? new JSONObject(body).optString("type") : "raw";
                assertTrue(bodies.put(type, body) == null);
            }
            // The four kinds map back to their sources: logs/old.log goes as logcat-data, the
            // experiment log as expt-logs tagged with the folder's UUID, the .gz as its own JSON,
            // and misc/a.txt as raw text.
            assertEquals("old line", new JSONObject(bodies.get("logcat-data")).getString("data"));
            JSONObject logs = new JSONObject(bodies.get("expt-logs"));
            assertEquals(id, logs.getString("experimentID"));
            assertEquals("expt line", logs.getString("data"));
            assertEquals(1, new JSONObject(bodies.get("spooled")).getInt("n"));
            assertEquals("misc data", bodies.get("raw"));
            StartApp.until(() -> spooled(root) == 0);
            StartApp.until(() -> !new File(root, "misc").exists() && !new File(root, id + "/experiment.log").exists());
            // The experiment's folder is removed by the next run, once it is empty.
            task.run();
            assertTrue(!new File(root, id).exists());

            // These calls run the lifecycle entry points again with a null intent. The no-op task
            // scheduled afterwards shows the timer is still live, since java.util.Timer throws
            // IllegalStateException on a cancelled timer.
            DataTrackerService.INSTANCE.onStartCommand(null, 0, 2);
            DataTrackerService.INSTANCE.start();
            DataTrackerService.INSTANCE.runNow();
            DataTrackerService.INSTANCE.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 60000);
        }
        // The server is gone: the upload fails and the object is spooled.
        DataTrackerService.submit(new JSONObject().put("n", 2), "unsent");
        // With the server closed, the new object must go back to the spool, leaving exactly one
        // .gz file.
        StartApp.until(() -> spooled(root) == 1);
    }

    @Test
    public void runsInARowUploadEachWaitingFileOnce() throws Exception {
        File root = context.getExternalFilesDir(null);
        DataTrackerService.submit(new JSONObject().put("n", 3), "spooled");
        StartApp.until(() -> spooled(root) == 1);
        Files.write(new File(root, "logs/burst-1.log").toPath(), "burst 1".getBytes());
        Files.write(new File(root, "logs/burst-2.log").toPath(), "burst 2".getBytes());

        try (LocalServer server = new LocalServer()) {
            AndroidAPITest.uploadTo(context, server);
            TimerTask task = DataTrackerService.INSTANCE.task;
            // Three runs back to back with one spooled object and two log files waiting.
            for (int i = 0; i < 3; i++) {
                task.run();
            }
            Set<String> bodies = new HashSet<>();
            for (int i = 0; i < 3; i++) {
                // Set.add returns false for a repeated body, so the three bodies must be distinct,
                // one per waiting file.
                assertTrue(bodies.add(server.next()[1]));
            }
            StartApp.until(() -> spooled(root) == 0
                    && !new File(root, "logs/burst-1.log").exists() && !new File(root, "logs/burst-2.log").exists());
            StartApp.runFor(1000);
            // After a second more, nothing further may reach the server, so no file was uploaded
            // twice by the overlapping runs.
            assertEquals(0, server.waiting());
        }
    }
}
