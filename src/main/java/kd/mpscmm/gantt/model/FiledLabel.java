/*
 * Serializable holder for one field label: its key, its name, its label type and its label format.
 * It can only be read through its getters.
 */
package kd.mpscmm.gantt.model;

import java.io.Serializable;

/**
 * 字段标签实体类
 */
public class FiledLabel implements Serializable {

    /**
     * A fixed serialVersionUID keeps previously serialized labels readable as long as the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = 4445186062963740225L;

    private String fkey;

    private String fname;

    /**
     * 标签类型
     */
    private String labeltype;

    /**
     * 标签格式
     */
    private String labelformat;

    public String getFkey() {
        return fkey;
    }

    public String getFname() {
        return fname;
    }

    public String getLabeltype() {
        return labeltype;
    }

    public String getLabelformat() {
        return labelformat;
    }

    /**
     * There are no setters, so an instance built here keeps all four fields null. Only the
     * four-argument constructor or deserialization fills them.
     */
    public FiledLabel() {

    }

    public FiledLabel(String fkey, String fname, String labeltype, String labelformat) {
        this.fkey = fkey;
        this.fname = fname;
        this.labeltype = labeltype;
        this.labelformat = labelformat;
    }

}
