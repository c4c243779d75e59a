/*
 * Holds one MRP run's settings and shared step data, keyed by the id of its run log record, and
 * stores them as fastjson text in the MRP cache. initEnvByMaster creates the log record and the
 * first cache entry. loadEnv reads the cache and, on a miss, rebuilds the settings from the log.
 * refreshCache must be called after any change for other nodes to see it.
 */
package kd.mpscmm.msplan.mservice.service.mrp;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.mservice.service.mrp.runner.CacheManager;
import kd.mpscmm.msplan.mservice.service.mrp.runner.CalcStateManager;

/**
 * MRP运算环境：由主控创建运算日志，日志id即环境id；运算参数与步骤间共享的数据放在分布式缓存中，
 * 运算节点按环境id取用，步骤执行后刷新回缓存。
 */
public class ExecutionEnv {

    /**
     * Cache key prefix; the full key is this prefix followed by the id, for example env_123.
     */
    private static final String CACHE_KEY = "env_";

    private Long ctxId;

    private String logEntityNumber;

    private Long bizPlanId;

    private Long planOrgId;

    private String planOrgName;

    private String runMode;

    private String runModeName;

    // 步骤间共享的运算数据
    private Map<String, Object> params = new HashMap<>(16);

    /**
     * 主控初始化运算环境：新建运算日志并写入缓存
     */
    public static ExecutionEnv initEnvByMaster(String logEntityNumber) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(logEntityNumber);
        log.set("calcstate", CalcStateManager.STATE_INIT);
        log.set("createtime", new Date());
        // The id is read after the save and becomes the environment id.
        SaveServiceHelper.save(new DynamicObject[]{log});
        ExecutionEnv env = new ExecutionEnv();
        env.setCtxId(log.getLong("id"));
        env.setLogEntityNumber(logEntityNumber);
        env.refreshCache();
        return env;
    }

    /**
     * 按环境id取运算环境：先取缓存，缓存中没有时由运算日志重建
     */
    public static ExecutionEnv loadEnv(String logEntityNumber, Long envId) {
        String json = CacheManager.getCache().get(CACHE_KEY + envId);
        if (json != null) {
            return JSON.parseObject(json, ExecutionEnv.class);
        }
        DynamicObject log = BusinessDataServiceHelper.loadSingle(envId, logEntityNumber);
        // A missing log raises a business exception naming the id.
        if (log == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("运算环境%s不存在。", "ExecutionEnv_0",
                    "mpscmm-msplan-mservice", new Object[0]), envId));
        }
        // A rebuilt environment is not written back to the cache here. Its params stay empty
        // because only the plan, org and run mode fields are read from the log.
        ExecutionEnv env = new ExecutionEnv();
        env.setCtxId(envId);
        env.setLogEntityNumber(logEntityNumber);
        env.setBizPlanId(log.getLong("bizplan"));
        env.setPlanOrgId(log.getLong("planorg"));
        env.setPlanOrgName(log.getString("planorgname"));
        env.setRunMode(log.getString("runmode"));
        env.setRunModeName(log.getString("runmodename"));
        return env;
    }

    public void refreshCache() {
        // Overwrites the whole entry with the current fields, including params, so the last writer
        // wins.
        CacheManager.getCache().put(CACHE_KEY + ctxId, JSON.toJSONString(this));
    }

    public Long getCtxId() {
        return ctxId;
    }

    public void setCtxId(Long ctxId) {
        this.ctxId = ctxId;
    }

    public String getLogEntityNumber() {
        return logEntityNumber;
    }

    public void setLogEntityNumber(String logEntityNumber) {
        this.logEntityNumber = logEntityNumber;
    }

    public Long getBizPlanId() {
        return bizPlanId;
    }

    public void setBizPlanId(Long bizPlanId) {
        this.bizPlanId = bizPlanId;
    }

    public Long getPlanOrgId() {
        return planOrgId;
    }

    public void setPlanOrgId(Long planOrgId) {
        this.planOrgId = planOrgId;
    }

    public String getPlanOrgName() {
        return planOrgName;
    }

    public void setPlanOrgName(String planOrgName) {
        this.planOrgName = planOrgName;
    }

    public String getRunMode() {
        return runMode;
    }

    public void setRunMode(String runMode) {
        this.runMode = runMode;
    }

    public String getRunModeName() {
        return runModeName;
    }

    public void setRunModeName(String runModeName) {
        this.runModeName = runModeName;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
