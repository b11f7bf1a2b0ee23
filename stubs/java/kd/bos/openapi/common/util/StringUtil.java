package kd.bos.openapi.common.util;

// Stand-in for the host platform (not its real code): text checks.
public class StringUtil {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
