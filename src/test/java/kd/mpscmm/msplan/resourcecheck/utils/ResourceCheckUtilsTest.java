/*
 * Tests the ResourceCheckUtils helpers that resolve field captions and entry fields from metadata,
 * query checks with their group sub-checks, keep one default per main entity, and write
 * check-result heads. The @Before fixture reloads the same checks and one check result before
 * every test, so each test starts from a known state.
 */
package kd.mpscmm.msplan.resourcecheck.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Runner;

public class ResourceCheckUtilsTest {

    @Before
    public void data() {
        // RC-21 and RC-23 are the defaults for two different main entities. RC-24 is a group check
        // (range B) over 21 and 22, with result entity msplan_checkresult. Result R-31 has one
        // entry whose bizorg is org 7.
        Runner.load(JSON.parseObject("{'bos_entityobject': [{'id': 'bd_material', 'number': 'bd_material'},"
            + " {'id': 'bos_org', 'number': 'bos_org'}],"
            + "'bos_org': [{'id': 7, 'number': 'ORG-7', 'name': '一厂'}],"
            + "'msplan_resourcecheck': ["
            + "{'id': 21, 'number': 'RC-21', 'mainentity': 'bd_material', 'isdefault': true, 'checkrange': 'A'},"
            + "{'id': 22, 'number': 'RC-22', 'mainentity': 'bd_material', 'checkrange': 'A'},"
            + "{'id': 23, 'number': 'RC-23', 'mainentity': 'bos_org', 'isdefault': true, 'checkrange': 'A'},"
            + "{'id': 24, 'number': 'RC-24', 'mainentity': 'bd_material', 'checkrange': 'B', 'resultentitynumber': 'msplan_checkresult',"
            + " 'groupcheckentry': [{'resourcecheckitem': 21}, {'resourcecheckitem': 22}]}],"
            + "'msplan_checkresult': [{'id': 31, 'billno': 'R-31', 'entryentity': [{'bizbillno': 'B-1', 'bizorg': 7}]}]}"));
    }

    @Test
    public void resolvesCaptionsAndEntryFields() {
        // Each path segment becomes its caption, and the captions are joined with '.'. A leading
        // entity-number prefix is dropped, so "billno" and "msplan_checkresult.billno" resolve to
        // the same text.
        assertEquals("结果明细.业务组织.名称", ResourceCheckUtils.getFieldName("msplan_checkresult", "entryentity.bizorg.name"));
        assertEquals("单据头.单据编号", ResourceCheckUtils.getFieldName("msplan_checkresult", "billno"));
        assertEquals("单据头.单据编号", ResourceCheckUtils.getFieldName("msplan_checkresult", "msplan_checkresult.billno"));
        // The keys of sumentry and filterentry are compared as sets, so the order of the returned
        // map does not matter.
        assertEquals(new HashSet<>(java.util.Arrays.asList("detialitem", "detialitemerrcount", "detialitemremark")),
            ResourceCheckUtils.getEntityEntryFields("msplan_checkresult", "sumentry").keySet());
        assertEquals(new HashSet<>(java.util.Arrays.asList("entitytype", "filterentity", "filterrule", "filterrulevalue", "filterrulevalue_tag")),
            ResourceCheckUtils.getEntityEntryFields("msplan_resourcecheck", "filterentry").keySet());
    }

    @Test
    public void queriesFollowEntriesAndBaseData() {
        // Three rows come back: group 24 expands into one row per groupcheckentry (subid 21 and
        // 22), and 23 adds one row.
        DynamicObjectCollection rows = ResourceCheckUtils.queryResourceCheckByFilter(new QFilter("id", "in", new Long[] {24L, 23L}));
        assertEquals(3, rows.size());
        // The first row for 24 carries subid 21, so rows follow entry order.
        assertEquals(21L, rows.stream().filter(r -> r.getLong("id") == 24L).findFirst().get().getLong("subid"));
        // Filters on a base-data name two levels down, combined as name AND (billno OR id), and
        // selects the org number under the alias orgnum.
        DynamicObjectCollection byOrg = QueryServiceHelper.query("msplan_checkresult", "billno, entryentity.bizorg.number orgnum",
            new QFilter[] {new QFilter("entryentity.bizorg.name", "=", "一厂").and(new QFilter("billno", "=", "X").or("id", "=", 31L))});
        assertEquals(1, byOrg.size());
        assertEquals("ORG-7", byOrg.get(0).getString("orgnum"));
    }

    @Test
    public void defaultIsKeptOncePerMainEntity() {
        // Making 22 the default for bd_material clears 21, which shares that main entity. 23 on
        // bos_org keeps its flag.
        ResourceCheckUtils.setDefaultValue(new Object[] {22L}, true);
        Set<Object> defaults = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("msplan_resourcecheck", "id", new QFilter[] {new QFilter("isdefault", "=", true)})) {
            defaults.add(row.getLong("id"));
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList(22L, 23L)), defaults);
    }

    @Test
    public void resultHeadsAreWrittenForChecksAndSubChecks() {
        Set<Long> ids = new HashSet<>();
        Map<Long, Set<Long>> src = new HashMap<>();
        // Group 24 produces three heads under the returned tag: one for itself and one for each
        // sub-check 21 and 22. Sorting by num puts RC-21 first.
        Long tag = ResourceCheckUtils.buildResultData(new Object[] {24L}, ids, src);
        DynamicObjectCollection heads = QueryServiceHelper.query("msplan_checkresult", "billno, resourcecheck.number num, checkstatus",
            new QFilter[] {new QFilter("tagid", "=", tag)}, "num");
        assertEquals(3, heads.size());
        assertEquals("RC-21", heads.get(0).getString("num"));
        assertTrue(heads.get(0).getString("billno").startsWith("A_"));
        // src maps sub-check 21 back to the group 24 that pulled it in.
        assertEquals(new HashSet<>(java.util.Arrays.asList(24L)), src.get(21L));
        assertFalse(ids.isEmpty());
    }
}
