// Stand-in for the host platform's DesignAppMetaL: the localized design record (name) of an application.
package kd.bos.metadata.devportal;

import kd.bos.metadata.AbstractDesignMeta;

public class DesignAppMetaL extends AbstractDesignMeta {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
