/* Stand-in for the host platform's TraceSpan: a named span; its time is logged when it closes. */
package kd.bos.trace;

import kd.bos.logging.LogFactory;

public class TraceSpan implements AutoCloseable {
    private final String name;
    private final long start = System.currentTimeMillis();

    TraceSpan(String name) {
        this.name = name;
    }

    @Override
    public void close() {
        LogFactory.getLog(TraceSpan.class).debug("trace " + name + ": " + (System.currentTimeMillis() - start) + " ms");
    }
}
