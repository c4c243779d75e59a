/*
 * Immutable carrier for one data source fetch: the entity, the query text, its filters, the
 * selected fields, an algo string and the custom function columns keyed by name. The constructor
 * stores each argument as given, with no check or copy, so callers share the same list, array and
 * map.
 */
package kd.mpscmm.msplan.mservice.service.datafetch.model;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.CustomMethodStruct;

/**
 * 数据源取数查询入参：实体、查询字段、过滤条件、结果列及自定义函数列
 */
public class FetchDataQueryModule {

    private String mt;

    private String oql;

    private QFilter[] qFilters;

    private List<String> selFields;

    private String algoStr;

    private Map<String, CustomMethodStruct> customMethodStructMap;

    /**
     * Nulls are accepted for every argument and returned as is by the getters.
     */
    public FetchDataQueryModule(String mt, String oql, QFilter[] qFilters, List<String> selFields, String algoStr,
                                Map<String, CustomMethodStruct> customMethodStructMap) {
        this.mt = mt;
        this.oql = oql;
        this.qFilters = qFilters;
        this.selFields = selFields;
        this.algoStr = algoStr;
        this.customMethodStructMap = customMethodStructMap;
    }

    public String getMt() {
        return mt;
    }

    public String getOql() {
        return oql;
    }

    /**
     * Returns the stored array itself, so changes by a caller are seen by every holder.
     */
    public QFilter[] getqFilters() {
        return qFilters;
    }

    public List<String> getSelFields() {
        return selFields;
    }

    public String getAlgoStr() {
        return algoStr;
    }

    public Map<String, CustomMethodStruct> getCustomMethodStructMap() {
        return customMethodStructMap;
    }
}
