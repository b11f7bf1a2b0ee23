package kd.bos.algo;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;

// Stand-in for the host platform (not its real code): a data set over query rows.
public class DataSet implements AutoCloseable {
    private final List<DynamicObject> rows;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    /** How many rows have a value in the field; with distinct, how many different values. */
    public int count(String field, boolean distinct) {
        Stream<Object> values = rows.stream().map(row -> row.get(field)).filter(Objects::nonNull);
        return (int) (distinct ? values.distinct().count() : values.count());
    }

    @Override
    public void close() {
    }
}
