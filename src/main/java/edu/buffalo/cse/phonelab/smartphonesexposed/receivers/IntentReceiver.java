/*
 * For each intent it receives, takes the intent's extras (or an empty Bundle) and adds "API" =
 * "SweepAndroidAPI". If no MainActivity instance is live, it launches MainActivity in a new task
 * with that bundle as extras. Otherwise it builds a SweepAndroidAPI for the activity's webview and
 * loads that object's URL through LoadWebView. Its IntentFilter is created with no actions added.
 */
package edu.buffalo.cse.phonelab.smartphonesexposed.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.webkit.WebView;

import edu.buffalo.cse.phonelab.localutils.LocalUtils;
import edu.buffalo.cse.phonelab.localutils.receivers.Receiver;
import edu.buffalo.cse.phonelab.smartphonesexposed.LoadWebView;
import edu.buffalo.cse.phonelab.smartphonesexposed.MainActivity;
import edu.buffalo.cse.phonelab.smartphonesexposed.R;
import edu.buffalo.cse.phonelab.smartphonesexposed.SweepAndroidAPI;

import timber.log.Timber;

public class IntentReceiver extends Receiver {
    private static final String TAG = LocalUtils.getTag(IntentReceiver.class);
    private static final IntentFilter filter;

    static {
        filter = new IntentFilter();
    }

    public IntentReceiver() {
    }

    public IntentReceiver(Context context) {
        super(context);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.tag(TAG).d("Received action: " + intent.getAction());
        Bundle bundle = intent.getExtras();
        if (bundle==null){
            bundle = new Bundle();
        }
        // The same key is added on both paths, so MainActivity and SweepAndroidAPI always receive
        // it.
        bundle.putString("API", "SweepAndroidAPI");
        if (MainActivity.INSTANCE == null){
            Intent i = new Intent();
            i.setClass(context, MainActivity.class);
            // Starting an activity from a non-activity Context requires FLAG_ACTIVITY_NEW_TASK.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtras(bundle);
            context.startActivity(i);
        }else {
            // Reuses the running activity's existing webview rather than starting a new activity.
            WebView webView = (WebView)MainActivity.INSTANCE.findViewById(R.id.webview);
            SweepAndroidAPI sweepAndroidAPI = new SweepAndroidAPI(MainActivity.INSTANCE, webView, bundle);
            LoadWebView.load(sweepAndroidAPI.getURL(), webView, sweepAndroidAPI);
        }

    }
}
