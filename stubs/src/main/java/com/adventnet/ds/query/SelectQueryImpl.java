// Stand-in for the persistence framework's select query.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    private final Table table;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void addSelectColumn(Column column) { selectColumns.add(column); }
    public void addJoin(Join join) { joins.add(join); }
    public void setCriteria(Criteria criteria) { this.criteria = criteria; }
    public void addSortColumn(SortColumn sortColumn) { sortColumns.add(sortColumn); }
    public List<Column> getSelectColumns() { return selectColumns; }

    public String getSQL(List<Object> params) {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < selectColumns.size(); i++) {
            Column column = selectColumns.get(i);
            sql.append(i == 0 ? "" : ", ").append("*".equals(column.getColumnName()) ? column.getTableName() + ".*" : column.toSQL());
        }
        sql.append(" FROM ").append(table.getTableName());
        for (Join join : joins) {
            sql.append(join.toSQL());
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        for (int i = 0; i < sortColumns.size(); i++) {
            sql.append(i == 0 ? " ORDER BY " : ", ").append(sortColumns.get(i).toSQL());
        }
        return sql.toString();
    }

    @Override
    public String toString() {
        return getSQL(new ArrayList<>());
    }
}
