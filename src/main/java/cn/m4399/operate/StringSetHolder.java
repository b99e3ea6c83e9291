/*
 * Holds one static HashSet of strings shared by every instance and subclass.
 */
package cn.m4399.operate;

import java.util.HashSet;
import java.util.Set;

/**
 * 共享的字符串集合。
 */
class StringSetHolder {
    protected static final Set<String> values = new HashSet<>();
}
