/* Stand-in for the host platform's CacheHint: options for caching a DataSet (none are needed here). */
package kd.bos.algo;

public class CacheHint {
}
