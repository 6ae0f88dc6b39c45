package edu.buffalo.cse.phonelab.smartphonesexposed.services;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;

import edu.buffalo.cse.phonelab.localutils.LocalUtils;
import edu.buffalo.cse.phonelab.smartphonesexposed.DeviceID;
import edu.buffalo.cse.phonelab.smartphonesexposed.MainActivity;
import edu.buffalo.cse.phonelab.smartphonesexposed.Uploader;
import edu.buffalo.cse.phonelab.smartphonesexposed.receivers.ConnectivityStateTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Service that owns one DataTracker task and runs it every periodMillis through PeriodicService.
 * Other components hand it data through the static submit methods.
 */
public class DataTrackerService extends PeriodicService {

    private static final long DEFAULT_PERIOD_MILLIS = 1 * 60 * 1000; // 1 minute

    static DataTrackerService INSTANCE;

    private static boolean started = false;
    private boolean canStore = false;
    public static boolean blocked = false;

    @Override
    public void onCreate() {
        // TAG, task and periodMillis are PeriodicService fields that start() reads, so they must
        // be set here, before onStartCommand can call start().
        TAG = LocalUtils.getTag(DataTrackerService.class);
        super.onCreate();
        task = new DataTracker(this);
        periodMillis = DEFAULT_PERIOD_MILLIS;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!started) {
            super.start();
            started = true;
            // INSTANCE is assigned only here, so the static submit methods throw
            // NullPointerException if called before the first start command.
            INSTANCE = this;
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    /* Check if external storage is available for write */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Defaults: the object is taken as a JSONObject and waits for the normal upload conditions.
     */
    public static void submit(Object object, String type) throws Exception {
        submit(object, type, true, false);
    }

    public static void submit(Object object, String type, boolean isJSON) throws Exception {
        submit(object, type, isJSON, false);
    }

    /**
     * Returns as soon as the work is handed to a new thread, so upload and save failures never
     * reach the caller.
     */
    public static void submit(Object object, String type, boolean isJSON, boolean forceUpload) throws Exception {
        DataTracker task = (DataTracker)INSTANCE.task;
        task.submit(object, type, isJSON, forceUpload, null);
    }

    /**
     * TimerTask that uploads files left under the app's external files directory, and uploads or
     * spools objects handed to submit.
     */
    private static class DataTracker extends TimerTask {

        private static final String TAG = LocalUtils.getTag(DataTracker.class);

        Uploader uploader;
        private Context context;
        private DeviceID deviceID;

        private File rootDir;
        /**
         * Shared by all instances, with one upload worker per CPU core. For example, an 8-core
         * device gets 8 threads.
         */
        private static ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        /**
         * Files that a run has handed on to a job that has not ended yet. The next runs skip them,
         * so a file is not uploaded again while its first upload runs.
         */
        private final Set<File> handedOn = Collections.synchronizedSet(new HashSet<File>());

        public DataTracker(Context context) {
            this.context = context;
            try {
                this.deviceID = DeviceID.getDeviceID((MainActivity.INSTANCE == null) ? context : MainActivity.INSTANCE);
            }
            catch (Exception e) {
                // If this fails, deviceID stays null. JSONObject.put with a null value removes the
                // key, so submitted objects then carry no deviceID.
                Timber.tag(TAG).e(e, "Failed to get deviceID: " + e.getMessage());
            }
            this.uploader = new Uploader("https://uploads.example", "api/upload");
            this.rootDir = context.getExternalFilesDir(null);

            // A connectivity change triggers a scan outside the timer schedule. run() is
            // synchronized, so this scan cannot overlap a timer run.
            ConnectivityStateTracker.registerCallback(new Runnable() {
                @Override
                public void run() {
                    Timber.tag(TAG).d("Callback called");
                    if (canUpload()) {
                        DataTracker.this.run();
                    }
                }
            });
        }

        /**
         * All three conditions must hold: external power, Wi-Fi, and a battery ratio strictly
         * above 0.3. For example, 0.31 passes and 0.30 does not.
         */
        public boolean canUpload() {
            boolean ret;
            boolean isPluggedIn = ConnectivityStateTracker.isPluggedIn(context);
            boolean isWifiConnected = ConnectivityStateTracker.isWifiConnected(context);
            float batteryLevel = ConnectivityStateTracker.batteryLevelRatio;

            ret = isPluggedIn && (batteryLevel > 0.3f) && isWifiConnected;
            if (!ret) {
                Timber.tag(TAG).d(String.format("Conditions for upload not met. (isPluggedIn=%b isWifiConnected=%b batteryLevel=%.2f", isPluggedIn, isWifiConnected, batteryLevel));
            }
            return ret;
        }

        /**
         * Synchronized because both the timer thread and the connectivity callback call it.
         */
        @Override
        public synchronized void run() {
            if (canUpload()) {

                // blocked is a global switch. While it is set, no scan or upload starts.
                if (blocked) {
                    Timber.tag(TAG).d("Blocked..returning");
                    return;
                }

                Timber.tag(TAG).d("Checking for files to upload ...");

                if (this.rootDir.exists() && this.rootDir.canWrite()) {
                    /* Scan the rootDir */
                    String[] files = this.rootDir.list();
                    Timber.tag(TAG).d("rootDir=" + rootDir.getAbsolutePath());
                    JSONArray filesList = new JSONArray(new LinkedList(Arrays.asList(files)));
                    Timber.tag(TAG).d("Found files: \n" + filesList.toString());

                    /* First handle LOG files */
                    uploadLogs();


                    // A directory whose name parses as a UUID is an experiment directory, and its
                    // files go up as expt-logs. Any other directory gets queued whole as
                    // generic-data by the catch. Plain files, such as spooled .gz objects, go up
                    // as generic-data.
                    File[] dirs = this.rootDir.listFiles();
                    for (File dir : dirs) {
                        if (dir.isDirectory()) {
                            if (!dir.getName().equals("logs")) {
                                try {
                                    UUID experimentUUID = UUID.fromString(dir.getName());
                                    uploadExperimentLogs(dir);
                                } catch (Exception e) {
                                    checkAndUploadFile(dir, "generic-data");
                                }
                            }
                        }
                        else {
                            checkAndUploadFile(dir, "generic-data");
                        }
                    }
                }
                else {
                    Timber.tag(TAG).e("Cannot write to externalStorage");
                }
            }
        }

        /**
         * The job runs on the shared executor, so this returns at once. Upload conditions are
         * checked again when the job actually runs. The file is deleted only after uploadFile
         * returns without throwing.
         */
        private void checkAndUploadFile(final File f, final String type) {
            if (!handedOn.add(f)) {
                return;
            }
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    if (canUpload()) {
                        try {
                            DataTracker.this.uploadFile(f, type);
                            Timber.tag(TAG).d("Deleting file: " + f.getAbsolutePath());
                            f.delete();
                        }
                        catch (Exception e) {
                            Timber.tag(TAG).e(e, "Failed to upload file: " + f.getAbsolutePath());
                        }
                    }
                    handedOn.remove(f);
                }
            });
        }

        /**
         * Directories are walked recursively, and each child is deleted once it is uploaded. The
         * first child exception is rethrown and ends the walk.
         */
        private void uploadFile(File f, String type) throws Exception {
            if (f.isDirectory()) {
                boolean allSucceeded = true;
                for (File child : f.listFiles()) {
                    try {
                        uploadFile(child, type);
                        child.delete();
                    }
                    catch (Exception e) {
                        allSucceeded = false;
                        throw e;
                    }
                }
                if (allSucceeded) {
                    f.delete();
                }
            }
            else {
                String content = LocalUtils.readFile(f.getAbsolutePath());
                uploadObject(content, type);
            }
        }
        /**
         * Each file under logs is resubmitted as {data: content} with type logcat-data. submit
         * only starts a thread, which deletes the file once it is uploaded or spooled.
         */
        private void uploadLogs() {

            File logsRoot = new File(this.rootDir, "logs");

            for (File f : logsRoot.listFiles()) {
                // Skip the log file that is currently being written
                if ((MainActivity.logTree == null || !f.getAbsolutePath().equals(MainActivity.logTree.getFilePath())) && handedOn.add(f)) {
                    try {
                        JSONObject object = new JSONObject();
                        String content = LocalUtils.readFile(f.getAbsolutePath());
                        object.put("data", content);
                        submit(object, "logcat-data", true, false, f);
                    } catch (Exception e) {
                        handedOn.remove(f);
                        Timber.tag(TAG).e(e, "Failed to upload: " + e.getMessage());
                    }
                }
            }
        }

        /**
         * Each file is sent as expt-logs, with experimentID set to the directory's name; the log
         * file being written is skipped, and each file is deleted once it is uploaded or spooled.
         * File.delete fails on a non-empty directory, so the directory is removed only once it is
         * empty.
         */
        private void uploadExperimentLogs(File experimentDir) {

            File[] logFiles = experimentDir.listFiles();
            for (File f : logFiles) {
                if ((MainActivity.logTree == null || !f.getAbsolutePath().equals(MainActivity.logTree.getFilePath())) && handedOn.add(f)) {
                    try {
                        JSONObject object = new JSONObject();
                        String content = LocalUtils.readFile(f.getAbsolutePath());
                        object.put("experimentID", experimentDir.getName());
                        object.put("data", content);
                        submit(object, "expt-logs", true, false, f);
                    } catch (Exception e) {
                        handedOn.remove(f);
                        Timber.tag(TAG).e(e, "Failed to upload: " + e.getMessage());
                    }
                }
            }
            experimentDir.delete();
        }

        private void uploadObject(Object object) throws Exception {
            uploadObject(object, "generic-data");
        }

        private void uploadObject(Object object, String type) throws Exception {
            uploader.upload(object);
        }

        /**
         * An object that fails to upload is spooled like one that waits for the upload
         * conditions, so it is not lost.
         */
        private void uploadOrSave(JSONObject object, String type) throws Exception {
            try {
                uploadObject(object, type);
            } catch (Exception e) {
                Timber.tag(TAG).e(e, "Failed to upload object, saving it: " + e.getMessage());
                saveObjectToFile(object);
            }
        }

        /**
         * When isJSON is false, o is wrapped as {data: o}. Otherwise o is cast to JSONObject and
         * gets type and deviceID added in place. Exceptions are only logged on the worker thread.
         * A source file, given with forceUpload false, is deleted once the object is uploaded or
         * spooled.
         */
        public void submit(Object o, String type, boolean isJSON, boolean forceUpload, File source) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Whenever submit is called from other threads, the work runs in its own thread
                        try {
                            JSONObject object;
                            if (!isJSON) {
                                // object is not JSON
                                object = new JSONObject();
                                object.put("data", o);
                            } else {
                                object = (JSONObject) o;
                            }

                            object.put("type", type);
                            object.put("deviceID", deviceID);

                            // forceUpload skips the power and battery checks but still needs
                            // Wi-Fi. Without Wi-Fi, the call falls through to the normal path.
                            if (forceUpload) {
                                boolean isWifiConnected = ConnectivityStateTracker.isWifiConnected(context);
                                if (isWifiConnected) {
                                    Timber.tag(TAG).d("submit with forceUpload..uploading object");
                                    uploadOrSave(object, type);
                                    return;
                                }
                            }

                            if (canUpload()) {
                                uploadOrSave(object, type);
                            } else {
                                // The object is spooled to a .gz file under rootDir. A later run()
                                // finds it there and uploads it as generic-data.
                                saveObjectToFile(object);
                            }
                            if (source != null) {
                                source.delete();
                            }
                        }
                        catch (Exception e) {
                            Timber.tag(TAG).e(e, "Failed to submit object: " + e.getMessage());
                        }
                        finally {
                            // The next runs may hand the source on again once its job has ended.
                            handedOn.remove(source);
                        }
                }
            }).start(); // The calling thread returns after starting a new thread to handle the work
        }

        /**
         * Writes data.toString() as gzip-compressed UTF-8. createTempFile adds random characters
         * before ".gz", so two saves in the same millisecond still get distinct names.
         */
        private void saveObjectToFile(Object data) throws Exception {
            // GZip the object into a new temp file in rootDir
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            String dateString = sdf.format(new Date());

            File tempFile = File.createTempFile("data-" + dateString, ".gz", this.rootDir);
            FileOutputStream fout = new FileOutputStream(tempFile);
            try {
                Writer writer = new OutputStreamWriter(new GZIPOutputStream(fout), "UTF-8");
                try {
                    writer.write(data.toString());
                } finally {
                    // Closing the writer finishes the gzip stream and writes its trailer. Without
                    // this close the file cannot be decompressed.
                    writer.close();
                }
            } finally {
                // Closes the file even when creating the writer failed.
                fout.close();
            }
        }
    }
}
