// Stand-in for the framework's PostgreSQL SQL generator: CREATE TABLE and ALTER TABLE statements from definitions.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.QueryConstructionException;

public class ITOMPostgresSQLGenerator implements SQLGenerator {

    public String getSQLForCreateTable(TableDefinition tableDefinition) throws QueryConstructionException {
        throw new UnsupportedOperationException("Persistence on PostgreSQL and the full standalone scan");
    }

    public String getSQLForAlterTable(AlterTableQuery alterTableQuery) throws QueryConstructionException {
        throw new UnsupportedOperationException("Fixes: actions in TD and DB, backups, audit files and corruption repair");
    }

    public String getDBDataType(ColumnDefinition columnDefinition) {
        throw new UnsupportedOperationException("Fixes: actions in TD and DB, backups, audit files and corruption repair");
    }

    public String getSQLForMaxSizeCheckConstraint(String tableName, String columnName, int maxSize) {
        throw new UnsupportedOperationException("Fixes: actions in TD and DB, backups, audit files and corruption repair");
    }
}
