// Stand-in for the persistence framework's query criteria: comparator 0 is equal, 8 is IN.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class Criteria {

    public static final int EQUAL = 0;
    public static final int IN = 8;

    private final Column column;
    private final Object value;
    private final int comparator;
    private final List<Criteria> andCriteria = new ArrayList<>();

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    public Criteria and(Criteria criteria) {
        Criteria combined = new Criteria(column, value, comparator);
        combined.andCriteria.addAll(andCriteria);
        combined.andCriteria.add(criteria);
        return combined;
    }

    String toSQL(List<Object> params) {
        String sql = column.getTableName() + "." + column.getColumnName();
        if (comparator == IN) {
            Object[] values = (Object[]) value;
            StringBuilder marks = new StringBuilder();
            for (Object item : values) {
                marks.append(marks.length() == 0 ? "?" : ",?");
                params.add(item);
            }
            sql = values.length == 0 ? "1=0" : sql + " IN (" + marks + ")";
        } else if (comparator == EQUAL) {
            sql += " = ?";
            params.add(value);
        } else {
            // Only equal and IN become SQL in this stub; any other comparator throws here, unlike
            // the framework's Criteria, which also supports comparators such as not-equal and
            // like.
            throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
        for (Criteria criteria : andCriteria) {
            sql = "(" + sql + ") AND (" + criteria.toSQL(params) + ")";
        }
        return sql;
    }

    @Override
    public String toString() {
        List<Object> params = new ArrayList<>();
        return toSQL(params) + " " + params;
    }
}
