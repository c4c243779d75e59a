/*
 * Builds an xlsx template in a temp file, imports it with PlanCalendarImportOp through the stub
 * import command, and reads back that file's import log. The sheet carries four header rows before
 * the data, so the first data row is sheet row 5, which is the row number the log messages use.
 * The tests check which calendars are stored, their rest-day flags and one entry per day, and also
 * call the static date and weekday helpers directly.
 */
package kd.mpscmm.msplan.mrp.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.ImportCommand;
import kd.bos.stub.MetaLoader;
import kd.bos.stub.Store;

public class PlanCalendarImportOpTest {

    /** Imports a template sheet with the given data rows; returns the file's log. */
    static String importSheet(String... rows) throws Exception {
        File file = File.createTempFile("calendar", ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            // The third header row lists the field keys, and every data row follows that column
            // order.
            String[] head = {"计划日历 # mrp_plancalendar", "提示", "number,name.zh_CN,createorg.number,startdate,enddate,datetype", "编码"};
            for (int i = 0; i < head.length + rows.length; i++) {
                // The sheet "s" is created on the first row and reused for every later row.
                Row row = wb.getSheet("s") == null ? wb.createSheet("s").createRow(i) : wb.getSheet("s").createRow(i);
                // The -1 limit keeps empty trailing and inner cells, so a row such as
                // "A5,,1002,2026-01-01,,..." still fills six columns.
                String[] cells = (i < head.length ? head[i] : rows[i - head.length]).split(",", -1);
                for (int j = 0; j < cells.length; j++) {
                    // ';' becomes ',' inside a cell, so one cell can hold a list such as
                    // "休息日=周六,周日" without being split into columns.
                    row.createCell(j).setCellValue(cells[j].replace(';', ','));
                }
            }
            wb.write(out);
        }
        // The only org is id 2 with number 1002, which the rows give as createorg.number.
        JSONObject data = JSON.parseObject("{'bos_org': [{'id': 2, 'number': '1002'}], 'mrp_plancalendar': []}");
        data.put("file", file.getPath());
        return ImportCommand.run("mrp_plancalendar", data, PlanCalendarImportOp.class.getName(), Arrays.asList())
            .getLogger("import/" + file.getName()).getMessages().toString();
    }

    @Test
    public void importsCalendarDaysAndLogsBadRows() throws Exception {
        // Sheet rows: C01 at 5, its holiday-only continuation at 6, C02 at 7, C03 at 8 and C04 at
        // 9. C01's end date uses the slash format.
        String log = importSheet("C01,一厂日历,1002,2026-01-01,2026/02/28,休息日=周六;周日", ",,,,,节假日=2026-01-01",
            "C02,坏日期,1002,2026-03-01,2026-02-30,休息日=周日", "C03,坏类型,1002,2026-03-01,2026-03-31,调休日=周六",
            "C04,三月,1002,2026-03-01,2026-03-31,休息日=周日");
        // 2026-02-30 is not a real date, so row 7 is refused; row 8 uses an unrecognised day type.
        assertTrue(log, log.contains("第7行时间格式必须为yyyy-MM-dd或yyyy/MM/dd。") && log.contains("第8行休息日类型解析错误，请正确填写。"));
        Map<String, DynamicObject> byNumber = new HashMap<>();
        for (DynamicObject c : Store.loadAll(MetaLoader.get("mrp_plancalendar"))) {
            byNumber.put(c.getString("number"), c);
        }
        // Only C01 and C04 are stored; the two rows with errors save nothing.
        assertEquals("[C01, C04]", new java.util.TreeSet<>(byNumber.keySet()).toString());
        DynamicObject c01 = byNumber.get("C01");
        assertTrue(c01.getBoolean("issatrest") && c01.getBoolean("issunrest") && !c01.getBoolean("ismonrest"));
        // Taken from C01's end date 2026/02/28, which is month 2.
        assertEquals(2, c01.getInt("expiringmonthto"));
        Map<String, String> types = new HashMap<>();
        for (DynamicObject d : c01.getDynamicObjectCollection("dateentry")) {
            types.put(new SimpleDateFormat("yyyy-MM-dd").format(d.getDate("workdate")), d.getString("datetype"));
        }
        // One entry per day from 1 January to 28 February: 31 + 28 = 59, with no dates repeated.
        assertEquals(59, types.size());
        assertEquals(59, c01.getDynamicObjectCollection("dateentry").size());
        // 1 January is a holiday, the 3rd and 4th a weekend, the 5th a working day
        assertEquals("3 2 2 1", types.get("2026-01-01") + " " + types.get("2026-01-03") + " " + types.get("2026-01-04") + " " + types.get("2026-01-05"));
        // Weekend days in the range: 5 Saturdays and 4 Sundays in January 2026, then 4 and 4 in
        // February, 17 in all.
        assertEquals(17, types.values().stream().filter("2"::equals).count());
    }

    @Test
    public void dateAndDayTypeParsingRules() throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // A day that does not exist is refused, so the parse does not roll over into March.
        assertFalse(PlanCalendarImportOp.isDate("2026-02-30", sdf));
        assertTrue(PlanCalendarImportOp.isDate("2026-1-5", sdf));
        assertFalse(PlanCalendarImportOp.isDate("周一", sdf));
        assertEquals("issunrest", PlanCalendarImportOp.getWeekOfDate(sdf.parse("2026-01-04")));
        // Both ends are included, and the list crosses the month boundary.
        assertEquals(Arrays.asList("2026-01-31", "2026-02-01"), new PlanCalendarImportOp().getBetweenDate("2026-01-31", "2026-02-01"));
        // Sheet rows 5 to 10: a holiday outside the range, an unknown type, a 2019 start, a start
        // after the end, a missing end date, and a full-width comma with a holiday written
        // straight after it.
        String log = importSheet("A1,,1002,2026-01-01,2026-01-31,节假日=2026-02-01", "A2,,1002,2026-01-01,2026-01-31,工作日=周一",
            "A3,,1002,2019-01-01,2019-01-31,休息日=周日", "A4,,1002,2026-02-01,2026-01-01,休息日=周日", "A5,,1002,2026-01-01,,休息日=周日",
            "A6,,1002,2026-01-01,2026-01-31,休息日=周六，周日节假日=2026-01-01");
        // The A6 row at sheet row 10 logs nothing.
        assertTrue(log, log.contains("第5行休息日类型配置时间未在可用范围内，请正确填写。") && log.contains("第6行休息日类型解析错误，请正确填写。")
            && log.contains("第7行开始日期超出有效期间可选范围") && log.contains("第8行开始时间大于结束时间，请修改。")
            && log.contains("第9行请填写开始时间，结束时间，休息日类型。") && !log.contains("第10行"));
        // A6 is the only calendar stored; each of the other rows was refused.
        DynamicObject a6 = Store.loadAll(MetaLoader.get("mrp_plancalendar")).get(0);
        assertTrue(a6.getBoolean("issatrest") && a6.getBoolean("issunrest"));
        // One entry for each day of January.
        assertEquals(31, a6.getDynamicObjectCollection("dateentry").size());
    }
}
