// Stand-in for the persistence framework's query column.
package com.adventnet.ds.query;

public class Column {

    private final String tableName;
    private final String columnName;
    private String function;
    private String columnAlias;

    public Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableName, String columnName) {
        return new Column(tableName, columnName);
    }

    public Column maximum() {
        Column column = new Column(tableName, columnName);
        column.function = "MAX";
        return column;
    }

    public void setColumnAlias(String columnAlias) { this.columnAlias = columnAlias; }
    public String getTableName() { return tableName; }
    public String getColumnName() { return columnName; }

    /** The name a result row keeps this column's value under. */
    public String getColumnAlias() { return columnAlias != null ? columnAlias : columnName; }

    String toSQL() {
        String sql = tableName + "." + columnName;
        if (function != null) {
            sql = function + "(" + sql + ")";
        }
        return columnAlias == null ? sql : sql + " AS " + columnAlias;
    }
}
