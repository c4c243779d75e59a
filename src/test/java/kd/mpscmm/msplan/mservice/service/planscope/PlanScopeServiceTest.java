/*
 * Tests the plan-scope service through the business-service dispatch against in-memory data. It
 * covers the default plan scope of an org, the default in-storage warehouse, and the default
 * supplier info, both singly and in a batch passed through the distributed cache. The shared
 * fixture links material 41 to plan scope 31, whose stored warehouse 11 belongs to inventory org
 * 2. On that relation it also sets supplier org 2, supplier warehouse 13, in-storage warehouse 11
 * and location 51. Later tests reload single tables to empty the relation or to switch the
 * plan-scope parameter off.
 */
package kd.mpscmm.msplan.mservice.service.planscope;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

public class PlanScopeServiceTest {

    @Before
    public void data() {
        Runner.load(JSON.parseObject("{'msplan_planparam': [{'enableplanscope': true}],"
            + "'bos_org': [{'id': 1, 'number': '1001'}, {'id': 2, 'number': '1002'}], 'bd_material': [{'id': 41, 'number': 'M001'}],"
            + "'bd_warehouse': [{'id': 11, 'number': 'W01'}, {'id': 13, 'number': 'W03'}], 'bd_location': [{'id': 51, 'number': 'L01'}],"
            + "'msplan_planscope': [{'id': 31, 'createorg': 1, 'type': 'B', 'enable': '1', 'status': 'C'},"
            + " {'id': 32, 'createorg': 1, 'type': 'A', 'enable': '1', 'status': 'C'}],"
            + "'msplan_planscope_whs': [{'createorg': 1, 'planscope': 31, 'warehouse': 11, 'invorg': 2, 'effectuate_type': 'A', 'is_ininv_whs': true}],"
            + "'msplan_matplanscope': [{'createorg': 1, 'material': 41, 'entrymatplanscop': [{'planscope': 31, 'supplier_org': 2,"
            + " 'supplier_warehouse': 13, 'in_storage_org': 2, 'in_storage_warehouse': 11, 'in_storage_shipping': 51}]}],"
            + "'bd_materialmftinfo': [{'id': 81, 'masterid': 41, 'createorg': 1, 'invinfosrc': 'B', 'supplyorgunitid': 1, 'warehouse': 11},"
            + " {'id': 82, 'masterid': 41, 'createorg': 2, 'invinfosrc': 'B', 'supplyorgunitid': 2, 'warehouse': 13, 'location': 51}]}"));
    }

    /**
     * Invokes a PlanScopeService method by name. Map results are copied into a TreeMap so that
     * toString lists keys in sorted order, and the string comparisons below do not depend on the
     * returned map's iteration order.
     */
    static Object call(String method, Object... args) {
        Object r = DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "PlanScopeService", method, args);
        return r instanceof Map ? new TreeMap<>((Map<?, ?>) r) : r;
    }

    @Test
    public void defaultSupplierAndInWarehouseLookups() {
        // Org 1 has two plan scopes and only 32 is of type 'A'; the expected default is 32.
        assertEquals(32L, call("getDefPlanScope", 1L));
        // The in-storage warehouse, org and location come from the relation entry of material 41
        // under scope 31: 11, 2 and 51.
        assertEquals("{inwarehouse=11, inwarelocation=51, inwarorg=2}", call("getDefInwareInfo", Store.loadSingle("msplan_planscope", 31L),
            Store.loadSingle("bd_material", 41L), Store.loadSingle("bos_org", 1L)).toString());
        // the plan scope of warehouse 11 gives the material's supplier; warehouse 13 has none, so the material info stays
        assertEquals("{entrylocation=0, entrysupplyorg=2, entrywarehouse=13}", call("getDefSupplierInfo", null,
            Store.loadSingle("bd_materialmftinfo", 81L), Store.loadSingle("bos_org", 1L), null).toString());
        // Material info 82 carries location 51, which the result keeps alongside supplier org 2
        // and warehouse 13.
        assertEquals("{entrylocation=51, entrysupplyorg=2, entrywarehouse=13}", call("getDefSupplierInfo", null,
            Store.loadSingle("bd_materialmftinfo", 82L), Store.loadSingle("bos_org", 1L), null).toString());
    }

    @Test
    public void batchSupplierInfoTakesPlanScopeSupplierOfTheMaterialWarehouse() {
        // Replaces the BOM and material-info tables: BOM entry 91 holds org 2, warehouse 11 and
        // location 51, and info 83 has no warehouse of its own.
        Runner.load(JSON.parseObject("{'pdm_mftbom': [{'entry': [{'id': 91, 'entrysupplyorg': 2, 'entrywarehouse': 11, 'entrylocation': 51}]}], 'pdm_manuversion': [],"
            + "'bd_materialmftinfo': [{'id': 81, 'masterid': 41, 'invinfosrc': 'B', 'supplyorgunitid': 1, 'warehouse': 11},"
            + " {'id': 83, 'masterid': 41, 'invinfosrc': 'A'}]}"));
        // Each input value is a JSON object keyed by the same row keys, 'a' and 'b'. Row 'b' names
        // BOM entry 0, so its answer comes from the plan scope of warehouse 11. Row 'a' takes org
        // 2, warehouse 11 and location 51 from BOM entry 91.
        Map<String, String> in = new HashMap<>();
        in.put("entrymaterialIdMap", "{'b': 81, 'a': 83}");
        in.put("bomEntryIdMap", "{'b': 0, 'a': 91}");
        in.put("entrysupplyorgIdMap", "{'b': 1, 'a': 1}");
        in.put("interAssistTypeIdMap", "{'b': 0, 'a': 0}");
        in.put("manuVersiontIdMap", "{'b': 0, 'a': 0}");
        // The service reads its input from the distributed cache under the key passed to it, so
        // the map must be stored before the call.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().put("batch", in, 60);
        // The call returns another cache key; the output map under that key holds the per-row
        // results as a JSON string under supplyInfoStr.
        Map<String, String> out = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().get((String) call("getBatchDefSupplierInfoConsiderInterAssist", "batch"));
        assertEquals("{a={entrylocation=51, entrysupplyorg=2, entrywarehouse=11}, b={entrylocation=0, entrysupplyorg=2, entrywarehouse=13}}",
            new TreeMap<>(JSON.parseObject(out.get("supplyInfoStr"), new com.alibaba.fastjson.TypeReference<Map<String, TreeMap<String, Long>>>() {})).toString());
    }

    @Test
    public void inWarehouseFallsBackToPlanScopeWarehouseAndParameterOffDropsPlanScopeSupplier() {
        // With the relation table and the parameter table both emptied, the in-storage info falls
        // back to the plan-scope warehouse row flagged as in-storage: warehouse 11 of org 2, with
        // no location.
        Runner.load(JSON.parseObject("{'msplan_matplanscope': [], 'msplan_planparam': []}"));
        assertEquals("{inwarehouse=11, inwarelocation=0, inwarorg=2}", call("getDefInwareInfo", Store.loadSingle("msplan_planscope", 31L),
            Store.loadSingle("bd_material", 41L), Store.loadSingle("bos_org", 1L)).toString());
        // With the parameter off, the supplier info is material info 81's own supply org 1 and
        // warehouse 11, instead of the plan scope's org 2 and warehouse 13.
        assertEquals("{entrylocation=0, entrysupplyorg=1, entrywarehouse=11}", call("getDefSupplierInfo", null,
            Store.loadSingle("bd_materialmftinfo", 81L), Store.loadSingle("bos_org", 1L), null).toString());
    }
}
