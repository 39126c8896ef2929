// Stand-in for the persistence framework's schema browser: turns a TableDefinition into TD rows.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SchemaBrowserUtil {

    /**
     * Adds the TableDetails, ColumnDetails, ConstraintDefinition and key column rows of the definition, with their IDs
     * assigned here (MAX+1 of the table and of the rows already in the data object), so DataAccess.add inserts them as they are.
     */
    public static void addTableDefinitionInDO(String moduleName, TableDefinition tableDefinition, DataObject dataObject) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            if (tableDefinition.getTableID() == null) {
                tableDefinition.setTableID(nextId(con, dataObject, "TableDetails", "TABLE_ID"));
            }
            Long tableId = tableDefinition.getTableID();
            Row table = row(dataObject, "TableDetails", "TABLE_ID", tableId);
            table.set("TABLE_NAME", tableDefinition.getTableName());
            table.set("MODULENAME", moduleName);
            Map<String, Long> columnIds = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            long columnId = nextId(con, dataObject, "ColumnDetails", "COLUMN_ID");
            for (ColumnDefinition cd : tableDefinition.getColumnList()) {
                Row column = row(dataObject, "ColumnDetails", "COLUMN_ID", columnId);
                column.set("TABLE_ID", tableId);
                column.set("COLUMN_NAME", cd.getColumnName());
                column.set("DATA_TYPE", cd.getDataType());
                if (cd.getMaxLength() != -1) {
                    column.set("MAX_SIZE", cd.getMaxLength());
                }
                column.set("NULLABLE", cd.isNullable());
                if (cd.getDefaultValue() != null) {
                    column.set("DEFAULT_VALUE", cd.getDefaultValue().toString());
                }
                column.set("IS_UNIQUE", cd.isUnique());
                columnIds.put(cd.getColumnName(), columnId++);
            }
            long constraintId = nextId(con, dataObject, "ConstraintDefinition", "CONSTRAINT_ID");
            if (tableDefinition.getPrimaryKey() != null) {
                addConstraint(dataObject, constraintId++, tableId, tableDefinition.getPrimaryKey().getName(), "PK", null, tableDefinition.getPrimaryKey().getColumnList(), columnIds);
            }
            for (ForeignKeyDefinition fk : tableDefinition.getForeignKeyList()) {
                Row constraint = addConstraint(dataObject, constraintId, tableId, fk.getName(), "FK", fk.getFkRefColumns(), fk.getFkColumns(), columnIds);
                constraint.set("REFERENCE_TABLE", fk.getMasterTableName());
                constraint.set("ON_DELETE", fk.getConstraints());
                constraintId++;
            }
            for (UniqueKeyDefinition uk : tableDefinition.getUniqueKeys()) {
                addConstraint(dataObject, constraintId++, tableId, uk.getName(), "UK", null, uk.getColumns(), columnIds);
            }
            for (IndexDefinition index : tableDefinition.getIndexes()) {
                addConstraint(dataObject, constraintId++, tableId, index.getName(), "IDX", null, index.getColumns(), columnIds);
            }
        }
    }

    /** Gives each TableDetails row of the data object without TABLE_ORDER the next order number. */
    public static void fillTableOrderInDO(DataObject dataObject) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            long order = Math.max(DataAccess.nextValue(con, "TableDetails", "TABLE_ORDER"), maxInDO(dataObject, "TableDetails", "TABLE_ORDER") + 1);
            for (Iterator<Row> it = dataObject.getRows("TableDetails"); it.hasNext();) {
                Row row = it.next();
                if (row.get("TABLE_ORDER") == null) {
                    row.set("TABLE_ORDER", (int) order++);
                }
            }
        }
    }

    private static Row addConstraint(DataObject dataObject, long constraintId, Long tableId, String name, String type, List<String> refColumns,
            List<String> columns, Map<String, Long> columnIds) {
        Row constraint = row(dataObject, "ConstraintDefinition", "CONSTRAINT_ID", constraintId);
        constraint.set("TABLE_ID", tableId);
        constraint.set("CONSTRAINT_NAME", name);
        constraint.set("CONSTRAINT_TYPE", type);
        for (int i = 0; i < columns.size(); i++) {
            Row column = row(dataObject, keyColumnTable(type), keyConstraintColumn(type), constraintId);
            column.set("COLUMN_ID", columnIds.get(columns.get(i)));
            column.set("POSITION", i + 1);
            if (refColumns != null) {
                column.set("REF_COLUMN_NAME", refColumns.get(i));
            }
        }
        return constraint;
    }

    /** The table holding the columns of a constraint of type PK, FK, UK or IDX. */
    static String keyColumnTable(String type) {
        return type.equals("PK") ? "PKDefinition" : type.equals("FK") ? "FKDefinition" : type.equals("UK") ? "UniqueKeyDefinition" : "IndexDefinition";
    }

    /** That table's column referring to ConstraintDefinition.CONSTRAINT_ID. */
    static String keyConstraintColumn(String type) {
        return type.equals("UK") ? "UNIQUE_CONS_ID" : "CONSTRAINT_ID";
    }

    private static Row row(DataObject dataObject, String tableName, String idColumn, Object id) {
        Row row = new Row(tableName);
        row.set(idColumn, id);
        dataObject.addRow(row);
        return row;
    }

    private static long nextId(Connection con, DataObject dataObject, String tableName, String column) throws Exception {
        return Math.max(DataAccess.nextValue(con, tableName, column), maxInDO(dataObject, tableName, column) + 1);
    }

    private static long maxInDO(DataObject dataObject, String tableName, String column) {
        long max = 0;
        for (Iterator<Row> it = dataObject.getRows(tableName); it.hasNext();) {
            Object value = it.next().get(column);
            if (value != null) {
                max = Math.max(max, ((Number) value).longValue());
            }
        }
        return max;
    }
}
