/*
 * Supports turning plan orders into downstream documents, along with the date and quantity math
 * around them. dropPlanOrder checks the orders, flags the passing ones as dropping in the cache
 * and opens a drop log for each. push builds unsaved target documents from a conversion rule's
 * field map. saveTargetOrder runs the save operation and raises each source order's dropped
 * quantity and drop status. All three share the caller's dropLogMap keyed by plan-order id: push
 * and saveTargetOrder only extend logs that dropPlanOrder created, and failures from every step
 * are saved through recordDropFailLog. Dates move over a calendar's rest days, and quantities
 * scale by ratio and round to unit precision.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.common.cache.PlanOrderCacheMrg;
import kd.mpscmm.common.consts.DropPlanOrderConst;
import kd.mpscmm.common.consts.PlanOrderConst;
import kd.mpscmm.common.entity.planorder.PushOrderResult;
import kd.mpscmm.common.enums.MaterialAttrEnum;

/**
 * 计划订单工具：日历与提前期、拆分数量计算、投放配置、下推与保存目标单、投放日志
 */
public class PlanOrderHelper {

    /**
     * Used only by push, to record the exception of a failed conversion.
     */
    private static final Log logger = LogFactory.getLog(PlanOrderHelper.class);

    /**
     * 日历条目的工作日类型
     */
    private static final String WORKDAY = "1";

    /**
     * Drop configuration entity; its entryentity rows pair an order type with a target entity.
     */
    private static final String DROP_CONFIGURE = "mrp_dropconfigure";

    private PlanOrderHelper() {
    }

    public static String formatDateTime(Date date) {
        // A new formatter is built on each call because SimpleDateFormat instances are not
        // thread-safe; it uses the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * 物料启用了影响计划的辅助属性而辅助属性为空时返回true
     */
    public static boolean dealAuxptyEntry(DynamicObject material, DynamicObject auxproperty) {
        // Any of these ends the check with false: no material, an aux property already filled, or
        // aux properties switched off for the material.
        if (material == null || auxproperty != null || !material.getBoolean("isuseauxpty")) {
            return false;
        }
        for (DynamicObject auxpty : material.getDynamicObjectCollection("auxptyentry")) {
            // A single plan-affecting aux property row is enough to return true.
            if (auxpty.getBoolean("isaffectplan")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 组织下已审核、可用的物料信息（如物料计划信息），不存在时返回null
     */
    public static DynamicObject getMaterialInfo(Long materialId, Long orgId, String entityNumber, String selectFields, QFilter filter) {
        // Only audited ("C") and enabled ("1") rows created by the org for that master material
        // qualify.
        QFilter qFilter = new QFilter("masterid", "=", materialId).and("createorg", "=", orgId)
                .and(PlanOrderConst.KEY_STATUS, "=", "C").and(PlanOrderConst.KEY_ENABLE, "=", "1");
        if (filter != null) {
            // The extra filter is ANDed onto the fixed conditions.
            qFilter = qFilter.and(filter);
        }
        return BusinessDataServiceHelper.loadSingleFromCache(entityNumber, selectFields, qFilter.toArray());
    }

    // ------------------------------------------------------------ 日历与提前期

    /**
     * 指定的日历，未指定时取组织的默认（isFault）、启用、已审核日历
     */
    public static DynamicObject getCalendar(Long calendarId, Long orgId, String isFault) {
        // An id of zero counts as not given, like null, and falls through to the org default.
        if (calendarId != null && calendarId != 0L) {
            // An explicit id loads the whole calendar regardless of org, enabled state or audit
            // state.
            return BusinessDataServiceHelper.loadSingleFromCache(calendarId, PlanOrderConst.KEY_CALENDAR);
        }
        QFilter filter = new QFilter(PlanOrderConst.KEY_CREATEORG, "=", orgId).and(PlanOrderConst.KEY_ISFAULT, "=", isFault)
                .and(PlanOrderConst.KEY_ENABLE, "=", "1").and(PlanOrderConst.KEY_STATUS, "=", "C");
        // The default lookup loads only the id and the two date-entry fields named in
        // PlanOrderConst.
        return BusinessDataServiceHelper.loadSingleFromCache(PlanOrderConst.KEY_CALENDAR,
                "id," + PlanOrderConst.KEY_DATEENTRY_WORKDATE + "," + PlanOrderConst.KEY_DATEENTRY_DATETYPE, filter.toArray());
    }

    /**
     * 日历中标为非工作日的日期（yyyyMMdd）
     */
    private static Set<String> getRestDays(DynamicObject calendar) {
        Set<String> restDays = new HashSet<>(16);
        // Dates are keyed as yyyyMMdd text, so moveWorkDays compares whole days and ignores the
        // time of day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        for (DynamicObject day : calendar.getDynamicObjectCollection("dateentry")) {
            // Entries without a date are skipped; any date type other than WORKDAY, null included,
            // counts as a rest day.
            if (day.getDate("workdate") != null && !WORKDAY.equals(day.getString("datetype"))) {
                restDays.add(sdf.format(day.getDate("workdate")));
            }
        }
        return restDays;
    }

    /**
     * 从date起（含当天）组织默认日历中最近的工作日，无默认日历时返回date
     */
    public static Date getRecentWorkDate(Date date, Long orgId) {
        // Always uses the org's default calendar ("1"), never a specific calendar id.
        DynamicObject calendar = getCalendar(null, orgId, "1");
        // A null date or a missing default calendar returns the date unchanged.
        if (date == null || calendar == null) {
            return date;
        }
        // A move of zero steps gives the same day if it is a workday, else the next workday; with
        // weekends off, a Saturday becomes the Monday.
        return moveWorkDays(date, 0, getRestDays(calendar));
    }

    /**
     * 需求日期：开始日期加上提前期天数；非外购物料且组织有默认日历时按工作日计算
     */
    public static Date getReqDate(Date date, Integer leadtime, Long orgId, String materialattr) {
        if (date == null) {
            return null;
        }
        // A null lead time counts as zero days.
        int days = leadtime == null ? 0 : leadtime;
        // Purchased parts skip the calendar lookup, so they always count plain calendar days.
        DynamicObject calendar = MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr) ? null : getCalendar(null, orgId, "1");
        if (calendar == null) {
            // Calendar-day path: a Friday plus 3 days is the Monday, weekend included.
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.add(Calendar.DAY_OF_MONTH, days);
            return c.getTime();
        }
        // Workday path with Saturday and Sunday off: a Friday plus 2 gives the Tuesday.
        return moveWorkDays(date, days, getRestDays(calendar));
    }

    /**
     * 移动days个工作日（负数向前）；days为0时取当天或之后最近的工作日
     */
    private static Date moveWorkDays(Date date, int days, Set<String> restDays) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Negative days walk backward with the same counting.
        int step = days < 0 ? -1 : 1;
        int left = Math.abs(days);
        // Caps the walk at 3660 day steps; if no stop is reached, the date 3660 days away in the
        // walking direction is returned.
        for (int guard = 0; guard < 3660; guard++) {
            boolean workDay = !restDays.contains(sdf.format(c.getTime()));
            // Reached with left at 0 only when days was 0, because a count that hits zero breaks
            // below; it stops on the first workday at or after the start.
            if (workDay && left == 0) {
                break;
            }
            // The start day itself is never counted (guard 0), so moving 1 day from a Monday lands
            // on the Tuesday.
            if (workDay && guard > 0) {
                left--;
                if (left == 0) {
                    break;
                }
            }
            // Rest days are stepped over without using up any of the count.
            c.add(Calendar.DAY_OF_MONTH, step);
        }
        return c.getTime();
    }

    // ------------------------------------------------------------ 数量

    private static BigDecimal round(BigDecimal qty, DynamicObject unit) {
        // Unit precision sets the scale, and 10 places are kept when there is no unit or no
        // precision; e.g. 2.345 at precision 2 becomes 2.35 (HALF_UP).
        int precision = unit == null || unit.get(PlanOrderConst.UNIT_PRECISION) == null ? 10 : unit.getInt(PlanOrderConst.UNIT_PRECISION);
        return qty.setScale(precision, RoundingMode.HALF_UP);
    }

    /**
     * 按订单数量由oldOrderQty变为newOrderQty的比例，以planOrder第index行订单物料（没有时取entry）的标准用量和需求数量
     * 重算targetEntry的数量，按分录单位精度四舍五入；原数量为0时不重算
     */
    public static void recalCulationQty(DynamicObject entry, DynamicObject planOrder, DynamicObject targetEntry, int index,
            BigDecimal newOrderQty, BigDecimal oldOrderQty) {
        // Returns before any division, so a zero or missing old quantity leaves targetEntry
        // untouched.
        if (oldOrderQty == null || oldOrderQty.signum() == 0 || newOrderQty == null) {
            return;
        }
        DynamicObjectCollection entrys = planOrder.getDynamicObjectCollection(PlanOrderConst.ENTRY_ENTITY);
        // An index past the plan order's entry rows falls back to entry, e.g. index 3 with three
        // rows uses entry.
        DynamicObject source = index < entrys.size() ? entrys.get(index) : entry;
        DynamicObject unit = targetEntry.getDynamicObject(PlanOrderConst.ENTRY_UNIT);
        for (String key : new String[] {PlanOrderConst.ENTRY_STANDQTY, PlanOrderConst.ENTRY_REQUIREQTY}) {
            // Scales by new/old with 10 places before rounding to the unit, e.g. required 30 with
            // the order quantity changed from 100 to 40 gives 12.
            BigDecimal qty = source.getBigDecimal(key).multiply(newOrderQty).divide(oldOrderQty, 10, RoundingMode.HALF_UP);
            // Both quantities round with the target entry's unit, even when the source is a
            // different row.
            targetEntry.set(key, round(qty, unit));
        }
    }

    /**
     * 联副产品总数量 = 单位数量 × 订单数量
     */
    public static void recalCulationCopentrysQty(DynamicObjectCollection copEntrys, BigDecimal newOrderQty) {
        if (copEntrys == null || newOrderQty == null) {
            return;
        }
        for (DynamicObject copEntry : copEntrys) {
            // Multiplies by newOrderQty directly with no ratio, e.g. a unit quantity of 0.5 and an
            // order quantity of 40 give 20.
            BigDecimal allQty = copEntry.getBigDecimal(PlanOrderConst.COPENTRY_QTY).multiply(newOrderQty);
            copEntry.set(PlanOrderConst.COPENTRY_ALLQTY, round(allQty, copEntry.getDynamicObject(PlanOrderConst.COPENTRY_UNIT)));
        }
    }

    /**
     * 已投放需求数量 = 需求数量 × 已投放数量 / 订单数量
     */
    public static void dealDropRequireqty(DynamicObject planOrder, BigDecimal dropQty) {
        BigDecimal orderQty = planOrder.getBigDecimal(PlanOrderConst.ORDER_QTY);
        for (DynamicObject entry : planOrder.getDynamicObjectCollection(PlanOrderConst.ENTRY_ENTITY)) {
            // A zero order quantity gives zero instead of dividing; e.g. required 30 with 40 of
            // 100 dropped gives 12.
            BigDecimal qty = orderQty.signum() == 0 ? BigDecimal.ZERO
                    : entry.getBigDecimal(PlanOrderConst.ENTRY_REQUIREQTY).multiply(dropQty).divide(orderQty, 10, RoundingMode.HALF_UP);
            entry.set(PlanOrderConst.ENTRY_DROPREQUIREQTY, round(qty, entry.getDynamicObject(PlanOrderConst.ENTRY_UNIT)));
        }
    }

    // ------------------------------------------------------------ 投放配置与转换规则

    /**
     * 组织启用的投放配置，不存在时返回null
     */
    public static DynamicObject getDropConfigure(Long orgId, QFilter filter) {
        // Only the org's enabled configurations qualify, and the optional filter is ANDed on.
        QFilter qFilter = new QFilter("org", "=", orgId).and(PlanOrderConst.KEY_ENABLE, "=", "1");
        if (filter != null) {
            qFilter = qFilter.and(filter);
        }
        return BusinessDataServiceHelper.loadSingle(DROP_CONFIGURE, "id,org,algoregister,entryentity.ordertype,entryentity.targetentity",
                qFilter.toArray());
    }

    /**
     * 投放配置中订单类型对应的目标实体，未配置时返回null
     */
    public static String getTargetEntityByorderType(String orderType, DynamicObject dropConfigure) {
        // The first row whose order type matches wins, so later duplicate rows are never read.
        for (DynamicObject entry : dropConfigure.getDynamicObjectCollection(PlanOrderConst.ENTRY_ENTITY)) {
            if (StringUtils.equals(orderType, entry.getString("ordertype"))) {
                return entry.getString("targetentity");
            }
        }
        return null;
    }

    /**
     * 转换规则中携带源单主键（id）的目标单字段
     */
    public static String getSourceLoadField(ConvertRuleElement loadRule) {
        for (Map.Entry<String, String> map : loadRule.getFieldMap().entrySet()) {
            // The comparison ignores case, so a source field written ID or Id also counts, and the
            // first such mapping found supplies the target field.
            if ("id".equalsIgnoreCase(map.getValue())) {
                return map.getKey();
            }
        }
        return null;
    }

    /**
     * 目标单来源字段中的计划订单id；字段为"分录.字段"时取各分录行的值
     */
    public static List<Long> getSourceBillId(DynamicObject targetBill, String targetEntity, String sourceLoadField) {
        List<Long> ids = new ArrayList<>(1);
        // A null bill or a blank field name gives an empty list rather than null.
        if (targetBill == null || StringUtils.isBlank(sourceLoadField)) {
            return ids;
        }
        // Text before the first dot names an entry collection, e.g. "e.src" reads src from each
        // row of entry e.
        int dot = sourceLoadField.indexOf('.');
        List<DynamicObject> rows = new ArrayList<>(1);
        if (dot > 0) {
            rows.addAll(targetBill.getDynamicObjectCollection(sourceLoadField.substring(0, dot)));
        } else {
            // With no dot, indexOf gives -1, so substring(0) below keeps the whole name and it is
            // read from the bill header.
            rows.add(targetBill);
        }
        for (DynamicObject row : rows) {
            long id = row.getLong(sourceLoadField.substring(dot + 1));
            // Zero means no source id and is skipped; an id repeated across rows is kept once, in
            // first-seen order.
            if (id != 0L && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    // ------------------------------------------------------------ 投放

    /**
     * 本次投放数量：指定的数量，未指定时为未投放数量（订单数量 - 已投放数量）
     */
    private static BigDecimal getDropQty(DynamicObject order, Map<Long, BigDecimal> planOrderIdQty) {
        // A null map, or no entry for this id, falls back to the undropped remainder.
        BigDecimal qty = planOrderIdQty == null ? null : planOrderIdQty.get(order.getLong("id"));
        // e.g. an order quantity of 100 with 30 already dropped gives 70.
        return qty != null ? qty : order.getBigDecimal(PlanOrderConst.ORDER_QTY).subtract(order.getBigDecimal(PlanOrderConst.DROPQTY));
    }

    /**
     * 校验计划订单能否投放（已审核、未全部投放、投放数量大于0且不超过未投放数量），记录可投放订单的投放数量、投放日志并置为投放中
     */
    public static PushOrderResult dropPlanOrder(List<Long> orderIds, String entityNumber, String selectFields,
            Map<Long, BigDecimal> planOrderIdQty, Map<Long, Map<String, Object>> dropLogMap, String targetEntity) {
        PushOrderResult result = new PushOrderResult();
        // Ids the load does not find are skipped entirely: they get no error entry and no drop
        // log.
        DynamicObject[] orders = BusinessDataServiceHelper.load(entityNumber, selectFields, new QFilter[] {new QFilter("id", "in", orderIds)});
        // Orders that pass are flagged "true" under the drop-status cache type, keyed by id text,
        // before any downstream document exists.
        String type = PlanOrderCacheMrg.getType4PlanOrderDropStatus();
        Map<Long, DynamicObject> orderMap = new HashMap<>(orders.length);
        for (DynamicObject order : orders) {
            Long id = order.getLong("id");
            orderMap.put(id, order);
            // checkDrop and updateDropLogInfo read status, quantities, billno and the log fields
            // from these loaded orders, so selectFields should list all of them.
            String error = checkDrop(order, planOrderIdQty);
            if (error != null) {
                // The message keeps its %s slot until this point, where the order's number fills
                // it.
                result.getErrorMap().put(id, String.format(error, order.getString(PlanOrderConst.BILLNO)));
                continue;
            }
            BigDecimal qty = getDropQty(order, planOrderIdQty);
            PlanOrderCacheMrg.putCache(type, id.toString(), "true");
            Map<String, Object> dropLog = new HashMap<>(16);
            dropLog.put(DropPlanOrderConst.PROP_BILLNO, order.getString(PlanOrderConst.BILLNO));
            dropLog.put(DropPlanOrderConst.PROP_DROPQTY, qty);
            dropLog.put(DropPlanOrderConst.PROP_SOUREORDER, id);
            updateDropLogInfo(dropLog, order);
            // Writes into the caller's map; push and saveTargetOrder later look up and extend
            // these logs by plan-order id.
            dropLogMap.put(id, dropLog);
            result.getPlanOrderIds().add(id);
        }
        // One failure log per rejected order is saved before returning, so rejected orders are
        // already logged when the caller reads the error map.
        recordDropFailLog(orderIds, result.getErrorMap(), orderMap, entityNumber, planOrderIdQty);
        return result;
    }

    /**
     * 投放前的状态与数量校验，不能投放时返回错误信息（%s为订单编码）
     */
    private static String checkDrop(DynamicObject order, Map<Long, BigDecimal> planOrderIdQty) {
        // The checks run in this order and only the first failure is reported: audit status, then
        // fully dropped, then quantity.
        if (!"C".equals(order.getString(PlanOrderConst.BILLSTATUS))) {
            return ResManager.loadKDString("计划订单“%s”不是已审核状态，不能投放。", "PlanOrderHelper_0", "mpscmm-msplan-business", new Object[0]);
        }
        if (PlanOrderConst.DropStatusEnum.D.name().equals(order.getString(PlanOrderConst.DROPSTATUS))) {
            return ResManager.loadKDString("计划订单“%s”已全部投放。", "PlanOrderHelper_1", "mpscmm-msplan-business", new Object[0]);
        }
        BigDecimal qty = getDropQty(order, planOrderIdQty);
        BigDecimal leftQty = order.getBigDecimal(PlanOrderConst.ORDER_QTY).subtract(order.getBigDecimal(PlanOrderConst.DROPQTY));
        // e.g. an order of 100 with 30 dropped leaves 70: requests of 70 or less pass, while 80 or
        // 0 fail; an order with nothing left and no requested amount gets 0 and fails.
        if (qty.signum() <= 0 || qty.compareTo(leftQty) > 0) {
            return ResManager.loadKDString("计划订单“%s”的投放数量必须大于0且不超过未投放数量。", "PlanOrderHelper_2", "mpscmm-msplan-business", new Object[0]);
        }
        return null;
    }

    /**
     * 按转换规则的字段映射把计划订单下推为目标单（未保存）；映射自订单数量的字段取本次投放数量
     */
    public static PushOrderResult push(String entityNumber, String targetEntity, List<Long> sourceBillPks, DynamicObject[] orders,
            Map<Long, BigDecimal> planOrderIdQty, Map<Long, Map<String, Object>> dropLogMap, String billtoconfig, MainEntityType dataEntityType) {
        PushOrderResult result = new PushOrderResult();
        // billtoconfig is a rule id; this method applies only the rule's field map, not its run
        // condition.
        ConvertRuleElement rule = BOTPHelper.getRule(billtoconfig);
        MainEntityType targetType = EntityMetadataCache.getDataEntityType(targetEntity);
        // One id per input order, so ids[i] lines up with orders[i], and the ids drawn for skipped
        // orders go to no document.
        long[] ids = DB.genLongIds(targetType.getAlias(), orders.length);
        for (int i = 0; i < orders.length; i++) {
            DynamicObject order = orders[i];
            Long orderId = order.getLong("id");
            // Orders outside sourceBillPks build nothing and get no error.
            if (!sourceBillPks.contains(orderId)) {
                continue;
            }
            try {
                DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
                for (Map.Entry<String, String> map : rule.getFieldMap().entrySet()) {
                    // A mapping whose source is the order quantity field copies this drop's
                    // quantity instead, so a partial drop of 40 from an order of 100 gives a
                    // target quantity of 40.
                    Object value = PlanOrderConst.ORDER_QTY.equals(map.getValue()) ? getDropQty(order, planOrderIdQty) : order.get(map.getValue());
                    target.set(map.getKey(), value);
                }
                // Set after the field map, so the pre-generated id overrides any mapped id.
                target.set("id", ids[i]);
                // A number brought over by the field map is kept; otherwise the target's code rule
                // numbers it under the production/purchase org, or under "0" when there is no org.
                if (StringUtils.isBlank(target.getString(PlanOrderConst.BILLNO))) {
                    DynamicObject org = order.getDynamicObject(PlanOrderConst.PRO_OR_PUR_ORG);
                    target.set(PlanOrderConst.BILLNO, CodeRuleServiceHelper.getNumber(targetEntity, target, org == null ? "0" : org.getString("id")));
                }
                Map<String, Object> dropLog = dropLogMap.get(orderId);
                if (dropLog != null) {
                    // Both target-id log properties get the same generated id.
                    dropLog.put(DropPlanOrderConst.PROP_TARGETORDERID, ids[i]);
                    dropLog.put(DropPlanOrderConst.PROP_TARGETORDER, ids[i]);
                    dropLog.put(DropPlanOrderConst.PROP_TARGETBILLNO, target.getString(PlanOrderConst.BILLNO));
                }
                result.getTargetOrders().add(target);
            } catch (RuntimeException e) {
                logger.error("计划订单下推目标单失败", e);
                String error = ResManager.loadKDString("计划订单“%1$s”下推目标单失败：%2$s", "PlanOrderHelper_3", "mpscmm-msplan-business", new Object[0]);
                result.getErrorMap().put(orderId, String.format(error, order.getString(PlanOrderConst.BILLNO), e.getMessage()));
            }
        }
        // Built from every order, but recordDropFailLog only looks at the ids in sourceBillPks.
        Map<Long, DynamicObject> orderMap = new HashMap<>(orders.length);
        for (DynamicObject order : orders) {
            orderMap.put(order.getLong("id"), order);
        }
        recordDropFailLog(sourceBillPks, result.getErrorMap(), orderMap, entityNumber, planOrderIdQty);
        return result;
    }

    /**
     * 执行目标单的保存操作；成功的目标单回写其计划订单的已投放数量和投放状态（全部投放为D，部分投放为C）
     */
    public static PushOrderResult saveTargetOrder(DynamicObject[] planOrders, String targetEntity, DynamicObject[] targetOrders,
            Map<Object, DynamicObject> targetOrderMap, Map<Long, BigDecimal> planOrderIdQty, Map<Long, Map<String, Object>> dropLogMap,
            Date nowdate, String sourceLoadField, MainEntityType dataEntityType, String operation) {
        PushOrderResult result = new PushOrderResult();
        // A linked map, so the fallback errors below follow the input order.
        Map<Long, DynamicObject> orderMap = new LinkedHashMap<>(planOrders.length);
        for (DynamicObject planOrder : planOrders) {
            orderMap.put(planOrder.getLong("id"), planOrder);
        }
        // Runs the named operation on all targets in one call with default options.
        OperationResult op = OperationServiceHelper.executeOperate(operation, targetEntity, targetOrders, OperateOption.create());
        for (IOperateInfo info : op.getAllErrorOrValidateInfo()) {
            // Maps each error back through the target's source field to its plan orders; an info
            // whose key is not in targetOrderMap yields no id and so no error.
            for (Long orderId : getSourceBillId(targetOrderMap.get(info.getPkValue()), targetEntity, sourceLoadField)) {
                DynamicObject order = orderMap.get(orderId);
                String error = ResManager.loadKDString("计划订单“%1$s”投放下游单据时保存失败：%2$s", "PlanOrderHelper_4", "mpscmm-msplan-business", new Object[0]);
                // A later message for the same plan order replaces an earlier one.
                result.getErrorMap().put(orderId, String.format(error, order == null ? "" : order.getString(PlanOrderConst.BILLNO), info.getMessage()));
            }
        }
        // When the operation failed but no message could be tied to an order, every plan order
        // gets the operation's overall message.
        if (!op.isSuccess() && result.getErrorMap().isEmpty()) {
            String error = ResManager.loadKDString("计划订单“%1$s”投放下游单据时保存失败：%2$s", "PlanOrderHelper_4", "mpscmm-msplan-business", new Object[0]);
            for (DynamicObject order : orderMap.values()) {
                result.getErrorMap().put(order.getLong("id"), String.format(error, order.getString(PlanOrderConst.BILLNO), op.getMessage()));
            }
        }
        // the target orders that passed are saved even when others were refused
        result.getSuccessPkIds().addAll(op.getSuccessPkIds());
        // Collects each updated plan order so that one save call writes them all.
        Set<DynamicObject> dropOrders = new HashSet<>(orderMap.size());
        for (Object pk : result.getSuccessPkIds()) {
            for (Long orderId : getSourceBillId(targetOrderMap.get(pk), targetEntity, sourceLoadField)) {
                DynamicObject order = orderMap.get(orderId);
                // Sources that are not among planOrders are skipped.
                if (order == null) {
                    continue;
                }
                // Adds this drop's quantity: 30 dropped plus 70 now gives 100, which on an order
                // of 100 sets D, while 30 plus 20 gives 50 and sets C.
                BigDecimal dropQty = order.getBigDecimal(PlanOrderConst.DROPQTY).add(getDropQty(order, planOrderIdQty));
                order.set(PlanOrderConst.DROPQTY, dropQty);
                order.set(PlanOrderConst.DROPSTATUS, dropQty.compareTo(order.getBigDecimal(PlanOrderConst.ORDER_QTY)) >= 0
                        ? PlanOrderConst.DropStatusEnum.D.name() : PlanOrderConst.DropStatusEnum.C.name());
                dropOrders.add(order);
                Map<String, Object> dropLog = dropLogMap.get(orderId);
                if (dropLog != null) {
                    dropLog.put(DropPlanOrderConst.PROP_OPERATIONDATE, nowdate);
                    // Only orders that have a log from the earlier steps appear in the result's
                    // drop log map.
                    result.getDropLogMap().put(orderId, dropLog);
                }
            }
        }
        // The successful orders are written back even when other targets failed.
        SaveServiceHelper.save(dropOrders.toArray(new DynamicObject[0]));
        // Runs after the write-back, so for an order with no explicit quantity the logged drop
        // quantity is computed from the raised dropped quantity.
        recordDropFailLog(new ArrayList<>(orderMap.keySet()), result.getErrorMap(), orderMap, dataEntityType.getName(), planOrderIdQty);
        return result;
    }

    /**
     * 回写失败：每张计划订单记下错误信息（error中%s为订单编码），其投放日志记为投放失败
     */
    public static void failInfoUpdate(String error, DynamicObject[] planorders, PushOrderResult saveResult, Map<Long, String> errorMap,
            Map<Long, BigDecimal> planOrderIdQty, Map<Long, Map<String, Object>> dropLogMap) {
        // With a null dropLogMap, only planorders get messages and nothing is logged.
        Map<Long, Map<String, Object>> failLogMap = new HashMap<>(dropLogMap == null ? 0 : dropLogMap.size());
        if (dropLogMap != null) {
            for (Map.Entry<Long, Map<String, Object>> log : dropLogMap.entrySet()) {
                // Fills %s with the billno stored in each log.
                String msg = String.format(error, log.getValue().get(DropPlanOrderConst.PROP_BILLNO));
                // put overwrites any earlier message for that order.
                errorMap.put(log.getKey(), msg);
                // Edits the log maps in place, so the caller's dropLogMap entries carry the reason
                // afterwards.
                log.getValue().put("failreason", msg);
                failLogMap.put(log.getKey(), log.getValue());
            }
        }
        if (planorders != null) {
            for (DynamicObject planorder : planorders) {
                // putIfAbsent keeps the messages set from the logs above and adds one only for
                // orders that have none.
                errorMap.putIfAbsent(planorder.getLong("id"), String.format(error, planorder.getString(PlanOrderConst.BILLNO)));
            }
        }
        // Logged as failure type A, whereas recordDropFailLog logs type B.
        recordDropPlanorderLog(failLogMap, DropPlanOrderConst.DropStatusEnum.E.name(), DropPlanOrderConst.DropFailTypeEnum.A.name());
    }

    // ------------------------------------------------------------ 投放日志

    /**
     * 投放日志中的计划订单信息
     */
    public static void updateDropLogInfo(Map<String, Object> dropLog, DynamicObject planOrder) {
        dropLog.put(DropPlanOrderConst.PROP_PLANORDERID, planOrder.getLong("id"));
        for (String key : new String[] {PlanOrderConst.ORG, PlanOrderConst.PRO_OR_PUR_ORG, PlanOrderConst.MATERIAL, PlanOrderConst.UNIT,
                PlanOrderConst.CONFIGUREDCODE, PlanOrderConst.BILLTYPE, PlanOrderConst.TRACKNUMBER}) {
            // Each key is a field name of the plan order read with getLong; recordDropPlanorderLog
            // later copies only the keys that the log entity also has as properties.
            dropLog.put(key, planOrder.getLong(key));
        }
        dropLog.put(PlanOrderConst.ORDER_QTY, planOrder.getBigDecimal(PlanOrderConst.ORDER_QTY));
        dropLog.put(PlanOrderConst.ORDER_TYPE, planOrder.getString(PlanOrderConst.ORDER_TYPE));
        dropLog.put("planoperatenum", planOrder.getString("planoperatenum"));
        dropLog.put(PlanOrderConst.SCHEDULE, planOrder.getString(PlanOrderConst.SCHEDULE));
    }

    /**
     * 每条投放日志新增一行日志记录，状态为dropStatus
     */
    public static void recordDropPlanorderLog(Map<Long, Map<String, Object>> dropLogMap, String dropStatus, String failType) {
        if (dropLogMap == null || dropLogMap.isEmpty()) {
            return;
        }
        // One timestamp is shared by the whole batch.
        Date now = new Date();
        List<DynamicObject> logs = new ArrayList<>(dropLogMap.size());
        for (Map<String, Object> dropLog : dropLogMap.values()) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(DropPlanOrderConst.ENTITY_NAME);
            for (Map.Entry<String, Object> value : dropLog.entrySet()) {
                // Keys without a matching log property are dropped without error.
                if (log.containsProperty(value.getKey())) {
                    log.set(value.getKey(), value.getValue());
                }
            }
            log.set(DropPlanOrderConst.PROP_DROPSTATUS, dropStatus);
            log.set(DropPlanOrderConst.PROP_FAILTYPE, failType);
            // Set after the copy, so it replaces any operation date already in the log map,
            // including the one saveTargetOrder stores.
            log.set(DropPlanOrderConst.PROP_OPERATIONDATE, now);
            // The operator is the user of the current request.
            log.set(DropPlanOrderConst.PROP_OPERATOR, RequestContext.get().getCurrUserId());
            logs.add(log);
        }
        // All log rows are saved in one call.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /**
     * orderIds中有错误信息的计划订单各记一行投放失败日志
     */
    public static void recordDropFailLog(List<Long> orderIds, Map<Long, String> errorMap, Map<Long, DynamicObject> orderMap,
            String entityNumber, Map<Long, BigDecimal> planOrderIdQty) {
        Map<Long, Map<String, Object>> failLogMap = new HashMap<>(errorMap.size());
        for (Long orderId : orderIds) {
            DynamicObject order = orderMap.get(orderId);
            // Orders that are not loaded, or have no error, are skipped, and errors for ids
            // outside orderIds are never logged here.
            if (order == null || errorMap.get(orderId) == null) {
                continue;
            }
            Map<String, Object> dropLog = new HashMap<>(16);
            dropLog.put(DropPlanOrderConst.PROP_BILLNO, order.getString(PlanOrderConst.BILLNO));
            // Logs the quantity that this drop would have used, computed as in getDropQty.
            dropLog.put(DropPlanOrderConst.PROP_DROPQTY, getDropQty(order, planOrderIdQty));
            dropLog.put(DropPlanOrderConst.PROP_SOUREORDER, orderId);
            dropLog.put("failreason", errorMap.get(orderId));
            updateDropLogInfo(dropLog, order);
            failLogMap.put(orderId, dropLog);
        }
        recordDropPlanorderLog(failLogMap, DropPlanOrderConst.DropStatusEnum.E.name(), DropPlanOrderConst.DropFailTypeEnum.B.name());
    }

    /**
     * The material's manufacturing info (or other material info entity) created by the org, with
     * the given fields; the extra filter, when given, narrows it further. Null when none exists.
     */
    public static DynamicObject getMaterialMftInfo(Long materialId, Long orgId, String entity, String selectFields, QFilter filter) {
        // Unlike getMaterialInfo, this applies no audit-status or enabled filter.
        QFilter qFilter = new QFilter("masterid", "=", materialId).and("createorg", "=", orgId);
        if (filter != null) {
            qFilter.and(filter);
        }
        return BusinessDataServiceHelper.loadSingleFromCache(entity, selectFields, new QFilter[] {qFilter});
    }
}
