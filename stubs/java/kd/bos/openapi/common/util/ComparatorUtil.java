package kd.bos.openapi.common.util;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

// Stand-in for the host platform (not its real code): field list helpers.
public class ComparatorUtil {
    /** The comma-separated fields, trimmed, as a new ordered set. */
    public static Set<String> getSelect(String fields) {
        Set<String> select = new LinkedHashSet<>();
        if (fields != null) {
            for (String field : fields.split(",")) {
                if (!field.trim().isEmpty()) {
                    select.add(field.trim());
                }
            }
        }
        return select;
    }

    public static Comparator<String> getStringComparator() {
        return Comparator.naturalOrder();
    }
}
