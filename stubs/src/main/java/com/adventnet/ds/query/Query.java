// Stand-in for the persistence framework's query type: a query that turns into SQL with bind parameters.
package com.adventnet.ds.query;

import java.util.List;

public interface Query {

    /** The SQL of this query; its bind values are appended to params in order. */
    String getSQL(List<Object> params);
}
