package edu.buffalo.cse.phonelab.smartphonesexposed;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import edu.buffalo.cse.phonelab.localutils.LocalUtils;
import edu.buffalo.cse.phonelab.localutils.logcat.AppLogcat;
import edu.buffalo.cse.phonelab.localutils.receivers.CooldownAlarmReceiver;
import edu.buffalo.cse.phonelab.localutils.root.RootUtils;
import edu.buffalo.cse.phonelab.localutils.temperature.TemperatureEventListener;
import edu.buffalo.cse.phonelab.localutils.temperature.TemperatureReading;
import edu.buffalo.cse.phonelab.localutils.temperature.TemperatureReadings;
import edu.buffalo.cse.phonelab.smartphonesexposed.receivers.ConnectivityStateTracker;
import edu.buffalo.cse.phonelab.smartphonesexposed.receivers.ScreenStateTracker;
import edu.buffalo.cse.phonelab.smartphonesexposed.services.DataTrackerService;
import edu.buffalo.cse.phonelab.smartphonesexposed.services.TemperatureTrackerService;
import edu.buffalo.cse.phonelab.workloadpi.WorkloadPi;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Provides android related functions that may be called via JS
 * <p>
 * JSInterface functions called on Android objects will run on a separate
 * background thread, and calls on web view elements must run on the UI thread.
 * This must be handled manually.
 */
public class AndroidAPI {

    protected static final int NOTIFICATION_ID = 29527;
    private final static String WARMUP_ASYNC_THREAD_KEY = "warmupAsync-thread";
    protected String TAG = LocalUtils.getTag(AndroidAPI.class);

    protected Context context;
    protected WebView webView;
    protected AppLogcat logcat;
    protected String experimentID;

    protected TemperatureReadings temperatureReadings;
    protected TemperatureEventListener temperatureCallback;
    /**
     * Global data storage
     * <p>
     * Accesses are synchronized on the map itself.
     */
    protected Map<String, Object> globals = new HashMap<>();

    Map<Integer, Object> callbacks = new HashMap<>();
    Map<String, StringBuilder> data = new HashMap<>();

    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder testProgress;

    public AndroidAPI(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
        powerManager = (PowerManager) context.getSystemService(
                Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "sleepForDuration");
        notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
    }

    @JavascriptInterface
    public void getDeviceID(final String callback) {
        final JSONObject result = new JSONObject();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject deviceID = DeviceID.getDeviceID(context);
                    Iterator<String> keys = deviceID.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        result.put(key, deviceID.get(key));
                    }
                } catch (Exception e) {
                    Timber.tag(TAG).e(e,
                            "Failed to get deviceID: " + e.getMessage());
                    try {
                        result.put("error", e.getMessage());
                    } catch (Exception e2) {
                        // Ignored
                    }
                } finally {
                    // The result is substituted for {{data}} in the callback
                    // script, which is then run on the UI thread.
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            runJavascript(
                                    callback.replace(
                                            "{{data}}",
                                            result.toString()));
                        }
                    });
                }
            }
        }).start();
    }

    @JavascriptInterface
    public boolean isRootAvailable() {
        return RootUtils.isRootAvailable();
    }

    @JavascriptInterface
    public void getCPUBin(final String callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject resultJson = new JSONObject();
                try {
                    if (!isRootAvailable()) {
                        throw new Exception("This feature needs root access");
                    }

                    JSONObject json = RootUtils.getCPUBin();
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        resultJson.put(key, json.get(key));
                    }

                } catch (Exception e) {
                    try {
                        resultJson.put("error", e.getMessage());
                    } catch (Exception e2) {
                        // Ignored
                    }
                } finally {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            runJavascript(callback.replace(
                                    "{{data}}",
                                    resultJson.toString()));
                        }
                    });
                }
            }
        }).start();
    }

    @JavascriptInterface
    public void toast(String msg) {
        MainActivity.toast(msg);
    }

    @JavascriptInterface
    public String getDeviceInfo() {
        JSONObject json = new JSONObject();
        String s;
        try {
            json.put("cpus", Runtime.getRuntime().availableProcessors());
            try {
                json.put("cpuinfo", RootUtils.readFile(
                        "/proc/cpuinfo").replace("\t", "    "));
                json.put("meminfo", RootUtils.readFile("/proc/meminfo"));
            } catch (Exception e) {
                // Ignored
            }
            s = json.toString();
        } catch (Exception e) {
            s = "Error: " + e.getMessage();
        }
        return s;
    }

    /**
     * Check if phone is charging
     *
     * @return boolean
     */
    @JavascriptInterface
    public boolean isPluggedIn() {
        return ConnectivityStateTracker.isPluggedIn(context);
    }

    /**
     * Get battery level
     *
     * @return Battery level, in (0, 1)
     */
    @JavascriptInterface
    public float getBatteryLevel() {
        return ConnectivityStateTracker.batteryLevelRatio;
    }

    /**
     * Check if screen is on
     *
     * @return boolean
     */
    @JavascriptInterface
    public boolean isScreenOn() {
        return ScreenStateTracker.isScreenOn;
    }

    /**
     * Get last recording temperature
     *
     * @return JSON object with timestamp and temperature fields
     */
    @JavascriptInterface
    public String getTemperature() {
        TemperatureReading reading =
            TemperatureTrackerService.getLastTemperature();

        long timestamp = reading.getTimestamp();
        float temperature = reading.getTemperature();

        JSONObject obj = new JSONObject();
        try {
            obj.put("timestamp", timestamp);
            obj.put("temperature", temperature);
        } catch (Exception e) {
            // Ignored
        }
        return obj.toString();
    }


    @JavascriptInterface
    public String startExperiment(boolean useRootUtilsIfAvailable) {
        wakeLock.acquire();
        experimentID = UUID.randomUUID().toString();
        clearLogcat(useRootUtilsIfAvailable);

        temperatureReadings = new TemperatureReadings();
        temperatureCallback = new TemperatureEventListener() {
            @Override
            public void onTemperatureReading(TemperatureReading reading) {
                temperatureReadings.add(reading);
            }
        };
        TemperatureTrackerService.registerTemperatureSensorCallback(
                temperatureCallback);

        // Block data upload during the experiment
        DataTrackerService.blocked = true;
        enableKeepScreenOn();

        return experimentID;
    }

    @JavascriptInterface
    public String startExperiment() {
        return startExperiment(false);
    }

    /**
     * Interrupts the currently running experiment, including an async warmup.
     */
    @JavascriptInterface
    public void interruptExperiment() {
        synchronized (globals) {
            if (globals.containsKey(WARMUP_ASYNC_THREAD_KEY)) {
                Thread t = (Thread) globals.get(WARMUP_ASYNC_THREAD_KEY);
                t.interrupt();
            }
        }

        if (null != logcat) {
            logcat.interrupt();
            File outdir = new File(logcat.getPath());
            File[] files = outdir.listFiles();
            // The folder only exists once logcat has run
            if (files != null) {
                for (File f: files) {
                    f.delete();
                }
            }
            outdir.delete();
        }

        if (null != temperatureCallback) {
            TemperatureTrackerService.unregisterTemperatureSensorCallback(
                    temperatureCallback);
            temperatureCallback = null;
        }
        temperatureReadings = null;

        DataTrackerService.blocked = false;

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        disableKeepScreenOn();
    }

    /**
     * Set up logging for the experiment, either through logcat or through
     * a new "experiment.log" file in the experiment's directory.
     *
     * @param useRootUtilsIfAvailable
     *        If true, use logcat when it can be run.
     */
    protected void clearLogcat(boolean useRootUtilsIfAvailable) {
        if (useRootUtilsIfAvailable && AppLogcat.canRunLogcat()) {
            logcat = new AppLogcat(context);
            Shell.SU.run("logcat -c");
            logcat.setOutdir(experimentID);
        } else {
            logcat = null;
            MainActivity.logTree.stop();
            String path = experimentID + File.separator + "experiment.log";
            MainActivity.logTree.setupNewFile(path, true);
        }
    }

    /**
     * Write log message
     *
     * @param tag
     *        The tag to use for the log message
     * @param msg
     *        The message to log
     */
    @JavascriptInterface
    public void log(String tag, String msg) {
        Timber.tag(tag).i(msg);
    }

    /**
     * System timestamp, in milliseconds since the epoch
     *
     * @return long
     */
    @JavascriptInterface
    public long systemTime() {
        return System.currentTimeMillis();
    }

    @JavascriptInterface
    public long upTime() {
        return SystemClock.uptimeMillis();
    }

    /**
     * Let the device cool down for the specified duration, holding a partial
     * wake lock and without keeping the screen on. Blocks until done.
     *
     * @param duration
     *        The time, in milliseconds, to sleep for
     *
     * @return JSON string with the results of the cooldown
     */
    @JavascriptInterface
    public String sleepForDuration(final long duration) {
        disableKeepScreenOn();
        final boolean localAcquire = acquireWakeLock();
        final CooldownAlarmReceiver car = LocalUtils.sleepUntilAmbientTemp(
                context, -100, duration, 5000, wakeLock,
                new LocalUtils.TemperatureSensorInterface() {
                    @Override
                    public float getTemp() {
                        TemperatureReading reading = TemperatureTrackerService
                                .getLastTemperature();
                        return reading.getTemperature();
                    }
                }, null);
        MainActivity.INSTANCE.registeredReceivers.add(car);

        // Block until the cooldown has completed
        car.waitRunnable.run();

        MainActivity.INSTANCE.registeredReceivers.remove(car);
        if (localAcquire) {
            wakeLock.release();
        }
        JSONObject cooldownResults = CooldownAlarmReceiver.fullJson;

        return cooldownResults.toString();
    }

    /**
     * Add a JS function to the callbacks that are called on charge state
     * updates and returns a hash code for future removal.
     * <p>
     * JS callbacks are bound into a Runnable, which is responsible for
     * executing the JS on the UI thread.
     *
     * @param script
     *        The JS that will be executed
     * @return int
     *        The hash code representing the callback that will be executed
     */
    @JavascriptInterface
    public int addChargeStateCallback(final String script) {
        Runnable r = new Runnable() {
            public void run() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                            webView.evaluateJavascript(
                                    script,
                                    new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String s) {
                                            // Ignored
                                        }
                                    });
                        } else {
                            runJavascript(script);
                        }
                    }
                });
            }
        };
        int code = r.hashCode();
        callbacks.put(code, r);
        ConnectivityStateTracker.registerCallback(r);
        return code;
    }

    /**
     * Remove a callback for charge state updates, identified by the hash
     * code.
     *
     * @param code
     *        The hash code, previously returned by addChargeStateCallback
     */
    @JavascriptInterface
    public void removeChargeStateCallback(int code) {
        Runnable r = (Runnable) callbacks.get(code);
        ConnectivityStateTracker.unregisterCallback(r);
    }

    /**
     * Add a JS function to the callbacks that are called on screen state
     * updates and returns a hash code for future removal.
     * <p>
     * JS callbacks are bound into a Runnable, which is responsible for
     * executing the JS on the UI thread.
     *
     * @param script
     *        The JS that will be executed
     * @return int
     *        The hash code representing the callback that will be executed
     */
    @JavascriptInterface
    public int addScreenStateCallback(final String script) {
        Runnable r = new Runnable() {
            public void run() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                            webView.evaluateJavascript(
                                    script,
                                    new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String s) {
                                            // Ignored
                                        }
                                    });
                        } else {
                            runJavascript(script);
                        }
                    }
                });
            }
        };
        int code = r.hashCode();
        callbacks.put(code, r);
        ScreenStateTracker.registerCallback(r);
        return code;
    }

    /**
     * Remove a callback for screen state updates, identified by the hash
     * code.
     *
     * @param code
     *        The hash code, previously returned by addScreenStateCallback
     */
    @JavascriptInterface
    public void removeScreenStateCallback(int code) {
        Runnable r = (Runnable) callbacks.get(code);
        ScreenStateTracker.unregisterCallback(r);
    }

    /**
     * Load JavaScript in current WebView
     *
     * @param script
     *        The script to run
     */
    public void runJavascript(String script) {
        webView.loadUrl("javascript:" + script);
    }

    /**
     * Get ID for a new request to upload experiment data
     * All data chunks added for this key, in order, make up the data to
     * upload.
     *
     * @return String
     */
    @JavascriptInterface
    public String startUploadData() {
        // The upload is keyed by the current experiment ID
        String uuid = experimentID;
        data.put(uuid, new StringBuilder());
        return uuid;
    }

    /**
     * Add content to an upload request
     *
     * @param key
     *        The unique key used for the upload tracking
     * @param chunk
     *        The string of data to add
     */
    @JavascriptInterface
    public void upload(String key, String chunk) {
        data.get(key).append(chunk);
    }

    /**
     * Finish an upload request. Does nothing; the data is submitted by
     * uploadExperimentData().
     *
     * @param key
     *        The key returned by startUploadData()
     */
    @JavascriptInterface
    public void finishUploadData(String key) {
    }

    /**
     * Upload experiment data without using root utilities.
     * @see #uploadExperimentData(String, String, String, boolean)
     * @param origin
     *         The origin for the request
     * @param endpoint
     *         The endpoint for the request
     * @param key
     *         The key for the experiment log (used to tie data and logs
     *         together)
     */
    @JavascriptInterface
    public void uploadExperimentData(String origin, String endpoint, String key) {
        uploadExperimentData(origin, endpoint, key, false);
    }

    /**
     * Upload experiment data, along with the log of the experiment
     *
     * @param origin
     *         The origin for the request
     * @param endpoint
     *         The endpoint for the request
     * @param key
     *         The key for the experiment log (used to tie data and logs
     *         together)
     * @param shouldUseRootUtils
     *         If true and root is available, collect the logs from logcat.
     */
    @JavascriptInterface
    public void uploadExperimentData(String origin, String endpoint, String key,
                               boolean shouldUseRootUtils) {
        StringBuilder logs = new StringBuilder();

        if (shouldUseRootUtils && RootUtils.isRootAvailable()) {
            try {
                if (AppLogcat.canRunLogcat()) {
                    logcat.start();
                    logcat.join();
                    logcat.interrupt();
                }

                try {
                    String path = logcat.getPath();
                    File dir = new File(path);

                    File[] files = dir.listFiles();
                    Arrays.sort(files);

                    try {
                        for (File f: files) {
                            logs.append(LocalUtils.readFile(f.getAbsolutePath()));
                            f.delete();
                        }
                        dir.delete();
                    } catch (Exception e) {
                        Timber.tag(TAG).e(e, "Failed to read log files: " +
                                                     e.getMessage());
                    }
                } catch (Exception e) {
                    Timber.tag(TAG).e(e, "Error in processing logcat files: " +
                            e.getMessage());
                }
            } catch (Exception e) {
                Timber.tag(TAG).e(e, "Failed to wait for logcat task to " +
                        "complete: " + e.getMessage());
            }
        } else {
            String logFilePath = MainActivity.logTree.getFilePath();
            MainActivity.logTree.clear();
            try {
                logs.append(LocalUtils.readFile(logFilePath));
                new File(logFilePath).delete();
                // Parent is the experiment's directory
                new File(logFilePath).getParentFile().delete();
            } catch (Exception e) {
                Timber.tag(TAG).e(e,
                        "Failed to read log file: " + e.getMessage());
            }
        }

        try {
            TemperatureTrackerService.unregisterTemperatureSensorCallback(
                    temperatureCallback);
            JSONObject exptData = new JSONObject(data.remove(key).toString());
            exptData.put("experimentID", experimentID);
            exptData.put("temperatureData", temperatureReadings);

            Timber.tag(TAG).i("Attempting to upload logs ...");
            DataTrackerService.submit(exptData, "expt-data", true, true);

            JSONObject logsJson = new JSONObject();
            logsJson.put("data", logs.toString());
            logsJson.put("experimentID", experimentID);
            DataTrackerService.submit(logsJson, "expt-logs", true, true);
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to read log file: " + e.getMessage());
        }

        temperatureReadings = null;
        DataTrackerService.blocked = false;

        wakeLock.release();
    }

    protected void enableKeepScreenOn() {
        MainActivity.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.INSTANCE.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    protected void disableKeepScreenOn() {
       MainActivity.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.INSTANCE.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * Acquire wake lock if it is not currently held
     *
     * @return boolean
     *         Whether or not the wake lock was acquired as a result of this
     *         function. A return value of true means the caller should
     *         release the wake lock when done.
     */
    @JavascriptInterface
    public boolean acquireWakeLock() {
        if (wakeLock.isHeld()) {
            return false;
        } else {
            wakeLock.acquire();
            return true;
        }
    }

    /**
     * Run the Pi workload for the given number of digits or duration.
     *
     * @param targetDigits
     *        The number of digits to compute
     * @param durationMs
     *        The amount of time, in milliseconds, to run
     * @return JSON object
     */
    @JavascriptInterface
    public String runWorkloadPi(
            int targetDigits,
            int durationMs,
            String jsCallback) {
        Timber.tag(TAG).i("Running runWorkloadPi()");
        JSONObject result = Workload.runWorkload(targetDigits, durationMs);
        Timber.tag(TAG).i("runWorkloadPi() done");
        return result.toString();
    }

    @JavascriptInterface
    public String runOrigWorkloadPi(
            int targetDigits,
            int durationMs,
            String jsCallback) {
        long startTime = System.currentTimeMillis();
        List<WorkloadPi> workers = new LinkedList<>();
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            WorkloadPi worker = new WorkloadPi(targetDigits, durationMs, false);
            workers.add(worker);
            worker.start();
        }
        for (WorkloadPi pi: workers) {
            try {
                pi.join();
            } catch (Exception e) {
                Timber.tag(TAG).e(e,
                        "Failed to wait for worker to complete: " +
                        e.getMessage());
            }
        }
        long endTime = System.currentTimeMillis();
        JSONObject result = new JSONObject();
        try {
            JSONArray cDigits = new JSONArray();
            result.put("startTime", startTime);
            result.put("endTime", endTime);
            result.put("computedDigits", cDigits);

            JSONObject iterations = new JSONObject();
            result.put("iterations", iterations);

            int minDigits = Integer.MAX_VALUE;
            for (WorkloadPi pi: workers) {
                try {
                JSONObject wResult = pi.getResult();
                int computedDigits = wResult.getInt("computedDigits");
                if (computedDigits < minDigits) {
                    minDigits = computedDigits;
                }
                cDigits.put(computedDigits);
                } catch (Exception e) {
                    Timber.tag(TAG).e(e,
                            "Failed to set up JSON for worker: " +
                                    e.getMessage());
                }
            }
            iterations.put("computedDigits", cDigits);
            iterations.put("length", minDigits);
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to set up JSON: " + e.getMessage());
        }

        return result.toString();
    }

    /**
     * Run the native WorkloadPi binary on a background thread, reading its
     * output over a UNIX domain socket.
     *
     * @param targetDigits
     *        The number of digits to compute
     * @param durationMs
     *        The amount of time, in milliseconds, to run
     * @return String
     *         A fixed debug string.
     */
    @JavascriptInterface
    public String runNativeWorkloadPi(final int targetDigits, final int durationMs) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String binaryPath = context.getFilesDir() + "/workload-pi";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                        Build.SUPPORTED_64_BIT_ABIS.length > 0) {
                    binaryPath += "-arm64";
                }

                LocalServerSocket serverSocket = null;
                String socketPath = context.getExternalFilesDir(null)
                        + "/native-socket";
                Timber.tag(TAG).d("socketPath=" + socketPath);
                try {
                    serverSocket = new LocalServerSocket(socketPath);
                } catch (Exception e) {
                    Timber.tag(TAG).e(e, "Failed to create UNIX " +
                            "domain socket: " + e.getMessage());
                }

                final String cmdline = String.format(
                        "%s -t %d -d %d -n %d -s %s",
                        binaryPath,
                        targetDigits,
                        durationMs,
                        Runtime.getRuntime().availableProcessors(),
                        socketPath);
                Timber.tag(TAG).i("native cmdline=" + cmdline);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Give the server socket time to start accepting
                            Thread.sleep(3000);
                            Shell.SH.run(cmdline);
                        } catch (Exception e) {
                            Timber.tag(TAG).e(e, "Fialed to run cmdline: " +
                                    e.getMessage());
                        }
                    }
                }).start();

                LocalSocket socket = null;
                try {
                    socket = serverSocket.accept();
                } catch (Exception e) {
                    Timber.tag(TAG).e(e, "Failed to accept UNIX domain " +
                            "socket connection: " + e.getMessage());
                    return;
                } finally {
                    // Only the one connection is read, so the server socket is closed here
                    try {
                        serverSocket.close();
                    } catch (Exception e) {
                        // Ignored
                    }
                }

                ByteBuffer result = ByteBuffer.allocate(8192);
                ByteBuffer buf = ByteBuffer.allocate(8);
                int totalRead = 0;
                // A failed read ends the reading, and the socket is closed either way
                try {
                    int len;
                    while (true) {
                        InputStream is = socket.getInputStream();
                        len = is.read(buf.array());
                        if (len > 0) {
                            totalRead += len;
                            result.put(buf.array(), 0, len);
                            Timber.tag(TAG).d("Read total=" + totalRead +
                                    "bytes");
                        } else {
                            break;
                        }
                    }
                } catch (Exception e) {
                    Timber.tag(TAG).e(e, "Failed to read from socket: " +
                            e.getMessage());
                    return;
                } finally {
                    try {
                        socket.close();
                    } catch (Exception e) {
                        // Ignored
                    }
                }
                Timber.tag(TAG).i("Got data from stream");
            }
        });

        t.start();
        return "Everything worked?";
    }

    /**
     * Helper function for the warmup calls
     * For a callback based version of this function, see warmupAsync()
     *
     * @param durationMs
     *        The number of millis to run for, ensuring the processor is
     *        raised to a high clock speed in the process.
     * @return String
     */
    @JavascriptInterface
    public String warmup(int durationMs) throws Exception {
        Timber.tag(TAG).i("Running runWorkloadPi()");
        boolean localAcquire = acquireWakeLock();
        List<WorkloadPi> workers = new LinkedList<>();
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            WorkloadPi worker = new WorkloadPi(
                    0,
                    durationMs,
                    false);
            workers.add(worker);
            worker.start();
        }
        for (WorkloadPi pi: workers) {
            try {
                pi.join();
            } catch (Exception e) {
                Timber.tag(TAG).e(e,
                        "Failed to wait for worker to complete: " +
                        e.getMessage());
                try {
                    for (WorkloadPi w: workers) {
                        w.interrupt();
                    }
                } catch (Exception e2) {
                    // ignored
                }
                throw e;
            }
        }
        if (localAcquire) {
            wakeLock.release();
        }
        Timber.tag(TAG).i("runWorkloadPi() done");
        return "";
    }

    /**
     * Get a callback based warmup command that raises the processor to
     * a high clock speed
     *
     * @param durationMs
     *        The number of millis to run for, ensuring the processor is
     *        raised to a high clock speed in the process.
     * @param callback
     *        The JS that will be executed when the task completes
     * @return String
     *         Nothing to see here
     */
    @JavascriptInterface
    public String warmupAsync(final int durationMs, final String callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    warmup(durationMs);
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            runJavascript(callback);
                        }
                    });
                } catch (Exception e) {
                    Timber.tag(TAG).i(e, "warmupAsync was interrupted");
                } finally {
                    synchronized (globals) {
                        globals.remove(WARMUP_ASYNC_THREAD_KEY);
                    }

                }
            }
        });
        synchronized (globals) {
            globals.put(WARMUP_ASYNC_THREAD_KEY, t);
        }
        t.start();
        return "";
    }

    /**
     * Show notification progress
     */
    @JavascriptInterface
    public void setupTestProgress() {
        String subText = "For best results, leave device unused until\ntest " +
                "completes";

        NotificationCompat.BigTextStyle bigTextStyle = new
                NotificationCompat.BigTextStyle().bigText(subText);

        testProgress = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle("Running Test")
                .setStyle(bigTextStyle)
                .setLights(Color.RED, 500, 200)
                .setOngoing(true)
                .setProgress(100, 0, false);

        notificationManager.notify(NOTIFICATION_ID, testProgress.build());
    }

    /**
     * Update progress
     * Requires setupTestProgress to have been called.
     */
    @JavascriptInterface
    public void updateTestProgress(int val) {
        testProgress.setProgress(100, val, false);
        notificationManager.notify(NOTIFICATION_ID, testProgress.build());
    }

    /**
     * Clean up display
     * Requires setupTestProgress to have been called.
     */
    @JavascriptInterface public void teardownTestProgress(boolean wasInterrupted) {
        // Orange when interrupted, green otherwise
        int color = wasInterrupted ? 0xFFFFA500 : Color.GREEN;
        testProgress.setContentTitle(wasInterrupted ? "Test Interrupted" :
                "Finished Test")
                .setLights(color, 1000, 0)
                .setOngoing(false)
                .setAutoCancel(false)
                .setProgress(0, 0, false);

        if (!wasInterrupted) {
            testProgress.setSound(Uri.parse("android.resource://"
                    + context.getPackageName() + "/" + R.raw.finished));
        }

        notificationManager.notify(NOTIFICATION_ID, testProgress.build());
    }

    /**
     * Check if doze is disabled for this app
     *
     * @return Boolean indicating if doze is disabled for this app
     */
    @JavascriptInterface
    public boolean isDozeDisabled() {

        final boolean isDozeDisabled;

        // Pre-Marshmallow always returns true, as no Doze
        if (android.os.Build.VERSION.SDK_INT >=
                android.os.Build.VERSION_CODES.M) {
            String packageName = context.getPackageName();
            isDozeDisabled = powerManager.isIgnoringBatteryOptimizations(packageName);
        } else {
            isDozeDisabled = true;
        }
        return isDozeDisabled;
    }

    /**
     * Show dialog for user to configure doze for this app
     *
     * @param text
     *        The text to show in the dialog
     */
    @JavascriptInterface
    public void showDozeDialog(String text) {
        MainActivity.INSTANCE.showDozeDialog(text);
    }

    /**
     * Get the version of this API
     *
     * @return API build version
     */
    @JavascriptInterface
    public int getBuildVersion() {
        return 15;
    }
}
