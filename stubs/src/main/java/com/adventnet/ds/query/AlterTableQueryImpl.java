// Stand-in for the persistence framework's ALTER TABLE query: records its operations in order.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.List;

public class AlterTableQueryImpl implements AlterTableQuery {

    private final String tableName;
    private final List<AlterOperation> operations = new ArrayList<>();
    private TableDefinition tableDefinition;
    private boolean isExecutable = true;

    public AlterTableQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    /** Starts with one operation of the given type, e.g. 9 (add primary key) completed by setConstraintName and setPKColumns. */
    public AlterTableQueryImpl(String tableName, int operationType) {
        this(tableName);
        operations.add(new AlterOperation(operationType, null, operationType == AlterOperation.ADD_PRIMARY_KEY ? new PrimaryKeyDefinition() : null));
    }

    public String getTableName() { return tableName; }
    public void setTableDefinition(TableDefinition tableDefinition) { this.tableDefinition = tableDefinition; }
    public TableDefinition getTableDefinition() { return tableDefinition; }
    public void setIsExecutable(boolean isExecutable) { this.isExecutable = isExecutable; }
    public boolean isExecutable() { return isExecutable; }
    public List<AlterOperation> getAlterOperations() { return operations; }

    private void add(int type, String name, Object definition) {
        operations.add(new AlterOperation(type, name, definition));
    }

    public void addColumn(ColumnDefinition cd) { add(AlterOperation.ADD_COLUMN, cd.getColumnName(), cd); }

    /** Adds the column once, and the unique key with the key's other columns as the table's TD holds them. */
    public void addColumn(ColumnDefinition cd, String uniqueKeyName) {
        if (operations.stream().noneMatch(op -> op.getOperationType() == AlterOperation.ADD_COLUMN && op.getName().equals(cd.getColumnName()))) {
            addColumn(cd);
        }
        UniqueKeyDefinition uk = new UniqueKeyDefinition();
        uk.setName(uniqueKeyName);
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        UniqueKeyDefinition tdUK = td == null ? null : td.getUniqueKeyDefinitionByName(uniqueKeyName);
        if (tdUK != null) {
            tdUK.getColumns().forEach(uk::addColumn);
        }
        if (!uk.getColumns().contains(cd.getColumnName())) {
            uk.addColumn(cd.getColumnName());
        }
        addUniqueKey(uk);
    }

    public void modifyColumn(String columnName, ColumnDefinition cd) { add(AlterOperation.MODIFY_COLUMN, columnName, cd); }
    public void removeColumn(String columnName) { add(AlterOperation.REMOVE_COLUMN, columnName, null); }
    public void addUniqueKey(UniqueKeyDefinition uk) { add(AlterOperation.ADD_UNIQUE_KEY, uk.getName(), uk); }
    public void modifyUniqueKey(UniqueKeyDefinition uk) { add(AlterOperation.MODIFY_UNIQUE_KEY, uk.getName(), uk); }
    public void removeUniqueKey(String name) { add(AlterOperation.REMOVE_UNIQUE_KEY, name, null); }
    public void addForeignKey(ForeignKeyDefinition fk) { add(AlterOperation.ADD_FOREIGN_KEY, fk.getName(), fk); }
    public void modifyForeignKey(ForeignKeyDefinition fk) { add(AlterOperation.MODIFY_FOREIGN_KEY, fk.getName(), fk); }
    public void removeForeignKey(String name) { add(AlterOperation.REMOVE_FOREIGN_KEY, name, null); }
    public void modifyPrimaryKey(String name, PrimaryKeyDefinition pk) { add(AlterOperation.MODIFY_PRIMARY_KEY, name, pk); }
    public void removePrimaryKey(String name) { add(AlterOperation.REMOVE_PRIMARY_KEY, name, null); }
    public void addIndex(IndexDefinition index) { add(AlterOperation.ADD_INDEX, index.getName(), index); }
    public void modifyIndex(IndexDefinition index) { add(AlterOperation.MODIFY_INDEX, index.getName(), index); }
    public void dropIndex(String name) { add(AlterOperation.DROP_INDEX, name, null); }

    /** Names the primary key of the add-primary-key operation this query was made with. */
    public void setConstraintName(String constraintName) {
        ((PrimaryKeyDefinition) operations.get(0).getDefinition()).setName(constraintName);
    }

    public void setPKColumns(List<String> columns) {
        PrimaryKeyDefinition pk = (PrimaryKeyDefinition) operations.get(0).getDefinition();
        for (String column : columns) {
            pk.addColumnName(column);
        }
    }

    @Override
    public String toString() {
        return "AlterTableQuery[" + tableName + ", executable=" + isExecutable + ", " + operations + "]";
    }
}
