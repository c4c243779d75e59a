/*
 * Custom function GetInwareOrgByOrg with one argument: it maps a production org column to an
 * inventory org by handing the argument and the two org type codes to GetOrgConvertMapFunction,
 * which writes the target field.
 */
package kd.mpscmm.msplan.mservice.service.datafetch.custom.strategy;

import kd.bos.algo.MapFunction;
import kd.bos.algo.RowMeta;
import kd.mpscmm.msplan.mservice.service.datafetch.algo.GetOrgConvertMapFunction;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.CustomMethodStruct;

/**
 * GetInwareOrgByOrg(生产组织)：按生产组织取库存组织
 */
public class GetInventoryOrgByProductOrgStrategy implements ICustomMethodStrategy {

    // 生产组织类型
    public static final String PRODUCT_ORG_TYPE = "04";

    // 库存组织类型
    public static final String INVENTORY_ORG_TYPE = "05";

    @Override
    public MapFunction buildAlgoMapFunction(RowMeta rowMeta, String targetField, String[] params) {
        // params must hold at least one entry; only params[0] is used.
        return new GetOrgConvertMapFunction(rowMeta, targetField, params[0], PRODUCT_ORG_TYPE, INVENTORY_ORG_TYPE);
    }

    @Override
    public CustomMethodStruct buildEmptyMethodStruct() {
        // One slot, matching the single params[0] read above.
        return new CustomMethodStruct("GetInwareOrgByOrg", 1);
    }
}
