/*
 * Tests the save validator for inventory-level bills by running save operations through the stub
 * runner over an in-memory store that is reseeded before each test. The LEVEL and ROW templates
 * are formatted into bill JSON; save() runs new bills, resave() reruns an object already in the
 * store, and errors() joins the messages so whole outputs can be compared. The cases cover fields
 * zeroed by plan type, required and positive max and min, overlapping date ranges within a bill
 * and against stored rows, shared data meeting in the control view, and stored material plan info
 * blocking a level.
 */
package kd.mpscmm.msplan.mrp.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Operation;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

public class InventoryLevelSaveValidatorTest {

    /**
     * Formatted with id, createorg, ctrlstrategy and the row JSON. '%1$s' reuses the first
     * argument without moving the ordinary index, so level(4, ...) gets number 'IL-4', which is
     * the name the shared-data message reports. Dimension 900 points at the dimension seeded in
     * data(), whose entries are org and material.
     */
    private static final String LEVEL = "{'id': %s, 'number': 'IL-%1$s', 'createorg': %s, 'ctrlstrategy': '%s', 'type': 'A', 'status': 'A', 'dimension': 900,"
        + " 'entryentity': [%s]}";

    /**
     * One valid row: org 100, material 500, plan type 'B', max 100 above min 10, reorder 30, valid
     * from 2026-01-01 to 2026-06-30. Tests derive other rows from it with string replace.
     */
    private static final String ROW = "{'bos_org': 100, 'bd_material': 500, 'plantype': 'B', 'max': 100, 'min': 10, 'reorder': 30,"
        + " 'datestart': '2026-01-01', 'dateend': '2026-06-30'}";

    @Before
    public void data() {
        // Org 101 sits under 100 in view '10', which is also the ctrlview of the inventory-level
        // entity, while 102 sits under 100 only in view '16'. No levels or material plans exist at
        // the start of a test.
        Runner.load(JSON.parseObject("{'bos_org': [{'id': 100, 'name': '总部'}, {'id': 101, 'name': '一厂'}, {'id': 102, 'name': '二厂'}],"
            + "'bd_material': [{'id': 500}], 'mpdm_materialplan': [], 'msplan_invlevel': [],"
            + "'bos_org_structure': [{'view': '10', 'org': 101, 'parent': 100}, {'view': '16', 'org': 102, 'parent': 100}],"
            + "'bos_entityobject': [{'id': 'bos_org', 'number': 'bos_org', 'name': '组织'}, {'id': 'bd_material', 'number': 'bd_material', 'name': '物料'},"
            + " {'id': 'msplan_invlevel', 'number': 'msplan_invlevel', 'ctrlview': '10'}],"
            + "'msplan_invdimension': [{'id': 900, 'entryentity': [{'dimentity': 'bos_org'}, {'dimentity': 'bd_material'}]}]}"));
    }

    private static String level(Object id, long org, String ctrl, String rows) {
        return String.format(LEVEL, id, org, ctrl, rows);
    }

    private static OperationResult save(String levels) {
        return Runner.op("msplan_invlevel", "save", JSON.parseObject("{'msplan_invlevel': [" + levels + "]}"),
            Collections.singletonList(new InventoryLevelSaveValidator()), new ArrayList<>());
    }

    /**
     * The object comes from the store, so its id and stored entry rows travel with it.
     */
    private static OperationResult resave(DynamicObject o) {
        return Operation.run("msplan_invlevel", "save", new DynamicObject[]{o}, OperateOption.create(),
            Collections.singletonList(new InventoryLevelSaveValidator()));
    }

    /**
     * Messages are joined in reported order, so the exact-text assertions also check order.
     */
    private static String errors(OperationResult r) {
        return r.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("|"));
    }

    @Test
    public void savesWithTheFieldsItsPlanTypeZeroes() {
        // The second row becomes plan type 'A' at org 101, with reorder 40 and an ecobatch of 50.
        OperationResult r = save(level(0, 100, "7", ROW + "," + ROW.replace("'B'", "'A'").replace("'reorder': 30", "'reorder': 40, 'ecobatch': 50")
            .replace("'bos_org': 100", "'bos_org': 101")));
        assertTrue(errors(r), r.isSuccess());
        DynamicObject saved = Store.loadSingle("msplan_invlevel", r.getSuccessPkIds().get(0));
        // Row 1 has plan type 'B' and was sent with reorder 30, yet it is stored as zero;
        // compareTo ignores scale, so 0 and 0.00 both match.
        assertEquals(0, BigDecimal.ZERO.compareTo(saved.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("reorder")));
        // Row 2 has plan type 'A', so its max of 100 is stored as zero instead.
        assertEquals(0, BigDecimal.ZERO.compareTo(saved.getDynamicObjectCollection("entryentity").get(1).getBigDecimal("max")));
        // A null material on the second row is refused with a required-field message that names
        // row 2.
        assertEquals("请填写第2行：“物料”。", errors(save(level(0, 100, "7", ROW + "," + ROW.replace("'bd_material': 500", "'bd_material': null")))));
    }

    @Test
    public void refusesMissingMaxMinAndOverlappingRanges() {
        assertEquals("第1行：字段“最小值”值需要大于0。", errors(save(level(0, 100, "7", ROW.replace("'min': 10", "'min': 0")))));
        // A row with no max, min, reorder or end date gets four messages in this order: max, min,
        // the max-above-min rule, then the missing end date.
        assertEquals("第1行：字段“最大值”值需要大于0。|第1行：字段“最小值”值需要大于0。|第1行：最大值需要大于最小值。|第1行：失效日期必录。",
            errors(save(level(0, 100, "7", "{'bos_org': 100, 'bd_material': 500, 'plantype': 'B', 'datestart': '2026-01-01'}"))));
        // ranges are closed at both ends
        assertEquals("分录1行：与分录行【2】数据范围重叠。",
            errors(save(level(0, 100, "7", ROW + "," + ROW.replace("2026-01-01", "2026-06-30").replace("2026-06-30'}", "2026-12-31'}")))));
        // Here the second row starts on 2026-07-01, one day after the first row ends, so the
        // ranges do not touch and the save passes.
        assertTrue(save(level(0, 100, "7", ROW + "," + ROW.replace("2026-01-01", "2026-07-01").replace("2026-06-30'}", "2026-12-31'}"))).isSuccess());
        // The second row runs from 2026-09-01 back to 2026-06-30 and switches to plan type 'A'.
        // Both faults come back inside one message, with no "|" between them.
        assertEquals("分录行2：失效日期不能小于生效日期。同一维度下，计划类型不一致。",
            errors(save(level(0, 100, "7", ROW + "," + ROW.replace("'B'", "'A'").replace("'reorder': 30", "'reorder': 30, 'ecobatch': 5").replace("2026-01-01", "2026-09-01")))));
    }

    @Test
    public void newRowsAreCheckedAgainstStoredRows() {
        Runner.load(JSON.parseObject("{'msplan_invlevel': [" + level(1, 100, "7", ROW) + "]}"));
        DynamicObject stored = Store.loadSingle("msplan_invlevel", 1L);
        // The bill's own stored row does not count as an overlap on resave.
        assertTrue(resave(stored).isSuccess());
        stored = Store.loadSingle("msplan_invlevel", 1L);
        // The new row copies every field of row 1 except its start date.
        DynamicObject row = stored.getDynamicObjectCollection("entryentity").addNew();
        DynamicObject first = stored.getDynamicObjectCollection("entryentity").get(0);
        for (String f : new String[]{"bos_org", "bd_material", "plantype", "max", "min", "dateend"}) {
            row.set(f, first.get(f));
        }
        row.set("seq", 2);
        // Starting on row 1's end date gives a one-day overlap, because ranges are closed at both
        // ends.
        row.set("datestart", first.getDate("dateend"));
        assertEquals("分录2行：与分录行【1】数据范围重叠。", errors(resave(stored)));
    }

    @Test
    public void sharedLevelsMayNotMeetInTheControlView() {
        // Levels 1 to 3 use control strategy '6' at orgs 100, 101 and 102; level 4 uses '5' at org
        // 100.
        Runner.load(JSON.parseObject("{'msplan_invlevel': [" + level(1, 100, "6", ROW) + "," + level(2, 101, "6", ROW) + ","
            + level(3, 102, "6", ROW) + "," + level(4, 100, "5", ROW) + "]}"));
        // Resaving level 2 at org 101 hits level 4, stored at its parent org 100.
        assertEquals("创建组织：“总部”下已存在“IL-4”全局共享数据。", errors(resave(Store.loadSingle("msplan_invlevel", 2L))));
        // This load swaps level 4 for level 5, which uses strategy '7' at org 101.
        Runner.load(JSON.parseObject("{'msplan_invlevel': [" + level(1, 100, "6", ROW) + "," + level(2, 101, "6", ROW) + ","
            + level(3, 102, "6", ROW) + "," + level(5, 101, "7", ROW) + "]}"));
        // Level 2 now meets level 1 at org 100, because 101 is below 100 in view '10'.
        assertEquals("创建组织：“总部”下已存在“IL-1”管控范围内共享数据。", errors(resave(Store.loadSingle("msplan_invlevel", 2L))));
        // 102 is below 100 only in another view
        assertTrue(resave(Store.loadSingle("msplan_invlevel", 3L)).isSuccess());
        // Level 5 uses strategy '7' and passes even though it shares org 101 with level 2.
        assertTrue(resave(Store.loadSingle("msplan_invlevel", 5L)).isSuccess());
    }

    @Test
    public void materialWithPlanInfoTakesNoLevel() {
        // Stored plan info for material 500, created by org 100.
        Runner.load(JSON.parseObject("{'mpdm_materialplan': [{'masterid': 500, 'createorg': 100}]}"));
        // Row 1's org and material pair already has plan info, so the new level is refused.
        assertEquals("第1行组织 + 物料已经存在物料计划信息不能新增修改库存水位信息。", errors(save(level(0, 100, "7", ROW))));
        // The replace changes status from 'A' to 'B'. The status message is then the only one
        // returned, and the material-plan message does not appear.
        assertEquals("只有暂存的数据才能保存。", errors(save(level(0, 100, "7", ROW).replace("'A', 'dimension'", "'B', 'dimension'"))));
    }
}
