package kd.bos.context;

// Stand-in for the host platform (not its real code): the current request; the current user is 1.
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return 1L;
    }

    public String getUserId() {
        return "1";
    }
}
