/* Stand-in for the host platform's kd.bos.util.StringUtils: the same helpers as the dataentity one. */
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
