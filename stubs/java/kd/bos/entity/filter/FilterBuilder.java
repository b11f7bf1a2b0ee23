package kd.bos.entity.filter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

// Stand-in for the host platform (not its real code): builds one QFilter from filter rows. Brackets group rows,
// each row's logic (and when blank) joins it to the next, and the text values become the field's type.
public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    private static class Group {
        private QFilter filter;
        private boolean and = true;

        private void add(QFilter term) {
            filter = filter == null ? term : and ? filter.and(term) : filter.or(term);
        }
    }

    public void buildFilter(boolean ignoreInvalid) {
        Deque<Group> groups = new ArrayDeque<>();
        groups.push(new Group());
        for (SimpleFilterRow row : condition.getFilterRow()) {
            for (int i = count(row.getLeftBracket(), '('); i > 0; i--) {
                groups.push(new Group());
            }
            groups.peek().add(toQFilter(row));
            for (int i = count(row.getRightBracket(), ')'); i > 0 && groups.size() > 1; i--) {
                QFilter group = groups.pop().filter;
                groups.peek().add(group);
            }
            groups.peek().and = !"or".equalsIgnoreCase(row.getLogic() == null ? "" : row.getLogic().trim());
        }
        while (groups.size() > 1) {
            QFilter group = groups.pop().filter;
            groups.peek().add(group);
        }
        qFilter = groups.peek().filter;
    }

    private static int count(String text, char bracket) {
        return text == null ? 0 : (int) text.chars().filter(c -> c == bracket).count();
    }

    private QFilter toQFilter(SimpleFilterRow row) {
        FieldProp field = DataStore.fieldOf(type, row.getFieldName());
        String compareType = row.getCompareType() == null ? null : row.getCompareType().trim().toLowerCase();
        List<Object> values = new ArrayList<>();
        for (FilterValue value : row.getValue() == null ? new ArrayList<FilterValue>() : row.getValue()) {
            try {
                values.add("like".equals(compareType) ? value.getValue() : field.convert(value.getValue()));
            } catch (RuntimeException e) {
                throw new KDBizException("字段" + row.getFieldName() + "的值" + value.getValue() + "无法转换");
            }
        }
        return new QFilter(row.getFieldName(), compareType, "in".equals(compareType) ? values : values.isEmpty() ? null : values.get(0));
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
