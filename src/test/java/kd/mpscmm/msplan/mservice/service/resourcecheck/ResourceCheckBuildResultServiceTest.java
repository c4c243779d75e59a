/*
 * Checks that buildResultData can be called by service name through the business-service dispatch,
 * and that it stores one result head per check, tagged with the returned id.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Runner;

public class ResourceCheckBuildResultServiceTest {

    @Test
    public void otherApplicationsReachItThroughTheDispatch() {
        Runner.load(JSON.parseObject("{'msplan_resourcecheck': [{'id': 311, 'number': 'RC-1', 'checkrange': 'A'}]}"));
        // Passes the bill ids and the check ids as two sets; the returned tag is the only handle
        // on the rows it created.
        Long tag = DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "ResourceCheckBuildResultService", "buildResultData",
            new HashSet<>(Arrays.asList(2001L)), new HashSet<>(Arrays.asList(311L)));
        DynamicObjectCollection heads = QueryServiceHelper.query("msplan_checkresult", "resourcecheck, execdatas_tag",
            new QFilter[] {new QFilter("tagid", "=", tag)});
        assertEquals(1, heads.size());
        assertEquals(311L, heads.get(0).getLong("resourcecheck"));
        // The bill ids are stored on the head as an array-style string.
        assertEquals("[2001]", heads.get(0).getString("execdatas_tag"));
    }
}
