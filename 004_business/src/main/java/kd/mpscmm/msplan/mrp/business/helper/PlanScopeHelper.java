package kd.mpscmm.msplan.mrp.business.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计划范围工具
 */
public class PlanScopeHelper {

    private PlanScopeHelper() {
    }

    /**
     * 存在启用的计划范围时，计划范围生效
     */
    public static boolean isEnablePlanScope() {
        return QueryServiceHelper.exists("msplan_planscope", new QFilter[] {new QFilter("enable", "=", "1")});
    }
}
