/*
 * Stand-in for the platform's request context: the user and trace of the current thread.
 */
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private static volatile RequestContext root = new RequestContext(1L, "trace");

    private final long userId;
    private final String traceId;

    public RequestContext(long userId, String traceId) {
        this.userId = userId;
        this.traceId = traceId;
    }

    /** Sets the context that threads without their own get; done by the launcher. */
    public static void setRoot(RequestContext ctx) {
        root = ctx;
        CURRENT.remove();
    }

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        return ctx == null ? root : ctx;
    }

    public static RequestContext copyAndSet(RequestContext ctx) {
        CURRENT.set(ctx);
        return ctx;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public String getTraceId() {
        return traceId;
    }
}
