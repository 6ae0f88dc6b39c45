/*
 * Wraps the default sensor of the given type and passes its events on to a list of other
 * listeners. The constructor looks up the sensor and registers this object with the SensorManager
 * at normal delay, so events start flowing without a call to onResume(). onPause() and onResume()
 * detach and reattach this object from the system. The list kept by registerListener() and
 * unregisterListener() is what both callbacks walk.
 */
package edu.buffalo.cse.phonelab.localutils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

public class SensorHelper implements SensorEventListener {
   
    private final static String TAG = "SensorTest->SensorHelper";
    
    private SensorManager mSensorManager;
    private Sensor sensor;
    /**
     * Duplicates are allowed: a listener added twice gets each event twice, and
     * unregisterListener() removes only one occurrence.
     */
    private List<SensorEventListener> listeners = new LinkedList<SensorEventListener>();

    public SensorHelper(Context context, int sensorId) {
        mSensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        sensor = mSensorManager.getDefaultSensor(sensorId);

        // With no default sensor of this type, every sensor on the device is logged so a valid id
        // can be found.
        if (sensor == null) {
            List<Sensor> availableSensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
            for (Sensor s : availableSensors) {
            	Timber.tag(TAG).d(s.toString());
            }
        }
        onResume();
    }
    
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        for (SensorEventListener sel : listeners ) {
            sel.onAccuracyChanged(sensor, accuracy);
        }
    }
    
    @Override
    public final void onSensorChanged(SensorEvent event) {
        for (SensorEventListener sel : listeners ) {
            sel.onSensorChanged(event);
        }
    }

    public void onResume() {
        mSensorManager.registerListener(this, sensor,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void onPause() {
        // Only this object is detached from the system; listeners in the internal list stay in
        // place for the next onResume().
        mSensorManager.unregisterListener(this);
    }

    public void registerListener(SensorEventListener sel) {
        listeners.add(sel);
    }

    public void unregisterListener(SensorEventListener sel) {
        listeners.remove(sel);
    }
}
