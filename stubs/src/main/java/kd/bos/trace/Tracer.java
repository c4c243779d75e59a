/* Stand-in for the host platform's Tracer: opens spans. */
package kd.bos.trace;

public class Tracer {
    public static TraceSpan create(String type, String name) {
        return new TraceSpan(type + "/" + name);
    }
}
