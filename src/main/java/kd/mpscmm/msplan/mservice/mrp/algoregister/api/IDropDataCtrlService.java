package kd.mpscmm.msplan.mservice.mrp.algoregister.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Custom handling of plan orders when they are dropped to a target entity.
 */
public interface IDropDataCtrlService {

    /**
     * Returns the plan orders to save after a successful drop.
     */
    List<DynamicObject> customHanleData(DynamicObject[] planorders, Map<Object, Object> dropSuccessData,
            Map<Object, DynamicObject> targetOrderMap, String entityNumber);

    /**
     * Returns the save operation key of the target entity.
     */
    String getCustomOperation(String entityNumber);

    /**
     * Counterpart of customHanleData for a failed drop. errorMap maps a Long key to its error
     * text.
     */
    void failCustomHanleData(DynamicObject[] planorders, Map<Long, String> errorMap, String entityNumber);
}
