/*
 * Supplies the first day of the current year, from SqlParamUtils and passed through the inherited
 * formatDay, as an SQL parameter value.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.sqlparam.impl;

import kd.mpscmm.msplan.mservice.service.resourcecheck.sqlparam.AbstractSqlParamService;
import kd.mpscmm.msplan.resourcecheck.utils.SqlParamUtils;

/**
 *<p>Title: GetCurrentYearFirstDayValue.java</p>
 *<p>Description: 获得本年的第一天</p>
 */
public class GetCurrentYearFirstDayValue extends AbstractSqlParamService {

    @Override
    public Object getParamValue() {
        return formatDay(SqlParamUtils.getCurrentYearFirstDay());
    }

}
