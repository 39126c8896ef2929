// Stand-in for the framework's PostgreSQL SQL generator: CREATE TABLE and ALTER TABLE statements from definitions.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.QueryConstructionException;

import java.util.ArrayList;
import java.util.List;

public class ITOMPostgresSQLGenerator implements SQLGenerator {

    /** Names of ForeignKeyDefinition's delete rule codes 0 to 3 (0 adds nothing). */
    private static final String[] ON_DELETE = {"", " ON DELETE CASCADE", " ON DELETE SET NULL", " ON DELETE SET DEFAULT"};

    /** CREATE TABLE with named PK, FK and UK constraints, then one CREATE INDEX per index, separated by ";\n". */
    public String getSQLForCreateTable(TableDefinition tableDefinition) throws QueryConstructionException {
        String tableName = tableDefinition.getTableName();
        StringBuilder sql = new StringBuilder("CREATE TABLE " + tableName + " (");
        String separator = "\n  ";
        for (ColumnDefinition column : tableDefinition.getColumnList()) {
            sql.append(separator).append(column.getColumnName()).append(' ').append(columnSQL(column));
            separator = ",\n  ";
        }
        List<Object> constraints = new ArrayList<>();
        if (tableDefinition.getPrimaryKey() != null) {
            constraints.add(tableDefinition.getPrimaryKey());
        }
        constraints.addAll(tableDefinition.getForeignKeyList());
        constraints.addAll(tableDefinition.getUniqueKeys());
        for (Object constraint : constraints) {
            sql.append(separator).append(constraintSQL(constraint));
        }
        sql.append("\n)");
        for (IndexDefinition index : tableDefinition.getIndexes()) {
            sql.append(";\n").append(createIndexSQL(tableName, index));
        }
        return sql.toString();
    }

    /**
     * ALTER TABLE statements holding the table actions of the operations; index operations and a primary key rename are
     * statements of their own, in the operations' order. Statements are separated by ";".
     */
    public String getSQLForAlterTable(AlterTableQuery alterTableQuery) throws QueryConstructionException {
        String tableName = alterTableQuery.getTableName();
        List<String> actions = new ArrayList<>();
        List<String> statements = new ArrayList<>();
        for (AlterOperation operation : alterTableQuery.getAlterOperations()) {
            String name = operation.getName();
            Object definition = operation.getDefinition();
            switch (operation.getOperationType()) {
                case AlterOperation.ADD_COLUMN:
                    actions.add("ADD COLUMN " + name + " " + columnSQL((ColumnDefinition) definition));
                    break;
                case AlterOperation.MODIFY_COLUMN:
                    ColumnDefinition column = (ColumnDefinition) definition;
                    actions.add("ALTER COLUMN " + name + " TYPE " + getDBDataType(column));
                    actions.add("ALTER COLUMN " + name + (column.isNullable() ? " DROP NOT NULL" : " SET NOT NULL"));
                    actions.add("ALTER COLUMN " + name + (column.getDefaultValue() == null ? " DROP DEFAULT" : " SET DEFAULT " + literal(column.getDefaultValue())));
                    break;
                case AlterOperation.REMOVE_COLUMN:
                    actions.add("DROP COLUMN " + name);
                    break;
                case AlterOperation.MODIFY_UNIQUE_KEY:
                case AlterOperation.MODIFY_FOREIGN_KEY:
                    actions.add("DROP CONSTRAINT IF EXISTS " + name);
                    actions.add("ADD " + constraintSQL(definition));
                    break;
                case AlterOperation.ADD_UNIQUE_KEY:
                case AlterOperation.ADD_FOREIGN_KEY:
                case AlterOperation.ADD_PRIMARY_KEY:
                    actions.add("ADD " + constraintSQL(definition));
                    break;
                case AlterOperation.MODIFY_PRIMARY_KEY:
                    PrimaryKeyDefinition pk = (PrimaryKeyDefinition) definition;
                    if (name.equalsIgnoreCase(pk.getName())) {
                        actions.add("DROP CONSTRAINT " + name);
                        actions.add("ADD " + constraintSQL(pk));
                    } else {
                        standalone(tableName, actions, statements, "ALTER TABLE " + tableName + " RENAME CONSTRAINT " + name + " TO " + pk.getName());
                    }
                    break;
                case AlterOperation.REMOVE_UNIQUE_KEY:
                case AlterOperation.REMOVE_FOREIGN_KEY:
                case AlterOperation.REMOVE_PRIMARY_KEY:
                    actions.add("DROP CONSTRAINT " + name);
                    break;
                case AlterOperation.MODIFY_INDEX:
                    standalone(tableName, actions, statements, "DROP INDEX IF EXISTS " + name);
                    standalone(tableName, actions, statements, createIndexSQL(tableName, (IndexDefinition) definition));
                    break;
                case AlterOperation.ADD_INDEX:
                    standalone(tableName, actions, statements, createIndexSQL(tableName, (IndexDefinition) definition));
                    break;
                case AlterOperation.DROP_INDEX:
                    standalone(tableName, actions, statements, "DROP INDEX " + name);
                    break;
                default:
                    throw new QueryConstructionException("Unknown alter operation " + operation);
            }
        }
        standalone(tableName, actions, statements, null);
        return String.join(";", statements);
    }

    /** Adds the pending table actions as one ALTER TABLE, then the statement (if any), keeping the operations' order. */
    private static void standalone(String tableName, List<String> actions, List<String> statements, String statement) {
        if (!actions.isEmpty()) {
            statements.add("ALTER TABLE " + tableName + " " + String.join(", ", actions));
            actions.clear();
        }
        if (statement != null) {
            statements.add(statement);
        }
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

    /** A length check named <table>_<column>_c, the form DatabaseReader reads a column's length back from (no size: no limit). */
    public String getSQLForMaxSizeCheckConstraint(String tableName, String columnName, int maxSize) {
        return "CONSTRAINT " + tableName + "_" + columnName + "_c CHECK (char_length(" + columnName + "::text) <= "
                + (maxSize > 0 ? maxSize : Integer.MAX_VALUE) + ")";
    }

    private String columnSQL(ColumnDefinition column) {
        return getDBDataType(column) + (column.getDefaultValue() == null ? "" : " DEFAULT " + literal(column.getDefaultValue()))
                + (column.isNullable() ? "" : " NOT NULL");
    }

    private static String literal(Object value) {
        return "'" + value.toString().replace("'", "''") + "'";
    }

    private static String constraintSQL(Object definition) {
        if (definition instanceof PrimaryKeyDefinition) {
            PrimaryKeyDefinition pk = (PrimaryKeyDefinition) definition;
            return "CONSTRAINT " + pk.getName() + " PRIMARY KEY (" + String.join(", ", pk.getColumnList()) + ")";
        }
        if (definition instanceof UniqueKeyDefinition) {
            UniqueKeyDefinition uk = (UniqueKeyDefinition) definition;
            return "CONSTRAINT " + uk.getName() + " UNIQUE (" + String.join(", ", uk.getColumns()) + ")";
        }
        ForeignKeyDefinition fk = (ForeignKeyDefinition) definition;
        return "CONSTRAINT " + fk.getName() + " FOREIGN KEY (" + String.join(", ", fk.getFkColumns()) + ") REFERENCES "
                + fk.getMasterTableName() + " (" + String.join(", ", fk.getFkRefColumns()) + ")" + ON_DELETE[fk.getConstraints()];
    }

    private static String createIndexSQL(String tableName, IndexDefinition index) {
        return "CREATE INDEX " + index.getName() + " ON " + tableName + " (" + String.join(", ", index.getColumns()) + ")";
    }
}
