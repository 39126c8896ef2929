// Helper of the persistence framework stand-in (DataAccess.alterTable): applies alter operations to a table's TD rows and definition.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.ds.query.AlterOperation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class TableDetailsAlter {

    private final Connection con;
    private final TableDefinition td;
    private final long tableId;

    TableDetailsAlter(Connection con, TableDefinition td) throws SQLException {
        this.con = con;
        this.td = td;
        Object id = value("SELECT TABLE_ID FROM TableDetails WHERE TABLE_NAME = ?", td.getTableName());
        if (id == null) {
            throw new SQLException("No TableDetails row for " + td.getTableName());
        }
        this.tableId = ((Number) id).longValue();
    }

    /** Changes only the rows the operation is about, so rows other actions changed directly stay as they are. */
    void apply(AlterOperation op) throws SQLException {
        String name = op.getName();
        Object definition = op.getDefinition();
        switch (op.getOperationType()) {
            case AlterOperation.ADD_COLUMN:
            case AlterOperation.MODIFY_COLUMN:
                ColumnDefinition cd = ((ColumnDefinition) definition).clone();
                cd.setColumnName(name);
                Object maxSize = cd.getMaxLength() == -1 ? null : cd.getMaxLength();
                Object defaultValue = cd.getDefaultValue() == null ? null : cd.getDefaultValue().toString();
                if (update("UPDATE ColumnDetails SET DATA_TYPE = ?, MAX_SIZE = ?, NULLABLE = ?, DEFAULT_VALUE = ?, IS_UNIQUE = ? WHERE TABLE_ID = ? AND UPPER(COLUMN_NAME) = UPPER(?)",
                        cd.getDataType(), maxSize, cd.isNullable(), defaultValue, cd.isUnique(), tableId, name) == 0) {
                    update("INSERT INTO ColumnDetails (COLUMN_ID, TABLE_ID, COLUMN_NAME, DATA_TYPE, MAX_SIZE, NULLABLE, DEFAULT_VALUE, IS_UNIQUE) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                            DataAccess.nextValue(con, "ColumnDetails", "COLUMN_ID"), tableId, name, cd.getDataType(), maxSize, cd.isNullable(), defaultValue, cd.isUnique());
                }
                List<String> names = new ArrayList<>();
                td.getColumnList().forEach(c -> names.add(c.getColumnName().toUpperCase()));
                if (names.contains(name.toUpperCase())) {
                    td.getColumnList().set(names.indexOf(name.toUpperCase()), cd);
                } else {
                    td.addColumnDefinition(cd);
                }
                break;
            case AlterOperation.REMOVE_COLUMN:
                update("DELETE FROM ColumnDetails WHERE TABLE_ID = ? AND UPPER(COLUMN_NAME) = UPPER(?)", tableId, name);
                td.getColumnList().removeIf(c -> c.getColumnName().equalsIgnoreCase(name));
                break;
            case AlterOperation.ADD_PRIMARY_KEY:
            case AlterOperation.MODIFY_PRIMARY_KEY:
                PrimaryKeyDefinition pk = (PrimaryKeyDefinition) definition;
                update("DELETE FROM ConstraintDefinition WHERE TABLE_ID = ? AND CONSTRAINT_TYPE = 'PK'", tableId);
                PrimaryKeyDefinition newPK = new PrimaryKeyDefinition();
                newPK.setName(pk.getName());
                pk.getColumnList().forEach(newPK::addColumnName);
                addConstraint("PK", newPK.getName(), newPK.getColumnList(), null, null, 0);
                td.setPrimaryKey(newPK);
                break;
            case AlterOperation.REMOVE_PRIMARY_KEY:
                removeConstraint(name);
                td.setPrimaryKey(null);
                break;
            case AlterOperation.ADD_UNIQUE_KEY:
            case AlterOperation.MODIFY_UNIQUE_KEY:
                UniqueKeyDefinition uk = new UniqueKeyDefinition();
                uk.setName(name);
                ((UniqueKeyDefinition) definition).getColumns().forEach(uk::addColumn);
                removeConstraint(name);
                addConstraint("UK", name, uk.getColumns(), null, null, 0);
                td.addUniqueKey(uk);
                break;
            case AlterOperation.ADD_FOREIGN_KEY:
            case AlterOperation.MODIFY_FOREIGN_KEY:
                ForeignKeyDefinition fk = (ForeignKeyDefinition) definition;
                removeConstraint(name);
                addConstraint("FK", name, fk.getFkColumns(), fk.getFkRefColumns(), fk.getMasterTableName(), fk.getConstraints());
                td.addForeignKey(fk);
                break;
            case AlterOperation.ADD_INDEX:
            case AlterOperation.MODIFY_INDEX:
                IndexDefinition index = new IndexDefinition();
                index.setName(name);
                ((IndexDefinition) definition).getColumns().forEach(index::addColumn);
                removeConstraint(name);
                addConstraint("IDX", name, index.getColumns(), null, null, 0);
                td.addIndex(index);
                break;
            default:
                removeConstraint(name);
        }
    }

    /** Deletes the table's constraint of that name (its key column rows cascade) and drops it from the definition. */
    private void removeConstraint(String name) throws SQLException {
        update("DELETE FROM ConstraintDefinition WHERE TABLE_ID = ? AND UPPER(CONSTRAINT_NAME) = UPPER(?)", tableId, name);
        td.getUniqueKeys().removeIf(k -> k.getName().equalsIgnoreCase(name));
        td.getForeignKeyList().removeIf(k -> k.getName().equalsIgnoreCase(name));
        td.getIndexes().removeIf(k -> k.getName().equalsIgnoreCase(name));
    }

    private void addConstraint(String type, String name, List<String> columns, List<String> refColumns, String refTable, int onDelete) throws SQLException {
        long constraintId = DataAccess.nextValue(con, "ConstraintDefinition", "CONSTRAINT_ID");
        update("INSERT INTO ConstraintDefinition (CONSTRAINT_ID, TABLE_ID, CONSTRAINT_NAME, CONSTRAINT_TYPE, REFERENCE_TABLE, ON_DELETE) VALUES (?, ?, ?, ?, ?, ?)",
                constraintId, tableId, name, type, refTable, refTable == null ? null : onDelete);
        for (int i = 0; i < columns.size(); i++) {
            Object columnId = value("SELECT COLUMN_ID FROM ColumnDetails WHERE TABLE_ID = ? AND UPPER(COLUMN_NAME) = UPPER(?)", tableId, columns.get(i));
            if (columnId == null) {
                throw new SQLException("No column " + columns.get(i) + " in the table details of " + td.getTableName());
            }
            List<Object> params = new ArrayList<>(List.of(constraintId, columnId, i + 1));
            if (refColumns != null) {
                params.add(refColumns.get(i));
            }
            update("INSERT INTO " + SchemaBrowserUtil.keyColumnTable(type) + " (" + SchemaBrowserUtil.keyConstraintColumn(type) + ", COLUMN_ID, POSITION"
                    + (refColumns != null ? ", REF_COLUMN_NAME) VALUES (?, ?, ?, ?)" : ") VALUES (?, ?, ?)"), params.toArray());
        }
    }

    private Object value(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = DataAccess.prepare(con, sql, Arrays.asList(params)); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    private int update(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = DataAccess.prepare(con, sql, Arrays.asList(params))) {
            return ps.executeUpdate();
        }
    }
}
