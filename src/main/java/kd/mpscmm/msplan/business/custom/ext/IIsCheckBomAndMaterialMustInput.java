package kd.mpscmm.msplan.business.custom.ext;

/**
 * 扩展点：计划订单校验时是否校验BOM、订单物料分录必录
 */
public interface IIsCheckBomAndMaterialMustInput {

    /**
     * @return 是否校验BOM及展BOM时间必录
     */
    boolean isCheckBomMustInput();

    /**
     * @return 是否校验订单物料分录必录
     */
    boolean isCheckMaterialMustInput();
}
