/*
 * Receives each reading a temperature tracker produces, called from the tracker's polling thread.
 */
package edu.buffalo.cse.phonelab.localutils.temperature;

public interface TemperatureEventListener {
    public void onTemperatureReading(TemperatureReading tr);
}
