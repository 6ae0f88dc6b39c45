/*
 * Asks for the READ_PHONE_STATE permission through Dexter, and only when it is not yet granted,
 * using MainActivity.INSTANCE as the activity that shows the request. The shared listener reacts
 * to the outcome. On a grant it fetches the device ID and tells the activity. On a rationale
 * prompt it passes the request and token to the activity. A denial is ignored.
 */
package edu.buffalo.cse.phonelab.smartphonesexposed.services;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.BasePermissionListener;
import com.karumi.dexter.listener.single.PermissionListener;

import edu.buffalo.cse.phonelab.localutils.LocalUtils;
import edu.buffalo.cse.phonelab.smartphonesexposed.DeviceID;
import edu.buffalo.cse.phonelab.smartphonesexposed.MainActivity;

import timber.log.Timber;

public class PermissionService extends Service {

    private static final String TAG = LocalUtils.getTag(PermissionService.class);

    public PermissionService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    final PermissionListener listener = new BasePermissionListener() {
        @Override
        public void onPermissionGranted(PermissionGrantedResponse response) {
            // Once we get the phone permission, get the deviceID
            try {
                // Called only for its effect now that the permission exists; the returned ID is
                // discarded, and a failure is logged without stopping the grant notice below.
                DeviceID.getDeviceID(PermissionService.this);
            }
            catch (Exception e) {
                Timber.tag(TAG).e(e, "Failed to get telephony permissions on permissions granted: " + e.getMessage());
            }
            // Needs MainActivity.INSTANCE to be set, as does the Dexter request in onStartCommand.
            MainActivity.INSTANCE.showPermissionGranted(response.getPermissionName());
        }

        @Override
        public void onPermissionDenied(PermissionDeniedResponse response) {
        }

        @Override
        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
            MainActivity.INSTANCE.showPermissionRationale(permission, token);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Dexter.withActivity(MainActivity.INSTANCE).withPermission(Manifest.permission.READ_PHONE_STATE).withListener(listener).check();
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart this service on
        // its own.
        return START_NOT_STICKY;
    }
}
