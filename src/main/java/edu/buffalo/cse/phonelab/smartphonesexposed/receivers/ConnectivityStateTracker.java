/*
 * Keeps charging state, battery level ratio and Wi-Fi connectivity in static fields, refreshed
 * from power-connected, power-disconnected and connectivity-change broadcasts. Power broadcasts go
 * through isPluggedIn, which reads the sticky battery-changed intent and hands it to
 * handlePowerIntent. After each broadcast, runCallbacks runs every registered Runnable on a new
 * thread. runCallbacks is also used by ScreenStateTracker for its own set. It locks whichever
 * collection it is given, the same monitor that registerCallback and unregisterCallback take, so a
 * set is not changed by those methods while it is being iterated.
 */
package edu.buffalo.cse.phonelab.smartphonesexposed.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;

import edu.buffalo.cse.phonelab.localutils.LocalUtils;
import edu.buffalo.cse.phonelab.localutils.receivers.Receiver;

import java.util.Collection;
import java.util.HashSet;

import timber.log.Timber;

public class ConnectivityStateTracker extends Receiver {
    private static final String TAG = LocalUtils.getTag(ConnectivityStateTracker.class);

    /**
     * The battery level divided by its scale; for example, level 45 with scale 100 gives 0.45.
     */
    public static float batteryLevelRatio;

    /**
     * Starts false and changes only when a connectivity broadcast arrives.
     */
    private static boolean isWifiConnected;
    private static boolean isCharging;

    /**
     * A HashSet, so registering the same Runnable twice keeps one entry, and each callback runs
     * once per broadcast.
     */
    private static Collection<Runnable> callbacks = new HashSet<>();
    /**
     * A single static filter built once for all instances; it lists the two power actions and the
     * connectivity action.
     */
    private static final IntentFilter filter;

    static {
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    public ConnectivityStateTracker(Context context) {
        super(context);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.tag(TAG).d("Received action: " + intent.getAction());
        switch (intent.getAction()) {
            case Intent.ACTION_POWER_CONNECTED:
            case Intent.ACTION_POWER_DISCONNECTED:
                // These broadcasts carry no battery extras: read the sticky battery broadcast.
                isPluggedIn(context);
                break;
            case ConnectivityManager.CONNECTIVITY_ACTION:
                // The static method of the same name is called, and its result is stored in the
                // field.
                isWifiConnected = isWifiConnected(context);
                break;
            default:
                break;
        }
        // Callbacks run after every broadcast, including actions that match no case.
        runCallbacks(callbacks);
    }

    /**
     * Each call starts a new thread, so the caller returns without waiting. That thread runs the
     * callbacks one after another while holding the collection's monitor, which blocks register
     * and unregister calls from other threads until it finishes.
     */
    static void runCallbacks(final Collection<Runnable> callbacks) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (callbacks) {
                    for (Runnable r : callbacks) {
                        r.run();
                    }
                }
            }
        }).start();
    }

    /**
     * Synchronized on the class, so the two fields are written together. Missing extras default to
     * -1. Only AC, USB or wireless counts as charging; for example, plugged 0 or -1 gives false.
     */
    public synchronized static void handlePowerIntent(Intent intent) {
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        float levelRatio = level / (float) scale;

        boolean charging = (plugged == BatteryManager.BATTERY_PLUGGED_AC
                || plugged == BatteryManager.BATTERY_PLUGGED_USB
                || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS);

        isCharging = charging;
        batteryLevelRatio = levelRatio;
    }

    public static boolean isPluggedIn(Context context) {
        // Registering a null receiver for ACTION_BATTERY_CHANGED registers nothing and returns the
        // current sticky battery intent.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        handlePowerIntent(intent);
        return isCharging;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // On Lollipop and later, every network is scanned, and the result is true at the first
        // connected Wi-Fi network. Older versions query the Wi-Fi type directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only for Lollipop and newer versions
            Network[] networks = cm.getAllNetworks();
            for (Network network : networks) {
                NetworkInfo nInfo = cm.getNetworkInfo(network);
                if (nInfo.getType() == ConnectivityManager.TYPE_WIFI && nInfo.isConnected()) {
                    return true;
                }
            }
            return false;
        } else {
            NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return info.isConnected();
        }
    }


    public static void registerCallback(Runnable r) {
        synchronized (callbacks) {
            callbacks.add(r);
        }
    }

    public static void unregisterCallback(Runnable r) {
        synchronized (callbacks) {
            callbacks.remove(r);
        }
    }
}
