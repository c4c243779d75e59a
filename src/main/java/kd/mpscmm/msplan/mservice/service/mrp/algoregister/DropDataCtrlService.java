/*
 * Supplies the default handling when plan orders are pushed to a downstream document. On success
 * it returns every pushed plan order for the caller to save, it gives "save" as the save operation
 * for any entity, it does nothing on failure, and it maps a change-type value to the field that
 * holds it. The methods share no state, so they can be called in any order.
 */
package kd.mpscmm.msplan.mservice.service.mrp.algoregister;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.common.consts.DataCtrlConst;
import kd.mpscmm.msplan.mservice.mrp.algoregister.api.IDropDataCtrlService;

/**
 * 进行落单操作时，控制不同的单据错误显示逻辑，可自行扩展
 */
public class DropDataCtrlService implements IDropDataCtrlService {

    /**
     * 落单成功数据处理，根据不同的单据进行相应处理，如更新缓存，处理算法的变更类型变更为正常类型等操作，
     * 返回值外层进行保存处理
     *
     * @param planorders       推送下游的计划订单数据
     * @param dropSuccessData  需要处理成功的数据，map：key-计划订单ID，value-下游单据ID
     * @param targetOrderMap   算法输出父件订单列表数据，map：key-计划订单id，value-计划订单数据
     * @param entityNumber     推送的下游单据实体名，如：mpdm_mftorder
     * @return 需要保存的数据
     */
    @Override
    public List<DynamicObject> customHanleData(DynamicObject[] planorders, Map<Object, Object> dropSuccessData,
                                               Map<Object, DynamicObject> targetOrderMap, String entityNumber) {
        // 自定义保存数据
        List<DynamicObject> planOrders = new ArrayList<>(planorders.length);
        // dropSuccessData and targetOrderMap are not read, so every plan order is returned in
        // array order whether or not it was dropped successfully.
        for (DynamicObject planorder : planorders) {
            planOrders.add(planorder);
        }
        return planOrders;
    }

    /**
     * 根据推送的下游单据，返回不同的下游单据的保存操作，如pom_xmftorder，其保存操作为"save"
     *
     * @param entityNumber 推送的下游单据实体名
     * @return 线边集成的动态表单下游单据的保存操作
     */
    @Override
    public String getCustomOperation(String entityNumber) {
        // 线边集成，动态标准的操作不一样，可能就是save
        return "save";
    }

    /**
     * 处理落单失败的单据
     *
     * @param planorders       推送下游的计划订单数据
     * @param errorMap         落单失败的数据，map：key-计划订单(源头订单)ID，value-落单失败错误消息
     * @param entityNumber     推送的下游单据实体名，如：mpdm_mftorder
     */
    @Override
    public void failCustomHanleData(DynamicObject[] planorders, Map<Long, String> errorMap, String entityNumber) {

    }

    public Map<String, String> getChangeType(String changetypeValue, String entityNumber) {
        // 自定义落单类型
        Map<String, String> changeTypeMap = new HashMap<>(2);

        // The entity name selects both the lookup enum and the target field. Any other entity
        // name, including null, gives an empty map.
        if ("mrp_xplanorder".equals(entityNumber)){
            //算法变更类型(源头)
            String algoChangeType = DataCtrlConst.XPlanOrderChangeTypeEnum.getKey(changetypeValue);
            // Plan orders keep the change type in a header field.
            changeTypeMap.put("changetype", algoChangeType);
        } else if ("pom_xmftorder".equals(entityNumber)) {
            String algoChangeType = DataCtrlConst.XMftOrderChangeTypeEnum.getKey(changetypeValue);
            // Here the key is an entry-level path, so the caller writes the value into the rows of
            // treeentryentity.
            changeTypeMap.put("treeentryentity.changetype", algoChangeType);
        }

        return changeTypeMap;
    }
}
