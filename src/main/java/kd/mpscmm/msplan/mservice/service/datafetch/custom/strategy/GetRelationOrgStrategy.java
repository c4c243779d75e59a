/*
 * Custom function GetRelationOrg with three positional arguments, passed in order (owner,
 * receiving org, demand org) to GetRelationOrgMapFunction.
 */
package kd.mpscmm.msplan.mservice.service.datafetch.custom.strategy;

import kd.bos.algo.MapFunction;
import kd.bos.algo.RowMeta;
import kd.mpscmm.msplan.mservice.service.datafetch.algo.GetRelationOrgMapFunction;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.CustomMethodStruct;

/**
 * GetRelationOrg(货主, 收货组织, 需求组织)：取关联组织
 */
public class GetRelationOrgStrategy implements ICustomMethodStrategy {

    @Override
    public MapFunction buildAlgoMapFunction(RowMeta rowMeta, String targetField, String[] params) {
        // params must have at least three entries, in the order the empty struct defines.
        return new GetRelationOrgMapFunction(rowMeta, targetField, params[0], params[1], params[2]);
    }

    @Override
    public CustomMethodStruct buildEmptyMethodStruct() {
        return new CustomMethodStruct("GetRelationOrg", 3);
    }
}
