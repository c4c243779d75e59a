/*
 * Exposes two pipeline-facing endpoints: one starts a metadata and SQL-script check for a pipeline
 * task and returns at once, and the other reports whether that task still has its running marker.
 * The start endpoint validates its ids and writes a marker, keyed by pId-runId-taskId and scoped
 * to the account, into a distributed cache. It then hands the work to a pool thread that holds a
 * distributed lock per branch type and service name. That worker runs the script check and an
 * optional diff scan, reads configuration rows, logs in to the pipeline host, and posts a log
 * entry and a task-state callback there. Finally it reconciles bug records with a remote bug API,
 * merging duplicates by an error-type key, querying and inserting remote bugs in groups of five
 * with HMAC-SHA256-signed requests, and then saving new records and updating changed ones.
 */
package kd.mpscmm.msplan.webapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.mpscmm.common.enums.CfgItemEnum;
import kd.mpscmm.common.enums.ConfigItemDataType;
import kd.mpscmm.metadatascan.MetadataDTO;
import kd.mpscmm.msplan.webapi.enums.SQLErrorTypeEnum;
import kd.mpscmm.msplan.webapi.helper.CheckToolParam;
import kd.mpscmm.msplan.webapi.helper.SQLScriptScanHelper;
import kd.mpscmm.msplan.webapi.model.PipelineCustomApiModel;

/**
 * The controller value "msplan" groups the two POST mappings below; each public method is bound to
 * its path through its own mapping annotation.
 */
@ApiController(value = "msplan", desc = "元数据检查接口")
public class MetadataCheckApiService implements Serializable {
    /**
     * Failures on the background path are only written here, because the endpoint has already
     * answered the caller by the time they happen.
     */
    private final Log log = LogFactory.getLog(MetadataCheckApiService.class);
    
    /**
     * Region name of the distributed cache; each entry is further grouped by the type string that
     * getType builds.
     */
    private final String METADATA_CHECK_REGION = "METADATA_CHECK_REGION";
    /**
     * Holds the running-task markers that metadataCheck writes and that metadataCheckStop reads.
     */
    private final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(METADATA_CHECK_REGION);
    
    /**
     * Appends the current account id to a fixed prefix so markers of different accounts never
     * share a key space; for account id 7 the type ends in ".7".
     */
    private String getType() {
        String METADATA_CHECK_REGION_TYPE = "METADATA_CHECK_REGION_TYPE";
        return METADATA_CHECK_REGION_TYPE + "." + CacheKeyUtil.getAcctId();
    }
    
    /**
     * The cast to String holds because putCache is the only writer and only ever stores strings.
     */
    private String getCache(String key) {
        return (String) cache.get(getType(), key);
    }
    
    /**
     * Markers expire after 60 * 60 = 3600 seconds; after that the entry is gone even if the worker
     * is still running, and metadataCheckStop then answers "not found".
     */
    private void putCache(String key, String value) {
        int timeout = 60 * 60;
        cache.put(getType(), key, value, timeout, TimeUnit.SECONDS);
    }
    
    /**
     * Called from the worker's finally block, so a task that has ended, whether it succeeded or
     * failed, no longer shows as running.
     */
    private void removeCache(String key) {
        cache.remove(getType(), key);
    }
    
    /**
     * 元数据检查
     * @param pId 流水线ID
     * @param runId 执行ID
     * @param taskId 任务ID
     * @param pipelineInfo 流水线入参
     * @return 返回
     */
    @ApiPostMapping(value = "metadataCheck")
    public CustomApiResult<PipelineCustomApiModel<String>> metadataCheck(@ApiParam(value = "pId") String pId,
            @ApiParam(value = "runId") String runId,
            @ApiParam(value = "taskId") String taskId,
            @ApiParam(value = "pipelineInfo") Map<String, Object> pipelineInfo) {
        // Success payload returned once validation passes; the real check result reaches the
        // pipeline later through the callback request, not through this return value.
        PipelineCustomApiModel<String> pipelineCustomApiModel = PipelineCustomApiModel.success("");
        
        // 传入的pId
        if (StringUtils.isBlank(pId)) {
            String errorString = ResManager.loadKDString("pId为空。", "MetadataCheckApiService_2", "mpscmm-msplan-webapi");
            // Each blank id ends the request before any marker or worker exists, so nothing has to
            // be cleaned up on these early returns.
            return getFailResult("3002", errorString);
        }
        // 传入的runId
        if (StringUtils.isBlank(runId)) {
            String errorString = ResManager.loadKDString("runId为空。", "MetadataCheckApiService_3", "mpscmm-msplan-webapi");
            return getFailResult("3000", errorString);
        }
        // 传入的taskId
        if (StringUtils.isBlank(taskId)) {
            String errorString = ResManager.loadKDString("taskId为空。", "MetadataCheckApiService_4", "mpscmm-msplan-webapi");
            return getFailResult("3001", errorString);
        }
        // 传入的pipelineInfo
        if (pipelineInfo == null || pipelineInfo.isEmpty()) {
            // An empty map is rejected as well as null, because the worker reads appBranchType and
            // appName from it.
            String errorString = ResManager.loadKDString("传入的pipelineInfo请求参数为空。", "MetadataCheckApiService_1", "mpscmm-msplan-webapi");
            return getFailResult("3002", errorString);
        }
        // For pId "p1", runId "r2" and taskId "t3" the key is "p1-r2-t3", the same format
        // metadataCheckStop rebuilds to look the task up.
        String groupKey = String.format("%s-%s-%s", pId, runId, taskId);
        // Marks the task as running before the worker is queued; the finally block removes the
        // marker even when the check throws.
        putCache(groupKey, "1");
        // Queues the check as a one-off pool task and does not wait for it, so every error from
        // here on can only be logged, never returned.
        ThreadPools.executeOnceIncludeRequestContext("metadataCheck-sync", () -> {
            try {
                // git分支类型 appBranchType，为空时视为补丁分支
                String appBranchType = (String) pipelineInfo.getOrDefault("appBranchType", "patch");
                // getOrDefault only covers a missing key; a key that is present with a null value
                // is mapped to "patch" here.
                appBranchType = appBranchType == null ? "patch" : appBranchType;
                // 流水线构建服务名称
                String appName = (String) pipelineInfo.get("appName");
                // A missing appName becomes an empty string so the lock key and the blank checks
                // below stay well defined.
                appName = appName == null ? "" : appName;
                // 分布式锁key
                String key = String.format("MetadataCheckApiService/metadataCheck/%s/%s", appBranchType, appName);
                // try-with-resources closes the lock when the block ends, including when it
                // throws.
                try (DLock lock = DLock.create(key)) {
                    // Blocks until the lock is held; everything below, the remote calls and the
                    // bug reconciliation included, runs under it.
                    lock.lock();
                    String error;
                    try {
                        // 元数据、SQL脚本配置检查
                        error = SQLScriptScanHelper.metadataAndSqlCheck4GitBranch(runId, appBranchType, appName);
                    } catch (Exception ex) {
                        // A thrown exception becomes its stack-trace text, so it is reported as a
                        // failed check rather than aborting the worker.
                        error = ExceptionUtils.getExceptionStackTraceMessage(ex);
                    }

                    if (StringUtils.isNotBlank(appName)) {
                        // Only the first two hyphen parts are used: "a-b-c" gives "a" and "b", and
                        // the third part is ignored.
                        String[] nameParts = appName.split("-");
                        // 元数据差异扫描
                        String diffResult = "";
                        // A name without a hyphen skips the diff scan and leaves diffResult empty.
                        if (nameParts.length > 1) {
                            MetadataDTO metadataDTO = new MetadataDTO(nameParts[0], nameParts[1], appBranchType);
                            try {
                                // Invokes the diff scan as a business service with the two name
                                // parts and the branch type; any non-blank result is appended to
                                // the error text below.
                                diffResult = (String) DispatchServiceHelper.invokeBizService("mpscmm", "msplan",
                                        "MetadataCheckService", "metadataCheck",
                                        new Object[] {metadataDTO});
                            } catch (Exception ex) {
                                // A failed diff call is also reported as text instead of being
                                // rethrown, so the callback still goes out.
                                diffResult = ExceptionUtils.getExceptionStackTraceMessage(ex);
                            }
                        }
                        if (StringUtils.isNotBlank(diffResult)) {
                            String msg = String.format(ResManager.loadKDString("元数据差异扫描结果：%1$s。",
                                    "MetadataCheckApiService_5", "mpscmm-msplan-webapi"), diffResult);
                            // Both findings go to the pipeline in one message, the diff result on
                            // its own line after the script-check text.
                            error = error + "\r\n" + msg;
                        }
                    }

                    // state：流水线任务状态：3:成功 4:失败
                    String level;
                    String state;
                    // Any non-blank text from either check fails the task; only a blank result
                    // counts as success.
                    if (StringUtils.isNotBlank(error)) {
                        level = "error";
                        state = "4";
                    } else {
                        level = "info";
                        state = "3";
                    }
                    
                    // 加载配置项
                    Map<CfgItemEnum, Object> sysConfig = load();
                    // When no IS_PROD_ENV row exists, the enum's own default value is used.
                    boolean isProdEnv = (Boolean) sysConfig.getOrDefault(CfgItemEnum.IS_PROD_ENV, CfgItemEnum.IS_PROD_ENV.getDefaultValue());
                    // Everything not flagged as production is treated as the test environment;
                    // this flag chooses both the config rows that are read and the remote targets.
                    final boolean isTest = !isProdEnv;

                    // 加载参数配置
                    Map<String, DynamicObject> paramSetMap = initParamSet(appName, isTest);
                    // 根据应用编号获取API调用的相关配置参数
                    ApiParamSet apiParamSet = getApiParamBySet(paramSetMap, isTest ? "pipeline" : "csp",isTest);
                    
                    // finalError holds the same text as error and is what the log entry carries.
                    String finalError = error;
                    Map<String, String> header = new HashMap<>();
                    header.put("Content-type", "application/json;charset=UTF-8");
                    // Uses the two-step login in getAccessToken; on any failure the token is an
                    // empty string and the requests below still go out with that empty header.
                    String accesstoken = getAccessToken(header, apiParamSet.getTenantId(), apiParamSet.getAccountId(),
                            apiParamSet.getHost(), apiParamSet.getAppId(), apiParamSet.getAppSecret());
                    header.put("accesstoken", accesstoken);
                    // 将关键日志等实时结果传给PIPELINE平台
                    Map<String, Object> logParams = new HashMap<>();
                    // Log entry for the pipeline: it names the service, carries the pipeline, run
                    // and task ids, and holds either the error text or a fixed success message.
                    logParams.put("serviceId", appName);
                    logParams.put("serviceName", "元数据检查服务（制造）");
                    logParams.put("pipelineId", pId);
                    logParams.put("runId", runId);
                    logParams.put("taskId", taskId);
                    logParams.put("logTime", System.currentTimeMillis());
                    logParams.put("level", level);
                    logParams.put("data", StringUtils.isNotBlank(finalError) ? finalError
                            : "元数据脚本检查完成，未发现异常信息");
                    // The callback body carries only the state code and the three ids.
                    Map<String, Object> callBackParams = new HashMap<>();
                    callBackParams.put("state", state);
                    callBackParams.put("pId", pId);
                    callBackParams.put("runId", runId);
                    callBackParams.put("taskId", taskId);
                    // Without a configured host neither the log nor the callback is sent, which is
                    // the case when no matching paramtype-0 row exists.
                    if (StringUtils.isNotBlank(apiParamSet.getHost())) {
                        // 转发日志给PIPELINE平台
                        httpRequestPostJson(header, logParams, apiParamSet.getHost(),
                                "/kapi/app/pipe/LogForwardApi");
                        // 流水线回调接口
                        httpRequestPostJson(header, callBackParams, apiParamSet.getHost(),
                                "/kapi/app/pipe/callbackTask");
                    }
                    // Bug reconciliation runs after the callbacks and still under the lock, so the
                    // pipeline gets its result without waiting for the bug API.
                    autoInputBug(runId, appBranchType, appName, isTest, paramSetMap, sysConfig);
                }
            } catch (Exception e) {
                // Catches failures anywhere in the worker, including config loading and locking,
                // so the pool task ends normally and the finally block still runs.
                log.error("metadataAndSqlCheck4GitBranch-metadataCheckError", e);
            } finally {
                removeCache(groupKey);
            }
        });
        // Completion is signalled only by the callback; metadataCheckStop can be asked in the
        // meantime whether the marker still exists.
        return CustomApiResult.success(pipelineCustomApiModel);
    }

    /**
     * API调用的配置参数
     */
    private static class ApiParamSet {
        /**
         * 域名
         */
        private String host = "";
        /**
         * 账号ID
         */
        private String accountId = "";
        /**
         * 租户ID
         */
        private String tenantId = "";
        /**
         * 应用ID
         */
        private String appId = "";
        /**
         * 密钥
         */
        private String appSecret = "";

        /**
         * When getApiParamBySet found no row, the fields keep their empty-string defaults, so
         * callers can test the host with isNotBlank.
         */
        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public String getAccountId() {
            return accountId;
        }

        public void setAccountId(String accountId) {
            this.accountId = accountId;
        }

        public String getTenantId() {
            return tenantId;
        }

        public void setTenantId(String tenantId) {
            this.tenantId = tenantId;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getAppSecret() {
            return appSecret;
        }

        public void setAppSecret(String appSecret) {
            this.appSecret = appSecret;
        }
    }

    /**
     * 根据应用编号获取API调用的相关配置参数
     * @param paramSetMap 所有的参数配置
     * @param appId 应用编号
     * @param isTest true：体验环境；false：生产环境
     * @return 返回 {@link ApiParamSet}
     */
    private static ApiParamSet getApiParamBySet(Map<String, DynamicObject> paramSetMap, String appId, boolean isTest) {
        // Builds the paramtype-0 key for this app id and environment; for "pipeline" in test it is
        // "0-pipeline-0", and in production the suffix is "-1", matching the key format of
        // initParamSet.
        String key = "0" + "-" + appId + (isTest ? "-" + "0" : "-" + "1");
        DynamicObject paramSet = paramSetMap.get(key);
        ApiParamSet apiParamSet = new ApiParamSet();
        // With no matching row the returned object keeps empty strings, so callers see a blank
        // host rather than null.
        if (paramSet != null) {
            apiParamSet.setHost(paramSet.getString("host"));
            apiParamSet.setAccountId(paramSet.getString("accountid"));
            apiParamSet.setTenantId(paramSet.getString("tenantid"));
            // The app id is taken from the lookup argument, not from the row.
            apiParamSet.setAppId(appId);
            apiParamSet.setAppSecret(paramSet.getString("appsecuret"));
        }
        return apiParamSet;
    }

    /**
     * 加载配置项
     */
    private static Map<CfgItemEnum, Object> load() {
        // Reads every config item that has a number; that number must match a CfgItemEnum constant
        // name, otherwise valueOf throws and the whole load fails.
        DynamicObjectCollection col = QueryServiceHelper.query("msplan_metasql_calcset",
                "id,number,name,paramtype,param", new QFilter[]{new QFilter("number", "is not null", "")});
        Map<CfgItemEnum, Object> sysConfig = new HashMap<>(col.size());
        for (DynamicObject obj : col) {
            CfgItemEnum item = CfgItemEnum.valueOf(obj.getString("number"));
            Object val;
            // Converts the text param by the item's declared type, so for VT_INT the text "5"
            // becomes Integer 5; malformed numeric text throws NumberFormatException.
            if (item.getValueType() == ConfigItemDataType.VT_INT) {
                val = Integer.valueOf(obj.getString("param"));
            } else if (item.getValueType() == ConfigItemDataType.VT_STRING) {
                val = obj.getString("param");
            } else if (item.getValueType() == ConfigItemDataType.VT_BOOLEAN) {
                val = Boolean.valueOf(obj.getString("param"));
            } else if (item.getValueType() == ConfigItemDataType.VT_BIGDECIMAL) {
                val = new BigDecimal(obj.getString("param"));
            } else if (item.getValueType() == ConfigItemDataType.VT_LONG) {
                val = Long.valueOf(obj.getString("param"));
            } else {
                // Items of any other type are stored as null, so getOrDefault returns null for
                // them instead of the enum default.
                val = null;
            }
            // If two rows share a number, the one read later overwrites the earlier one.
            sysConfig.put(item, val);
        }
        return sysConfig;
    }
    
    /**
     * 初始化配置参数
     * @param appName 流水线构建服务名称
     * @param isTest true：体验环境；false：生产环境
     * @return 返回
     */
    private Map<String, DynamicObject> initParamSet(String appName, boolean isTest) {
        // Reduces the service name to its second hyphen part, so "a-b" becomes "b", for comparison
        // with the appid of per-app rows; a name without a hyphen is used as is.
        if (StringUtils.isNotBlank(appName)) {
            String[] nameParts = appName.split("-");
            appName = nameParts.length > 1 ? nameParts[1] : appName;
        }
        // Only rows for the current environment are loaded: isproconfig true in production, false
        // in test.
        QFilter qFilter = new QFilter("isproconfig", "=", !isTest);
        DynamicObjectCollection datas = QueryServiceHelper.query("msplan_metasql_paramset",
                "paramtype,appid,pic,appname,appsecuret,host,tenantid,accountid,isproconfig",
                new QFilter[] {qFilter});
        Map<String, DynamicObject> map = new HashMap<>(datas.size());
        for (DynamicObject data : datas) {
            // paramtype "1" rows belong to single apps and are kept only for the current app when
            // a name is given, while a blank name keeps all of them; rows of every other type are
            // always kept.
            if ("1".equals(data.getString("paramtype")) && StringUtils.isNotBlank(appName) && !appName.equals(data.getString("appid"))) {
                continue;
            }
            // The key is paramtype-appid-env, with env "1" for production and "0" for test, e.g.
            // "1-b-0"; a duplicate key keeps the row read last.
            String key = data.getString("paramtype") + "-" + data.getString("appid") + "-" + (data.getBoolean("isproconfig") ? "1" : "0");
            map.put(key, data);
        }
        return map;
    }

    /**
     * Logs in through two POSTs to the host: getAppToken.do exchanges the app credentials for an
     * app token, then login.do exchanges that token for an access token, which is returned. A
     * response counts as failed when success or status is present and false, and such failures are
     * logged. A blank response or any exception also yields an empty string instead of an
     * exception.
     */
    private String getAccessToken(Map<String, String> header, String tenantId, String accountId, String host, String appId, String appSecret) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("appId", appId);
        params.put("appKey", appSecret);
        params.put("appSecret", appSecret);
        params.put("tenantId", tenantId);
        params.put("accountId", accountId);
        params.put("language", "zh_CN");
        String accesstoken = "";
        try {
            String app_token = "";
            String param = JSONUtils.toString(params);
            String sHttpResponse;
            JSONObject resp;
            JSONObject data;
            sHttpResponse = HttpClientUtils.postjson(host + "/api/getAppToken.do", header, param);
            if (StringUtils.isNotBlank(sHttpResponse)) {
                resp = JSONObject.parseObject(sHttpResponse);
                // 为true，则表示异常不存在
                if (!(resp.containsKey("success") && !resp.getBoolean("success") || resp.containsKey("status") && !resp.getBoolean("status"))) {
                    data = resp.getJSONObject("data");
                    // A successful response is expected to hold a data object with app_token; if
                    // data is missing, the access throws and ends in the catch below.
                    app_token = data.getString("app_token");
                } else {
                    KDBizException kdBizException = getKDBizExceptionByHttpResponse(resp);
                    log.error("metadataAndSqlCheck4GitBranch-getAppTokenFail", kdBizException);
                }
            }

            // The login step runs only when an app token was obtained; it reuses the same params
            // map, with user, usertype and apptoken added.
            if (StringUtils.isNotBlank(app_token)) {
                params.put("user", "10000000000");
                params.put("usertype", "Mobile");
                params.put("apptoken", app_token);
                param = JSONUtils.toString(params);
                sHttpResponse = HttpClientUtils.postjson(host + "/api/login.do", header, param);
                if (StringUtils.isNotBlank(sHttpResponse)) {
                    resp = JSONObject.parseObject(sHttpResponse);
                    // 为true，则表示异常不存在
                    if (!(resp.containsKey("success") && !resp.getBoolean("success") || resp.containsKey("status") && !resp.getBoolean("status"))) {
                        data = resp.getJSONObject("data");
                        accesstoken = data.getString("access_token");
                    } else {
                        KDBizException kdBizException = getKDBizExceptionByHttpResponse(resp);
                        log.error("metadataAndSqlCheck4GitBranch-getLoginFail", kdBizException);
                    }
                }
            }
        } catch (Exception e) {
            log.error("metadataAndSqlCheck4GitBranch-getAppTokenError", e);
        }
        return accesstoken;
    }
    
    /**
     * Posts the params as JSON to the host plus the service path and only logs failures, where
     * success or status is present and false; exceptions are swallowed so one failed post does not
     * stop the next one.
     */
    private void httpRequestPostJson(Map<String, String> header, Map<String, Object> params, String host, String service) {
        try {
            String param = JSONUtils.toString(params);
            String sHttpResponse = HttpClientUtils.postjson(host + service, header, param);
            if (StringUtils.isNotBlank(sHttpResponse)) {
                JSONObject resp = JSONObject.parseObject(sHttpResponse);
                if (resp.containsKey("success") && !resp.getBoolean("success") || resp.containsKey("status") && !resp.getBoolean("status")) {
                    KDBizException kdBizException = getKDBizExceptionByHttpResponse(resp);
                    log.error("metadataAndSqlCheck4GitBranch-httpRequestPostJsonFail", kdBizException);
                }
            }
        } catch (Exception e) {
            log.error("metadataAndSqlCheck4GitBranch-httpRequestPostJsonError", e);
        }
    }
    
    /**
     * Builds an exception only for logging: the message comes from message, else error_desc, else
     * error, and the code from errorCode, else error_code; either may stay null.
     */
    private KDBizException getKDBizExceptionByHttpResponse(JSONObject resp) {
        String errorMsg = resp.getString("message");
        if (StringUtils.isBlank(errorMsg)) {
            errorMsg = resp.getString("error_desc");
        }
        if (StringUtils.isBlank(errorMsg)) {
            errorMsg = resp.getString("error");
        }
        String errorCode = resp.getString("errorCode");
        if (StringUtils.isBlank(errorCode)) {
            errorCode = resp.getString("error_code");
        }
        return new KDBizException(new ErrorCode(errorCode, errorMsg));
    }

    /**
     * The fail code and message are set twice, on the outer API result and again in the pipeline
     * model held as its data.
     */
    private CustomApiResult<PipelineCustomApiModel<String>> getFailResult(String errorCode, String errorMessage) {
        CustomApiResult<PipelineCustomApiModel<String>> result = CustomApiResult.fail(errorCode, errorMessage);
        result.setData(PipelineCustomApiModel.fail(errorCode, errorMessage));
        return result;
    }

    /**
     * 自动输入BUG
     * @param buildId 流水线执行ID
     * @param gitBranch git分支名
     * @param appName 流水线构建服务名称
     * @param isTest true：体验环境；false：生产环境
     * @param paramSetMap 所有的参数配置
     * @param sysConfig 配置项
     */
    private void autoInputBug(String buildId, String gitBranch, String appName, boolean isTest,
            Map<String, DynamicObject> paramSetMap, Map<CfgItemEnum, Object> sysConfig) {
        // 根据应用编号获取API调用的相关配置参数
        ApiParamSet apiParamSet = getApiParamBySet(paramSetMap, isTest ? "ksm" : "metadata-scan-server", isTest);
        
        // bugs holds the numbers of existing remote bugs whose status still needs checking;
        // bug2Log maps each such number to its stored record.
        List<String> bugs = new ArrayList<>(4);
        Map<String, DynamicObject> bug2Log = new HashMap<>(4);
        // needInputBugData collects records to create as remote bugs; saves holds records new in
        // this run, and updates holds stored records that changed.
        List<DynamicObject> needInputBugData = new ArrayList<>(4);
        List<DynamicObject> saves = new ArrayList<>(16);
        List<DynamicObject> updates = new ArrayList<>(16);
        QFilter qFilterBuild = new QFilter("buildid", "=", buildId);
        QFilter qFilter = new QFilter("gitbranch", "=", gitBranch);
        QFilter qFilterWhite = new QFilter("iswhitelist", "=", false);
        // Bug records are scoped by the bug API host, so test and production hosts keep separate
        // record sets.
        QFilter qFilterHost = new QFilter("host", "=", apiParamSet.getHost());
        // When input is disabled by config, new records are still saved, but none are queued for
        // remote creation.
        boolean isInputBug = (boolean) sysConfig.getOrDefault(CfgItemEnum.IS_INPUT_DMP_BUG, CfgItemEnum.IS_INPUT_DMP_BUG.getDefaultValue());
        if (StringUtils.isNotBlank(appName)) {
            String[] nameParts = appName.split("-");
            // Same second-part rule as initParamSet, so "a-b" filters by appid "b"; this filter is
            // also reused for the check-log query below.
            qFilter.and("appid", "=", nameParts.length > 1 ? nameParts[1] : appName);
        }
        // 加载数据库中的BUG记录，查明原始的错误类型分组
        DynamicObject[] existBugDatas = BusinessDataServiceHelper.load("msplan_metasql_buglog",
                "id,buildid,gitbranch,exceptioninfo,appid,sqlname,metadatakey,tablename,errortype,sql,bugno,bugstatus,host,isinputbug",
                new QFilter[] {qFilter, qFilterHost});
        // Stored records are grouped by error type and then by that type's key; one key can hold
        // several records from earlier runs.
        Map<SQLErrorTypeEnum, Map<String, List<DynamicObject>>> existErrorType2Infos = new HashMap<>(8);
        for(DynamicObject data : existBugDatas) {
            SQLErrorTypeEnum sqlErrorTypeEnum = SQLErrorTypeEnum.getByValue(data.getString("errortype"));
            Map<String, List<DynamicObject>> map = existErrorType2Infos.computeIfAbsent(sqlErrorTypeEnum, k -> new HashMap<>(16));
            // Records whose type yields no key are not grouped, so they never suppress new rows,
            // but their bug number is still handled below.
            String key = getKeyBySqlErrorType(sqlErrorTypeEnum, new CheckToolParam.OnlyGetMap(data));
            if (StringUtils.isNotBlank(key)) {
                List<DynamicObject> list = map.computeIfAbsent(key, k -> new ArrayList<>(1));
                list.add(data);
            }

            String bug = data.getString("bugno");
            String bugstatus = data.getString("bugstatus");
            if (StringUtils.isNotBlank(bug)) {
                // Records already carrying the localized "passed" status are left out of the
                // status query.
                if (!ResManager.loadKDString("验证通过", "MetadataCheckApiService_11", "mpscmm-msplan-webapi").equals(bugstatus)) {
                    bugs.add(bug);
                    bug2Log.put(bug, data);
                }
            } else {
                // A record without a bug number is retried only when both the record and the
                // current config allow input; it goes to updates so the bug number set later is
                // stored.
                if (data.getBoolean("isinputbug") && isInputBug) {
                    // 没有BUG编号则需要添加到待录入的BUG
                    needInputBugData.add(data);
                    updates.add(data);
                }
            }
        }

        // 所有的错误记录
        Map<SQLErrorTypeEnum, Map<String, DynamicObject>> errorType2Infos = new HashMap<>(8);
        // Reads this run's check rows that are not whitelisted; the data set is closed by
        // try-with-resources.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getSimpleName(),
                "msplan_metasql_checklog",
                "buildid,gitbranch,exceptioninfo,appid,sqlname,metadatakey,tablename,errortype,sql",
                new QFilter[] {qFilterBuild, qFilter, qFilterWhite},
                null)) {
            // The field list is read once; each new bug record copies every selected column from
            // it.
            Field[] fields = dataSet.getRowMeta().getFields();
            for(Row row : dataSet) {
                SQLErrorTypeEnum sqlErrorTypeEnum = SQLErrorTypeEnum.getByValue(row.getString("errortype"));
                Map<String, DynamicObject> errors = errorType2Infos.computeIfAbsent(sqlErrorTypeEnum, k -> new HashMap<>(16));
                // The key is built the same way as for stored records, so this row can be matched
                // against them.
                String key = getKeyBySqlErrorType(sqlErrorTypeEnum, new CheckToolParam.OnlyGetMap(row));
                // 日志内容
                String newExceptioninfo = row.getString("exceptioninfo");
                Map<String, List<DynamicObject>> oldErrors = existErrorType2Infos.get(sqlErrorTypeEnum);
                if (StringUtils.isNotBlank(key)) {
                    if (oldErrors != null) {
                        List<DynamicObject> listBugs = oldErrors.get(key);
                        if (listBugs != null) {
                            // 是否存在同样的日志内容
                            boolean isExist = false;
                            for (DynamicObject existBug : listBugs) {
                                // A row is skipped when any stored record under the same key
                                // already contains its text, e.g. a stored "A B" covers a new "B";
                                // contains also matches partial text.
                                if (existBug != null && existBug.getString("exceptioninfo").contains(newExceptioninfo)) {
                                    isExist = true;
                                    break;
                                }
                            }
                            if (isExist) {
                                continue;
                            }
                        }
                    }
                    // Rows that share a key within this run collapse into one new record: the
                    // first row creates it, and later rows append their text.
                    DynamicObject bugLog = errors.get(key);
                    if(bugLog == null){
                        bugLog =  BusinessDataServiceHelper.newDynamicObject("msplan_metasql_buglog");
                        for(Field field : fields){
                            // Each value is read as a string by the field's alias and written to
                            // the property of the same field name.
                            bugLog.set(field.getName(), row.getString(field.getAlias()));
                        }
                        // host and isinputbug are stored so later runs can filter by host and know
                        // whether remote creation was allowed.
                        bugLog.set("host", apiParamSet.getHost());
                        bugLog.set("isinputbug", isInputBug);
                        errors.put(key, bugLog);
                        saves.add(bugLog);
                        if (isInputBug) {
                            needInputBugData.add(bugLog);
                        }
                    } else {
                        // 同类型错误，合并错误info
                        newExceptioninfo = bugLog.getString("exceptioninfo") + "\r\n" + newExceptioninfo;
                        bugLog.set("exceptioninfo", newExceptioninfo);
                    }
                }
            }
        }
        
        // Remote calls go out in groups of five; module2route and appId2appName cache lookups
        // across all groups of this run.
        int batch = 5;
        Map<String, String> module2route = new HashMap<>(4);
        Map<String, String> appId2appName = new HashMap<>(4);
        // Both batch passes share this state: the status pass changes records reached through
        // bug2Log and appends them to updates.
        ExeMethodParam exeMethodParam = new ExeMethodParam();
        exeMethodParam.setBug2Log(bug2Log);
        exeMethodParam.setUpdates(updates);
        exeMethodParam.setAppId2appName(appId2appName);
        exeMethodParam.setModule2route(module2route);
        exeMethodParam.setTest(isTest);
        exeMethodParam.setParamSetMap(paramSetMap);

        // 批量查询BUG状态
        loopBatchExeMethod(batch, apiParamSet.getHost(), apiParamSet.getAppId(), apiParamSet.getAppSecret(),
                apiParamSet.getAccountId(), bugs, exeMethodParam, String.class);
        // 批量写入BUG
        loopBatchExeMethod(batch, apiParamSet.getHost(), apiParamSet.getAppId(), apiParamSet.getAppSecret(),
                apiParamSet.getAccountId(), needInputBugData, exeMethodParam, DynamicObject.class);
        
        // The saves run after both remote passes, so bug numbers and statuses set by those passes
        // are stored in the same write.
        if (!saves.isEmpty()) {
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        }
        // updates holds stored records changed by the status query or given a new bug number.
        if (!updates.isEmpty()) {
            SaveServiceHelper.update(updates.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 自动写入BUG相关参数
     */
    private static class ExeMethodParam {
        /**
         * Records with open remote bugs, keyed by bug number; the status query uses this map to
         * find the record to change.
         */
        private Map<String, DynamicObject> bug2Log;
        /**
         * The same list as autoInputBug's updates; the status query appends changed records to it,
         * and they are saved at the end.
         */
        private List<DynamicObject> updates;
        /**
         * Maps an upper-cased app id to its remote module id, filled lazily by insertDmpBug.
         */
        private Map<String, String> module2route;
        /**
         * Maps an app id to its display name, filled lazily from the biz-app table.
         */
        private Map<String, String> appId2appName;
        /**
         * Selects the "-0" or "-1" suffix when insertDmpBug looks up the per-app config row.
         */
        private boolean test;
        /**
         * The config rows from initParamSet; insertDmpBug reads the responsible person from them.
         */
        private Map<String, DynamicObject> paramSetMap;

        public Map<String, DynamicObject> getBug2Log() {
            return bug2Log;
        }

        public void setBug2Log(Map<String, DynamicObject> bug2Log) {
            this.bug2Log = bug2Log;
        }

        public List<DynamicObject> getUpdates() {
            return updates;
        }

        public void setUpdates(List<DynamicObject> updates) {
            this.updates = updates;
        }

        public Map<String, String> getModule2route() {
            return module2route;
        }

        public void setModule2route(Map<String, String> module2route) {
            this.module2route = module2route;
        }

        public Map<String, String> getAppId2appName() {
            return appId2appName;
        }

        public void setAppId2appName(Map<String, String> appId2appName) {
            this.appId2appName = appId2appName;
        }

        public boolean isTest() {
            return test;
        }

        public void setTest(boolean test) {
            this.test = test;
        }

        public Map<String, DynamicObject> getParamSetMap() {
            return paramSetMap;
        }

        public void setParamSetMap(Map<String, DynamicObject> paramSetMap) {
            this.paramSetMap = paramSetMap;
        }
    }

    /**
     * 循环分组执行
     * @param batch 分组最大个数
     * @param host DMP域名
     * @param appId DMP应用ID
     * @param appSecret DMP密钥
     * @param accountId DMP账号ID
     * @param params 输入的待遍历的参数列表
     * @param exeMethodParam 执行参数
     * @param paramClass 类型：String：表示为BUG编号，是要执行的方法：第一步queryDmpBugMethod；DynamicObject：表示为BUG数据，是要执行的方法：第二步insertDmpBugMethod
     * @param <T> 参数列表的元素类型
     */
    private <T> void loopBatchExeMethod(int batch, String host, String appId, String appSecret, String accountId,
            List<T> params, ExeMethodParam exeMethodParam, Class<?> paramClass) {
        // Walks the list in groups of at most batch items and passes each group on according to
        // paramClass. The loop repeats while a group came out full, so 12 items give groups of 5,
        // 5 and 2, while 10 items give 5, 5 and a final empty group; an empty list gives one empty
        // group. The callees return early on an empty group.
        int count = 0;
        List<T> values = new ArrayList<>(batch);
        Iterator<T> iter = params.iterator();
        do {
            count = 0;
            // values is cleared and reused for every group; the callees only read it during their
            // own call.
            values.clear();
            while (iter.hasNext()) {
                T v = iter.next();
                count++;
                values.add(v);
                if (count == batch) {
                    break;
                }
            }
            // The call is chosen by paramClass, not by the runtime element type; the unchecked
            // casts rely on the caller passing a matching list.
            if (paramClass == String.class) {
                queryDmpBugMethod(host, appId, appSecret, accountId, (List<String>)values, exeMethodParam);
            } else if (paramClass == DynamicObject.class) {
                insertDmpBugMethod(host, appId, appSecret, accountId,  (List<DynamicObject>)values, exeMethodParam);
            }
        } while(count >= batch);
    }

    /**
     * 批量写入BUG记录
     * @param host DMP域名
     * @param appId DMP应用ID
     * @param appSecret DMP密钥
     * @param accountId DMP账号ID
     * @param needInputBugData 输入需要写入的BUG记录列表
     * @param exeMethodParam 执行参数
     */
    private void insertDmpBugMethod(String host, String appId, String appSecret, String accountId,
            List<DynamicObject> needInputBugData, ExeMethodParam exeMethodParam) {
        // dindex in each returned item is read as a position within this group, so dindex 2 in the
        // second group of five is the eighth record overall; missing or out-of-range indexes are
        // ignored.
        try {
            JSONArray jsonArray = insertDmpBug(host, appId, appSecret, accountId, needInputBugData, exeMethodParam);
            if (jsonArray != null) {
                for (Object obj : jsonArray) {
                    JSONObject jsonObject = (JSONObject) obj;
                    Integer dindex = jsonObject.getInteger("dindex");
                    String bugno = jsonObject.getString("number");
                    if (dindex != null && dindex >= 0 && dindex < needInputBugData.size()) {
                        DynamicObject bugData = needInputBugData.get(dindex);
                        bugData.set("bugno", bugno);
                        // A newly created bug gets the localized "to be fixed" status along with
                        // its number; autoInputBug saves the record later.
                        bugData.set("bugstatus", ResManager.loadKDString("待修复", "MetadataCheckApiService_10", "mpscmm-msplan-webapi"));
                    }
                }
            }
        } catch (Exception exception) {
            // An error in one group is logged, and the next group is still processed.
            log.error("metadataAndSqlCheck4GitBranch-insertDmpBugError", exception);
        }
    }

    /**
     * 批量查询已有BUG编号的状态
     * @param host DMP域名
     * @param appId DMP应用ID
     * @param appSecret DMP密钥
     * @param accountId DMP账号ID
     * @param bugs BUG编号列表
     * @param exeMethodParam 执行参数
     */
    private void queryDmpBugMethod(String host, String appId, String appSecret, String accountId, List<String> bugs, ExeMethodParam exeMethodParam) {
        // Compares each returned processstatus with the stored status and queues the record for
        // update only when they differ; numbers that are not in bug2Log are ignored.
        try {
            JSONArray jsonArray = queryDmpBug(host, appId, appSecret, accountId, bugs);
            if (jsonArray != null) {
                for (Object obj : jsonArray) {
                    JSONObject jsonObject = (JSONObject) obj;
                    String bugno = jsonObject.getString("number");
                    String bugstatus = jsonObject.getString("processstatus");
                    DynamicObject bugLog = exeMethodParam.getBug2Log().get(bugno);
                    if (bugLog != null && !bugLog.getString("bugstatus").equals(bugstatus)) {
                        bugLog.set("bugstatus", bugstatus);
                        exeMethodParam.getUpdates().add(bugLog);
                    }
                }
            }
        } catch (Exception exception) {
            // An error in one group is logged, and the remaining groups are still queried.
            log.error("metadataAndSqlCheck4GitBranch-queryDmpBugError", exception);
        }
    }

    /**
     * 不同的SQL错误类型，key值存在一定差异，做下区分
     * @param sqlErrorTypeEnum SQL错误类型
     * @param onlyGetMap 数据库或者行所在的对应的值
     * @return 返回key
     */
    private String getKeyBySqlErrorType(SQLErrorTypeEnum sqlErrorTypeEnum, CheckToolParam.OnlyGetMap onlyGetMap) {
        // The key defines what counts as the same problem for each error type. Missing tables
        // group by app, metadata and table; the three schema types also add the SQL file name. SQL
        // errors group by app, file and SQL with whitespace removed, and encoding errors by app
        // and file. Any other type returns null, and callers skip it.
        String key = null;
        switch (sqlErrorTypeEnum) {
            case TABLE_MISS_ERROR:
                key = onlyGetMap.getString("appid") + "-" + onlyGetMap.getString("metadatakey") + "-" + onlyGetMap.getString("tablename");
                break;
            case FIELD_TYPE_INCONSISTENT:
            case APPLICATION_INCONSISTENT:
            case BIZ_CREATE_BOS_TABLE:
                key = onlyGetMap.getString("appid") + "-" + onlyGetMap.getString("metadatakey") + "-" + onlyGetMap.getString("tablename")
                        + "-" + onlyGetMap.getString("sqlname");
                break;
            case SQL_EXCEPTION:
            case TABLE_FIELD_NOT_UPPER:
                // The regex removes every whitespace run as well as CR, LF and tab, so "select a\n
                // from t" and "select a from t" give the same part "selectafromt".
                String sql = onlyGetMap.getString("sql").replaceAll("\\s*|\r|\n|\t", "");
                key = onlyGetMap.getString("appid") + "-" + onlyGetMap.getString("sqlname") + "-" + sql;
                break;
            case SQL_FILE_ENCODING_ERROR:
                key = onlyGetMap.getString("appid") + "-" + onlyGetMap.getString("sqlname");
                break;
            default:
                break;
        }
        return key;
    }

    /**
     * 插入DMP平台的BUG记录
     * @param host DMP域名
     * @param appId DMP应用ID
     * @param appSecret DMP密钥
     * @param accountId DMP账号ID
     * @param needInputBugDatas BUG记录列表
     * @param exeMethodParam 执行参数
     * @return 返回BUG编号结果
     * @throws Exception 异常
     */
    private JSONArray insertDmpBug(String host, String appId, String appSecret, String accountId,
            List<DynamicObject> needInputBugDatas, ExeMethodParam exeMethodParam) throws Exception {
        // Nothing is sent for an empty group, and the caller reads null as "no result".
        if (needInputBugDatas == null || needInputBugDatas.isEmpty()) {
            return null;
        }
        
        List<Map<String, Object>> dataList = new ArrayList<>(needInputBugDatas.size());
        for (DynamicObject bugLog : needInputBugDatas) {
            String appkey = bugLog.getString("appid");
            String gitbranch = bugLog.getString("gitbranch");
            // 应用名称
            String appName = exeMethodParam.getAppId2appName().computeIfAbsent(appkey, k -> {
                DynamicObject bizApp = BusinessDataServiceHelper.loadSingleFromCache(
                        "bos_devportal_bizapp", "id,number,name",
                        new QFilter[] { new QFilter("number", "=", appkey) });
                return bizApp == null ? "" : bizApp.getString("name");
            });

            // 部件ID
            String routeId = exeMethodParam.getModule2route().computeIfAbsent(appkey.toUpperCase(Locale.ENGLISH), k -> {
                try {
                    return queryDmpModuleId(host, appId, appSecret, k);
                } catch (Exception exception) {
                    return "";
                }
            });
            
            String des = bugLog.getString("exceptioninfo");
            String sql = bugLog.getString("sql");
            if (StringUtils.isNotBlank(sql)) {
                // When the record has SQL, it is appended to the description after a line break.
                des = String.format("%s\r\nSQL：%s", des, sql);
            }

            // 数据环境
            String dataenv = ResManager.loadKDString("https://devportal.example:1024/patchscm/?formId=pc_devportal_main  主干冒烟环境-开发平台-元数据脚本检查BUG记录（msplan_metasql_buglog）",
                    "MetadataCheckApiService_8", "mpscmm-msplan-webapi");
            // Only records from the feature_sit branch get the second environment text; all other
            // branches get the default one.
            if ("feature_sit".equals(gitbranch)) {
                dataenv = ResManager.loadKDString("https://devportal.example:1024/feature_sit_scm/?formId=pc_devportal_main  长分支冒烟环境-开发平台-元数据脚本检查BUG记录（msplan_metasql_buglog）",
                        "MetadataCheckApiService_9", "mpscmm-msplan-webapi");
            }

            // BUG标题：【元数据脚本检查工具】【应用名称】：问题描述
            String bugdes = String.format(ResManager.loadKDString("【元数据脚本检查工具】【%1$s】：%2$s", "MetadataCheckApiService_7", "mpscmm-msplan-webapi"),
                    appName, des);
            // The title is cut to its first 100 characters; the full description goes into bugdes.
            Map<String, Object> map = new HashMap<>(8);
            // BUG标题
            map.put("name", bugdes.length() > 100 ? bugdes.substring(0, 100) : bugdes);
            // 问题描述
            map.put("bugdes", des);
            // 数据环境
            map.put("dataenv", dataenv);
            String pic = "";
            // The responsible person comes from this app's paramtype-1 row for the current
            // environment, e.g. key "1-b-0" in test; without that row the pic field is omitted.
            DynamicObject paramSet = exeMethodParam.getParamSetMap().get("1" + "-" + appkey + (exeMethodParam.isTest() ? "-" + "0" : "-" + "1"));
            if (paramSet != null) {
                pic = paramSet.getString("pic");
            }
            if (StringUtils.isNotBlank(pic)) {
                // 责任人
                map.put("pic", pic);
            }
            // 部件ID
            map.put("route", routeId);
            // 所属产品
            map.put("product", "制造脚本元数据工具扫描");
            dataList.add(map);
        }

        // The insert body holds one entry per record, in group order, which is what lets
        // insertDmpBugMethod map dindex back to a record.
        Map<String, Object> params = new HashMap<>(2);
        params.put("action", "insert");
        params.put("data", dataList);
        String data = JSON.toJSONString(params);
        return postDmpApiByJson(host, appId, appSecret, accountId, data);
    }

    /**
     * 批量查询BUG编号的DMP状态
     * @param host DMP域名
     * @param appId DMP应用ID
     * @param appSecret DMP密钥
     * @param accountId DMP账号ID
     * @param bugs BUG编号列表
     * @return 返回BUG编号结果
     * @throws Exception 异常
     */
    private JSONArray queryDmpBug(String host, String appId, String appSecret, String accountId, List<String> bugs) throws Exception {
        if (bugs == null || bugs.isEmpty()) {
            return null;
        }
        // The query body is the list of bug numbers under a query action.
        Map<String, Object> params = new HashMap<>(2);
        params.put("action", "query");
        params.put("data", bugs);

        String data = JSON.toJSONString(params);
        return postDmpApiByJson(host, appId, appSecret, accountId, data);
    }

    /**
     * 通过json调用DMP平台接口
     * @param host DMP域名
     * @param appId DMP应用ID
     * @param appSecret DMP密钥
     * @param accountId DMP账号ID
     * @param postJson 输入的json
     * @return 返回调用结果
     * @throws Exception 异常
     */
    private JSONArray postDmpApiByJson(String host, String appId, String appSecret, String accountId, String postJson) throws Exception {
        // The signature is the hex HMAC-SHA256 of body + timestamp + nonce, keyed with appSecret.
        // The same timestamp and nonce go out as headers, and the nonce is a UUID with its dashes
        // removed, 32 hex characters.
        String uudid = UUID.randomUUID().toString().replace("-", "");
        // A new SimpleDateFormat is created per call because instances are not thread-safe; the
        // timestamp uses the JVM's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        String digest = postJson + date + uudid;
        String sign1 = HMACSHA256StrByKey(digest, appSecret);
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/json");
        headerMap.put("appId", appId );
        headerMap.put("signature", sign1);
        headerMap.put("timestamp", date);
        headerMap.put("signatureNonce", uudid);
        headerMap.put("user", "10000000001");
        headerMap.put("usertype", "Mobile");
        headerMap.put("accountId", accountId);
        String json = HttpClientUtils.postjson(host + "/kapi/app/dmp/DmpBugApi", headerMap, postJson);

        JSONObject jsonObject = JSON.parseObject(json);
        // Only a true success flag yields the data array; otherwise the error is logged and null
        // is returned, which callers treat as "no result".
        if (jsonObject.getBoolean("success")) {
            return jsonObject.getJSONArray("data");
        } else {
            KDBizException kdBizException = getKDBizExceptionByHttpResponse(jsonObject);
            log.error("metadataAndSqlCheck4GitBranch-postDmpApiFail", kdBizException);
        }
        return null;
    }

    /**
     * Looks up a module id for a module code through a signed GET. The signed content is the
     * select and filter joined as a query string, and the same select and filter also go out as
     * separate query parameters. It returns the first column of the last returned row, or an empty
     * string when there are no rows or the call reports failure.
     */
    private String queryDmpModuleId(String host, String appId, String appSecret, String dmpModuleCode) throws Exception {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timestamp = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        String uuid = UUID.randomUUID().toString().replace("-","");
        String content = "select=id,number,name,useorg,group,parentmoduleid,levelnum,modulecode,relevanceteam&filter=group.number EQ P000398 and levelnum in 1,2 and modulecode EQ " + dmpModuleCode;
        String encyptString = HMACSHA256StrByKey(content + timestamp + uuid, appSecret);
        Map<String, Object> queryParaMap = new HashMap<>();
        queryParaMap.put("appId", appId);
        queryParaMap.put("user", "10000000001");
        queryParaMap.put("signatureNonce", uuid);
        queryParaMap.put("select", "id,number,name,useorg,group,parentmoduleid,levelnum,modulecode,relevanceteam");
        queryParaMap.put("filter", "group.number EQ P000398 and levelnum in 1,2 and modulecode EQ " + dmpModuleCode);
        queryParaMap.put("signature", encyptString);
        queryParaMap.put("parameters", "select,filter");
        queryParaMap.put("timestamp", timestamp);
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/json");
        String responseString = HttpClientUtils.get(host + "/kapi/sys/dmp_module_org/query", headerMap, queryParaMap);
        JSONObject response = JSON.parseObject(responseString);
        if (response.getBoolean("success")) {
            JSONObject data = response.getJSONObject("data");
            JSONArray rows = data.getJSONArray("rows");
            return rows != null && !rows.isEmpty() ? rows.getJSONArray(rows.size() - 1).getString(0) : "";
        } else {
            KDBizException kdBizException = getKDBizExceptionByHttpResponse(response);
            log.error("metadataAndSqlCheck4GitBranch-queryDmpModuleOrgFail", kdBizException);
        }
        return "";
    }
    
    /**
     * Returns the lower-case hex HMAC-SHA256 of data keyed by key, both encoded as UTF-8. Each
     * byte is OR-ed with 0x100 so toHexString always yields three digits, and substring(1, 3)
     * keeps the last two: 0x0A gives "10a" and then "0a". The result is therefore always 64
     * characters long.
     */
    private String HMACSHA256StrByKey(String data, String key) throws Exception {
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        sha256_HMAC.init(secret_key);
        byte[] array = sha256_HMAC.doFinal(data.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte item : array) {
            sb.append(Integer.toHexString((item & 0xFF) | 0x100).substring(1,3));
        }
        return sb.toString();
    }
    
    /**
     * Answers whether the task named by the three ids still has its running marker: success when
     * the marker exists, error 3005 otherwise; the ids are validated with the same codes as
     * metadataCheck.
     */
    @ApiPostMapping(value = "metadataCheckStop")
    public CustomApiResult<PipelineCustomApiModel<String>> metadataCheckStop(@ApiParam(value = "pId") String pId,
            @ApiParam(value = "runId") String runId,
            @ApiParam(value = "taskId") String taskId) {
        PipelineCustomApiModel<String> pipelineCustomApiModel = PipelineCustomApiModel.success("");
        // 传入的pId
        if (StringUtils.isBlank(pId)) {
            String errorString = ResManager.loadKDString("pId为空。", "MetadataCheckApiService_2", "mpscmm-msplan-webapi");
            return getFailResult("3002", errorString);
        }
        // 传入的runId
        if (StringUtils.isBlank(runId)) {
            String errorString = ResManager.loadKDString("runId为空。", "MetadataCheckApiService_3", "mpscmm-msplan-webapi");
            return getFailResult("3000", errorString);
        }
        // 传入的taskId
        if (StringUtils.isBlank(taskId)) {
            String errorString = ResManager.loadKDString("taskId为空。", "MetadataCheckApiService_4", "mpscmm-msplan-webapi");
            return getFailResult("3001", errorString);
        }
        // Rebuilds the same pId-runId-taskId key as metadataCheck; a marker that expired after one
        // hour, or that the ended worker removed, reads as blank.
        String groupKey = String.format("%s-%s-%s", pId, runId, taskId);
        String value = getCache(groupKey);
        if (StringUtils.isNotBlank(value)) {
            // A present marker means the worker has neither finished nor failed yet and the marker
            // is younger than an hour.
            return CustomApiResult.success(pipelineCustomApiModel);
        }
        String errorString = ResManager.loadKDString("找不到执行中的任务。", "MetadataCheckApiService_6", "mpscmm-msplan-webapi");
        return getFailResult("3005", errorString);
    }
}
