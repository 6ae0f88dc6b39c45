/*
 * Polls kernel temperature sensors on a background thread and hands each sample to registered
 * listeners. getAllAvailableSensors finds sensor directories under the thermal and hwmon sysfs
 * classes, and the private constructor drops those without a readable positive value. run() then
 * reads every remaining sensor each cycle into one JSON object keyed by sensor type, wrapped with
 * a timestamp and the chosen default key. onPause and onResume share the shouldSuspend flag, which
 * run() checks at the top of each cycle.
 */
package edu.buffalo.cse.phonelab.localutils.temperature;

import edu.buffalo.cse.phonelab.localutils.LocalUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import timber.log.Timber;

public class SysfsTemperatureTracker extends Thread implements Runnable {
    private static final String TAG = LocalUtils.getTag(SysfsTemperatureTracker.class);
    private static final String SYSFS_TEMPERATURE_DIR = "/sys/class/thermal";
    private static final String SYSFS_HWMON_DIR = "/sys/class/hwmon";
    /**
     * Default polling interval; setDelay changes it, and the new value applies from the next
     * sleep.
     */
    private static final int DELAY_MS = 250;

    /**
     * Also the monitor that onResume notifies and that run() waits on while paused.
     */
    private AtomicBoolean shouldSuspend;

    private SysfsSensor[] sensors;
    private List<TemperatureEventListener> listeners;
    private String sysfsTemperatureReadingKey;
    private int delay;

    public int getDelay() {
        return this.delay;
    }

    public void setDelay(int delayMs) {
        this.delay = delayMs;
    }

    private SysfsTemperatureTracker(SysfsSensor[] sensors) {
        this.sensors = sensors;
        this.shouldSuspend = new AtomicBoolean(false);
        // Listeners may be added or removed while the polling thread passes a reading on
        this.listeners = new CopyOnWriteArrayList<>();
        this.delay = DELAY_MS;

        filterSensors();
    }

    /**
     * Selects which sensor type getTemperature returns for each later reading; until it is set,
     * those readings report NaN.
     */
    public void useSensorAsDefault(String sensorType) {
        this.sysfsTemperatureReadingKey = sensorType;
    }

    /**
     * Drops any sensor whose value does not parse or is zero or below. readFile throws on failure,
     * so the sensor is removed. The resulting array follows HashSet order, not discovery order.
     */
    private void filterSensors() {
        // File equality is by path, so the set also drops duplicate paths.
        Set<SysfsSensor> finalSensors = new HashSet<>(Arrays.asList(this.sensors));
        for (SysfsSensor sensor : this.sensors) {
            boolean shouldRemove = false;
            String tempPath = sensor.getSensorFilePath();
            try {
                // A missing file throws, and an empty file gives null, which parseDouble also
                // rejects, so both cases remove the sensor.
                double temp = Double.parseDouble(readFile(tempPath));
                if (temp <= 0.0) {
                    throw new Exception("temperature value is <= 0.0");
                }
            } catch (Exception e) {
                Timber.tag(TAG).e(e, String.format("Removing sensor '%s' since: %s", sensor.getName(), e.getMessage()));
                shouldRemove = true;
            } finally {
                if (shouldRemove) {
                    finalSensors.remove(sensor);
                }
            }
        }

        SysfsSensor[] finalArray = new SysfsSensor[finalSensors.size()];
        Iterator<SysfsSensor> iter = finalSensors.iterator();
        int idx = 0;
        while (iter.hasNext()) {
            SysfsSensor f = iter.next();
            finalArray[idx] = f;
            idx++;
        }
        this.sensors = finalArray;
    }

    /**
     * Loops until interrupted during the sleep between cycles. A cycle in which no sensor can be
     * read still sends a reading whose data object is empty.
     */
    public void run() {
        while (true) {
            if (this.shouldSuspend.get()) {
                synchronized (this.shouldSuspend) {
                    try {
                        // The loop guards against spurious wake-ups; onResume clears the flag
                        // before notifying.
                        while (this.shouldSuspend.get()) {
                            this.shouldSuspend.wait();
                        }
                    } catch (Exception e) {
                        Timber.tag(TAG).e(e, "Interrupted while waiting for resume notification: " + e.getMessage());
                    }
                }
                // If we got a notify, then shouldSuspend should have been set to false
                // If we got interrupted somehow, just set it to false so we keep moving
                this.shouldSuspend.set(false);
            }
            long now = System.currentTimeMillis();
            JSONObject temperatureData = new JSONObject();
            // JSONObject.put replaces an existing key, so two sensors reporting the same type
            // leave only the later one's value.
            for (SysfsSensor sensor : sensors) {
                String name = sensor.getType();
                try {
                    float val = sensor.getSensorValue();
                    // Values above 1000 are in millidegrees
                    if (val > 1000.0) {
                        // Example: 45000 becomes 45.0, while 38.5 stays as read.
                        val /= 1000.0;
                    }
                    temperatureData.put(name, val);
                } catch (Exception e) {
                    Timber.tag(TAG).e(e, "Failed to read sensor: " + sensor.getAbsolutePath() + ": " + e.getMessage());
                }
            }
            // One reading object is shared by all listeners in this cycle.
            TemperatureReading reading = new SysfsTemperatureReading(sysfsTemperatureReadingKey, now, temperatureData);
            for (TemperatureEventListener listener : this.listeners) {
                listener.onTemperatureReading(reading);
            }

            try {
                // The delay follows each cycle's work, so the period is the read time plus the
                // delay.
                Thread.sleep(this.delay);
            } catch (Exception e) {
                Timber.tag(TAG).e("Interrupted...");
                break;
            }
        }
        Timber.tag(TAG).i("Stopping ...");
    }

    /**
     * Takes effect at the next cycle start; the current cycle first finishes reading, notifying
     * and sleeping.
     */
    synchronized public void onPause() {
        this.shouldSuspend.set(true);
    }

    /**
     * Notifying under the flag's own monitor wakes run() if it is already waiting; if it is not
     * yet waiting, it sees the cleared flag and does not wait.
     */
    synchronized public void onResume() {
        synchronized (this.shouldSuspend) {
            this.shouldSuspend.set(false);
            this.shouldSuspend.notify();
        }
    }

    /**
     * Returns an unstarted thread; the caller must call start() and register listeners.
     */
    public static SysfsTemperatureTracker trackAvailableSensors() throws Exception {
        SysfsSensor[] sensors = getAllAvailableSensors();
        return new SysfsTemperatureTracker(sensors);
    }

    /**
     * listFiles returns null when a directory is missing, which throws here and is logged, so a
     * missing directory contributes no sensors while the other is still scanned.
     */
    public static SysfsSensor[] getAllAvailableSensors() {
        List<SysfsSensor> availableSysfsSensors = new LinkedList<>();
        try {
            File[] sensors = (new File(SYSFS_TEMPERATURE_DIR)).listFiles();
            for (File sensor : sensors) {
                availableSysfsSensors.add(new SysfsTempSensor(sensor));
            }
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to get sensors from /sys/class/thermal: " + e.getMessage());
        }

        try {
            File[] sensors = (new File(SYSFS_HWMON_DIR)).listFiles();
            for (File sensor : sensors) {
                availableSysfsSensors.add(new SysfsHwmonSensor(sensor));
            }
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to get sensors from /sys/class/hwmon: " + e.getMessage());
        }

        SysfsSensor[] ret = new SysfsSensor[availableSysfsSensors.size()];
        for (int idx = 0; idx < availableSysfsSensors.size(); idx++) {
            ret[idx] = availableSysfsSensors.get(idx);
        }
        return ret;
    }

    /**
     * Returns only the first line, or null for an empty file. A missing or unreadable file throws,
     * and the file is closed either way.
     */
    public static String readFile(String path)
    throws Exception {
        String s;
        RandomAccessFile randomAccessFile;
        randomAccessFile = new RandomAccessFile(path, "r");
        try {
            s = randomAccessFile.readLine();
        } finally {
            randomAccessFile.close();
        }
        return s;
    }

    /**
     * True if at least one discovered sensor parses as a float, even a zero or negative one that
     * filterSensors would still drop.
     */
    public static boolean hasAvailableSensors() {
        SysfsSensor[] list = getAllAvailableSensors();
        boolean hasSensors = false;
        for (SysfsSensor sensor : list) {
            try {
                sensor.getSensorValue();
                hasSensors = true;
            } catch (Exception e) {
                // Suppress errors
            }
        }

        return hasSensors;
    }

    public void registerListener(TemperatureEventListener tel) {
        this.listeners.add(tel);
    }

    public void unregisterListener(TemperatureEventListener tel) {
        this.listeners.remove(tel);
    }

    /**
     * Wraps a sensor directory as a File, while sensorFile points to the file holding its value
     * and type labels its readings.
     */
    private static abstract class SysfsSensor extends File {
        protected File sensorFile;
        protected String type;
        public SysfsSensor(File f) {
            super(f.getAbsolutePath());
        }

        public String getType() {
            return this.type;
        }

        public String getSensorFilePath() {
            return this.sensorFile.getAbsolutePath();
        }

        public float getSensorValue()
        throws Exception {
            // A null from an empty file makes parseFloat throw, so callers see it as a failed
            // read.
            String valStr = readFile(this.sensorFile.getAbsolutePath());
            float val = Float.parseFloat(valStr);
            return val;
        }
    }

    /**
     * Thermal zone: the label comes from its type file, falling back to the directory name, and
     * the value comes from temp.
     */
    private static class SysfsTempSensor extends SysfsSensor {
        private static final String TAG = LocalUtils.getTag(SysfsTempSensor.class);
        public SysfsTempSensor(File f) {
            super(f);
            try {
                type = readFile(new File(f, "type").getAbsolutePath()).trim();
            } catch (Exception e) {
                type = f.getName();
            }
            sensorFile = new File(f, "temp");
        }
    }

    /**
     * Hwmon device: the label comes from its name file, falling back to the directory name, and
     * the value comes from temp1_input.
     */
    private static class SysfsHwmonSensor extends SysfsSensor {
        private static final String TAG = LocalUtils.getTag(SysfsHwmonSensor.class);
        public SysfsHwmonSensor(File f) {
            super(f);
            try {
                type = readFile(new File(f, "name").getAbsolutePath()).trim();
            } catch (Exception e) {
                type = f.getName();
            }
            sensorFile = new File(f, "temp1_input");
        }
    }

    /**
     * Reading whose getTemperature picks one sensor out of the shared data using the key chosen at
     * creation.
     */
    private class SysfsTemperatureReading extends TemperatureReading {
        private String key;
        public SysfsTemperatureReading(String key, long timestamp, JSONObject temperatureData) {
            super(timestamp, temperatureData);
            this.key = key;
        }

        /**
         * Returns NaN when no key was set or the key is absent or not numeric, for example when
         * the chosen sensor failed this cycle.
         */
        @Override
        public float getTemperature() {
            if (null != this.key) {
                JSONObject tempData = this.getTemperatureData();
                try {
                    return (float)tempData.getDouble(key);
                } catch (Exception e) {
                    Timber.tag(TAG).e(e, "Failed to get temperature with key: " + key + ": " + e.getMessage());
                }
            }
            return Float.NaN;
        }

        /**
         * Writes defaultKey into the stored data object itself, so it also appears wherever that
         * object is held; with a null key, JSONObject.put removes the entry instead.
         */
        @Override 
        public JSONObject getTemperatureData() {
            JSONObject ret = super.getTemperatureData();
            try {
                ret.put("defaultKey", key);
            } catch (Exception e) {
                Timber.tag(TAG).e(e, "Failed to add default key: " + key + ": " + e.getMessage());
            }
            return ret;
        }
    }
}
