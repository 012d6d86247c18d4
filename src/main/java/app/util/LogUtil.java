/*
 * Wraps android.util.Log with a debug switch and splits long messages into pieces so each piece
 * fits in one logcat entry.
 */
package app.util;

import android.text.TextUtils;
import android.util.Log;

public class LogUtil {
    private static boolean debugEnabled = false;

    public static void debug(String log) {
        log("LhLog", Log.DEBUG, log);
    }


    public static void log(String tag, int level, String str) {
        // VERBOSE, DEBUG, INFO and WARN are dropped unless debugEnabled is set; ERROR and higher
        // always pass.
        if (level <= Log.WARN && !debugEnabled) {
            return;
        }
        if (TextUtils.isEmpty(str)) {
            Log.w(tag, "msg is null");
            return;
        }
        int i = 0;
        int max_str_length = 3800;

        // split long messages into chunks of 3800 characters
        while (i < str.length()) {
            // Example with 8,000 characters: the pieces are 0–3800 and 3800–7600, then the end is
            // clamped to 8000 for the last piece.
            if (str.length() < max_str_length) {
                max_str_length = str.length();
            }
            String sub = str.substring(i, max_str_length);
            switch (level) {
                case Log.INFO:
                    Log.i(tag, sub);
                    break;
                case Log.WARN:
                    Log.w(tag, sub);
                    break;
                case Log.ERROR:
                    Log.e(tag, sub);
                    break;
                case Log.DEBUG:
                    Log.d(tag, sub);
                    break;
                case Log.VERBOSE:
                    Log.v(tag, sub);
                    break;
                // ASSERT and unknown levels are logged at debug.
                default:
                    Log.d(tag, sub);
                    break;
            }
            i = max_str_length;
            max_str_length = max_str_length + 3800;
        }
    }
}
