// Stand-in for the host platform's deployed metadata file (.dym): a version and the design records of one form.
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.DesignEntityMetaL;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.DesignFormMetaL;

public class DeployMetadata {
    private long version;
    private final List<AbstractDesignMeta> designMetas = new ArrayList<>();

    /** The element names of a deployed metadata file and their classes. */
    public static DcBinder getDCBinder() {
        return new DcBinder().bind("DeployMetadata", DeployMetadata.class).bind("DesignFormMeta", DesignFormMeta.class)
                .bind("DesignFormMetaL", DesignFormMetaL.class).bind("DesignEntityMeta", DesignEntityMeta.class)
                .bind("DesignEntityMetaL", DesignEntityMetaL.class);
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public List<AbstractDesignMeta> getDesignMetas() {
        return designMetas;
    }
}
