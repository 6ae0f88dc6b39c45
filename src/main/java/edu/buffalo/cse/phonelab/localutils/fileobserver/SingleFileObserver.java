/*
 * An abstract FileObserver that keeps the watched path for subclasses through getPath(); the
 * one-argument constructor watches ALL_EVENTS.
 */
package edu.buffalo.cse.phonelab.localutils.fileobserver;

import android.os.FileObserver;

public abstract class SingleFileObserver extends FileObserver {
    String mPath;

    public SingleFileObserver(String path) {
        this(path, ALL_EVENTS);
        mPath = path;
    }

    public SingleFileObserver(String path, int mask) {
        super(path, mask);
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }
}
