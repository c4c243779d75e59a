/*
 * Checks that formatParamSql replaces each @@ parameter in a SQL text with its value. Org-type
 * parameters come from stored parameter rows, date parameters from the SqlParamUtils day
 * boundaries, and unknown names become an empty string. The expected text is built with the same
 * helper calls, so it matches whatever the current date is.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.stub.Runner;
import kd.mpscmm.msplan.resourcecheck.utils.SqlParamUtils;

public class SqlParamHelperTest {

    /**
     * Formats to the second, so two dates compare equal only if they agree down to the second.
     */
    private static String day(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    @Test
    public void everyParameterClassFillsItsParameter() throws Exception {
        Runner.load(Runner.read("examples/data/resourcecheck/sqlparams.json").getJSONObject("data"));
        // The offset parameters count days from today, 30, 90 and 365, back from today's start and
        // forward from today's end.
        String sql = "select fid from t where a = @@ORG and b = '@@MONTHFIRST' and c = '@@MONTHLAST' and d = '@@YEARFIRST' and e = '@@YEARLAST'"
            + " and f = '@@ONEMONTHBEFORE' and g = '@@ONEMONTHAFTER' and h = '@@THREEMONTHBEFORE' and i = '@@THREEMONTHAFTER'"
            + " and j = '@@ONEYEARBEFORE' and k = '@@ONEYEARAFTER' and l = '@@NOSUCH' and m = '@@TODAY'";
        // Today's boundaries are read before filling and compared only by date, because the filled
        // @@TODAY value carries a time of day.
        String begin = day(SqlParamUtils.getTodayBeginDate());
        String end = day(SqlParamUtils.getTodayEndDate());
        String expected = "select fid from t where a = 100 and b = '" + day(SqlParamUtils.getCurrentMonthFirstDay()) + "' and c = '"
            + day(SqlParamUtils.getCurrentMonthLastDay()) + "' and d = '" + day(SqlParamUtils.getCurrentYearFirstDay()) + "' and e = '"
            + day(SqlParamUtils.getCurrentYearLastDay()) + "' and f = '" + day(SqlParamUtils.addDay(SqlParamUtils.getTodayBeginDate(), -30))
            + "' and g = '" + day(SqlParamUtils.addDay(SqlParamUtils.getTodayEndDate(), 30)) + "' and h = '"
            + day(SqlParamUtils.addDay(SqlParamUtils.getTodayBeginDate(), -90)) + "' and i = '" + day(SqlParamUtils.addDay(SqlParamUtils.getTodayEndDate(), 90))
            + "' and j = '" + day(SqlParamUtils.addDay(SqlParamUtils.getTodayBeginDate(), -365)) + "' and k = '"
            + day(SqlParamUtils.addDay(SqlParamUtils.getTodayEndDate(), 365)) + "' and l = '' and m = '";
        String filled = SqlParamHelper.formatParamSql(sql);
        assertEquals(expected, filled.substring(0, expected.length()));
        // When it fills parameters the helper leaves a trailing space, as the last assertion
        // shows. The final two characters, the closing quote and that space, are therefore cut off
        // before the @@TODAY value is read.
        String today = filled.substring(expected.length(), filled.length() - 2);
        // Only the first ten characters, the yyyy-MM-dd date, are compared, against both today's
        // start and today's end.
        assertEquals(begin.substring(0, 10), today.substring(0, 10));
        assertEquals(end.substring(0, 10), today.substring(0, 10));
        // Text without parameters comes back unchanged, with no trailing space.
        assertEquals("select 1", SqlParamHelper.formatParamSql("select 1"));
        // a name that begins another name fills only its own place
        Runner.load(JSON.parseObject("{'msplan_sqlparam': [{'id': 690, 'number': '@@ORG', 'type': 'B', 'paramvalue': '100'},"
            + " {'id': 691, 'number': '@@ORGX', 'type': 'B', 'paramvalue': '200'}]}"));
        assertEquals("select fid from t where a = 100 and b = 200 ", SqlParamHelper.formatParamSql("select fid from t where a = @@ORG and b = @@ORGX"));
    }
}
