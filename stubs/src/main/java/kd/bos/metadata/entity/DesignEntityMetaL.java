// Stand-in for the host platform's DesignEntityMetaL: the localized design record (name) of an entity.
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractDesignMeta;

public class DesignEntityMetaL extends AbstractDesignMeta {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
