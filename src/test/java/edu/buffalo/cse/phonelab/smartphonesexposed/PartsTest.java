/*
 * Tests single classes of the app directly, mostly without launching it: the pi workload and its
 * repeating wrapper, the JSON uploader against a LocalServer, the frame counter and the
 * power-state tracker. Results are read from the JSON each workload returns, from the path and
 * body the server received, and from static fields read by reflection.
 */
package edu.buffalo.cse.phonelab.smartphonesexposed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.example.glstresser.FpsTracker;

import edu.buffalo.cse.phonelab.smartphonesexposed.receivers.ConnectivityStateTracker;
import edu.buffalo.cse.phonelab.workloadpi.WorkloadPi;

import java.util.Collection;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    @Test
    public void workloadPiMeetsADigitTargetOrATimeLimit() throws Exception {
        // A Timber tree collects each logged message, so the digits logged by WorkloadPi(20, 0,
        // true) can be compared as one string; it is uprooted right after so later logs are not
        // collected.
        StringBuilder logged = new StringBuilder();
        Timber.Tree tree = new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                logged.append(message);
            }
        };
        Timber.plant(tree);
        WorkloadPi digits = new WorkloadPi(20, 0, true);
        digits.run();
        Timber.uproot(tree);
        assertEquals("31415926535897932384", logged.toString());
        assertEquals(20, digits.getResult().getInt("computedDigits"));

        // With target 0 and limit 100, the run stops on time: at least 100 ms, more than 20
        // digits, and timeInMillis exactly endTime minus startTime.
        WorkloadPi timed = new WorkloadPi(0, 100, false);
        timed.run();
        JSONObject result = timed.getResult();
        assertTrue(result.getLong("timeInMillis") >= 100);
        assertTrue(result.getInt("computedDigits") > 20);
        assertEquals(result.getLong("endTime") - result.getLong("startTime"), result.getLong("timeInMillis"));

        // A run started with the interrupt flag set computes 0 digits; Thread.interrupted then
        // clears the flag.
        Thread.currentThread().interrupt();
        timed.run();
        Thread.interrupted();
        assertEquals(0, timed.getResult().getInt("computedDigits"));
    }

    @Test
    public void workloadRepeatsRunsOnEveryInstanceUntilItsDuration() throws Exception {
        // runWorkload(50, 300, 2) must record at least two iterations over at least 300 ms, and in
        // each one tt may not exceed ft.
        JSONObject result = Workload.runWorkload(50, 300, 2);
        JSONArray iterations = result.getJSONArray("iterations");
        assertTrue(iterations.length() >= 2);
        assertTrue(result.getLong("endTime") - result.getLong("startTime") >= 300);
        for (int i = 0; i < iterations.length(); i++) {
            JSONObject it = iterations.getJSONObject(i);
            assertTrue(it.getDouble("tt") <= it.getDouble("ft"));
        }
    }

    @Test
    public void uploaderPostsJsonToHostEndpointOrUrl() throws Exception {
        // The host and the endpoint api/upload give the path /api/upload with the JSON as the
        // body; the static upload posts plain text to a full URL.
        try (LocalServer server = new LocalServer()) {
            new Uploader(server.url(), "api/upload").upload(new JSONObject().put("a", 1));
            assertArrayEquals(new String[] {"/api/upload", "{\"a\":1}"}, server.next());
            Uploader.upload(server.url() + "/direct", "text");
            assertArrayEquals(new String[] {"/direct", "text"}, server.next());
        }
    }

    @Test
    public void fpsTrackerCountsFramesPerPeriod() {
        // Creating the tracker registers it in FpsTracker.trackers under its period, 100.
        FpsTracker tracker = new FpsTracker(100);
        assertSame(tracker, FpsTracker.trackers.get(100L));
        tracker.updateFps(1000);
        for (long t = 1010; t <= 1090; t += 10) {
            tracker.updateFps(t);
        }
        // Trace: 1101 is 101 ms after 1000, past the 100 ms period, so one entry keyed 1101 is
        // stored with 9 frames, the nine updates from 1010 to 1090, and the count resets to 0.
        tracker.updateFps(1101);
        LinkedHashMap<Long, Integer> expected = new LinkedHashMap<>();
        expected.put(1101L, 9);
        assertEquals(expected, tracker.getFpsMap());
        assertEquals(0, tracker.getNumFrames());
    }

    @Test
    public void powerBroadcastsReadTheStickyBatteryState() {
        // Clears the tracker's static callbacks so that none registered earlier in this JVM run on
        // this broadcast.
        ReflectionHelpers.<Collection<Runnable>>getStaticField(ConnectivityStateTracker.class, "callbacks").clear();
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        // The connect intent carries no battery data, so the tracker reads the sticky state: 45 of
        // 100 gives 0.45, and plugged into USB gives charging.
        new ConnectivityStateTracker(app).onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(0.45f, ConnectivityStateTracker.batteryLevelRatio, 0.001);
        assertTrue(ReflectionHelpers.<Boolean>getStaticField(ConnectivityStateTracker.class, "isCharging"));
    }
}
