/*
 * Reacts to entity events on the mapping records themselves rather than on the data sources. It
 * parses the business keys, fetches the enabled mapping ids and their data sources through the
 * Gantt plugin's static helper, and, when any event key is one of those mapping ids, runs the same
 * workbench rebuild over all mapped data sources.
 */
package kd.mpscmm.msplan.business.event;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AuditSynchProjWkBenchConfigServicePlugin implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(AuditSynchProjWkBenchConfigServicePlugin.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        // The same cast and long parsing as the Gantt plugin: an event that is not an EntityEvent,
        // or a non-numeric key, throws.
        EntityEvent entityEvent = (EntityEvent) evt;
        // 获取 pkIds
        Set<Long> pkIds = entityEvent.getBusinesskeys().stream()
                .map(Long::parseLong)
                .collect(Collectors.toSet());

        logger.info("Received EntityEvent with pkIds: " + pkIds);

        // 获取所有相关的 geMappings 和 ganttDataSrcs
        Map<String, Set<Long>> geMappingsAndGanttDataSrcs = AuditGanttSrcSynchWkBenchConfigServicePlugin.getGeMappingsAndGanttDataSrcs();
        Set<Long> ganttDataSrcs = geMappingsAndGanttDataSrcs.getOrDefault("ganttDataSrcs", new HashSet<>(2));
        // 只处理已审核的数据
        Set<Long> geMappings = geMappingsAndGanttDataSrcs.getOrDefault("geMappings", new HashSet<>(2));
        // Event keys are compared with mapping ids here, not with data source ids. A mapping that
        // fails the status, enable or model filter therefore triggers nothing.
        if (AuditGanttSrcSynchWkBenchConfigServicePlugin.hasIntersection(pkIds, geMappings)) {
            // 处理更新逻辑，复用甘特图数据源的同步
            AuditGanttSrcSynchWkBenchConfigServicePlugin.doUpdate(ganttDataSrcs);
        }
        // The result is just the event's string form.
        return evt.toString();
    }

}
