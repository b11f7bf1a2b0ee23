package kd.bos.dataentity.utils;

// Stand-in for the host platform (not its real code): text checks on any value.
public class StringUtils {
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }
}
