/*
 * Stand-in for the host platform's ServiceInfoFactory: the cluster's registered instances come from the
 * setting mservice.instances (JSON [{"instanceId": ..., "appIds": [...]}]); without it, this process only.
 */
package kd.bos.mservice;

import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.ServiceInfo;

public class ServiceInfoFactory {
    public static MserviceInfo get() {
        String registered = System.getProperty("mservice.instances");
        if (registered != null && !registered.isEmpty()) {
            return new MserviceInfo(JSON.parseArray(registered, ServiceInfo.class));
        }
        ServiceInfo self = new ServiceInfo();
        self.setInstanceId(Instance.getInstanceId());
        self.setAppIds(new String[0]);
        return new MserviceInfo(Collections.singletonList(self));
    }
}
