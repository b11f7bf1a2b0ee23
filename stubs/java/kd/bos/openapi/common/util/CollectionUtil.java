package kd.bos.openapi.common.util;

import java.util.Collection;

// Stand-in for the host platform (not its real code): collection checks.
public class CollectionUtil {
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
