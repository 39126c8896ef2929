// Stand-in for the persistence framework's result set wrapper.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet {

    private final Statement statement;
    private final ResultSet resultSet;

    public DataSet(Statement statement, ResultSet resultSet) {
        this.statement = statement;
        this.resultSet = resultSet;
    }

    public boolean next() throws SQLException { return resultSet.next(); }
    public Object getValue(String columnAlias) throws SQLException { return resultSet.getObject(columnAlias); }

    public void close() throws SQLException {
        resultSet.close();
        statement.close();
    }
}
