// Stand-in for the persistence framework's update query.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {

    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setUpdateColumn(String columnName, Object value) { updateColumns.put(columnName, value); }
    public void setCriteria(Criteria criteria) { this.criteria = criteria; }

    public String getSQL(List<Object> params) {
        StringBuilder sql = new StringBuilder("UPDATE " + tableName + " SET ");
        for (Map.Entry<String, Object> entry : updateColumns.entrySet()) {
            sql.append(params.isEmpty() ? "" : ", ").append(entry.getKey()).append(" = ?");
            params.add(entry.getValue());
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        return sql.toString();
    }

    @Override
    public String toString() {
        return getSQL(new ArrayList<>());
    }
}
