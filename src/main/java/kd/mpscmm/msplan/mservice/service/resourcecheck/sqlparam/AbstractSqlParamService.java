/*
 * Base for plugins that supply a value for an @@ parameter in SQL, with a shared date formatter
 * producing text precise to the second.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.sqlparam;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * SQL参数插件基类：插件返回替换SQL中@@参数的值
 */
public abstract class AbstractSqlParamService {

    /**
     * 参数值
     */
    public abstract Object getParamValue();

    /**
     * 日期参数格式化为SQL可直接比较的文本，保留时分秒，如 2024-01-31 23:59:59
     */
    public String formatDay(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
