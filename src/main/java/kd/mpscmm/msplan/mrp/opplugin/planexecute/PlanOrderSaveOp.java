/*
 * Records field-level change history when plan orders are saved. Before the save transaction, if
 * the operation carries a non-blank "islog" option, each qualifying incoming order is paired with
 * a copy reloaded from the database. The tracked header and entry fields are then compared as
 * display strings, and each differing value becomes an unsaved msplan_planupdatelog object kept
 * under its order id. After the transaction, those log objects get the order's modify time and the
 * current user, and all of them are saved together. The mrp_xplanorder entity skips both the
 * validator and the logging.
 */
package kd.mpscmm.msplan.mrp.opplugin.planexecute;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;

public class PlanOrderSaveOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(PlanOrderSaveOp.class);
    /**
     * Field paths compared for change logging, shared by every instance. A bare name is a header
     * field, and "entry.field" is a field inside that entry collection.
     * beforeExecuteOperationTransaction adds the fields configured in msplan_batch_edit, so the
     * set only grows, and a concurrent set lets simultaneous operations add to it.
     */
    private static Set<String> prop = ConcurrentHashMap.newKeySet();
    static {
        prop.add("endproqty");
        // 增加这几个字段的编辑记录
        prop.add("bom");
        prop.add("unfoldbomdate");
        prop.add("availabledate");
        prop.add("copentry.copentryallqty");
        prop.add("entryentity.entrystandqty");
        prop.add("entryentity.entryrequireqty");
        prop.add("entryentity.entryrequiredate");
    }

    /**
     * Pending log objects per order id. beforeExecuteOperationTransaction fills it and
     * afterExecuteOperationTransaction of the same plugin instance reads it.
     */
    private Map<Object, List<DynamicObject>> updateLogMap = new HashMap<>();
    /**
     * Holds the raw batchUpdate option first, then the localized label written to each log's
     * opname.
     */
    private String opName;

    /**
     * Value of the islog option; blank or absent turns change logging off for the call.
     */
    private String isLog;
    /**
     * Asks the platform to load these header and entry fields onto the data entities handed to the
     * operation, so later plugin stages can read them.
     */
    @Override
    public void onPreparePropertys(kd.bos.entity.plugin.PreparePropertysEventArgs e){
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("ordertype");
        e.getFieldKeys().add("entrymaterial");
        e.getFieldKeys().add("entryversion");
        e.getFieldKeys().add("entrymode");
        e.getFieldKeys().add("seq");
        e.getFieldKeys().add("entryentity.seq");
        e.getFieldKeys().add("copentry.seq");
        e.getFieldKeys().add("bom");
        e.getFieldKeys().add("unfoldbomdate");
        e.getFieldKeys().add("proorpurorg");
        e.getFieldKeys().add("orderqty");
        e.getFieldKeys().add("yield");
        e.getFieldKeys().add("endproqty");
        e.getFieldKeys().add("startdate");
        e.getFieldKeys().add("enddate");
        e.getFieldKeys().add("availabledate");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("unit");
        e.getFieldKeys().add("entryrequiredate");
        e.getFieldKeys().add("materialplanid");
        e.getFieldKeys().add("materiallock");
        e.getFieldKeys().add("materialspread");
        e.getFieldKeys().add("orderdate");
        e.getFieldKeys().add("entryunit");
        e.getFieldKeys().add("copentryunit");
        e.getFieldKeys().add("entryreplaceplan");
        e.getFieldKeys().add("entryrequireqty");
        e.getFieldKeys().add("entrystandqty");
        e.getFieldKeys().add("entryscraprate");
        e.getFieldKeys().add("configuredcode");
        e.getFieldKeys().add("entryconfiguredcode");
        e.getFieldKeys().add("entrymaterialplanid");
        e.getFieldKeys().add("auxproperty");
        e.getFieldKeys().add("entryauxproperty");
        e.getFieldKeys().add("billtype");
        e.getFieldKeys().add("inwarehouse");
        e.getFieldKeys().add("planscope");
        e.getFieldKeys().add("supplyrule");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Every bill except mrp_xplanorder gets PlanOrderValidator.
        String name = this.billEntityType.getName();
        if (Objects.equals("mrp_xplanorder", name)){
            return;
        }
        e.addValidator(new PlanOrderValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String name = this.billEntityType.getName();
        if (Objects.equals("mrp_xplanorder", name)){
            return;
        }
        // At this point the option value is only tested against "batchUpdate" below.
        boolean containsBatchUpdate = this.operateOption.containsVariable("batchUpdate");
        if(containsBatchUpdate){
            opName = this.operateOption.getVariableValue("batchUpdate");
        }
        boolean containsIslog = this.operateOption.containsVariable("islog");
        if(containsIslog){
            isLog = this.operateOption.getVariableValue("islog");
        }else {
            isLog = null;
        }
        //不记录编辑日志
        if (StringUtils.isBlank(isLog)){
            return;
        }
        // Any other value, including an absent option, yields the plain modify label.
        if (Objects.equals("batchUpdate", opName)){
            opName = ResManager.loadKDString("批量修改", "PlanOrderSaveOp_0", "mpscmm-msplan-opplugin");
        }else {
            opName = ResManager.loadKDString("修改", "PlanOrderSaveOp_1", "mpscmm-msplan-opplugin");
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        // 比较变化
        BillEntityType dataEntityType = (BillEntityType)dataEntities[0].getDataEntityType();
        List<Object> orderIds = new ArrayList<>(dataEntities.length);
        Map<Object, DynamicObject> orderMap = new HashMap<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            DataEntityState dataEntityState = dataEntity.getDataEntityState();
            Boolean isFromDB = dataEntityState.getFromDatabase();
            // Only entities loaded from the database, or whose primary key equals 0L, are
            // compared; if none qualify, the method stops without logging.
            if (isFromDB|| Objects.equals(dataEntity.getPkValue(), 0L)) {
                orderIds.add(dataEntity.getPkValue());
                orderMap.put(dataEntity.getPkValue(), dataEntity);
            }
        }
        if (orderIds.isEmpty()) {
            return;
        }
        // Extra fields to track come from msplan_batch_edit rows whose source is this bill's
        // entity name. They go into the shared static set and stay there for later calls.
        Map<Object, DynamicObject> fieldDatas = BusinessDataServiceHelper.loadFromCache("msplan_batch_edit", "id,field", new QFilter[]{new QFilter("source", "=", name)});
        for (DynamicObject fieldData : fieldDatas.values()) {
            prop.add(fieldData.getString("field"));
        }
        // Reloads the stored versions by id, and each one is matched back to its incoming entity
        // by primary key through orderMap.
        DynamicObject[] oldPlanorders = BusinessDataServiceHelper.load(orderIds.toArray(new Object[0]), dataEntityType);
        for (DynamicObject oldPlanorder : oldPlanorders) {
            Object pkValue = oldPlanorder.getPkValue();
            DynamicObject newPlanorder = orderMap.get(pkValue);
            compare(newPlanorder, oldPlanorder, dataEntityType);
        }
    }

    private void compare(DynamicObject newPlanorder, DynamicObject oldPlanorder, MainEntityType dataEntityType) {
        long starttime = System.currentTimeMillis();
        for (String pro : prop) {
            // For example, "entryentity.entrystandqty" splits into two parts and is handled as
            // field entrystandqty of collection entryentity, while "bom" is one part and is a
            // header field. Paths with more than two parts are skipped.
            String[] props = pro.split("\\.");
            int level = 0;
            if (props.length > 2) {
                continue;
            }
            dealUpdateLog(props, level, dataEntityType, newPlanorder, oldPlanorder);
        }
        // Integer division by 1000 means a compare under one second logs 0s.
        logger.info("PlanOrderSaveOp.compare比较时长：" + (System.currentTimeMillis() - starttime) / 1000 + "s");
    }
    
    private void dealUpdateLog(String[] props, int level, MainEntityType dataEntityType,
        DynamicObject newPlanorder, DynamicObject oldPlanorder){
        // Paths whose first part is not a property of the entity type are ignored.
        IDataEntityProperty property = dataEntityType.findProperty(props[level]);
        if (property == null) {
            return;
        }
        Long planorderentryid = 0L;
        String planorderentry = "";
        String planorderentryno =  "";
        String planorderbillno = newPlanorder.getString("billno");
        Long planorderId = newPlanorder.getLong("id");
        DynamicObject baseunit = newPlanorder.getDynamicObject("unit");

        // For a collection, props must have a second part naming the entry field, which is looked
        // up by name on the main entity type.
        if (property instanceof DynamicCollectionProperty) {
            DynamicObjectCollection newEntrys = newPlanorder.getDynamicObjectCollection(props[level]);
            DynamicObjectCollection oldEntrys = oldPlanorder.getDynamicObjectCollection(props[level]);
            String entryProp = props[level + 1];
            String unitKey = getEntryUnitKey(props[level]);
            IDataEntityProperty entryProperty = dataEntityType.findProperty(entryProp);
            if (entryProperty == null) {
                return;
            }

            // Rows are paired by primary key, not by position, so reordering rows logs nothing.
            // Rows found only in the new data are skipped, and rows found only in the old data are
            // never visited, so added or removed rows produce no log.
            Map<Object, DynamicObject> newEntryMap = getEntryMap(newEntrys);
            Map<Object, DynamicObject> oldEntryMap = getEntryMap(oldEntrys);
            for (Map.Entry<Object, DynamicObject> entry : newEntryMap.entrySet()) {
                Object key = entry.getKey();
                DynamicObject newEntry = entry.getValue();
                DynamicObject oldEntry = oldEntryMap.get(key);
                if (oldEntry == null) {//找不到旧数据，该分录行无需记录修改日志，直接跳过
                    continue;
                }
                // 记录修改日志信息
                planorderentryid = Long.valueOf(key.toString());
                planorderentry = props[level];
                planorderentryno = newEntry.getString("seq");
                // Entry quantities round to the row's own unit. Collections other than entryentity
                // and copentry have no unit key, so their quantities are not rounded.
                DynamicObject entryUnit = unitKey == null ? null : newEntry.getDynamicObject(unitKey);
                recordLogInfo(oldEntry, newEntry, entryProp, entryProperty, planorderentryid, planorderentry, planorderentryno, planorderId, planorderbillno,
                    entryUnit);
            }
        }else {
            // Header fields round with the header unit and keep entry id 0 and a blank entry name
            // and number.
            recordLogInfo(oldPlanorder, newPlanorder, props[level], property, planorderentryid, planorderentry, planorderentryno, planorderId, planorderbillno,
                baseunit);
        }
    }

    private  String getEntryUnitKey(String entryProp) {
        String unitKey = null;
        if (Objects.equals("entryentity",entryProp)){
            unitKey = "entryunit";
        }else if (Objects.equals("copentry",entryProp)){
            unitKey = "copentryunit";
        }
        return unitKey;
    }

    private void recordLogInfo(DynamicObject oldEntry, DynamicObject newData, String prop, IDataEntityProperty property, Long planorderentryid,
        String planorderentry, String planorderentryno, Long planorderid, String planorderbillno, DynamicObject unit) {
        // The comparison is made on display strings. A change that renders the same is not logged:
        // at precision 2, 2.341 and 2.344 both give "2.34", and 0 and null both give an empty
        // string.
        String oldValue = getValue(oldEntry, prop, property, unit);
        String newValue = getValue(newData, prop, property, unit);
        logger.info("计划订单"+planorderbillno+"记录比较数据：修改字段"+prop+"修改前"+oldValue+"修改后"+newValue);
        if (!Objects.equals(oldValue, newValue)){
            // The log object is only built here; afterExecuteOperationTransaction gives it a date
            // and user and saves it.
            DynamicObject updateLog = BusinessDataServiceHelper.newDynamicObject("msplan_planupdatelog");
            updateLog.set("prevalue",oldValue);
            updateLog.set("nextvalue",newValue);
            // Stores the field's localized display name rather than its key.
            updateLog.set("propname",property.getDisplayName().getLocaleValue());
            updateLog.set("opname",opName);
            updateLog.set("planorderbillno",planorderbillno);
            updateLog.set("planorderid",planorderid);
            updateLog.set("planorderentry",planorderentry);
            updateLog.set("planorderentryid",planorderentryid);
            updateLog.set("planorderentryno",planorderentryno);
            // Grouped by order id so the after-transaction step can find each order's logs.
            updateLogMap.computeIfAbsent(planorderid, k-> new ArrayList<>()).add(updateLog);
        }
    }

    /**
     * A later row with the same primary key replaces an earlier one.
     */
    private Map<Object, DynamicObject> getEntryMap(DynamicObjectCollection entrys) {
        Map<Object, DynamicObject> entryMap = new HashMap<>(entrys.size());
        for (DynamicObject entry : entrys) {
            entryMap.put(entry.getPkValue(), entry);
        }
        return entryMap;
    }

    /**
     * Renders a field value as the string stored in the log. A null data object, or a property
     * type not handled below, gives an empty string, so such fields never produce a log.
     */
    public String getValue(DynamicObject data, String prop, IDataEntityProperty property, DynamicObject unit){
        if (data == null) {
            return "";
        }
        if (property instanceof BasedataProp) {
            BasedataProp baseDataProp = (BasedataProp) property;
            // A basedata change is shown through the referenced record's display property.
            String displayProp = baseDataProp.getDisplayProp();
            DynamicObject dobj = data.getDynamicObject(prop);
            if (dobj == null) {
                return "";
            }
            return data.getDynamicObject(prop).getString(displayProp);
        }
        if (property instanceof TextProp){
            return data.getString(prop);
        }
        if (property instanceof DateProp || property instanceof DateTimeProp){
            Date date = data.getDate(prop);
            if (date == null) {
                return "";
            }
            return PlanOrderHelper.formatDateTime(date);
        }
        // Matched ahead of the plain decimal branch so that quantities get unit rounding.
        if (property instanceof QtyProp){
            // Quantities are rounded half-up to the precision of the given unit. For example,
            // 2.345 with a precision of 2 becomes "2.35", and 2.344 becomes "2.34". A quantity
            // without a unit is not rounded.
            BigDecimal value = data.getBigDecimal(prop);
            if (value != null && unit != null) {
                value = value.setScale(unit.getInt("precision"), RoundingMode.HALF_UP); //数量精度取单位精度
            }
            // compareTo treats 0 and 0.00 alike, so any zero renders as empty.
            if (value == null || value.compareTo(BigDecimal.ZERO) == 0) {
                return "";
            }
            return value.toString();
        }
        if (property instanceof  DecimalProp){
            BigDecimal value = data.getBigDecimal(prop);
            if (value == null || value.compareTo(BigDecimal.ZERO) == 0) {
                return "";
            }
            return value.toString();
        }
        if (property instanceof BooleanProp){
            Boolean value = data.getBoolean(prop);
            return value.toString();
        }
        if (property instanceof ComboProp){
            String value = data.getString(prop);
            // The stored code becomes the matching item's localized name. A value that matches no
            // item, including null, gives an empty string.
            List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
            String name = "";
            for (ValueMapItem comboItem : comboItems) {
                if (comboItem.getValue().equals(value)){
                    name = comboItem.getName().getLocaleValue();
                    break;
                }
            }
            return name;
        }
        return "";
    }

    /**
     * Attaches the modify time read from each saved entity and the current user to the logs
     * collected before the transaction, then saves all of them in one call.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> updateLogs = new ArrayList<>(dataEntities.length);
        for (DynamicObject data : dataEntities) {
            Object pkValue = data.getPkValue();
            List<DynamicObject> logs = updateLogMap.get(pkValue);
            // Orders with no differences have no entry here, and neither does any order when
            // logging was off.
            if (logs != null) {
                Date opdate = data.getDate("modifytime");
                // 当前用户
                String userName = RequestContext.get().getUserName();
                for (DynamicObject updateLog : logs) {
                    updateLog.set("opdate", opdate);
                    updateLog.set("username", userName);
                }
                updateLogs.addAll(logs);
            }
        }
        // Called even when the list is empty.
        SaveServiceHelper.save(updateLogs.toArray(new DynamicObject[0]));
    }
}
