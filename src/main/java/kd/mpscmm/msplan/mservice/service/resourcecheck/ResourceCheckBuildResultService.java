/*
 * Prepares check-result data by passing the business ids and resource-check ids to
 * ResourceCheckUtils.buildResultData, along with a new empty id set and an empty map from Long to
 * id sets, and returns the Long it yields.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckBuildResultService;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * 校验结果准备数据实现类
 */
public class ResourceCheckBuildResultService implements IResourceCheckBuildResultService {

    @Override
    public Long buildResultData(Set<Long> bizIds, Set<Long> resourceCheckIds) {
        //所有的资源信息
        Set<Long> allResourceCheckIds = new HashSet<>(16);
        //根据数据源关联的其他信息
        Map<Long, Set<Long>> srcMap = new HashMap<>(16);
        return ResourceCheckUtils.buildResultData(bizIds, resourceCheckIds, allResourceCheckIds, srcMap);
    }
}
