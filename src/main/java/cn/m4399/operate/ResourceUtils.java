package cn.m4399.operate;

/**
 * The same by-name resource service as {@link ResourceHelper}, under the name some callers use.
 */
public class ResourceUtils extends ResourceHelper {
}
