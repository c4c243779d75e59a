// Stand-in for the host platform's DesignFormMeta: a form's design record: app, model type, extensibility.
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractDesignMeta;

public class DesignFormMeta extends AbstractDesignMeta {
    private String bizappId;
    private String modelType;
    private boolean extended = true;

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    /** Whether the form may be extended (true unless the XML says otherwise). */
    public boolean isExtended() {
        return extended;
    }

    public void setExtended(boolean extended) {
        this.extended = extended;
    }
}
