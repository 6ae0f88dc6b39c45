/*
 * A Timber tree that writes each log call both to a local file and to Android logcat. Each entry
 * becomes one tab-separated line: timestamp, pid, tid, priority letter, then "tag: message". Files
 * are named by creation time and can be gzip-compressed. A new file is opened when none is open,
 * when bytesWritten reaches MAX_FILE_SIZE, or on clear(). stop() flushes and closes the current
 * file. Every method is synchronized on the instance, so rotation and writes do not interleave.
 */
package edu.buffalo.cse.phonelab.localutils.logcat;

import android.util.Log;

import edu.buffalo.cse.phonelab.localutils.LocalUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import timber.log.Timber;

public class LogcatPlusFileTree extends Timber.Tree {

    private static final String TAG = LocalUtils.getTag(LogcatPlusFileTree.class);

    /**
     * Shared by all instances, with a space before the zone offset; log() resets its zone to the
     * device default on each call.
     */
    private final static DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z");
    private String basePath;
    /**
     * Counts characters of the formatted lines rather than encoded or compressed bytes, so a gzip
     * file on disk ends up well under the limit.
     */
    private long bytesWritten;
    private boolean compressionEnabled;
    private File file;
    private Writer writer;
    private OutputStream stream;
    private int pid;

    /**
     * 20 * 2^20 = 20,971,520 characters.
     */
    private long MAX_FILE_SIZE = 20 * (1 << 20); // 20MB per file
    private int BUFFER_SIZE = 8192; /* 8K */

    public LogcatPlusFileTree(String path, boolean compress) {
        // The pid is read once here and reused for every line.
        pid = android.os.Process.myPid();
        basePath = path;
        compressionEnabled = compress;
        setupNewFile();
    }

    public LogcatPlusFileTree(String path) {
        this(path, true);
    }

    private synchronized String generateFilename() {
        TimeZone tz = TimeZone.getTimeZone("EST");
        // File names use a fixed EST zone with no space before the offset, unlike the entry
        // timestamps, which use the device zone.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        df.setTimeZone(tz);
        String nowAsISO = df.format(new Date());
        
        String filename = "logcat-" + nowAsISO;
        
        if (compressionEnabled) {
            filename += ".gz";
        } else {
            filename += ".log";
        }
        
        return filename;
    }

    private synchronized void setupNewFile() {
        String filename = generateFilename();
        String path = this.basePath + File.separator + filename;
        
        // The path is already absolute, so isRelative is false.
        setupNewFile(path, false);
    }

    /**
     * The current writer is not closed here; the internal callers run stop() first.
     */
    public synchronized void setupNewFile(String path, boolean isRelative) {
        String s;
        if (isRelative) {
            s = this.basePath + File.separator + path;
        } else {
            s = path;
        }
        file = new File(s);
        
        try {
            // Ensure path exists
            File parentDir = file.getParentFile();
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }
            
            // Setup writer
            stream = new FileOutputStream(file);
            if (compressionEnabled) {
                // GZIP writes its trailer only on close, so a compressed file is complete only
                // after stop().
                writer = new OutputStreamWriter(new GZIPOutputStream(stream, BUFFER_SIZE), "UTF-8");
            } else {
                writer = new OutputStreamWriter(new BufferedOutputStream(stream, BUFFER_SIZE), "UTF-8");
            }
            // The counter restarts so the size check applies to the new file alone.
            bytesWritten = 0;
        } catch (Exception e) {
            Log.e(TAG, "Failed to set up new file: " + e.getMessage(), e);
        }
    }

    public synchronized void clear() {
        // The old file is closed before the new one is opened, because setupNewFile() overwrites
        // the writer and stream fields.
        stop();
        setupNewFile();
    }

    public synchronized void stop() {
        if (writer != null) {
            try {
                // The flush pushes buffered or compressed data into the file before the streams
                // close; closing the writer closes the whole chain.
                writer.flush();
                writer.close();
            } catch (Exception e) {
                Log.e(TAG, "Failed to close writer: " + e.getMessage(), e);
            } finally {
                try {
                    stream.close();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to close stream: " + e.getMessage(), e);
                }
            }
        }
    }

    @Override
    protected synchronized void log(int priority, String tag, String message,
            Throwable t) {
        // The size check runs before the write, so a file can exceed the limit by one line. For
        // example, at 20,971,500 characters a 100-character line is still written; the next call
        // rotates.
        if (writer == null || bytesWritten >= MAX_FILE_SIZE) {
            stop();
            setupNewFile();
        }
        
        /*
         * Break log lines with more than one line into multiple log lines.
         */
        String[] messages = message.split("\n");  
        // Each piece goes back through log(), including the rotation check. String.split drops
        // trailing empty strings, so "a\n" yields one piece and takes the else branch; trim() then
        // removes the newline.
        if (messages.length != 1) {
            for (String msg : messages) {
                log(priority, tag, msg, t);
            }
        } else {
            List<String> strings = new LinkedList<String>();
            
            TimeZone tz = TimeZone.getDefault();
            df.setTimeZone(tz);
            String nowAsISO = df.format(new Date());
            strings.add(nowAsISO);
            int tid = android.os.Process.myTid();

            strings.add("" + pid);
            strings.add("" + tid);
            
            // A priority outside these six adds no letter, so that line has one fewer field.
            switch (priority) {
            case Log.VERBOSE:
                strings.add("V");
                break;
            case Log.DEBUG:
                strings.add("D");
                break;
            case Log.INFO:
                strings.add("I");
                break;
            case Log.WARN:
                strings.add("W");
                break;
            case Log.ERROR:
                strings.add("E");
                break;
            case Log.ASSERT:
                strings.add("WTF");
                break;
            }
            
            // Timber passes a null tag when none was set
            strings.add((tag != null ? tag.trim() : "") + ": " + message.trim());
            
            // Example: "2024-01-01T10:00:00.000 -0500\t123\t130\tD\tMain: started\n".
            String result = LocalUtils.StringJoin(strings, "\t") + "\n";

            try {
                writer.write(result);
                bytesWritten += result.length();
            } catch (Exception e) {
                Log.e(TAG, "Failed to write to file: " + e.getMessage(), e);
            }
            
            // Logcat gets the untrimmed tag and message, not the formatted file line.
            Log.println(priority, tag, message);
        } /* else on if (messages.length != 1) */
    } /* protected synchronized void log(...) */

    public synchronized File getFile() {
        return file;
    }

    public synchronized String getFilePath() {
        return file.getAbsolutePath();
    }

}
