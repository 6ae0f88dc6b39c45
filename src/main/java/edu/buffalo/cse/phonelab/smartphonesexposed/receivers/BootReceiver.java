/*
 * Starts the app's background machinery once per process, whether triggered by a broadcast through
 * onReceive or by a direct call to start. It copies every file under the "binaries" asset folder
 * into the app's private files directory and marks each one executable. It then plants a Timber
 * tree that writes to a "logs" folder in external storage and registers four receiver classes with
 * ReceiverService. Finally it starts three tracker services and then ReceiverService itself. The
 * static started flag is set only after all of this finishes, so a later call returns at once.
 */
package edu.buffalo.cse.phonelab.smartphonesexposed.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;

import edu.buffalo.cse.phonelab.localutils.LocalUtils;
import edu.buffalo.cse.phonelab.localutils.logcat.LogcatPlusFileTree;
import edu.buffalo.cse.phonelab.localutils.receivers.ReceiverService;
import edu.buffalo.cse.phonelab.smartphonesexposed.MainActivity;
import edu.buffalo.cse.phonelab.smartphonesexposed.services.DataTrackerService;
import edu.buffalo.cse.phonelab.smartphonesexposed.services.PermissionService;
import edu.buffalo.cse.phonelab.smartphonesexposed.services.TemperatureTrackerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = LocalUtils.getTag(BootReceiver.class);

    /**
     * Checked first by start and set true only as its last step; no code shown ever resets it, so
     * it stays true for the life of the process.
     */
    static boolean started = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.tag(TAG).d("Triggered");
        // Every broadcast delivered here goes through the same guarded start.
        start(context);
    }

    /**
     * Public and static, so other code can call it directly with any Context; all calls after the
     * first successful one only log a warning.
     */
    public static void start(Context context) {
        if (started) {
            Timber.tag(TAG).w("Not restarting");
            return;
        }
        // Copy all the assets to the app's data directory
        copyAssets(context);

        File extDir = context.getExternalFilesDir(null);
        // The log folder is "<external files dir>/logs"; mkdirs creates any missing parents, and
        // an existing folder is reused.
        File logsDir = new File(extDir.getAbsolutePath() + "/logs");
        if (!logsDir.exists()) {
            logsDir.mkdirs();
        }
        // The tree is kept in MainActivity.logTree so that it can be reached from outside this
        // class after planting.
        MainActivity.logTree = new LogcatPlusFileTree(logsDir.getAbsolutePath(), false);
        Timber.plant(MainActivity.logTree);
        Timber.tag(TAG).d("Starting ...");

        // Every receiver registration, including LocalUtils.registerReceivers, happens before
        // ReceiverService is started in the last step.
        ReceiverService.registerReceiver(IntentReceiver.class);
        ReceiverService.registerReceiver(TestReceiver.class);
        ReceiverService.registerReceiver(ConnectivityStateTracker.class);
        ReceiverService.registerReceiver(ScreenStateTracker.class);

        Intent intent_op = new Intent(context, PermissionService.class);
        context.startService(intent_op);
        Intent intent_p = new Intent(context, TemperatureTrackerService.class);
        context.startService(intent_p);
        Intent intent_ds = new Intent(context, DataTrackerService.class);
        context.startService(intent_ds);

        LocalUtils.registerReceivers();
        Intent intent_rc = new Intent(context, ReceiverService.class);
        context.startService(intent_rc);
        started = true;
    }


    /**
     * Copy assets to the application's data directory
     */
    private static void copyAssets(Context context) {
        // Each listed asset is copied to getFilesDir()/<name>. Because FileOutputStream truncates,
        // an existing file is overwritten rather than skipped.
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            files = assetManager.list("binaries");
        } catch (IOException e) {
            Timber.tag(TAG).e(e, "Failed to get asset file list: " + e.getMessage());
        }
        for (String filename : files) {
            InputStream in = null;
            OutputStream out = null;
            try {
                File outFile = new File(context.getFilesDir(), filename);
                if (outFile.exists()) {
                }
                in = assetManager.open("binaries/" + filename);
                out = new FileOutputStream(outFile);
                copyFile(in, out);
                outFile.setExecutable(true);
            } catch (IOException e) {
                Timber.tag(TAG).e(e, "Failed to copy asset file: " + filename);
            } finally {
                // Each stream is closed separately, and errors on close are ignored, so a failed
                // close does not stop the loop.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
            }
        }
        Timber.tag(TAG).d("All assets copied");
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 and writes only the bytes actually read.
     * For example, a 2300-byte file is written as 1024 + 1024 + 252 bytes. The streams are left
     * open for the caller to close.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
