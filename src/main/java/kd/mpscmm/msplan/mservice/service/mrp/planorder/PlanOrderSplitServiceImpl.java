/*
 * Splits one or more planning orders into several new orders that share the original quantity,
 * then zeroes out each original and records which new orders came from which original. For each
 * original, a shared cache flag is checked and set so that two users cannot split it at the same
 * time. The flag is cleared when the split fails or ends. Each new order is a clone of the
 * original with its quantity, dates, status and child-entry quantities and dates recalculated. The
 * new orders are then saved, or saved or submitted in batches. Finally the original is updated and
 * rows are inserted into t_mrp_planordersplitrel linking source id to result id.
 */
package kd.mpscmm.msplan.mservice.service.mrp.planorder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.common.cache.PLanOrderCache;
import kd.mpscmm.common.cache.PlanOrderCacheMrg;
import kd.mpscmm.common.enums.MaterialAttrEnum;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;

/**
 * Holds no fields, so each call works only on its arguments plus the shared split-status cache and
 * the database.
 */
public class PlanOrderSplitServiceImpl {
  
  /**
   * 计划拆分计算服务
   * @param basePlanOrder 需要拆分的计划数据
   * @param splitNum 拆分数量
   * @param startDate  新拆分单据的开始日期
   * @param endDate 新拆分单据的完成日期
   * @return 拆分计算结果
   */
  public Map<String, Object> splitPlanOrder(DynamicObject basePlanOrder, int splitNum, 
      Date startDate, Date endDate) {
    
    // The result map always has an "error" string, empty on success, and a "success" list of saved
    // primary keys, filled only after the save succeeds.
    Map<String,Object> result = new HashMap<>();
    String errorStr = "";
    result.put("error", errorStr);
    List<Object> successPks = new ArrayList<>(100);
    result.put("success", successPks);
    
    // 判断当前单据是否有其他用户正在拆分
    String oldbillid = basePlanOrder.getString("id");
    // A true flag means another split of this order is running; the method returns before setting
    // its own flag, so it does not clear the other user's flag.
    boolean planOrderSplitStatus = PLanOrderCache.getPlanOrderSplitStatus(oldbillid);
    if (planOrderSplitStatus) {
      errorStr = String.format(ResManager.loadKDString(
          "计划订单“%s”有其他用户正在拆分，不允许再次拆分。",
          "PlanOrderSplitServiceImpl_0", "mpscmm-msplan-mservice"),
          basePlanOrder.getString("billno"));
      result.put("error", errorStr);
      return result;
    }
    
    // 更新当前单据拆分中的标志
    String type = PlanOrderCacheMrg.getType4PlanOrderSplitStatus();
    // From here on, each return path calls clearCache so the order is not left marked as being
    // split.
    PLanOrderCache.updatePlanOrderSplitCache(oldbillid, "true");
    
    DynamicObject material = basePlanOrder.getDynamicObject("material");
    
    DynamicObject supplyOrg = basePlanOrder.getDynamicObject("proorpurorg");
    // A missing supply organization becomes 0, which is passed to the material plan lookup and the
    // code rule as-is.
    Long supplyOrgId = supplyOrg == null ? 0 : supplyOrg.getLong("id");
    
    DynamicObject entryMaterialPlan = PlanOrderHelper.getMaterialInfo(material.getLong("id"),
        supplyOrgId, "mpdm_materialplan", "id,createorg,leadtimetype,materialattr,fixedleadtime," 
            + "changeleadtime,changebatch,preprocessingtime,"
            + "postprocessingtime", null);
    
    if (entryMaterialPlan == null) {
      errorStr = String.format(ResManager.loadKDString(
          "物料%s不存在已审核、可用的物料计划信息。",
          "PlanOrderSplitServiceImpl_1", "mpscmm-msplan-mservice"),
          material.getString("number"));
      result.put("error", errorStr);
      PlanOrderCacheMrg.clearCache(type, oldbillid);
      return result;
    }
    // The material attribute decides later whether requirement dates are moved to the nearest work
    // day, which does not happen for purchased parts.
    String materialattr = entryMaterialPlan.getString("materialattr");
    
    // 数据库路由
    String dbRouteKey = basePlanOrder.getDataEntityType().getDBRouteKey();
    
    BigDecimal oldOrderQty = basePlanOrder.getBigDecimal("orderqty");
    // A second copy of the quantity is kept because oldOrderQty is reduced inside the loop, while
    // recalCulation needs the untouched original to scale child entries.
    BigDecimal oldorderQty = basePlanOrder.getBigDecimal("orderqty");
    // 记录新生成的计划订单ID
    List<Long> orderIds = new ArrayList<>(16);
    
    IDataEntityType planOrderType = basePlanOrder.getDataEntityType();
    // 生成id
    long[] ids = DB.genLongIds(basePlanOrder.getDataEntityType().getAlias(), splitNum);
    
    // Quantities are rounded to the unit's precision, falling back to 2 decimals when there is no
    // unit or the unit has no precision.
    int precision = 2;
    DynamicObject unit = basePlanOrder.getDynamicObject("unit");
    if (unit != null) {
      precision = unit.get("precision") == null ? 2 : unit.getInt("precision");
    }
    
    // splitNum must be at least 1 for these divisions. Example: 10 split 3 ways at precision 2
    // gives ceilQty 3.34 and floorQty 3.33.
    BigDecimal ceilQty = oldOrderQty.divide(new BigDecimal(splitNum), 
        precision, RoundingMode.CEILING);
    BigDecimal floorQty = oldOrderQty.divide(new BigDecimal(splitNum), 
        precision, RoundingMode.FLOOR);
    
    List<DynamicObject> newOrders = new ArrayList<>(splitNum);
    Map<Object, Integer> newOrderIdMap = new HashMap<>(splitNum);
    
    // Once any split takes floorQty, every later split also takes floorQty.
    boolean flag = false;
    for (int i = 0; i < splitNum; i++) {
      DynamicObject newOrder = (DynamicObject) OrmUtils.clone(basePlanOrder, planOrderType, 
          true, true);
      newOrder.set("id", ids[i]);
      orderIds.add(ids[i]);
      
      // A code rule number is requested per clone; an empty or null number falls back to the new
      // id as text.
      String billno = CodeRuleServiceHelper.getNumber(planOrderType.getName(), newOrder, 
          supplyOrgId.toString());
      if (billno == null || billno.length() == 0) {
        billno = Long.valueOf(ids[i]).toString();
      }

      if (flag) {
        setSplitData(newOrder, floorQty, startDate, endDate);
      } else {
        // Takes ceilQty only if what remains after it can still be covered by floorQty for each
        // remaining split. For 10 into 3: i=0 gives 6.66 >= 6.66, so it takes 3.34 and 6.66
        // remains; i=1 gives 3.32 < 3.33, so it takes floor; total 3.34+3.33+3.33 = 10.00.
        BigDecimal bigDecimal1 = oldOrderQty.subtract(ceilQty);
        BigDecimal bigDecimal = floorQty.multiply(new BigDecimal(splitNum - i - 1 + ""));
        if (bigDecimal1.compareTo(bigDecimal) >= 0) {
          setSplitData(newOrder, ceilQty, startDate, endDate);
          oldOrderQty = oldOrderQty.subtract(ceilQty);
        } else {
          setSplitData(newOrder, floorQty, startDate, endDate);
          flag = true;
        }
      }

      newOrder.set("billno", billno);

      // Finished quantity is the new order quantity times the cloned yield, e.g. 3.34 × 0.9 =
      // 3.006.
      BigDecimal yield = newOrder.getBigDecimal("yield");
      BigDecimal newOrderQty = newOrder.getBigDecimal("orderqty");
      BigDecimal endproqty = newOrder.getBigDecimal("orderqty").multiply(yield);
      newOrder.set("endproqty", endproqty);

      newOrder.set("billstatus", "A");
      // 重新计算数量
      recalCulation(newOrder, materialattr, basePlanOrder, supplyOrg, newOrderQty, oldorderQty, 
          startDate);
      newOrders.add(newOrder);
      newOrderIdMap.put(ids[i], i);
    }

    // 保存新生成的单据 
    OperationResult op = SaveServiceHelper.saveOperate(planOrderType.getName(), 
        newOrders.toArray(new DynamicObject[0]), OperateOption.create());
    if (!op.isSuccess()) {
      StringBuilder error = new StringBuilder();
      // Only messages that carry a primary key are reported; they are mapped back to their 1-based
      // split position through newOrderIdMap.
      for (IOperateInfo info : op.getAllErrorOrValidateInfo()) {
        Object pkValue = info.getPkValue();
        if (pkValue == null) {
          continue;
        }
        Integer i = newOrderIdMap.get(Long.valueOf(pkValue.toString()));
        error.append(String.format(ResManager.loadKDString(
            "计划拆分第%1$s条数据，%2$s\n\r",
            "PlanOrderSplitServiceImpl_2", "mpscmm-msplan-mservice"),
            (i + 1), info.getMessage()));
      }
      // When no per-record message had a key, the operation's overall message is used instead.
      if (error.length() == 0) {
        error.append(op.getMessage());
      }
      errorStr = error.toString();
      result.put("error", errorStr);
      PlanOrderCacheMrg.clearCache(type, oldbillid);
      return result;
    }
    successPks.addAll(op.getSuccessPkIds());

    // The original keeps no quantity after the split. Its finished quantity becomes 0 × yield = 0,
    // and the null start date below makes recalCulation leave its requirement dates unchanged.
    basePlanOrder.set("billstatus", "D");
    BigDecimal newOrderQty = BigDecimal.ZERO;
    basePlanOrder.set("orderqty", newOrderQty);
    BigDecimal yield = basePlanOrder.getBigDecimal("yield");
    BigDecimal endproqty = basePlanOrder.getBigDecimal("orderqty").multiply(yield);
    basePlanOrder.set("endproqty", endproqty);
    // 重新计算数量
    recalCulation(basePlanOrder, materialattr, basePlanOrder, supplyOrg, newOrderQty, oldorderQty,
        null);
    // The original is updated only after the new orders saved, then the source-to-result links are
    // inserted.
    SaveServiceHelper.update(basePlanOrder);

    addSplitRel(oldbillid, orderIds, dbRouteKey);
    
    // 拆分后删除当前计划订单缓存
    PlanOrderCacheMrg.clearCache(type, oldbillid);
    
    return result;
  }
  
  /**
   * 计划订单拆分计算
   * @param basePlanOrders 需要拆分的计划数据
   * @param splitNumMap 拆分数量
   * @param startDateMap  新拆分单据的开始日期
   * @param endDateMap 新拆分单据的完成日期
   * @param entryMaterialPlanMap 物料信息
   * @param supplyOrgId 计划组织
   * @param operation 新拆分单据是保存还是提交
   * @return 拆分计算结果
   */
  public Map<String, Object> splitBatchPlanOrder(List<DynamicObject> basePlanOrders,
      Map<Long, Integer> splitNumMap, Map<Long, Date> startDateMap, Map<Long, Date> endDateMap, 
      Map<Long, DynamicObject> entryMaterialPlanMap, Long supplyOrgId, String operation) {
    
    // 返回结果
    Map<String, Object> result = new HashMap<>();
    // Per-order messages go into "errors", keyed by original order id. "success" maps each
    // original id to the set of new order keys that were saved for it.
    String errorStr = "";
    HashMap<Long, String> errorMap = new HashMap<Long, String>(100);
    result.put("errors", errorMap);
    
    Map<Long, Set<Object>> successMapIds = new HashMap<>(100);
    result.put("success", successMapIds);
    
    // 拆分数据不存在，返回空结果
    if (basePlanOrders == null || basePlanOrders.isEmpty()) {
      return result;
    }
    
    // 计算这次拆分数量需要产生的单据数量
    int countsum = 0;
    // The total covers every value in splitNumMap, so ids and numbers are drawn for all of them
    // even when some orders are skipped later.
    for(Integer count : splitNumMap.values())
    {
      countsum += count;
    }
    
    // 如果没有指定提交或保存，默认为保存
    String customOperation = "save";
    // Only "save" and "submit" are accepted; any other value, including null, falls back to
    // "save".
    if (operation != null && ("save".equals(operation) || "submit".equals(operation))) {
      customOperation = operation;
    }
    
    // 拆分结果记录(新计划订单id - 旧计划订单id)
    Map<Long, Long> newPlanorderIdToOldPlanorderMap = new HashMap<>(1000);
    
    // 拆分后的新计划订单
    List<DynamicObject> newPlanorders = new ArrayList<>(1000);
    // 拆分后的老计划订单
    Map<Long, DynamicObject> oldPlanorderMaps = new HashMap<>(1000);
    
    // 新计划订单id-n定位关系
    Map<Object, Integer> newOrderIdMap = new HashMap<>(1000);
    
    // 用于获取entityType和生成编码
    DynamicObject defplanOrder = basePlanOrders.get(0);
    // The first order supplies the entity type and code rule context for every order in the list.
    IDataEntityType planOrderType = basePlanOrders.get(0).getDataEntityType();
    // 批量生成新计划订单id
    long[] ids = DB.genLongIds(planOrderType.getAlias(), countsum);
    // 批量生成新计划订单编码
    String[] batchNumber = CodeRuleServiceHelper.getBatchNumber(planOrderType.getName(),
       defplanOrder, supplyOrgId.toString(), countsum);
    // 新id定位
    int n = 0;

    // 拆分中标志的缓存类型
    String type = PlanOrderCacheMrg.getType4PlanOrderSplitStatus();
    // 遍历未拆分的计划订单集合，开始拆分计算
    for (DynamicObject planOrder : basePlanOrders)
    {
      String oldbillid = planOrder.getString("id");
      Long planorderid = Long.valueOf(oldbillid);
      // 拆分数量
      Integer count = splitNumMap.get(planorderid);
      // 开始日期
      Date startDate = startDateMap.get(planorderid);
      // 完成日期
      Date endDate = endDateMap.get(planorderid);
      // 物料信息
      DynamicObject entryMaterialPlan = entryMaterialPlanMap.get(planorderid);
      
      // 判断当前单据是否有其他用户正在拆分
      boolean planOrderSplitStatus = PLanOrderCache.getPlanOrderSplitStatus(oldbillid);
      // A locked order is reported and skipped without touching its flag; the other orders still
      // proceed.
      if (planOrderSplitStatus) {
        errorStr = String.format(ResManager.loadKDString(
            "计划订单“%s”有其他用户正在拆分，不允许再次拆分。",
            "PlanOrderSplitServiceImpl_0", "mpscmm-msplan-mservice"),
            planOrder.getString("billno"));
        errorMap.put(planorderid, errorStr);
        continue;
      }

      // 更新当前计划订单拆分中标志
      PLanOrderCache.updatePlanOrderSplitCache(oldbillid, "true");

      // 获取计划订单中的物料
      DynamicObject material = planOrder.getDynamicObject("material");
      // 获取供需组织
      DynamicObject supplyOrg = planOrder.getDynamicObject("proorpurorg");

      // Material plan info comes from the caller's map here rather than a lookup. When it is
      // missing, the flag just set is cleared and the order is skipped.
      if (entryMaterialPlan == null) {
        errorStr = String.format(ResManager.loadKDString(
            "物料%s不存在已审核、可用的物料计划信息。",
            "PlanOrderSplitServiceImpl_1", "mpscmm-msplan-mservice"),
            material.getString("number"));
        PlanOrderCacheMrg.clearCache(type, oldbillid);
        errorMap.put(planorderid, errorStr);
        continue;
      }
      String materialattr = entryMaterialPlan.getString("materialattr");

      // 原单订单数量
      BigDecimal oldOrderQty = planOrder.getBigDecimal("orderqty");
      // 用于重新计算数量
      BigDecimal oldorderQty = planOrder.getBigDecimal("orderqty");
      
      // 根据算法获取新计划订单的数量
      int precision = 2;
      DynamicObject unit = planOrder.getDynamicObject("unit");
      if (unit != null) {
        precision = unit.get("precision") == null ? 2 : unit.getInt("precision");
      }
      // 数量向上取
      BigDecimal ceilQty = oldOrderQty.divide(new BigDecimal(count), precision, 
          RoundingMode.CEILING);
      // 数量向下取
      BigDecimal floorQty = oldOrderQty.divide(new BigDecimal(count), precision, 
          RoundingMode.FLOOR);
      
      // 每张计划订单生成新计划订单集合
      List<DynamicObject> newOrders = new ArrayList<>(count);
      
      // Same ceil/floor split as the single-order method, reset for each original. Example: 10
      // into 4 at precision 0 gives 3, 3, 2, 2.
      boolean flag = false;
      // 拆分产生新计划订单循环
      for (int i = 0; i < count; i++) {
        // 克隆原计划订单生成新计划订单
        DynamicObject newOrder = (DynamicObject) OrmUtils.clone(planOrder, planOrderType, true, 
            true);
        // 补充新id
        Long newId = ids[n];
        newOrder.set("id", newId);
        // 补充新单号
        String billno = batchNumber[n];
        // A blank or missing batch number falls back to the new id as text.
        if (billno == null || billno.length() == 0) {
          billno = Long.valueOf(ids[n]).toString();
        }
        // 根据算法计算新计划订单的数量
        if (flag) {
          // 如果前面的订单数量取了向下，数量都按向下取
          setSplitData(newOrder, floorQty, startDate, endDate);
        } else {
          // 判断向上和向下的计算值与原订单数量相比较
          BigDecimal bigDecimal1 = oldOrderQty.subtract(ceilQty);
          BigDecimal bigDecimal = floorQty.multiply(new BigDecimal(count - i - 1 + ""));
          if (bigDecimal1.compareTo(bigDecimal) >= 0) {
            // 数量向上取
            setSplitData(newOrder, ceilQty, startDate, endDate);
            oldOrderQty = oldOrderQty.subtract(ceilQty);
          } else {
            // 数量向下取
            setSplitData(newOrder, floorQty, startDate, endDate);
            flag = true;
          }
        }
        // 设置newbillno
        newOrder.set("billno", billno);
        // 设置endproqty
        BigDecimal yield = newOrder.getBigDecimal("yield");
        BigDecimal newOrderQty = newOrder.getBigDecimal("orderqty");
        BigDecimal endproqty = newOrder.getBigDecimal("orderqty").multiply(yield);
        newOrder.set("endproqty", endproqty);
        // 设置订单状态
        newOrder.set("billstatus", "A");
        // 重新计算数量
        recalCulation(newOrder, materialattr, planOrder, supplyOrg, newOrderQty, oldorderQty, 
            startDate);
        // 保存单张计划订单的新计划订单集合
        newOrders.add(newOrder);
        // The index stored is the position within this original's split, so error messages count
        // from 1 per original, not across the whole batch.
        newOrderIdMap.put(newId, i);
        newPlanorderIdToOldPlanorderMap.put(newId, planorderid);
        n++;
      }
      // 汇总所有新计划订单
      newPlanorders.addAll(newOrders);
      
      // 处理原计划订单
      planOrder.set("billstatus", "D");
      BigDecimal newOrderQty = BigDecimal.ZERO;
      planOrder.set("orderqty", newOrderQty);
      BigDecimal yield = planOrder.getBigDecimal("yield");
      BigDecimal endproqty = planOrder.getBigDecimal("orderqty").multiply(yield);
      planOrder.set("endproqty", endproqty);
      // 重新计算数量
      recalCulation(planOrder, materialattr, planOrder, supplyOrg, newOrderQty, oldorderQty,
          null);
      // 记录待更新的原计划订单
      oldPlanorderMaps.put(planorderid, planOrder);

      //  新计划订单保存操作
      if(newPlanorders.size() > 1000) {
        operatePlanorder(newPlanorderIdToOldPlanorderMap, customOperation,
            planOrderType, newPlanorders, newOrderIdMap,
            errorMap, oldPlanorderMaps, type, successMapIds);
        // Fresh collections are started so the next batch does not resend or re-update orders
        // already handled.
        newPlanorderIdToOldPlanorderMap = new HashMap<>(1000);
        newPlanorders = new ArrayList<>(1000);
        oldPlanorderMaps = new HashMap<>(1000);
        newOrderIdMap = new HashMap<>(1000);
      }
    }
    
    // 新计划订单保存操作
    if(newPlanorders.size() > 0) {
      operatePlanorder(newPlanorderIdToOldPlanorderMap, customOperation,
          planOrderType, newPlanorders, newOrderIdMap,
          errorMap, oldPlanorderMaps, type, successMapIds);
    }

    return result;
  }

  /**
   * Runs the chosen operation on one batch of new orders, records errors against their originals,
   * and updates only the originals with no error. It writes links for those originals and clears
   * the split flags of all originals it touched.
   */
  private void operatePlanorder(Map<Long, Long> newPlanorderIdToOldPlanorderMap,
                                String customOperation, IDataEntityType planOrderType,
                                List<DynamicObject> newPlanorders, Map<Object, Integer> newOrderIdMap,
                                HashMap<Long, String> errorMap, Map<Long, DynamicObject> oldPlanorderMaps,
                                String type, Map<Long, Set<Object>> successMapIds){
    // 待清除拆分缓存的原计划订单id
    List<String> keys = new ArrayList<>(100);
    OperateOption option = OperateOption.create();
    // The operation option carries a planOrderSplit variable, which the operation's handlers can
    // read.
    option.setVariableValue("planOrderSplit", "planOrderSplit");
    OperationResult op = OperationServiceHelper.executeOperate(customOperation, planOrderType.getName(),
            newPlanorders.toArray(new DynamicObject[0]), option);
    if (!op.isSuccess()) {
      // 异常信息
      StringBuilder error = new StringBuilder();
      // Each failing new order is traced to its original through the id maps, and its text is
      // appended to any message that original already has.
      for (IOperateInfo info : op.getAllErrorOrValidateInfo()) {
        Object pkValue = info.getPkValue();
        if (pkValue == null) {
          continue;
        }
        // 新计划订单id
        Long newbillId = Long.valueOf(pkValue.toString());
        // 获取旧计划订单id
        Long oldbillId = newPlanorderIdToOldPlanorderMap.get(newbillId);
        // 新计划订单id定位
        Integer i = newOrderIdMap.get(newbillId);
        error.append(String.format(ResManager.loadKDString(
            "计划拆分第%1$s条数据，%2$s\n\r",
            "PlanOrderSplitServiceImpl_2", "mpscmm-msplan-mservice"),
            (i + 1), info.getMessage()));
        String opErrorStr = errorMap.getOrDefault(oldbillId, "");
        errorMap.put(oldbillId, opErrorStr.concat(error.toString()));
        // Failed originals are queued for flag clearing even though their quantities are not
        // updated.
        keys.add(oldbillId.toString());
      }
    }

    // 收集成功旧id和旧单
    List<Object> successPkIds = op.getSuccessPkIds();
    // 待更新的旧单
    Set<DynamicObject> successDatas = new HashSet<DynamicObject>(100);
    // 拆分计算结果
    Map<Long, Long> orderIdoldbillidMap = new HashMap<>(100);
    // A saved new order counts only when its original has no recorded error. Otherwise it is left
    // out of the success set, the update and the links.
    for (Object successPkId : successPkIds) {
      // 新计划订单id
      Long newSuccessPkId = Long.valueOf(successPkId.toString());
      // 旧计划订单id
      Long oldbill = newPlanorderIdToOldPlanorderMap.get(newSuccessPkId);
      // 排除操作异常的旧单
      if (errorMap.keySet().contains(oldbill)) {
        continue;
      }
      orderIdoldbillidMap.put(newSuccessPkId, oldbill);
      successMapIds.computeIfAbsent(oldbill, k -> new HashSet<>()).add(successPkId);
      // 同时更新成功的旧单
      DynamicObject oldPlanorder = oldPlanorderMaps.get(oldbill);
      // A set is used because several saved new orders point at the same original, which should be
      // updated once.
      successDatas.add(oldPlanorder);
      // 收集拆分成功的旧id
      keys.add(oldbill.toString());
    }
    // 更新原始单据状态、数量
    SaveServiceHelper.update(successDatas.toArray(new DynamicObject[0]));
    // 保存拆分计算结果
    addBatchSplitRel(orderIdoldbillidMap, planOrderType.getDBRouteKey());

    // Clears the split flag for every original queued above, successful or failed, in one call.
    PlanOrderCacheMrg.clearCaches(type, keys.toArray(new String[0]));
  }
  
  /**
   * 新旧计划订单拆分对应关系批量保存
   * @param orderIdoldbillidMap 拆分对应关系集合
   * @param dbRouteKey 数据库路由
   */
  private void addBatchSplitRel(Map<Long, Long> orderIdoldbillidMap, String dbRouteKey) {
    // Nothing to link in this batch, so no ids are generated and no insert is sent.
    if (orderIdoldbillidMap.isEmpty()) {
      return;
    }
    long[] ids = DB.genLongIds("t_mrp_planordersplitrel", orderIdoldbillidMap.size());
    String insertSql = " insert into  t_mrp_planordersplitrel (fid, "
        + "FSOUCEID, FRESULTID) values (?,?,?) ";

    List<Object[]> insertParamsList = new ArrayList<>(orderIdoldbillidMap.size());
    Object[] params = null;
    int m = 0;
    // Each map entry becomes one row: FSOUCEID gets the original id (the value) and FRESULTID gets
    // the new id (the key), each with its own generated fid.
    for (Map.Entry<Long, Long> orderIdoldbillidEntry : orderIdoldbillidMap.entrySet()) {
      params = new Object[] {
              ids[m],
              orderIdoldbillidEntry.getValue(),
              orderIdoldbillidEntry.getKey()
      };
      insertParamsList.add(params);
      m++;
    }
    DBRoute dbRoute = DBRoute.of(dbRouteKey);
    // Rows go to the database selected by the plan order entity's route key, in one batch
    // statement.
    DB.executeBatch(dbRoute, insertSql, insertParamsList);
  }

  /**
   * 新拆分计划订单与原始计划订单关系保存
   * @param oldbillid 原始计划订单id
   * @param orderIds 新拆分计划订单id
   * @param dbRouteKey 数据库路由
   */
  private void addSplitRel(String oldbillid, List<Long> orderIds, String dbRouteKey) {
    // The original id arrives as a string and is parsed so every row stores the same numeric
    // source id.
    Long billid = Long.valueOf(oldbillid);
    long[] ids = DB.genLongIds("t_mrp_planordersplitrel", orderIds.size());
    String insertSql = " insert into  t_mrp_planordersplitrel (fid, "
        + "FSOUCEID, FRESULTID) values (?,?,?) ";
    
    List<Object[]> insertParamsList = new ArrayList<>(orderIds.size());
    Object[] params = null;
    // orderIds and ids have the same size, so row i pairs the i-th new order with the i-th
    // generated row id.
    for(int i = 0; i < orderIds.size(); i++) {
      params = new Object[]{ids[i], billid, orderIds.get(i)};
      insertParamsList.add(params);
    }
    
    DBRoute dbRoute = DBRoute.of(dbRouteKey);
    DB.executeBatch(dbRoute, insertSql, insertParamsList);
  }

  /**
   * 根据新单数量重新设置物料信息需求数量和需求日期
   * @param newOrder 需要拆分的新计划订单
   * @param materialattr 物料属性
   * @param planOrder 原始计划订单
   * @param supplyOrg 供需组织
   * @param newOrderQty 新计划订单新单数量
   * @param oldOrderQty 原始计划订单原单数量
   * @param startDate 开始日期
   */
  private void recalCulation(DynamicObject newOrder, String materialattr, 
      DynamicObject planOrder, DynamicObject supplyOrg, BigDecimal newOrderQty, 
      BigDecimal oldOrderQty, Date startDate) {
    // newOrder is the object being changed; planOrder is passed separately so the helper can read
    // the original's matching entry j as the base for scaling.
    DynamicObjectCollection planOrderEntrys = newOrder.getDynamicObjectCollection("entryentity");
    if (planOrderEntrys != null && !planOrderEntrys.isEmpty()) {
      for (int j = 0; j < planOrderEntrys.size(); j++) {
        DynamicObject planOrderEntry = (DynamicObject) planOrderEntrys.get(j);
        // 计算需求日期，根据提前期计算
        recalCulationDate(planOrderEntry, newOrder, materialattr, supplyOrg, startDate);

        // Entries with a replacement plan and zero required quantity keep their quantity; their
        // requirement date was already recomputed above.
        DynamicObject entryreplaceplan = planOrderEntry.getDynamicObject("entryreplaceplan");
        BigDecimal entryrequireqty = planOrderEntry.getBigDecimal("entryrequireqty");
        if (entryreplaceplan != null && BigDecimal.ZERO.compareTo(entryrequireqty) == 0) {
          continue;
        }
        // The helper gets both quantities and the entry index so each child quantity can follow
        // the new order quantity. For the original after a split, newOrderQty is zero.
        PlanOrderHelper.recalCulationQty(planOrderEntry, planOrder, planOrderEntry, j, 
            newOrderQty, oldOrderQty);
      }
    }
    // Co-product entries are recalculated from the new quantity alone, with no index or original
    // quantity.
    DynamicObjectCollection copEntrys = newOrder.getDynamicObjectCollection("copentry");
    PlanOrderHelper.recalCulationCopentrysQty(copEntrys, newOrderQty);
  }
  
  /**
   * 根据开始日期和物料属性重新计算需求日期，只更新数据对象，不更新到数据库，通过获取提前期的方法
   * @param planOrderEntry 需要计算的物料需求信息
   * @param planOrder 计划订单
   * @param materialattr 物料属性
   * @param supplyOrg 供需组织
   * @param startDate 计划订单的开始日期
   */
  private void recalCulationDate(DynamicObject planOrderEntry, DynamicObject planOrder, 
      String materialattr, DynamicObject supplyOrg, Date startDate) {
    // A null start date means no new date was given, as in the call for the original order, so
    // requirement dates stay as they were.
    if (startDate == null) {
      return;
    }
    Date date = null;
    // 获取最近工作日期
    if (!MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
      date = getRecentWorkDate(planOrder.getDate("startdate"), supplyOrg);
    }
    
    if (date == null) {
      date = planOrder.getDate("startdate");
    }
    // The entry's lead time is applied to the possibly adjusted start date by the helper, which
    // also takes the supply organization and material attribute.
    Integer leadtime = planOrderEntry.getInt("entryleadtime");
    // 获取需求日期
    Date reqDate = PlanOrderHelper.getReqDate(date, leadtime, supplyOrg.getLong("id"), 
        materialattr);
    planOrderEntry.set("entryrequiredate", reqDate);
  }
  
  /**
   * 获取启动日期是休假日情况下的最近工作日期
   * @param date 开始日期
   * @param supplyOrg 供需组织
   * @return 最近工作日期
   */
  private Date getRecentWorkDate(Date date, DynamicObject supplyOrg) {
    // A null date is returned as null, which the caller then replaces with the order's start date.
    if (date == null) {
      return date;
    }
    // 获取供需组织默认工作日历
    DynamicObject defCalendar = PlanOrderHelper.getCalendar(null, supplyOrg.getLong("id"), "1");
    // Without a default calendar for the supply organization, the date is returned unchanged
    // rather than looking up a work day.
    if (defCalendar == null) {
      return date;
    }
    // 获取最近工作日期
    Date workDate = PlanOrderHelper.getRecentWorkDate(date, supplyOrg.getLong("id"));
    return workDate;
  }
  
  /**
   * 拆分后赋数量及开始结束日期
   * @param newOrder 新计划订单
   * @param ceilQty 拆分后数量
   * @param startDate 拆分后开始日期
   * @param endDate 拆分后结束日期
   */
  private void setSplitData(DynamicObject newOrder, BigDecimal ceilQty, Date startDate,
      Date endDate) {
    // Only the quantity is always written; null dates leave the values cloned from the original in
    // place.
    newOrder.set("orderqty", ceilQty);
    if (startDate != null) {
      newOrder.set("startdate", startDate);
    }
    if (endDate != null) {
      newOrder.set("enddate", endDate);
    }
  }
}
