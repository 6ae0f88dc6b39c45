/*
 * JavaScript bridge for a temperature-sweep test page, extending AndroidAPI. It reads the sweep
 * settings from string extras and exposes them, lets the page move to a new URL, and tells a
 * measurement server to start or stop recording through JSON posts. It can also block until the
 * ambient temperature reaches a target while posting progress, and it times a flashlight-on window
 * for power syncing. Bridge methods run on the WebView's background bridge thread, so the blocking
 * ones stall the page script until they return.
 */
package edu.buffalo.cse.phonelab.smartphonesexposed;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import edu.buffalo.cse.phonelab.localutils.LocalUtils;
import edu.buffalo.cse.phonelab.localutils.receivers.CooldownAlarmReceiver;
import edu.buffalo.cse.phonelab.smartphonesexposed.services.TemperatureTrackerService;

import org.json.JSONObject;

import timber.log.Timber;

public class SweepAndroidAPI extends AndroidAPI {
    // TODO: generalize these patterns
    private static final String URL = "https://thermal-study.example";
    /**
     * Added after the query string, so it becomes the page's hash route.
     */
    private static final String BASE_URL = "#/sweep-test";

    /**
     * Set once in the constructor. Only iter changes later, advanced by each startMonsoon call.
     */
    private int startTemp;
    private int endTemp;
    private int step;
    private int numIterations;
    private int iter;
    private String url;

    public SweepAndroidAPI(Context context, WebView webView, Bundle extras) {
        super(context, webView);

        // Overrides the inherited tag so log lines name this class.
        TAG = LocalUtils.getTag(SweepAndroidAPI.class);

        // A null bundle is swapped for an empty one so every parse below falls back to its
        // default.
        if (extras == null) {
            extras = new Bundle();
        }
        // Extras are strings. A non-numeric one throws NumberFormatException out of the
        // constructor. The defaults are startTemp 20, endTemp 30, step 2, numIterations 2 and iter
        // 0.
        startTemp = Integer.parseInt(extras.getString("startTemp", "20"));
        endTemp = Integer.parseInt(extras.getString("endTemp", "30"));
        step = Integer.parseInt(extras.getString("step", "2"));
        numIterations = Integer.parseInt(extras.getString("numIterations", "2"));
        iter = Integer.parseInt(extras.getString("iter", "0"));

        // With the defaults this is URL followed by
        // ?ambientTemperature=20&iteration=0#/sweep-test.
        url = String.format("%s?ambientTemperature=%d&iteration=%d%s", URL, startTemp, iter, BASE_URL);

        Timber.tag(TAG).i(getConfigAsJson().toString());
    }

    /**
     * iter is not included. A JSON error is ignored, leaving whatever keys were already put.
     */
    public JSONObject getConfigAsJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("startTemp", startTemp);
            json.put("endTemp", endTemp);
            json.put("step", step);
            json.put("numIterations", numIterations);
            json.put("url", url);
        } catch (Exception e) {}
        return json;
    }

    @JavascriptInterface
    public int getStartTemp() {
        return startTemp;
    }

    @JavascriptInterface
    public int getEndTemp() {
        return endTemp;
    }

    @JavascriptInterface
    public int getStep() {
        return step;
    }

    @JavascriptInterface
    public int getNumIterations() {
        return numIterations;
    }

    @JavascriptInterface
    public String getURL() {
        return url;
    }

    /**
     * Returns at once so the page keeps running. About 3 s later, LoadWebView reloads the view on
     * the UI thread with this same bridge. The URL is read when the reload runs, so two calls
     * within 3 s both load the later URL.
     */
    @JavascriptInterface
    public void setURL(final String url) {
        this.url = url;
        (new Thread(new Runnable() {
            @Override
            public void run() {
                LocalUtils.safeSleepSec(3);
                MainActivity.INSTANCE.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadWebView.load(SweepAndroidAPI.this.url, webView, SweepAndroidAPI.this);
                    }
                });
            }
        })).start();
    }

    @JavascriptInterface
    public void startMonsoon(final String host, final int port, final String msg) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(msg);
                    String filename = json.getString("filepath");
                    filename = filename.replace("monsoon-", "monsoon-expt_" + String.format("%03d", iter++) + "-");
                    json.put("filepath", filename);
                    Uploader.upload(String.format("http://%s:%d", host, port), "start", json.toString());
                } catch (Exception e) {
                    Log.e(TAG, "Failed to startMonsoon: " + e.getMessage(), e);
                }
            }
        })).start();

        // The post runs on its own thread while the calling page script waits here 10 s.
        LocalUtils.safeSleepSec(10);
    }

    @JavascriptInterface
    public void stopMonsoon(final String host, final int port) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uploader.upload(String.format("http://%s:%d", host, port), "stop", "{}");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to stopMonsoon: " + e.getMessage(), e);
                }
            }
        })).start();
    }

    /**
     * Runs the upload on the calling bridge thread, so the page waits for the request. Failures
     * are logged, not thrown.
     */
    @JavascriptInterface
    public void post(String url, String data) {
        try {
            Uploader.upload(url, data);
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to upload data: " + e.getMessage());
        }
    }

    /**
     * Turns off keep-screen-on and takes the wake lock. It then blocks the calling thread in the
     * cooldown receiver's wait until the reading from TemperatureTrackerService reaches temp. The
     * result is CooldownAlarmReceiver's shared fullJson as a string.
     */
    @JavascriptInterface
    public String waitUntilAmbientTemperature(int temp, final String url) {
        try {
            disableKeepScreenOn();
            boolean localAcquire = acquireWakeLock();

            CooldownAlarmReceiver car = LocalUtils.sleepUntilAmbientTemp(context, temp, Integer.MAX_VALUE, 5000, wakeLock, new LocalUtils.TemperatureSensorInterface() {
                @Override
                public float getTemp() {
                    return TemperatureTrackerService.getLastTemperature().getTemperature();
                }
            }, new CooldownAlarmReceiver.IntermediateCallback() {
                // Posts a progress message on callbacks 0, 6, 12 and so on, each on a new thread
                // so the callback returns quickly. A null url turns posting off.
                int counter = 0;

                @Override
                public void run(final float temp) {
                    if (counter % 6 == 0) {
                        if (url != null) {
                            (new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    JSONObject obj = new JSONObject();
                                    try {
                                        obj.put("msg", "device temp: " + temp);
                                        post(url, obj.toString());
                                    } catch (Exception e) {
                                        Timber.tag(TAG).e(e, "Failed to post temperature message to server: " + e.getMessage());
                                    }
                                }
                            })).start();
                        }
                    }

                    counter++;
                }
            });

            // The receiver is listed in the activity's registered receivers only while the wait
            // runs on this thread.
            MainActivity.INSTANCE.registeredReceivers.add(car);
            car.waitRunnable.run();
            MainActivity.INSTANCE.registeredReceivers.remove(car);

            // Releases only if this call took the lock, so a lock held by an outer caller stays
            // held.
            if (localAcquire) {
                wakeLock.release();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to call waitUntilAmbientTemperature: " + e.getMessage(), e);
        }

        // fullJson is a static field of the receiver and is returned even when the wait threw.
        JSONObject cooldownResults = CooldownAlarmReceiver.fullJson;

        return cooldownResults.toString();
    }

    /**
     * Blocks the calling page script for about 31 s: 11 s idle, then the flashlight on for 10 s,
     * then 10 s more. powerSyncBegin and powerSyncEnd mark the on-window in epoch milliseconds.
     */
    @JavascriptInterface
    public String runPowerSync() {
        boolean localAcquire = acquireWakeLock();
        disableKeepScreenOn();

        JSONObject json = new JSONObject();

        try {
            json.put("action", "phonelab.cse.buffalo.edu.powersync.PowerSync");

            LocalUtils.safeSleepSec(1);
            LocalUtils.safeSleepSec(10);
            Timber.tag(TAG).d("Starting power sync");
            json.put("powerSyncBegin", System.currentTimeMillis());
            LocalUtils.setFlashLight(context, true);
            LocalUtils.safeSleepSec(10);
            LocalUtils.setFlashLight(context, false);
            json.put("powerSyncEnd", System.currentTimeMillis());
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to run power sync: " + e.getMessage());
        }

        // Turns the flashlight off again in case an exception above left it on; any error here is
        // ignored.
        try {
            LocalUtils.setFlashLight(context, false);
        } catch (Exception e) {}

        Timber.tag(TAG).d("Finished power sync");
        LocalUtils.safeSleepSec(10);

        if (localAcquire) {
            wakeLock.release();
        }

        return json.toString();
    }
}
