/*
 * Supplies today's date, passed through the inherited formatDay, as the value of an SQL parameter.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.sqlparam.impl;

import java.util.Date;

import kd.mpscmm.msplan.mservice.service.resourcecheck.sqlparam.AbstractSqlParamService;

/**
 *<p>Title: GetCurrentDateValue.java </p>
 *<p>Description: 获得当前日期</p>
 */
public class GetCurrentDateValue extends AbstractSqlParamService {

    @Override
    public Object getParamValue() {
        return formatDay(new Date());
    }
}
