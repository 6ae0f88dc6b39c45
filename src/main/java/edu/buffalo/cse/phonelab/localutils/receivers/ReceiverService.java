/*
 * Sticky service that, on its first start, builds every receiver class queued through
 * registerReceiver(Class) and registers each one with the filter it reports. Classes must be
 * queued before that start, since a static flag keeps later start commands from registering again.
 */
package edu.buffalo.cse.phonelab.localutils.receivers;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import edu.buffalo.cse.phonelab.localutils.LocalUtils;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;

import timber.log.Timber;

public class ReceiverService extends Service {
    private static final String TAG = LocalUtils.getTag(ReceiverService.class);
    private static boolean started = false;

    // Stores all created receivers
    private static final HashMap<Class, Receiver> receivers = new HashMap<Class, Receiver>();
    private static final HashSet<Class> receiverSet = new HashSet<>();

    public void onCreate() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started is static, so once registration has run, no later start in the same process
        // repeats it, and classes queued afterwards are not picked up.
        if (!started) {
            Timber.tag(TAG).d("Starting service");

            Timber.tag(TAG).d("Receivers: " + receiverSet.size());
            for (Class c : receiverSet) {
                try {
                    // Each class needs a constructor taking exactly a Context; a class without one
                    // is logged and skipped while the rest still register.
                    Constructor cons = c.getDeclaredConstructor(Context.class);
                    Receiver r = (Receiver) cons.newInstance(this);
                    // With a Receiver and an IntentFilter as arguments this resolves to
                    // Context.registerReceiver, not the static overloads below.
                    registerReceiver(r, r.getIntentFilter());
                    Timber.tag(TAG).d("Registered: " + r.getClass().getSimpleName());

                } catch (Exception e) {
                    Timber.tag(TAG).e(e, "No constructor for class: " + c.getName());
                }
            }
            started = true;

        } else {
            Timber.tag(TAG).d("Not restarting service..already started");
        }
        return START_STICKY;
    }

    public synchronized static void registerReceiver(Class c, Receiver r) {
        receivers.put(c, r);
    }

    public synchronized static void registerReceiver(Class c) {
        Timber.tag(TAG).d("Attempting to register receiver: " + c.getSimpleName());
        receiverSet.add(c);
    }
}
