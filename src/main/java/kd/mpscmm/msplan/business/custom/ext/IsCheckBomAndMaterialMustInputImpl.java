/*
 * Answers true to both questions of IIsCheckBomAndMaterialMustInput, so BOM, BOM expansion time
 * and the order material entry are all checked as required.
 */
package kd.mpscmm.msplan.business.custom.ext;

/**
 * 默认实现：BOM与订单物料分录均需校验
 */
public class IsCheckBomAndMaterialMustInputImpl implements IIsCheckBomAndMaterialMustInput {

    @Override
    public boolean isCheckBomMustInput() {
        return true;
    }

    @Override
    public boolean isCheckMaterialMustInput() {
        return true;
    }
}
