/*
 * Maintains one summary row of t_msplan_batchtask_log for a batch task, keyed by the id given to
 * the constructor. updateResultLog records progress and duration, endResultLog closes the run with
 * end time, full progress and status 'A', errResultLog closes it with a caller-supplied status,
 * and setControlQueue stores a queue name. The first three also recount finstancecount from
 * t_msplan_batchtask_entry rows whose fid equals this id, which ties the summary to the entry rows
 * BatchTaskEventRecorder writes under that parent id. Every write uses its own TX.requiresNew
 * transaction and logs exceptions rather than throwing them.
 */
package kd.mpscmm.msplan.mservice.service.batchtask.log;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BatchTaskMainRecorder {

    private static final Log logger = LogFactory.getLog(BatchTaskMainRecorder.class);

    public static final DBRoute pur = new DBRoute("pur");

    private Long id = null;

    private Long inittime =  null;

    /**
     * The id is bound twice, once for the subquery's fid and once for the outer where clause. For
     * example, entry rows with instance ids 7, 7 and 9 outside status 'D', plus one row in 'D',
     * give finstancecount 2.
     */
    private String updatesql =  "update t_msplan_batchtask_log set fduration=?,fprogress=?, finstancecount=(select count(distinct finstanceid) from t_msplan_batchtask_entry where fid=? and fentryresult <> 'D') where fid=?";

    private String endsql =  "update t_msplan_batchtask_log set fendtime =? ,fduration=?,fprogress=?,fstatus=?, finstancecount=(select count(distinct finstanceid) from t_msplan_batchtask_entry where fid=? and fentryresult <> 'D')  where fid=?";

    private String errsql =  "update t_msplan_batchtask_log set fendtime =?, fstatus=?, finstancecount=(select count(distinct finstanceid) from t_msplan_batchtask_entry where fid=? and fentryresult <> 'D') where fid=?";

    private String setControlQueueSql = "update t_msplan_batchtask_log set fcontrolqueue = ? where fid = ?";

    public  BatchTaskMainRecorder(Long recordId,Long initTime){
        this.inittime = initTime;
        this.id = recordId;
    }

    /**
     * fprogress is written as given, with no range check. Duration is now minus initTime in
     * milliseconds; a null initTime makes the subtraction throw, and the outer catch logs it.
     */
    public void  updateResultLog(int fprogress) {
        try {
            // A separate transaction, so each summary update is written independently of whatever
            // transaction the caller is running.
            TXHandle handle = TX.requiresNew();
            Throwable primaryExc = null;
            try {
                Long currtime = System.currentTimeMillis();
                BigDecimal stepinterval = BigDecimal.valueOf(currtime-this.inittime);
                Object[] objs = new Object[]{stepinterval,fprogress,this.id,this.id};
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
            this.logger.error("更新主日志出错"+ex.getMessage());
        }
    }

    public void  endResultLog() {
        try {
            TXHandle handle = TX.requiresNew();
            Throwable primaryExc = null;
            try {
                Long currtime = System.currentTimeMillis();
                BigDecimal stepinterval = BigDecimal.valueOf(currtime-this.inittime);
                // Progress is forced to 100 and status to 'A' regardless of earlier
                // updateResultLog calls. The end time comes from the application clock via new
                // Date(), not from the database.
                Object[] objs = new Object[]{new Date(),stepinterval,100,"A",this.id,this.id};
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
            this.logger.error("更新主日志出错"+ex.getMessage());
        }
    }

    /**
     * Leaves fduration and fprogress as last written, so the row keeps the progress reached before
     * this call.
     */
    public void  errResultLog( String status) {
        try {
            TXHandle handle = TX.requiresNew();
            Throwable primaryExc = null;
            try {
                Object[] objs = new Object[]{new Date(),status,this.id, this.id};
                DB.execute(pur,errsql,objs);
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
            this.logger.error("更新主日志出错"+ex.getMessage());
        }
    }

    /**
     * Only the queue column changes; finstancecount is not recounted here.
     */
    public void  setControlQueue( String queuename) {
        try {
            TXHandle handle = TX.requiresNew();
            Throwable primaryExc = null;
            try {
                Object[] objs = new Object[]{queuename,this.id};
                DB.execute(pur,setControlQueueSql,objs);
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
            this.logger.error("更新主日志出错"+ex.getMessage());
        }
    }

    public Long getId() {
        return this.id;
    }

}
