/*
 * Splits a plan order into several new plan orders and shrinks the original to the quantity that
 * is left. It runs as an operation plugin: a validator is registered first, then each submitted
 * split bill is handled on its own inside the operation transaction. For each bill, the original
 * order is loaded and one new order is built per split entry by copying every field of the
 * original. Quantities and requirement dates are recalculated, then the new orders are saved and
 * the original is updated. A source-to-result relation row is written for each new order, and the
 * split records are sent to a net-change service on a background thread.
 */
package kd.mpscmm.msplan.mrp.opplugin.planexecute;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.common.enums.MaterialAttrEnum;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;

/**
 * Runs on split bills whose fields include oldbillid, oldorderqty, sumqty and an entryentity
 * collection that holds one row per new order.
 */
public class PlanOrderSplitOp extends AbstractOperationServicePlugIn {
    private static final String ENTRY_ENTITY = "entryentity";

    private static Log logger = LogFactory.getLog(PlanOrderSplitOp.class);

    /**
     * 添加校验类
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator runs before beginOperationTransaction, so bills it rejects never reach
        // doBizOp.
        e.addValidator(new PlanOrderSplitValidator());
    }

    /**
     * 业务处理
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 处理成功的数据
        List<DynamicObject> successObjs = new ArrayList<>();

        // Each bill is handled alone, so a KDBizException from one bill is recorded and does not
        // stop the others. Other exception types are not caught here and propagate out of the
        // operation.
        for (DynamicObject obj : e.getDataEntities()) {
            try {

                doBizOp(obj);
                successObjs.add(obj);

            } catch (KDBizException exp) {
                // The failure is reported against this bill's primary key through the plugin's
                // operationResult.
                operationResult.addErrorInfo(buildErrMessage(obj, exp));
            }
        }

        // Only bills that were fully processed stay in the operation's data entities. Failed bills
        // are therefore left out of later stages of the operation.
        e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
    }


    /**
     * The steps must run in this order: check the original, save the new orders, update the
     * original, then write the relations. Any KDBizException thrown before the save leaves nothing
     * written.
     */
    private void doBizOp(DynamicObject obj) {

        // The entity can be set through an operate option, so the same code can serve a plan-order
        // entity other than the default.
        String entityNumber = getEntityNumber();

        String oldbillid = obj.getString("oldbillid");
        if (StringUtils.isBlank(oldbillid)) {
            throw new KDBizException(new ErrorCode(ResManager.loadKDString("\u8ba1\u5212\u8ba2\u5355\u62c6\u5206", "PlanOrderSplitOp_0", "mpscmm-msplan-opplugin",
                    new Object[0]),
                    ResManager.loadKDString("\u6570\u636e\u5f02\u5e38\uff0c\u539f\u8ba1\u5212\u8ba2\u5355\u53ef\u80fd\u5df2\u88ab\u5220\u9664\u3002", "PlanOrderSplitOp_1", "mpscmm-msplan-opplugin",
                            new Object[0])));
        }
        // 原计划订单
        DynamicObject planOrder = BusinessDataServiceHelper.loadSingle(oldbillid, entityNumber);

        // A blank id and an id that no longer loads both raise the same localized error.
        if (planOrder == null) {
            throw new KDBizException(new ErrorCode(ResManager.loadKDString("\u8ba1\u5212\u8ba2\u5355\u62c6\u5206", "PlanOrderSplitOp_0", "mpscmm-msplan-opplugin",
                    new Object[0]),
                    ResManager.loadKDString("\u6570\u636e\u5f02\u5e38\uff0c\u539f\u8ba1\u5212\u8ba2\u5355\u53ef\u80fd\u5df2\u88ab\u5220\u9664\u3002", "PlanOrderSplitOp_1", "mpscmm-msplan-opplugin",
                            new Object[0])));
        }

        DynamicObjectCollection entrys = obj.getDynamicObjectCollection(ENTRY_ENTITY);
        if (entrys == null || entrys.isEmpty()) {
            throw new KDBizException(new ErrorCode(ResManager.loadKDString("\u8ba1\u5212\u8ba2\u5355\u62c6\u5206", "PlanOrderSplitOp_0", "mpscmm-msplan-opplugin",
                    new Object[0]), ResManager.loadKDString("\u8bf7\u586b\u5199\u62c6\u5206\u5206\u5f55\u3002", "PlanOrderSplitOp_2", "mpscmm-msplan-opplugin",
                    new Object[0])));
        }

        // Material planning data is looked up with the original order's material and supply
        // organisation, using 0 when there is no organisation. The fields it returns include the
        // material attribute and lead-time settings needed for date recalculation.
        DynamicObject material = planOrder.getDynamicObject("material");
        //物料信息参数默认供应组织使用原计划订单的供应组织
        DynamicObject supplyOrg = planOrder.getDynamicObject("proorpurorg");
        // 获取物料计划信息，为了得到提前期以计算需求日期
        DynamicObject entryMaterialPlan = PlanOrderHelper.getMaterialInfo(material.getLong("id"),
                supplyOrg == null ? 0L : supplyOrg.getLong("id"), "mpdm_materialplan",
                "id,createorg,leadtimetype,materialattr,fixedleadtime,changeleadtime,changebatch,preprocessingtime,postprocessingtime",
                null);
        if (entryMaterialPlan == null) {
            throw new KDBizException(new ErrorCode(ResManager.loadKDString("\u8ba1\u5212\u8ba2\u5355\u62c6\u5206", "PlanOrderSplitOp_0", "mpscmm-msplan-opplugin",
                    new Object[0]), String.format(ResManager
                    .loadKDString("\u7269\u6599%s\u4e0d\u5b58\u5728\u5df2\u5ba1\u6838\u3001\u53ef\u7528\u7684\u7269\u6599\u8ba1\u5212\u4fe1\u606f\u3002", "PlanOrderSplitOp_3", "mpscmm-msplan-opplugin", new Object[0]),
                    material.getString("number"))));
        }
        // The material attribute comes from material planning data, not from the order. It decides
        // later whether start dates are moved to a work day.
        String materialattr = entryMaterialPlan.getString("materialattr");

        BigDecimal oldOrderQty = obj.getBigDecimal("oldorderqty");

        List<Long> orderIds = new ArrayList<>();

        // 新计划订单
        long[] ids = DB.genLongIds(planOrder.getDataEntityType().getAlias(), entrys.size());
        List<DynamicObject> newOrders = new ArrayList<>(entrys.size());
        // k： planorderid, v : 需求下标
        Map<Object, Integer> newOrderIdMap = Maps.newHashMapWithExpectedSize(entrys.size());

        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            DynamicObject newOrder = BusinessDataServiceHelper.newDynamicObject(entityNumber);
            // 直接复制原计划订单字段
            copy(planOrder, newOrder);

            // 拆分分录id不为空时沿用该id，否则使用新生成的id
            if (StringUtils.isNotBlank(entry.get("id"))) {
                newOrder.set("id", entry.get("id"));
                orderIds.add(Long.valueOf(entry.getString("id")));
            } else {
                newOrder.set("id", ids[i]);
                orderIds.add(ids[i]);
            }

            BigDecimal newOrderQty = entry.getBigDecimal("orderqty");
            String orderType = entry.getString("ordertype");
            newOrder.set("billno", entry.get("billno"));
            newOrder.set("ordertype", orderType);
            newOrder.set("orderqty", newOrderQty);
            newOrder.set("enddate", entry.get("enddate"));
            newOrder.set("startdate", entry.get("startdate"));
            // 计算成品数量
            BigDecimal yieldRate = newOrder.getBigDecimal("yield");
            BigDecimal endproqty = entry.getBigDecimal("orderqty").multiply(yieldRate);
            newOrder.set("endproqty", endproqty);
            // Each new order starts in bill status A, whatever status the original had.
            newOrder.set("billstatus", "A");
            // The entry's order type is compared with the purchased-part value. When they match,
            // the copied component entries and cop entries keep the original's quantities and
            // dates.
            if (!MaterialAttrEnum.PURCHASEDPART.getValue().equals(orderType)) {
                recalCulation(newOrder, materialattr, planOrder, supplyOrg, newOrderQty, oldOrderQty);
            }
            newOrders.add(newOrder);
            newOrderIdMap.put(String.valueOf(newOrder.get("id")), i);
        }

        // All new orders are saved in one call, so a single failing order makes the whole bill
        // fail. The error is raised before the original order is changed.
        OperationResult result =
                SaveServiceHelper.saveOperate(entityNumber, newOrders.toArray(new DynamicObject[0]),
                        OperateOption.create());
        // 计划订单异常，或者校验失败
        if (!result.isSuccess()) {

            StringBuilder error = new StringBuilder();
            // Each error is turned into a one-based split row number. For example, a failure on
            // the order built from the third entry is reported as row 3.
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                Object pkValue = info.getPkValue();
                if (pkValue == null) {
                    continue;
                }
                Integer i = newOrderIdMap.get(pkValue.toString());
                error.append(String.format(
                        ResManager.loadKDString("\u8ba1\u5212\u62c6\u5206\u7b2c%1$s\u6761\u6570\u636e\uff0c%2$s\n\r", "PlanOrderSplitOp_4", "mpscmm-msplan-opplugin",
                                new Object[0]),
                        i + 1, info.getMessage()));
            }

            // When no error carries a pk value, the overall result message is used instead, so the
            // thrown error is never empty.
            if (error.length() == 0) {
                error.append(result.getMessage());
            }

            throw new KDBizException(new ErrorCode(ResManager.loadKDString("\u8ba1\u5212\u8ba2\u5355\u62c6\u5206", "PlanOrderSplitOp_0",
                    "mpscmm-msplan-opplugin", new Object[0]), error.toString()));
        }

        // 全部拆到新计划订单下时，原计划订单数量变为0并置为状态D
        BigDecimal sumQty = obj.getBigDecimal("sumqty");
        // The remaining quantity is the old quantity minus what was split off. For example, 100
        // minus 30 leaves 70 on the original.
        BigDecimal newOrderQty = oldOrderQty.subtract(sumQty);
        // When everything is split off, for example 100 out of 100, the original keeps quantity 0
        // and moves to status D.
        if (sumQty.compareTo(oldOrderQty) == 0) {
            planOrder.set("billstatus", "D");
            newOrderQty = BigDecimal.ZERO;
        }

        // 更新原计划订单
        planOrder.set("orderqty", newOrderQty);
        // 计算成品数量
        BigDecimal yieldRate = planOrder.getBigDecimal("yield");
        // The finished quantity is read back from the quantity just set, so it matches the
        // remaining quantity times the yield.
        BigDecimal endproqty = planOrder.getBigDecimal("orderqty").multiply(yieldRate);
        planOrder.set("endproqty", endproqty);
        // The original is always recalculated, with the original order passed as both the target
        // and the reference order.
        recalCulation(planOrder, materialattr, planOrder, supplyOrg, newOrderQty, oldOrderQty);
        SaveServiceHelper.update(planOrder);

        // 生成拆分记录
        addSplitRel(oldbillid, orderIds, planOrder);

        // The net-change sync runs once on a pooled thread with the saved original and new orders.
        // Exceptions there are only logged, so a failed sync never undoes the split.
        ThreadPools.executeOnce("PlanOrderSplitOp_Operate", () -> {
            try {
                DispatchServiceHelper.invokeBizService("mmc", "mrp", "INetChangeSynService",
                        "synSplitPlanOrderRecords", new Object[] {planOrder, newOrders});
            } catch (Exception ex) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
            }
        });

    }

    /**
     * Recalculates each component entry of the given order: its requirement date, then its
     * quantity scaled between newOrderQty and oldOrderQty by PlanOrderHelper. The planOrder
     * argument is the original order, used as the reference for the quantity calculation. Cop
     * entries are rescaled to newOrderQty afterwards.
     */
    private void recalCulation(DynamicObject newOrder, String materialattr, DynamicObject planOrder, DynamicObject supplyOrg,
                               BigDecimal newOrderQty, BigDecimal oldOrderQty) {
        DynamicObjectCollection planOrderEntrys = newOrder.getDynamicObjectCollection(ENTRY_ENTITY);
        if (planOrderEntrys != null && !planOrderEntrys.isEmpty()) {
            for (int j = 0; j < planOrderEntrys.size(); j++) {
                DynamicObject planOrderEntry = planOrderEntrys.get(j);
                // 重新计算需求时间
                recalCulationDate(planOrderEntry, newOrder, materialattr, supplyOrg);

                // 有替代方案且需求数量为0时，不重新计算数量
                DynamicObject entryreplaceplan = planOrderEntry.getDynamicObject("entryreplaceplan");
                BigDecimal entryrequireqty = planOrderEntry.getBigDecimal("entryrequireqty");
                // Entries that have a replacement plan and a required quantity of zero keep their
                // quantities, but their date has already been recalculated above.
                if (entryreplaceplan != null && BigDecimal.ZERO.compareTo(entryrequireqty) == 0) {
                    continue;
                }
                PlanOrderHelper.recalCulationQty(planOrderEntry, planOrder, planOrderEntry, j, newOrderQty,
                        oldOrderQty);
            }
        }
        // 重新计算copentry分录数量
        DynamicObjectCollection copEntrys = newOrder.getDynamicObjectCollection("copentry");
        PlanOrderHelper.recalCulationCopentrysQty(copEntrys, newOrderQty);
    }

    /**
     * The requirement date is derived from the order's start date and the entry's lead time. For
     * materials that are not purchased parts, the start date is first moved to the supply
     * organisation's nearest work day.
     */
    private void recalCulationDate(DynamicObject planOrderEntry, DynamicObject planOrder, String materialattr,
                                   DynamicObject supplyOrg) {
        Date date = null;
        if (!MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
            date = getRecentWorkDate(planOrder.getDate("startdate"), supplyOrg);
        }

        // If no work day is found, the raw start date is used as the base.
        if (date == null) {
            date = planOrder.getDate("startdate");
        }

        Integer leadtime = planOrderEntry.getInt("entryleadtime");

        Date reqDate = PlanOrderHelper.getReqDate(date, leadtime, supplyOrg == null ? 0L : supplyOrg.getLong("id"),
                materialattr);
        planOrderEntry.set("entryrequiredate", reqDate);
    }

    /**
     * 获取最近工作日时间
     */
    private Date getRecentWorkDate(Date date, DynamicObject supplyOrg) {
        // Returns the date unchanged when there is no date, no supply organisation, or no calendar
        // from PlanOrderHelper.getCalendar for that organisation.
        if (date == null || supplyOrg == null) {
            return date;
        }
        DynamicObject defCalendar = PlanOrderHelper.getCalendar(null, supplyOrg.getLong("id"), "1");
        if (defCalendar == null) {
            return date;
        }
        Date workDate = PlanOrderHelper.getRecentWorkDate(date, supplyOrg.getLong("id"));
        return workDate;
    }

    /**
     * 增加拆分记录
     */
    private void addSplitRel(String oldbillid, List<Long> orderIds, DynamicObject planOrder) {
        // oldbillid must be numeric here. It was already used to load the original, so it is a
        // usable id by this point.
        Long billid = Long.valueOf(oldbillid);

        // One relation id is generated per new order, so ids[i] pairs with orderIds.get(i).
        long[] ids = DB.genLongIds("t_mrp_planordersplitrel", orderIds.size());

        // Each row links the original order (FSOUCEID) to one new order (FRESULTID).
        String insertSql = " insert into  t_mrp_planordersplitrel (fid, FSOUCEID, FRESULTID) values (?,?,?) ";
        List<Object[]> insertParamsList = new ArrayList<Object[]>(orderIds.size());
        Object[] params = null;
        for (int i = 0; i < orderIds.size(); i++) {
            params = new Object[] {ids[i], billid, orderIds.get(i)};

            insertParamsList.add(params);
        }

        // The batch insert runs on the same database route as the plan-order entity.
        String dbRouteKey = planOrder.getDataEntityType().getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        DB.executeBatch(dbRoute, insertSql, insertParamsList);

    }

    /**
     * Builds an error entry at data and row index 0 that carries the bill's pk and the exception
     * message, under the localized split title.
     */
    private ValidationErrorInfo buildErrMessage(DynamicObject obj, KDBizException exp) {

        Object pkId = obj.getPkValue();
        int dataIndex = 0;
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;
        String msg = exp.getMessage();

        ValidationErrorInfo info =
                new ValidationErrorInfo("", pkId, dataIndex, rowIndex, this.getClass().getName(),
                        ResManager.loadKDString("\u8ba1\u5212\u8ba2\u5355\u62c6\u5206", "PlanOrderSplitOp_0", "mpscmm-msplan-opplugin", new Object[0]),
                        msg, errorLevel);
        return info;
    }

    private void copy(DynamicObject fromObj, DynamicObject toObj) {
        this.copy(fromObj, toObj, null, null);
    }

    /**
     * Copies values between properties whose names exist in both objects' types. Entry collections
     * are rebuilt row by row with the target's entry type and copied recursively. The target's
     * primary key is set to null instead of copied, and this also applies inside every copied
     * entry row.
     */
    private void copy(DynamicObject fromObj, DynamicObject toObj, Set<String> ignoreKeys,
                      Map<String, String> transKeyMap) {
        if (fromObj == null || toObj == null) {
            return;
        }

        DataEntityPropertyCollection fromPros = fromObj.getDataEntityType().getProperties();
        if (fromPros == null || fromPros.isEmpty()) {
            return;
        }
        DataEntityPropertyCollection toPros = toObj.getDataEntityType().getProperties();
        if (toPros == null || toPros.isEmpty()) {
            return;
        }
        // Both name sets hold lower-cased names, while the membership test below uses the property
        // name as it is.
        Set<String> fromNames = new HashSet<>(fromPros.size());
        for (IDataEntityProperty fromPro : fromPros) {
            fromNames.add(String.valueOf(fromPro.getName()).toLowerCase());
        }
        Set<String> toNames = new HashSet<>(fromPros.size());
        for (IDataEntityProperty toPro : toPros) {
            toNames.add(String.valueOf(toPro.getName()).toLowerCase());
        }

        /** 设置属性值 **/
        ISimpleProperty primaryKeyProp = toObj.getDataEntityType().getPrimaryKey();
        String primaryKeyName = "";
        if (primaryKeyProp != null) {
            primaryKeyName = primaryKeyProp.getName();
        }

        String proname;
        for (IDataEntityProperty pro : toPros) {

            String toProName = pro.getName();
            String fromProName = toProName;

            if (transKeyMap != null && (proname = transKeyMap.get("toProName")) != null) {
                toProName = proname;
            } else if (ignoreKeys != null && ignoreKeys.contains(toProName)) {
                continue;
            }

            String key;
            if (!fromNames.contains(toProName) || !toNames.contains(toProName)) {
                continue;
            }
            key = toProName;

            // Clearing the key keeps the copy from carrying the source object's id into the
            // target.
            if (key.equals(primaryKeyName)) {
                toObj.set(key, null);
                continue;
            }

            Object value = fromObj.get(fromProName);

            if (value instanceof DynamicObjectCollection) {

                DynamicObjectCollection formEntity = (DynamicObjectCollection) value;
                DynamicObjectCollection toEntity = toObj.getDynamicObjectCollection(key);
                if (toEntity != null) {
                    // The target collection is emptied first, so it ends with exactly the source's
                    // rows and no leftovers from before.
                    toEntity.clear();

                    DynamicObjectType entityType = toEntity.getDynamicObjectType();
                    for (DynamicObject baseEntry : formEntity) {

                        // 分录属性取值
                        DynamicObject newEntry = new DynamicObject(entityType);
                        this.copy(baseEntry, newEntry, ignoreKeys, transKeyMap);

                        toEntity.add(newEntry);
                    }
                }
                toObj.set(key, toEntity);

            } else {
                // Non-collection values, including reference objects, are set on the target as the
                // same value read from the source.
                toObj.set(key, value);
            }

        }

    }

    private String getEntityNumber() {
        // Falls back to mrp_planorder when the operation passes no entitynumber variable.
        String entitynumber = this.getOption().getVariableValue("entitynumber");
        if (StringUtils.isBlank(entitynumber)) {
            entitynumber = "mrp_planorder";
        }

        return entitynumber;
    }

}
