/*
 * Groups the seven values one external query needs and hands them out unchanged: each is set once
 * by the constructor, no setter exists, and the getters return the stored references. The filter,
 * the map of BillTransferEntryModel entries and the dynamic object are not copied, so a caller
 * that mutates them after construction changes what later readers see.
 */
package kd.mpscmm.msplan.mservice.service.reportext;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 外部实体查询模型：数据源编码、查询字段、实体、过滤条件及匹配维度
 */
public class EntityQueryModel {

    private String dsNumber;

    private String selectProperties;

    private String entityNumber;

    private QFilter extQFilter;

    private Map<String, BillTransferEntryModel> billTransMap;

    private DynamicObject matchDimensions;

    private String algoStr;

    public EntityQueryModel(String dsNumber, String selectProperties, String entityNumber, QFilter extQFilter,
                            Map<String, BillTransferEntryModel> billTransMap, DynamicObject matchDimensions, String algoStr) {
        // No argument is checked, so any of the seven may be null and then comes back null from
        // its getter.
        this.dsNumber = dsNumber;
        this.selectProperties = selectProperties;
        this.entityNumber = entityNumber;
        this.extQFilter = extQFilter;
        this.billTransMap = billTransMap;
        this.matchDimensions = matchDimensions;
        this.algoStr = algoStr;
    }

    public String getDsNumber() {
        return dsNumber;
    }

    public String getSelectProperties() {
        return selectProperties;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public QFilter getExtQFilter() {
        return extQFilter;
    }

    public Map<String, BillTransferEntryModel> getBillTransMap() {
        return billTransMap;
    }

    public DynamicObject getMatchDimensions() {
        return matchDimensions;
    }

    public String getAlgoStr() {
        return algoStr;
    }
}
