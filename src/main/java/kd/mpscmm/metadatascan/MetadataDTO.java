/*
 * Holds the cloud, app and branch that identify where a metadata item belongs. The values are
 * fixed at construction, because no setters exist.
 */
package kd.mpscmm.metadatascan;

/**
 * meta item data entity
 */
public class MetadataDTO {
    //云标识
    private String cloud;
    //应用标识
    private String appid;
    //基线名
    private String branch;

    public MetadataDTO(String cloud, String appid, String branch) {
        this.cloud = cloud;
        this.appid = appid;
        this.branch = branch;
    }

    /**
     * Quotes each field in single quotes. For example, ("a","b","c") gives MetadataDTO{cloud='a',
     * appid='b', branch='c'}, and a null field prints as 'null'.
     */
    @Override
    public String toString() {
        return "MetadataDTO{" +
                "cloud='" + cloud + '\'' +
                ", appid='" + appid + '\'' +
                ", branch='" + branch + '\'' +
                '}';
    }

    public String getCloud() {
        return cloud;
    }

    public String getAppid() {
        return appid;
    }

    public String getBranch() {
        return branch;
    }
}
