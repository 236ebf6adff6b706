/*
 * Collects QFilter conditions that are meant to be combined with AND. It also offers an or step
 * that attaches to the most recent condition, and output as an array, a list copy or one combined
 * filter.
 */
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 过滤条件构造器：逐个追加条件，按"且"组合
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder add(QFilter filter) {
        // Null filters are dropped, so callers can pass optional conditions directly.
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public QFBuilder add(List<QFilter> filters) {
        // The parameter hides the field here, and each element goes through add(QFilter), so nulls
        // in the list are skipped too.
        filters.forEach(this::add);
        return this;
    }

    public QFBuilder add(String property, String cp, Object value) {
        return add(new QFilter(property, cp, value));
    }

    public QFBuilder and(String property, String cp, Object value) {
        return add(property, cp, value);
    }

    /** 与上一个条件"或"：之前无条件时即为第一个条件 */
    public QFBuilder or(String property, String cp, Object value) {
        if (filters.isEmpty()) {
            return add(property, cp, value);
        }
        // The OR is attached to the last stored filter. For example, add("a","=",1).or("b","=",2)
        // yields the condition (a=1 or b=2) as one entry.
        filters.get(filters.size() - 1).or(property, cp, value);
        return this;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    public QFilter[] toArrays() {
        return toArray();
    }

    public List<QFilter> toList() {
        // The returned list is a copy, so changing it does not affect this builder.
        return new ArrayList<>(filters);
    }

    /** 所有条件"且"成一个条件；没有条件时为 null */
    public QFilter toFilter() {
        QFilter result = null;
        for (QFilter filter : filters) {
            // The first filter becomes the base, and each later one is ANDed onto it.
            result = result == null ? filter : result.and(filter);
        }
        return result;
    }
}
