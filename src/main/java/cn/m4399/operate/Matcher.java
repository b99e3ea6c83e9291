package cn.m4399.operate;

/**
 * A predicate on one value.
 */
public interface Matcher<T> {

    boolean matches(T t);
}
