/* Stand-in for the host platform's MserviceInfo: the service instances registered in the cluster. */
package kd.bos.mservice;

import java.util.List;

import kd.bos.mservice.monitor.ServiceInfo;

public class MserviceInfo {
    private final List<ServiceInfo> serviceList;

    public MserviceInfo(List<ServiceInfo> serviceList) {
        this.serviceList = serviceList;
    }

    public List<ServiceInfo> getServiceList() {
        return serviceList;
    }
}
