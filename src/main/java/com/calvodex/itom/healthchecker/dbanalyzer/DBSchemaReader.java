package com.calvodex.itom.healthchecker.dbanalyzer;

import java.util.List;

/**
 * Reads the tables that DatabaseSchema.conf files create outside the data dictionaries.
 */
public class DBSchemaReader {

    private DBAParams dbaParams;

    protected DBSchemaReader(DBAParams dbaParams) {
        this.dbaParams = dbaParams;
    }

    protected List<String> getSchemaTables(String schemaConfPath) throws Exception {
        throw new UnsupportedOperationException("Data dictionaries, DatabaseSchema.conf and the metadata model");
    }

    protected List<String> getSchemaDDTables(String schemaConfPath) throws Exception {
        throw new UnsupportedOperationException("Data dictionaries, DatabaseSchema.conf and the metadata model");
    }

    protected void getTableDetailsFromDatabaseSchema(String moduleName, String schemaConfPath) throws Exception {
        throw new UnsupportedOperationException("Data dictionaries, DatabaseSchema.conf and the metadata model");
    }

    protected List<String> getTextColumns(String tableName) {
        throw new UnsupportedOperationException("Data dictionaries, DatabaseSchema.conf and the metadata model");
    }
}
