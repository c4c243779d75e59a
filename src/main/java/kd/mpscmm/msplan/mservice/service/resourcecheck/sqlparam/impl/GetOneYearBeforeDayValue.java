/*
 * Supplies the date 365 days before the start of today, passed through formatDay, as an SQL
 * parameter value.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.sqlparam.impl;

import kd.mpscmm.msplan.mservice.service.resourcecheck.sqlparam.AbstractSqlParamService;
import kd.mpscmm.msplan.resourcecheck.utils.SqlParamUtils;

/**
*<p>Title: GetOneYearBeforeDayValue.java</p>
*<p>Description: 获得当前日期一年前的时间</p>
*/
public class GetOneYearBeforeDayValue extends AbstractSqlParamService {
    @Override
    public Object getParamValue() {
        // The fixed 365-day offset ignores leap years.
        return formatDay(SqlParamUtils.addDay(SqlParamUtils.getTodayBeginDate(), -365));
    }
}
