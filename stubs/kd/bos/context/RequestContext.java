// Stand-in for the host platform (not the real one): context of the current request (user from setting kd.user, one trace id per request).
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static RequestContext current;

    private final String traceId = UUID.randomUUID().toString();

    public static synchronized RequestContext get() {
        if (current == null) {
            current = new RequestContext();
        }
        return current;
    }

    /** Ends the current request; the next get() starts a new one with a new trace id. */
    public static synchronized void reset() {
        current = null;
    }

    public long getCurrUserId() {
        return Long.parseLong(System.getProperty("kd.user", "1"));
    }

    public String getTraceId() {
        return traceId;
    }
}
