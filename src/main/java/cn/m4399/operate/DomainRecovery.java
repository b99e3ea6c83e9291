package cn.m4399.operate;

/**
 * Domain recovery: when a primary host fails, requests switch to its fallback host (see
 * ViewInflater.Builder#setDomainRecovery and RequestCache).
 */
public class DomainRecovery {

    /**
     * The request cache's listener, under the name the SDK's start uses.
     */
    public interface Listener extends RequestCache.Listener {
    }
}
