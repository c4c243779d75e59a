/*
 * Records the lifecycle of one batch-task entry row in t_msplan_batchtask_entry, keyed by the
 * parent id (fid) and sequence index (fseq) given to the constructor. mainInitLog inserts the row
 * with result 'D', createResultLog fills in instance and event ids, updateResultLog writes
 * intermediate results, and endResultLog writes the final result with an end time. The last two
 * also store the milliseconds elapsed since the constructor's initTime. Each write runs in its own
 * transaction from TX.requiresNew and logs exceptions instead of throwing them, and isResend
 * reports whether the row has left status 'D'.
 */
package kd.mpscmm.msplan.mservice.service.batchtask.log;

import java.math.BigDecimal;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BatchTaskEventRecorder {

    private static final Log logger = LogFactory.getLog(BatchTaskEventRecorder.class);

    public static final DBRoute pur = new DBRoute("pur");

    private Long index = 0L;

    private Long parentid = null;

    private Long inittime = null;

    /**
     * Nine placeholders, filled by mainInitLog in column order; fdispatchtime comes from the
     * database's now(), not from the caller.
     */
    private String addsql = "insert into t_msplan_batchtask_entry(fid, fentryid, fseq ,fentryoperatms, finstanceid,fevntid, fentryresult, fentrydetailmsg,fcontext_tag,fdispatchtime) values (?,?,?,?,?,?,?,?,?,now())";

    private String eventInit = "update t_msplan_batchtask_entry set finstanceid =?, fevntid =?, fentryresult=?, fentrydetailmsg=?,feventruntime=now() where fid = ? and fseq = ?";

    private String updatesql = "update t_msplan_batchtask_entry set fentryresult = ?,fentryoperatms= ? ,fentrydetailmsg = ? where fid = ? and fseq = ?";

    private String endsql = "update t_msplan_batchtask_entry set fentryresult = ?,fentryoperatms= ? ,feventendtime=now(),fentrydetailmsg = ? where fid = ? and fseq = ?";

    private String selectSql = "select fid,fseq,fentryresult from  t_msplan_batchtask_entry where fid = ? and fseq = ? and fentryresult = 'D'";

    /**
     * initTime is a millisecond timestamp; the duration methods subtract it from
     * System.currentTimeMillis(), so it must be non-null and on the same clock.
     */
    public  BatchTaskEventRecorder(Long initParent, Long seq, Long initTime){
        this.inittime = initTime;
        this.parentid = initParent;
        this.index = seq;
    }

    public Long genLong() {
        return ID.genLongId();
    }

    public void  updateResultLog(String result,String errorinfo) {
        try {
            // A new transaction separate from any the caller holds, so the log row is written even
            // if the caller's own work later rolls back. The finally block closes the handle the
            // way try-with-resources would, attaching a close failure to the original exception as
            // suppressed.
            TXHandle handle = TX.requiresNew();
            Throwable primaryExc = null;
            try {
                Long currtime = System.currentTimeMillis();
                // Elapsed milliseconds stored in fentryoperatms; for example, initTime 1000 and
                // now 4500 give 3500.
                BigDecimal stepinterval = BigDecimal.valueOf(currtime-this.inittime);
                // A null message is replaced with a localized default, so fentrydetailmsg is never
                // written as null.
                if(errorinfo == null){
                    errorinfo =  ResManager.loadKDString("错误信息为空，请通知管理员。", "BatchTaskEventRecorder_0", "mpscmm-msplan-mservice", new Object[0]);
                }
                Object[] objs = new Object[]{result,stepinterval,errorinfo,this.parentid,this.index};
                DB.execute(pur,updatesql,objs);
            } catch (Throwable t) {
                primaryExc = t;
                throw t;
            } finally {
                if (handle != null) {
                    if (primaryExc != null) {
                        try {
                            handle.close();
                        } catch (Throwable closeExc) {
                            primaryExc.addSuppressed(closeExc);
                        }
                    } else {
                        handle.close();
                    }
                }
            }
        } catch (Exception ex) {
            this.logger.error("更新Event日志出错"+ex.getMessage());
        }
    }

    public void  endResultLog(String result,String errorinfo) {
        // Computed before the try, so a null initTime fails here with an exception that reaches
        // the caller instead of being logged.
        Long currtime = System.currentTimeMillis();
        BigDecimal stepinterval = BigDecimal.valueOf(currtime-this.inittime);
        try {
            TXHandle handle = TX.requiresNew();
            Throwable primaryExc = null;
            try {
                if(errorinfo == null){
                    errorinfo =  ResManager.loadKDString("错误信息为空，请通知管理员。", "BatchTaskEventRecorder_0", "mpscmm-msplan-mservice", new Object[0]);
                }
                Object[] objs = new Object[]{result,stepinterval,errorinfo,this.parentid,this.index};
                DB.execute(pur,endsql,objs);
            } catch (Throwable t) {
                primaryExc = t;
                throw t;
            } finally {
                if (handle != null) {
                    if (primaryExc != null) {
                        try {
                            handle.close();
                        } catch (Throwable closeExc) {
                            primaryExc.addSuppressed(closeExc);
                        }
                    } else {
                        handle.close();
                    }
                }
            }
        } catch (Exception ex) {
            this.logger.error("更新Event日志出错"+ex.getMessage());
        }
    }


    public void mainInitLog(String paramsJson) {
        try {
            TXHandle handle = TX.requiresNew();
            Throwable primaryExc = null;
            try {
                // Parameters follow addsql column order: parent id, a fresh entry id, the index as
                // fseq, zero elapsed time, an empty instance id, the index as text for the event
                // id, status 'D', an empty detail message, and the caller's JSON as fcontext_tag.
                Object[] objs = new Object[]{this.parentid, this.genLong(), this.index, 0, "", String.valueOf(this.index), "D",  "",paramsJson};
                DB.execute(pur, addsql, objs);
            } catch (Throwable t) {
                primaryExc = t;
                throw t;
            } finally {
                if (handle != null) {
                    if (primaryExc != null) {
                        try {
                            handle.close();
                        } catch (Throwable closeExc) {
                            primaryExc.addSuppressed(closeExc);
                        }
                    } else {
                        handle.close();
                    }
                }
            }
        } catch (Exception ex) {
            this.logger.error("创建Event日志出错"+ex.getMessage());
        }
    }

    /**回写分录的实例id、事件id、执行结果及明细信息
     *
     * @param instanceid 实例id
     * @param fevntid  事件id
     * @param resultinfo  执行结果
     * @param exceptionInfo  明细信息
     */
    public void  createResultLog(String instanceid,String fevntid,String resultinfo,String exceptionInfo) {
        try {
            TXHandle handle = TX.requiresNew();
            Throwable primaryExc = null;
            try {
                // Overwrites the row that mainInitLog inserted, matched on parent id and index; if
                // no such row exists, the update changes nothing and raises no error.
                Object[] objs = new Object[]{instanceid, fevntid, resultinfo, exceptionInfo, this.parentid, this.index};
                DB.execute(pur, eventInit, objs);
            } catch (Throwable t) {
                primaryExc = t;
                throw t;
            } finally {
                if (handle != null) {
                    if (primaryExc != null) {
                        try {
                            handle.close();
                        } catch (Throwable closeExc) {
                            primaryExc.addSuppressed(closeExc);
                        }
                    } else {
                        handle.close();
                    }
                }
            }
        } catch (Exception ex) {
            this.logger.error("更新Event日志出错"+ex.getMessage());
        }
    }

    // 不存在状态为'D'的分录时返回true
    public boolean isResend(){
        // True when no row for this parent id and index still has result 'D', either because a
        // later write changed it or because the row was never inserted. The data set is closed
        // before returning.
        DataSet dataSet = DB.queryDataSet("BatchTaskEventRecorder_checkResend", DBRoute.of("scm"), this.selectSql,
                new Object[]{this.parentid, this.index});
        boolean empty = dataSet.isEmpty();
        dataSet.close();
        return empty;
    }

}
