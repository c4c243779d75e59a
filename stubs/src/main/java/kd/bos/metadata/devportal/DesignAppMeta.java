// Stand-in for the host platform's DesignAppMeta: an application's design record.
package kd.bos.metadata.devportal;

import kd.bos.metadata.AbstractDesignMeta;

public class DesignAppMeta extends AbstractDesignMeta {
    private String bizappId;

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }
}
