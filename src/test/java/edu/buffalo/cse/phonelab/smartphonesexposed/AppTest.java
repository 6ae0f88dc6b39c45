/*
 * Drives the whole app in Robolectric and checks it from outside, through the activity's web view
 * and JavaScript bridge and the services and activities the app asks to start. It also checks
 * notifications, torch state, toasts and shared preferences. Each test begins with StartApp.launch
 * or StartApp.freshProcess, which reset the app's start flags and post a charging battery
 * broadcast. It then sends intents and waits with StartApp.until, which idles the main looper
 * until a condition holds or 20 seconds pass. webView and bridge read MainActivity.INSTANCE, so
 * they work only once an activity has been set up.
 */
package edu.buffalo.cse.phonelab.smartphonesexposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebView;

import com.karumi.dexter.DexterActivity;

import edu.buffalo.cse.phonelab.localutils.logcat.LogcatPlusFileTree;
import edu.buffalo.cse.phonelab.smartphonesexposed.receivers.BootReceiver;
import edu.buffalo.cse.phonelab.smartphonesexposed.receivers.IntentReceiver;
import edu.buffalo.cse.phonelab.smartphonesexposed.services.DataTrackerService;
import edu.buffalo.cse.phonelab.smartphonesexposed.services.PermissionService;
import edu.buffalo.cse.phonelab.smartphonesexposed.services.TemperatureTrackerService;
import edu.buffalo.cse.phonelab.workloadpi.WorkloadPi;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Reads the web view of whichever activity MainActivity.INSTANCE holds when called, so a test
     * that builds a second activity sees that activity's view.
     */
    static WebView webView() {
        return MainActivity.INSTANCE.findViewById(R.id.webview);
    }

    /**
     * The interface is looked up by the name AndroidAPI whatever its class, which is a
     * SweepAndroidAPI in the sweep tests; it waits up to 20 seconds for it to be registered, then
     * fetches it again.
     */
    static Object bridge() throws Exception {
        StartApp.until(() -> shadowOf(webView()).getJavascriptInterface("AndroidAPI") != null);
        return shadowOf(webView()).getJavascriptInterface("AndroidAPI");
    }

    /**
     * Drains Robolectric's queue of started services, so each call sees only intents queued since
     * the last drain; short class names are relative to the app package, such as
     * .services.PermissionService, and full for classes outside it.
     */
    private static Set<String> startedServices(Application app) {
        Set<String> services = new HashSet<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            services.add(intent.getComponent().getShortClassName());
        }
        return services;
    }

    @Test
    public void startLoadsTheStudyPageRefreshesAndRefusesASecondStart() throws Exception {
        StartApp.launch(null);
        Object api = bridge();
        assertSame(AndroidAPI.class, api.getClass());
        // The bridge alone does not mean the page loaded, so this waits for LoadWebView.URL to be
        // the last URL loaded.
        StartApp.until(() -> LoadWebView.URL.equals(shadowOf(webView()).getLastLoadedUrl()));
        // A tracker on the service instance shows that launch created and started
        // TemperatureTrackerService.
        assertTrue(TemperatureTrackerService.INSTANCE.tracker != null);

        SwipeRefreshLayout srl = MainActivity.INSTANCE.findViewById(R.id.swiperefresh);
        // The refresh listener is read by reflection from the layout's mListener field and called
        // as a swipe would call it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(srl, "mListener").onRefresh();
        // Exactly one reload shows that the listener reloads the web view, and that the first page
        // load is not counted as a reload.
        assertEquals(1, shadowOf(webView()).getReloadInvocations());

        LogcatPlusFileTree tree = MainActivity.logTree;
        // launch already drained the queued services into running instances, so an empty queue and
        // the same log tree after this call mean a second start changes nothing.
        BootReceiver.start(MainActivity.INSTANCE);
        assertSame(tree, MainActivity.logTree);
        assertTrue(startedServices(RuntimeEnvironment.getApplication()).isEmpty());
    }

    @Test
    public void bootStartsTheServices() throws Exception {
        // freshProcess clears the start flags, so the boot broadcast is handled as the first start
        // of this process.
        Application app = StartApp.freshProcess();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Waits only for the first queued service and then reads all of them at once; the set
        // ignores order and repeats.
        StartApp.until(() -> shadowOf(app).peekNextStartedService() != null);
        Set<String> services = startedServices(app);
        assertTrue(services.toString(), services.contains(".services.DataTrackerService"));
        assertTrue(services.contains(".services.TemperatureTrackerService"));
        assertTrue(services.contains(".services.PermissionService"));
        // ReceiverService lies outside the app package, so its short class name is the full name.
        assertTrue(services.contains("edu.buffalo.cse.phonelab.localutils.receivers.ReceiverService"));
    }

    @Test
    public void sweepBroadcastStartsTheActivityOrLoadsTheSweepPage() throws Exception {
        Application app = StartApp.freshProcess();
        // With INSTANCE cleared, no activity is running, so the sweep broadcast is expected to
        // start MainActivity with API set to SweepAndroidAPI.
        MainActivity.INSTANCE = null;
        Intent sweep = new Intent().setComponent(new ComponentName(app, IntentReceiver.class))
                .putExtra("startTemp", "25").putExtra("iter", "3");
        app.sendBroadcast(sweep);
        StartApp.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("SweepAndroidAPI", start.getStringExtra("API"));

        // The started intent is built into a real activity, so its extras choose the bridge class.
        Robolectric.buildActivity(MainActivity.class, start).setup();
        StartApp.until(() -> bridge() instanceof SweepAndroidAPI);
        // startTemp 25 and iter 3 appear in the loaded URL as ambientTemperature=25 and
        // iteration=3.
        String url = "https://thermal-study.example?ambientTemperature=25&iteration=3#/sweep-test";
        StartApp.until(() -> url.equals(shadowOf(webView()).getLastLoadedUrl()));

        // Blanking the page first means the wait below can pass only on a new load; the resent
        // intent is the same object with startTemp changed to 30 and iter still 3.
        webView().loadUrl("about:blank");
        app.sendBroadcast(sweep.putExtra("startTemp", "30"));
        StartApp.until(() -> shadowOf(webView()).getLastLoadedUrl().contains("ambientTemperature=30"));
    }

    @Test
    public void testBroadcasts() throws Exception {
        Application app = StartApp.launch(null).get().getApplication();
        ShadowNotificationManager notifications = shadowOf((android.app.NotificationManager)
                app.getSystemService(android.content.Context.NOTIFICATION_SERVICE));
        // The color extra is a hex string and must come out as the LED colour 0xff00 on the single
        // notification posted.
        app.sendBroadcast(new Intent("test.lednotification").putExtra("color", "0xff00"));
        StartApp.until(() -> notifications.size() == 1);
        assertEquals(0xff00, notifications.getAllNotifications().get(0).ledARGB);
        app.sendBroadcast(new Intent("test.lednotification.cancel"));
        StartApp.until(() -> notifications.size() == 0);

        // A camera with a flash unit is registered for the power sync, whose result is read from
        // ShadowCameraManager's private cameraTorches map for camera 0.
        CameraManager cameras = (CameraManager) app.getSystemService(android.content.Context.CAMERA_SERVICE);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", flash);
        app.sendBroadcast(new Intent("test.powersync"));
        StartApp.until(() -> Boolean.TRUE.equals(ReflectionHelpers.<java.util.Map<String, Boolean>>getStaticField(
                org.robolectric.shadows.ShadowCameraManager.class, "cameraTorches").get("0")));

        // The warmup runs on the UI thread for 15 s: interrupting it ends it early.
        Thread main = Thread.currentThread();
        // A one-element array lets the lambda set the flag; the interrupter scans all live threads
        // until one is a WorkloadPi, then interrupts the test thread.
        boolean[] sawWorkload = {false};
        Thread interrupter = new Thread(() -> {
            while (!sawWorkload[0]) {
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    sawWorkload[0] |= t instanceof WorkloadPi;
                }
            }
            main.interrupt();
        });
        interrupter.start();
        app.sendBroadcast(new Intent("test.warmup"));
        // Passes once the workload has been seen and the interrupter has finished, so the
        // interrupt has been delivered.
        StartApp.until(() -> sawWorkload[0] && !interrupter.isAlive());
        // Clears the interrupt flag in case the warmup ended without reading it, so it does not
        // reach later code on this thread.
        Thread.interrupted();
    }

    @Test
    public void stateTrackersFollowBroadcasts() throws Exception {
        Application app = StartApp.launch(null).get().getApplication();
        AndroidAPI api = (AndroidAPI) bridge();
        // A sticky battery state of 40 of 100 and unplugged; the disconnect broadcast makes the
        // bridge report 0.4, which is compared as the exact float 0.4f.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 40).putExtra("scale", 100).putExtra("plugged", 0));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        StartApp.until(() -> api.getBatteryLevel() == 0.4f);

        // The returned code identifies this callback for removeScreenStateCallback.
        int code = api.addScreenStateCallback("screen()");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // On screen off, the callback string is evaluated as JavaScript in the web view.
        StartApp.until(() -> "screen()".equals(shadowOf(webView()).getLastEvaluatedJavascript()));
        assertFalse(api.isScreenOn());
        api.removeScreenStateCallback(code);
        // Marks the last evaluated script, so any callback that still ran would replace it.
        webView().evaluateJavascript("none", null);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        StartApp.until(api::isScreenOn);
        // The sleep and the idle give a removed callback time to run before the check that it did
        // not.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("none", shadowOf(webView()).getLastEvaluatedJavascript());
    }

    @Test
    public void permissionRationaleAndGrantRefreshTheDeviceId() throws Exception {
        Application app = StartApp.launch(null).get().getApplication();
        // launch has the permission library start its DexterActivity; that intent is built into a
        // real activity so the request flow can run.
        StartApp.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent dexter = shadowOf(app).getNextStartedActivity();
        ActivityController<DexterActivity> controller = Robolectric.buildActivity(DexterActivity.class, dexter);
        // With a rationale wanted for READ_PHONE_STATE, setup shows a dialog, and its positive
        // button goes on to the permission request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        controller.setup();
        StartApp.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.until(() -> shadowOf(controller.get()).getLastRequestedPermission() != null);

        // Grants the permission and sets a device id on the telephony shadow, then passes the
        // grant to the activity with the request code it used.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE))
                .setDeviceId("358240051111110");
        controller.get().onRequestPermissionsResult(shadowOf(controller.get()).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // A toast naming the permission and the device id stored as IMEI in the DEVICE_ID
        // preferences show that the grant refreshed the id.
        StartApp.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(Manifest.permission.READ_PHONE_STATE));
        SharedPreferences prefs = app.getSharedPreferences("DEVICE_ID", 0);
        StartApp.until(() -> "358240051111110".equals(prefs.getString("IMEI", null)));
    }
}
