/*
 * Tracks whether the screen is on in the public static isScreenOn, which starts true and follows
 * SCREEN_ON and SCREEN_OFF broadcasts. After each broadcast, its own callback set is run on a
 * background thread through ConnectivityStateTracker.runCallbacks. This set is kept separate from
 * the connectivity callbacks.
 */
package edu.buffalo.cse.phonelab.smartphonesexposed.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import edu.buffalo.cse.phonelab.localutils.receivers.Receiver;

import java.util.Collection;
import java.util.HashSet;

public class ScreenStateTracker extends Receiver {
    public static IntentFilter filter;
    public static boolean isScreenOn;
    private static Collection<Runnable> callbacks = new HashSet<>();


    static {
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // The screen is assumed on until the first SCREEN_OFF broadcast arrives.
        isScreenOn = true;
    }

    public ScreenStateTracker(Context context) {
        super(context);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            isScreenOn = false;
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            isScreenOn = true;
        }
        // Callbacks run after every broadcast, even one whose action matched neither branch.
        ConnectivityStateTracker.runCallbacks(callbacks);
    }

    public synchronized static void registerCallback(Runnable r) {
        // The class lock alone is not enough; the lock on the set is the one runCallbacks holds
        // while it iterates.
        synchronized (callbacks) {
            callbacks.add(r);
        }
    }

    public synchronized static void unregisterCallback(Runnable r) {
        synchronized (callbacks) {
            callbacks.remove(r);
        }
    }


}
