// Stand-in for the persistence framework's metadata registry: the TD definitions loaded per module.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MetaDataUtil {

    private static final Map<String, Map<String, TableDefinition>> MODULES = new LinkedHashMap<>();

    public static synchronized void addTableDefinition(String moduleName, TableDefinition tableDefinition) {
        removeTableDefinition(tableDefinition.getTableName());
        tableDefinition.setModuleName(moduleName);
        MODULES.computeIfAbsent(moduleName, k -> new LinkedHashMap<>()).put(tableDefinition.getTableName(), tableDefinition);
    }

    public static synchronized void removeTableDefinition(String tableName) {
        for (Map<String, TableDefinition> tables : MODULES.values()) {
            tables.remove(tableName);
        }
    }

    public static synchronized Set<String> getAllModuleNames() {
        return MODULES.keySet();
    }

    public static synchronized String getModuleNameOfTable(String tableName) {
        TableDefinition td = getTableDefinitionByName(tableName);
        return td == null ? null : td.getModuleName();
    }

    public static synchronized TableDefinition getTableDefinitionByName(String tableName) {
        for (Map<String, TableDefinition> tables : MODULES.values()) {
            if (tables.containsKey(tableName)) {
                return tables.get(tableName);
            }
        }
        return null;
    }

    public static synchronized List<TableDefinition> getTableDefinitions() {
        List<TableDefinition> list = new ArrayList<>();
        for (Map<String, TableDefinition> tables : MODULES.values()) {
            list.addAll(tables.values());
        }
        return list;
    }

    /** The foreign keys of other tables that refer to the table, or null when none does. */
    public static synchronized List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String tableName) {
        List<ForeignKeyDefinition> list = new ArrayList<>();
        for (TableDefinition td : getTableDefinitions()) {
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                if (tableName.equals(fk.getMasterTableName())) {
                    list.add(fk);
                }
            }
        }
        return list.isEmpty() ? null : list;
    }

    /** Forgets every module (PersistenceInitializer.stopDB). */
    public static synchronized void clear() {
        MODULES.clear();
    }
}
