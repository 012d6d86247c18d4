/*
 * Tells whether a string has at least one character, treating null as empty.
 */
package app.core.util;

public class StringUtil {
    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }
}
