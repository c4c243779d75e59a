/* Stand-in for the host platform's ExtendedDataEntity: a data entity being operated on, with its index. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private String billNo;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public String getBillNo() {
        return billNo != null ? billNo : dataEntity.containsProperty("billno") ? dataEntity.getString("billno") : null;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }
}
