/* Stand-in for the host platform's ServiceInfo: a registered service instance and its app ids. */
package kd.bos.mservice.monitor;

public class ServiceInfo {
    private String instanceId;
    private String[] appIds;

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String[] getAppIds() {
        return appIds;
    }

    public void setAppIds(String[] appIds) {
        this.appIds = appIds;
    }
}
