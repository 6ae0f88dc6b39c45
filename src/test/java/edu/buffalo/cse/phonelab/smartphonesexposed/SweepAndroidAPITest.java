/*
 * Tests SweepAndroidAPI, the bridge the app installs when launched with API=SweepAndroidAPI and
 * the sweep settings as string extras. Setup launches through StartApp and takes the bridge from
 * the web view. Each test then calls bridge methods as the page would and checks the web view, the
 * posts a LocalServer receives, alarms and the camera torch. Calls that sleep run on their own
 * thread and are interrupted repeatedly, so a test does not wait them out.
 */
package edu.buffalo.cse.phonelab.smartphonesexposed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class SweepAndroidAPITest {
    /**
     * Set before each test by startSweep to the bridge of that launch's activity.
     */
    private SweepAndroidAPI api;

    @Before
    public void startSweep() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("API", "SweepAndroidAPI");
        extras.putString("startTemp", "25");
        extras.putString("endTemp", "40");
        extras.putString("step", "5");
        extras.putString("numIterations", "3");
        StartApp.launch(extras);
        api = (SweepAndroidAPI) AppTest.bridge();
    }

    /**
     * Runs a call that sleeps on its own thread, ending each of its sleeps at once.
     */
    private static void runWithoutSleeps(Runnable call) throws Exception {
        // Interrupting every 5 ms ends each sleep as soon as it begins; the call must carry on
        // after an interrupted sleep, or it would end early.
        Thread t = new Thread(call);
        t.start();
        while (t.isAlive()) {
            t.interrupt();
            t.join(5);
        }
    }

    @Test
    public void configComesFromExtrasAndSetUrlReloads() throws Exception {
        // The first URL takes ambientTemperature from startTemp and starts iteration at 0; the
        // other settings are parsed from their string extras.
        assertEquals("https://thermal-study.example?ambientTemperature=25&iteration=0#/sweep-test", api.getURL());
        assertEquals(25, api.getStartTemp());
        assertEquals(40, api.getEndTemp());
        assertEquals(5, api.getStep());
        assertEquals(3, api.getNumIterations());
        api.setURL("http://thermal-study.example/next");
        StartApp.until(() -> "http://thermal-study.example/next".equals(shadowOf(AppTest.webView()).getLastLoadedUrl()));
    }

    @Test
    public void monsoonAndPostReachThePowerMonitor() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The port is the text after the last colon of the server URL.
            int port = Integer.parseInt(server.url().replaceAll(".*:", ""));
            runWithoutSleeps(() -> api.startMonsoon("127.0.0.1", port, "{\"filepath\":\"/data/monsoon-run.csv\"}"));
            String[] start = server.next();
            assertEquals("/start", start[0]);
            // startMonsoon posts to /start with expt_000- inserted after monsoon- in the given
            // filepath.
            assertEquals("/data/monsoon-expt_000-run.csv", new JSONObject(start[1]).getString("filepath"));

            api.stopMonsoon("127.0.0.1", port);
            // stopMonsoon posts an empty JSON object to /stop, and post sends its body unchanged
            // to the full URL given.
            assertArrayEquals(new String[] {"/stop", "{}"}, server.next());

            api.post(server.url() + "/progress", "{\"msg\":\"hi\"}");
            assertArrayEquals(new String[] {"/progress", "{\"msg\":\"hi\"}"}, server.next());
        }
    }

    @Test
    public void waitUntilAmbientTemperaturePostsProgressUntilCool() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The device reports 45 while the target is 30, so the first check must post progress
            // instead of returning.
            AndroidAPITest.reading(45f);
            String[] result = new String[1];
            // The wait blocks, so it runs on a thread of its own, and the array carries its return
            // value out of the lambda.
            Thread js = new Thread(() -> result[0] = api.waitUntilAmbientTemperature(30, server.url() + "/progress"));
            js.start();
            ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager)
                    MainActivity.INSTANCE.getSystemService(Context.ALARM_SERVICE));
            // Each check waits on an alarm; firing the next one and idling the main looper lets
            // one reading be taken.
            StartApp.until(() -> !alarms.getScheduledAlarms().isEmpty());
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("{\"msg\":\"device temp: 45.0\"}", server.next()[1]);

            // At 29, below the target of 30, the wait ends; its JSON keeps the starting 45 and the
            // last reading after sleep.
            AndroidAPITest.reading(29f);
            StartApp.until(() -> !alarms.getScheduledAlarms().isEmpty());
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            shadowOf(Looper.getMainLooper()).idle();
            js.join(20000);
            JSONObject json = new JSONObject(result[0]);
            assertEquals(45, json.getDouble("startTemp"), 0.001);
            assertEquals(29, json.getJSONObject("last").getDouble("tempAfterSleep"), 0.001);
        }
    }

    @Test
    public void powerSyncTurnsTheFlashlightOnAndOff() throws Exception {
        CameraManager cameras = (CameraManager) MainActivity.INSTANCE.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", flash);
        List<Boolean> torch = new LinkedList<>();
        // Records every torch change in order; the power sync must turn the torch on first and
        // leave it off at the end.
        cameras.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                torch.add(enabled);
            }
        }, null);
        String[] result = new String[1];
        // runPowerSync returns JSON whose powerSyncEnd is never before powerSyncBegin; the idle
        // delivers the queued torch callbacks before the checks.
        runWithoutSleeps(() -> result[0] = api.runPowerSync());
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject json = new JSONObject(result[0]);
        assertTrue(json.getLong("powerSyncEnd") >= json.getLong("powerSyncBegin"));
        assertEquals(Boolean.TRUE, torch.get(0));
        assertEquals(Boolean.FALSE, torch.get(torch.size() - 1));
    }
}
