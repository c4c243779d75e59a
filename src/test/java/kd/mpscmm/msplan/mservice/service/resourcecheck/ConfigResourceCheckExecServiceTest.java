/*
 * Tests the configured resource-check executor directly on check 302, loaded from the example
 * file. It checks that the field-match entries pair fields of equal type and that a filter is
 * picked by entity type from the filter entries. It also checks that boolean columns of a data set
 * are turned into "1" and "0" strings.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Runner;
import kd.mpscmm.msplan.mservice.service.resourcecheck.exec.ConfigResourceCheckExecService;

public class ConfigResourceCheckExecServiceTest {

    /**
     * Reloads the example checks on every call, so each test starts from the stored check 302
     * rather than one another test changed.
     */
    private static DynamicObject configuredCheck() throws Exception {
        Runner.load(Runner.read("examples/data/resourcecheck/checks.json"));
        return BusinessDataServiceHelper.loadSingle(302L, "msplan_resourcecheck");
    }

    @Test
    public void matchFieldsMustExistWithTheSameType() throws Exception {
        DynamicObject check = configuredCheck();
        // validData reports its verdict in a map: a Boolean under "result" and the reason under
        // "msg".
        assertEquals(Boolean.TRUE, new ConfigResourceCheckExecService().validData(check).get("result"));
        // Pointing the first match entry at the text field number breaks the type match, and the
        // message then names the String type.
        check.getDynamicObjectCollection("fieldmatchentry").get(0).set("targetfieldnumber", "number");
        Map<String, Object> r = new ConfigResourceCheckExecService().validData(check);
        assertEquals(Boolean.FALSE, r.get("result"));
        assertTrue((String) r.get("msg"), ((String) r.get("msg")).contains("String"));
    }

    @Test
    public void entityFiltersAndBooleanColumns() throws Exception {
        DynamicObject check = configuredCheck();
        String rule = "{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"=\",\"value\":[{\"value\":\"BOM-A\"}]}]}";
        // This entry has a rule but no filter entity, so it is passed over in favour of the next
        // one.
        DynamicObject noEntity = check.getDynamicObjectCollection("filterentry").addNew();
        noEntity.set("entitytype", "A");
        noEntity.set("filterrulevalue_tag", rule);
        DynamicObject main = check.getDynamicObjectCollection("filterentry").addNew();
        main.set("entitytype", "A");
        main.set("filterentity", BusinessDataServiceHelper.loadSingle("pdm_mftbom", "bos_entityobject"));
        main.set("filterrulevalue_tag", rule);
        ConfigResourceCheckExecService service = new ConfigResourceCheckExecService();
        // the first entry of the type with both an entity and a rule gives the filter
        assertEquals("number = 'BOM-A'", String.valueOf(service.getQFilterByType(check, "A")));
        // Type B has no filter entries, so no filter is built and the result is null.
        assertNull(service.getQFilterByType(check, "B"));
        // A two-row data set with a boolean column "ok" and a long column "n"; after conversion
        // the rows read "1" and then "0".
        DataSet ds = service.convertBooleanFieldDs(DataSet.of(new RowMeta(new Field[] {new Field("ok", DataType.BooleanType),
            new Field("n", DataType.LongType)}), Arrays.asList(new Object[] {true, 1L}, new Object[] {false, 2L})));
        assertEquals("1,0", ds.next().getString("ok") + "," + ds.next().getString("ok"));
    }
}
