/*
 * Mutable bean that carries the result of a metadata comparison. It holds the compared files, the
 * app info, the item types, the customised metadata, the form model and the baseline template,
 * together with a template switch and the current version. Every field stays null, or false for
 * the switch, until its setter runs.
 */
package kd.mpscmm.metadatascan;

import java.util.Map;

/**
 * 分析结果对象
 */
public class CompareDTO {
    /**
     * The outer map is keyed by String, and each value is a further map of named Object entries.
     */
    private Map<String, Map<String, Object>> compareFile;
    private Map<String, String> appInfo;
    /**
     * The inline comment marks this map as holding meta item types.
     */
    private Map<String, String> type; // meta item type
    private Map<String, String> dymxInfo; // 定制化元数据
    // 元数据模型
    private Map<String, Object> formMetaMap;
    // 基线数据
    private Map<String, Object> baseMetaTemplate;
    // 是否启用baseline
    private boolean enableTemplate;
    // 当前元数据的版本
    private String currentVersion;

    public Map<String, Map<String, Object>> getCompareFile() {
        return compareFile;
    }

    /**
     * Each setter stores the reference it is given and does not copy it. Later changes the caller
     * makes to the map are therefore visible through the getter, and the reverse also holds.
     */
    public void setCompareFile(Map<String, Map<String, Object>> compareFile) {
        this.compareFile = compareFile;
    }

    public Map<String, String> getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(Map<String, String> appInfo) {
        this.appInfo = appInfo;
    }

    public Map<String, String> getType() {
        return type;
    }

    public void setType(Map<String, String> type) {
        this.type = type;
    }

    public Map<String, String> getDymxInfo() {
        return dymxInfo;
    }

    public void setDymxInfo(Map<String, String> dymxInfo) {
        this.dymxInfo = dymxInfo;
    }

    public Map<String, Object> getFormMetaMap() {
        return formMetaMap;
    }

    public void setFormMetaMap(Map<String, Object> formMetaMap) {
        this.formMetaMap = formMetaMap;
    }

    public Map<String, Object> getBaseMetaTemplate() {
        return baseMetaTemplate;
    }

    public void setBaseMetaTemplate(Map<String, Object> baseMetaTemplate) {
        this.baseMetaTemplate = baseMetaTemplate;
    }

    /**
     * Returns false until setEnableTemplate(true) is called, so an unset DTO behaves as if the
     * baseline is disabled.
     */
    public boolean isEnableTemplate() {
        return enableTemplate;
    }

    public void setEnableTemplate(boolean enableTemplate) {
        this.enableTemplate = enableTemplate;
    }

    /**
     * Returns null until setCurrentVersion is called.
     */
    public String getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }
}
