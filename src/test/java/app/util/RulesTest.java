/*
 * Checks three helpers under Robolectric: the request signature built from sorted parameter values
 * and a time bucket, the comparison of dotted version strings, and the log filter that drops low
 * levels and splits long messages into pieces.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import cn.quariza.enterprise.VersionChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;

/** The signature, the version comparison and the log filter and chunks. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void md5AndSignOverSortedValuesInATimeBucket() {
        // Lowercase hex digests of two fixed inputs, which pin the output format of md5.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", SignUtil.md5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", SignUtil.md5(""));
        HashMap<String, String> params = new HashMap<>();
        params.put("b", "2");
        params.put("a", "1");
        // The same bucket that sign() uses: whole seconds divided by 128600, so the expected value
        // changes only when that quotient does.
        long bucket = System.currentTimeMillis() / 1000 / 128600;
        // Values go in key order, a before b, between two copies of the bucket, and only the first
        // 20 hex characters are kept; with bucket 13000 the hashed text is "130001213000".
        assertEquals(SignUtil.md5(bucket + "12" + bucket).substring(0, 20), SignUtil.sign(params));
        // Null parameters give just the bucket twice.
        assertEquals(SignUtil.md5("" + bucket + bucket).substring(0, 20), SignUtil.sign(null));
    }

    @Test
    public void versionIsNewerOnlyByItsFirstThreeNumbers() {
        // isVersionNewer works without the callback, so null is passed.
        VersionChecker checker = new VersionChecker(null);
        assertTrue(checker.isVersionNewer("2.9.7", "2.9.6"));
        // Parts compare as numbers, so 10 beats 9 and "3" alone beats 2.9.6, while 2.9 against
        // 2.9.6 is not newer.
        assertTrue(checker.isVersionNewer("2.10", "2.9.6"));
        assertTrue(checker.isVersionNewer("3", "2.9.6"));
        assertFalse(checker.isVersionNewer("2.9.6", "2.9.6"));
        assertFalse(checker.isVersionNewer("2.9", "2.9.6"));
        assertFalse(checker.isVersionNewer("2.9.6.1", "2.9.6"));
        assertFalse(checker.isVersionNewer("3.0.0-beta", "2.9.6"));
        assertFalse(checker.isVersionNewer("", "2.9.6"));
        assertFalse(checker.isVersionNewer(null, "2.9.6"));
    }

    @Test
    public void logDropsLevelsUpToWarnAndSplitsLongMessages() {
        // Debug output and WARN are dropped; only levels above WARN reach the log.
        LogUtil.debug("hidden");
        LogUtil.log("T", Log.WARN, "hidden");
        // An empty message is logged as the text "msg is null".
        LogUtil.log("T", Log.ERROR, "");
        StringBuilder message = new StringBuilder();
        // 8000 characters split at every 3800: pieces 0 to 3800 and 3800 to 7600, then a last
        // piece of 400, all under the caller's tag and level.
        for (int i = 0; i < 8000; i++) {
            message.append((char) ('a' + i % 26));
        }
        LogUtil.log("T", Log.ERROR, message.toString());

        // Nothing at all went to the LhLog tag, so the debug call wrote nothing.
        assertTrue(ShadowLog.getLogsForTag("LhLog").isEmpty());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("T");
        assertEquals(4, logs.size());
        assertEquals("msg is null", logs.get(0).msg);
        assertEquals(message.substring(0, 3800), logs.get(1).msg);
        assertEquals(message.substring(3800, 7600), logs.get(2).msg);
        assertEquals(message.substring(7600), logs.get(3).msg);
        assertEquals(Log.ERROR, logs.get(3).type);
    }
}
