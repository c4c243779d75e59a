/*
 * Part of the host-platform stand-in: the runner's datasync command, as the data-version form runs a sync:
 *   datasync ARGS.json   ARGS: {"data": DATA, "version": id}
 * It calls the data-sync service's addDataVersion, polls queryDataSyncActionStatus (as the form's progress
 * bar does) until the run is no longer in status A, and prints each answer, then the version's history.
 */
package kd.bos.stub;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;

public final class DatasyncCommand {
    private DatasyncCommand() {
    }

    public static void main(String[] args) throws Exception {
        JSONObject spec = Runner.read(args[0]);
        Runner.load(spec.getJSONObject("data"));
        Long versionId = spec.getLong("version");
        System.out.println("add: " + Runner.print(invoke("addDataVersion", versionId)));
        String status = "A";
        for (int i = 0; i < 600 && "A".equals(status); i++) {
            Thread.sleep(500);
            Map<?, ?> ret = (Map<?, ?>) invoke("queryDataSyncActionStatus", versionId);
            Map<?, ?> desc = (Map<?, ?>) ret.get("desc");
            status = desc == null ? null : (String) desc.get("status");
            System.out.println("status: " + status + ", progress: " + (desc == null ? null : desc.get("progress"))
                    + ", current: " + (desc == null ? null : desc.get("current")));
        }
        DynamicObject ver = Store.loadSingle("msplan_ds_version", versionId);
        for (DynamicObject his : ver.getDynamicObjectCollection("hisentity")) {
            System.out.println("history " + his.getPkValue() + ": " + his.getString("syncstatus") + " " + his.getString("activestatus")
                    + " " + his.getString("synclog"));
            for (DynamicObject t : his.getDynamicObjectCollection("tblsubentryentity")) {
                System.out.println("  " + t.getString("syncentity") + " -> " + t.getString("tablename") + " rows: " + t.getInt("datacount")
                        + " " + t.getString("logdetail"));
            }
        }
    }

    private static Object invoke(String method, Long versionId) {
        return DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "MMCDataSyncService", method, new Object[] {versionId});
    }
}
