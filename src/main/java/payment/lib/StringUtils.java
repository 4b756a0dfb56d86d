/*
 * Tests whether a string is null or holds only white space.
 */
package payment.lib;

public class StringUtils {

    /**
     * True for null, the empty string and strings of white space only.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }
}
