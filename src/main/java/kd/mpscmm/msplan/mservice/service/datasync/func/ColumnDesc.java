/*
 * Plain holder for one column's definition when a table is altered: the table to change, the
 * column name, its data type, and its length, precision and scale. No checks are made and nothing
 * is derived from the values. The size fields are Integer objects, so any of them may be null when
 * not set.
 */
package kd.mpscmm.msplan.mservice.service.datasync.func;

/**
 * 数据表字段定义
 */
public class ColumnDesc {

    /**
     * 要修改的表
     */
    private String newTableName;

    private String colName;

    private String dataType;

    private Integer dataLen;

    private Integer precision;

    private Integer scale;

    public String getNewTableName() {
        return newTableName;
    }

    public void setNewTableName(String newTableName) {
        this.newTableName = newTableName;
    }

    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Integer getDataLen() {
        return dataLen;
    }

    public void setDataLen(Integer dataLen) {
        this.dataLen = dataLen;
    }

    public Integer getPrecision() {
        return precision;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }
}
