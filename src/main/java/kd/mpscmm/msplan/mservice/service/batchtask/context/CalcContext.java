/*
 * Serializable carrier for one calculation run: its name and id, a log id and child id, a business
 * class name, a raw parameter map, a trace id and a message buffer, each exposed through a plain
 * getter and setter.
 */
package kd.mpscmm.msplan.mservice.service.batchtask.context;

import java.io.Serializable;
import java.util.Map;

public class CalcContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private String calcName;

    private Long logId;

    private String calcId;

    private Long childId;

    private String bizClazzName;

    private Map params;

    private String traceID;


    public Map getParams() {
        return params;
    }

    public void setParams(Map params) {
        this.params = params;
    }

    /**
     * Starts as an empty builder so callers can append without a null check. getMsg hands out this
     * same instance, so appends through it change the context, while setMsg replaces it outright,
     * null included.
     */
    private StringBuilder msg=new StringBuilder();


    public Long getChildId() {
        return childId;
    }

    public void setChildId(Long childId) {
        this.childId = childId;
    }

    public StringBuilder getMsg() {
        return msg;
    }

    public void setMsg(StringBuilder msg) {
        this.msg = msg;
    }

    public String getCalcName() {
        return calcName;
    }

    public void setCalcName(String calcName) {
        this.calcName = calcName;
    }

    public String getCalcId() {
        return calcId;
    }

    public void setCalcId(String calcId) {
        this.calcId = calcId;
    }

    public String getBizClazzName() {
        return bizClazzName;
    }

    public void setBizClazzName(String bizClazzName) {
        this.bizClazzName = bizClazzName;
    }

    public Long getLogId() {
        return logId;
    }

    public void setLogId(Long logId) {
        this.logId = logId;
    }


    public String getTraceID() {
        return traceID;
    }

    public void setTraceID(String traceID) {
        this.traceID = traceID;
    }
}
