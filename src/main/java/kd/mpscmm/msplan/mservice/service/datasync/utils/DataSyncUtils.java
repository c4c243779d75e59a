/*
 * Turns a throwable's stack trace into text.
 */
package kd.mpscmm.msplan.mservice.service.datasync.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 数据同步工具
 */
public class DataSyncUtils {

    private DataSyncUtils() {
    }

    /**
     * 异常堆栈文本
     *
     * @param e
     * @return stack trace
     */
    public static String getStackTrace(Throwable e) {
        // Null input gives null rather than empty text.
        if (e == null) {
            return null;
        }
        StringWriter writer = new StringWriter();
        // Closing the writer before reading the buffer ensures the whole trace has been written.
        try (PrintWriter out = new PrintWriter(writer)) {
            e.printStackTrace(out);
        }
        return writer.toString();
    }
}
