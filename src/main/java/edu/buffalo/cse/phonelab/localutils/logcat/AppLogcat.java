package edu.buffalo.cse.phonelab.localutils.logcat;

import android.content.Context;

import edu.buffalo.cse.phonelab.localutils.LocalUtils;
import edu.buffalo.cse.phonelab.localutils.root.RootUtils;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * AppLogcat allows an app to capture its own logcat. It takes care of creating
 * that directory for logs as well as rotating logs based on size.
 */
public class AppLogcat extends Thread {
    /**
     * Shared by all instances and filled in by the first constructor call.
     */
    public static String TAG = null;
    
    /**
     * Shared by all instances and set while run() runs logcat; run() returns without starting
     * logcat when this is set.
     */
    private static boolean started = false;
    private boolean clearBeforeStart = false;
    
    private String path;
    private String extra;
    private Shell.Interactive process;
    
    /**
     * Build an AppLogcat object to use in your app.
     * 
     * The AppLogcat object will setup logging to the 'root' directory of the
     * apps external files directory. The easiest way to use this is to call
     * start() and it will handle the logic of building the command line and
     * spawning the logcat thread.
     * 
     * If you need finer grained control, you should:
     * 
     * setOutdir() - Otherwise use default above
     * setClearBeforeStart() - Otherwise will not clear the logcat buffer
     * buildCmdline() or use a custom one - Otherwise uses defaults.
     * 
     * @param context
     */
    public AppLogcat(Context context) {
        if (TAG == null) {
            TAG = LocalUtils.getTag(AppLogcat.class);
        }
        
        // By default logs go to the root of the app's external files directory; with no context
        // the path stays null and run(String) sets it.
        if (context != null) {
            this.path = context.getExternalFilesDir(null).getAbsolutePath();
        }
        this.extra = "";
    } /* public AppLogcat(Context context) */
    
    /**
     * Will create a new subfolder inside of your app's files dir from which
     * logs will be stored.
     * 
     * IMPORTANT - If the external files directory is not present, this will
     * fail without error. 
     * 
     * @param outdir
     * @param prefixSdcardPath
     */
    public void setOutdir(String outdir, boolean prefixSdcardPath) {
        // Appends to the current path instead of replacing it, so each call adds a level: files,
        // then files/logs, then files/logs/logs. With no path yet, outdir becomes the path.
        this.path = (this.path == null) ? outdir : this.path + File.separator + outdir;
        Timber.tag(TAG).d("Using path: " + this.path);
    } /* public void setOutdir(String outdir, boolean prefixSdcardPath) */
    
    public void setOutdir(String outdir) {
        setOutdir(outdir, true);
    }
    
    /**
     * If you use this default constructor, this is what you must do:
     * 
     * setOutdir() - Otherwise use default above
     * setClearBeforeStart() - Otherwise will not clear the logcat buffer
     * buildCmdline() or use a custom one - Otherwise uses defaults.
     */
    public AppLogcat() {
        this(null);
        
    } /* public AppLogcat() */
    
    /**
     * Build and run the logcat command line.
     */
    public void run()
    {
        // Only the no-argument run() checks this flag; run(String) always starts logcat.
        if (started) {
            Timber.tag(TAG).w("Not starting another instance of logcat");
            return;
        }
        
        started = true;
        run(buildCmdline());
        started = false;
    } /* public void run() */
    
    public void run(String cmdline) {
        if (this.path == null) {
            String app = LocalUtils.BASE_TAG.toLowerCase();
            setOutdir(app);
        }
        
        // Creates the output directory before launching logcat, which writes its files into it.
        File f = new File(this.path);
        if (!f.exists()) {
            f.mkdirs();
        }
        
        try {
            /*
             * Clear existing logcat so we don't get junk
             */
            if (this.clearBeforeStart) {
                // A failed clear is only logged, and capture still starts.
                try {
                    Shell.SU.run("logcat -c");
                } catch (Exception e) {
                    Timber.tag(TAG).e("Failed to clear logcat");
                }
            }
            Timber.tag(TAG).d("Logcat cmdline:" + cmdline);

            /*
             * Run cmdline
             */
            Shell.Builder shell = new Shell.Builder()
                .addCommand(cmdline)
                .setWantSTDERR(true)
                .setMinimalLogging(true);            
            // Uses a root shell when one is available and a plain shell otherwise; the command
            // line is the same either way.
            if (RootUtils.isRootAvailable()) {
                shell.useSU();
            } else {
                shell.useSH();
            }

            process = shell.open();
            
            // Gives the shell a second to start, so the check below catches a command that exits
            // straight away.
            LocalUtils.safeSleepSec(1);
            
            if (process.isRunning() == false) {
                throw new IllegalStateException("Logcat not running");
            }
            
            /*
             * Keep LogCat running.
             */
            synchronized (process) {
                // Blocks this thread until the shell object is notified or the thread is
                // interrupted.
                process.wait();
            }
            
        } catch (InterruptedException e) {
            Timber.tag(TAG).w("Interrupted while waiting for logcat");
            // Interrupting this thread stops the capture, and the shell is killed here.
            if (process != null) {
                process.kill();
            }
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to start logcat: " + e.getMessage());
        }
    } /* public void run(String cmdline) */
    
    /**
     * Build the logcat command line. This command line will initialize
     * rotations that rotate at 100MB per file with 1,000 rotations. Rotated
     * files are named after the log file with a numeric suffix (.1, .2, etc).
     * 
     * This uses ISO format for the date portion.
     */
    public String buildCmdline() {
        // The file name always uses the fixed "EST" zone, whatever the device zone. Z writes the
        // offset as digits with no colon, for example -0500.
        TimeZone tz = TimeZone.getTimeZone("EST");
        DateFormat df = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        df.setTimeZone(tz);
        String nowAsISO = df.format(new Date());
        
        String filename = "logcat-" + nowAsISO + ".log";
        
        // logcat reads -r in kilobytes, so 102400 is 100 MB per file; with 1000 rotated files this
        // allows about 100 GB in total.
        return buildCmdline("threadtime", this.path, filename,
                102400 /* 100MB */,
                1000 /* 1000 files */,
                this.extra);
    } /* public String buildCmdline() */
    
    public String buildCmdline(String filename) {
        return buildCmdline("threadtime", this.path, filename,
                102400 /* 100MB */,
                1000 /* 1000 files */,
                this.extra);
    }
    
    public String buildCmdline(String outdir, String filename) {
        // Replaces the stored output path, so later calls that use this.path also write into
        // outdir.
        this.path = outdir;
        return buildCmdline("threadtime", this.path, filename,
                102400 /* 100MB */,
                1000 /* 1000 files */,
                this.extra);
    }
    
    public static String buildCmdline(String format, String outdir, 
            String filename, int rotationSize, int numRotations, String extra)
    {
        // Values are inserted without quoting, so a path that contains spaces becomes several
        // arguments. extra is appended as given, and an empty extra leaves a trailing space.
        String logcatCmdline = String.format(
            "/system/bin/logcat -v %s -d -f %s/%s -r %d -n %d %s",
            format, outdir, filename, rotationSize, numRotations, extra);
        return logcatCmdline;
    } /* public static String buildCmdline(...) */
    
    public void setClearBeforeStart(boolean clearBeforeStart) {
        this.clearBeforeStart = clearBeforeStart;
    } /* public void setClearBeforeStart(boolean) */
    
    public void setExtra(String extra) {
        this.extra = extra;
    }
    
    public String getPath() {
        return this.path;
    }
    
    /**
     * Returns false only when opening or running the shell throws; the output of "logcat -g" is
     * not checked.
     */
    public static boolean canRunLogcat() {
        boolean ret = true;
        
        try {
            String cmdline = "/system/bin/logcat -g";
            Shell.Builder shell = new Shell.Builder()
                .addCommand(cmdline)
                .setWantSTDERR(true)
                .setMinimalLogging(true);            
            if (RootUtils.isRootAvailable()) {
                shell.useSU();
            } else {
                shell.useSH();
            }

            Shell.Interactive process = shell.open();
            // Waits for the command to finish before closing the shell.
            process.waitForIdle();
            process.close();
        } catch (Exception e) {
            ret = false;
        }
                
        return ret;
    }
} /* public class AppLogcat extends Thread */
