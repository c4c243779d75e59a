/*
 * Checks that CheckLogicUtils turns a resource check's checklogicentry rows into a DataSet filter
 * string, and checks its smaller builders for brackets, operands, field names and conjunctions.
 * The built filter is compared character for character and then applied to a three-row DataSet to
 * count the matches.
 */
package kd.mpscmm.msplan.resourcecheck.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Runner;

public class CheckLogicUtilsTest {

    /**
     * Row 1 (5 > 3, name "x") passes the bracketed AND. Row 2 fails it because its name is empty,
     * but number A01 matches like 'A%'. Row 3 fails both, so two rows pass.
     */
    private static DataSet data() {
        RowMeta meta = new RowMeta(new Field[] {new Field("qty", DataType.BigDecimalType), new Field("qtyB", DataType.BigDecimalType),
            new Field("nameB", DataType.StringType), new Field("numberB", DataType.StringType)});
        List<Object[]> rows = Arrays.asList(new Object[] {5, 3, "x", "B01"}, new Object[] {1, 3, "", "A01"},
            new Object[] {1, 3, "y", "B02"});
        return DataSet.of(meta, rows);
    }

    @Test
    public void buildsFilterFromCheckLogicEntries() {
        // Entry 1 opens a bracket (leftchar 'B') and compares a type-A left qty with a type-B
        // right qty under condition C, joined by orand 'A'. Entry 2 tests name under condition H,
        // closes the bracket (rightchar 'B') and is joined by orand 'B'. Entry 3 is a filter of
        // type 'B' given as a JSON filterRow.
        Runner.load(JSON.parseObject("{'bos_entityobject': [{'id': 'bd_material', 'number': 'bd_material'}],"
            + "'msplan_resourcecheck': [{'id': 11, 'number': 'RC-11', 'checklogicentry': ["
            + "{'entryfiltertype': 'A', 'leftchar': 'B', 'entryleftentitytype': 'A', 'entryleftentity': 'bd_material',"
            + " 'entryleftfieldnumber': 'qty', 'condition': 'C', 'entryrightentitytype': 'B', 'entryrightfieldnumber': 'qty', 'orand': 'A'},"
            + "{'entryfiltertype': 'A', 'entryleftentitytype': 'B', 'entryleftentity': 'bd_material',"
            + " 'entryleftfieldnumber': 'name', 'condition': 'H', 'rightchar': 'B', 'orand': 'B'},"
            + "{'entryfiltertype': 'B', 'entryleftentitytype': 'B', 'entryleftentity': 'bd_material',"
            + " 'entryfiltervalue_tag': '{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"like\",\"value\":[{\"value\":\"A%\"}]}]}'}]}]}"));
        DynamicObject check = BusinessDataServiceHelper.loadSingle(11L, "msplan_resourcecheck");
        String filter = CheckLogicUtils.buildFilter(check, data());
        // The expected string shows that fields of entity type B get the B suffix while type A
        // keeps the bare name, that C renders as '>', that H renders as not null and not empty,
        // and that 'A' and 'B' join with and and or. Spacing must match exactly.
        assertEquals("(  ( qty > qtyB) and  ( nameB <> null  and nameB <> '') )or numberB like 'A%' ", filter);
        int n = 0;
        // A new DataSet from data() is filtered with the built expression.
        for (kd.bos.algo.Row r : data().filter(filter)) {
            n++;
        }
        assertEquals(2, n);
    }

    @Test
    public void bracketsAndOperandsFollowTheRowCodes() {
        // Balanced brackets yield an empty string. The two unbalanced inputs give messages
        // containing 1 and 3 respectively.
        assertEquals("", CheckLogicUtils.isValid("((a) and (b))"));
        assertTrue(CheckLogicUtils.isValid("a)").contains("1"));
        assertTrue(CheckLogicUtils.isValid("((a)").contains("3"));
        Field num = new Field("qty", DataType.LongType);
        // Condition G with a null value on a numeric field tests for null or 0. On a date field it
        // tests only for null.
        assertEquals(" ( qty = null  or qty = 0)", CheckLogicUtils.genConditionStr("G", "qty", null, num));
        assertEquals(" ( d = null )", CheckLogicUtils.genConditionStr("G", "d", null, new Field("d", DataType.DateType)));
        assertEquals("qtyB", CheckLogicUtils.genFieldNumber("qty", "B"));
        // A null conjunction code falls back to "or".
        assertEquals("or", CheckLogicUtils.genOrAnd(null));
        assertEquals("((", CheckLogicUtils.genChar("c", true));
    }
}
