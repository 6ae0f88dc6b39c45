/*
 * A reading is itself a JSON object with a "timestamp" entry and a "temperatureData" entry;
 * subclasses decide which single value getTemperature reports.
 */
package edu.buffalo.cse.phonelab.localutils.temperature;

import org.json.JSONObject;

public abstract class TemperatureReading extends JSONObject {
    public TemperatureReading(long timestamp, JSONObject temperatureData) {
        super();
        try {
            this.put("timestamp", timestamp);
            this.put("temperatureData", temperatureData);
        } catch (Exception e) {
            // Should not happen
        }
    }

    /**
     * Returns 0 if the entry cannot be read as a long.
     */
    public long getTimestamp() {
        long timestamp = 0;
        try {
            timestamp = this.getLong("timestamp");
        } catch (Exception e) {
            // Should not happen
        }
        return timestamp;
    }

    /**
     * Returns null if the entry is missing or not an object.
     */
    public JSONObject getTemperatureData() {
        JSONObject object = null;
        try {
            object = this.getJSONObject("temperatureData");
        } catch (Exception e) {
            // Should not happen
        }
        return object;
    }

    abstract public float getTemperature();
}
