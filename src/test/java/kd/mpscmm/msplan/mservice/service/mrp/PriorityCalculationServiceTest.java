/*
 * Tests PriorityCalculationService through invokeBizService. A priority model lists factor entries
 * by seq, each with an element type, a sort flag and a row key. calPlanPriorityModel orders the
 * plan rows (plain maps) by those factors, and calPlanPriorityWeight returns one weight per row
 * taken from the enum define. The fixture and the expected orders show type '0' as numeric, '1' as
 * date and '2' as enum, with sort '0' ascending and '1' descending.
 */
package kd.mpscmm.msplan.mservice.service.mrp;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.Runner;

public class PriorityCalculationServiceTest {

    @Before
    public void data() {
        // Define 9302 maps data id ...011 to level 5 and ...012 to level 3; its third entry has no
        // data id and level 1. Model 9401 sorts by enum 'u' first, then date 'd' ascending, then
        // numeric 'q' descending.
        Runner.load(JSON.parseObject("{'msplan_priority_define': [{'id': 9302, 'entryentity': ["
            + " {'dataid': 1300000000011, 'prioritylevel': 5}, {'dataid': 1300000000012, 'prioritylevel': 3}, {'prioritylevel': 1}]}],"
            + "'msplan_priority_model': ["
            + " {'id': 9401, 'entryentity': [{'seq': 2, 'elementtype': '1', 'sort': '0', 'fieldflag': 'd'},"
            + "  {'seq': 1, 'elementtype': '2', 'prioritydefine': 9302, 'fieldflag': 'u'}, {'seq': 3, 'elementtype': '0', 'sort': '1', 'fieldflag': 'q'}]},"
            + " {'id': 9402, 'entryentity': [{'seq': 1, 'elementtype': '0', 'sort': '0', 'fieldflag': 'q'}]},"
            + " {'id': 9403, 'entryentity': [{'seq': 1, 'elementtype': '1', 'sort': '1', 'fieldflag': 'd'}]}]}"));
    }

    @SuppressWarnings("unchecked")
    private static List<String> order(long model, String rows) {
        List<Map<String, Object>> sorted = DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "PriorityCalculationService",
            "calPlanPriorityModel", model, rows(rows));
        List<String> names = new ArrayList<>();
        for (Map<String, Object> row : sorted) {
            names.add((String) row.get("n"));
        }
        return names;
    }

    private static List<Map<String, Object>> rows(String rows) {
        List<Map<String, Object>> list = new ArrayList<>();
        // fastjson reads a small whole number such as 7 as Integer and a large one such as
        // 1300000000011 as Long, which the enum test depends on.
        for (Object o : JSONArray.parseArray(rows)) {
            list.add((Map<String, Object>) o);
        }
        return list;
    }

    @Test
    public void modelOrdersAndWeighsPlanRows() {
        String rows = "[{'n': 'D1', 'u': 1300000000012, 'd': '2026-12-20 00:00:00', 'q': 10}, {'n': 'D2', 'u': 1300000000011, 'd': '2026-12-22 00:00:00', 'q': 5},"
            + " {'n': 'D3', 'u': 1300000000012, 'd': '2026-12-18 00:00:00', 'q': 8}, {'n': 'D4', 'u': 1300000000012, 'd': '2026-12-18 00:00:00', 'q': 20}]";
        // D2 has level 5 and comes first. D3 and D4 share the earliest date among the level-3
        // rows, and D4's larger q of 20 puts it before D3. The weights list each row's level in
        // input order.
        assertEquals(Arrays.asList("D2", "D4", "D3", "D1"), order(9401L, rows));
        assertEquals(Arrays.asList(3, 5, 3, 3), DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "PriorityCalculationService",
            "calPlanPriorityWeight", 9401L, rows(rows)));
    }

    @Test
    public void numericFactorSortsAscendingWithUnreadableValuesAsZeroAndTiesInInputOrder() {
        // 'x' and the missing q both count as zero, so a, d and e tie at 0 and keep their input
        // order between c (-1) and b (7.5).
        assertEquals(Arrays.asList("c", "a", "d", "e", "b"),
            order(9402L, "[{'n': 'a', 'q': 0}, {'n': 'b', 'q': '7.5'}, {'n': 'c', 'q': -1}, {'n': 'd', 'q': 'x'}, {'n': 'e'}]"));
    }

    @Test
    public void dateFactorSortsDescendingAndPutsRowsWithoutDateLast() {
        // An epoch-millisecond number is read as a date alongside text dates, and the unparseable
        // 'tomorrow' sorts last.
        assertEquals(Arrays.asList("b", "c", "a", "d"), order(9403L, "[{'n': 'a', 'd': '2026-01-01 00:00:00'},"
            + " {'n': 'b', 'd': 1798761600000}, {'n': 'c', 'd': '2026-06-01 08:00:00'}, {'n': 'd', 'd': 'tomorrow'}]"));
    }

    @Test
    public void enumFactorMatchesOnlyLongIdsWhileWeightConvertsThem() {
        String rows = "[{'n': 'int', 'u': 7, 'd': '2026-12-01 00:00:00'}, {'n': 'none', 'd': '2026-12-02 00:00:00'},"
            + " {'n': 'urgent', 'u': 1300000000011, 'd': '2026-12-03 00:00:00'}]";
        // Rows without a Long value meet the define entry that has no data id (level 1), below level 5.
        assertEquals(Arrays.asList("urgent", "int", "none"), order(9401L, rows));
        // The weight gives 0 to rows whose value matches no data id, while the sort above places
        // those rows on the level-1 entry.
        assertEquals(Arrays.asList(0, 0, 5), DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "PriorityCalculationService",
            "calPlanPriorityWeight", 9401L, rows(rows)));
    }
}
