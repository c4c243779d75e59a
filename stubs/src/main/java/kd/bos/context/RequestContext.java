/* Stand-in for the host platform's RequestContext: the current user and tenant, per thread. */
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private long currUserId = Long.getLong("kd.user.id", 1L);
    private String userName = System.getProperty("kd.user.name", "administrator");
    private String accountId = System.getProperty("kd.account.id", "100");
    private String traceId = Long.toHexString(System.nanoTime());

    public static RequestContext get() {
        return getOrCreate();
    }

    public static RequestContext getOrCreate() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            CURRENT.set(rc);
        }
        return rc;
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return accountId;
    }

    public String getTraceId() {
        return traceId;
    }
}
