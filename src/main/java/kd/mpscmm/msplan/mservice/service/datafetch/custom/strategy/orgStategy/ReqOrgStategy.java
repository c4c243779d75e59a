/*
 * Picks an org id from a list of related orgs: the demand org if it appears in the list, else the
 * first related org.
 */
package kd.mpscmm.msplan.mservice.service.datafetch.custom.strategy.orgStategy;

import java.util.HashMap;
import java.util.List;

/**
 * 收货组织有关联组织时：需求组织在关联组织中则取需求组织，否则取第一个关联组织
 */
public class ReqOrgStategy {

    /**
     * Each map's "orgId" value must be a Number or null.
     */
    private List<HashMap<String, Object>> orgList;

    public ReqOrgStategy(List<HashMap<String, Object>> orgList) {
        this.orgList = orgList;
    }

    public Long calStrategyOrgId(long reqOrgId) {
        for (HashMap<String, Object> org : orgList) {
            Object orgId = org.get("orgId");
            // Entries with a null orgId are skipped in the search.
            if (orgId != null && ((Number) orgId).longValue() == reqOrgId) {
                return reqOrgId;
            }
        }
        // The list must not be empty, since get(0) is read; a first entry with null orgId gives 0.
        Object first = orgList.get(0).get("orgId");
        return first == null ? 0L : ((Number) first).longValue();
    }
}
