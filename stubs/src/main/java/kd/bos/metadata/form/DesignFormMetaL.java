// Stand-in for the host platform's DesignFormMetaL: the localized design record (name) of a form.
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractDesignMeta;

public class DesignFormMetaL extends AbstractDesignMeta {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
