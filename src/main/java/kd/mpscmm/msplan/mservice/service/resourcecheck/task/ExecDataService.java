/*
 * Runs resource checks and records their outcome on a result-table record. For a single check it
 * marks the record as running ("B"), picks an executor by checktype, and finishes the record as
 * "C" or "D" with cost, remark and error text. A group check runs nothing itself: it reads the
 * saved results of each child check by tagid, so the children must already have been run and
 * saved. Both paths save the record through saveOperate and then write the last checker, time,
 * message and result ID back to t_msplan_checkresource with direct SQL.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.task;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckExecService;
import kd.mpscmm.msplan.mservice.service.resourcecheck.exec.ConfigResourceCheckExecService;
import kd.mpscmm.msplan.mservice.service.resourcecheck.exec.JavaResourceCheckExecService;
import kd.mpscmm.msplan.mservice.service.resourcecheck.exec.SqlResourceCheckExecService;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;
import kd.mpscmm.msplan.resourcecheck.utils.SqlParamUtils;

/**
 *
 * 执行服务
 *
 */
public class ExecDataService {

    private static final Log log = LogFactory.getLog(ExecDataService.class);

    /**
     * The shared instance is created on the first getInstance call and reused after that.
     */
    private static ExecDataService impl = null;

    //scm 数据中心
    private static final DBRoute scmDBRoute = new DBRoute("scm");

    //更新校验方案时间、结果SQL
    private static final String UPDATELASTSQL = " update t_msplan_checkresource set flastchecker = ?,flastchecktime = ?,flastcheckresult = ?,flastcheckresultid = ? where fid = ? ";

    /**
     * 应用标识
     */
    private static final String APPPARAM = "mpscmm-msplan-mservice";

    /**
     * Divisor that turns elapsed milliseconds into seconds in getCost.
     */
    private static final BigDecimal ONE000 = new BigDecimal("1000");

    public static ExecDataService getInstance(){
        if (impl == null) {
            impl = new ExecDataService();
        }
        return impl;
    }

    /**
     * 执行单项校验
     * @param paramMap 参数
     * @return
     */
    public boolean execSingleData(Map<String,Object> paramMap){

        // Loading happens before the try, so a missing or malformed key in paramMap throws
        // straight to the caller.
        DynamicObject resourceCheck = getResourceCheckObjectByMap(paramMap);
        DynamicObject resultTableData = getResultTableObjectByMap(paramMap);

        long startTime = System.currentTimeMillis();
        //置执行中
        setResultTableExecing(resultTableData);
        String errorMsg = "";
        try {
            //根据类型选择不同的服务
            IResourceCheckExecService service = getService(resourceCheck);
            // Executors report failure through the returned map ("result" false plus "msg"), not
            // by throwing, so both channels are checked.
            Map<String, Object> execResultMap = service.exec(resourceCheck,resultTableData);
            if(isError(execResultMap)){
                errorMsg = getErrorMsg(execResultMap);
            }
        } catch (Exception ex) {
            log.error(ex);
            errorMsg = String.format(
                    ResManager.loadKDString("执行发生错误：%1$s。",
                            "ExecDataService_01", APPPARAM, new Object[0]),
                    ExceptionUtils.getExceptionStackTraceMessage(ex));
        }

        // A non-empty error message, from the map or from an exception, turns status "C" into "D".
        resultTableData.set("checkstatus", "C");
        if(!StringUtils.isEmpty(errorMsg)){
            resultTableData.set("checkstatus", "D");
        }

        //保存相关信息
        resultTableData.set("cost", getCost(startTime));
        resultTableData.set("remark", buildRemarkStr());

        // errormsg gets the text passed through getSimpleSql, while errormsg_tag keeps the
        // unmodified text; group checks later read errormsg_tag.
        resultTableData.set("errormsg", SqlParamUtils.getSimpleSql(errorMsg));
        resultTableData.set("errormsg_tag", errorMsg);
        //统计错误数量
        resultTableData.set("errorcount",resultTableData.getDynamicObjectCollection("entryentity").size());

        //保存结果表
        this.saveOperateOption(resultTableData);

        //回写上次的校验结果
        updateLastUpdateInfo(resultTableData,resourceCheck);

        // The return value is always true; the outcome is recorded on the result record instead.
        return true;
    }

    /**
     * Example: 1234 ms gives 1234/1000 = 1.234, which setScale(4) turns into 1.2340 seconds.
     */
    private BigDecimal getCost(Long startTime) {
        return new BigDecimal(System.currentTimeMillis() - startTime + "")
                .divide(ONE000, new MathContext(10)).setScale(4);
    }

    /**
     * Produces text such as "traceid:<trace>,instanceName:<instance>" so a run can be matched to
     * its request and server instance.
     */
    private String buildRemarkStr() {
        StringBuilder sb = new StringBuilder();
        sb.append("traceid:").append(RequestContext.get().getTraceId()).append(",instanceName:")
                .append(Instance.getInstanceId());
        return sb.toString();
    }

    /**
     * These are exactly the fields execGroupCheckData reads from a child's result record.
     */
    private String getResultTableFieldSelectProp() {
        StringBuilder sb = new StringBuilder();
        sb.append("checkstatus");
        sb.append(",");
        sb.append("errorcount");
        sb.append(",");
        sb.append("errormsg_tag");
        return sb.toString();
    }

    /**
     * Matches a child's result record by the shared tagid and the child check's id; the caller
     * handles a null result as "no record found".
     */
    private DynamicObject queryResultTableObj(Long tagId,String resultEntity,Long resourceCheckId) {
        QFilter qfilter = new QFilter("tagid","=",tagId);
        qfilter.and(new QFilter("resourcecheck","=",resourceCheckId));

        return QueryServiceHelper.queryOne(resultEntity,getResultTableFieldSelectProp(),new QFilter[]{qfilter});
    }

    /**
     * 组合校验
     * @param paramMap
     * @return
     */
    public boolean execGroupCheckData(Map<String,Object> paramMap){
        DynamicObject resourceCheck = getResourceCheckObjectByMap(paramMap);
        DynamicObject resultTableData = getResultTableObjectByMap(paramMap);
        // tagid links this group run to the child runs whose results it collects.
        Long tagId = resultTableData.getLong("tagid");

        long startTime = System.currentTimeMillis();
        //置执行中
        setResultTableExecing(resultTableData);

        //是否发生异常
        boolean hasException = false;
        StringBuilder errorMsg = new StringBuilder();
        int sumErrorCount = 0;
        try {
            //组合校验执行子校验项
            DynamicObjectCollection groupCheckColl = resourceCheck.getDynamicObjectCollection("groupcheckentry");
            // seq is 1-based and follows the order of groupcheckentry.
            int seq = 0;
            for (DynamicObject groupCheckEntry: groupCheckColl) {
                seq++;
                DynamicObject childResourceCheck = groupCheckEntry.getDynamicObject("resourcecheckitem");
                // The primary key of resultentitynumber is used as the entity name to query the
                // child's result table.
                DynamicObject childResultTableData = queryResultTableObj(tagId,(String) childResourceCheck.getDynamicObject("resultentitynumber").getPkValue(),childResourceCheck.getLong("id"));

                int errorCount = 0;
                String msg = "";
                // A missing child record counts as an exception and adds 0 to the error total.
                if(childResultTableData == null){
                    msg = ResManager.loadKDString("未找到子项执行记录。", "ExecDataService_02", APPPARAM, new Object[0]);
                    hasException = true;
                }else{
                    String checkStatus = childResultTableData.getString("checkstatus");
                    // A child in state "D" contributes its full error text (appended with no
                    // separator) and 0 errors; any other status counts as success and contributes
                    // its errorcount.
                    if("D".equals(checkStatus)){
                        msg = ResManager.loadKDString("子项执行发生错误。", "ExecDataService_06", APPPARAM, new Object[0]);
                        hasException = true;
                        errorMsg.append(childResultTableData.getString("errormsg_tag"));
                    }else{
                        msg = ResManager.loadKDString("执行成功。", "ExecDataService_03", APPPARAM, new Object[0]);
                        errorCount = childResultTableData.getInt("errorcount");
                    }
                }

                sumErrorCount += errorCount;

                //添加一行统计结果
                DynamicObject addSumEntry = resultTableData.getDynamicObjectCollection("sumentry").addNew();
                addSumEntry.set("seq",seq);
                addSumEntry.set("detialitem",childResourceCheck);
                addSumEntry.set("detialitemerrcount",errorCount);
                addSumEntry.set("detialitemremark",SqlParamUtils.getSimpleSql(msg));
            }

            // Set inside the try but overwritten with "D" below if any child failed or an
            // exception occurred.
            resultTableData.set("checkstatus", "C");
        } catch (Exception ex) {
            log.error(ex);
            hasException = true;
            errorMsg.append(String.format(
                    ResManager.loadKDString("执行发生错误：%1$s。",
                            "ExecDataService_01", APPPARAM, new Object[0]),
                    ExceptionUtils.getExceptionStackTraceMessage(ex)));
        }

        if(hasException){
            resultTableData.set("checkstatus", "D");
        }

        //保存相关信息
        resultTableData.set("cost", getCost(startTime));
        resultTableData.set("remark", buildRemarkStr());

        resultTableData.set("errormsg", SqlParamUtils.getSimpleSql(errorMsg.toString()));
        resultTableData.set("errormsg_tag", errorMsg.toString());
        //统计错误数量
        resultTableData.set("errorcount",sumErrorCount);

        //保存结果表
        this.saveOperateOption(resultTableData);

        //回写上次的校验结果
        updateLastUpdateInfo(resultTableData,resourceCheck);

        return true;
    }

    /**
     * 取服务，根据校验方案的校验方式获取对应的校验服务类
     * @param resourceCheck
     * @return
     */
    private IResourceCheckExecService getService(DynamicObject resourceCheck){
        // "A" selects the config executor and "B" the SQL executor; any other value, including
        // null, selects the Java executor.
        if("A".equals(resourceCheck.getString("checktype"))){
            return new ConfigResourceCheckExecService();
        }else if("B".equals(resourceCheck.getString("checktype"))){
            return new SqlResourceCheckExecService();
        }else{
            return new JavaResourceCheckExecService();
        }
    }

    /**
     * 置结果表执行中状态并保存
     * @param resultData 结果表
     */
    private void setResultTableExecing(DynamicObject resultData){
        // Uses a plain save without the operate options, only to store the running state.
        resultData.set("checkstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{resultData});
    }

    /**
     * 更新最新的校验记录及结果
     * @param resultTableData 结果表对象
     * @param resourceCheck 校验方案对象
     */
    private void updateLastUpdateInfo(DynamicObject resultTableData, DynamicObject resourceCheck) {

        String resultMsg = this.getExecResultMsg(resultTableData);

        // The argument order matches the placeholders in UPDATELASTSQL: checker, time, message,
        // result ID, then the check's fid.
        Object[] objs = new Object[] { RequestContext.get().getCurrUserId(), new Date(), resultMsg,
                resultTableData.getPkValue(), resourceCheck.getPkValue()};
        DB.execute(scmDBRoute, UPDATELASTSQL, objs);
    }

    /**
     * 获取校验结果的描述信息
     * @param resultTableData
     * @return
     */
    private String getExecResultMsg(DynamicObject resultTableData){
        // A failed run reports the generic failure text and does not show a count.
        if ("D".equals(resultTableData.getString("checkstatus"))) {
            return ResManager.loadKDString("执行发生异常。", "ExecDataService_04", APPPARAM, new Object[0]);
        }

        //错误数
        int size = resultTableData.getDynamicObjectCollection("entryentity").size();
        // The child totals are added only when entryentity is empty. Example: no detail rows and
        // sumentry counts 3 and 2 give "5" failing records.
        if(size == 0) {
            //如果错误数据录入表中没有数据那么考虑是子校验表是否有数据
            DynamicObjectCollection coll = resultTableData.getDynamicObjectCollection("sumentry");
            for (DynamicObject entry : coll) {
                size += entry.getInt("detialitemerrcount");
            }
        }

        if (size == 0) {
            return ResManager.loadKDString("执行成功。", "ExecDataService_03", APPPARAM, new Object[0]);
        }
        return String.format(
                ResManager.loadKDString("异常数据：%1$s条。",
                        "ExecDataService_05", APPPARAM, new Object[0]),
                size);
    }

    /**
     * 保存结果表操作选择项
     * @param resultTableData 结果表对象
     */
    private boolean saveOperateOption(DynamicObject resultTableData){
        OperateOption operateOption = OperateOption.create();
        OperationResult operationResult;
        // Every option is set to "true" so that warnings and interactions do not stop the
        // unattended save.
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        // 是否启动强制校验
        operateOption.setVariableValue("strictvalidation", String.valueOf(true));
        // 是否启动强制校验(cs端)
        operateOption.setVariableValue("ignoreValidation", String.valueOf(true));
        // 启动是否有权限
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        //保存
        operationResult = SaveServiceHelper.saveOperate(resultTableData.getDataEntityType().getName(),new DynamicObject[]{resultTableData},operateOption);
        String errorMsg = ResourceCheckUtils.getErrorMsg(operationResult);
        // A save error is turned into an exception, which ends execSingleData or
        // execGroupCheckData before the write-back.
        if(!StringUtils.isEmpty(errorMsg)){
            //抛出异常
            throw new KDBizException(new ErrorCode("saveOperateOption error",errorMsg));
        }
        return true;
    }

    /**
     * Only an explicit false in "result" counts as failure; a null map or a missing key counts as
     * success.
     */
    private boolean isError(Map<String, Object> execResultMap){
        return execResultMap != null && execResultMap.get("result") != null && !(Boolean)execResultMap.get("result");
    }

    private String getErrorMsg(Map<String, Object> execResultMap){
        // Returns an empty string when there is no map or no "msg", which the caller treats as no
        // error.
        return execResultMap == null?"" :execResultMap.get("msg") == null ?"":(String)execResultMap.get("msg");
    }

    /**
     * 加载结果表体对象
     * @param id id
     * @param resultEntity 结果表标识
     * @return
     */
    private DynamicObject getResultTableObject(Long id,String resultEntity) {
        return BusinessDataServiceHelper.loadSingle(id, resultEntity);
    }

    /**
     * 加载校验方案对象
     * @param id id
     * @return
     */
    private DynamicObject getResourceCheckObject(Long id) {
        // Check definitions are read through the cache, while result records are loaded fresh by
        // getResultTableObject.
        return BusinessDataServiceHelper.loadSingleFromCache(id, "msplan_resourcecheck");
    }

    private DynamicObject getResourceCheckObjectByMap(Map<String,Object> paramMap) {
        // A check object passed in the map takes priority over loading by resourceCheckId.
        Object obj = paramMap.get("resourceCheckObj");
        if (obj != null) {
            return (DynamicObject) obj;
        }
        // The ID is parsed from its string form, so a missing key throws NullPointerException and
        // a non-numeric value throws NumberFormatException.
        Long id = Long.parseLong(paramMap.get("resourceCheckId").toString());
        return getResourceCheckObject(id);
    }

    private DynamicObject getResultTableObjectByMap(Map<String,Object> paramMap) {
        // Both resultTableId and resultTableEntityNumber must be present, or this throws
        // NullPointerException.
        Long id = Long.parseLong(paramMap.get("resultTableId").toString());
        String resultEntityNumber = paramMap.get("resultTableEntityNumber").toString();
        return getResultTableObject(id, resultEntityNumber);
    }
}
