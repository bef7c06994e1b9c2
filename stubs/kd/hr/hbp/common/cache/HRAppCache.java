// Stand-in for the host platform (not the real one): per-app caches.
package kd.hr.hbp.common.cache;

import java.util.HashMap;
import java.util.Map;

public class HRAppCache {

    private static final Map<String, AppCache> CACHES = new HashMap<>();

    public static synchronized AppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new AppCache());
    }

    public static synchronized void clear() {
        CACHES.clear();
    }
}
