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
     * 异常堆栈文本，记入日志字段
     */
    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw, true));
        return sw.toString();
    }
}
