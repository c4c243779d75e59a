/*
 * Builds a report's columns from a configured extension model and post-processes the rows a
 * subclass queries. When the framework asks for columns, getColumns reads the model's field
 * entries for the report entity, matches each to the entity's field metadata, and rebuilds the
 * column list from them. It then records the base-data entity of each column in the query's custom
 * parameters. When rows are fetched, query takes the subclass's DataSet and passes it through the
 * model's computed fields, the customer hook, the head filters and the sort. Subclasses take part
 * by overriding getReportEntity, doQuery and dealDataSetCustomerExt.
 */
package kd.mpscmm.msplan.reportext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BaseUnitqtyProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DateTimeReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.MulBasedataReportColumn;
import kd.bos.entity.report.MulComboReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.reportext.ReportExtModelService;

/**
 * 报表扩展基础取数插件
 */
public class ReportExtBaseQueryPlugin extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(ReportExtBaseQueryPlugin.class);

    /**
     * Separates entries both in the build log text and in the error message shown to the user
     * through queryParam.setMessage.
     */
    public static final String SPLITCHAR = "\r\n";

    // customParams缓存动态对象对应业务模型使用
    private static final String QUERY_CACHE_ENTITYMAP = "querycacheentity";

    /**
     * Default of empty string makes buildDynColumn return at once, so the columns stay as the
     * framework supplied them; subclasses return the report entity number to turn on dynamic
     * columns and model field conversion.
     */
    public String getReportEntity(ReportQueryParam queryParam) {
        return "";
    }

    /**
     * 取数
     *
     * @param param
     * @param obj
     * @return
     * @throws Throwable
     */
    @Override
    public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
        // Rows come only from the subclass; the steps below only transform the DataSet it returns.
        DataSet dataSet = doQuery(param, obj);
        // A null result from doQuery, which is the default, is returned as is and every
        // post-processing step is skipped.
        if (dataSet != null) {
            // Computed model fields are added first, so the customer hook, the head filters and
            // the sort below can all use them.
            dataSet = dealModelField(dataSet, param);
            // 客制化自己的扩展接口过滤数据
            dataSet = dealDataSetCustomerExt(dataSet);
            // 过滤和排序
            dataSet = filterAndSort(dataSet, param);
        }
        return dataSet;
    }

    /**
     * 处理业务模型定义的计算字段
     */
    private DataSet dealModelField(DataSet set, ReportQueryParam queryParam) {
        // The same entity number that drives column building is passed here, so with the default
        // empty entity the conversion receives an empty model key.
        return ReportExtModelService.getInstance().convertDataSet(set, getReportEntity(queryParam));
    }

    /**
     * 客制化自己的二开扩展接口
     */
    public DataSet dealDataSetCustomerExt(DataSet dataSet) {
        // 重写改方法扩展
        return dataSet;
    }

    /**
     * 自定义取数实现，由子类覆写，默认返回null
     *
     * @param param
     * @param obj
     * @return
     * @throws Throwable
     */
    public DataSet doQuery(ReportQueryParam param, Object obj) throws Throwable {
        // Returning null here makes query return null without any further processing.
        return null;
    }

    /**
     * 动态生成列字段
     *
     * @param columnList
     * @return
     * @throws Throwable
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columnList) throws Throwable {
        // The framework's columns are fetched first because buildDynColumn reuses them by field
        // key and replaces the list contents in place.
        columnList = super.getColumns(columnList);
        ReportQueryParam queryParam = this.getQueryParam();
        // Columns must be final before setDynamicObjectCache runs, because it reads entity ids
        // from whatever list buildDynColumn leaves, whether rebuilt or unchanged after an error.
        buildDynColumn(queryParam, columnList);
        setDynamicObjectCache(queryParam, columnList);
        return columnList;
    }

    /**
     * Returns the model's column entries sorted in place by seq, which sets the order the
     * generated columns appear in.
     */
    private DynamicObjectCollection getCoulumFileds(DynamicObject extModel) {
        DynamicObjectCollection coll = extModel.getDynamicObjectCollection("columnentryentity");
        // Sorting is skipped for zero or one entry, since there is nothing to order.
        if (coll.size() > 1) {
            coll.sort(Comparator.comparing(obj -> obj.getInt("seq")));
        }
        return coll;
    }

    /**
     * 动态生成列字段
     *
     * @param queryParam
     * @param columnList
     */
    private void buildDynColumn(ReportQueryParam queryParam, List<AbstractReportColumn> columnList) {
        // No report entity means no model to look up, so the framework columns are kept untouched.
        String reportEntity = this.getReportEntity(queryParam);
        if (StringUtils.isEmpty(reportEntity)) {
            return;
        }
        DynamicObject extModel = getReportExtModel(reportEntity);
        // No enabled, submitted model for this entity also leaves the columns untouched.
        if (extModel == null) {
            return;
        }
        // Start time for the cost figure logged on both exit paths below.
        long startTime = System.currentTimeMillis();
        DynamicObjectCollection fieldsColl = this.getCoulumFileds(extModel);
        String modelNumber = extModel.getString("number");

        logger.info("-------ReportExtBaseQueryPlugin---------reportEntity:" + reportEntity
                + ",reortExtModel.number=" + modelNumber
                + ",fieldsColl.size=" + fieldsColl.size());

        // 当前业务对象字段IDataEntityProperty全信息
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(reportEntity);
        // Field metadata keyed by field name; each model entry's fieldnumber is looked up here, so
        // a number that isn't a field of the report entity is skipped.
        Map<String, IDataEntityProperty> propMap = mainType.getAllFields();

        // 自带的ReportColumnMap
        Map<String, ReportColumn> existColumnMap = getExistsColumnMap(columnList);

        List<AbstractReportColumn> retColumnList = new ArrayList<>(16);
        // Field numbers the model marks visible; later used to hide existing columns the model
        // lists as invisible.
        Set<String> displayFieldNumberSet = new HashSet<>(64);
        // errorStr collects user-facing problems and, if non-empty at the end, cancels the
        // rebuild; buildStr is only a trace written to the log.
        StringBuilder errorStr = new StringBuilder();
        StringBuilder buildStr = new StringBuilder();

        buildStr.append("reortExtModel:").append(modelNumber).append(SPLITCHAR);

        // One column is produced or reused per model entry, in seq order, and retColumnList
        // becomes the whole new column list.
        for (DynamicObject entry : fieldsColl) {
            String fieldNumber = entry.getString("fieldnumber");
            String captionName = entry.getString("fieldname");
            boolean fieldunvisible = entry.getBoolean("fieldunvisible");
            boolean isShowSummary = entry.getBoolean("showsummary");
            // The visibility flag is recorded even if the field is later skipped, so the hiding
            // pass below sees every entry the model marks visible.
            if (!fieldunvisible) {
                displayFieldNumberSet.add(fieldNumber);
            }

            IDataEntityProperty initProp = propMap.get(fieldNumber);
            // Missing fields are only traced in the log, not reported to the user, so they
            // silently drop out of the rebuilt list.
            if (initProp == null) {
                buildStr.append("fieldNumber not find  IDataEntityProperty :").append(fieldNumber).append(SPLITCHAR);
                continue;
            }
            // Works on a copy so the ref-id changes made for base-data fields are applied to the
            // clone instead of the property held in the metadata map.
            IDataEntityProperty prop = this.copyProp(initProp, errorStr);
            if (prop == null) {
                buildStr.append("fieldNumber:").append(fieldNumber).append(" is null ,continue.").append(SPLITCHAR);
                continue;
            }
            try {
                ReportColumn addReportColumn = null;
                // A framework column with the same field key is reused instead of generating a new
                // one, keeping its designer settings and only updating caption, base-data binding
                // and summary.
                ReportColumn existsColumn = existColumnMap.get(fieldNumber);
                if (existsColumn != null) {
                    // 存在 同名的已有列
                    existsColumn.setCaption(
                            StringUtils.isEmpty(captionName) ? prop.getDisplayName() : new LocaleString(captionName));

                    // Base-data fields get the cloned property, whose ref-id property copyProp
                    // renamed to name plus "_id".
                    if (prop instanceof BasedataProp) {
                        existsColumn.setEntityId(((BasedataProp) prop).getBaseEntityId());
                        existsColumn.setFieldProperty((DynamicProperty) prop);
                    }
                    // Decimal-typed fields other than BigIntProp and IntegerProp get the model's
                    // showsummary flag as 1 or 0.
                    if ((prop instanceof DecimalProp) && !(prop instanceof BigIntProp) && !(prop instanceof IntegerProp)) {
                        ((DecimalReportColumn) existsColumn).setSummary(isShowSummary ? 1 : 0);
                    }
                    buildStr.append("fieldNumber:").append(fieldNumber).append(" is exists column ,continue.")
                            .append(SPLITCHAR);
                    // Reused columns go into the result here; note that this path does not apply
                    // fieldunvisible, which the hiding pass after the loop handles.
                    retColumnList.add(existsColumn);
                    continue;
                }

                // Branch order matters: MaterielProp, UnitProp, CurrencyProp and OrgProp are all
                // handled as BasedataProp by the helpers they call, so they must be tested before
                // the general BasedataProp branch; any type not matched falls through to a plain
                // text column.
                if (prop instanceof MaterielProp) {
                    addReportColumn = genMaterialBaseDataColumn((MaterielProp) prop);
                    buildStr.append("fieldNumber:").append(fieldNumber).append(" is MaterielProp.").append(SPLITCHAR);
                } else if (prop instanceof ComboProp) {
                    addReportColumn = genCombColumn((ComboProp) prop);
                    buildStr.append("fieldNumber:").append(fieldNumber).append(" is ComboProp.").append(SPLITCHAR);

                } else if (prop instanceof BaseUnitqtyProp) {
                    addReportColumn = genBaseUnitqtyColumn((BaseUnitqtyProp) prop);
                    buildStr.append("fieldNumber:").append(fieldNumber).append(" is BaseUnitqtyProp.").append(SPLITCHAR);

                } else if (prop instanceof AmountProp) {
                    addReportColumn = genAmountColumn((AmountProp) prop);
                    buildStr.append("fieldNumber:").append(fieldNumber).append(" is AmountProp.").append(SPLITCHAR);

                } else if (prop instanceof QtyProp) {
                    addReportColumn = genQtyColumn((QtyProp) prop);
                    buildStr.append("fieldNumber:").append(fieldNumber).append(" is QtyProp.").append(SPLITCHAR);

                } else if (prop instanceof DateTimeProp) {
                    addReportColumn = genDateTimeColumn((DateTimeProp) prop);
                    buildStr.append("fieldNumber:").append(fieldNumber).append(" is DateTimeProp.").append(SPLITCHAR);

                } else if (prop instanceof DateProp) {
                    addReportColumn = genDateColumn((DateProp) prop);
                    buildStr.append("fieldNumber:").append(fieldNumber).append(" is DateProp.").append(SPLITCHAR);

                } else if (prop instanceof BooleanProp) {
                    addReportColumn = genBooleanColumn((BooleanProp) prop);
                    buildStr.append("fieldNumber:").append(fieldNumber).append(" is BooleanProp.").append(SPLITCHAR);

                } else if (prop instanceof UnitProp) {
                    addReportColumn = genUnitColumn((UnitProp) prop);
                    buildStr.append("fieldNumber:").append(fieldNumber).append(" is UnitProp.").append(SPLITCHAR);

                } else if (prop instanceof CurrencyProp) {
                    addReportColumn = genCurrencyColumn((CurrencyProp) prop);
                    buildStr.append("fieldNumber:").append(fieldNumber).append(" is CurrencyProp.").append(SPLITCHAR);

                } else if (prop instanceof PriceProp) {
                    addReportColumn = genPriceColumn((PriceProp) prop);
                    buildStr.append("fieldNumber:").append(fieldNumber).append(" is PriceProp.").append(SPLITCHAR);

                } else if (prop instanceof FlexProp) {
                    buildStr.append("fieldNumber:").append(fieldNumber).append(" is FlexProp.").append(SPLITCHAR);
                    // Flex fields create no column and add a user-facing message, which alone is
                    // enough to cancel the whole rebuild at the end.
                    errorStr.append(String.format(ResManager.loadKDString("字段[%1$s]%2$s为弹性域类型，暂不支持自动创建报表列，请在业务报表中自行建立该弹性域字段.",
                            "ReportExtBaseQueryPlugin_01", "mpscmm-msplan-report", new Object[0]), fieldNumber, captionName))
                            .append(SPLITCHAR);
                    continue;
                } else if (prop instanceof OrgProp) {
                    addReportColumn = genOrgBaseDataColumn((OrgProp) prop);
                    buildStr.append("fieldNumber:").append(fieldNumber).append(" is OrgProp.").append(SPLITCHAR);

                } else if (prop instanceof LongProp) {
                    addReportColumn = genLongColumn((LongProp) prop);
                    buildStr.append("fieldNumber:").append(fieldNumber).append(" is LongProp.").append(SPLITCHAR);

                } else if (prop instanceof BigIntProp) {
                    addReportColumn = genBigIntColumn((BigIntProp) prop);
                    buildStr.append("fieldNumber:").append(fieldNumber).append(" is LongProp.").append(SPLITCHAR);

                } else if (prop instanceof IntegerProp) {
                    addReportColumn = genIntegerColumn((IntegerProp) prop);
                    buildStr.append("fieldNumber:").append(fieldNumber).append(" is IntegerProp.").append(SPLITCHAR);

                } else if (prop instanceof DecimalProp) {
                    addReportColumn = genDecimalColumn((DecimalProp) prop);
                    buildStr.append("fieldNumber:").append(fieldNumber).append(" is DecimalProp.").append(SPLITCHAR);

                } else if (prop instanceof TextProp) {
                    addReportColumn = genTextColumn((TextProp) prop);
                    buildStr.append("fieldNumber:").append(fieldNumber).append(" is TextProp.").append(SPLITCHAR);

                } else if (prop instanceof BasedataProp) {
                    buildStr.append("fieldNumber:").append(fieldNumber).append(" is BasedataProp.").append(SPLITCHAR);

                    addReportColumn = genBaseDataColumn((BasedataProp) prop);

                } else if (prop instanceof MulBasedataProp) {
                    buildStr.append("fieldNumber:").append(fieldNumber).append(" is MulBasedataProp.").append(SPLITCHAR);
                    addReportColumn = genMulBasedataReportColumn((MulBasedataProp) prop);

                } else if (prop instanceof MulComboProp) {
                    buildStr.append("fieldNumber:").append(fieldNumber).append(" is MulComboProp.").append(SPLITCHAR);
                    addReportColumn = this.genMulComboReportColumn((MulComboProp) prop);

                } else {
                    buildStr.append("fieldNumber:").append(fieldNumber).append(" is unsupplort type,display with text.")
                            .append(SPLITCHAR);
                    // Unmatched property types become text columns with no field property
                    // attached.
                    addReportColumn = genDefaultColumn(prop);// 展示文本形式
                }
                // Visibility, caption and summary are set after the type branch so every generated
                // column gets them the same way; an empty model caption falls back to the
                // property's own display name.
                if (addReportColumn != null) {
                    if (fieldunvisible) {
                        addReportColumn.setHide(true);
                        buildStr.append("fieldNumber:").append(fieldNumber).append(" setHide = true.").append(SPLITCHAR);
                    }
                    addReportColumn.setCaption(StringUtils.isEmpty(captionName) ? prop.getDisplayName()
                            : new LocaleString(captionName));
                    if ((prop instanceof DecimalProp) && !(prop instanceof BigIntProp) && !(prop instanceof IntegerProp)) {
                        ((DecimalReportColumn) addReportColumn).setSummary(isShowSummary ? 1 : 0);
                    }
                    retColumnList.add(addReportColumn);
                }
            } catch (Exception e) {
                // Any failure while building one column records a user message and stops the loop,
                // so later entries are never processed and the rebuild is cancelled below.
                logger.error(e);
                String error = getSimpleExceptionString(e);
                errorStr.append(String.format(
                        ResManager.loadKDString("字段[%1$s]%2$s在构建报表列时发生错误:%3$s.", "ReportExtBaseQueryPlugin_02", "mpscmm-msplan-report",
                                new Object[0]),
                        fieldNumber, captionName, error)).append(SPLITCHAR);
                break;
            }
        }

        // Any recorded error, whether from a clone failure, a flex field or an exception, leaves
        // columnList exactly as the framework returned it and only shows the message to the user.
        if ((null != errorStr) && errorStr.length() > 0) {
            queryParam.setMessage(errorStr.toString());
            long enddate = System.currentTimeMillis() - startTime;
            logger.info("mpscmm-msplan-ReportExtBaseQueryPlugin,build dynamic column allCost:" + enddate + "ms");
            return;
        }

        // Hides existing columns the model doesn't mark visible; in the rebuilt list this matters
        // for reused columns the model lists as invisible, since columns the model doesn't list
        // are dropped by the replacement below anyway.
        if (!existColumnMap.isEmpty()) {
            for (Map.Entry<String, ReportColumn> existsMap : existColumnMap.entrySet()) {
                String fieldNumber = existsMap.getKey();
                ReportColumn reportColumn = existsMap.getValue();
                if (!reportColumn.isHide() && !displayFieldNumberSet.contains(fieldNumber)) {
                    // 如果这里列本身是隐藏的，最终生成的字段是不存在的，这里不处理
                    reportColumn.setHide(true);
                    buildStr.append("fieldNumber:").append(fieldNumber).append(" setHide = true.").append(SPLITCHAR);
                }
            }
        }

        // The list is changed in place rather than reassigned because getColumns returns this same
        // list object to the framework.
        columnList.clear();
        columnList.addAll(retColumnList);

        if ((null != buildStr) && buildStr.length() > 0) {
            logger.info(buildStr.toString());
        }
        long enddate = System.currentTimeMillis() - startTime;
        logger.info("mpscmm-msplan-ReportExtBaseQueryPlugin,build dynamic column allCost:" + enddate + "ms");
    }

    /**
     * Material, org and general base-data columns are built the same way: base-data column,
     * display property, base entity and the cloned field property.
     */
    private ReportColumn genMaterialBaseDataColumn(MaterielProp prop) {
        ReportColumn column = this.createBaseDataColumn(prop);
        column.setDisplayProp(prop.getDisplayProp());
        column.setEntityId(prop.getBaseEntityId());
        column.setFieldProperty(prop);
        return column;
    }

    private ReportColumn genOrgBaseDataColumn(OrgProp prop) {
        ReportColumn column = this.createBaseDataColumn(prop);
        column.setDisplayProp(prop.getDisplayProp());
        column.setEntityId(prop.getBaseEntityId());
        column.setFieldProperty(prop);
        return column;
    }

    private ReportColumn genBaseDataColumn(BasedataProp prop) {
        ReportColumn column = this.createBaseDataColumn(prop);
        column.setDisplayProp(prop.getDisplayProp());
        column.setEntityId(prop.getBaseEntityId());
        column.setFieldProperty(prop);
        return column;
    }

    /**
     * Creates the column keyed by the field name and bound to the base-data entity the property
     * points to.
     */
    private ReportColumn createBaseDataColumn(BasedataProp prop) {
        String fieldKey = prop.getName();
        String entityId = prop.getBaseEntityId();
        return ReportColumn.createBaseDataColumn(fieldKey, entityId);
    }

    /**
     * Same as the base-data column but its field type is overwritten to unit, which also keeps it
     * out of the entity map written by setDynamicObjectCache.
     */
    private ReportColumn genUnitColumn(UnitProp prop) {
        ReportColumn column = this.createBaseDataColumn(prop);
        column.setDisplayProp(prop.getDisplayProp());
        column.setEntityId(prop.getBaseEntityId());
        column.setFieldProperty(prop);
        column.setFieldType("unit");
        return column;
    }

    /**
     * Binds the column through the property's ref-id name and shows the name property of the
     * referenced entity.
     */
    private ReportColumn genFlexColumn(FlexProp prop) {
        // 暂未使用弹性域类型列构造
        ReportColumn column = new ReportColumn();
        String fieldKey = prop.getName();
        column.setRefBasedataProp(prop.getRefIdPropName());
        column.setFieldKey(fieldKey);
        column.setDisplayProp("name");
        column.setEntityId(prop.getBaseEntityId());
        column.setFieldProperty(prop);
        column.setFieldType("flex");
        return column;
    }

    /**
     * Field type currency, so like unit columns it is excluded from the base-data entity map.
     */
    private ReportColumn genCurrencyColumn(CurrencyProp prop) {
        ReportColumn column = this.createBaseDataColumn(prop);
        column.setDisplayProp(prop.getDisplayProp());
        column.setEntityId(prop.getBaseEntityId());
        column.setFieldProperty(prop);
        column.setFieldType("currency");
        return column;
    }

    /**
     * Amount, price and quantity columns take zero display and scale from the property; they
     * differ only in field type and, for quantity, the linked unit field.
     */
    private ReportColumn genAmountColumn(AmountProp prop) {
        DecimalReportColumn column = new DecimalReportColumn();
        String fieldKey = prop.getName();
        column.setFieldKey(fieldKey);
        column.setFieldProperty(prop);
        column.setZeroShow(prop.isZeroShow());
        column.setScale(prop.getScale());
        column.setFieldType("amount");
        return column;
    }

    private ReportColumn genPriceColumn(PriceProp prop) {
        DecimalReportColumn column = new DecimalReportColumn();
        String fieldKey = prop.getName();
        column.setFieldKey(fieldKey);
        column.setFieldProperty(prop);
        column.setZeroShow(prop.isZeroShow());
        column.setScale(prop.getScale());
        column.setFieldType("price");
        return column;
    }

    private ReportColumn genQtyColumn(QtyProp prop) {
        DecimalReportColumn column = new DecimalReportColumn();
        String fieldKey = prop.getName();
        column.setFieldKey(fieldKey);
        column.setFieldProperty(prop);
        column.setZeroShow(prop.isZeroShow());
        column.setScale(prop.getScale());
        // Links the quantity to its related unit field so the value can be shown with that unit.
        column.setMeasureUnitField(prop.getRelatedUnit());
        column.setFieldType("qty");
        return column;
    }

    private ReportColumn genDateColumn(DateProp prop) {
        ReportColumn column = new ReportColumn();
        String fieldKey = prop.getName();
        column.setFieldKey(fieldKey);
        column.setFieldProperty(prop);
        column.setFieldType("date");
        return column;
    }

    private ReportColumn genDateTimeColumn(DateTimeProp prop) {
        DateTimeReportColumn column = new DateTimeReportColumn();
        String fieldKey = prop.getName();
        column.setFieldKey(fieldKey);
        column.setFieldType("date");
        column.setFieldProperty(prop);
        // Date-time values show with seconds, for example 2 March at 14:05:09 appears as
        // yyyy-MM-dd 14:05:09 in that pattern, while the field type stays date.
        column.setMask("yyyy-MM-dd HH:mm:ss");
        return column;
    }

    // 处理 多选下拉
    private ReportColumn genMulComboReportColumn(MulComboProp prop) {
        // Multi-select combo and multi-select base-data columns carry only the key and property;
        // the column classes work from the property itself.
        MulComboReportColumn column = new MulComboReportColumn();
        String fieldKey = prop.getName();
        column.setFieldKey(fieldKey);
        column.setFieldProperty(prop);
        return column;
    }

    // 处理 多选基础资料
    private ReportColumn genMulBasedataReportColumn(MulBasedataProp prop) {
        MulBasedataReportColumn column = new MulBasedataReportColumn();
        String fieldKey = prop.getName();
        column.setFieldKey(fieldKey);
        column.setFieldProperty(prop);
        return column;
    }

    /**
     * Long and BigInt fields both become bigint columns with the property's zero display setting.
     */
    private ReportColumn genLongColumn(LongProp prop) {
        ReportColumn column = new ReportColumn();
        String fieldKey = prop.getName();
        column.setFieldKey(fieldKey);
        column.setFieldProperty(prop);
        column.setFieldType("bigint");
        column.setZeroShow(prop.isZeroShow());
        return column;
    }

    private ReportColumn genBigIntColumn(BigIntProp prop) {
        ReportColumn column = new ReportColumn();
        String fieldKey = prop.getName();
        column.setFieldKey(fieldKey);
        column.setFieldProperty(prop);
        column.setFieldType("bigint");
        column.setZeroShow(prop.isZeroShow());
        return column;
    }

    /**
     * Boolean fields show as checkbox columns with the show style set to 0.
     */
    private ReportColumn genBooleanColumn(BooleanProp prop) {
        ReportColumn column = new ReportColumn();
        String fieldKey = prop.getName();
        column.setFieldKey(fieldKey);
        column.setFieldProperty(prop);
        column.setFieldType("checkbox");
        column.setCheckBoxReportShowStyle(0);
        return column;
    }

    /**
     * Plain decimals and base-unit quantities are right aligned through an explicit column style;
     * base-unit quantities also link their related unit field.
     */
    private ReportColumn genDecimalColumn(DecimalProp prop) {
        DecimalReportColumn column = new DecimalReportColumn();
        String fieldKey = prop.getName();
        column.setFieldKey(fieldKey);
        column.setFieldProperty(prop);
        column.setFieldType("decimal");
        column.setZeroShow(prop.isZeroShow());
        column.setScale(prop.getScale());
        // 设置列对齐
        ColumnStyle columnStyle = new ColumnStyle();
        columnStyle.setTextAlign("right");
        column.setStyle(columnStyle);
        return column;
    }

    private ReportColumn genBaseUnitqtyColumn(BaseUnitqtyProp prop) {
        DecimalReportColumn column = new DecimalReportColumn();
        String fieldKey = prop.getName();
        column.setFieldKey(fieldKey);
        column.setFieldProperty(prop);
        column.setFieldType("baseunitqty");
        column.setMeasureUnitField(prop.getRelatedUnit());
        column.setZeroShow(prop.isZeroShow());
        column.setScale(prop.getScale());
        // 设置列对齐
        ColumnStyle columnStyle = new ColumnStyle();
        columnStyle.setTextAlign("right");
        column.setStyle(columnStyle);
        return column;
    }

    /**
     * Text fields keep their property, unlike the default column, which carries only the key.
     */
    private ReportColumn genTextColumn(TextProp prop) {
        ReportColumn column = new ReportColumn();
        String fieldKey = prop.getName();
        column.setFieldKey(fieldKey);
        column.setFieldProperty(prop);
        column.setFieldType("text");
        return column;
    }

    private ReportColumn genDefaultColumn(IDataEntityProperty prop) {
        ReportColumn column = new ReportColumn();
        String fieldKey = prop.getName();
        column.setFieldKey(fieldKey);
        column.setFieldType("text");
        return column;
    }

    /**
     * Copies combo items while dropping null items and repeated values, keeping the first one; for
     * items with values A, B, A the column gets A and B.
     */
    private ReportColumn genCombColumn(ComboProp prop) {
        ComboReportColumn column = new ComboReportColumn();
        String fieldKey = prop.getName();
        column.setFieldKey(fieldKey);
        List<ValueMapItem> itemList = prop.getComboItems();
        List<ValueMapItem> addItemList = new ArrayList<>(16);
        Set<String> valueSet = new HashSet<String>(16);
        for (ValueMapItem vi : itemList) {
            if (vi == null) {
                continue;
            }
            if (valueSet.add(vi.getValue())) {
                addItemList.add(vi);
            }
        }
        column.setComboItems(addItemList);
        column.setDisplayProp("name");
        column.setFieldType("combofield");
        return column;
    }

    private ReportColumn genIntegerColumn(IntegerProp prop) {
        ReportColumn column = new ReportColumn();
        String fieldKey = prop.getName();
        column.setFieldKey(fieldKey);
        column.setFieldProperty(prop);
        column.setFieldType("integer");
        return column;
    }

    /**
     * Only the header id and number plus the five entry fields read in buildDynColumn and
     * getCoulumFileds are loaded; any other field read from the model needs adding here.
     */
    private String getSelectProperties() {
        StringBuilder sf = new StringBuilder(200);
        sf.append("id,");
        sf.append("number,");
        sf.append("columnentryentity.seq,");
        sf.append("columnentryentity.fieldnumber,");
        sf.append("columnentryentity.fieldname,");
        sf.append("columnentryentity.fieldunvisible,");
        sf.append("columnentryentity.showsummary");
        return sf.toString();
    }

    private DynamicObject getReportExtModel(String reportEntity) {
        // Selects the extension model for this report entity that is enabled ("1") and in status
        // "C"; loadSingleFromCache may return null, which buildDynColumn checks.
        QFilter qFilter = new QFilter("reportentity", "=", reportEntity);
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("status", "=", "C"));
        return BusinessDataServiceHelper.loadSingleFromCache("msplan_reportextmodel", getSelectProperties(),
                new QFilter[]{qFilter});
    }

    /**
     * Indexes the framework's ReportColumn instances by field key; other column kinds are skipped,
     * and a repeated key keeps the later column.
     */
    private Map<String, ReportColumn> getExistsColumnMap(List<AbstractReportColumn> columnList) {
        Map<String, ReportColumn> existColumnMap = new HashMap<>(16);
        if (!columnList.isEmpty()) {
            for (int i = 0; i < columnList.size(); i++) {
                Object columnObj = columnList.get(i);
                if (columnObj instanceof ReportColumn) {
                    ReportColumn existColumn = (ReportColumn) columnObj;
                    existColumnMap.put(existColumn.getFieldKey(), existColumn);
                }
            }
        }
        return existColumnMap;
    }

    // 基础资料列对应的实体标识以序列化形式写入customParams

    private void setDynamicObjectCache(ReportQueryParam queryParam, List<AbstractReportColumn> columnList) {
        // The map is serialized to Base64 and stored under querycacheentity, so code reading it
        // later must deserialize it from the same key.
        Map<String, String> entityMap = getDynamicObjectEntityMap(columnList);
        String str = SerializationUtils.serializeToBase64(entityMap);
        queryParam.getCustomParam().put(QUERY_CACHE_ENTITYMAP, str);
    }

    /**
     * Maps field key to entity id, but only for columns whose field type is basedata
     * (case-insensitive) and whose entity id is non-empty.
     */
    private Map<String, String> getDynamicObjectEntityMap(List<AbstractReportColumn> columnList) {
        Map<String, String> entityMap = new HashMap<>(16);
        if (!columnList.isEmpty()) {
            for (int i = 0; i < columnList.size(); i++) {
                Object columnObj = columnList.get(i);
                if (columnObj instanceof ReportColumn) {
                    ReportColumn existColumn = (ReportColumn) columnObj;
                    if ("basedata".equalsIgnoreCase(existColumn.getFieldType())) {
                        String entityId = existColumn.getEntityId();
                        if (!StringUtils.isEmpty(entityId)) {
                            entityMap.put(existColumn.getFieldKey(), entityId);
                        }
                    }
                }
            }
        }
        return entityMap;
    }

    /**
     * Prefers the exception message; if it is empty the full stack trace text is used, so the user
     * message is never blank.
     */
    private String getSimpleExceptionString(Exception ex) {
        String msg = ex.getMessage();
        if (StringUtils.isEmpty(msg)) {
            msg = ExceptionUtils.getExceptionStackTraceMessage(ex);
        }
        return msg;
    }

    /**
     * Returns a clone of the property, with a rebuilt ref-id property for base-data fields; on a
     * clone failure it writes a user message and returns the original.
     */
    private IDataEntityProperty copyProp(IDataEntityProperty prop, StringBuilder errorStr) {
        try {
            if (prop instanceof BasedataProp) {
                // For a base-data field named material, the clone's ref-id property is named
                // material_id and is not a primary key.
                BasedataProp copyProp = (BasedataProp) prop.clone();
                // 处理基础资料的RefId Prop
                DynamicSimpleProperty pRefId = copyProp.createRefIDProp();
                pRefId.setPrimaryKey(false);
                // With no alias the ref-id property is marked as ignored by the database;
                // otherwise it takes the field's alias and table group.
                if (StringUtils.isBlank(prop.getAlias())) {
                    pRefId.setDbIgnore(true);
                } else {
                    pRefId.setAlias(prop.getAlias());
                    pRefId.setTableGroup(prop.getTableGroup());
                }
                pRefId.setName(prop.getName() + "_id");
                copyProp.setRefIdPropName(prop.getName() + "_id");
                copyProp.setRefIdProp(pRefId);
                return copyProp;
            } else {
                IDataEntityProperty copyProp = (IDataEntityProperty) prop.clone();
                return copyProp;
            }

        } catch (CloneNotSupportedException e) {
            logger.error(e);
            String error = getSimpleExceptionString(e);
            errorStr.append(String.format(
                    ResManager.loadKDString("字段[%1$s]在Clone Object Prop 发生错误:%2$s.", "ReportExtBaseQueryPlugin_03",
                            "mpscmm-msplan-report", new Object[0]),
                    prop.getName(), error)).append(SPLITCHAR);
        }
        // Only reached after a clone failure; the loop goes on with the original property, but the
        // message already added cancels the rebuild.
        return prop;
    }

    /**
     * 数据过滤和排序
     *
     * @param set
     * @param queryParam
     * @return DataSet
     */
    private DataSet filterAndSort(DataSet set, ReportQueryParam queryParam) {
        // Head filters from the query param are applied before sorting, so only the rows that pass
        // are ordered.
        DataSet dataSet = ReportExtHeadFilterHelper.setHeadFilter(queryParam, set);
        return sortData(dataSet, queryParam);
    }

    private DataSet sortData(DataSet set, ReportQueryParam queryParam) {
        // The sort info string is passed as a single order-by expression; without it the rows keep
        // the order the filter returns.
        if (queryParam.getSortInfo() != null) {
            return set.orderBy(new String[]{queryParam.getSortInfo()});
        }
        return set;
    }

}
