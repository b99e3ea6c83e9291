package cn.m4399.operate;

/**
 * The SDK's own User-Agent mark, appended to the web views' agent and to the request headers.
 */
public class UserAgent {
    final String value;

    public UserAgent(String value) {
        this.value = value;
    }
}
