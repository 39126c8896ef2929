// Stand-in for the persistence framework's table sorting: parents before the tables that refer to them.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.List;

public class PersistenceUtil {

    public static List<String> sortTables(List<String> tableNames) {
        List<String> sorted = new ArrayList<>();
        for (String tableName : tableNames) {
            addParentsFirst(tableName, tableNames, sorted, new ArrayList<>());
        }
        return sorted;
    }

    private static void addParentsFirst(String tableName, List<String> tableNames, List<String> sorted, List<String> path) {
        if (sorted.contains(tableName) || path.contains(tableName)) {
            return;
        }
        path.add(tableName);
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        if (td != null) {
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                if (tableNames.contains(fk.getMasterTableName())) {
                    addParentsFirst(fk.getMasterTableName(), tableNames, sorted, path);
                }
            }
        }
        sorted.add(tableName);
    }
}
