// Stand-in for the framework's PostgreSQL SQL generator: CREATE TABLE and ALTER TABLE statements from definitions.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.QueryConstructionException;

public class ITOMPostgresSQLGenerator implements SQLGenerator {

    /** Names of ForeignKeyDefinition's delete rule codes 0 to 3 (0 adds nothing). */
    private static final String[] ON_DELETE = {"", " ON DELETE CASCADE", " ON DELETE SET NULL", " ON DELETE SET DEFAULT"};

    /** CREATE TABLE with named PK, FK and UK constraints, then one CREATE INDEX per index, separated by ";\n". */
    public String getSQLForCreateTable(TableDefinition tableDefinition) throws QueryConstructionException {
        String tableName = tableDefinition.getTableName();
        StringBuilder sql = new StringBuilder("CREATE TABLE " + tableName + " (");
        String separator = "\n  ";
        for (ColumnDefinition column : tableDefinition.getColumnList()) {
            sql.append(separator).append(column.getColumnName()).append(' ').append(getDBDataType(column));
            if (column.getDefaultValue() != null) {
                sql.append(" DEFAULT '").append(column.getDefaultValue().toString().replace("'", "''")).append('\'');
            }
            if (!column.isNullable()) {
                sql.append(" NOT NULL");
            }
            separator = ",\n  ";
        }
        if (tableDefinition.getPrimaryKey() != null) {
            sql.append(separator).append("CONSTRAINT ").append(tableDefinition.getPrimaryKey().getName())
                    .append(" PRIMARY KEY (").append(String.join(", ", tableDefinition.getPrimaryKey().getColumnList())).append(')');
        }
        for (ForeignKeyDefinition fk : tableDefinition.getForeignKeyList()) {
            sql.append(separator).append("CONSTRAINT ").append(fk.getName()).append(" FOREIGN KEY (").append(String.join(", ", fk.getFkColumns()))
                    .append(") REFERENCES ").append(fk.getMasterTableName()).append(" (").append(String.join(", ", fk.getFkRefColumns())).append(')')
                    .append(ON_DELETE[fk.getConstraints()]);
        }
        for (UniqueKeyDefinition uk : tableDefinition.getUniqueKeys()) {
            sql.append(separator).append("CONSTRAINT ").append(uk.getName()).append(" UNIQUE (").append(String.join(", ", uk.getColumns())).append(')');
        }
        sql.append("\n)");
        for (IndexDefinition index : tableDefinition.getIndexes()) {
            sql.append(";\nCREATE INDEX ").append(index.getName()).append(" ON ").append(tableName).append(" (").append(String.join(", ", index.getColumns())).append(')');
        }
        return sql.toString();
    }

    public String getSQLForAlterTable(AlterTableQuery alterTableQuery) throws QueryConstructionException {
        throw new UnsupportedOperationException("Fixes: actions in TD and DB, backups, audit files and corruption repair");
    }

    /** The PostgreSQL type of a definition's type (DESIGN.md's mapping); unknown types are kept as they are. */
    public String getDBDataType(ColumnDefinition columnDefinition) {
        String type = columnDefinition.getDataType().toUpperCase();
        int size = columnDefinition.getMaxLength();
        switch (type) {
            case "CHAR":
            case "NCHAR":
                return size > 0 && size != Integer.MAX_VALUE ? "VARCHAR(" + size + ")" : "TEXT";
            case "DATETIME":
                return "TIMESTAMP";
            case "DOUBLE":
                return "DOUBLE PRECISION";
            case "FLOAT":
                return "REAL";
            case "DECIMAL":
                return "NUMERIC";
            case "TINYINT":
                return "SMALLINT";
            case "SCHAR":
            case "BLOB":
            case "SBLOB":
                return "BYTEA";
            default:
                return type;
        }
    }

    public String getSQLForMaxSizeCheckConstraint(String tableName, String columnName, int maxSize) {
        throw new UnsupportedOperationException("Fixes: actions in TD and DB, backups, audit files and corruption repair");
    }
}
