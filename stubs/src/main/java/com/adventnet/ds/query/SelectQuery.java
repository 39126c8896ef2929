// Stand-in for the persistence framework's select query.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {

    void addSelectColumn(Column column);

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    List<Column> getSelectColumns();
}
