/*
 * Supplies the date 30 days before the start of today, passed through formatDay, as an SQL
 * parameter value.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.sqlparam.impl;

import kd.mpscmm.msplan.mservice.service.resourcecheck.sqlparam.AbstractSqlParamService;
import kd.mpscmm.msplan.resourcecheck.utils.SqlParamUtils;

/**
*<p>Title: GetOneMonthBeforeDayValue.java</p>
*<p>Description: 获得当前日期一月前的时间</p>
*/
public class GetOneMonthBeforeDayValue extends AbstractSqlParamService {
    @Override
    public Object getParamValue() {
        // Counting back from the start of today keeps the whole earliest day inside the range.
        return formatDay(SqlParamUtils.addDay(SqlParamUtils.getTodayBeginDate(), -30));
    }
}
