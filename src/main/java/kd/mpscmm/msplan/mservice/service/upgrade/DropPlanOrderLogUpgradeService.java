/*
 * Upgrade step that back-fills the drop log table from the plan order table. Every plan order id
 * referenced by the log is collected into batches of up to 1000 distinct ids. Each batch reads
 * those plan orders and copies their organization, material, unit, quantity, type, configuration,
 * tracking and operation fields onto every log row with the matching plan order id. Any exception
 * ends the run and is reported as a failed upgrade result rather than thrown.
 */
package kd.mpscmm.msplan.mservice.service.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class DropPlanOrderLogUpgradeService implements IUpgradeService {

    private static final String ALGO_KEY = DropPlanOrderLogUpgradeService.class.getName();
    private static final DBRoute DB_ROUTE = DBRoute.of("scm");
    /**
     * Cap on distinct plan order ids per IN query and per update batch.
     */
    private static final int BATCH_NUM = 1000;

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            this.upgrade();
            result.setSuccess(true);
            result.setLog("dropPlanOrderLog upgrade success");
        } catch (Exception e) {
            result.setSuccess(false);
            // The exception message becomes the result's error info, and the failure is not
            // rethrown to the caller.
            result.setErrorInfo(e.getMessage());
            result.setLog("dropPlanOrderLog upgrade failed");
        }
        return result;
    }

    private void upgrade() {
        String queryDropLog = "select fid, fplanorderid from t_mrp_dropplanorderlog;";
        DataSet dropLogDataSet = DB.queryDataSet(ALGO_KEY, DB_ROUTE, queryDropLog);
        // A set, so log rows sharing a plan order id count once toward the batch and that id is
        // updated once.
        Set<Long> planOrderIdSet = new HashSet<>(BATCH_NUM);
        for (Row row : dropLogDataSet) {
            Long planOrderId = row.getLong("fplanorderid");
            planOrderIdSet.add(planOrderId);
            // At 1000 distinct ids the batch is flushed and the set cleared for reuse. For
            // example, 2500 distinct ids give batches of 1000, 1000 and 500, the last one handled
            // by the check after the loop.
            if (planOrderIdSet.size() >= BATCH_NUM) {
                this.handleBatch(planOrderIdSet);
                planOrderIdSet.clear();
            }
        }
        if (!planOrderIdSet.isEmpty()) {
            this.handleBatch(planOrderIdSet);
        }
    }

    private void handleBatch(Set<Long> planOrderIdSet) {
        // An empty log table leaves the set empty, so nothing is queried or updated.
        if (planOrderIdSet == null || planOrderIdSet.isEmpty()) {
            return;
        }
        SqlBuilder queryPlanOrder = new SqlBuilder();
        queryPlanOrder.append("select fid, forgid, fproorpurorg, fmaterial, funit, forderqty, fbilltypeid, fordertype, fconfiguredcode, ftracknumber, fplanoperatenum from t_mrp_planorder where ", new Object[0]);
        // Adds the IN condition on fid for this batch's ids.
        queryPlanOrder.appendIn("fid", planOrderIdSet.toArray());
        DataSet planOrderDataSet = DB.queryDataSet(ALGO_KEY, DB_ROUTE, queryPlanOrder);
        List<Object[]> updateParamList = new ArrayList<>(BATCH_NUM);
        for (Row row : planOrderDataSet) {
            // Eleven parameters in the order of the update's placeholders: the ten SET columns,
            // then the plan order id for the WHERE clause.
            Object[] param = new Object[11];
            Long orgId = row.getLong("forgid");
            // Null columns are written as 0 for ids, zero for quantity and an empty string for
            // text, so this update never writes nulls into those log columns.
            orgId = orgId == null ? 0L : orgId;
            param[0] = orgId;
            Long proOrPurOrgId = row.getLong("fproorpurorg");
            proOrPurOrgId = proOrPurOrgId == null ? 0L : proOrPurOrgId;
            param[1] = proOrPurOrgId;
            Long materialId = row.getLong("fmaterial");
            materialId = materialId == null ? 0L : materialId;
            param[2] = materialId;
            Long unitId = row.getLong("funit");
            unitId = unitId == null ? 0L : unitId;
            param[3] = unitId;
            BigDecimal orderQty = row.getBigDecimal("forderqty");
            orderQty = orderQty == null ? BigDecimal.ZERO : orderQty;
            param[4] = orderQty;
            Long billTypeId = row.getLong("fbilltypeid");
            billTypeId = billTypeId == null ? 0L : billTypeId;
            param[5] = billTypeId;
            String orderType = row.getString("fordertype");
            orderType = orderType == null ? "" : orderType;
            param[6] = orderType;
            Long configuredCodeId = row.getLong("fconfiguredcode");
            configuredCodeId = configuredCodeId == null ? 0L : configuredCodeId;
            param[7] = configuredCodeId;
            Long trackNumberId = row.getLong("ftracknumber");
            trackNumberId = trackNumberId == null ? 0L : trackNumberId;
            param[8] = trackNumberId;
            String planOperateNum = row.getString("fplanoperatenum");
            planOperateNum = planOperateNum == null ? "" : planOperateNum;
            param[9] = planOperateNum;
            // Not defaulted, because it comes from fid, which matched the IN list and keys the
            // update.
            Long planOrderId = row.getLong("fid");
            param[10] = planOrderId;
            updateParamList.add(param);
        }
        // Closed once all rows have been copied into parameter arrays.
        planOrderDataSet.close();
        // Ids with no matching plan order produce no parameters, so their log rows stay unchanged;
        // a batch with none skips the update entirely.
        if (!updateParamList.isEmpty()) {
            // The plan order's fbilltypeid and ftracknumber are written to the log's fbilltype and
            // ftracknumberid columns.
            String updateDropLog = "update t_mrp_dropplanorderlog set forgid = ?, fproorpurorg = ?, fmaterial = ?, funit = ?, forderqty = ?, fbilltype = ?, fordertype = ?, fconfiguredcode = ?, ftracknumberid = ?, fplanoperatenum = ? where fplanorderid = ?;";
            DB.executeBatch(DB_ROUTE, updateDropLog, updateParamList);
        }
    }

}
