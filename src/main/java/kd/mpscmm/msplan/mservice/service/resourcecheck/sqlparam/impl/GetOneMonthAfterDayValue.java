/*
 * Supplies the date 30 days after the end of today, passed through formatDay, as an SQL parameter
 * value.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.sqlparam.impl;

import kd.mpscmm.msplan.mservice.service.resourcecheck.sqlparam.AbstractSqlParamService;
import kd.mpscmm.msplan.resourcecheck.utils.SqlParamUtils;

/**
*<p>Title: GetOneMonthAfterDayValue.java</p>
*<p>Description: 获得当前日期一月后的时间</p>
*/
public class GetOneMonthAfterDayValue extends AbstractSqlParamService {
    @Override
    public Object getParamValue() {
        // The offset is a fixed 30 days, not a calendar month.
        return formatDay(SqlParamUtils.addDay(SqlParamUtils.getTodayEndDate(), 30));
    }
}
