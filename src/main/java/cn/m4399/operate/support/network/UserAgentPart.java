package cn.m4399.operate.support.network;

/**
 * One extra piece of the User-Agent header: position 0 puts it before the base agent, any other
 * position after it (see {@link HttpHeaders#buildUserAgent()}).
 */
public class UserAgentPart {
    public final int position;
    public final String value;

    public UserAgentPart(int position, String value) {
        this.position = position;
        this.value = value;
    }
}
