/*
 * Supplies the date 90 days after the end of today, passed through formatDay, as an SQL parameter
 * value.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.sqlparam.impl;

import kd.mpscmm.msplan.mservice.service.resourcecheck.sqlparam.AbstractSqlParamService;
import kd.mpscmm.msplan.resourcecheck.utils.SqlParamUtils;

/**
*<p>Title: GetThreeMonthAfterDayValue.java</p>
*<p>Description: 获得当前日期三月后的时间</p>
*/
public class GetThreeMonthAfterDayValue extends AbstractSqlParamService {
    @Override
    public Object getParamValue() {
        return formatDay(SqlParamUtils.addDay(SqlParamUtils.getTodayEndDate(), 90));
    }
}
