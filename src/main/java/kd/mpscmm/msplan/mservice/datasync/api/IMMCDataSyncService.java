/*
 * Declares the data-version sync operations: querying versioned data, adding, stopping and
 * switching versions, checking sync status, and clearing history data.
 */
package kd.mpscmm.msplan.mservice.datasync.api;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Contract for data-version sync. Each call returns a map with "ok"; on failure "ec" and "em".
 */
public interface IMMCDataSyncService {

    /**
     * This overload adds an orderBys argument to the filtered query on metaKey within the version.
     */
    Map<String, Object> executeDataQuery(Long versionId, String metaKey, String selectFields, QFilter[] filters,
            String orderBys);

    Map<String, Object> executeDataQuery(Long versionId, String metaKey, String selectFields, QFilter[] filters);

    Map<String, Object> executeDataQueryWithHisVersion(Long versionId, Long hisEntryId, String metaKey,
            String selectFields, QFilter[] filters, String orderBys);

    Map<String, Object> addDataVersion(Long versionId);

    Map<String, Object> stopDataVersion(Long versionId);

    /**
     * Overload of stopDataVersion that also takes a history entry id.
     */
    Map<String, Object> stopDataVersion(Long versionId, Long hisEntryID);

    Map<String, Object> activeMinorDataVersion(Long versionId, int minorVersion);

    Map<String, Object> removeMinorDataVersion(Long versionId, int minorVersion);

    Map<String, Object> queryDataSyncActionStatus(Long versionId);

    Map<String, Object> queryLatestSnapTableName(Long versionId, String dbRouteKey, String tableName);

    Map<String, Object> clearDatas(Long hisEntryId);

    /**
     * Batch counterpart of clearDatas over several history entry ids, with start and finish times
     * passed as Long values.
     */
    Map<String, Object> batchClearDatas(Long[] hisEntryIds, Long startTime, Long finishTime);
}
