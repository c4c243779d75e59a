/* Stand-in for the host platform's ReportColumn: a field column with its key, type and display settings. */
package kd.bos.entity.report;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ReportColumn extends AbstractReportColumn {
    private String fieldKey;
    private String fieldType;
    private DynamicProperty fieldProperty;
    private String entityId;
    private String displayProp;
    private boolean zeroShow;
    private int scale;
    private String mask;
    private String measureUnitField;
    private String refBasedataProp;
    private ColumnStyle style;
    private int checkBoxReportShowStyle;

    public int getCheckBoxReportShowStyle() {
        return checkBoxReportShowStyle;
    }

    public void setCheckBoxReportShowStyle(int checkBoxReportShowStyle) {
        this.checkBoxReportShowStyle = checkBoxReportShowStyle;
    }

    public static ReportColumn createBaseDataColumn(String fieldKey, String entityId) {
        ReportColumn c = new ReportColumn();
        c.setFieldKey(fieldKey);
        c.setFieldType("basedata");
        c.setEntityId(entityId);
        c.setDisplayProp("name");
        return c;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public DynamicProperty getFieldProperty() {
        return fieldProperty;
    }

    public void setFieldProperty(DynamicProperty fieldProperty) {
        this.fieldProperty = fieldProperty;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getMeasureUnitField() {
        return measureUnitField;
    }

    public void setMeasureUnitField(String measureUnitField) {
        this.measureUnitField = measureUnitField;
    }

    public String getRefBasedataProp() {
        return refBasedataProp;
    }

    public void setRefBasedataProp(String refBasedataProp) {
        this.refBasedataProp = refBasedataProp;
    }

    public ColumnStyle getStyle() {
        return style;
    }

    public void setStyle(ColumnStyle style) {
        this.style = style;
    }
}
