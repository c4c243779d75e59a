/*
 * Runs in the background and saves the sync version record about once a second while
 * MMCDataSyncService.exist reports its id. This lets progress written into the record become
 * visible during the sync.
 */
package kd.mpscmm.msplan.mservice.service.datasync.func;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msplan.mservice.service.datasync.MMCDataSyncService;

/**
 * 同步记录保存作业: 同步执行期间定时保存数据版本, 使执行明细与进度可被查询; 同步结束(或被终止)后停止
 */
public class DataSyncHistoryUpdater implements Runnable {

    private static final Log logger = LogFactory.getLog(DataSyncHistoryUpdater.class);

    /**
     * 保存间隔(毫秒)
     */
    private static final long INTERVAL = 1000L;

    private final DynamicObject dataVer;

    public DataSyncHistoryUpdater(DynamicObject dataVer) {
        this.dataVer = dataVer;
    }

    @Override
    public void run() {
        Long versionId = dataVer.getLong("id");
        try {
            while (MMCDataSyncService.exist(versionId)) {
                Thread.sleep(INTERVAL);
                // 与同步作业共用数据版本锁, 保存时执行记录不被修改
                synchronized (dataVer) {
                    // Checked again under the lock because the sync may have ended during the
                    // sleep. Without this check a finished record could be saved once more.
                    if (MMCDataSyncService.exist(versionId)) {
                        BusinessDataWriter.save(dataVer.getDataEntityType(), new Object[] { dataVer });
                    }
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag. Any other failure is logged, and like an interrupt it
            // ends the loop, so no further saves are made.
            Thread.currentThread().interrupt();
        } catch (Throwable e) {
            logger.error("mmc-datasync, failed to save sync history.", e);
        }
    }
}
