/* Stand-in for the host platform's LocalMemoryCache: an in-process map with time-outs. */
package kd.bos.cache;

public interface LocalMemoryCache {
    void put(String key, Object value);

    Object get(String key);

    void remove(String key);
}
