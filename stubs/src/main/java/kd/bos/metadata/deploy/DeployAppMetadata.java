// Stand-in for the host platform's deployed application file (.app): the design records of one application.
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.devportal.DesignAppMeta;
import kd.bos.metadata.devportal.DesignAppMetaL;

public class DeployAppMetadata {
    private final List<AbstractDesignMeta> designMetas = new ArrayList<>();

    public static DcBinder getDCBinder() {
        return new DcBinder().bind("DeployAppMetadata", DeployAppMetadata.class).bind("DesignAppMeta", DesignAppMeta.class)
                .bind("DesignAppMetaL", DesignAppMetaL.class);
    }

    public List<AbstractDesignMeta> getDesignMetas() {
        return designMetas;
    }
}
