/* Stand-in for the host platform's CacheKeyUtil: cache keys are scoped by the current tenant. */
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
