// Stand-in for the persistence framework's ALTER TABLE query.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.util.List;

public interface AlterTableQuery {

    String getTableName() throws QueryConstructionException;

    void setTableDefinition(TableDefinition tableDefinition);

    TableDefinition getTableDefinition();

    void setIsExecutable(boolean isExecutable);

    boolean isExecutable();

    List<AlterOperation> getAlterOperations();

    void addColumn(ColumnDefinition columnDefinition);

    void addColumn(ColumnDefinition columnDefinition, String uniqueKeyName);

    void modifyColumn(String columnName, ColumnDefinition columnDefinition);

    void removeColumn(String columnName);

    void addUniqueKey(UniqueKeyDefinition uniqueKey);

    void modifyUniqueKey(UniqueKeyDefinition uniqueKey);

    void removeUniqueKey(String uniqueKeyName);

    void addForeignKey(ForeignKeyDefinition foreignKey);

    void modifyForeignKey(ForeignKeyDefinition foreignKey);

    void removeForeignKey(String foreignKeyName);

    void setConstraintName(String constraintName);

    void setPKColumns(List<String> columns);

    void modifyPrimaryKey(String primaryKeyName, PrimaryKeyDefinition primaryKey);

    void removePrimaryKey(String primaryKeyName);

    void addIndex(IndexDefinition index);

    void modifyIndex(IndexDefinition index);

    void dropIndex(String indexName);
}
