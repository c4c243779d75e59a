/*
 * Plain mutable holder for one priority-model factor, filled through setters. Its fields keep Java
 * defaults (0 and null) until they are set.
 */
package kd.mpscmm.msplan.business.helper.model;

/**
 * One entry of a priority model: a factor the rows are ordered or weighted by.
 */
public class PriorityModelData {

    /**
     * Primitive int, so an unset position reads as 0.
     */
    private int seq;

    private String elementName;

    // 要素类型: 0.数值 1.时间日期 2.枚举
    private String elementtype;

    private String elementobject;

    // 0 升序 否则降序
    private String sort;

    /**
     * Primitive long, so an unset definition reads as 0, not null.
     */
    private long prioritydefine;

    // 行数据中取值的字段标识
    private String fieldflag;

    private String fruncondition;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    public String getElementtype() {
        return elementtype;
    }

    public void setElementtype(String elementtype) {
        this.elementtype = elementtype;
    }

    public void setElementobject(String elementobject) {
        this.elementobject = elementobject;
    }

    /**
     * Returns the raw code: "0" means ascending and any other value, null included, means
     * descending. Comparing with "0".equals(sort) handles null.
     */
    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public long getPrioritydefine() {
        return prioritydefine;
    }

    public void setPrioritydefine(long prioritydefine) {
        this.prioritydefine = prioritydefine;
    }

    public String getFieldflag() {
        return fieldflag;
    }

    public void setFieldflag(String fieldflag) {
        this.fieldflag = fieldflag;
    }

    public void setFruncondition(String fruncondition) {
        this.fruncondition = fruncondition;
    }
}
