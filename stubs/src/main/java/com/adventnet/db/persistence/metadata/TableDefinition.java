// Stand-in for the persistence framework's table definition: small working replacement.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition implements Cloneable {

    private Long tableID;
    private String tableName;
    private String moduleName;
    private boolean template;
    private boolean creatable = true;
    private List<ColumnDefinition> columnList = new ArrayList<>();
    private PrimaryKeyDefinition primaryKey;
    private List<ForeignKeyDefinition> foreignKeyList = new ArrayList<>();
    private List<UniqueKeyDefinition> uniqueKeys = new ArrayList<>();
    private List<IndexDefinition> indexes = new ArrayList<>();

    public Long getTableID() { return tableID; }
    public void setTableID(Long tableID) { this.tableID = tableID; }
    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
    public String getModuleName() { return moduleName; }
    public void setModuleName(String moduleName) { this.moduleName = moduleName; }
    public boolean isTemplate() { return template; }
    public void setTemplate(boolean template) { this.template = template; }
    public boolean creatable() { return creatable; }
    public void setCreatable(boolean creatable) { this.creatable = creatable; }

    public List<ColumnDefinition> getColumnList() { return columnList; }
    public void addColumnDefinition(ColumnDefinition column) { columnList.add(column); }

    public List<String> getColumnNames() {
        List<String> names = new ArrayList<>();
        for (ColumnDefinition column : columnList) {
            names.add(column.getColumnName());
        }
        return names;
    }

    public ColumnDefinition getColumnDefinitionByName(String name) {
        for (ColumnDefinition column : columnList) {
            if (column.getColumnName().equals(name)) {
                return column;
            }
        }
        return null;
    }

    public PrimaryKeyDefinition getPrimaryKey() { return primaryKey; }

    public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
        this.primaryKey = primaryKey;
        if (primaryKey != null) {
            primaryKey.setTableName(tableName);
        }
    }

    public List<ForeignKeyDefinition> getForeignKeyList() { return foreignKeyList; }
    public void addForeignKey(ForeignKeyDefinition foreignKey) { foreignKeyList.add(foreignKey); }

    public ForeignKeyDefinition getForeignKeyDefinitionByName(String name) {
        for (ForeignKeyDefinition foreignKey : foreignKeyList) {
            if (foreignKey.getName().equals(name)) {
                return foreignKey;
            }
        }
        return null;
    }

    public List<UniqueKeyDefinition> getUniqueKeys() { return uniqueKeys; }
    public void addUniqueKey(UniqueKeyDefinition uniqueKey) { uniqueKeys.add(uniqueKey); }

    public UniqueKeyDefinition getUniqueKeyDefinitionByName(String name) {
        for (UniqueKeyDefinition uniqueKey : uniqueKeys) {
            if (uniqueKey.getName().equals(name)) {
                return uniqueKey;
            }
        }
        return null;
    }

    public List<IndexDefinition> getIndexes() { return indexes; }
    public void addIndex(IndexDefinition index) { indexes.add(index); }

    public IndexDefinition getIndexDefinitionByName(String name) {
        for (IndexDefinition index : indexes) {
            if (index.getName().equals(name)) {
                return index;
            }
        }
        return null;
    }

    /** A copy whose name, columns and keys can change without touching this definition. */
    @Override
    public TableDefinition clone() {
        TableDefinition copy;
        try {
            copy = (TableDefinition) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        copy.columnList = new ArrayList<>();
        for (ColumnDefinition column : columnList) {
            copy.columnList.add(column.clone());
        }
        copy.primaryKey = primaryKey == null ? null : primaryKey.copy();
        copy.foreignKeyList = new ArrayList<>();
        for (ForeignKeyDefinition foreignKey : foreignKeyList) {
            copy.foreignKeyList.add(foreignKey.copy());
        }
        copy.uniqueKeys = new ArrayList<>();
        for (UniqueKeyDefinition uniqueKey : uniqueKeys) {
            copy.uniqueKeys.add(uniqueKey.copy());
        }
        copy.indexes = new ArrayList<>();
        for (IndexDefinition index : indexes) {
            copy.indexes.add(index.copy());
        }
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("<table name=\"" + tableName + "\" module=\"" + moduleName + "\" id=\"" + tableID + "\">");
        for (ColumnDefinition column : columnList) {
            text.append(column);
        }
        if (primaryKey != null) {
            text.append(primaryKey);
        }
        for (ForeignKeyDefinition foreignKey : foreignKeyList) {
            text.append(foreignKey);
        }
        for (UniqueKeyDefinition uniqueKey : uniqueKeys) {
            text.append(uniqueKey);
        }
        for (IndexDefinition index : indexes) {
            text.append(index);
        }
        return text.append("</table>").toString();
    }
}
