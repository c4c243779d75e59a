/*
 * Stand-in for the host platform's OrgUnitServiceHelper, over org data: bos_org_structure (an org's
 * parent in a view) and bos_org_biz (business relations between orgs of two view types).
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    private static Map<Long, Long> parents(String viewType) {
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org, parent",
                new QFilter[] {new QFilter("view", "=", viewType)})) {
            parents.put(row.getLong("org"), row.getLong("parent"));
        }
        return parents;
    }

    /** The org's superiors in the view, nearest first. */
    public static List<Long> getAllSuperiorOrgs(String viewType, long orgId) {
        Map<Long, Long> parents = parents(viewType);
        List<Long> result = new ArrayList<>();
        Long p = parents.get(orgId);
        while (p != null && p != 0L && !result.contains(p)) {
            result.add(p);
            p = parents.get(p);
        }
        return result;
    }

    /** All orgs below the given ones in the view, the given ones too when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        Map<Long, Long> parents = parents(viewType);
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (Map.Entry<Long, Long> e : parents.entrySet()) {
                if (level.contains(e.getValue()) && result.add(e.getKey())) {
                    next.add(e.getKey());
                }
            }
            level = next;
        }
        return new ArrayList<>(result);
    }

    /** Related orgs: {"success": true, "data": [{"orgId": id}]}; "toorg" goes from org to toorg. */
    public static Map<String, Object> getOrgRelation(OrgRelationParam param) {
        boolean to = !"fromorg".equalsIgnoreCase(param.getDirectViewType());
        QFilter filter = new QFilter("fromviewtype", "=", param.getFromViewType())
                .and("toviewtype", "=", param.getToViewType()).and(to ? "org" : "toorg", "=", param.getOrgId());
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_biz", "org, toorg", new QFilter[] {filter})) {
            Map<String, Object> item = new HashMap<>();
            item.put("orgId", row.getLong(to ? "toorg" : "org"));
            data.add(item);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("data", data);
        return result;
    }
}
