/*
 * Returns the receiving org id unchanged, boxed as a Long.
 */
package kd.mpscmm.msplan.mservice.service.datafetch.custom.strategy.orgStategy;

/**
 * 收货组织无关联组织时：取收货组织本身
 */
public class RecOrgStrategy {

    public Long calStrategyOrgId(long recOrgId) {
        return recOrgId;
    }
}
