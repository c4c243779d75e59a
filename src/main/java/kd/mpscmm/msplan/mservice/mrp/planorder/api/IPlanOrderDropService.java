package kd.mpscmm.msplan.mservice.mrp.planorder.api;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;

/**
 * Contract for dropping plan orders to target orders and for cancelling a drop.
 */
public interface IPlanOrderDropService {

    /**
     * Cancels the drop for the given target orders of entityNumber.
     */
    void canelDropPlanOrder(List<Long> targetOrderIds, String entityNumber);

    /**
     * Overload without a fixed conversion rule. planOrderIdQty maps a Long key to a quantity.
     */
    Map<String, Object> dropPlanOrder(List<Long> orderIds, String entityNumber, DynamicObject dropConfigure,
            Map<Long, BigDecimal> planOrderIdQty);

    /**
     * A non-null loadRule is used as the conversion rule for every order type.
     */
    Map<String, Object> dropPlanOrder(List<Long> orderIds, String entityNumber, DynamicObject dropConfigure,
            Map<Long, BigDecimal> planOrderIdQty, ConvertRuleElement loadRule);
}
