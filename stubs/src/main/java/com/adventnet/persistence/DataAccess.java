// Stand-in for the persistence framework's data access: runs the query objects on the connection of RelationalAPI.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataAccess {

    public static DataObject constructDataObject() {
        return new DataObject();
    }

    public static DataObject get(SelectQuery query) throws SQLException {
        List<Object> params = new ArrayList<>();
        String sql = query.getSQL(params);
        DataObject dataObject = new DataObject();
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = prepare(con, sql, params);
             ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Row row = null;
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Column column = query.getSelectColumns().get(Math.min(i, query.getSelectColumns().size()) - 1);
                    if (row == null || !row.getTableName().equals(column.getTableName())) {
                        row = new Row(column.getTableName());
                        dataObject.addRow(row);
                    }
                    row.set("*".equals(column.getColumnName()) ? md.getColumnLabel(i) : column.getColumnAlias(), rs.getObject(i));
                }
            }
        }
        return dataObject;
    }

    /** Inserts every row; a missing single BIGINT primary key column gets MAX+1, written back into the row. */
    public static void add(DataObject dataObject) throws SQLException {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            for (Row row : dataObject.getAllRows()) {
                String idColumn = generatedColumn(row.getTableName());
                if (idColumn != null && row.get(idColumn) == null) {
                    row.set(idColumn, nextValue(con, row.getTableName(), idColumn));
                }
                List<Object> params = new ArrayList<>();
                StringBuilder columns = new StringBuilder();
                StringBuilder marks = new StringBuilder();
                for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
                    columns.append(params.isEmpty() ? "" : ", ").append(entry.getKey());
                    marks.append(params.isEmpty() ? "?" : ", ?");
                    params.add(entry.getValue());
                }
                String sql = "INSERT INTO " + row.getTableName() + " (" + columns + ") VALUES (" + marks + ")";
                try (PreparedStatement ps = prepare(con, sql, params)) {
                    ps.executeUpdate();
                }
            }
        }
    }

    /** MAX(column)+1 of the table, 1 when it is empty. */
    static long nextValue(Connection con, String tableName, String column) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT COALESCE(MAX(" + column + "), 0) + 1 FROM " + tableName); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /** The table's primary key column when the key is one BIGINT column, else null. */
    private static String generatedColumn(String tableName) {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        if (td == null || td.getPrimaryKey() == null || td.getPrimaryKey().getColumnList().size() != 1) {
            return null;
        }
        String column = td.getPrimaryKey().getColumnList().get(0);
        ColumnDefinition cd = td.getColumnDefinitionByName(column);
        return cd != null && "BIGINT".equalsIgnoreCase(cd.getDataType()) ? column : null;
    }

    public static void update(UpdateQuery query) throws SQLException {
        execute(query);
    }

    public static void delete(DeleteQuery query) throws DataAccessException {
        try {
            execute(query);
        } catch (SQLException e) {
            throw new DataAccessException("Delete failed: " + query, e);
        }
    }

    /**
     * Runs the query's SQL on the database when it is executable, then applies its operations to the table's TD rows and
     * to its definition in MetaDataUtil, all in one transaction. A table without TD may only be altered in the database.
     */
    public static void alterTable(AlterTableQuery query) throws Exception {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(query.getTableName());
        if (td == null && !query.isExecutable()) {
            throw new DataAccessException("No table details for " + query.getTableName(), null);
        }
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            con.setAutoCommit(false);
            if (query.isExecutable()) {
                try (Statement statement = con.createStatement()) {
                    statement.execute(RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(query));
                }
            }
            if (td != null) {
                TableDetailsAlter tableDetails = new TableDetailsAlter(con, td);
                for (AlterOperation operation : query.getAlterOperations()) {
                    tableDetails.apply(operation);
                }
            }
            con.commit();
        }
    }

    private static int execute(Query query) throws SQLException {
        List<Object> params = new ArrayList<>();
        String sql = query.getSQL(params);
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = prepare(con, sql, params)) {
            return ps.executeUpdate();
        }
    }

    static PreparedStatement prepare(Connection con, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
    }
}
