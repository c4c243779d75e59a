/* Stand-in for the host platform's CachedDataSet: a DataSet's rows kept under a generated cache id. */
package kd.bos.algo;

import java.util.UUID;

public class CachedDataSet {
    private final String cacheId = UUID.randomUUID().toString();
    private final DataSet data;

    CachedDataSet(DataSet data) {
        this.data = data;
    }

    public String getCacheId() {
        return cacheId;
    }
}
