package edu.buffalo.cse.phonelab.smartphonesexposed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;

import edu.buffalo.cse.phonelab.localutils.LocalUtils;
import edu.buffalo.cse.phonelab.localutils.logcat.LogcatPlusFileTree;
import edu.buffalo.cse.phonelab.smartphonesexposed.receivers.BootReceiver;

import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

/**
 * Starts the app and shows the study's page in a WebView, with the JavaScript bridge chosen by the
 * intent's API extra.
 */
public class MainActivity extends Activity {
    private static final String TAG = LocalUtils.getTag(MainActivity.class);
    private static final int LED_NOTIFICATION_ID = 29528;

    public static MainActivity INSTANCE;
    public static LogcatPlusFileTree logTree;

    /**
     * Receivers that wait for alarms while a cooldown runs.
     */
    public List<BroadcastReceiver> registeredReceivers = new LinkedList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        INSTANCE = this;
        setContentView(R.layout.activity_main);
        BootReceiver.start(this);
        Timber.tag(TAG).d("Created");
        LoadWebView.load(LoadWebView.URL, getIntent().getExtras());
    }

    @Override
    protected void onDestroy() {
        INSTANCE = null;
        super.onDestroy();
    }

    public static void toast(final String msg) {
        INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(INSTANCE, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The dialog's button asks the system to let this app ignore battery optimisations.
     */
    public void showDozeDialog(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(text)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                        Uri.parse("package:" + getPackageName())));
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Shows a notification that lights the LED in the given colour.
     */
    public static void ledNotification(String title, String text, int color, boolean ongoing) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(INSTANCE)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(text)
                .setLights(color, 1000, 1000)
                .setOngoing(ongoing);
        notificationManager().notify(LED_NOTIFICATION_ID, builder.build());
    }

    public static void cancelLedNotification() {
        notificationManager().cancel(LED_NOTIFICATION_ID);
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) INSTANCE.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void showPermissionRationale(PermissionRequest permission, final PermissionToken token) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage("The study reads the phone's identifiers to tell its devices apart.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                token.continuePermissionRequest();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                token.cancelPermissionRequest();
                            }
                        })
                        .show();
            }
        });
    }

    public void showPermissionGranted(String permissionName) {
        toast("Permission granted: " + permissionName);
    }
}
