/*
 * Custom function GetPurChaseOrgByOrg with one argument: same conversion as the inventory
 * strategy, reusing its production org type code but targeting the purchase org type.
 */
package kd.mpscmm.msplan.mservice.service.datafetch.custom.strategy;

import kd.bos.algo.MapFunction;
import kd.bos.algo.RowMeta;
import kd.mpscmm.msplan.mservice.service.datafetch.algo.GetOrgConvertMapFunction;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.CustomMethodStruct;

/**
 * GetPurChaseOrgByOrg(生产组织)：按生产组织取采购组织
 */
public class GetPurchaseOrgByProductOrgStrategy implements ICustomMethodStrategy {

    // 采购组织类型
    public static final String PURCHASE_ORG_TYPE = "02";

    @Override
    public MapFunction buildAlgoMapFunction(RowMeta rowMeta, String targetField, String[] params) {
        // Only params[0] is read; the source type comes from the inventory strategy's constant.
        return new GetOrgConvertMapFunction(rowMeta, targetField, params[0],
                GetInventoryOrgByProductOrgStrategy.PRODUCT_ORG_TYPE, PURCHASE_ORG_TYPE);
    }

    @Override
    public CustomMethodStruct buildEmptyMethodStruct() {
        return new CustomMethodStruct("GetPurChaseOrgByOrg", 1);
    }
}
