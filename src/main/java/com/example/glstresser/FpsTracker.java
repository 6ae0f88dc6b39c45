/*
 * Counts frames per fixed period, logging an FPS figure and recording the raw frame count each
 * time a period ends. Every new tracker registers itself in a shared static map keyed by its
 * period, so a later tracker with the same period replaces the earlier one. Callers pass the
 * current time to updateFps once per frame.
 */
package com.example.glstresser;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class FpsTracker {
    private static final String TAG = Tag.getTag(FpsTracker.class);
    // Interval between FPS updates when running
    private long periodMillis;
    // Mapping from system time to the number of frames counted in the period ending then
    private LinkedHashMap<Long,Integer> fpsMap;

    private long lastTimeInMillis;
    private int numFrames;

    /**
     * Shared by all trackers; keys are periods in milliseconds.
     */
    public static HashMap<Long, FpsTracker> trackers = new HashMap<Long, FpsTracker>();
    public FpsTracker(long periodMillis) {
        this.periodMillis = periodMillis;
        fpsMap = new LinkedHashMap<>();
        lastTimeInMillis = 0;
        if (trackers.get(periodMillis) != null) {
            Log.w(TAG, "Replacing FpsTracker for the " + Long.toString(periodMillis) + "ms interval");
        }
        trackers.put(periodMillis, this);
    }

    public void updateFps(long currentTimeInMillis) {
        // Zero means there is no baseline yet, so the first call only records the start time.
        if (lastTimeInMillis == 0) {
            lastTimeInMillis = currentTimeInMillis;
        } else if (currentTimeInMillis - lastTimeInMillis > periodMillis) {
            // For example, 120 frames over a 2000 ms period gives 120 * 1000 / 2000 = 60, and
            // integer division drops any fraction.
            int fps = (int) (numFrames * 1000 / periodMillis);
            Log.d(TAG, Long.toString(periodMillis) + ": " + fps + "FPS");
            fpsMap.put(currentTimeInMillis, numFrames);
            lastTimeInMillis = currentTimeInMillis;
            numFrames = 0;
        } else {
            numFrames++;
        }
    }

    public long getPeriodMillis() {
        return periodMillis;
    }

    /**
     * Changing the period does not move this tracker to a new key in trackers.
     */
    public void setPeriodMillis(long periodMillis) {
        this.periodMillis = periodMillis;
    }

    public LinkedHashMap<Long, Integer> getFpsMap() {
        return fpsMap;
    }

    public void setFpsMap(LinkedHashMap<Long, Integer> fpsMap) {
        this.fpsMap = fpsMap;
    }

    public long getLastTimeInMillis() {
        return lastTimeInMillis;
    }

    public void setLastTimeInMillis(long lastTimeInMillis) {
        this.lastTimeInMillis = lastTimeInMillis;
    }

    public int getNumFrames() {
        return numFrames;
    }

    public void setNumFrames(int numFrames) {
        this.numFrames = numFrames;
    }
}
