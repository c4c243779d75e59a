/*
 * Keeps workbench configuration plans in step with Gantt data sources when an entity event arrives
 * for those sources. handleEvent turns the event's business keys into ids and reads the mappings
 * whose status is "C", whose enable is "1" and whose model entity is one of the two task entities.
 * Only when an event id is one of those mappings' data sources does it call doUpdate, passing all
 * the mapped data sources. doUpdate loads workbench plans with no filter, drops each gantt-sourced
 * entry row whose entity no type-B data source offers, adds rows for entities still missing, and
 * saves all the plans in one batch.
 */
package kd.mpscmm.msplan.business.event;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AuditGanttSrcSynchWkBenchConfigServicePlugin implements IEventServicePlugin {
    private static final Log logger = LogFactory.getLog(AuditGanttSrcSynchWkBenchConfigServicePlugin.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        // The cast assumes an EntityEvent, and each business key must parse as a long; a
        // non-numeric key throws NumberFormatException and nothing is updated.
        EntityEvent entityEvent = (EntityEvent) evt;
        // 获取 pkIds
        Set<Long> pkIds = entityEvent.getBusinesskeys().stream()
                .map(Long::parseLong)
                .collect(Collectors.toSet());

        logger.info("Received EntityEvent with pkIds: " + pkIds);

        // 获取所有相关的 geMappings 和 ganttDataSrcs
        Map<String, Set<Long>> geMappingsAndGanttDataSrcs = getGeMappingsAndGanttDataSrcs();
        // Reconciliation is done against every mapped data source, not only the ids in the event,
        // so each plan is rebuilt from the full set.
        Set<Long> ganttDataSrcs = geMappingsAndGanttDataSrcs.getOrDefault("ganttDataSrcs", new HashSet<>(2));
        // 只处理已审核的数据
        if (hasIntersection(ganttDataSrcs, pkIds)) {
            // 处理更新逻辑
            doUpdate(ganttDataSrcs);
        }
        return evt.toString();
    }

    /**
     * 获取映射关系的id以及数据源id
     * 甘特图和版本对比映射关系
     */
    public static Map<String, Set<Long>> getGeMappingsAndGanttDataSrcs() {
        // The filters are combined with AND, so a mapping must pass all three conditions.
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and("modelentity.number", "in", Arrays.asList("pmts_task_gantt", "pmts_task_release_version"));
        DynamicObjectCollection mapColl = QueryServiceHelper.query("msplan_gemapping",
                "id,datasource", new QFilter[] { qFilter });

        // Sets remove duplicates, so when several mappings share one data source, ganttDataSrcs
        // can hold fewer ids than geMappings.
        Set<Long> geMappings = new HashSet<>(2);
        Set<Long> ganttDataSrcs = new HashSet<>(2);

        mapColl.forEach(t -> {
            geMappings.add(t.getLong("id"));
            ganttDataSrcs.add(t.getLong("datasource"));
        });

        logger.info("Retrieved geMappings: " + geMappings);
        logger.info("Retrieved ganttDataSrcs: " + ganttDataSrcs);

        // 根据需要返回 geMappings 和 ganttDataSrcs
        Map<String, Set<Long>> result = new HashMap<>();
        // Both event plugins read these two keys by name with getOrDefault, so renaming a key
        // silently turns it into an empty set.
        result.put("geMappings", geMappings);
        result.put("ganttDataSrcs", ganttDataSrcs);
        return result;
    }

    /**
     * Rows with fromgantt false or with a blank entity are never touched; only gantt-sourced rows
     * are added or removed.
     */
    public static void doUpdate(Set<Long> ganttDataSrcs) {
        // 批量更新逻辑
        DynamicObject[] workBenchObjs = BusinessDataServiceHelper.load("pmts_wkbenchconfigplan",
                "id,ganttdatasrcs,configentry,configentry.fromgantt,configentry.confentity", null);

        if (workBenchObjs.length > 0) {
            // 获取所有相关的 id 和对应的 entity 值
            Set<String> allEntities = getGanttToEntitiesMap(ganttDataSrcs);
            logger.info("Found " + workBenchObjs.length + " workbench configurations.");
            // Every plan is changed in memory first and then saved together after the loop.
            for (DynamicObject workBenchObj : workBenchObjs) {
                // A fresh copy per plan is needed because matched entities are removed from it.
                // For example, with allEntities {A,B} and a plan holding a row for A, the copy
                // shrinks to {B} and one B row is added; the next plan starts again from {A,B}.
                Set<String> entities = new HashSet<>(allEntities);
                long workBenchId = workBenchObj.getLong("id");
                DynamicObjectCollection configentry = workBenchObj.getDynamicObjectCollection("configentry");
                // 用于后续增行
                DynamicObjectType dynamicObjectType = configentry.getDynamicObjectType();
                Iterator<DynamicObject> iterator = configentry.iterator();
                while (iterator.hasNext()) {
                    DynamicObject rowObj = iterator.next();
                    DynamicObject confentity = rowObj.getDynamicObject("confentity");
                    boolean fromgantt = rowObj.getBoolean("fromgantt");
                    // The entity's primary key is cast to String; a key of another type throws
                    // ClassCastException.
                    String entityId = confentity == null ? null : (String) confentity.getPkValue();
                    if (fromgantt && StringUtils.isNotBlank(entityId)) {
                        // 首先判断是否在集合中，如果不在，直接删除；在的话跳过
                        if (!entities.contains(entityId)) {
                            // Removing through the iterator avoids ConcurrentModificationException
                            // while the collection is being walked.
                            iterator.remove();
                            logger.info("Removed entityId: " + entityId + " from workbench ID: " + workBenchId);
                        } else {
                            // Taking the entity out of the set marks it as present. A second gantt
                            // row with the same entity then misses the set and is removed, so at
                            // most one row per entity survives.
                            entities.remove(entityId);
                        }
                    }
                }
                // 将实体行数据插入集合中，只实体行
                if (!entities.isEmpty()) {
                    // 添加所有在 entities 集合中有但 confentity 中没有的行
                    for (String entity : entities) {
                        // Only confentity (set by its id string) and fromgantt are filled in; all
                        // other fields keep their defaults.
                        DynamicObject newRowObj = new DynamicObject(dynamicObjectType);
                        newRowObj.set("confentity", entity);
                        newRowObj.set("fromgantt", Boolean.TRUE);
                        configentry.add(newRowObj);
                    }
                }
            }
            // 批量保存更新的工作台配置
            SaveServiceHelper.save(workBenchObjs);
        } else {
            // Reached when the load returns an empty array; no save is attempted.
            logger.info("No workbench configurations found for the provided pkIds.");
        }
    }

    /**
     * 判断两个集合是否有交集。
     * @param set1 第一个集合
     * @param set2 第二个集合
     * @return 如果有交集则返回 true，否则返回 false
     */
    public static boolean hasIntersection(Set<?> set1, Set<?> set2) {
        // 记录输入集合的日志
        logger.info("Checking intersection between sets: " + set1 + " and " + set2);

        // 检查任一集合是否为空
        if (set1 == null || set2 == null || set1.isEmpty() || set2.isEmpty()) {
            // With no event keys or no mappings the answer is false, so nothing is updated.
            logger.info("One or both sets are null or empty. Returning false.");
            return false;
        }

        // 优化的交集检查，优先检查较小的集合
        Set<?> smallerSet = set1.size() < set2.size() ? set1 : set2;
        // When the sizes are equal, set2 is probed against set1. Iterating the smaller set keeps
        // the work proportional to its size for hash-based sets.
        Set<?> largerSet = set1.size() < set2.size() ? set2 : set1;

        for (Object element : smallerSet) {
            // Returns at the first shared element, without scanning the rest.
            if (largerSet.contains(element)) {
                logger.info("Sets have intersection: found common element " + element);
                return true;
            }
        }

        logger.info("No intersection found between sets.");
        return false;
    }

    /**
     * 获取数据源对应的 entity 值集合。
     * 仅在 gantttype 为 "B" 时，添加 entity, groupentity, upgroupentity, upupgroupentity 中不为空的值。
     * @param pkIds Gantt 源的 ID 集合
     * @return gantttype 为 "B" 的数据源对应的实体集合
     */
    private static Set<String> getGanttToEntitiesMap(Set<Long> pkIds) {
        Set<String> result = new HashSet<>(2);
        logger.info("Querying Gantt entities for pkIds: " + pkIds);
        // The entity fields are read through the entityselect reference and aliased to short
        // names, which are the keys used below.
        DynamicObjectCollection ganttEntities = QueryServiceHelper.query("msplan_gantt_source",
                "id,entityselect,entityselect.gantttype as gantttype," +
                        "entityselect.groupentity as groupentity," +
                        "entityselect.upgroupentity as upgroupentity," +
                        "entityselect.upupgroupentity as upupgroupentity," +
                        "entityselect.entity as entity",
                new QFilter[] { new QFilter("id", "in", pkIds) });

        // 遍历结果并处理 entity 值
        for (DynamicObject ganttEntity : ganttEntities) {
            // Rows of any gantttype other than "B" add nothing to the result.
            String gantttype = ganttEntity.getString("gantttype");
            // 仅在 gantttype 为 "B" 时，添加非空的实体字段
            if ("B".equals(gantttype)) {
                // All four fields of every source go into one set. For example, source 1 with
                // entity X and groupentity Y, plus source 2 with entity Y, gives {X, Y}.
                addEntityIfNotBlank(ganttEntity, "entity", result);
                addEntityIfNotBlank(ganttEntity, "groupentity", result);
                addEntityIfNotBlank(ganttEntity, "upgroupentity", result);
                addEntityIfNotBlank(ganttEntity, "upupgroupentity", result);
            }
        }
        logger.info("getGanttIdToEntitiesMap#result：" + result);
        return result;
    }

    /**
     * 帮助方法：将 ganttEntity 中指定 entityKey 的值添加到 entities 集合，如果不为空。
     * @param ganttEntity 当前处理的 Gantt 实体
     * @param entityKey 实体键
     * @param entities 存储实体值的集合
     */
    private static void addEntityIfNotBlank(DynamicObject ganttEntity, String entityKey, Set<String> entities) {
        // Blank or null values are skipped, so doUpdate never creates a row with an empty entity.
        String entity = ganttEntity.getString(entityKey);
        if (StringUtils.isNotBlank(entity)) {
            entities.add(entity);
        }
    }
}
