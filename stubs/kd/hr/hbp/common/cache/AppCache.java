// Stand-in for the host platform (not the real one): the cache of one app.
package kd.hr.hbp.common.cache;

import java.util.HashMap;
import java.util.Map;

public class AppCache {

    private final Map<String, Object> values = new HashMap<>();

    public synchronized <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }
}
