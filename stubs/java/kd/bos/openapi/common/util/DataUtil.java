package kd.bos.openapi.common.util;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

// Stand-in for the host platform (not its real code): value conversions; a value that won't convert throws.
public class DataUtil {
    public static String s(Object value) {
        return value == null ? null : value.toString();
    }

    public static Long l(Object value) {
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(value.toString().trim()).longValueExact();
    }

    public static Integer i(Object value) {
        Long l = l(value);
        return l == null ? null : Math.toIntExact(l);
    }

    public static Boolean x(Object value) {
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value.toString().trim();
        if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
            return true;
        }
        if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
            return false;
        }
        throw new IllegalArgumentException(text);
    }

    /** A Date, epoch milliseconds, or text as yyyy-MM-dd HH:mm:ss or yyyy-MM-dd. */
    public static Date t(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        if (date == null || position.getIndex() != text.length()) {
            throw new IllegalArgumentException(text);
        }
        return date;
    }
}
