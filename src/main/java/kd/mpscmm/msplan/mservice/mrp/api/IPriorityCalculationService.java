/*
 * Declares two priority calculations over a list of plan-info maps, each call also taking a plan
 * id.
 */
package kd.mpscmm.msplan.mservice.mrp.api;

import java.util.List;
import java.util.Map;

public interface IPriorityCalculationService {

    List<Map<String,Object>> calPlanPriorityModel(Long errorPlanId, List<Map<String, Object>> planInfoList);

    List<Integer> calPlanPriorityWeight(Long errorPlanId, List<Map<String, Object>> planInfoList);
}
