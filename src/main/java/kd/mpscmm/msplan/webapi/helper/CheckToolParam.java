/*
 * Carries the state shared by one script check: an error text buffer, the collected log records
 * and the log entity, all given at construction. Two optional maps are set later: the
 * non-uppercase findings per file and a whitelist set per error type. The nested OnlyGetMap reads
 * fields the same way whether it wraps a DynamicObject or a Row.
 */
package kd.mpscmm.msplan.webapi.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msplan.webapi.enums.SQLErrorTypeEnum;

/**
 * 检查工具参数
 */
public class CheckToolParam {

    /** 错误信息 */
    private StringBuilder error;
    /** 所有的日志信息 */
    private List<DynamicObject> checkLogs;
    /** 日志实体 */
    private SQLScriptScanHelper.CheckLogEntity checkLogEntity;
    /** 文件与不规范表或字段映射关系 */
    private Map<String, List<Map<String, Object>>> file2NotUpperInfo;
    /** 错误类型及其特殊白名单 */
    private Map<SQLErrorTypeEnum, Set<String>> errorType2WhiteList;

    /**
     * The builder and list are stored by reference, so text appended through getError and records
     * added through getCheckLogs land in the caller's own objects.
     */
    public CheckToolParam(StringBuilder error, List<DynamicObject> checkLogs,
        SQLScriptScanHelper.CheckLogEntity checkLogEntity) {
        this.error = error;
        this.checkLogs = checkLogs;
        this.checkLogEntity = checkLogEntity;
    }

    public StringBuilder getError() {
        return error;
    }

    public List<DynamicObject> getCheckLogs() {
        return checkLogs;
    }

    public SQLScriptScanHelper.CheckLogEntity getCheckLogEntity() {
        return checkLogEntity;
    }

    /**
     * Stays null until setFile2NotUpperInfo runs, because the constructor never sets it.
     */
    public Map<String, List<Map<String, Object>>> getFile2NotUpperInfo() {
        return file2NotUpperInfo;
    }

    public void setFile2NotUpperInfo(Map<String, List<Map<String, Object>>> file2NotUpperInfo) {
        this.file2NotUpperInfo = file2NotUpperInfo;
    }

    /**
     * Stays null unless setErrorType2WhiteList was called first, so readers must set it before
     * looking up a type's whitelist.
     */
    public Map<SQLErrorTypeEnum, Set<String>> getErrorType2WhiteList() {
        return errorType2WhiteList;
    }

    public void setErrorType2WhiteList(Map<SQLErrorTypeEnum, Set<String>> errorType2WhiteList) {
        this.errorType2WhiteList = errorType2WhiteList;
    }

    /**
     * Each constructor fills only one of the two sources, so an instance reads from either a
     * DynamicObject or a Row.
     */
    public static class OnlyGetMap {
        private DynamicObject dynObject;
        private Row row;

        public OnlyGetMap(DynamicObject dynObject) {
            this.dynObject = dynObject;
        }

        public OnlyGetMap(Row row) {
            this.row = row;
        }

        /**
         * The DynamicObject is checked before the Row. If the instance was built with a null
         * argument, both are null and the result is null.
         */
        public Object getValue(String field) {
            if (dynObject != null) {
                return dynObject.get(field);
            }
            if (row != null) {
                return row.get(field);
            }
            return null;
        }

        /**
         * Converts whatever getValue returns to text through DataType.convertValue with
         * StringType, then casts the result.
         */
        public String getString(String field) {
            Object value = getValue(field);
            return (String)DataType.convertValue(DataType.StringType, value);
        }
    }
}
