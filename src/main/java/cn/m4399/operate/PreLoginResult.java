/*
 * Holds an immutable pre-login outcome. Each public constructor forwards to the private one and
 * fills what it doesn't take with an empty operator, operatorType 0, newer false and expiredAt 0.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

/**
 * The state of a carrier pre-login: its code, the masked number and whether the number counts as
 * a newer one (which some providers don't serve).
 */
public class PreLoginResult {
    private final long code;
    private final String operator;
    private final int operatorType;
    private final int kind;
    private final String phone;
    private final boolean newer;
    private final long expiredAt;

    public PreLoginResult(long code, String operator, int kind, String phone) {
        this(code, operator, 0, kind, phone, false, 0);
    }

    public PreLoginResult(long code, String operator, int kind, String phone, boolean newer) {
        this(code, operator, 0, kind, phone, newer, 0);
    }

    public PreLoginResult(long code, int operatorType, int kind, String phone) {
        this(code, "", operatorType, kind, phone, false, 0);
    }

    /**
     * With an int code and a long second argument, only this overload applies. If both of the
     * first two arguments are ints, this and the operatorType constructor each need one widening,
     * so the call does not compile as ambiguous.
     */
    public PreLoginResult(int code, long expiredAt, int kind, String phone) {
        this(code, "", 0, kind, phone, false, expiredAt);
    }

    private PreLoginResult(long code, String operator, int operatorType, int kind, String phone,
                           boolean newer, long expiredAt) {
        this.code = code;
        this.operator = operator;
        this.operatorType = operatorType;
        this.kind = kind;
        this.phone = phone;
        this.newer = newer;
        this.expiredAt = expiredAt;
    }

    public long getCode() {
        return code;
    }

    /**
     * Whether the number is a newer one.
     */
    public boolean isSupported() {
        // Only the constructor that takes a newer argument can make this true.
        return newer;
    }

    @NonNull
    @Override
    public String toString() {
        return "PreLoginResult{code=" + code + ", operator='" + operator + "', operatorType=" + operatorType
                + ", kind=" + kind + ", phone='" + phone + "', newer=" + newer + ", expiredAt=" + expiredAt + '}';
    }
}
