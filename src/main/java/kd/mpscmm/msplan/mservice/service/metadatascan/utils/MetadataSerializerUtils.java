/*
 * Reads an app file's content with a DcxmlSerializer bound to the deploy app metadata. It returns
 * the business app id of the first app design meta found.
 */
package kd.mpscmm.msplan.mservice.service.metadatascan.utils;

import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.deploy.DeployAppMetadata;
import kd.bos.metadata.devportal.DesignAppMeta;

/**
 * 元数据文件解析工具
 */
public class MetadataSerializerUtils {

    private MetadataSerializerUtils() {
    }

    /**
     * 取应用文件（.app）中的应用ID；内容为空或没有应用设计元数据时返回 null
     */
    public static String getAppId(String appContent) {
        // Blank content is not parsed at all.
        if (StringUtils.isBlank(appContent)) {
            return null;
        }
        DcxmlSerializer serializer = new DcxmlSerializer(DeployAppMetadata.getDCBinder());
        serializer.setColloctionIgnorePKValue(true);
        DeployAppMetadata deployMeta = (DeployAppMetadata) serializer.deserializeFromString(appContent, null);
        // Only the first DesignAppMeta counts; other design metas are skipped.
        for (AbstractDesignMeta meta : deployMeta.getDesignMetas()) {
            if (meta instanceof DesignAppMeta) {
                return ((DesignAppMeta) meta).getBizappId();
            }
        }
        return null;
    }
}
