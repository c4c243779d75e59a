/*
 * Maps an organization to its related organization in another view type through the platform org
 * relation service, and memoizes the answer in a process-wide map. Callers use only the public
 * cached method, which builds a key and computes the value once per key through the private
 * lookup.
 */
package kd.mpscmm.msplan.mservice.service.reportext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织按组织类型转换：取源组织在目标组织类型下的第一个关联组织，结果按组织与类型缓存
 */
public class OrgConvertHelper {

    private static final Map<String, Long> CACHE = new ConcurrentHashMap<>(16);

    public static Long getCacheConvertOrgId(long orgId, String fromOrgType, String toOrgType) {
        String key = orgId + "_" + fromOrgType + "_" + toOrgType;
        return CACHE.computeIfAbsent(key, k -> getConvertOrgId(orgId, fromOrgType, toOrgType));
    }

    /**
     * 无关联组织时返回0
     */
    private static Long getConvertOrgId(long orgId, String fromOrgType, String toOrgType) {
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(orgId);
        param.setFromViewType(fromOrgType);
        param.setToViewType(toOrgType);
        param.setDirectViewType("toorg");
        Map<String, Object> relationMap = OrgUnitServiceHelper.getOrgRelation(param);
        List<Map<String, Object>> orgList = relationMap == null ? null : (List<Map<String, Object>>) relationMap.get("data");
        // A missing relation map, an empty data list or a first entry without orgId all give 0,
        // and computeIfAbsent caches that 0 like a real id.
        if (orgList == null || orgList.isEmpty() || orgList.get(0).get("orgId") == null) {
            return 0L;
        }
        return ((Number) orgList.get(0).get("orgId")).longValue();
    }
}
