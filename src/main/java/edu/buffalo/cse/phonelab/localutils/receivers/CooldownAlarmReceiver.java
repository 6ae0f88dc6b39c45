/*
 * Runs a cooldown wait driven by exact wake-up alarms. run() records a starting temperature and
 * arms the first alarm SLEEP_PERIOD_MS ahead. Each delivery to onReceive reads the temperature,
 * adds it to the static fullJson log and passes it to the intermediate callback. It then re-arms
 * the alarm while the reading stays above ambientTemp and MAX_SLEEP_TIME_MS has not passed;
 * otherwise it runs the completion callback. Callbacks, temperatures and timing sit in static
 * fields, so the instance the system creates for each broadcast sees what the instance that called
 * run() stored.
 */
package edu.buffalo.cse.phonelab.localutils.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.SystemClock;

import edu.buffalo.cse.phonelab.localutils.LocalUtils;

import java.io.IOException;

import org.json.JSONObject;

import timber.log.Timber;

public class CooldownAlarmReceiver extends Receiver implements Runnable {
    private static final String TAG = LocalUtils.getTag(CooldownAlarmReceiver.class);
    /**
     * Action set on every alarm intent and added to the shared filter, so a registration made
     * through getIntentFilter receives the alarms.
     */
    private static final String ACTION = "CAR.BEEP";
    private static final IntentFilter filter = new IntentFilter();



    /**
     * Delay between consecutive temperature checks, read each time an alarm is scheduled.
     */
    public static int SLEEP_PERIOD_MS = 5000;
    /**
     * Upper bound on time since sleepStart before the cooldown ends whatever the temperature; the
     * default effectively removes the limit.
     */
    public static long MAX_SLEEP_TIME_MS = Long.MAX_VALUE;

    enum AlarmReason {
        ALARM_REASON_FULL_EXPERIMENT,
        // temperature still too high, reschedule alarm again
        ALARM_REASON_INTERMEDIATE_SLEEP,
        // don't know why this happened, but need to handle this just in case
        ALARM_REASON_DEFAULT;
    }

    public static interface IntermediateCallback {
        public void run(float temperature);
    }

    /**
     * Fallback sensor used when temperatureSensorInterface is null; a failed read yields 0, which
     * ends the cooldown at the next check whenever ambientTemp is 0 or higher.
     */
    public static LocalUtils.TemperatureSensorInterface defaultInterface = new LocalUtils.TemperatureSensorInterface() {
        @Override
        public float getTemp() {
            float temp;
            try {
                temp = LocalUtils.getTemp();
            } catch (IOException e) {
                Timber.tag(TAG).e(e, "Failed to get temperature: " + e.getMessage());
                temp = 0;
            }
            return temp;
        }
    };
    private static final int ALARM_REASON_FULL_EXPERIMENT = 0;
    private static final int ALARM_REASON_INTERMEDIATE_SLEEP = 3;
    private static final int ALARM_REASON_DEFAULT = -1;

    private static Runnable callback;
    private static IntermediateCallback intermediateCallback;

    private Context context;

    private static int ambientTemp;

    public static LocalUtils.TemperatureSensorInterface temperatureSensorInterface  = null;
    private static float startTemp;
    private static float tempAfterSleep;
    private static float tempBeforeSleep;

    private static float prevExperimentTemp = Integer.MAX_VALUE;


    // Used to keep track of the last time we started sleeping
    private static long sleepStart;

    private static long startTime;

    public static JSONObject fullJson = null;

    static {
        filter.addAction(ACTION);
    }

    public static PowerManager.WakeLock externalWakeLock = null;

    public Runnable waitRunnable;

    public CooldownAlarmReceiver() {
    }

    public CooldownAlarmReceiver(Context context) {
        super(context);
    }

    /**
     * run() relies on the context set here, which the other constructors leave unset. A null
     * callback keeps the previously stored static one, while a null intermediateCallback clears
     * it.
     */
    public CooldownAlarmReceiver(Context context, int ambientTemp, Runnable callback, IntermediateCallback intermediateCallback) {
        this.context = context;
        if (null != callback) {
            this.callback = callback;
        }
        this.intermediateCallback = intermediateCallback;
        this.ambientTemp = ambientTemp;
    }

    /**
     * Holds a partial wake lock for the whole handling so the CPU stays up between reading the
     * temperature and arming the next alarm; any reason other than 3 or -1 does nothing beyond
     * taking and releasing the lock.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.tag(TAG).d("Action:" + intent.getAction());
        PowerManager powerManager =
                (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CoolingFunction");
        wl.acquire();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int reason;
        Intent alarmIntent = new Intent(context, CooldownAlarmReceiver.class);
        reason = intent.getIntExtra("reason", ALARM_REASON_DEFAULT);
        switch (reason) {
            case ALARM_REASON_INTERMEDIATE_SLEEP:
                final long sleepEnd = System.currentTimeMillis();
                // sleepStart is set only in run(), so this is the total time since the cooldown
                // began, not the last sleep alone: with SLEEP_PERIOD_MS at 5000 the entries read
                // about 5000, 10000, 15000.
                final long sleepWaitTime = sleepEnd - sleepStart;
                // The first alarm from run() carries no sleepNum, so it defaults to 0 and later
                // alarms count up from there.
                int sleepNum = intent.getIntExtra("sleepNum", 0);
                try {
                    if (temperatureSensorInterface == null) {
                        temperatureSensorInterface = defaultInterface;
                    }
                    tempAfterSleep = temperatureSensorInterface.getTemp();
                } catch (Exception e) {
                    Timber.tag(TAG).e(e, "Failed to get temperature");
                }
                try {
                    // Created lazily on the first alarm after run() cleared it, so "startTime"
                    // here is the first delivery time, roughly SLEEP_PERIOD_MS after run().
                    if (fullJson == null) {
                        fullJson = new JSONObject();
                        fullJson.put("startTime", System.currentTimeMillis());
                        fullJson.put("startUpTime", SystemClock.uptimeMillis());
                        fullJson.put("startTemp", startTemp);
                    }

                    JSONObject json = new JSONObject();
                    json.put("now", System.currentTimeMillis());
                    json.put("tempAfterSleep", tempAfterSleep);
                    json.put("sleepPeriodMs", sleepWaitTime);
                    // Each check is stored under its sleep number as a string key and also under
                    // "last", which is overwritten every time.
                    fullJson.put("" + sleepNum, json);
                    fullJson.put("last", json);

                    if (null != intermediateCallback) {
                        intermediateCallback.run(tempAfterSleep);
                    }

                } catch (Exception e) {
                    Timber.tag(TAG).e(e, "Failed to log JSON");
                }

                long now = System.currentTimeMillis();
                // Example with ambientTemp 35: a reading of 41.5 re-arms the alarm with sleepNum +
                // 1, while a reading of 35 or 34.9 ends the cooldown.
                if (tempAfterSleep > ambientTemp &&
                        now - sleepStart < MAX_SLEEP_TIME_MS) {
                    Timber.tag(TAG).d(String.format("afterSleep (%.2f) > ambientTemp (%d)", tempAfterSleep, ambientTemp));

                    alarmIntent.setAction(ACTION);
                    alarmIntent.putExtra("reason", ALARM_REASON_INTERMEDIATE_SLEEP);
                    alarmIntent.putExtra("sleepNum", sleepNum + 1);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_ONE_SHOT);

                    alarmManager.setExact(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + SLEEP_PERIOD_MS,
                            pendingIntent);
                } else {
                    try {
                        fullJson.put("endUpTime", SystemClock.uptimeMillis());
                    } catch (Exception e) {}
                    Timber.tag(TAG).d(fullJson.toString());
                    prevExperimentTemp = tempAfterSleep;

                    // Do callback
                    Timber.tag(TAG).d("Done");
                    // Runs the static completion callback, which only the four-argument
                    // constructor sets.
                    callback.run();
                }
                break;
            case ALARM_REASON_DEFAULT:
                Timber.tag(TAG).w("WARNING: Unknown alarm reason?");
                break;
        }
        wl.release();
    }

    /**
     * Starts a cooldown by clearing the previous log and arming the first check. It then records
     * the starting temperature and sleepStart, which later checks measure elapsed time from.
     */
    public void run() {
        if (fullJson != null) {
            fullJson = null;
        }
        // Set an alarm
        Timber.tag(TAG).d("Setting alarm");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, CooldownAlarmReceiver.class);
        alarmIntent.setAction(ACTION);
        alarmIntent.putExtra("reason", ALARM_REASON_INTERMEDIATE_SLEEP);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_ONE_SHOT);
        alarmManager.setExact(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + SLEEP_PERIOD_MS,
                pendingIntent);
        try {
            if (temperatureSensorInterface == null) {
                temperatureSensorInterface = defaultInterface;
            }
            startTemp = temperatureSensorInterface.getTemp();
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to get starting temperature");
        }
        tempBeforeSleep = startTemp;
        startTime = System.currentTimeMillis();
        sleepStart = System.currentTimeMillis();

        // The caller's wake lock is released only after the alarm is armed; the wakeup alarm type
        // brings the device back for the check.
        if (null != externalWakeLock) {
            externalWakeLock.release();
        }
        Timber.tag(TAG).d("Preparing to sleep");
    }

    @Override
    public IntentFilter getIntentFilter() {
        return filter;
    }
}
