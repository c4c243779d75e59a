/*
 * Only srcRenameField can change after construction. The formula source field set is stored as
 * given, not copied, and no argument is checked for null.
 */
package kd.mpscmm.msplan.mservice.service.reportext;

import java.util.Set;

import kd.mpscmm.msplan.mservice.service.datafetch.custom.CustomMethodStruct;

/**
 * 字段映射行模型：目标字段、源字段、解析后的公式及公式涉及的源字段
 */
public class BillTransferEntryModel {

    private String destField;

    private String srcField;

    private String formulaStr;

    /**
     * This is the same set the caller passed, so later changes made by the caller show up here.
     */
    private Set<String> formulaSrcFields;

    private String type;

    private CustomMethodStruct customMethodStruct;

    private Long entryId;

    // 函数结果或查询结果重命名的字段
    private String srcRenameField;

    /**
     * All values are taken as given; srcRenameField stays null until setSrcRenameField is called.
     */
    public BillTransferEntryModel(String destField, String srcField, String formulaStr, Set<String> formulaSrcFields,
                                  String type, CustomMethodStruct customMethodStruct, Long entryId) {
        this.destField = destField;
        this.srcField = srcField;
        this.formulaStr = formulaStr;
        this.formulaSrcFields = formulaSrcFields;
        this.type = type;
        this.customMethodStruct = customMethodStruct;
        this.entryId = entryId;
    }

    public String getDestField() {
        return destField;
    }

    public String getSrcField() {
        return srcField;
    }

    public String getFormulaStr() {
        return formulaStr;
    }

    public Set<String> getFormulaSrcFields() {
        return formulaSrcFields;
    }

    public String getType() {
        return type;
    }

    public CustomMethodStruct getCustomMethodStruct() {
        return customMethodStruct;
    }

    public Long getEntryId() {
        return entryId;
    }

    public String getSrcRenameField() {
        return srcRenameField;
    }

    public void setSrcRenameField(String srcRenameField) {
        this.srcRenameField = srcRenameField;
    }
}
