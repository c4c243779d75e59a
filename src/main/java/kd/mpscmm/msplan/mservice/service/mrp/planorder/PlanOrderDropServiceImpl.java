/*
 * Pushes plan orders into downstream target documents through conversion rules, and reverses such
 * drops. dropPlanOrder groups the loaded orders by production or purchase org and then by order
 * type, and resolves a drop configuration and a conversion rule for each group. dealLoadRuleData
 * then prepares the push data, doBizOp creates and saves the target bills, and writeBackPlanOrder
 * updates the source plan orders and records success logs. canelDropPlanOrder reads the drop log
 * table, subtracts each still-dropped quantity from its plan order and marks the logs cancelled,
 * all within one new transaction. While dropping, errors collect in a shared map keyed by plan
 * order id, and the status cache entries of failed or finished ids are cleared by cache type.
 */
package kd.mpscmm.msplan.mservice.service.mrp.planorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.validate.BillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.common.cache.PlanOrderCacheMrg;
import kd.mpscmm.common.consts.DropPlanOrderConst;
import kd.mpscmm.common.consts.PlanOrderConst;
import kd.mpscmm.common.entity.planorder.PushOrderResult;
import kd.mpscmm.msplan.mrp.business.helper.BOTPHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;
import kd.mpscmm.msplan.mservice.mrp.algoregister.api.IDropDataCtrlService;
import kd.mpscmm.msplan.mservice.mrp.planorder.api.IPlanOrderDropService;

/**
 * 投放下游单服务
 */
public class PlanOrderDropServiceImpl implements IPlanOrderDropService {

    private static final Log log = LogFactory.getLog(PlanOrderDropServiceImpl.class);

    /**
     * 投放日志表标识
     */
    private static final String MRP_DROPPLANORDERLOG = "mrp_dropplanorderlog";

    /**
     * Undoes drops for the given target order ids, using the drop log rows that point at those
     * targets to find the affected plan orders and the quantities to give back.
     */
    @Override
    public void canelDropPlanOrder(List<Long> targetOrderIds, String entityNumber) {
        // A null or empty list returns at once, with no query and no transaction.
        if (targetOrderIds == null || targetOrderIds.size() <= 0) {
            return;
        }
        // 撤销投放，投放状态为：已撤销除外
        DynamicObject[] logInfos = BusinessDataServiceHelper.load(MRP_DROPPLANORDERLOG, "billno,dropqty,planorderid,dropstatus,targetorderid,targetorder,soureorder", new QFilter[]{new QFilter("targetorderid", "in", targetOrderIds)});
        // Any target order id with a status C log lands here, and every log for that target is
        // skipped later, even logs still in status D.
        Map<Long, Boolean> isCanelMap = new HashMap<>(logInfos.length);
        // Keys combine target and plan order id, e.g. target 100 and plan order 7 give "100_7",
        // which is split again below. A second D log with the same pair overwrites the first.
        Map<String, Map<String, Object>> datas = new HashMap<>(logInfos.length);
        // May hold the same plan order id more than once; it only feeds the IN filter below.
        List<Long> planOrderIds = new ArrayList<>(logInfos.length);
        for (DynamicObject logInfo : logInfos) {
            if (DropPlanOrderConst.DropStatusEnum.C.name().equals(logInfo.getString("dropstatus"))) {
                isCanelMap.put(logInfo.getLong("targetorderid"), Boolean.TRUE);
            } else if (DropPlanOrderConst.DropStatusEnum.D.name().equals(logInfo.getString("dropstatus"))) {
                Map<String, Object> data = new HashMap<>();
                data.put("billno", logInfo.getString("billno"));
                data.put("dropqty", logInfo.getBigDecimal("dropqty"));
                data.put("targetorderid", logInfo.getLong("targetorderid"));
                data.put("targetorder", logInfo.getLong("targetorder"));
                data.put("soureorder", logInfo.getLong("soureorder"));
                datas.put(logInfo.getLong("targetorderid") + "_" + logInfo.getLong("planorderid"), data);
                planOrderIds.add(logInfo.getLong("planorderid"));
            }
        }
        // datas is created above and never null, so this returns when no log is still in status D.
        if (datas == null || datas.size() <= 0) {
            return;
        }
        List<DynamicObject> planOrderLists;
        // The log updates and the plan order save commit or roll back together under this handle.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                String selectFields = "id,billno,dropstatus,schedule,qty,billstatus,materialspread,entryentity,proorpurorg,bom,orderqty,unfoldbomdate,startdate,material,dropqty,ordertype,tracknumber,billtype,org,planscope,unit,configuredcode,supplier,planoperatenum";
                // The plan orders are loaded once into a map, so several logs for the same plan
                // order work on the same object.
                DynamicObject[] planOrders = BusinessDataServiceHelper.load(entityNumber, selectFields, new QFilter[]{new QFilter("id", "in", planOrderIds)});
                Map<Long, DynamicObject> planOrderMaps = new HashMap<>(planOrders.length);
                for (DynamicObject planOrder : planOrders) {
                    Long orderId = planOrder.getLong("id");
                    planOrderMaps.put(orderId, planOrder);
                }
                // 记录当前订单已经记录过的投放日志信息，防止重复下推同一个目标单时重复修改已投放数量
                Map<Long, Map<String, Object>> dropLogMap = new HashMap<>(datas.size());
                planOrderLists = new ArrayList<>(datas.size());
                for (Map.Entry<String, Map<String, Object>> data : datas.entrySet()) {
                    String key = data.getKey();
                    String[] id = key.split("_");
                    // 目标单id
                    Long targetorderid = Long.valueOf(id[0]);
                    //该目标单号是否记录过撤销，如果是的话不再进行处理
                    Boolean isCanel = isCanelMap.get(targetorderid);
                    if (isCanel != null && isCanel) {
                        continue;
                    }
                    // Created fresh for each entry, so it holds at most the current log; it is
                    // written out right away at the recordDropPlanorderLog call inside this loop.
                    Map<Long, Map<String, Object>> repeatdropLogMap = new HashMap<>(datas.size());
                    Long planorderid = Long.valueOf(id[1]);
                    Map<String, Object> repeatdropLog = dropLogMap.get(planorderid);
                    Map<String, Object> dropLog = data.getValue();
                    DynamicObject planOrder = planOrderMaps.get(planorderid);
                    PlanOrderHelper.updateDropLogInfo(dropLog, planOrder);
                    // 当前投放数量
                    BigDecimal qty = (BigDecimal) dropLog.get("dropqty");

                    // 目前最新已投放数量
                    BigDecimal dropQty = planOrder.getBigDecimal("dropqty");
                    String billstatus = planOrder.getString("billstatus");
                    String schedule = planOrder.getString("schedule");
                    // The amount to give back comes from the log, e.g. dropped 30 and log quantity
                    // 10 leave 20. Because the same object is reused, a second log of 5 for that
                    // plan order then leaves 15.
                    BigDecimal newdropQty = dropQty.subtract(qty);
                    // writeBackPlanOrder sets status D once the dropped quantity reaches the order
                    // quantity; giving quantity back means the order returns to C.
                    if ("D".equals(billstatus)) {
                        planOrder.set("billstatus", BillStatus.C.name());
                    }
                    //正常情况下已投放数量不小于本次投放数量
                    if (dropQty.compareTo(qty) >= 0) {
                        planOrder.set("dropqty", newdropQty);
                        // A remainder above zero marks the order partly dropped (C); exactly zero
                        // marks it not dropped (A). For example, 20 gives C and 0 gives A.
                        if (newdropQty.compareTo(BigDecimal.ZERO) > 0) {
                            planOrder.set("dropstatus", PlanOrderConst.DropStatusEnum.C.name());
                        } else if (newdropQty.compareTo(BigDecimal.ZERO) == 0) {
                            planOrder.set("dropstatus", PlanOrderConst.DropStatusEnum.A.name());
                        }
                        if (StringUtils.isNotBlank(schedule)) {
                            // The schedule is reset to a single space, the same value
                            // writeBackPlanOrder writes after a drop.
                            planOrder.set("schedule", " ");
                        }
                        // The same plan order can be added more than once when several target
                        // orders reference it; the save receives the one object holding the
                        // combined changes.
                        planOrderLists.add(planOrder);

                        // dropLogMap keeps one log per plan order id for the batch write after the
                        // loop; any further log for the same plan order goes into repeatdropLogMap
                        // instead.
                        if (repeatdropLog == null) {
                            dropLogMap.put(planorderid, dropLog);
                        } else {
                            // 如果处理过就记录重复数据
                            repeatdropLogMap.put(planorderid, dropLog);
                        }
                        // Repeated logs are marked cancelled here, one entry at a time, because
                        // dropLogMap cannot hold a second log under the same plan order id.
                        PlanOrderHelper.recordDropPlanorderLog(repeatdropLogMap, DropPlanOrderConst.DropStatusEnum.C.name(), " ");
                    }
                }
                //记录撤销投放日志
                PlanOrderHelper.recordDropPlanorderLog(dropLogMap, DropPlanOrderConst.DropStatusEnum.C.name(), " ");
                //更新计划订单
                SaveServiceHelper.save(planOrderLists.toArray(new DynamicObject[0]));
            } catch (Throwable throwable) {
                // Any failure rolls back the log updates and the plan order save together. The
                // throwable is logged and rethrown, so the caller sees the failure.
                log.error(throwable.getMessage(), throwable);
                handle.markRollback();
                // Checked throwables and errors are wrapped in a RuntimeException; runtime
                // exceptions are rethrown as they are.
                throw throwable instanceof RuntimeException ? (RuntimeException) throwable : new RuntimeException(throwable);
            }
        }
    }

    /**
     * Delegates with a null rule, so the target entity and conversion rules are resolved from the
     * drop configuration for each order type.
     */
    @Override
    public Map<String, Object> dropPlanOrder(List<Long> orderIds, String entityNumber, DynamicObject dropConfigure,
                                             Map<Long, BigDecimal> planOrderIdQty) {
        return dropPlanOrder(orderIds, entityNumber, dropConfigure, planOrderIdQty, null);
    }

    /**
     * Returns a map with "error" (plan order id to message) and "success" (list of source ids that
     * produced saved target bills). When no orders load, the map is returned empty, without either
     * key.
     */
    @Override
    public Map<String, Object> dropPlanOrder(List<Long> orderIds, String entityNumber, DynamicObject dropConfigure,
                                             Map<Long, BigDecimal> planOrderIdQty, ConvertRuleElement loadRule) {
        Map<String, Object> result = new HashMap<>(8);
        // The same field list is reused by every later reload of plan orders in the drop path.
        StringBuilder selectfield = new StringBuilder("id,billno,dropstatus,schedule,qty,billstatus,materialspread,entryentity,proorpurorg,bom,orderqty,unfoldbomdate,startdate,material,dropqty,ordertype,tracknumber,billtype,org,planscope,unit,configuredcode,supplier,planoperatenum");
        DynamicObject[] orders = BusinessDataServiceHelper.load(entityNumber, selectfield.toString(), new QFilter[]{new QFilter("id", "in", orderIds)});
        if (orders == null || orders.length == 0) {
            return result;
        }
        //订单id作为key保存数据，msg作为下游提示
        Map<Long, String> errorMap = new HashMap<>(8);
        result.put("error", errorMap);

        List<Long> successIds = new ArrayList<>(100);
        result.put("success", successIds);

        //第一层map key：组织id， value：第二层map；key：订单类型，value：订单id集合
        Map<Long, Map<String, List<Long>>> orgOrderIdByTypeMaps = new HashMap<>(orders.length);
        // 保存订单id对应的订单编码，用于不存放对应转换规则记录错误信息
        Map<Long, String> orderIdNumberMap = new HashMap<>(orders.length);

        // map key:订单类型，value:指定的转换规则
        Map<String, ConvertRuleElement> orderIdloadRuleMap = new HashMap<>(orders.length);

        // Used only to build failure log records for orders that never reach a push.
        Map<Long, DynamicObject> orderMap = Arrays.stream(orders).collect(Collectors.toMap(v -> v.getLong("id"), v -> v));

        for (DynamicObject order : orders) {
            String ordertype = order.getString("ordertype");
            // Orders with a blank order type are left out of every group and appear in neither the
            // success nor the error result.
            if(StringUtils.isBlank(ordertype)) {
                continue;
            }
            Long proorpurorg = order.getDynamicObject("proorpurorg").getLong("id");
            // Builds org, then type, then ids, e.g. org 1 with types P and Q gives {1: {P: [ids],
            // Q: [ids]}}.
            Map<String, List<Long>> orgDataMap = orgOrderIdByTypeMaps.get(proorpurorg);
            if (orgDataMap == null) {
                orgDataMap = new HashMap<>(8);
            }
            List<Long> orderIdLists = orgDataMap.get(ordertype);
            if (orderIdLists == null) {
                orderIdLists = new ArrayList<>(50);
            }
            orderIdLists.add(order.getLong("id"));
            orgDataMap.put(ordertype, orderIdLists);
            orderIdNumberMap.put(order.getLong("id"), order.getString("billno"));
            orgOrderIdByTypeMaps.put(proorpurorg, orgDataMap);
            // When a rule is passed, every order type maps to it, so every group takes the branch
            // that pushes directly with that rule.
            if (loadRule != null) {
                orderIdloadRuleMap.put(ordertype, loadRule);
            }
        }

        //遍历每个组织维度，进行投放
        boolean isDefDropConfigure = false;
        // A configuration passed in applies to every org; otherwise one is looked up for each org
        // and may be null.
        if (dropConfigure != null) {
            isDefDropConfigure = true;
        }
        for (Map.Entry<Long, Map<String, List<Long>>> map : orgOrderIdByTypeMaps.entrySet()) {
            Long proorpurorg = map.getKey();
            if (!isDefDropConfigure) {
                // 获取组织对应的投放配置
                dropConfigure = PlanOrderHelper.getDropConfigure(proorpurorg, null);
            }
            // With no configuration, every order of this org gets the message formatted with its
            // bill number and a failure log, and the loop moves on to the next org.
            if (dropConfigure == null) {
                // 不存在有效的投放配置
                String error = ResManager.loadKDString("投放下游单据时失败：计划订单编码“%s”未匹配到相应的投放配置。", "PlanOrderDropServiceImpl_0", "mpscmm-msplan-mservice", new Object[0]);
                Map<Long, String> errMapToLog = new HashMap<>(map.getValue().size());
                for (List<Long> planorderIds : map.getValue().values()) {
                    setError(error, planorderIds, orderIdNumberMap, errorMap, errMapToLog);
                }
                // 记录失败的投放日志
                PlanOrderHelper.recordDropFailLog(orderIds, errMapToLog, orderMap, entityNumber, planOrderIdQty);
                continue;
            }

            //遍历同一个组织下相同订单类型的集合
            for (Map.Entry<String, List<Long>> entry : map.getValue().entrySet()) {
                String ordertype = entry.getKey();
                List<Long> orderIdsList = entry.getValue();

                //根据订单类型，找到订单类型对应的计划订单目标实体
                String targetEntity = null;
                if (orderIdloadRuleMap.get(ordertype) == null) {
                    // The target entity comes from the configuration for this order type, and all
                    // rules from the plan order entity to that target are listed.
                    targetEntity = PlanOrderHelper.getTargetEntityByorderType(ordertype, dropConfigure);
                    List<ConvertRuleElement> rules = BOTPHelper.getRules(entityNumber, targetEntity);
                    // 移除有规则的订单，剩下的即是没有规则的订单
                    Map<ConvertRuleElement, Set<Long>> ruleIds = BOTPHelper.excludeConvertRule(rules, orderIdsList, entityNumber);
                    // If any id remains, only those ids get the error, and the rule groups are
                    // pushed only when every order in the group matched a rule.
                    if(orderIdsList != null && orderIdsList.size() > 0) {
                        // 计划订单不存在转换规则，该组织下所有计划订单投放失败
                        String error = ResManager.loadKDString("计划订单投放下游单据时失败：计划订单编码“%s”不存在匹配的转换规则，或者原始转换规则被禁用。", "PlanOrderDropServiceImpl_1", "mpscmm-msplan-mservice", new Object[0]);
                        Map<Long, String> errMapToLog = new HashMap<>(orderIdsList.size());
                        setError(error, orderIdsList, orderIdNumberMap, errorMap, errMapToLog);
                        PlanOrderHelper.recordDropFailLog(orderIds, errMapToLog, orderMap, entityNumber, planOrderIdQty);
                    } else {
                        // Each rule is pushed separately with the set of orders it covers.
                        for (Map.Entry<ConvertRuleElement, Set<Long>> rule : ruleIds.entrySet()) {
                            ConvertRuleElement key = rule.getKey();
                            List<Long> planorderIds = new ArrayList<>(rule.getValue());
                            dealLoadRuleData(key, planorderIds, orderIdNumberMap, errorMap, entityNumber,
                                    planOrderIdQty, selectfield, successIds, dropConfigure, orderMap);
                        }
                    }
                } else {
                    dealLoadRuleData(loadRule, orderIdsList, orderIdNumberMap, errorMap, entityNumber,
                            planOrderIdQty, selectfield, successIds, dropConfigure, orderMap);
                }
            }
        }
        return result;
    }

    /**
     *
     * @param loadRule 下推转换规则
     * @param orderIdsList 需要进行该转换规则下推的单据id集合
     */
    private void dealLoadRuleData(ConvertRuleElement loadRule, List<Long> orderIdsList,
                                  Map<Long, String> orderIdNumberMap, Map<Long, String> errorMap, String entityNumber,
                                  Map<Long, BigDecimal> planOrderIdQty,
                                  StringBuilder selectfield, List<Long> successIds, DynamicObject dropConfigure,
                                  Map<Long, DynamicObject> orderMap) {
        // The rule id is passed on as the push configuration, and the rule's target entity decides
        // which bill type is created.
        String billtoconfig = loadRule.getId();
        String targetEntity = loadRule.getTargetEntityNumber();
        // 下推的计划订单id
        List<Long> planOrderIds = new ArrayList<>(orderIdsList.size());
        //获取订单对应的原始单据业务单据主键字段
        String sourceLoadField = PlanOrderHelper.getSourceLoadField(loadRule);
        // Without a source field, the created target bills cannot be traced back to their plan
        // orders, so every order in the list fails here and gets a failure log.
        if (StringUtils.isBlank(sourceLoadField)) {
            String error = ResManager.loadKDString("计划订单投放下游单据失败：计划订单编码“%s”的转换规则未设置来源字段，请参考预设转换规则配置。", "PlanOrderDropServiceImpl_2", "mpscmm-msplan-mservice", new Object[0]);
            Map<Long, String> errMapToLog = new HashMap<>(orderIdsList.size());
            setError(error, orderIdsList, orderIdNumberMap, errorMap,errMapToLog);
            PlanOrderHelper.recordDropFailLog(orderIdsList, errMapToLog, orderMap, entityNumber, planOrderIdQty);
            return;
        }

        // A null or empty quantity map is replaced by an empty map, so later helpers never receive
        // null.
        Map<Long, BigDecimal> planOrderIdQtyMap = new HashMap<>(orderIdsList.size());
        if (planOrderIdQty != null && planOrderIdQty.size() > 0) {
            planOrderIdQtyMap = planOrderIdQty;
        }
        // Filled by the helper during preparation and carried through push, save and write-back as
        // the drop log entries to record.
        Map<Long, Map<String, Object>> dropLogMap = new HashMap<>(orderIdsList.size());
        // 将订单及下推所需的数据组织完成
        PushOrderResult dropPlanOrderResult = PlanOrderHelper.dropPlanOrder(orderIdsList, entityNumber,
                selectfield.toString(), planOrderIdQtyMap, dropLogMap, targetEntity);
        Map<Long, String> errors = dropPlanOrderResult.getErrorMap();
        String type = PlanOrderCacheMrg.getType4PlanOrderDropStatus();
        // Orders that failed preparation get their messages added to the result and their cache
        // entries cleared.
        if (errors != null && errors.size() > 0) {
            errorMap.putAll(errors);
            //删除缓存
            updateFailResultInfo(errors, type);
        }
        // Only ids that passed preparation are reloaded, so the push works on current field
        // values.
        planOrderIds = dropPlanOrderResult.getPlanOrderIds();
        DynamicObject[] planorders = BusinessDataServiceHelper.load(entityNumber, selectfield.toString(), new QFilter[]{new QFilter("id", "in",
                planOrderIds)});
        if (planorders == null || planorders.length <= 0) {
            return;
        }
        // 下推的目标单执行保存
        doBizOp(planorders, type, planOrderIdQtyMap, orderIdNumberMap, dropLogMap, billtoconfig, targetEntity, successIds, errorMap, entityNumber, sourceLoadField, dropConfigure);
    }

    /**
     * Formats the message with each order's bill number and writes it both to the result map and
     * to the map used for failure logs; an id with no bill number formats as "null".
     */
    private void setError(String error, List<Long> orderIdsList, Map<Long, String> orderIdNumberMap, Map<Long, String> errorMap, Map<Long, String>errorMapToLog) {
        for (Long orderId : orderIdsList) {
            String number = orderIdNumberMap.get(orderId);
            errorMap.put(orderId, String.format(error, number));
            errorMapToLog.put(orderId, String.format(error, number));
        }
    }

    /**
     * 投放时，引入订单、目标实体、订单下推数据，生成目标单
     *
     * @param dropLogMap        投放时需要更新的订单投放日志
     */
    private void doBizOp(DynamicObject[] orders, String type, Map<Long, BigDecimal> planOrderIdQtyMap,
                         Map<Long, String> planOrderIdBillNo, Map<Long, Map<String, Object>> dropLogMap,
                         String billtoconfig, String targetEntity, List<Long> successIds, Map<Long, String> errorMap, String entityNumber, String sourceLoadField, DynamicObject dropConfigure) {
        // Collects the ids as numbers for the push, as strings for cache clearing, and as a map
        // for tracing target bills back to their source orders.
        List<Long> sourceBillPks = new ArrayList<>(orders.length);
        List<String> orderidsstr = new ArrayList<>(orders.length);
        Map<Long, DynamicObject> orderMap = new HashMap<>(orders.length);
        for (DynamicObject order : orders) {
            Long id = order.getLong("id");
            sourceBillPks.add(id);
            orderidsstr.add(id.toString());
            orderMap.put(id, order);
        }
        //查找投放配置对应的自定义处理算法，不存在则不执行自定义处理
        DynamicObject algoregLoad = dropConfigure.getDynamicObject("algoregister");
        IDropDataCtrlService dropDataCtrlService = getDropDataCtrlPlugin(algoregLoad);
        // 根据计划订单凭借下推所需字段，将数据组织下来
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // Builds the target bills in memory from the plan orders; validation failures come back in
        // the error map rather than as exceptions.
        PushOrderResult pushResult = PlanOrderHelper.push(entityNumber, targetEntity, sourceBillPks, orders, planOrderIdQtyMap, dropLogMap, billtoconfig, dataEntityType);
        List<DynamicObject> targetBills = pushResult.getTargetOrders();
        //投放校验失败
        if (pushResult.getErrorMap() != null && pushResult.getErrorMap().size() > 0) {
            errorMap.putAll(pushResult.getErrorMap());
            //删除缓存
            updateFailResultInfo(pushResult.getErrorMap(), type);
        }
        // With no target bill created, the cache entries of every order in this batch are cleared
        // and nothing is saved.
        if (targetBills == null || targetBills.isEmpty()) {
            PlanOrderCacheMrg.clearCaches(type, orderidsstr.toArray(new String[0]));
            return;
        }

        DynamicObject[] dynamicObjects = new DynamicObject[targetBills.size()];
        targetBills.toArray(dynamicObjects);
        Date nowdate = new Date();
        // 记录生成成功的计划订单，最后回写使用
        List<DynamicObject> planOrdersList = new ArrayList<>(targetBills.size());
        // 记录目标单id
        Map<Object, DynamicObject> targetOrderMap = new HashMap<>(targetBills.size());
        if (targetBills != null && targetBills.size() >= 1) {
            for (DynamicObject targetBill : targetBills) {
                // All target bills get the same timestamp, which is also used later as the drop
                // time on the plan orders.
                targetBill.set("createtime", nowdate);
                //工单类目标单记录分录物料信息日志
                if ("om_mftorder".equals(targetEntity) || "pom_mftorder".equals(targetEntity)) {
                    DynamicObjectCollection materialentrys = targetBill.getDynamicObjectCollection("treeentryentity");
                    for (DynamicObject materialentry : materialentrys) {
                        if (materialentry == null) {
                            continue;
                        }
                        Long material = 0L;
                        if (materialentry.get("material") instanceof DynamicObject) {
                            material = ((DynamicObject) materialentry.get("material")).getLong("id");
                        } else if (materialentry.get("material") instanceof Long) {
                            material = (Long) materialentry.get("material");
                        }
                        log.info("来源单" + targetBill.get("billno") + "下推查询物料业务信息id为" + material);
                    }
                }
                targetOrderMap.put(targetBill.getLong("id"), targetBill);
                // The source plan order ids are read from the configured source field; an order
                // can be added more than once when several target bills point to it.
                List<Long> sourceBillIds = PlanOrderHelper.getSourceBillId(targetBill, targetEntity, sourceLoadField);
                for (Long sourceBillId : sourceBillIds) {
                    log.info("目标单[{}]的源单字段为[{}]，字段值为[{}]",
                            targetBill.get("billno"), sourceLoadField, sourceBillId);
                    DynamicObject order = orderMap.get(sourceBillId);
                    if (order != null) {
                        planOrdersList.add(order);
                    } else {
                        log.info("目标单[{}]的源单字段为[{}]，字段值为[{}]，未找到对应的计划订单",
                                targetBill.get("billno"), sourceLoadField, sourceBillId);
                    }
                }
            }
        }
        // 存在目标单，保存目标单，并将成功的计划订单回写
        if (planOrdersList == null || planOrdersList.size() == 0) {
            return;
        }
        // The save operation defaults to "save" unless a custom service names another one for the
        // target entity.
        String customOperation = "save";
        if (dropDataCtrlService != null) {
            customOperation = dropDataCtrlService.getCustomOperation(targetEntity);
        }
        PushOrderResult saveResult = PlanOrderHelper.saveTargetOrder(planOrdersList.toArray(new DynamicObject[0]), targetEntity,
                dynamicObjects, targetOrderMap, planOrderIdQtyMap, dropLogMap, nowdate,
                sourceLoadField, dataEntityType, customOperation);
        Map<Long, String> errorSaveMap = saveResult.getErrorMap();
        // Save failures are added to the result and their cache entries cleared; the custom
        // service then gets the whole accumulated error map, not only the save errors.
        if (errorSaveMap != null && errorSaveMap.size() > 0) {
            errorMap.putAll(errorSaveMap);
            //删除缓存
            updateFailResultInfo(errorSaveMap, type);
            if (dropDataCtrlService != null) {
                dropDataCtrlService.failCustomHanleData(orders, errorMap, targetEntity);
            }
        }
        List<Object> successPkIds = saveResult.getSuccessPkIds();
        Map<Long, Map<String, Object>> dropSuccessLogMap = saveResult.getDropLogMap();
        if (successPkIds == null || successPkIds.size() <= 0) {
            return;
        }
        // Maps each source plan order id to its target primary key; when several targets share a
        // source, the last one read wins.
        Map<Object, Object> map = new HashMap<>(successPkIds.size());
        List<String> successIdStrs = new ArrayList<>(successPkIds.size());
        for (Object successPkId : successPkIds) {
            DynamicObject targetOrder = targetOrderMap.get(successPkId);
            List<Long> sourceBillIds = PlanOrderHelper.getSourceBillId(targetOrder, targetEntity, sourceLoadField);
            // successIds gets every traced id, duplicates included, while the string list for
            // cache clearing is taken from a de-duplicated set.
            successIds.addAll(sourceBillIds);
            Set<Long> ids = new HashSet<>(sourceBillIds);
            for (Long sourceBillId : ids) {
                successIdStrs.add(sourceBillId.toString());
                // 记录计划订单id和生成目标单id
                map.put(sourceBillId, successPkId);
            }
        }
        // Write-back and cache clearing run only when at least one saved target bill traced back
        // to a plan order.
        if (successIdStrs.size() > 0) {
            writeBackPlanOrder(successIds, dropSuccessLogMap, dropDataCtrlService, nowdate, dataEntityType, errorMap, planOrderIdQtyMap, saveResult, successPkIds, targetOrderMap, map, targetEntity);
            //删除缓存
            PlanOrderCacheMrg.clearCaches(type, successIdStrs.toArray(new String[0]));
        }

    }

    /**
     * @param successIds              成功的源单id
     * @param dropSuccessLogMap       成功的投放日志Map
     * @param dropDataCtrlService     投放自定义处理服务
     * @param nowdate                 操作日期
     * @param dataEntityType          计划订单主实体
     * @param errorMap                失败原因map
     * @param planOrderIdQtyMap       计划订单id和本次下推数量信息
     * @param saveResult              返回保存错误的结果
     * @param successPkIds            目标单主键
     * @param targetOrderMap          目标单id和目标单
     * @param sourceTargetBilIds      计划订单和目标单对应关系
     * @param targetEntity            目标实体
     */
    private void writeBackPlanOrder(List<Long> successIds, Map<Long, Map<String, Object>> dropSuccessLogMap, IDropDataCtrlService dropDataCtrlService, Date nowdate, MainEntityType dataEntityType, Map<Long, String> errorMap, Map<Long, BigDecimal> planOrderIdQtyMap, PushOrderResult saveResult, List<Object> successPkIds, Map<Object, DynamicObject> targetOrderMap, Map<Object, Object> sourceTargetBilIds, String targetEntity) {
        // 保存成功的计划订单集合
        DynamicObject[] planorders = null;
        try {
            // 成功下推的计划订单id集合
            planorders = BusinessDataServiceHelper.load(successIds.toArray(new Object[0]), dataEntityType);
            for (DynamicObject planorder : planorders) {
                // 订单数量、已投放数量
                BigDecimal orderQty = planorder.getBigDecimal("orderqty");
                BigDecimal dropQty = planorder.getBigDecimal("dropqty");
                // An order whose dropped quantity equals its order quantity is marked fully
                // dropped (D), e.g. order 100 and dropped 100.
                if (dropQty.compareTo(orderQty) == 0) {
                    planorder.set("billstatus", "D");
                }
                planorder.set("schedule", " ");
                planorder.set("droptime", nowdate);
                //处理需求数量
                PlanOrderHelper.dealDropRequireqty(planorder, dropQty);
            }
            // 调用自定义处理数据逻辑
            List<DynamicObject> customHanleData = new ArrayList<>();
            // By default every reloaded plan order is saved; a custom service may return a
            // different list, and only that list is saved.
            Collections.addAll(customHanleData,planorders);
            if (dropDataCtrlService != null) {
                customHanleData = dropDataCtrlService.customHanleData(planorders, sourceTargetBilIds, targetOrderMap, targetEntity);
            }
            SaveServiceHelper.save(customHanleData.toArray(new DynamicObject[0]));
            // 投放成功，记录日志
            PlanOrderHelper.recordDropPlanorderLog(dropSuccessLogMap, DropPlanOrderConst.DropStatusEnum.D.name(), " ");
        } catch (Exception e) {
            // planorders is still null here if the reload itself failed; it is passed on to the
            // failure helpers as it is.
            log.error("计划订单投放下游单据时保存失败，" + e.getMessage(), e);
            String errorStr = ResManager.loadKDString("计划订单投放下游单据时保存失败：计划订单编码“%s”投放系统繁忙，异常信息为", "PlanOrderDropServiceImpl_3", "mpscmm-msplan-mservice", new Object[0]);
            StringBuilder error = new StringBuilder();
            error.append(errorStr);
            // The localized prefix keeps its bill number placeholder unformatted, and the
            // exception message is appended through the second resource string.
            error.append(String.format(ResManager.loadKDString("%s，请稍后再试。", "PlanOrderDropServiceImpl_4", "mpscmm-msplan-mservice", new Object[0]), e.getMessage()));
            PlanOrderHelper.failInfoUpdate(error.toString(), planorders,
                    saveResult, errorMap, planOrderIdQtyMap, dropSuccessLogMap);
            if (dropDataCtrlService != null) {
                dropDataCtrlService.failCustomHanleData(planorders, errorMap, targetEntity);
            }
        }
    }

    /**
     * 获取投放自定义处理服务
     */
    private IDropDataCtrlService getDropDataCtrlPlugin(DynamicObject dynamicObject) {
        // Creates the configured class by reflection using its no-argument constructor; a missing
        // class name, an unknown class or a failed construction is logged and yields null, so the
        // drop continues without custom handling.
        IDropDataCtrlService dropDataCtrlService = null;
        try {
            if (dynamicObject != null) {
                String algoimpletcalss = dynamicObject.getString("algoimpletcalss");
                dropDataCtrlService = (IDropDataCtrlService) Class.forName(algoimpletcalss).newInstance();
            }
        } catch (InstantiationException | NullPointerException | ClassNotFoundException
                | IllegalAccessException exp) {
            log.error(exp.getMessage(), exp);
        }
        return dropDataCtrlService;
    }

    /**
     * 更新缓存的结果信息
     */
    private void updateFailResultInfo(Map<Long, String> errorMap, String type) {
        // Clears the status cache of every failed id under the given cache type; a null or empty
        // map does nothing.
        if (errorMap == null || errorMap.size() == 0) {
            return;
        }
        List<String> errorIds = new ArrayList<>(errorMap.size());
        for (Long id : errorMap.keySet()) {
            errorIds.add(id.toString());
        }
        PlanOrderCacheMrg.clearCaches(type, errorIds.toArray(new String[0]));
    }
}
