/*
 * Drives the two audit event plugins against a stub store and checks how they rebuild the
 * configuration rows of work bench plans. Data is reloaded before each test: gantt source 501
 * selects pmts_task grouped by pmts_project as type B plus pmts_milestone as type A, and source
 * 502 selects bos_org. Mapping 601 on 501 is audited and enabled, while 602 on 502 is not audited.
 * Plan 701 has one manual row and 702 has none.
 */
package kd.mpscmm.msplan.business.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

public class WkBenchConfigEventTest {

    @Before
    public void data() {
        Runner.load(JSON.parseObject("{'bos_entityobject': [{'id': 'pmts_task_gantt', 'number': 'pmts_task_gantt'},"
            + "{'id': 'pmts_task', 'number': 'pmts_task'}, {'id': 'pmts_project', 'number': 'pmts_project'},"
            + "{'id': 'pmts_milestone', 'number': 'pmts_milestone'}, {'id': 'bos_org', 'number': 'bos_org'}],"
            + "'msplan_gantt_source': [{'id': 501, 'entityselect': [{'gantttype': 'B', 'entity': 'pmts_task', 'groupentity': 'pmts_project'},"
            + " {'gantttype': 'A', 'entity': 'pmts_milestone'}]}, {'id': 502, 'entityselect': [{'gantttype': 'B', 'entity': 'bos_org'}]}],"
            + "'msplan_gemapping': [{'id': 601, 'status': 'C', 'enable': '1', 'modelentity': 'pmts_task_gantt', 'datasource': 501},"
            + " {'id': 602, 'status': 'A', 'enable': '1', 'modelentity': 'pmts_task_gantt', 'datasource': 502}],"
            + "'pmts_wkbenchconfigplan': [{'id': 701, 'configentry': [{'confentity': 'bos_org', 'fromgantt': false},"
            + " {'confentity': 'pmts_milestone', 'fromgantt': true}, {'confentity': 'pmts_task', 'fromgantt': true}]}, {'id': 702}]}"));
    }

    private static Set<String> rows(long plan) {
        Set<String> rows = new TreeSet<>();
        for (DynamicObject r : Store.loadSingle("pmts_wkbenchconfigplan", plan).getDynamicObjectCollection("configentry")) {
            // Rows that came from the gantt source are marked with a trailing asterisk, and the
            // TreeSet makes comparisons ignore row order.
            rows.add(r.getDynamicObject("confentity").getPkValue() + (r.getBoolean("fromgantt") ? "*" : ""));
        }
        return rows;
    }

    private static EntityEvent event(String entity, String key) {
        // The event number is the entity plus _audit, and the event carries a single key.
        return new EntityEvent(entity + "_audit", entity, Collections.singletonList(key));
    }

    @Test
    public void auditedSourceRebuildsEveryPlanKeepingManualRows() {
        new AuditGanttSrcSynchWkBenchConfigServicePlugin().handleEvent(event("msplan_gantt_source", "501"));
        // The manual bos_org row stays; the old gantt rows are replaced by the task and its group
        // entity, and the type A milestone is not carried over.
        assertEquals(new TreeSet<>(Arrays.asList("bos_org", "pmts_project*", "pmts_task*")), rows(701));
        assertEquals(new TreeSet<>(Arrays.asList("pmts_project*", "pmts_task*")), rows(702));
    }

    @Test
    public void sourceOfNoQualifyingMappingChangesNothing() {
        // Source 502 is used only by mapping 602, whose status A keeps it out, so both plans stay
        // as loaded.
        new AuditGanttSrcSynchWkBenchConfigServicePlugin().handleEvent(event("msplan_gantt_source", "502"));
        assertEquals(new TreeSet<>(Arrays.asList("bos_org", "pmts_milestone*", "pmts_task*")), rows(701));
        assertTrue(rows(702).isEmpty());
    }

    @Test
    public void mappingEventSyncsOnlyForQualifyingMappings() {
        new AuditSynchProjWkBenchConfigServicePlugin().handleEvent(event("msplan_gemapping", "602"));
        assertTrue(rows(702).isEmpty());
        // Audited mapping 601 fills the empty plan 702 from its source 501.
        new AuditSynchProjWkBenchConfigServicePlugin().handleEvent(event("msplan_gemapping", "601"));
        assertEquals(new TreeSet<>(Arrays.asList("pmts_project*", "pmts_task*")), rows(702));
    }

    @Test
    public void intersectionNeedsACommonElement() {
        assertTrue(AuditGanttSrcSynchWkBenchConfigServicePlugin.hasIntersection(new HashSet<>(Arrays.asList(1L, 2L, 3L)),
            Collections.singleton(3L)));
        assertFalse(AuditGanttSrcSynchWkBenchConfigServicePlugin.hasIntersection(Collections.singleton(1L), Collections.singleton(2L)));
        // A null or empty first set counts as no intersection rather than failing.
        assertFalse(AuditGanttSrcSynchWkBenchConfigServicePlugin.hasIntersection(null, Collections.singleton(2L)));
        assertFalse(AuditGanttSrcSynchWkBenchConfigServicePlugin.hasIntersection(Collections.emptySet(), Collections.singleton(2L)));
    }
}
