// Stand-in for the persistence framework's query join: type 2 is an inner join, others a left join.
package com.adventnet.ds.query;

public class Join {

    private final String baseTable;
    private final String referencedTable;
    private final String[] baseColumns;
    private final String[] referencedColumns;
    private final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.joinType = joinType;
    }

    String toSQL() {
        StringBuilder sql = new StringBuilder(joinType == 2 ? " INNER JOIN " : " LEFT JOIN ").append(referencedTable).append(" ON ");
        for (int i = 0; i < baseColumns.length; i++) {
            sql.append(i == 0 ? "" : " AND ").append(baseTable).append('.').append(baseColumns[i]).append(" = ")
                    .append(referencedTable).append('.').append(referencedColumns[i]);
        }
        return sql.toString();
    }
}
