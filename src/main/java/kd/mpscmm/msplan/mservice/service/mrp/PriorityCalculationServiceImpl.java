/*
 * Thin service that hands the priority model id and parameter list unchanged to
 * PriorityCalculationHelper, returning either the model results as maps or a list of weights
 * exactly as the helper produces them.
 */
package kd.mpscmm.msplan.mservice.service.mrp;

import java.util.List;
import java.util.Map;

import kd.mpscmm.msplan.business.helper.PriorityCalculationHelper;
import kd.mpscmm.msplan.mservice.mrp.api.IPriorityCalculationService;

/**
 * @Description 计划优先级模型服务
 *
 */
public class PriorityCalculationServiceImpl implements IPriorityCalculationService {

    @Override
    public List<Map<String, Object>> calPlanPriorityModel(Long prioritymodelId, List<Map<String, Object>> parameterList) {
        //调用计划优先级模型服务
        return PriorityCalculationHelper.calPlanPriorityModel(prioritymodelId, parameterList);
    }

    @Override
    public List<Integer> calPlanPriorityWeight(Long prioritymodelId, List<Map<String, Object>> parameterList) {
        //调用计划优先级模型服务
        return PriorityCalculationHelper.calPlanPriorityWeight(prioritymodelId, parameterList);
    }
}
