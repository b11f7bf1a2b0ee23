package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;

// Stand-in for the host platform (not its real code): a query condition; and/or append a bracketed term, applied left to right.
public class QFilter {
    /**
     * Only these eight compare signs are accepted; the platform's QFilter also takes others, such
     * as "is null" and "not in", which this stub rejects with KDBizException.
     */
    private static final List<String> COMPARES = Arrays.asList("=", "!=", ">", ">=", "<", "<=", "in", "like");

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> terms = new ArrayList<>();
    private final List<Boolean> termIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        if (!COMPARES.contains(cp == null ? null : cp.toLowerCase())) {
            throw new KDBizException("不支持的比较符：" + cp);
        }
        this.property = property;
        this.cp = cp.toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        terms.add(filter);
        termIsAnd.add(true);
        return this;
    }

    public QFilter or(QFilter filter) {
        terms.add(filter);
        termIsAnd.add(false);
        return this;
    }

    public String getProperty() {
        return property;
    }

    /** Adds every field that this filter names. */
    public void collectFields(Collection<String> fields) {
        fields.add(property);
        terms.forEach(term -> term.collectFields(fields));
    }

    /** Whether the filter holds where each field has the value that values gives. */
    public boolean test(Function<String, Object> values) {
        boolean result = holds(values.apply(property));
        for (int i = 0; i < terms.size(); i++) {
            boolean term = terms.get(i).test(values);
            result = termIsAnd.get(i) ? result && term : result || term;
        }
        return result;
    }

    private boolean holds(Object actual) {
        switch (cp) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
                return compare(actual, value) != 0;
            case "in":
                Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
                return values.stream().anyMatch(v -> compare(actual, v) == 0);
            case "like":
                return actual != null && value != null && like(actual.toString(), value.toString());
            default:
                if (actual == null || value == null) {
                    return false;
                }
                int c = compare(actual, value);
                return cp.equals(">") ? c > 0 : cp.equals(">=") ? c >= 0 : cp.equals("<") ? c < 0 : c <= 0;
        }
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return text.matches(regex.toString());
    }

    /** Orders two values, nulls first; numbers compare by value whatever their Java type. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        // Left to right: where AND and OR change, what stands before is bracketed.
        String text = property + " " + cp + " " + text(value);
        for (int i = 0; i < terms.size(); i++) {
            QFilter term = terms.get(i);
            text = i > 0 && !termIsAnd.get(i).equals(termIsAnd.get(i - 1)) ? "(" + text + ")" : text;
            text += (termIsAnd.get(i) ? " AND " : " OR ") + (term.terms.isEmpty() ? term.toString() : "(" + term + ")");
        }
        return text;
    }

    private static String text(Object value) {
        if (value instanceof Collection || value instanceof Object[]) {
            Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            return values.stream().map(QFilter::text).collect(Collectors.joining(",", "(", ")"));
        }
        if (value instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value) + "'";
        }
        return value instanceof String ? "'" + value + "'" : String.valueOf(value);
    }
}
