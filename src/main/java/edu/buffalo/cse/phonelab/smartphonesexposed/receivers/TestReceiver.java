/*
 * Handles four test actions, each on a new thread so that onReceive returns immediately.
 * "test.powersync" turns the flashlight on for 10 seconds and then off. "test.warmup" posts a
 * SweepAndroidAPI warmup on MainActivity's webview to the UI thread. "test.lednotification" parses
 * a hex color extra and shows an LED notification through MainActivity.
 * "test.lednotification.cancel" clears that notification. Unrecognized actions are logged as
 * errors.
 */
package edu.buffalo.cse.phonelab.smartphonesexposed.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.webkit.WebView;

import edu.buffalo.cse.phonelab.localutils.LocalUtils;
import edu.buffalo.cse.phonelab.localutils.receivers.Receiver;
import edu.buffalo.cse.phonelab.smartphonesexposed.MainActivity;
import edu.buffalo.cse.phonelab.smartphonesexposed.R;
import edu.buffalo.cse.phonelab.smartphonesexposed.SweepAndroidAPI;

import timber.log.Timber;

public class TestReceiver extends Receiver {
    private static final String TAG = LocalUtils.getTag(TestReceiver.class);

    private static final IntentFilter filter;

    static {
        // Only these four actions pass the filter, and each one matches a case in the switch
        // below.
        filter = new IntentFilter();
        filter.addAction("test.powersync");
        filter.addAction("test.warmup");
        filter.addAction("test.lednotification");
        filter.addAction("test.lednotification.cancel");
    }

    public TestReceiver() {
    }

    public TestReceiver(Context context) {
        super(context);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return filter;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Timber.tag(TAG).d("Received action: " + intent.getAction());
        // Declared final so that the anonymous Runnable can capture it; it is never null inside
        // the thread.
        final Bundle extras;
        if (intent.getExtras() == null) {
            extras = new Bundle();
        } else {
            extras = intent.getExtras();
        }
        //Thread is necessary since we are putting long-sleeps
        Thread t;
        t = new Thread(new Runnable() {
            @Override
            public void run() {
                switch (intent.getAction()) {
                    case "test.powersync":
                        Timber.tag(TAG).i("Running test.powersync");
                        // Any exception from the flashlight calls or the sleep is logged, so the
                        // thread ends normally.
                        try {
                            LocalUtils.setFlashLight(context, true);
                            LocalUtils.safeSleepSec(10);
                            LocalUtils.setFlashLight(context, false);
                            Timber.tag(TAG).d("Finished powersync");
                        } catch (Exception e) {
                            Timber.tag(TAG).e(e, "Failed to test powersync: " + e.getMessage());
                        }
                        break;
                    case "test.warmup":
                        // The WebView is created and used on the UI thread, so the warmup is
                        // posted there. This needs a running MainActivity; without one the
                        // broadcast is only logged.
                        if (MainActivity.INSTANCE == null) {
                            Timber.tag(TAG).e("test.warmup needs a running MainActivity");
                            break;
                        }
                        MainActivity.INSTANCE.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                WebView webView = (WebView) MainActivity.INSTANCE.findViewById(R.id.webview);
                                // No bundle is passed here, unlike IntentReceiver, which always
                                // supplies one with an "API" entry.
                                SweepAndroidAPI sweepAndroidAPI = new SweepAndroidAPI(MainActivity.INSTANCE, webView, null);
                                try {
                                    // The call is made with the argument 15000, and any exception
                                    // it throws is logged rather than allowed to escape the
                                    // UI-thread runnable.
                                    sweepAndroidAPI.warmup(15000);
                                } catch (Exception e) {
                                    Timber.tag(TAG).e(e, "warmup was interrupted: " + e.getMessage());
                                }
                            }
                        });
                        break;
                    case "test.lednotification": {
                        // The "color" extra is expected to have a two-character "0x" prefix, which
                        // substring(2) removes before the rest is parsed as base 16. For example,
                        // the default "0xf000" becomes "f000", which is 61440. A value above
                        // 0x7fffffff, such as "0xff00ff00", makes parseInt throw on this worker
                        // thread.
                        int notificationColor = Integer.parseInt(extras.getString("color", "0xf000").substring(2), 16);
                        MainActivity.ledNotification("Test notification", "test", notificationColor, false);
                        break;
                    }
                    case "test.lednotification.cancel": {
                        MainActivity.cancelLedNotification();
                        break;
                    }
                    default:
                        Timber.tag(TAG).e("Unknown action: " + intent.getAction());
                        break;
                }

            }
        }
        );
        // The thread is started but never joined, so onReceive does not wait for any action to
        // finish.
        t.start();

    }
}
