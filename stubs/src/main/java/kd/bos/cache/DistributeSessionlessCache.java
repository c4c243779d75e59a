/* Stand-in for the host platform's distributed cache: regions of typed key/value maps. */
package kd.bos.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public interface DistributeSessionlessCache {
    void put(String key, Object value);

    void put(String key, Object value, int timeout);

    void put(String type, String key, Object value);

    void put(String type, String key, Object value, int timeout);

    void put(String type, String key, Object value, int timeout, TimeUnit unit);

    void put(String type, Map<String, String> values, int timeout);

    <T> T get(String key);

    Object get(String type, String key);

    Map<String, String> getAll(String type);

    List<String> getKeysWithPrefix(String type, String prefix);

    boolean contains(String key);

    void remove(String key);

    void remove(String type, String key);

    void remove(String type, String[] keys);

    void removeType(String type);

    void expireAfter(String key, int timeout);
}
