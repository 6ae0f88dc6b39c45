package edu.buffalo.cse.phonelab.smartphonesexposed.services;

import android.app.Service;

import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

/* Idea is to have an abstract service class that runs its "task" periodically
 */
abstract public class PeriodicService extends Service {

    /**
     * Subclasses must set task and periodMillis before start(). A period of zero or less, such as
     * the default -1, makes scheduleAtFixedRate throw IllegalArgumentException.
     */
    protected TimerTask task;
    protected Timer timer;
    protected String TAG;
    protected long periodMillis = -1;

    @Override
    public void onCreate() {
    }

    /**
     * A second call cancels the running timer and schedules the task again on a new one.
     */
    public void start() {
        Timber.tag(TAG).d("Starting ...");
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // Schedule the task to run periodically, starting now. A TimerTask can be scheduled only
        // once, so each timer gets its own one that runs task.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                task.run();
            }
        }, 0, this.periodMillis);
    }

    public void runNow() {
        start();
    }
}
