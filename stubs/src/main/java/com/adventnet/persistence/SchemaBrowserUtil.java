// Stand-in for the persistence framework's schema browser: turns a TableDefinition into TD rows.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;

public class SchemaBrowserUtil {

    public static void addTableDefinitionInDO(String moduleName, TableDefinition tableDefinition, DataObject dataObject) throws Exception {
        throw new UnsupportedOperationException("Persistence on PostgreSQL and the full standalone scan");
    }

    public static void fillTableOrderInDO(DataObject dataObject) throws Exception {
        throw new UnsupportedOperationException("Persistence on PostgreSQL and the full standalone scan");
    }
}
