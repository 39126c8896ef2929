// Stand-in for the persistence framework's data dictionary (one module's tables): small working replacement.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class DataDictionary {

    private final String name;
    private final List<TableDefinition> tableDefinitions = new ArrayList<>();

    public DataDictionary(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public List<TableDefinition> getTableDefinitions() { return tableDefinitions; }
    public void addTableDefinition(TableDefinition tableDefinition) { tableDefinitions.add(tableDefinition); }

    public TableDefinition getTableDefinitionByName(String tableName) {
        for (TableDefinition tableDefinition : tableDefinitions) {
            if (tableDefinition.getTableName().equals(tableName)) {
                return tableDefinition;
            }
        }
        return null;
    }

    public ForeignKeyDefinition getForeignKeyDefinitionByName(String fkName) {
        for (TableDefinition tableDefinition : tableDefinitions) {
            ForeignKeyDefinition foreignKey = tableDefinition.getForeignKeyDefinitionByName(fkName);
            if (foreignKey != null) {
                return foreignKey;
            }
        }
        return null;
    }
}
