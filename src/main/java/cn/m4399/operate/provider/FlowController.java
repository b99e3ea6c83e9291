package cn.m4399.operate.provider;

/**
 * Remote config sections about where the SDK's flows lead.
 */
public class FlowController {

    /**
     * Customer service: whether its entry shows, and the page it opens.
     */
    public static class CustomerServiceConfig {
        public boolean enabled;
        public String url = "";
    }
}
