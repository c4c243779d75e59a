/*
 * Validates plan order split data before the operation runs. Each split entry row is checked for a
 * bill number, a positive order quantity, and a start/end date pair in the right order. The rows'
 * quantities are then summed and compared with the original order quantity. Errors are added to
 * the data entity without stopping the loop, so one row can raise several messages.
 */
package kd.mpscmm.msplan.mrp.opplugin.planexecute;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 计划订单拆分校验器：拆分分录的编号、数量、日期，以及拆分数量合计不超过原订单数量
 */
public class PlanOrderSplitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject split = rowDataEntity.getDataEntity();
            DynamicObjectCollection entrys = split.getDynamicObjectCollection("entryentity");
            BigDecimal sumQty = BigDecimal.ZERO;
            // Messages show 1-based row numbers, i + 1.
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                if (StringUtils.isBlank(entry.getString("billno"))) {
                    this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("拆分分录第%s行，单据编号不能为空。",
                            "PlanOrderSplitValidator_0", "mpscmm-msplan-opplugin", new Object[0]), i + 1));
                }
                BigDecimal orderQty = entry.getBigDecimal("orderqty");
                if (orderQty.compareTo(BigDecimal.ZERO) <= 0) {
                    this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("拆分分录第%s行，订单数量必须大于0。",
                            "PlanOrderSplitValidator_1", "mpscmm-msplan-opplugin", new Object[0]), i + 1));
                }
                // Every row's quantity is added to the total, including zero or negative values
                // already reported above.
                sumQty = sumQty.add(orderQty);
                Date startDate = entry.getDate("startdate");
                Date endDate = entry.getDate("enddate");
                // The date order is checked only when both dates are set. Equal dates pass,
                // because only a start strictly after the end fails.
                if (startDate == null || endDate == null) {
                    this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("拆分分录第%s行，请填写计划开始日期和计划完成日期。",
                            "PlanOrderSplitValidator_2", "mpscmm-msplan-opplugin", new Object[0]), i + 1));
                } else if (startDate.after(endDate)) {
                    this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("拆分分录第%s行，计划开始日期不能晚于计划完成日期。",
                            "PlanOrderSplitValidator_3", "mpscmm-msplan-opplugin", new Object[0]), i + 1));
                }
            }
            // Only a total above the original quantity fails. For example, rows of 30 and 50 give
            // 80, which raises the error against an original 70. A total of exactly 70 passes.
            if (sumQty.compareTo(split.getBigDecimal("oldorderqty")) > 0) {
                this.addErrorMessage(rowDataEntity, ResManager.loadKDString("拆分数量合计不能大于原计划订单数量。",
                        "PlanOrderSplitValidator_4", "mpscmm-msplan-opplugin", new Object[0]));
            }
        }
    }
}
