/*
 * Collects readings as two parallel JSON arrays stored under "timestamps" and "temperatures", so
 * the object serializes the whole series as it grows.
 */
package edu.buffalo.cse.phonelab.localutils.temperature;

import edu.buffalo.cse.phonelab.localutils.LocalUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class TemperatureReadings extends JSONObject {
    private static final String TAG = LocalUtils.getTag(TemperatureReadings.class);
    private JSONArray timestamps = new JSONArray();

    // This can be an array or hashmap since we are tracking multiple temperatures from /sys
    private JSONArray temperatures = new JSONArray();

    public TemperatureReadings() {
        super();
        try {
            put("timestamps", timestamps);
            put("temperatures", temperatures);
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to call constructor: " + e.getMessage());
        }
    }

    /**
     * Both arrays grow together, so the same index in each belongs to the same reading.
     */
    public void add(TemperatureReading reading) {
        try {
            timestamps.put(reading.getTimestamp());
            temperatures.put(reading.getTemperatureData());
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to add reading: " + e.getMessage());
        }
    }

    /**
     * Returns the array held inside this object, so changes to it show up in the serialized form.
     */
    public JSONArray getTimestamps() {
        return timestamps;
    }

    public JSONArray getTemperatures() {
        return temperatures;
    }
}
