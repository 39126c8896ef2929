// Stand-in for the persistence framework's relational API: connections to the database PersistenceInitializer opened.
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.me.opmanager.dbmanager.ITOMPostgresDBAdapter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private final DBAdapter dbAdapter = new ITOMPostgresDBAdapter();
    private Properties dbProps;

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /** Set by PersistenceInitializer: driverName, url, userName, password. */
    public void setDBProps(Properties dbProps) {
        this.dbProps = dbProps;
    }

    public Connection getConnection() throws SQLException {
        if (dbProps == null) {
            throw new SQLException("The database is not initialized");
        }
        return DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("userName"), dbProps.getProperty("password"));
    }

    public DataSet executeQuery(Query query, Connection connection) throws SQLException {
        List<Object> params = new ArrayList<>();
        PreparedStatement ps = connection.prepareStatement(query.getSQL(params));
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return new DataSet(ps, ps.executeQuery());
    }

    public String getSelectSQL(Query query) {
        return query.getSQL(new ArrayList<>());
    }

    public DBAdapter getDBAdapter() {
        return dbAdapter;
    }
}
