package cn.m4399.operate;

/**
 * Request settings that are signed with a secret of their own.
 */
public abstract class ParamSigner {
    public abstract String getSecret();
}
