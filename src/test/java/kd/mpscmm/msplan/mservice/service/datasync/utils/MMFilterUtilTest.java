/*
 * Tests MMFilterUtil.qfilter2String, which renders a QFilter tree as expression text, and checks
 * that this text works as a DataSet filter.
 */
package kd.mpscmm.msplan.mservice.service.datasync.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;

public class MMFilterUtilTest {

    /**
     * Renders into a fresh builder, so each call returns the text of one filter only.
     */
    private static String text(QFilter f) {
        return MMFilterUtil.qfilter2String(new StringBuilder(), f).toString();
    }

    @Test
    public void convertsOperatorsValuesAndNesting() {
        // Each operand of and/or is wrapped in its own parentheses. Strings are single-quoted with
        // an inner quote doubled, as in 'y''z', and "is null" is written with no operand.
        assertEquals("((a = 1) and (b in ('x','y''z'))) or (c is null)",
            text(new QFilter("a", "=", 1).and("b", "in", Arrays.asList("x", "y'z")).or("c", "is null", null)));
        assertEquals("a <> 'v'", text(new QFilter("a", "!=", "v")));
        assertEquals("(a like '%k%') and ((b >= 2) or (c not in (3)))",
            text(new QFilter("a", "like", "%k%").and(new QFilter("b", ">=", 2).or("c", "not in", new Long[] {3L}))));
        // An empty "in" list becomes the always-false "1 = 0", and an empty "not in" array becomes
        // the always-true "1 = 1".
        assertEquals("1 = 0", text(new QFilter("a", "in", Collections.emptyList())));
        assertEquals("1 = 1", text(new QFilter("a", "not in", new Object[0])));
        assertEquals("1 = 1", text(new QFilter("1", "=", "1", true)));
    }

    @Test
    public void expressionFiltersADataSet() {
        DataSet ds = DataSet.of(new RowMeta(new Field[] {new Field("e.qty", DataType.IntegerType), new Field("no", DataType.StringType)}),
            Arrays.asList(new Object[] {1, "A"}, new Object[] {5, "B"}, new Object[] {9, "C"}));
        // The filter is e.qty > 3 and (no = 'B' or e.qty = 9). Row A fails on qty 1, B passes with
        // qty 5, and C passes with qty 9.
        DataSet out = ds.filter(text(new QFilter("e.qty", ">", 3).and(new QFilter("no", "=", "B").or("e.qty", "=", 9))));
        StringBuilder nos = new StringBuilder();
        out.forEach(r -> nos.append(r.getString("no")));
        assertEquals("BC", nos.toString());
    }
}
