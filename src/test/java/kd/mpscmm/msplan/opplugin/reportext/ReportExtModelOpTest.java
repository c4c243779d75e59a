/*
 * Checks ReportExtModelOpPlugin's validation of report extension models on save and enable. Each
 * case splices the model rows under test after a fixed HOST fixture, runs them through Runner.op,
 * and compares isSuccess and the error messages. The enable test also reads the stored model back,
 * because a batch can be refused in part while its first model is still enabled.
 */
package kd.mpscmm.msplan.opplugin.reportext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Operation;
import kd.bos.stub.Runner;

public class ReportExtModelOpTest {

    /**
     * Ends with a comma so op can splice it straight in front of the msplan_reportextmodel array.
     * rpt is the report entity that the models extend.
     */
    private static final String HOST = "'bos_entityobject': [{'id': 'rpt'}, {'id': 'bd_material'}, {'id': 'bos_org'}],"
            + "'mrp_billfieldtransfer': [{'id': 1, 'number': 'MD1'}],";

    /**
     * models is raw JSON for one or more model objects, joined into a single array. A new plugin
     * instance is used on every call.
     */
    private static OperationResult op(String opKey, String models) {
        JSONObject data = JSON.parseObject("{" + HOST + "'msplan_reportextmodel': [" + models + "]}");
        List<Object> parts = new ArrayList<>(Arrays.asList(new ReportExtModelOpPlugin()));
        return Runner.op("msplan_reportextmodel", opKey, data, parts, new ArrayList<>());
    }

    /**
     * Collects messages in getAllErrorInfo order. The list is empty when the result holds no
     * errors.
     */
    private static List<String> errors(OperationResult result) {
        List<String> list = new ArrayList<>();
        for (OperateErrorInfo e : result.getAllErrorInfo()) {
            list.add(e.getMessage());
        }
        return list;
    }

    @Test
    public void saveRefusesColumnWithoutSourceObject() {
        // Column 1 has no srcdsnumber and is not reported. Column 2 names DS_001 but has no
        // datasourceentity, which gives two messages: the empty source object on row 2, and a
        // mismatch between 【null】 and DS_001's source bd_material.
        OperationResult result = op("save", "{'id': 1, 'number': 'RM1', 'reportentity': 'rpt',"
                + "'entryentity': [{'dsnumber': 'DS_001', 'extentity': 'bd_material', 'matchdimensions': 1}],"
                + "'columnentryentity': [{'fieldnumber': 'billno'}, {'fieldnumber': 'matname', 'srcdsnumber': 'DS_001'}]}");
        assertFalse(result.isSuccess());
        assertEquals(2, errors(result).size());
        assertTrue(errors(result).get(0).contains("第【2】行分录的报表字段【matname】,取值来源对象为空"));
        assertTrue(errors(result).get(1).contains("【null】与数据源配置中的来源【bd_material】对象不匹配"));
    }

    @Test
    public void saveChecksColumnAndDataSourceEntries() {
        // A model with no columnentryentity fails with the "no column field data" message alone.
        assertEquals(Arrays.asList("没有录入任何列字段数据,不允许."), errors(op("save", "{'id': 1, 'reportentity': 'rpt'}")));
        // The columns contain a duplicate qty on row 2, an empty row 3, and a row 4 whose DS_009
        // has no data source. The data sources contain a row 1 that extends rpt, the report entity
        // itself, and a row 3 that repeats DS_002.
        List<String> errors = errors(op("save", "{'id': 1, 'reportentity': 'rpt',"
                + "'entryentity': [{'dsnumber': 'DS_001', 'extentity': 'rpt', 'matchdimensions': 1},"
                + " {'dsnumber': 'DS_002', 'extentity': 'bos_org', 'matchdimensions': 1},"
                + " {'dsnumber': 'DS_002', 'extentity': 'bd_material', 'matchdimensions': 1}],"
                + "'columnentryentity': [{'fieldnumber': 'qty'}, {'fieldnumber': 'qty'}, {},"
                + " {'fieldnumber': 'x', 'srcdsnumber': 'DS_009', 'datasourceentity': 'bos_org'}]}"));
        // The five messages come back as column checks first, then data-source checks, then the
        // lookup of the source code.
        assertEquals(5, errors.size());
        assertTrue(errors.get(0).contains("第【2】行分录的报表字段【qty】存在重复行"));
        assertTrue(errors.get(1).contains("第【3】行分录的报表字段不允许为空"));
        assertTrue(errors.get(2).contains("第【1】行，来源对象实体与报表对象实体一致"));
        assertTrue(errors.get(3).contains("第【3】行，数据源编码【DS_002】重复"));
        assertTrue(errors.get(4).contains("取值数据源编码【DS_009】不存在数据源配置"));
        // One named column and no data-source entries are enough for a successful save.
        assertTrue(op("save", "{'id': 1, 'reportentity': 'rpt', 'columnentryentity': [{'fieldnumber': 'qty'}]}").isSuccess());
    }

    @Test
    public void enableRefusesSecondModelOfOneReport() {
        // RM1 is saved with status C and enable '1', which makes it the enabled audited model of
        // rpt for the checks that follow.
        assertTrue(op("save", "{'id': 1, 'number': 'RM1', 'reportentity': 'rpt', 'status': 'C', 'enable': '1',"
                + "'columnentryentity': [{'fieldnumber': 'qty'}]}").isSuccess());
        // RM2 is built directly and run through Operation.run, so it reaches enable without going
        // through save.
        DynamicObject model = (DynamicObject) Runner.value(DynamicObject.class, DynamicObject.class, JSON.parseObject(
                "{'entity': 'msplan_reportextmodel', 'data': {'id': 2, 'number': 'RM2', 'reportentity': 'rpt'}}"));
        OperationResult result = Operation.run("msplan_reportextmodel", "enable", new DynamicObject[] {model},
                OperateOption.create(), new ArrayList<>(Arrays.asList(new ReportExtModelOpPlugin())));
        // The refusal names both the report entity and the model already enabled for it.
        assertEquals(Arrays.asList("报表对象实体【rpt】已经存在审核可用的模型编码【RM1】,不允许."), errors(result));
        // two models of one report enabled together
        List<String> batch = errors(op("enable", "{'id': 1, 'reportentity': 'rpt'}, {'id': 2, 'reportentity': 'rpt'}"));
        assertEquals(Arrays.asList("报表对象实体【rpt】存在多个一起进行操作，不允许."), batch);
        // the first of them is enabled all the same
        assertEquals("1", BusinessDataServiceHelper.loadSingle(1L, "msplan_reportextmodel").getString("enable"));
    }
}
