/* Stand-in for the host platform's TimeService: gives filters the current time. */
package kd.bos.service;

import java.util.Date;

public class TimeService {
    public Date getCurrentSystemTime() {
        return new Date();
    }
}
