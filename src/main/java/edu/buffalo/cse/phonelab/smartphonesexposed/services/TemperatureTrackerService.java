/*
 * Collects temperature readings and batches them for upload. On the first start command it creates
 * one TemperatureTracker. That tracker listens to two Android sensor types and to a sysfs-based
 * tracker. Every reading goes through _handleTemperatureReading, which buffers it, hands the
 * buffer to DataTrackerService.submit as temperature-data once more than 15 minutes have passed,
 * stores it as the latest reading, and forwards it to registered listeners. The static register
 * methods and getLastTemperature give other code access to that stream.
 */
package edu.buffalo.cse.phonelab.smartphonesexposed.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import edu.buffalo.cse.phonelab.localutils.LocalUtils;
import edu.buffalo.cse.phonelab.localutils.SensorHelper;
import edu.buffalo.cse.phonelab.localutils.temperature.SysfsTemperatureTracker;
import edu.buffalo.cse.phonelab.localutils.temperature.TemperatureEventListener;
import edu.buffalo.cse.phonelab.localutils.temperature.TemperatureReading;
import edu.buffalo.cse.phonelab.localutils.temperature.TemperatureReadings;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

import timber.log.Timber;

public class TemperatureTrackerService extends Service {
    private static final String TAG = LocalUtils.getTag(TemperatureTrackerService.class);
    public static TemperatureTrackerService INSTANCE;
    private static final String SYSFS_TEMPERATURE_SENSOR_FILE = "/sys/class/thermal/thermal_zone8/temp";
    /**
     * Batch window: a reading that arrives more than this many milliseconds after lastStart
     * triggers an upload of the buffered readings.
     */
    private static final long DURATION_MS = 15 * 60 * 1000; // 15 minutes
    public TemperatureTracker tracker;
    /**
     * Static, so later start commands (START_STICKY restarts or repeated startService calls) do
     * not build a second tracker while this flag is set.
     */
    private static boolean started = false;

    private static TemperatureReading lastTemperature;

    public TemperatureTrackerService() {
    }

    /**
     * Never returns null: when no reading exists yet, or the last one is NaN, it returns a fresh
     * reading with timestamp 0, no data and a NaN temperature, so callers can test with
     * Float.isNaN.
     */
    public static TemperatureReading getLastTemperature() {
        if ((lastTemperature == null) || Float.isNaN(lastTemperature.getTemperature())) {
            return new TemperatureReading(0, null) {
                @Override public float getTemperature() {
                    return Float.NaN;
                }
            };
        }

        return lastTemperature;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!started) {
            Timber.tag(TAG).d("Starting ...");
            INSTANCE = this;
            tracker = new TemperatureTracker(this);
            tracker.start();
            started = true;
        }
        else {
            Timber.tag(TAG).d("Service already started");
        }
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Goes through INSTANCE, so it only works after onStartCommand has run once; before that,
     * INSTANCE is null and the call throws.
     */
    public static void registerTemperatureSensorCallback(TemperatureEventListener tel) {
        INSTANCE.tracker.registerTemperatureCallback(tel);
    }

    public static void unregisterTemperatureSensorCallback(TemperatureEventListener tel) {
        INSTANCE.tracker.unregisterTemperatureCallback(tel);
    }

    /**
     * Receives readings from both Android SensorEvents and the sysfs tracker, and funnels both
     * kinds into one buffer and one callback list.
     */
    public static class TemperatureTracker implements SensorEventListener, TemperatureEventListener {
        static final String TAG = LocalUtils.getTag(TemperatureTracker.class);
        private static final int[] SENSORS = {Sensor.TYPE_DEVICE_PRIVATE_BASE, Sensor.TYPE_AMBIENT_TEMPERATURE};
        public int SLEEP_PERIOD_MS = 5 * 1000;
        /**
         * Name of the sysfs sensor that start asks the sysfs tracker to use as its default.
         */
        private static String SYSFS_DEFAULT_TEMPERATURE_SENSOR_TYPE = "tsens_tz_sensor7";
        private List<SensorHelper> sensorHelpers;
        private HashSet<TemperatureEventListener> temperatureCallbacks;
        private Context context;
        private SysfsTemperatureTracker sysfsTemperatureTracker;
        private long lastStart;

        private TemperatureReadings readings;

        public TemperatureTracker(Context context) {
            this.context = context;
            sensorHelpers = new LinkedList<>();
            readings = new TemperatureReadings();
            this.temperatureCallbacks = new HashSet<>();
        }
        /**
         * Registers a SensorHelper for each type in SENSORS and logs every sensor on the device.
         * It sets lastStart so the first batch goes out at least DURATION_MS later. A sysfs
         * failure is only logged, and the Android sensors keep reporting.
         */
        public void start() {

            for (int sensorType : SENSORS) {
                SensorHelper helper = new SensorHelper(context, sensorType);
                helper.registerListener(this);
                sensorHelpers.add(helper);
            }

            SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);

            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
            for (Sensor sensor : sensors) {
                int id = -1;
                // Sensor.getId exists only from API level N on; on older devices the log shows -1.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    id = sensor.getId();
                }
                Timber.tag(TAG).d(String.format("sensor.id=%s sensor.name=%s sensor.type=%s sensor.string=%s",
                        id, sensor.getName(), sensor.getType(), sensor.toString()));
            }

            lastStart = System.currentTimeMillis();

            SysfsTemperatureTracker.hasAvailableSensors();
            try {
                sysfsTemperatureTracker = SysfsTemperatureTracker.trackAvailableSensors();
                sysfsTemperatureTracker.useSensorAsDefault(SYSFS_DEFAULT_TEMPERATURE_SENSOR_TYPE);
                sysfsTemperatureTracker.registerListener(this);
                sysfsTemperatureTracker.start();
            } catch (Exception e) {
                Timber.tag(TAG).e("Failed to start SysfsTemperatureTracker: " + e.getMessage());
            }
        }

        public JSONObject getReadings() throws Exception {
            JSONObject ret = new JSONObject();
            ret.put("timestamps",  readings.getTimestamps());
            ret.put("temperatures", readings.getTemperatures());
            return ret;
        }

        @Override
        public void onTemperatureReading(TemperatureReading reading) {
            _handleTemperatureReading(reading);
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // Takes the first value of the event as the temperature, in the unit the sensor
            // reports.
            float temp = sensorEvent.values[0];
            JSONObject temperatureData = new JSONObject();
            final String sensor = sensorEvent.sensor.getName();
            try {
                temperatureData.put(sensor,temp);
            } catch(Exception e){}

            // The sensor name is the key in the JSON data, and getTemperature reads it back from
            // there; if the put above failed, the lookup throws and the reading reports 0.
            TemperatureReading reading = new TemperatureReading(System.currentTimeMillis(), temperatureData) {
                @Override public float getTemperature() {
                    float temperature;
                    try {
                        temperature = (float)getTemperatureData().getDouble(sensor);
                    } catch (Exception e) {
                        Timber.tag(TAG).e(e, "Failed to get temperature value: " + e.getMessage());
                        temperature = 0;
                    }
                    return temperature;
                }
            };
            _handleTemperatureReading(reading);
        }

        /**
         * Example: with lastStart at 0, a reading at 900001 ms is added first and then uploaded in
         * the batch, and lastStart moves to now. While DataTrackerService.blocked is set, readings
         * keep piling up and lastStart stays put, so the first reading after unblocking uploads
         * everything collected. lastStart is reset even when the submit throws.
         */
        private void _handleTemperatureReading(TemperatureReading reading) {
            long timestamp = System.currentTimeMillis();

            try {
                synchronized (this) {
                    readings.add(reading);
            }
            }
            catch (Exception e) {}

            long now = System.currentTimeMillis();

            if ((now - lastStart) > DURATION_MS) {
                if (!DataTrackerService.blocked) {
                    try {
                        JSONObject uploadObject = getReadings();
                        uploadObject.put("lastTimestamp", timestamp);
                        synchronized (this) {
                            // A new buffer replaces the old one after its contents are copied into
                            // uploadObject, so readings arriving during submit start the next
                            // batch.
                            readings = new TemperatureReadings();
                        }
                        DataTrackerService.submit(uploadObject, "temperature-data");
                    } catch (Exception e) {
                        Timber.tag(TAG).e(e, "Failed to submit readings for upload");
                    }
                    lastStart = System.currentTimeMillis();
                }
            }

            // Updated only after the batch check, and the listeners run on whichever thread
            // delivered the reading.
            lastTemperature = reading;
            /* Call other callbacks */
            for (Iterator<TemperatureEventListener> callbackIterator = temperatureCallbacks.iterator(); callbackIterator.hasNext();) {
                TemperatureEventListener tc = callbackIterator.next();
                tc.onTemperatureReading(reading);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }

        /**
         * A HashSet, so registering the same listener twice still gives one call per reading.
         */
        private void registerTemperatureCallback(TemperatureEventListener tel) {
            temperatureCallbacks.add(tel);
        }

        private void unregisterTemperatureCallback(TemperatureEventListener tel) {
            temperatureCallbacks.remove(tel);
        }
    }
}
