/*
 * Supplies the last day of the current month, from SqlParamUtils and passed through the inherited
 * formatDay, as an SQL parameter value.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.sqlparam.impl;

import kd.mpscmm.msplan.mservice.service.resourcecheck.sqlparam.AbstractSqlParamService;
import kd.mpscmm.msplan.resourcecheck.utils.SqlParamUtils;

/**
 * <p>
 * Title: GetCurrentMonthLastDayValue.java
 * </p>
 * <p>
 * Description: 获得当前月的最后一天
 * </p>
 */
public class GetCurrentMonthLastDayValue extends AbstractSqlParamService {

    @Override
    public Object getParamValue() {
        return formatDay(SqlParamUtils.getCurrentMonthLastDay());
    }
}
