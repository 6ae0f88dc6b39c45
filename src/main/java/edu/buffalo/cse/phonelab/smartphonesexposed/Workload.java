/*
 * Keeps every CPU busy computing digits of pi for a fixed wall-clock window and records how long
 * each run took. runWorkload starts numInstances Workload threads that share one start time. Each
 * thread repeats WorkloadPi.run() and saves getResult() until startTime plus durationMs has
 * passed. Once all threads are joined, every saved result becomes one {ft, tt} entry in seconds in
 * the "iterations" array.
 */
package edu.buffalo.cse.phonelab.smartphonesexposed;

import edu.buffalo.cse.phonelab.workloadpi.WorkloadPi;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class Workload extends WorkloadPi {
    private long durationMs;
    private long startTime;

    public Workload(int targetDigits, long durationMs) {
        super(targetDigits, 0, false);
        this.durationMs = durationMs;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void run() {
        // Zero means no shared start time was set, so a standalone run uses its own start.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }

        // The deadline is checked only before each iteration. With durationMs 10000, a run that
        // starts at 9.9 s still finishes and is kept, so the window can overrun by one iteration.
        while (true) {
            long now = System.currentTimeMillis();
            if (now >= (startTime + durationMs)) {
                break;
            }

            super.run();
            results.add(getResult());
        }
    }

    /**
     * Filled only by this thread and read by runWorkload after join.
     */
    List<JSONObject> results = new LinkedList<>();

    private ResultHandler resultHandler;

    private interface ResultHandler {
        public void handleResult(JSONObject result);
    }

    public void setResultHandler(ResultHandler handler) {
        resultHandler = handler;
    }

    /**
     * Runs one instance per available processor.
     */
    public static JSONObject runWorkload(int targetDigits, int durationMs) {
        return runWorkload(targetDigits, durationMs, Runtime.getRuntime().availableProcessors());
    }

    public static JSONObject runWorkload(int targetDigits, int durationMs, int numInstances) {
        List<Workload> workers = new LinkedList<>();
        AtomicLong startTime = new AtomicLong();

        JSONObject overallResult = new JSONObject();
        JSONArray iterations = new JSONArray();
        try {
            // The array is added while empty and filled later through the same reference.
            overallResult.put("iterations", iterations);
        } catch (Exception e) {}

        // Read once and handed to every thread, so all of them stop at the same deadline.
        startTime.set(System.currentTimeMillis());

        for (int i = 0; i < numInstances; i++) {
            Workload workload = new Workload(targetDigits, durationMs);
            workload.setStartTime(startTime.get());
            workload.start();
            workers.add(workload);
        }

        // Interruptions while joining are ignored and the loop moves on to the next thread.
        for (Workload workload : workers) {
            try {
                workload.join();
            } catch (Exception e) {}
        }

        try {
            overallResult.put("startTime", startTime.get());
            overallResult.put("endTime", System.currentTimeMillis());

            for (Workload workload : workers) {
                for (JSONObject result : workload.results) {
                    // ft is seconds from the shared start to the end of this iteration, and tt is
                    // the iteration's own length. For example, an endTime 2500 ms after the start
                    // with timeInMillis 1200 gives ft 2.5 and tt 1.2. A result without these keys
                    // throws and stops the conversion of any later results.
                    float ft = (result.getLong("endTime") - startTime.get()) / 1000.0f;
                    float tt = result.getLong("timeInMillis") / 1000.0f;

                    JSONObject parsedResult = new JSONObject();
                    parsedResult.put("ft", ft);
                    parsedResult.put("tt", tt);

                    iterations.put(parsedResult);
                }
            }
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to process iterResults into iterations: " + e.getMessage());
        }

        return overallResult;
    }
}
