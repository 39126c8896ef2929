// Stand-in for the persistence framework's sort column: true is ascending.
package com.adventnet.ds.query;

public class SortColumn {

    private final Column column;
    private final boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    String toSQL() {
        return column.getTableName() + "." + column.getColumnName() + (ascending ? " ASC" : " DESC");
    }
}
