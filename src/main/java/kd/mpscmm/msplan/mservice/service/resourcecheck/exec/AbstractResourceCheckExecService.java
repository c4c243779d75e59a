/*
 * Base implementation of a resource-check executor that holds the check definition and the
 * result-table record and offers helpers for subclasses. exec stores both objects, purges expired
 * result rows and reports success; validData stores only the definition. The helpers read settings
 * from the stored definition and turn business ids into result-table entries capped by the error
 * limit. They also adjust DataSet field names and id-range filters, so a definition must be stored
 * before any of them run.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.exec;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckExecService;
import kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecUtils;
import kd.mpscmm.msplan.resourcecheck.utils.CheckLogicUtils;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;
import kd.mpscmm.msplan.resourcecheck.utils.SqlParamUtils;

public class AbstractResourceCheckExecService implements IResourceCheckExecService {

    public static final String APPPARAM = "mpscmm-msplan-mservice";
    /**
     * Check definition read by every settings helper; set through exec, validData or the setter.
     */
    private DynamicObject resourceCheckObj;
    /**
     * Result-table record whose entryentity collection receives result rows and whose
     * execdatas_tag is read for the id range.
     */
    private DynamicObject resultTableDataObj;

    public DynamicObject getResourceCheckObj() {
        return resourceCheckObj;
    }

    public void setResourceCheckObj(DynamicObject resourceCheck) {
        this.resourceCheckObj = resourceCheck;
    }

    public DynamicObject getResultTableDataObj() {
        return resultTableDataObj;
    }

    public void setResultTableDataObj(DynamicObject resultTableData) {
        this.resultTableDataObj = resultTableData;
    }

    @Override
    public Map<String, Object> exec(DynamicObject resourceCheckObj, DynamicObject resultTableDataObj) throws KDException {
        setResourceCheckObj(resourceCheckObj);
        setResultTableDataObj(resultTableDataObj);
        deleteHisResultData();
        return buildSuccessResult("");
    }

    @Override
    public Map<String, Object> validData(DynamicObject resourceCheckObj) throws KDException {
        setResourceCheckObj(resourceCheckObj);
        return buildSuccessResult("");
    }

    /**
     * 获取取数范围的数据
     */
    public Set<Long> getDataRangeIdSet() {
        // Needs a result-table record, so it works only after exec or the setter, not after
        // validData alone.
        DynamicObject resultTableData = getResultTableDataObj();
        String ids = resultTableData.getString("execdatas_tag");
        return ResourceCheckUtils.getDataRangeIdSet(ids, getIdSetTag(), getMainEntityNumber());
    }

    /**
     * 通用定制，错误结果返回构建
     *
     * @param errorMsg
     * @return
     */
    public Map<String, Object> buildErrrorResult(String errorMsg) {
        return buildResult(errorMsg, Boolean.FALSE);
    }

    /**
     * 通用定制，成功结果返回构建
     *
     * @param msg
     * @return
     */
    public Map<String, Object> buildSuccessResult(String msg) {
        return buildResult(msg, Boolean.TRUE);
    }

    /**
     * Result maps always carry a msg string and a Boolean result flag.
     */
    public Map<String, Object> buildResult(String msg, boolean resultValue) {
        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("msg", msg);
        resultMap.put("result", resultValue);
        return resultMap;
    }

    /**
     * 获取配置的错误数量限制
     *
     * @return
     */
    public int getErrorLimitCount() {
        DynamicObject resourceCheck = getResourceCheckObj();
        // errcountlimit caps how many entries addToResultTable adds.
        return resourceCheck.getInt("errcountlimit");
    }

    /**
     * 获取实际使用校验结果单据
     *
     * @return
     */
    public String getResultEntityNumber() {
        DynamicObject resourceCheck = getResourceCheckObj();
        DynamicObject resultEntity = resourceCheck.getDynamicObject("resultentitynumber");
        // Falls back to msplan_checkresult when the definition names no result entity.
        return resultEntity == null ? "msplan_checkresult" : resultEntity.getString("number");
    }

    /**
     * 优先取查询结果中该id的信息，没有则取默认信息
     *
     * @param id
     * @param queryResultMap
     * @param defaultInfo
     * @return
     */
    public Object getInfoMsg(Object id, Map<Object, Object> queryResultMap, Object defaultInfo) {
        // A missing map and a null value for the id both fall back to the default.
        return queryResultMap == null || queryResultMap.get(id) == null ? defaultInfo : queryResultMap.get(id);
    }

    public void closeDataSet(DataSet ds) {
        if (ds != null) {
            ds.close();
        }
    }

    /**
     * 将业务数据写入结果表分录，条数不超过错误数量限制
     *
     * @param bizIdSet
     * @param queryResultMap
     */
    public void addToResultTable(Set<Object> bizIdSet, Map<Object, Object> queryResultMap) {
        DynamicObject resourceCheck = getResourceCheckObj();
        DynamicObject resultTableData = getResultTableDataObj();
        DynamicObjectCollection resultColl = resultTableData.getDynamicObjectCollection("entryentity");
        // Every id must be a Long, or the cast fails.
        Set<Long> convertBizIdSet = bizIdSet.stream().map(p -> (Long) p).collect(Collectors.toSet());
        //根据业务主键id，查询需要的字段
        Map<Long, JSONObject> dataMap = ExecUtils.queryBizFieldData(convertBizIdSet, resourceCheck);
        // Fields per business id are queried by ExecUtils; no data means no entries are added.
        if (dataMap == null || dataMap.isEmpty()) {
            return;
        }
        int errorLimitData = getErrorLimitCount();
        int size = 0;
        for (Map.Entry<Long, JSONObject> datas : dataMap.entrySet()) {
            JSONObject dataObject = datas.getValue();
            // The count rises before the check, so with a limit of 3 the fourth row breaks the
            // loop and at most 3 entries are added; a limit of 0 adds none.
            size += 1;
            if (size > errorLimitData) {
                break;
            }
            DynamicObject entry = resultColl.addNew();
            Set<String> fieldNumberSet = dataObject.keySet();
            for (String fieldNumber : fieldNumberSet) {
                // bizotherinfo is replaced by the query-result message for the row's bizbillid
                // when one exists.
                if ("bizotherinfo".equals(fieldNumber)) {
                    entry.set(fieldNumber, getInfoMsg(dataObject.get("bizbillid"), queryResultMap, dataObject.get(fieldNumber)));
                } else {
                    entry.set(fieldNumber, dataObject.get(fieldNumber));
                }
            }
        }
    }

    public void addToResultTable(Set<Object> idSet) {
        // Without a query-result map, each bizotherinfo keeps its queried value.
        addToResultTable(idSet, null);
    }

    /**
     * 获取过滤条件对象
     *
     * @return
     */
    public QFilter getQFilter(String filterContent, String entityName) {
        return CheckLogicUtils.getQFilter(filterContent, entityName);
    }

    /**
     * id数组集合的标记名称，组成DataSet数据集里面一个字段名称
     *
     * @return
     */
    public String getIdSetTag() {
        DynamicObject resourceCheck = getResourceCheckObj();
        String idTag = resourceCheck.getString("idsetfieldtag");
        // An empty idsetfieldtag falls back to the field name id.
        return StringUtils.isEmpty(idTag) ? "id" : idTag;
    }

    /**
     * 获取主数据源编号
     *
     * @return
     */
    public String getMainEntityNumber() {
        DynamicObject resourceCheck = getResourceCheckObj();
        // Assumes mainentity is set; its primary key value is the entity number.
        return (String) resourceCheck.getDynamicObject("mainentity").getPkValue();
    }

    /**
     * 获取数据来源
     *
     * @return
     */
    public String getSrcEntityNumber() {
        DynamicObject resourceCheck = getResourceCheckObj();
        // Unlike the main entity, a missing source entity yields an empty string.
        return resourceCheck.getDynamicObject("srcentity") == null ? "" : (String) resourceCheck.getDynamicObject("srcentity").getPkValue();
    }

    /**
     * 删除历史结果数据
     */
    public void deleteHisResultData() {
        DynamicObject resourceCheck = getResourceCheckObj();
        int saveDays = resourceCheck.getInt("checklogsavedays");
        // Only values from 1 to 99998 days enable purging; e.g. 30 removes rows created more than
        // 30 days before now.
        if (saveDays > 0 && saveDays < 99999) {
            Date endDate = SqlParamUtils.addDay(new Date(), -saveDays);
            String resultEntityNumber = getResultEntityNumber();
            QFilter qfilter = new QFilter("createtime", "<", endDate);
            qfilter.and(new QFilter("resourcecheck", "=", resourceCheck.getPkValue()));
            DeleteServiceHelper.delete(resultEntityNumber, new QFilter[]{qfilter});
            // This second purge is filtered by creation time alone, so it spans every resource
            // check.
            DeleteServiceHelper.delete("msplan_bizbillcheckresult", new QFilter[]{new QFilter("createtime", "<", endDate)});
        }
    }

    /**
     * 重新给dataset的字段命名，防止取数有其他字段一样名称
     *
     * @param ds
     * @param afterChar
     * @return
     */
    public DataSet renameField(DataSet ds, String afterChar) {
        Field[] dsFields = ds.getRowMeta().getFields();
        StringBuilder selects = new StringBuilder();
        int index = 0;
        for (Field field : dsFields) {
            index += 1;
            if (index > 1) {
                selects.append(",");
            }
            // Every field gets the suffix; fields id and name with afterChar _a become "id as
            // id_a,name as name_a".
            selects.append(field.getName()).append(" as ").append(field.getName() + afterChar);
        }
        return ds.select(selects.toString());
    }

    /**
     * 获取数据集的字段名称
     *
     * @param ds
     * @return
     */
    public String[] getDataSetFields(DataSet ds) {
        return ds.getRowMeta().getFieldNames();
    }

    /**
     * 将取数范围id集合合并到旧的过滤条件里面
     *
     * @param oldFilter
     * @return
     */
    public QFilter mergeIdRangeSetData(QFilter oldFilter) {
        Set<Long> idSet = getDataRangeIdSet();
        // An empty range leaves the filter as given, which may be null; otherwise the id filter is
        // ANDed in or used alone.
        if (!idSet.isEmpty()) {
            QFilter idFilter = new QFilter(getIdSetTag(), "in", idSet);
            oldFilter = oldFilter == null ? idFilter : oldFilter.and(idFilter);
        }
        return oldFilter;
    }

}
