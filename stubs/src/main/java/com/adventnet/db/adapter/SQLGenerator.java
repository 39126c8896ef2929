// Stand-in for the persistence framework's SQL generator type.
package com.adventnet.db.adapter;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.QueryConstructionException;

public interface SQLGenerator {

    String getSQLForCreateTable(TableDefinition tableDefinition) throws QueryConstructionException;

    String getSQLForAlterTable(AlterTableQuery alterTableQuery) throws QueryConstructionException;
}
