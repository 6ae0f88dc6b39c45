package edu.buffalo.cse.phonelab.workloadpi;

import edu.buffalo.cse.phonelab.localutils.LocalUtils;

import java.math.BigInteger;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Computes decimal digits of pi one after another with a streaming spigot, until targetDigits
 * are done (0: no limit), durationMs has passed (0: no limit) or the thread is interrupted.
 */
public class WorkloadPi extends Thread {
    protected static final String TAG = LocalUtils.getTag(WorkloadPi.class);

    private static final BigInteger TWO = BigInteger.valueOf(2);
    private static final BigInteger THREE = BigInteger.valueOf(3);
    private static final BigInteger FOUR = BigInteger.valueOf(4);
    private static final BigInteger SEVEN = BigInteger.valueOf(7);

    private int targetDigits;
    private long durationMs;
    private boolean logDigits;

    private int computedDigits;
    private long startTime;
    private long endTime;

    /**
     * @param logDigits
     *        If true, the digits computed by each run are logged when it ends.
     */
    public WorkloadPi(int targetDigits, long durationMs, boolean logDigits) {
        this.targetDigits = targetDigits;
        this.durationMs = durationMs;
        this.logDigits = logDigits;
    }

    @Override
    public void run() {
        StringBuilder digits = new StringBuilder();
        computedDigits = 0;
        startTime = System.currentTimeMillis();

        BigInteger q = BigInteger.ONE;
        BigInteger r = BigInteger.ZERO;
        BigInteger t = BigInteger.ONE;
        BigInteger k = BigInteger.ONE;
        BigInteger n = THREE;
        BigInteger l = THREE;
        while ((targetDigits == 0 || computedDigits < targetDigits)
                && (durationMs == 0 || System.currentTimeMillis() - startTime < durationMs)
                && !Thread.currentThread().isInterrupted()) {
            if (FOUR.multiply(q).add(r).subtract(t).compareTo(n.multiply(t)) < 0) {
                computedDigits++;
                if (logDigits) {
                    digits.append(n);
                }
                BigInteger nr = BigInteger.TEN.multiply(r.subtract(n.multiply(t)));
                n = BigInteger.TEN.multiply(THREE.multiply(q).add(r)).divide(t)
                        .subtract(BigInteger.TEN.multiply(n));
                q = q.multiply(BigInteger.TEN);
                r = nr;
            } else {
                BigInteger nr = TWO.multiply(q).add(r).multiply(l);
                BigInteger nn = q.multiply(SEVEN.multiply(k)).add(TWO).add(r.multiply(l))
                        .divide(t.multiply(l));
                q = q.multiply(k);
                t = t.multiply(l);
                l = l.add(TWO);
                k = k.add(BigInteger.ONE);
                n = nn;
                r = nr;
            }
        }
        endTime = System.currentTimeMillis();
        if (logDigits) {
            Timber.tag(TAG).d(digits.toString());
        }
    }

    /**
     * Results of the last run.
     */
    public JSONObject getResult() {
        JSONObject result = new JSONObject();
        try {
            result.put("computedDigits", computedDigits);
            result.put("startTime", startTime);
            result.put("endTime", endTime);
            result.put("timeInMillis", endTime - startTime);
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to build result: " + e.getMessage());
        }
        return result;
    }
}
