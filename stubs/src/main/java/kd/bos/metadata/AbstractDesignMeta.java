// Stand-in for the host platform's design metadata record: one numbered design object with its data XML.
package kd.bos.metadata;

public abstract class AbstractDesignMeta {
    private String number;
    private String dataXml;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDataXml() {
        return dataXml;
    }

    public void setDataXml(String dataXml) {
        this.dataXml = dataXml;
    }
}
