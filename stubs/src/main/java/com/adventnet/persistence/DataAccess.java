// Stand-in for the persistence framework's data access: runs the query objects on the connection of RelationalAPI.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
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

    /** Inserts every row; a row without "ID" whose table has a generated ID gets the new value. */
    public static void add(DataObject dataObject) throws SQLException {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            for (Row row : dataObject.getAllRows()) {
                List<Object> params = new ArrayList<>();
                StringBuilder columns = new StringBuilder();
                StringBuilder marks = new StringBuilder();
                for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
                    columns.append(params.isEmpty() ? "" : ", ").append(entry.getKey());
                    marks.append(params.isEmpty() ? "?" : ", ?");
                    params.add(entry.getValue());
                }
                String sql = "INSERT INTO " + row.getTableName() + " (" + columns + ") VALUES (" + marks + ")";
                boolean generated = row.get("ID") == null;
                try (PreparedStatement ps = generated ? con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : con.prepareStatement(sql)) {
                    bind(ps, params);
                    ps.executeUpdate();
                    if (generated) {
                        try (ResultSet keys = ps.getGeneratedKeys()) {
                            if (keys.next() && hasColumn(keys, "ID")) {
                                row.set("ID", keys.getObject("ID"));
                            }
                        }
                    }
                }
            }
        }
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

    private static boolean hasColumn(ResultSet rs, String label) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            if (md.getColumnLabel(i).equalsIgnoreCase(label)) {
                return true;
            }
        }
        return false;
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
