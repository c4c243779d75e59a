/*
 * Runs the priority-model save, audit and unsubmit operations through the stub Operation runner
 * and checks the error messages that come back. Each test turns JSON rows into DynamicObjects with
 * op, attaches one plugin or validator, and compares the collected messages by count, substring or
 * exact list. The @Before fixture supplies the existing type and definitions that new rows must
 * clash with or avoid. mrpPriorityTypeSave renames a real table aside and puts it back in a
 * finally block, so that test changes shared database state while it runs.
 */
package kd.mpscmm.msplan.opplugin.prioritymodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.stub.Operation;
import kd.bos.stub.Runner;
import kd.mpscmm.msplan.mrp.opplugin.PriorityTypeSaveValidator;
import kd.mpscmm.msplan.mrp.opplugin.PriorityTypeUnSubmitValidator;

public class PriorityJobsTest {

    @Before
    public void data() {
        // Reloaded before every test. The 'name' of each bos_entityobject row is what messages
        // show for an element object. Definitions 9301 (org 100001, bd_material) and 9302 (org
        // 100002, bd_measureunits) both belong to type 9201 and are the stored records the save
        // tests run against.
        Runner.load(JSON.parseObject("{'bos_org': [{'id': 100001, 'number': 'P01'}, {'id': 100002, 'number': 'P02'}],"
            + "'bos_entityobject': [{'id': 'bd_material', 'name': '物料'}, {'id': 'bd_measureunits', 'name': '单位'}, {'id': 'pom_mftorder'}],"
            + "'bd_material': [], 'bd_measureunits': [], 'mrp_priority_type': [],"
            + "'msplan_priority_type': [{'id': 9201, 'number': 'PT-01'}],"
            + "'msplan_priority_define': [{'id': 9301, 'createorg': 100001, 'prioritytype': 9201, 'elementobject': 'bd_material', 'ctrlstrategy': '5'},"
            + " {'id': 9302, 'createorg': 100002, 'prioritytype': 9201, 'elementobject': 'bd_measureunits', 'ctrlstrategy': '7'}]}"));
    }

    /**
     * Wraps each JSON row as {entity, data} so Runner.value can build a DynamicObject of that
     * entity, then runs operation key with the given plugin parts. The option variable "verify" is
     * set to "1" only when verify is true and is otherwise left unset. Messages are returned in
     * getAllErrorInfo order, and the list is empty when the operation reports nothing.
     */
    private static List<String> op(String entity, String key, String rows, boolean verify, Object... parts) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object row : JSONArray.parseArray(rows)) {
            JSONObject o = new JSONObject();
            o.put("entity", entity);
            o.put("data", row);
            objs.add((DynamicObject) Runner.value(DynamicObject.class, DynamicObject.class, o));
        }
        OperateOption option = OperateOption.create();
        if (verify) {
            option.setVariableValue("verify", "1");
        }
        List<String> errors = new ArrayList<>();
        for (OperateErrorInfo e : Operation.run(entity, key, objs.toArray(new DynamicObject[0]), option, Arrays.asList(parts)).getAllErrorInfo()) {
            errors.add(e.getMessage());
        }
        return errors;
    }

    @Test
    public void priorityDefineSave() {
        // The new row for org 100002 uses bd_material, which 9301 already defines for type 9201
        // under org 100001, and exactly one error is expected. The message names the element
        // object by its bos_entityobject name.
        List<String> errors = op("msplan_priority_define", "save",
            "[{'createorg': 100002, 'prioritytype': 9201, 'elementobject': 'bd_material', 'ctrlstrategy': '7'}]", true, new MsplanPriorityDefineOp());
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("要素对象=物料，管控策略=全局共享"));
        // The opposite pairing (org 100001 with bd_measureunits, already defined by 9302 under
        // 100002) saves with no error, so the test pins that the two cases are not treated alike.
        assertEquals(0, op("msplan_priority_define", "save",
            "[{'createorg': 100001, 'prioritytype': 9201, 'elementobject': 'bd_measureunits', 'ctrlstrategy': '7'}]", true, new MsplanPriorityDefineOp()).size());
    }

    @Test
    public void priorityDefineOrgRuleAndVerifyOption() {
        // The first row carries id 9302, so it is the stored definition itself. The second repeats
        // it without an id, and the third has no elementobject. Only one error is expected, naming
        // creating org P02 by its number.
        String row = "[{'id': 9302, 'createorg': 100002, 'prioritytype': 9201, 'elementobject': 'bd_measureunits'},"
            + " {'createorg': 100002, 'prioritytype': 9201, 'elementobject': 'bd_measureunits'}, {'createorg': 100002, 'prioritytype': 9201}]";
        List<String> errors = op("msplan_priority_define", "save", row, true, new MsplanPriorityDefineOp());
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("创建组织=P02"));
        // The same rows with verify false save cleanly, so this check runs only when the "verify"
        // option is "1".
        assertEquals(0, op("msplan_priority_define", "save", row, false, new MsplanPriorityDefineOp()).size());
    }

    @Test
    public void priorityTypeSave() {
        // Row 1 has element type '2' but no elementobject, and row 3 has type '1' but no sort.
        // Rows 2 and 4 are complete, so exactly two messages are expected, in row order.
        List<String> errors = op("msplan_priority_type", "save", "[{'entryentity': [{'seq': 1, 'elementtype': '2'},"
            + " {'seq': 2, 'elementtype': '2', 'elementobject': 'bd_material'}, {'seq': 3, 'elementtype': '1'}, {'seq': 4, 'elementtype': '0', 'sort': '1'}]}]",
            false, new MsplanPriorityTypeOp());
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).contains("第1行要素类型为实体时，要素对象必填"));
        assertTrue(errors.get(1).contains("第3行要素类型为数值/日期时，排序方式必填"));
    }

    @Test
    public void mrpPriorityTypeSave() {
        // Entry 3 refers to pom_mftorder and has to hit a missing table. An existing
        // t_pom_mftorder is renamed aside, and the finally block renames it back only when it was
        // moved.
        boolean had = DB.exitsTable(DBRoute.of("msplan"), "t_pom_mftorder");
        if (had) {
            DB.execute(DBRoute.of("msplan"), "rename table t_pom_mftorder to t_pom_mftorder_keep");
        }
        try {
            // Rows 1 and 2 share element object and name 'm' but use prioritydefine '1' and '2'.
            // Together they produce the duplicate-object, duplicate-type-and-name and
            // mixed-priority-method messages. Row 4 (type '0') and row 5 (type '1', prioritydefine
            // '1') lack sort.
            List<String> errors = op("mrp_priority_type", "save", "[{'entryentity': ["
                + "{'seq': 1, 'elementname': 'm', 'elementtype': '2', 'elementobject': 'bd_material', 'prioritydefine': '1'},"
                + "{'seq': 2, 'elementname': 'm', 'elementtype': '2', 'elementobject': 'bd_material', 'prioritydefine': '2'},"
                + "{'seq': 3, 'elementname': 'o', 'elementtype': '2', 'elementobject': 'pom_mftorder'},"
                + "{'seq': 4, 'elementname': 'q', 'elementtype': '0'}, {'seq': 5, 'elementname': 'd', 'elementtype': '1', 'prioritydefine': '1'}]}]",
                false, new PriorityTypeSaveValidator());
            // assertEquals on the whole list fixes both the wording and the order of all six
            // messages, including the trailing newlines on the two row messages.
            assertEquals(Arrays.asList("请重新选择，优先级类型定义第3行分录的要素对象的数据库表不存在。", "详细信息中4行要素类型为数值时，排序方式必填。\n",
                "详细信息中5行要素类型为日期且优先级方式为排序时，排序方式必填。\n", "优先级类型定义，第[1, 2]行分录存在相同要素对象的数据，请处理重复行数据。",
                "优先级类型定义第[1, 2]行分录存在有要素类型和要素名称都相同的数据,请处理重复行数据。", "同一优先级类型中，不允许同时存在 排序和步长两种优先级方式。"), errors);
            // The table is still renamed at this point, yet audit of an entry pointing at
            // pom_mftorder reports nothing, so the table check is not applied under audit.
            assertEquals(0, op("mrp_priority_type", "audit", "[{'entryentity': [{'seq': 1, 'elementobject': 'pom_mftorder'}]}]",
                false, new PriorityTypeSaveValidator()).size());
        } finally {
            if (had) {
                DB.execute(DBRoute.of("msplan"), "rename table t_pom_mftorder_keep to t_pom_mftorder");
            }
        }
    }

    @Test
    public void mrpPriorityTypeUnsubmit() {
        // Prepares t1 with one row and t2 empty, and leaves t3 absent. The drops make reruns start
        // from the same state.
        Runner.load(JSON.parseObject("{'sql': ['drop table if exists t_mrp_demandpriority_t1', 'drop table if exists t_mrp_demandpriority_t2',"
            + " 'drop table if exists t_mrp_demandpriority_t3', 'create table t_mrp_demandpriority_t1 (fid bigint)',"
            + " 'create table t_mrp_demandpriority_t2 (fid bigint)', 'insert into t_mrp_demandpriority_t1 values (1)']}"));
        // Four entries: a table with data, an empty table, a table that does not exist, and an
        // entry without tablename.
        String rows = "[{'tablename': 't_mrp_demandpriority_t1'}, {'tablename': 't_mrp_demandpriority_t2'}, {'tablename': 't_mrp_demandpriority_t3'}, {}]";
        // Only the populated t1 yields the "referenced demand priority data exists" refusal. The
        // empty table, the missing table and the blank entry add no message.
        List<String> errors = op("mrp_priority_type", "unsubmit", rows, false, new PriorityTypeUnSubmitValidator());
        assertEquals(Arrays.asList("系统检测到该优先级类型定义已存在引用的需求优先级数据，无法进行反审核。"), errors);
        // The same rows under the save key produce nothing, so this validator acts only on
        // unsubmit.
        assertEquals(0, op("mrp_priority_type", "save", rows, false, new PriorityTypeUnSubmitValidator()).size());
    }
}
