/*
 * Runs a batch task whose second event throws, and checks that startTask raises a KDBizException
 * carrying that event's message. It then checks the task's log rows in the scm database for one
 * log status and one result per event.
 */
package kd.mpscmm.msplan.mservice.service.batchtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.stub.TaskCommand;

public class BatchTaskTest {

    /**
     * Fails only for an event whose "n" parameter is "bad".
     */
    public static class FailingEvent implements BatchTaskEvent {
        @Override
        public void execute(Map params) {
            if ("bad".equals(params.get("n"))) {
                throw new IllegalStateException("event bad failed");
            }
        }
    }

    @Test
    public void aFailedEventFailsTheTaskAndIsLogged() throws Exception {
        // Creates the batch-task tables before the task is built.
        TaskCommand.schema("sql/msplan_batchtask.sql");
        BatchTask task = BatchTask.create("BatchTaskTest");
        task.registBizClass(FailingEvent.class);
        task.addEvent(Collections.singletonMap("n", "good"));
        // Events run in the order added: "good" first, then "bad".
        task.addEvent(Collections.singletonMap("n", "bad"));
        try {
            task.startTask();
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("event bad failed"));
        } finally {
            // Runs whether or not the task threw.
            task.terminate();
        }
        DBRoute route = DBRoute.of("scm");
        String sql = "select l.fstatus, group_concat(e.fentryresult order by e.fseq) from t_msplan_batchtask_log l"
            + " join t_msplan_batchtask_entry e on e.fid = l.fid where l.fcalcid = ? group by l.fstatus";
        // Expects log status C, with entry results A then C in event order, one per event.
        assertEquals("C A,C", DB.query(route, sql, new Object[] {task.getCalcId()}, rs -> rs.next() ? rs.getString(1) + " " + rs.getString(2) : null));
    }
}
