package kd.mpscmm.msplan.mservice.resourcecheck;

import java.util.Set;

/**
 * Contract for preparing the result bills of resource checks.
 */
public interface IResourceCheckBuildResultService {

    /**
     * Returns the tag id shared by the result bills created for the given business ids and checks.
     */
    Long buildResultData(Set<Long> bizIds, Set<Long> resourceCheckIds);
}
