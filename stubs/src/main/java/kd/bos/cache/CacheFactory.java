/* Stand-in for the host platform's CacheFactory: in-process caches with time-outs in seconds. */
package kd.bos.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class CacheFactory {
    private static final CacheFactory INSTANCE = new CacheFactory();
    private final Map<String, MemCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return INSTANCE;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return getDistributeSessionlessCache("default");
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent("D:" + region, k -> new MemCache());
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String account, String region, CacheConfigInfo info) {
        MemCache mem = regions.computeIfAbsent("L:" + account + ":" + region, k -> new MemCache());
        return new LocalMemoryCache() {
            public void put(String key, Object value) {
                mem.put(key, value, info.getTimeout());
            }

            public Object get(String key) {
                return mem.get(key);
            }

            public void remove(String key) {
                mem.remove(key);
            }
        };
    }

    static class MemCache implements DistributeSessionlessCache {
        private final Map<String, Object[]> data = new ConcurrentHashMap<>();

        private String k(String type, String key) {
            return type + "\u0000" + key;
        }

        public void put(String key, Object value) {
            data.put(key, new Object[] {value, Long.MAX_VALUE});
        }

        public void put(String key, Object value, int timeout) {
            data.put(key, new Object[] {value, System.currentTimeMillis() + timeout * 1000L});
        }

        public void put(String type, String key, Object value) {
            put(k(type, key), value);
        }

        public void put(String type, String key, Object value, int timeout) {
            put(k(type, key), value, timeout);
        }

        public void put(String type, String key, Object value, int timeout, TimeUnit unit) {
            put(k(type, key), value, (int) unit.toSeconds(timeout));
        }

        public void put(String type, Map<String, String> values, int timeout) {
            values.forEach((key, v) -> put(type, key, v, timeout));
        }

        @SuppressWarnings("unchecked")
        public <T> T get(String key) {
            Object[] e = data.get(key);
            if (e != null && (Long) e[1] < System.currentTimeMillis()) {
                data.remove(key);
                e = null;
            }
            return e == null ? null : (T) e[0];
        }

        public Object get(String type, String key) {
            return get(k(type, key));
        }

        public Map<String, String> getAll(String type) {
            Map<String, String> all = new HashMap<>();
            for (String key : getKeysWithPrefix(type, "")) {
                Object v = get(type, key);
                if (v != null) {
                    all.put(key, String.valueOf(v));
                }
            }
            return all;
        }

        public List<String> getKeysWithPrefix(String type, String prefix) {
            List<String> keys = new ArrayList<>();
            String p = k(type, prefix);
            for (String key : data.keySet()) {
                if (key.startsWith(p) && get(key) != null) {
                    keys.add(key.substring(type.length() + 1));
                }
            }
            return keys;
        }

        public boolean contains(String key) {
            return get(key) != null;
        }

        /** Removes the key, and the fields held under it as a type. */
        public void remove(String key) {
            data.remove(key);
            removeType(key);
        }

        public void remove(String type, String key) {
            data.remove(k(type, key));
        }

        public void remove(String type, String[] keys) {
            for (String key : keys) {
                remove(type, key);
            }
        }

        public void removeType(String type) {
            data.keySet().removeIf(key -> key.startsWith(type + "\u0000"));
        }

        /** Sets the time to live of the key, and of the fields held under it as a type. */
        public void expireAfter(String key, int timeout) {
            Object v = get(key);
            if (v != null) {
                put(key, v, timeout);
            }
            for (String field : getKeysWithPrefix(key, "")) {
                put(key, field, get(key, field), timeout);
            }
        }
    }
}
