/*
 * Hands out a stable integer id per class name, kept for the life of the process and shared by all
 * threads.
 */
package cn.m4399.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ClassIdRegistry {

    private static final Map<String, Integer> idMap = new ConcurrentHashMap<>();
    private static final AtomicInteger counter = new AtomicInteger(0);

    public static int getClassId(Class<?> cls) {
        String className = cls.getName();
        synchronized (idMap) {
            Integer id = idMap.get(className);
            if (id == null) {
                // Names containing "PublicEvent" get 0. Any other name gets (entries so far + 1) *
                // 100 + 1000: the first on an empty map gets 1100, the next 1200. The lock keeps
                // the size read and the put together.
                id = className.contains("PublicEvent") ? 0 : (idMap.size() + 1) * 100 + 1000;
                idMap.put(className, id);
            }
            return id;
        }
    }
}
