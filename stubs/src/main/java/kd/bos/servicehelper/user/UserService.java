/* Stand-in for the host platform's UserService: gives filters the current user. */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserService {
    public long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
