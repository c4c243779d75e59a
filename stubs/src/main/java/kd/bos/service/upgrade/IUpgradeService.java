/* Stand-in for the host platform's IUpgradeService: a hook run after an upgrade's SQL file. */
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
