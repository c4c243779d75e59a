/*
 * Supplies the date 90 days before the start of today, passed through formatDay, as an SQL
 * parameter value.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.sqlparam.impl;

import kd.mpscmm.msplan.mservice.service.resourcecheck.sqlparam.AbstractSqlParamService;
import kd.mpscmm.msplan.resourcecheck.utils.SqlParamUtils;

/**
*<p>Title: GetThreeMonthBeforeDayValue.java</p>
*<p>Description: 获得当前日期三月前的时间</p>
*/
public class GetThreeMonthBeforeDayValue extends AbstractSqlParamService {
    @Override
    public Object getParamValue() {
        return formatDay(SqlParamUtils.addDay(SqlParamUtils.getTodayBeginDate(), -90));
    }
}
