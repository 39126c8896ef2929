// Stand-in for the persistence framework's delete query.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class DeleteQueryImpl implements DeleteQuery {

    private final String tableName;
    private Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setCriteria(Criteria criteria) { this.criteria = criteria; }

    public String getSQL(List<Object> params) {
        return "DELETE FROM " + tableName + (criteria == null ? "" : " WHERE " + criteria.toSQL(params));
    }

    @Override
    public String toString() {
        return getSQL(new ArrayList<>());
    }
}
