package cn.m4399.operate;

/**
 * The user a face verification is for: uid, the order number of this verification and what the
 * server hands back untouched.
 */
public class FaceUser {
    public final String uid;
    public final String orderNo;
    private final String passthrough;

    public FaceUser(String uid, String orderNo, String passthrough) {
        this.uid = uid;
        this.orderNo = orderNo;
        this.passthrough = passthrough;
    }

    public String passthrough() {
        return passthrough == null ? "" : passthrough;
    }
}
