/*
 * Runs a check defined as SQL: the configured statement is formatted by SqlParamHelper and run on
 * the database route named in the check. The first column of each returned row is taken as the ID
 * of a failing record. exec collects those IDs, optionally keeps only those inside the inherited
 * data range, caps them by the inherited error limit, and hands them to addToResultTable.
 * validData only runs the statement to see whether it works. An exception in either path becomes
 * an error result that holds the stack trace and the formatted SQL.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.exec;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.msplan.mservice.service.resourcecheck.SqlParamHelper;

/**
 * 运行 sql方式的校验项
 *
 */
public class SqlResourceCheckExecService extends AbstractResourceCheckExecService {

    public SqlResourceCheckExecService() {
    }

    @Override
    public Map<String,Object> exec(DynamicObject resourceCheckObj,DynamicObject resultTableDataObj) throws KDException {
        StringBuilder errorMsg = new StringBuilder();
        // The map from the parent is returned on success, so whatever it already holds is kept.
        Map<String,Object> resultMap = super.exec(resourceCheckObj,resultTableDataObj);
        String dbRoute = resourceCheckObj.getString("sqlexecdb");
        String txtSql = resourceCheckObj.getString("txtsql_tag");
        String formatSql = SqlParamHelper.formatParamSql(txtSql);
        Set<Long> idSet = getDataRangeIdSet();
        // An empty range set means no range filter, so every returned ID is accepted.
        boolean hasRangeData = !idSet.isEmpty();
        Set<Object> queryIdSet = new HashSet<>(64);
        // 第一列数据作为错误数据ID列，只兼容第一列。即使后续再增加不符合要求的列也排除不了。如何避免？
        try (DataSet ds = DB.queryDataSet(SqlResourceCheckExecService.class.getName() + "_checkSqlData",new DBRoute(dbRoute),formatSql)) {
            int i = 0;
            int maxSize = getErrorLimitCount();
            for (Row arow : ds) {
                // The first column must hold a Long; any other type throws ClassCastException,
                // which the catch below turns into an error result.
                Long id = (Long) arow.get(0);
                if (hasRangeData && !idSet.contains(id)) {
                    continue;
                }
                queryIdSet.add(id);// 如果满足条件的id已达到上限则结束
                // The counter counts every row that passes the range filter, so duplicate IDs
                // still use up the limit even though the set stores them once.
                if (++i > maxSize) {
                    break;
                }
            }
            addToResultTable(queryIdSet);
            return resultMap;
        } catch (Exception ex) {
            // The error path returns a fresh error result instead of resultMap, and
            // addToResultTable is not reached.
            String ext = ExceptionUtils.getExceptionStackTraceMessage(ex);
            errorMsg.append(
                    String.format(ResManager.loadKDString("SQL执行时发生错误：%1$s \r\n SQL语句如下：%2$s",
                            "SqlResourceCheckExecService_01", "mpscmm-msplan-mservice", new Object[0]), ext,formatSql));
            return buildErrrorResult(errorMsg.toString());
        }
    }

    @Override
    public Map<String, Object> validData(DynamicObject resourceCheckObj) throws KDException {
        StringBuilder errorMsg = new StringBuilder();
        Map<String,Object> resultMap = super.validData(resourceCheckObj);
        String dbRoute = resourceCheckObj.getString("sqlexecdb");
        String txtSql = resourceCheckObj.getString("txtsql_tag");
        String formatSql = SqlParamHelper.formatParamSql(txtSql);
        // 第一列数据作为错误数据ID列，只兼容第一列。即使后续再增加不符合要求的列也排除不了。如何避免？
        try (DataSet ds = DB.queryDataSet(SqlResourceCheckExecService.class.getName() + "_checkSqlData",new DBRoute(dbRoute),formatSql).limit(0, 1)) {
        } catch (Exception ex) {
            String ext = ExceptionUtils.getExceptionStackTraceMessage(ex);
            errorMsg.append(
                    String.format(ResManager.loadKDString("SQL执行时发生错误：%1$s \r\n SQL语句如下：%2$s",
                            "SqlResourceCheckExecService_01", "mpscmm-msplan-mservice", new Object[0]), ext,formatSql));
            return buildErrrorResult(errorMsg.toString());
        }
        return resultMap;
    }
}
