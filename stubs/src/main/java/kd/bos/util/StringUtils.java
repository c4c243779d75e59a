/* Stand-in for the host platform's kd.bos.util.StringUtils. */
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
    public static boolean containsIgnoreCase(String s, String part) {
        return s != null && part != null && s.toLowerCase().contains(part.toLowerCase());
    }
}
