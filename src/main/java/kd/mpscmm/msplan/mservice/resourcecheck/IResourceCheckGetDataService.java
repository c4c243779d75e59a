package kd.mpscmm.msplan.mservice.resourcecheck;

import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDException;

/**
 * Plug-in contract for Java resource checks: returns the business ids that fail the check.
 */
public interface IResourceCheckGetDataService {

    /**
     * Failing business id mapped to the other info shown with it.
     */
    Map<Object, Object> getBizQueryBizIdMap(Map<String, Object> paramMap) throws KDException;

    /**
     * Like getBizQueryBizIdMap, but returns only the failing ids without the extra info.
     */
    Set<Object> getBizQueryBizIdSet(Map<String, Object> paramMap) throws KDException;
}
