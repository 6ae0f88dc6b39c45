/*
 * Runs commands through su to read root-only files and to collect CPU bin details from a fixed
 * list of kernel files and from matching kernel log lines. readFile is the shared primitive: it
 * runs cat on the path and joins the output lines with newlines.
 */
package edu.buffalo.cse.phonelab.localutils.root;

import edu.buffalo.cse.phonelab.localutils.LocalUtils;

import eu.chainfire.libsuperuser.Shell;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class RootUtils {
    private static final String TAG = LocalUtils.getTag(RootUtils.class);

    public static String readFile(String path) throws Exception {
        // The path is single-quoted so that spaces in it reach cat as one argument.
        return LocalUtils.StringJoin(Shell.SU.run(String.format("cat '%s'", path)), "\n");
    }

    public static JSONObject getCPUBin() throws Exception {
        JSONObject results = new JSONObject();
        String[] paths = {
            "/sys/module/clock_krait_8974/parameters/table_name",
            "/sys/module/clock_krait_8974/parameters/pvs_number",
            "/sys/devices/system/soc/soc0/soc_pvs",
            "/sys/kernel/debug/acpuclk/pvs_bin",
        };
        // Each path is tried on its own; a failure or empty output only skips that path, and
        // results are keyed by the full path.
        for (String path : paths) {
            try {
                String result = readFile(path);
                result = result.trim();
                if (result.length() > 0) {
                    results.put(path, result);
                }
            } catch (Exception e) {
                Timber.tag(TAG).e("Did not find file: "+path);
            }
        }
        JSONArray array = new JSONArray();
        List<String> resultList = Shell.SU.run("dmesg");
        // Shell.SU.run gives null when root is refused, and the readings above are kept
        if (resultList == null) {
            return results;
        }
        // Keeps log lines that mention AVS or PVS in upper or lower case, stored as one array
        // under "dmesg" that is left out when nothing matches.
        for (String s : resultList) {
            if (s.contains("AVS") ||
               s.contains("PVS") ||
               s.contains("avs") ||
               s.contains("pvs")) {
               array.put(s);
            }
        }
        if (array.length() > 0) {
            results.put("dmesg", array);
        }
        return results;
    }

    public static boolean isRootAvailable() {
        boolean available = false;

        String result;
        Timber.tag(TAG).d("Attempting to run root cmd");
        try {
            // Root counts as available only if reading /init.rc through su returns non-empty text;
            // any exception yields false.
            result = readFile("/init.rc");
            if (result.length() > 0) {
                // Superuser granted root
                available = true;
            }
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to run root cmd");
        }
        return available;
    }
}
