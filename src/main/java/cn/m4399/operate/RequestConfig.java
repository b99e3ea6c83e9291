package cn.m4399.operate;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one request of the network layer: its code, and the session that collects the
 * errors its tasks meet.
 */
public class RequestConfig {
    public final int code;
    private final Session session = new Session();

    public RequestConfig(int code) {
        this.code = code;
    }

    public Session getSession() {
        return session;
    }

    public static class Session {
        public final List<Throwable> errors = new ArrayList<>();
    }
}
