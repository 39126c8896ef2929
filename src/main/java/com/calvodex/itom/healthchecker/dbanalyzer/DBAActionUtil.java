/*
 * Applies corrective actions for schema and data discrepancies found by the analyzer, one table
 * and one kind of issue per call, sharing the dbaParams instance for the connection, the expected
 * table definitions and the result flags. Schema actions build an AlterTableQuery and turn it into
 * SQL through getSQLQueryForAlterTableObject. They then either run that SQL on
 * dbaParams.connection or, on the TD side, pass a non-executable query to DataAccess.alterTable. A
 * failed action usually calls isBlock, which fills dbaParams.blockVerifierMap under granular
 * blocking or sets dbaParams.isExit. Row clean-ups first back up the affected tables to files, and
 * the static handleCorruptions path repairs PostgreSQL relation-file errors and rechecks by
 * reading the table.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.adapter.postgres.ITOMPostgresSQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.calvodex.itom.healthchecker.dbanalyzer.DBAConstants.PgSQLCorruption;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;
import com.calvodex.itom.healthchecker.dbanalyzer.DBATask.TaskType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;
import org.postgresql.util.PSQLException;

/**
 * Every action method reads and writes fields of the one dbaParams instance (block map, skip and
 * exit flags, alteredConstraints), so actions run on the same instance share that state. The
 * static corruption methods near the end use only their arguments and need no instance.
 */
public class DBAActionUtil {

    /**
     * Shared by all instances. The static corruption path takes its own Logger argument instead,
     * and checkPGSQLCorruption passes this one.
     */
    private static Logger logger = Logger.getLogger(DBAConstants.LOGGER_NAME);
    private DBAParams dbaParams;
    /**
     * Used only for PostgreSQL-specific SQL: the CHAR/NCHAR max-size check constraint in
     * modifyColumnMisMatch and the database type name in forceActionWithUsing. All other SQL comes
     * from the RelationalAPI adapter's generator in getSQLQueryForAlterTableObject.
     */
    private ITOMPostgresSQLGenerator itompgSQLGenerator = null;

    protected DBAActionUtil(DBAParams dbaParams) {
        this.dbaParams = dbaParams;
        itompgSQLGenerator = new ITOMPostgresSQLGenerator();
    }

    /**
     * Action to Add missing table entry in TableDeatils and ColumnDetails
     *
     * @param tableDefinition
     * @param tableName
     * @return
     */
    protected boolean addMissingTableinTD(TableDefinition tableDefinition, String tableName, DBASubTask.SubTaskType subTaskType) {
        Connection conn = null;
        DataSet ds = null;
        try {
            // Dynamic tables are skipped: isActionSkipped is set and the method still returns
            // true, so the caller sees no failure and no block entry is made.
            if (!DBAUtil.isDynamicTable(tableName, dbaParams)) {
                logger.log(Level.FINE, "-------------------------------------------------------------");
                logger.log(Level.INFO, " [DB_ACTION] addMissingTableinTD() :: tableName :: " + tableName);
                DataObject dataObj = DataAccess.constructDataObject();
                String moduleName = "";
                // A definition without a table ID gets the largest TABLE_ID in TableDetails plus
                // one; for example, a maximum of 4210 gives 4211. If the query returns no row, the
                // ID stays null. The connection opened only for this lookup is closed in the
                // finally block.
                if (tableDefinition.getTableID() == null) {
                    SelectQueryImpl sq = new SelectQueryImpl(new Table("TableDetails"));
                    Column clmn = new Column("TableDetails", "TABLE_ID").maximum();
                    clmn.setColumnAlias("MAXID");
                    sq.addSelectColumn(clmn);
                    RelationalAPI relapi = RelationalAPI.getInstance();
                    conn = relapi.getConnection();
                    ds = relapi.executeQuery(sq, conn);
                    if (ds.next()) {
                        tableDefinition.setTableID(Long.parseLong(ds.getValue("MAXID").toString()) + 1);
                    }
                }
                // A definition without a module name gets a fixed default. The default is written
                // back into the definition, so MetaDataUtil and the generated rows carry the same
                // module name.
                if (tableDefinition.getModuleName() == null) {
                    moduleName = "OpManager";
                    tableDefinition.setModuleName("OpManager");
                } else {
                    moduleName = tableDefinition.getModuleName();
                }
                // The order matters: the definition is registered in MetaDataUtil first, then
                // turned into rows of dataObj, the table order is filled in, and only then are the
                // rows persisted. If any step throws, the catch removes the MetaDataUtil
                // registration, so in-memory metadata does not keep a table whose rows were not
                // stored.
                MetaDataUtil.addTableDefinition(moduleName, tableDefinition);
                SchemaBrowserUtil.addTableDefinitionInDO(moduleName, tableDefinition, dataObj);
                SchemaBrowserUtil.fillTableOrderInDO(dataObj);
                logger.log(Level.INFO, " [DB_ACTION] addMissingTableinTD() :: dataObj :: " + dataObj);
                DataAccess.add(dataObj);
                logger.log(Level.INFO, " [DB_ACTION] Successfully added missing TD for the table " + tableName);
            } else {
                logger.log(Level.INFO, "Table [{0}] is a dynamic table. Hence skipping from creating the table in TableDetails table.", tableName);
                dbaParams.isActionSkipped = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, " [DB_ACTION] addMissingTableinTD() ::: Error occurred :: ", ex);
            // The table name doubles as the blocked name, so the block entry lists the table
            // itself. The removal below runs even when the failure happened before registration,
            // and its own failure still ends in false.
            isBlock(tableName, subTaskType, tableName);
            try {
                MetaDataUtil.removeTableDefinition(tableName);
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.SEVERE, "DBAnalyzerAction.addMissingTableinTD() ::: Error occurred :: ", e);
                return false;
            }
        } finally {
            logger.log(Level.FINE, "-------------------------------------------------------------");
            try {
                // conn is non-null only when the TABLE_ID lookup ran. Both resources are closed
                // inside one try, so an exception while closing conn skips ds.close().
                if (conn != null) {
                    conn.close();
                }
                if (ds != null) {
                    ds.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Reached both after a successful add and after the dynamic-table skip. The error path
        // returns false from inside the catch.
        return true;
    }


    /**
     * Action to Add missing column in TD or DB
     *
     * @param tableName
     * @param columnSet
     * @param isDatabase
     * @return
     */
    protected boolean addMissingColumn(String tableName, Set<String> columnSet, boolean isDatabase, DBASubTask.SubTaskType subTaskType) {
        logger.log(Level.FINE, "------------------------------------------------------");
        logger.log(Level.INFO, "Tablename :: {0} isDB :: {1} columnSet :: {2}", new Object[]{tableName, isDatabase, columnSet});
        // action starts true and turns false only when a column fails, so an empty columnSet
        // returns true.
        boolean action = true;
        PreparedStatement stmt = null;
        TableDefinition td = null;
        // When isDatabase is set and the table comes from the schema config, the expected columns
        // are taken from tableDefinitionFromDBSchemaConf; every other case uses
        // tableDefinitionFromDD. This lookup and getUniqueKeys run outside any try, so a table
        // missing from the chosen map throws NullPointerException to the caller instead of being
        // blocked.
        if (isDatabase && DBAUtil.isOpmDBSchemaTable(tableName, dbaParams)) {
            td = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
        } else {
            td = dbaParams.tableDefinitionFromDD.get(tableName);
        }

        List<UniqueKeyDefinition> ukdList = td.getUniqueKeys();
        // Each column gets its own try, so one failing column is blocked and the rest are still
        // added. Names are trimmed before the definition lookup.
        for (String column : columnSet) {
            try {
                AlterTableQuery atq = new AlterTableQueryImpl(tableName);
                boolean isunique = false;
                column = column.trim();
                ColumnDefinition cd = td.getColumnDefinitionByName(column);

                // A column that belongs to unique keys is added once per such key, each addColumn
                // carrying that key's name; a column in no key is added plainly. When the table
                // has unique keys, an unknown column makes cd null, and getColumnName then throws,
                // which blocks that column.
                if (ukdList != null) {
                    for (UniqueKeyDefinition ukd : ukdList) {
                        if (ukd.getColumns().contains(cd.getColumnName())) {
                            atq.addColumn(cd, ukd.getName());
                            isunique = true;
                        }
                    }
                }
                if (!isunique) {
                    atq.addColumn(cd);
                }

                // SQL is generated on both paths, but on the TD path it is only logged. For a
                // schema-config-only table, this call registers the definition in MetaDataUtil for
                // the duration of the generation.
                String addColumnSQLQuery = getSQLQueryForAlterTableObject(atq);

                logger.log(Level.INFO, "AlterTableQuery object  ::: {0}", atq);
                logger.log(Level.INFO, "Alter table SQL Query ::: {0}", addColumnSQLQuery);

                // On the TD path the query is marked non-executable before DataAccess.alterTable.
                // The DB path instead runs the generated SQL on dbaParams.connection and does not
                // go through DataAccess.
                if (!isDatabase) {
                    atq.setIsExecutable(false);
                    DataAccess.alterTable(atq);
                } else {
                    stmt = dbaParams.connection.prepareStatement(addColumnSQLQuery);
                    stmt.execute();
                }
                logger.log(Level.INFO, "Missing column {0} added for table {1}", new Object[]{column, tableName});
                logger.log(Level.FINE, "------------------------------------------------------");
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Error while adding missing column :: ", ex);
                action = false;
                isBlock(tableName, subTaskType, column);
                logger.log(Level.FINE, "------------------------------------------------------");
            } finally {
                // stmt is reused across columns, and closing it in every iteration means at most
                // one statement from this loop is open at a time.
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while closing statement :: ", ex);
                }
            }
        }
        return action;
    }

    protected boolean modifyColumnMisMatch(String tableName, Set<String> columnSet, boolean isDatabase, DBASubTask.SubTaskType subTaskType) {
        logger.log(Level.FINE, "------------------------------------------------------");
        logger.log(Level.INFO, "Tablename :: {0} isDB :: {1} columnSet :: {2}", new Object[]{tableName, isDatabase, columnSet});
        // action starts true. A column skipped for the MaxLength reason handled in the catch does
        // not change it, and an empty columnSet returns true.
        boolean action = true;
        PreparedStatement stmt = null;
        TableDefinition td = null;
        // The definition is chosen by the same isDatabase and schema-config rule as in
        // addMissingColumn. A table missing from the chosen map leaves td null, and each column
        // then fails inside the try.
        if (isDatabase && DBAUtil.isOpmDBSchemaTable(tableName, dbaParams)) {
            td = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
        } else {
            td = dbaParams.tableDefinitionFromDD.get(tableName);
        }

        for (String column : columnSet) {
            try {
                ColumnDefinition columnDefinition = td.getColumnDefinitionByName(column);
                // This is a special path for a DB data type mismatch on a table accepted by either
                // schema check in DBAUtil. The expected type comes from
                // dbaParams.dbSchemaTablevsColumnType instead of a ColumnDefinition, and the ALTER
                // statement is written by hand. All other cases use the AlterTableQuery branch
                // below.
                if (isDatabase && subTaskType.equals(DBASubTask.SubTaskType.COLUMN_DATA_TYPE_MISMATCH_IN_DB) && (DBAUtil.isOpmDBSchemaTable(tableName, dbaParams) || DBAUtil.isFWADBSchemaTable(tableName, dbaParams))) {

                    logger.log(Level.INFO, "Going to alter data type mismatch for table in DatabaseSchema.conf");

                    String expectedType = dbaParams.dbSchemaTablevsColumnType.get(tableName).get(column);
                    // On PostgreSQL the word "type" is inserted, and VARCHAR gets the definition's
                    // length. For example, expected type VARCHAR with max length 100 on table T,
                    // column C gives ALTER TABLE T ALTER COLUMN C type VARCHAR (100);. Elsewhere
                    // the type follows the column name directly, e.g. ALTER TABLE T ALTER COLUMN C
                    // INT;.
                    String alterQuery = "ALTER TABLE " + tableName + " ALTER COLUMN " + column + (dbaParams.isPgSQLDB ? " type " : " ") + expectedType + (expectedType.equalsIgnoreCase("VARCHAR") ? " (" + columnDefinition.getMaxLength() + ");" : ";");
                    logger.log(Level.INFO, "Alter table SQL query for column {0} :: {1}", new Object[]{column, alterQuery});
                    stmt = dbaParams.connection.prepareStatement(alterQuery);
                    stmt.execute();
                    stmt.close();

                    // The previous database type is looked up with lowercased table and column
                    // names on PostgreSQL and with the names as given elsewhere. When that type
                    // was USER-DEFINED and a check constraint is recorded for the column, the
                    // constraint is dropped with IF EXISTS, and only after the type change has
                    // run.
                    String prevTypeinDB = dbaParams.dbSchemaTableInDBvsColumnType.get(dbaParams.isPgSQLDB ? tableName.toLowerCase() : tableName).get(dbaParams.isPgSQLDB ? column.toLowerCase() : column);
                    if ("USER-DEFINED".equalsIgnoreCase(prevTypeinDB) && dbaParams.checkConstraintMap.containsKey(tableName.toLowerCase()) && dbaParams.checkConstraintMap.get(tableName.toLowerCase()).containsKey(column.toLowerCase())) {
                        String constraintName = dbaParams.checkConstraintMap.get(tableName.toLowerCase()).getProperty(column.toLowerCase());
                        String dropCheckConstraintQuery = "ALTER TABLE " + tableName + " DROP CONSTRAINT IF EXISTS " + constraintName + ";";
                        stmt = dbaParams.connection.prepareStatement(dropCheckConstraintQuery);
                        logger.log(Level.INFO, " [DB_ACTION] Alter Query to drop check constraint for column " + column + " :: " + dropCheckConstraintQuery);
                        stmt.execute();
                        logger.log(Level.INFO, " [DB_ACTION] check constraint for {0}.{1} dropped", new Object[]{tableName, column});
                    }
                } else {

                    // This is the general path: the column is modified through AlterTableQuery,
                    // and any default-value constraint name found by getDefValConstraintName is
                    // attached to every alter operation. That lookup returns null on PostgreSQL,
                    // so there the operations are left as they are.
                    column = column.trim();
                    AlterTableQuery atq = new AlterTableQueryImpl(tableName);

                    atq.modifyColumn(column, columnDefinition);
                    for (AlterOperation alterOperation : atq.getAlterOperations()) {
                        logger.log(Level.INFO, "alterOperation :: {0}", alterOperation);
                        String defaultConstraintName = getDefValConstraintName(tableName, column);
                        if (defaultConstraintName != null) {
                            alterOperation.setDefaultValueConstraintName(defaultConstraintName);
                        }
                    }

                    String sqlForAlterTable = getSQLQueryForAlterTableObject(atq);

                    logger.log(Level.INFO, "AlterTableQuery object for column {0} :: {1}", new Object[]{column, atq});
                    logger.log(Level.INFO, "Alter table SQL query for column {0} :: {1}", new Object[]{column, sqlForAlterTable});
                    if (!isDatabase) {
                        atq.setIsExecutable(false);
                        DataAccess.alterTable(atq);
                    } else {
                        // The generator may return several statements joined by ";". They are
                        // executed one by one because a single prepareStatement would get all of
                        // them at once. Each statement is closed once it has run.
                        String[] sqlsForAlterTable = sqlForAlterTable.split(";");
                        for (String sqlsForAlterTableString : sqlsForAlterTable) {
                            logger.log(Level.INFO, "Going to execute SQL Query :: {0}", sqlsForAlterTableString);
                            stmt = dbaParams.connection.prepareStatement(sqlsForAlterTableString);
                            stmt.execute();
                            stmt.close();
                        }
                    }

                    // After a PostgreSQL DB change, length limits enforced by check constraints
                    // are brought in line. A recorded check constraint is dropped and re-added
                    // with the new limit in one statement. For example, constraint C_CHK on column
                    // NAME with max length 50 gives ALTER TABLE T DROP CONSTRAINT C_CHK, ADD
                    // CONSTRAINT C_CHK CHECK(length(name::text)<=50);.
                    if (dbaParams.isPgSQLDB && isDatabase) {
                        if (dbaParams.checkConstraintMap.containsKey(tableName.toLowerCase()) && dbaParams.checkConstraintMap.get(tableName.toLowerCase()).containsKey(column.toLowerCase())) {
                            String constraintName = dbaParams.checkConstraintMap.get(tableName.toLowerCase()).getProperty(column.toLowerCase());
                            String modifyLengthQuery = "ALTER TABLE " + tableName + " DROP CONSTRAINT " + constraintName + ", ADD CONSTRAINT " + constraintName + " CHECK(length(" + column.toLowerCase() + "::text)<=" + columnDefinition.getMaxLength() + ");";
                            stmt = dbaParams.connection.prepareStatement(modifyLengthQuery);
                            logger.log(Level.INFO, " [DB_ACTION] Alter Query Mismatch for check constraint column " + column + " :: " + stmt);
                            stmt.execute();
                            stmt.close();
                        } else if (columnDefinition.getDataType().equals("CHAR") || columnDefinition.getDataType().equals("NCHAR")) {
                            String maxSizeConstraint = "ALTER TABLE " + tableName + " ADD " + itompgSQLGenerator.getSQLForMaxSizeCheckConstraint(tableName, column, columnDefinition.getMaxLength());
                            stmt = dbaParams.connection.prepareStatement(maxSizeConstraint);
                            logger.log(Level.INFO, " [DB_ACTION] Missing Check Constraint :: Alter Query to add check constraint column {0} :: {1}", new Object[]{column, stmt});
                            stmt.execute();
                        } else {
                            logger.log(Level.INFO, "Check constraint not required as the datatype is {0}", columnDefinition.getDataType());
                        }
                    }
                }
                logger.log(Level.INFO, "Mismatch has been altered for {0}.{1}", new Object[]{tableName, column});
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while modifying column mismatch :: ", ex);
                // An exception whose message starts with "MaxLength of the column" is treated as a
                // deliberate skip. It is logged, no block is recorded, and action keeps its value.
                if (ex.getMessage() != null && ex.getMessage().startsWith("MaxLength of the column")) {
                    logger.log(Level.INFO, "Trying to reduce the length of the column while having data in it is not recommended.. Hence skipping the action.");
                } else {
                    // On PostgreSQL, a DB data type mismatch is retried with an ALTER ... USING
                    // cast, and the column is blocked only if that retry also fails. Other
                    // subtasks, and other databases, block the column straight away.
                    if (dbaParams.isPgSQLDB && subTaskType.equals(DBASubTask.SubTaskType.COLUMN_DATA_TYPE_MISMATCH_IN_DB)) {
                        if (!forceActionWithUsing(tableName, column)) {
                            isBlock(tableName, subTaskType, column);
                            action = false;
                        }
                    } else {
                        isBlock(tableName, subTaskType, column);
                        action = false;
                    }
                }
            } finally {
                // The branches above already close their statements. Closing an already closed
                // JDBC statement has no effect, so this covers the paths that threw before
                // reaching their own close.
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }
        logger.log(Level.FINE, "------------------------------------------------------");
        return action;
    }

    private String getSQLQueryForAlterTableObject(AlterTableQuery atq) throws QueryConstructionException {
        String query = null;
        String tableName = atq.getTableName();
        List<String> addedMasterTables = new ArrayList<>();
        // A table known only from the schema config, present in tableDefinitionFromDBSchemaConf
        // but not in tableDefinitionFromDD, is registered in MetaDataUtil while its SQL is
        // generated. The master tables of its foreign keys that MetaDataUtil lacks are registered
        // too and remembered in addedMasterTables. Errors in this step are only logged, and SQL
        // generation still goes ahead.
        if (DBAUtil.isOpmDBSchemaTable(tableName, dbaParams) && dbaParams.tableDefinitionFromDBSchemaConf.containsKey(tableName) && !dbaParams.tableDefinitionFromDD.containsKey(tableName)) {
            try {
                TableDefinition tableDefinition = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
                atq.setTableDefinition(tableDefinition);
                String moduleName = "OpManager";

                List<ForeignKeyDefinition> fkDefs = tableDefinition.getForeignKeyList();
                logger.log(Level.INFO, "fkDefs :: {0}", fkDefs);
                for (ForeignKeyDefinition fkDef : fkDefs) {
                    if (MetaDataUtil.getTableDefinitionByName(fkDef.getMasterTableName()) == null) {
                        logger.log(Level.SEVERE, "fkDef.getMasterTableName() to be loaded in MetaDataUtil :: {0}", fkDef.getMasterTableName());
                        MetaDataUtil.addTableDefinition(moduleName, dbaParams.tableDefinitionFromDBSchemaConf.get(fkDef.getMasterTableName()));
                        addedMasterTables.add(fkDef.getMasterTableName());
                    }
                }

                MetaDataUtil.addTableDefinition(moduleName, tableDefinition);
                logger.log(Level.INFO, "Table Definition set for schema table {0} using tableDefinitionFromDBSchemaConf {1}", new Object[]{tableName, tableDefinition});
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to set table definition :: ", e);
            }
        }
        // The SQL dialect follows the RelationalAPI adapter's generator, not dbaParams.isPgSQLDB.
        // If generation throws QueryConstructionException, the method exits before the removal
        // below runs.
        query = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
        if (DBAUtil.isOpmDBSchemaTable(tableName, dbaParams) && dbaParams.tableDefinitionFromDBSchemaConf.containsKey(tableName) && !dbaParams.tableDefinitionFromDD.containsKey(tableName)) {
            try {
                // The same condition is evaluated again. In this branch the table's own
                // registration is removed whether or not it existed before the call.
                MetaDataUtil.removeTableDefinition(tableName);
                logger.log(Level.INFO, "Table Definition set for {0} is removed from MetaDataUtil", tableName);
                List<ForeignKeyDefinition> fkDefs = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName).getForeignKeyList();
                logger.log(Level.INFO, "fkDefs :: {0}", fkDefs);
                // Only the master tables added above are removed. A master table that was
                // already loaded before this call stays loaded.
                for (ForeignKeyDefinition fkDef : fkDefs) {
                    if (addedMasterTables.contains(fkDef.getMasterTableName())) {
                        logger.log(Level.INFO, "fkDef.getMasterTableName() to be removed in MetaDataUtil :: {0}", fkDef.getMasterTableName());
                        MetaDataUtil.removeTableDefinition(fkDef.getMasterTableName());
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while removing table definition :: ", e);
            }
        }
        return query;
    }

    /**
     * Action to Add missing PK in DB
     *
     * @param tableName
     * @return
     */
    protected boolean addMissingPKinDB(String tableName, DBASubTask.SubTaskType subTaskType) {
        logger.log(Level.FINE, "------------------------------------------------------");
        logger.log(Level.INFO, " [DB_ACTION] addMissingPKinDB() :: " + tableName);
        PreparedStatement stmt = null;
        // action starts false and becomes true only after the ALTER statement has run.
        boolean action = false;
        String pkName = "";
        try {
            TableDefinition td = null;
            // There is no isDatabase flag here: schema-config tables always take the schema-config
            // definition, and all others take the DD definition.
            if (DBAUtil.isOpmDBSchemaTable(tableName, dbaParams)) {
                td = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
            } else {
                td = dbaParams.tableDefinitionFromDD.get(tableName);
            }

            // A table without a primary key definition makes pkDef null. The resulting exception
            // is blocked with pkName still empty, and the String overload of isBlock then records
            // no name.
            PrimaryKeyDefinition pkDef = td.getPrimaryKey();
            pkName = pkDef.getName();
            // The query carries the constraint name and column list of the expected primary key
            // and is executed directly on dbaParams.connection.
            AlterTableQuery atq = new AlterTableQueryImpl(tableName, 9);
            atq.setConstraintName(pkDef.getName());
            atq.setPKColumns(pkDef.getColumnList());
            String addPKConstraintQuery = getSQLQueryForAlterTableObject(atq);
            stmt = dbaParams.connection.prepareStatement(addPKConstraintQuery);
            logger.log(Level.FINE, " [DB_ACTION] addMissingPKinDB() - pkconstraintquery for table " + tableName + " ::: " + addPKConstraintQuery);
            stmt.execute();
            logger.log(Level.INFO, " [DB_ACTION] addMissingPKinDB() primary key added in db for :: " + tableName);
            action = true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " [DB_ACTION] addMissingPKinDB() ::: Error occurred :: ", ex);
            ex.printStackTrace();
            isBlock(tableName, subTaskType, pkName);
            action = false;
        } finally {
            logger.log(Level.FINE, "------------------------------------------------------");
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return action;
    }

    /**
     * Action to Add missing PK in TD
     *
     * @param tableDefinitionFromDD
     * @param tableName
     * @return
     */
    protected boolean addMissingPKinTD(Map<String, TableDefinition> tableDefinitionFromDD, String tableName, DBASubTask.SubTaskType subTaskType) {
        logger.log(Level.FINE, "------------------------------------------------------");
        logger.log(Level.INFO, " [DB_ACTION] addMissingPKinTD() :: " + tableName);
        boolean action = false;
        String pkName = "";
        try {
            // Unlike the DB variant, the definition comes from the map passed in rather than from
            // dbaParams, and schema-config tables get no special handling.
            TableDefinition tableDefinition = tableDefinitionFromDD.get(tableName);
            PrimaryKeyDefinition pkDef = tableDefinition.getPrimaryKey();
            AlterTableQuery atq = new AlterTableQueryImpl(tableName, 9);
            pkName = pkDef.getName();

            atq.setConstraintName(pkDef.getName());
            atq.setPKColumns(pkDef.getColumnList());
            atq.setIsExecutable(false);
            logger.log(Level.FINE, " [DB_ACTION] addMissingPKinTD() - AlterTableQuery object for table ::: " + atq);
            // The SQL is generated only for this log line. DataAccess.alterTable below receives
            // the non-executable query object itself.
            logger.log(Level.FINE, " [DB_ACTION] addMissingPKinTD() - AlterTable Query ::: " + getSQLQueryForAlterTableObject(atq));
            DataAccess.alterTable(atq);
            logger.log(Level.INFO, " [DB_ACTION] addMissingPKinTD() :: completed successfully for table : " + tableName);
            action = true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " [DB_ACTION] addMissingPKinTD() ::: Error occurred :: ", ex);
            ex.printStackTrace();
            isBlock(tableName, subTaskType, pkName);
            action = false;
        }
        return action;
    }

    /**
     * Action to Rename PK MisMatch issue in DB
     *
     * @param tableName
     * @param pkName
     * @param subTaskType
     * @return
     */
    protected boolean renamePKMisMatchinDB(String tableName, String pkName, DBASubTask.SubTaskType subTaskType) {
        logger.log(Level.FINE, "------------------------------------------------------");
        logger.log(Level.INFO, " [DB_ACTION] renamePKMisMatchinDB() :: " + tableName);
        PreparedStatement stmt = null;
        boolean action = false;
        try {
            TableDefinition td = null;
            // pkName is handed to modifyPrimaryKey as the existing key name, alongside the
            // expected definition. The generated SQL runs directly on dbaParams.connection, and
            // pkName is also the name blocked on failure.
            if (DBAUtil.isOpmDBSchemaTable(tableName, dbaParams)) {
                td = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
            } else {
                td = dbaParams.tableDefinitionFromDD.get(tableName);
            }
            PrimaryKeyDefinition pkDefinition = td.getPrimaryKey();
            AlterTableQuery atq = new AlterTableQueryImpl(tableName);
            atq.modifyPrimaryKey(pkName, pkDefinition);
            String renamePKQuery = getSQLQueryForAlterTableObject(atq);
            stmt = dbaParams.connection.prepareStatement(renamePKQuery);
            logger.log(Level.FINE, " [DB_ACTION] renamePKMisMatchinDB() - query to rename PK Name MisMatch ::: " + stmt + "query ::: " + renamePKQuery);
            stmt.execute();
            logger.log(Level.INFO, " [DB_ACTION] renamePKMisMatchinDB() primary key mismatch in db corrected for :: " + tableName);
            action = true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " [DB_ACTION] renamePKMisMatchinDB() ::: Error occurred :: ", ex);
            ex.printStackTrace();
            isBlock(tableName, subTaskType, pkName);
            action = false;
        } finally {
            logger.log(Level.FINE, "------------------------------------------------------");
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return action;
    }

    /**
     * Action to Rename PK MisMatch issue in TD
     *
     * @param tableDefinitionFromDD
     * @param tableName
     * @param pkName
     * @return
     */
    protected boolean renamePKMisMatchinTD(Map<String, TableDefinition> tableDefinitionFromDD, String tableName, String pkName, DBASubTask.SubTaskType subTaskType) {
        logger.log(Level.FINE, "------------------------------------------------------");
        logger.log(Level.INFO, " [DB_ACTION] renamePKMisMatchinTD() :: " + tableName);
        boolean action = false;
        try {
            // Only metadata changes here: the ConstraintDefinition rows selected by the old pkName
            // get the DD primary key name, and nothing runs on dbaParams.connection. A table
            // missing from the passed map throws, and the table is blocked under pkName.
            String newPKName = tableDefinitionFromDD.get(tableName).getPrimaryKey().getName();
            UpdateQuery updQuery = new UpdateQueryImpl("ConstraintDefinition");
            Criteria crit = new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"), pkName, 0);
            updQuery.setCriteria(crit);
            updQuery.setUpdateColumn("CONSTRAINT_NAME", newPKName);
            logger.log(Level.FINE, " [DB_ACTION] renamePKMisMatchinTD() - query for renaming pk mistmach in td ::: " + updQuery);
            DataAccess.update(updQuery);
            logger.log(Level.INFO, " [DB_ACTION] renamePKMisMatchinTD() primary key mismatch in db updated for :: " + tableName);
            action = true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " [DB_ACTION] renamePKMisMatchinTD() ::: Error occurred :: ", ex);
            ex.printStackTrace();
            isBlock(tableName, subTaskType, pkName);
            action = false;
        }
        return action;
    }

    /**
     * Action to Column Mismatch issue in PK
     *
     * @param tableName
     * @param pkName
     * @param isDatabase
     * @return
     */
    protected boolean alterPKColumnMisMatchinDBTD(String tableName, String pkName, boolean isDatabase, DBASubTask.SubTaskType subTaskType) {
        logger.log(Level.FINE, "------------------------------------------------------");
        logger.log(Level.INFO, " [DB_ACTION] alterPKColumnMisMatchinDBTD() :: " + tableName);
        boolean action = false;
        PreparedStatement stmt = null;
        try {
            TableDefinition td = null;
            if (isDatabase && DBAUtil.isOpmDBSchemaTable(tableName, dbaParams)) {
                td = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
            } else {
                td = dbaParams.tableDefinitionFromDD.get(tableName);
            }
            PrimaryKeyDefinition pkDefinition = td.getPrimaryKey();
            AlterTableQuery atq = new AlterTableQueryImpl(tableName);
            atq.modifyPrimaryKey(pkName, pkDefinition);
            logger.log(Level.FINE, " [DB_ACTION] alterPKColumnMisMatchinDBTD() - AlterTableQuery object used ::: {0}", atq);
            String alterPKQuery = getSQLQueryForAlterTableObject(atq);
            logger.log(Level.FINE, " [DB_ACTION] alterPKColumnMisMatchinDBTD() - AlterTable Query used ::: {0}", alterPKQuery);
            // The TD path applies the change as metadata through a non-executable query. The DB
            // path runs the generated SQL, after the name adjustment below.
            if (!isDatabase) {
                atq.setIsExecutable(false);
                DataAccess.alterTable(atq);
            } else {
                // For a schema-config-only table, the expected key name from td is swapped for the
                // primary key name read from tableDefinitionFromDB. replaceAll treats the expected
                // name as a regular expression and replaces every occurrence in the statement; for
                // example, T_PK becomes t_pk throughout.
                if (dbaParams.tableDefinitionFromDBSchemaConf.containsKey(tableName) && !dbaParams.tableDefinitionFromDD.containsKey(tableName)) {
                    String expectedConstraintName = td.getPrimaryKey().getName();
                    String baseConstraintName = dbaParams.tableDefinitionFromDB.get(tableName).getPrimaryKey().getName();
                    logger.log(Level.FINE, " [DB_ACTION] expectedConstraintName ::: {0} baseConstraintName ::: {1}", new Object[]{expectedConstraintName, baseConstraintName});
                    alterPKQuery = alterPKQuery.replaceAll(expectedConstraintName, baseConstraintName);
                    logger.log(Level.FINE, " [DB_ACTION] AlterTable Query to be used after replacing constraint name ::: {0}", alterPKQuery);
                }
                stmt = dbaParams.connection.prepareStatement(alterPKQuery);
                stmt.execute();
            }
            logger.log(Level.INFO, " [DB_ACTION] alterPKColumnMisMatchinDBTD() ::: Primary Key Column mismatch has been corrected for " + tableName);
            action = true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "DBAnalyzerAction.alterPKColumnMisMatchinDBTD() ::: Error occurred :: ", ex);
            ex.printStackTrace();
            isBlock(tableName, subTaskType, pkName);
            action = false;
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing PreparedStatement ", ex);
            }
        }
        logger.log(Level.FINE, "------------------------------------------------------");

        return action;
    }

    /**
     * Action to Add missing FK in DB or TD
     *
     * @param tableName
     * @param fkNames
     * @param isDatabase
     * @return
     */
    protected boolean addMissingFKinDBTD(String tableName, String[] fkNames, boolean isDatabase, DBASubTask.SubTaskType subTaskType) {
        logger.log(Level.FINE, "------------------------------------------------------");
        logger.log(Level.INFO, " [DB_ACTION] addMissingFKinDBTD() :: " + tableName + "  isDB :: " + isDatabase);
        PreparedStatement stmt = null;
        // action turns true once any requested name has been added and turns false only on an
        // exception. If no name matches a definition, the method returns false without blocking.
        boolean action = false;
        try {
            TableDefinition tableDefinition = null;
            if (isDatabase && DBAUtil.isOpmDBSchemaTable(tableName, dbaParams)) {
                tableDefinition = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
            } else {
                tableDefinition = dbaParams.tableDefinitionFromDD.get(tableName);
            }

            // Each requested name is trimmed and matched case-insensitively against the
            // definition's foreign keys. A name with no match is skipped silently. A single
            // exception leaves the loop, so later names are not attempted, and all requested names
            // are blocked together.
            for (String fkName : fkNames) {
                ForeignKeyDefinition fkDefUsed = null;
                fkName = fkName.trim();
                List<ForeignKeyDefinition> fkDefList = tableDefinition.getForeignKeyList();
                for (ForeignKeyDefinition fkDef : fkDefList) {
                    if (fkName.equalsIgnoreCase(fkDef.getName())) {
                        fkDefUsed = fkDef;
                        break;
                    }
                }

                if (fkDefUsed != null) {
                    if (isDatabase) {
                        // The DB statement is assembled by hand. For example, FK CHILD_FK1 on
                        // columns A,B referencing P(X,Y) gives ALTER TABLE CHILD ADD CONSTRAINT
                        // CHILD_FK1 FOREIGN KEY (A,B) REFERENCES P (X,Y ) . Each deleteCharAt
                        // removes the comma left after the last column.
                        StringBuilder fkConstraintQuery = new StringBuilder("ALTER TABLE " + tableName + " ADD CONSTRAINT " + fkDefUsed.getName() + " FOREIGN KEY (");
                        for (String localColumn : fkDefUsed.getFkColumns()) {
                            fkConstraintQuery.append(localColumn + ",");
                        }
                        fkConstraintQuery.deleteCharAt(fkConstraintQuery.length() - 1);
                        fkConstraintQuery.append(") REFERENCES ").append(fkDefUsed.getMasterTableName()).append(" (");
                        for (String refColumn : fkDefUsed.getFkRefColumns()) {
                            fkConstraintQuery.append(refColumn + ",");
                        }
                        fkConstraintQuery.deleteCharAt(fkConstraintQuery.length() - 1);
                        fkConstraintQuery.append(" ) ");

                        // Only on PostgreSQL is the definition's constraint text appended, with
                        // its hyphens turned into spaces.
                        if (dbaParams.isPgSQLDB) {
                            fkConstraintQuery.append(fkDefUsed.getConstraintsAsString().replaceAll("-", " "));
                        }
                        stmt = dbaParams.connection.prepareStatement(fkConstraintQuery.toString());
                        logger.log(Level.FINE, " [DB_ACTION] addMissingFKinDB - Query to add FK in DB for Table " + tableName + " ::: " + fkConstraintQuery.toString());
                        stmt.execute();

                        logger.log(Level.INFO, " [DB_ACTION] addMissingFKinDB foreign key added in db for :: " + tableName);
                        action = true;
                    } else {
                        // On the TD path, any ConstraintDefinition row already holding this FK
                        // name is deleted first, so the add does not meet a leftover row. The
                        // result of that check is not used.
                        checkAndDeleteConstraintDefinition(fkDefUsed.getName());
                        AlterTableQuery atq = new AlterTableQueryImpl(tableName);
                        atq.addForeignKey(fkDefUsed);
                        atq.setIsExecutable(false);
                        logger.log(Level.FINE, " [DB_ACTION] addMissingFKinTD() - AlterTableQuery for adding foreign key in table " + tableName + " ::: " + atq);
                        logger.log(Level.FINE, " [DB_ACTION] addMissingFKinTD() - AlterTable Query for adding foreign key in table " + tableName + " ::: " + getSQLQueryForAlterTableObject(atq));
                        DataAccess.alterTable(atq);
                        logger.log(Level.INFO, " [DB_ACTION] addMissingFKinTD() foreign key added in td for :: " + tableName);
                        action = true;
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " [DB_ACTION] addMissingFKinDBTD() ::: Error occurred :: ", e);
            e.printStackTrace();
            isBlock(tableName, subTaskType, Arrays.asList(fkNames));
            action = false;
        } finally {
            logger.log(Level.FINE, "------------------------------------------------------");
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return action;
    }

    /**
     * Action to Remove Excess FK or UK in TD
     *
     * @param tableName
     * @param excesskeys
     * @param subTaskType
     * @return
     */
    protected boolean removeExcessFKUKinTD(String tableName, String[] excesskeys, boolean isFK, DBASubTask.SubTaskType subTaskType) {
        logger.log(Level.FINE, "------------------------------------------------------");
        logger.log(Level.INFO, " [DB_ACTION] removeExcessFKinTD() :: " + tableName + "isFK :: " + isFK);
        boolean action = false;
        try {
            // The names are trimmed into a new array and removed from ConstraintDefinition by one
            // delete that covers them all. Only metadata changes. On failure, the whole list is
            // blocked under the untrimmed names.
            String[] trimmedExcessKeys = trimArray(excesskeys);
            DeleteQuery delQuery = new DeleteQueryImpl("ConstraintDefinition");
            delQuery.setCriteria(new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"), trimmedExcessKeys, 8));
            logger.log(Level.FINE, " [DB_ACTION] removeExcessFKinTD() - DeleteQuery ::: " + delQuery);
            DataAccess.delete(delQuery);
            logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.removeExcessFKinTD() - " + Arrays.toString(trimmedExcessKeys) + " has been removed from ConstraintDefinition...");
            action = true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " [DB_ACTION] removeExcessFKUKinTD() ::: Error occurred :: ", ex);
            ex.printStackTrace();
            isBlock(tableName, subTaskType, Arrays.asList(excesskeys));
            action = false;
        }
        logger.log(Level.FINE, "------------------------------------------------------");
        return action;
    }

    /**
     * Action to Remove FKUK in DB
     *
     * @param tableName
     * @param excesskeys
     * @param subTaskType
     * @param isFK        : **Used only for logging purpose**
     * @return
     */
    protected boolean removeExcessFKUKinDB(String tableName, String[] excesskeys, boolean isFK, DBASubTask.SubTaskType subTaskType) {
        logger.log(Level.FINE, "------------------------------------------------------");
        logger.log(Level.INFO, " [DB_ACTION] removeExcessFKUKinDB() :: " + tableName + "isFK :: " + isFK);
        PreparedStatement stmt = null;
        boolean action = false;
        try {
            // One DROP CONSTRAINT statement runs per trimmed name. The first failure leaves the
            // loop, so later names are not dropped, and the whole untrimmed list is blocked.
            for (String excessKey : excesskeys) {
                excessKey = excessKey.trim();
                // The names are concatenated into the SQL because identifiers cannot be bound as
                // JDBC parameters.
                String alterTableQuery = "ALTER TABLE " + tableName + " DROP CONSTRAINT " + excessKey;
                stmt = dbaParams.connection.prepareStatement(alterTableQuery);
                logger.log(Level.FINE, " [DB_ACTION] removeExcessFKUKinDB() - Query to remove excess FKUK in " + tableName + " ::: " + alterTableQuery);
                stmt.execute();
                logger.log(Level.INFO, " [DB_ACTION] removeExcessFKUKinDB() - " + excessKey + " has been removed...");
                action = true;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " [DB_ACTION] removeExcessFKUKinDB() ::: Error occurred :: ", ex);
            ex.printStackTrace();
            isBlock(tableName, subTaskType, Arrays.asList(excesskeys));
            action = false;
        } finally {
            logger.log(Level.FINE, "------------------------------------------------------");
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return action;
    }

    /**
     * Action to doing corrective for UK Exist in TD but missing in DB
     *
     * @param uniqueKeyDefinition
     * @param tableName
     * @return
     */
    protected boolean alterDropAddUKConstraintInDB(UniqueKeyDefinition uniqueKeyDefinition, String tableName, DBASubTask.SubTaskType subTaskType) {
        PreparedStatement stmt = null;
        logger.log(Level.FINE, "------------------------------------------------------");
        boolean action = false;
        try {
            logger.log(Level.INFO, " [DB_ACTION] alterDropAddUKConstraintInDB() :: " + tableName + " UK :: " + uniqueKeyDefinition);
            // The existing key is dropped first, so the add below does not collide with it. On the
            // non-PostgreSQL path, checkAndDropConstraintInDB chooses between dropping a unique
            // constraint and dropping a unique index. Both drop results are ignored, so a key that
            // does not yet exist does not stop the add.
            if (!dbaParams.isPgSQLDB) {
                checkAndDropConstraintInDB(uniqueKeyDefinition.getName(), tableName);
            } else {
                dropUKConstraintIfExistsInDB(uniqueKeyDefinition.getName(), tableName);
            }
            // If ConstraintDefinition already holds a row with this key name, the key is removed
            // from metadata through a non-executable query, so the add below starts without a
            // metadata entry.
            SelectQueryImpl sq = new SelectQueryImpl(new Table("ConstraintDefinition"));
            sq.addSelectColumn(new Column("ConstraintDefinition", "CONSTRAINT_ID"));
            Criteria constDefExistCriteria = new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"), uniqueKeyDefinition.getName(), 0);
            sq.setCriteria(constDefExistCriteria);
            logger.log(Level.FINE, " [DB_ACTION] alterDropAddUKConstraintInDB() - SelectQuery ::: " + RelationalAPI.getInstance().getSelectSQL(sq));
            DataObject dObj = DataAccess.get(sq);
            logger.log(Level.FINE, " [DB_ACTION] alterDropAddUKConstraintInDB() - dObj ::: " + dObj);
            if (!dObj.isEmpty()) {
                AlterTableQuery atqDel = new AlterTableQueryImpl(tableName);
                atqDel.removeUniqueKey(uniqueKeyDefinition.getName());
                atqDel.setIsExecutable(false);
                logger.log(Level.INFO, " [DB_ACTION] alterDropAddUKConstraintInDB() - atqDel :: " + atqDel);
                DataAccess.alterTable(atqDel);
            }
            // Unlike the TD paths, the add query is left executable when it is handed to
            // DataAccess.alterTable. The SQL string generated here is used only for logging.
            AlterTableQuery atq = new AlterTableQueryImpl(tableName);
            atq.addUniqueKey(uniqueKeyDefinition);
            String query = getSQLQueryForAlterTableObject(atq);
            logger.log(Level.FINE, " [DB_ACTION] alterDropAddUKConstraintInDB() - query to add missing UK in DB for table " + tableName + " ::: " + query);
            logger.log(Level.INFO, " [DB_ACTION] alterDropAddUKConstraintInDB() atq :: " + atq);
            DataAccess.alterTable(atq);
            logger.log(Level.INFO, " [DB_ACTION] alterDropAddUKConstraintInDB() unique key [" + uniqueKeyDefinition.getName() + "] cols :: " + uniqueKeyDefinition.getColumns() + " added in db for :: " + tableName);
            action = true;
            // The key is marked as altered with false here and with true in
            // alterDropAddUKConstraintInTD. handleExcessUK passes its isTD flag with the key name
            // to DBAUtil.isUkAlteredAlready and skips the keys found there.
            DBAUtil.setAlteredUkConstraint(uniqueKeyDefinition.getName(), false, dbaParams);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, " [DB_ACTION] alterDropAddUKConstraintInDB() ::: Error occurred :: ", ex);
            isBlock(tableName, subTaskType, uniqueKeyDefinition.getName());
            action = false;
        } finally {
            logger.log(Level.FINE, "------------------------------------------------------");
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return action;
    }

    private boolean isNullableUniqueKey(TableDefinition tdInDD, UniqueKeyDefinition ukd) {
        // Returns true only for a single-column key whose column exists in tdInDD and is nullable.
        // For example, UK (EMAIL) with EMAIL nullable gives true, while a multi-column key such as
        // UK (A,B), or an unknown column, gives false.
        if (ukd.getColumns().size() == 1) {
            ColumnDefinition cd = tdInDD.getColumnDefinitionByName(ukd.getColumns().get(0));
            if (cd != null && cd.isNullable()) {
                logger.log(Level.INFO, " [DB_ACTION] isNullableUniqueKey() [" + tdInDD.getTableName() + "] DD unique key [" + ukd.getName() + "] cols :: " + ukd.getColumns() + " is nullable true");
                return true;
            }
        }
        logger.log(Level.INFO, " [DB_ACTION] isNullableUniqueKey() [" + tdInDD.getTableName() + "] DD unique key [" + ukd.getName() + "] cols :: " + ukd.getColumns() + " is nullable false");
        return false;
    }

    /**
     * Action to doing corrective for UK Exists in DB but missing in TD
     *
     * @param tableName
     * @param excessNamedUkinTD
     * @return
     */
    protected boolean alterDropUKConstraintInTD(String tableName, String excessNamedUkinTD, DBASubTask.SubTaskType subTaskType) {
        logger.log(Level.FINE, "------------------------------------------------------");
        boolean action = false;
        try {
            logger.log(Level.INFO, " [DB_ACTION] alterDropUKConstraintInTD() :: " + tableName + " excessNamedUkinTD :: " + excessNamedUkinTD);
            // Removes the named key from metadata only. The query is non-executable, so the
            // database constraint is not touched, and the generated SQL is built only for the log.
            AlterTableQuery atq = new AlterTableQueryImpl(tableName);
            atq.removeUniqueKey(excessNamedUkinTD);
            atq.setIsExecutable(false);
            logger.log(Level.FINE, " [DB_ACTION] alterDropUKConstraintInTD() - AlterTableQuery object for table " + tableName + " ::: " + atq);
            logger.log(Level.FINE, " [DB_ACTION] alterDropUKConstraintInTD() - AlterTable Query for table " + tableName + " ::: " + getSQLQueryForAlterTableObject(atq));
            DataAccess.alterTable(atq);
            logger.log(Level.INFO, " [DB_ACTION] alterDropUKConstraintInTD() unique key [" + excessNamedUkinTD + "] has been removed from TD td for :: " + tableName);
            action = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, " [DB_ACTION] alterDropAddUKConstraintInTD() ::: Error occurred :: ", ex);
            isBlock(tableName, subTaskType, excessNamedUkinTD);
            action = false;
        }
        return action;
    }

    /**
     * Action to doing corrective for UK Exists in DB but missing in TD
     *
     * @param uniqueKeyDefinition
     * @param tableName
     * @return
     */
    protected boolean alterDropAddUKConstraintInTD(UniqueKeyDefinition uniqueKeyDefinition, String tableName, DBASubTask.SubTaskType subTaskType) {
        PreparedStatement stmt = null;
        logger.log(Level.FINE, "------------------------------------------------------");
        boolean action = false;
        try {
            logger.log(Level.INFO, " [DB_ACTION] alterDropAddUKConstraintInTD() :: " + tableName + " UK :: " + uniqueKeyDefinition);

            // ConstraintDefinition decides the operation: an existing row with this key name means
            // the key is modified in metadata, and no row means it is added. In either case the
            // query is non-executable, so the database is not changed.
            SelectQueryImpl sq = new SelectQueryImpl(new Table("ConstraintDefinition"));
            sq.addSelectColumn(new Column("ConstraintDefinition", "CONSTRAINT_ID"));
            Criteria constDefExistCriteria = new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"), uniqueKeyDefinition.getName(), 0);
            sq.setCriteria(constDefExistCriteria);
            logger.log(Level.FINE, " [DB_ACTION] alterDropAddUKConstraintInTD() - SelectQuery ::: " + RelationalAPI.getInstance().getSelectSQL(sq));
            DataObject dObj = DataAccess.get(sq);
            boolean existsInConstraintDefnTable = false;
            if (!dObj.isEmpty()) {
                existsInConstraintDefnTable = true;
            }
            logger.log(Level.INFO, " [DB_ACTION] alterDropAddUKConstraintInTD() :: " + tableName + " UK :: " + uniqueKeyDefinition.getName() + " ::existsInConstraintDefnTable ::" + existsInConstraintDefnTable);
            AlterTableQuery atq = new AlterTableQueryImpl(tableName);
            if (existsInConstraintDefnTable) {
                atq.modifyUniqueKey(uniqueKeyDefinition);
            } else {
                atq.addUniqueKey(uniqueKeyDefinition);
            }
            atq.setIsExecutable(false);
            logger.log(Level.FINE, " [DB_ACTION] alterDropAddUKConstraintInTD() - AlterTableQuery object for table " + tableName + " ::: " + atq);
            logger.log(Level.FINE, " [DB_ACTION] alterDropAddUKConstraintInTD() - AlterTable Query for table " + tableName + " ::: " + getSQLQueryForAlterTableObject(atq));
            DataAccess.alterTable(atq);
            logger.log(Level.INFO, " [DB_ACTION] alterDropAddUKConstraintInTD() unique key [" + uniqueKeyDefinition.getName() + "] cols :: " + uniqueKeyDefinition.getColumns() + " added in td for :: " + tableName);
            action = true;
            DBAUtil.setAlteredUkConstraint(uniqueKeyDefinition.getName(), true, dbaParams);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, " [DB_ACTION] alterDropAddUKConstraintInTD() ::: Error occurred :: ", ex);
            isBlock(tableName, subTaskType, uniqueKeyDefinition.getName());
            action = false;
        } finally {
            logger.log(Level.FINE, "------------------------------------------------------");
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return action;
    }

    /**
     * Action to doing corrective for Missing UK in DB
     *
     * @param tableName
     * @return
     */
    protected boolean addMissingUK(TableDefinition tableDefinition, UniqueKeyDefinition uniqueKeyDefinition, String tableName, DBASubTask.SubTaskType subTaskType) {
        logger.log(Level.FINE, "------------------------------------------------------");
        logger.log(Level.INFO, " [DB_ACTION] addMissingUK() :: " + tableName + "  UniqueKeyDefinition :: " + uniqueKeyDefinition);
        // Only the key definition and table name are passed on. The work is the drop-then-add in
        // alterDropAddUKConstraintInDB, which also blocks on failure.
        boolean issueFixed = alterDropAddUKConstraintInDB(uniqueKeyDefinition, tableName, subTaskType);
        logger.log(Level.INFO, " [DB_ACTION] addMissingUK() :: " + tableName + "  Added UK in DB ? " + issueFixed);
        return issueFixed;
    }

    /**
     * Handles UK constraints present in DB but missing in TD.
     *
     * @param tableName
     * @param excessUKNames
     * @return
     */
    protected boolean handleExcessNamedUKinDB(String tableName, List<String> excessUKNames, DBASubTask.SubTaskType subTaskType) {
        boolean issueFixed = true;
        // Every name is attempted, even after a failure. The drop helpers do not block, so this
        // method blocks the whole list once if any drop failed. An empty list returns true.
        for (String excessUKName : excessUKNames) {
            if (!dbaParams.isPgSQLDB) {
                logger.log(Level.INFO, " [DB_ACTION] handleExcessNamedUKinDB() UK Name :: [" + excessUKName + "], Going to checkAndDropConstraintInDB()");
                if (!checkAndDropConstraintInDB(excessUKName, tableName)) {
                    issueFixed = false;
                }
            } else {
                logger.log(Level.INFO, " [DB_ACTION] handleExcessNamedUKinDB() UK Name :: [" + excessUKName + "], Going to dropUKConstraintIfExists()");
                if (!dropUKConstraintIfExistsInDB(excessUKName, tableName)) {
                    issueFixed = false;
                }
            }
        }
        if (!issueFixed) {
            isBlock(tableName, subTaskType, excessUKNames);
        }
        return issueFixed;
    }

    /**
     * Handles UK constraints present in TD but missing in DB.
     *
     * @param tableName
     * @param excessUKNames
     * @return
     */
    protected boolean handleExcessNamedUKinTD(String tableName, List<String> excessUKNames, DBASubTask.SubTaskType subTaskType) {
        boolean issueFixed = true;
        // alterDropUKConstraintInTD already blocks each failing name, and the whole list is
        // blocked again here. Because isBlock appends, a failed name can appear twice in the block
        // entry. An empty list returns true.
        for (String excessUKName : excessUKNames) {
            logger.log(Level.INFO, " [DB_ACTION] handleExcessNamedUKinTD() UK Name :: [" + excessUKName + "], Going to alterDropUKConstraintInTD()");
            if (!alterDropUKConstraintInTD(tableName, excessUKName, subTaskType)) {
                issueFixed = false;
            }
        }
        if (!issueFixed) {
            isBlock(tableName, subTaskType, excessUKNames);
        }
        return issueFixed;
    }

    /**
     * Handles Additional UK columns present in either TD or DB but not added in the other for a partcular UK
     *
     * @param tableName
     * @param excessUKCols
     * @param isTD
     * @param subTaskType
     * @return
     */
    protected boolean handleExcessUK(Map<String, TableDefinition> tableDefinitions, Map<String, TableDefinition> tableDefinitionFromDD, String tableName, List<String> excessUKCols, boolean isTD, DBASubTask.SubTaskType subTaskType) {
        logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() tableName :: [" + tableName + "], isTD [" + isTD + "], Excess UKCol :: [" + excessUKCols + "]");
        // tableDefinitions is the side where the excess columns were found, TD or DB according to
        // isTD; tableDefinitionFromDD is used only to swap in the DD definitions of named keys. A
        // table missing from tableDefinitions throws NullPointerException, since nothing here
        // catches it.
        TableDefinition tableDefinition = tableDefinitions.get(tableName);
        List<UniqueKeyDefinition> ukDefList = tableDefinition.getUniqueKeys();
        logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() tableName :: [" + tableName + "], isTD [" + isTD + "], ukDefList :: " + ukDefList);
        Map<String, Map<String, Object>> ukNameVsExcessUKCols = new HashMap<>();
        // issueFixed stays false when no key contains any excess column, including when the table
        // has no unique keys, so that case reports not fixed and records no block here.
        boolean issueFixed = false;
        // In this grouping step, each excess column maps every key that contains it, by key name,
        // to its excess columns and its definition. For example, excess [C] with UK1(A,C) and
        // UK2(C) gives UK1 -> [C] and UK2 -> [C], and excess [B,C] with UK1(A,B,C) gives UK1 ->
        // [B,C].
        if (ukDefList != null) {
            for (String excessUKCol : excessUKCols) {
                for (UniqueKeyDefinition uniqueKeyDefinition : ukDefList) {
                    List<String> ukCols = uniqueKeyDefinition.getColumns();
                    if (DBAUtil.existsInList(ukCols, excessUKCol)) {
                        logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() tableName :: [" + tableName + "], isTD [" + isTD + "], Excess UKCol :: [" + excessUKCol + "] UK Name :: " + uniqueKeyDefinition.getName());
                        // Keys that getNamedUKDefn resolves against the data dictionary are
                        // replaced by the data dictionary definition before the lookup. The map
                        // key is that definition's name, which can differ in case from the name
                        // in TD or DB.
                        uniqueKeyDefinition = getNamedUKDefn(tableDefinitionFromDD, tableName, isTD, uniqueKeyDefinition);
                        if (ukNameVsExcessUKCols.containsKey(uniqueKeyDefinition.getName())) {
                            Map<String, Object> excessMap = ukNameVsExcessUKCols.get(uniqueKeyDefinition.getName());
                            List<String> excessUKColNames = (List) excessMap.get("excessUKColumns");
                            excessUKColNames.add(excessUKCol);
                            excessMap.put("excessUKColumns", excessUKColNames);
                            excessMap.put("ukDefn", uniqueKeyDefinition);
                            ukNameVsExcessUKCols.put(uniqueKeyDefinition.getName(), excessMap);
                        } else {
                            List<String> excessUKColNames = new ArrayList<>();
                            excessUKColNames.add(excessUKCol);
                            Map<String, Object> excessMap = new HashMap<>();
                            excessMap.put("excessUKColumns", excessUKColNames);
                            excessMap.put("ukDefn", uniqueKeyDefinition);
                            ukNameVsExcessUKCols.put(uniqueKeyDefinition.getName(), excessMap);
                        }
                    }
                }
            }
        }
        logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() isTD [" + isTD + "], ukNameVsExcessUKCols  :: " + ukNameVsExcessUKCols);
        if (!ukNameVsExcessUKCols.isEmpty()) {
            // Each key's result is ANDed into issueFixed, so one failed key makes the result false.
            issueFixed = true;
            Set<Map.Entry<String, Map<String, Object>>> entrySet = ukNameVsExcessUKCols.entrySet();
            for (Map.Entry<String, Map<String, Object>> entry : entrySet) {
                // A key already rebuilt on this side is skipped, and the skip leaves issueFixed
                // unchanged.
                if (DBAUtil.isUkAlteredAlready(entry.getKey(), isTD, dbaParams)) {
                    logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: " + entry.getKey() + "  :: Ignoring this action as it has been already altered.");
                } else {
                    Map<String, Object> excessValues = entry.getValue();
                    List<String> excessUKColNames = (List) excessValues.get("excessUKColumns");
                    UniqueKeyDefinition ukDefn = (UniqueKeyDefinition) excessValues.get("ukDefn");
                    // The surviving columns are the definition's columns minus the excess ones,
                    // copied first so the definition itself is not changed. For a named key these
                    // columns come from the DD definition swapped in above. For example,
                    // UK1(A,B,C) with excess [C] leaves [A,B].
                    List<String> actualUKCols = new ArrayList<>();
                    List<String> columns = ukDefn.getColumns();
                    for (String column : columns) {
                        actualUKCols.add(column);
                    }
                    actualUKCols.removeAll(excessUKColNames);
                    logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: [" + ukDefn.getName() + "],  isTD [" + isTD + "], :: actualUKCols :: " + actualUKCols + " excessUKColNames :" + excessUKColNames);
                    // When some columns survive, the TD side deletes only the metadata rows of the
                    // excess columns from the key. The DB side drops the key and re-adds it under
                    // the same name with the surviving columns, built as newUKDefn.
                    if (!actualUKCols.isEmpty()) {
                        UniqueKeyDefinition newUKDefn = new UniqueKeyDefinition();
                        newUKDefn.setName(ukDefn.getName());
                        for (String actualUKCol : actualUKCols) {
                            newUKDefn.addColumn(actualUKCol);
                        }
                        logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: [" + ukDefn.getName() + "], isTD [" + isTD + "], :: newUKDefn :: " + newUKDefn);
                        if (isTD) {
                            logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: [" + ukDefn.getName() + "], isTD [" + isTD + "] Going to delExcessColsFromUniqueKeyDefn()");
                            issueFixed &= delExcessColsFromUniqueKeyDefn(tableName, ukDefn.getName(), excessUKColNames);
                        } else {
                            logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: [" + ukDefn.getName() + "], isTD [" + isTD + "] Going to alterDropAddUKConstraintInDB()");
                            issueFixed &= alterDropAddUKConstraintInDB(newUKDefn, tableName, subTaskType);
                        }
                    } else {
                        // When no columns survive, the whole key goes: it is removed from metadata
                        // on the TD side, or dropped in the database by the dialect-specific
                        // helper on the DB side.
                        if (isTD) {
                            logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: [" + ukDefn.getName() + "], isTD [" + isTD + "] Going to checkAndDeleteConstraintDefinition()");
                            issueFixed &= alterDropUKConstraintInTD(tableName, ukDefn.getName(), subTaskType);
                        } else {
                            if (!dbaParams.isPgSQLDB) {
                                logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: [" + ukDefn.getName() + "], isTD [" + isTD + "] Going to checkAndDropConstraintInDB()");
                                issueFixed &= checkAndDropConstraintInDB(ukDefn.getName(), tableName);
                            } else {
                                logger.log(Level.INFO, " [DB_ACTION] handleExcessUK() UK Name :: [" + ukDefn.getName() + "], isTD [" + isTD + "] Going to dropUKConstraintIfExists()");
                                issueFixed &= dropUKConstraintIfExistsInDB(ukDefn.getName(), tableName);
                            }
                        }
                    }
                }
            }
        }
        return issueFixed;
    }

    private UniqueKeyDefinition getNamedUKDefn(Map<String, TableDefinition> tableDefinitionFromDD, String tableName, boolean isTD, UniqueKeyDefinition uniqueKeyDefinition) {
        // Only keys that DBAUtil.isNamedUK accepts are replaced, by the first DD key with the same
        // name ignoring case. Otherwise, or when no DD key matches, the argument is returned
        // unchanged. Once isNamedUK is true, a table missing from tableDefinitionFromDD throws.
        if (DBAUtil.isNamedUK(tableName, uniqueKeyDefinition.getName(), isTD, dbaParams)) {
            List<UniqueKeyDefinition> uniqueKeys = tableDefinitionFromDD.get(tableName).getUniqueKeys();
            if (uniqueKeys != null) {
                for (UniqueKeyDefinition ddUKDefn : uniqueKeys) {
                    if (ddUKDefn.getName().equalsIgnoreCase(uniqueKeyDefinition.getName())) {
                        uniqueKeyDefinition = ddUKDefn;
                        break;
                    }
                }
            }
        }
        return uniqueKeyDefinition;
    }

    /**
     * Action to doing corrective for FK Mismatch in DB or TD
     *
     * @param tableName
     * @param isDatabase
     * @return
     */
    protected boolean alterFKColumnMisMatchinDBTD(String tableName, boolean isDatabase, DBASubTask.SubTaskType subTaskType) {
        logger.log(Level.FINE, "------------------------------------------------------");
        logger.log(Level.INFO, " [DB_ACTION] alterFKColumnMisMatchinDBTD() :: " + tableName + "  isDB :: " + isDatabase);
        boolean action = false;
        String fkName = "";
        PreparedStatement stmt = null;
        try {
            TableDefinition tableDefinition = null;
            if (isDatabase && DBAUtil.isOpmDBSchemaTable(tableName, dbaParams)) {
                tableDefinition = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
            } else {
                tableDefinition = dbaParams.tableDefinitionFromDD.get(tableName);
            }
            // Every foreign key in the expected definition is re-applied, not only the mismatched
            // ones. The first failure leaves the loop and is blocked under that key's name. An
            // empty FK list returns false without blocking.
            List<ForeignKeyDefinition> fkDefList = tableDefinition.getForeignKeyList();
            for (ForeignKeyDefinition fkDef : fkDefList) {
                fkName = fkDef.getName();
                AlterTableQuery atq = new AlterTableQueryImpl(tableName); // tableName = intentionally(this is table name not fk name)
                atq.modifyForeignKey(fkDef);
                logger.log(Level.FINE, " [DB_ACTION] alterFKColumnMisMatchinDBTD() - AlterTableQuery object for FK column mismatch ::: " + atq);
                String sqlForAlterTable = getSQLQueryForAlterTableObject(atq);
                logger.log(Level.FINE, " [DB_ACTION] alterFKColumnMisMatchinDBTD() - AlterTableQuery for FK column mismatch ::: " + sqlForAlterTable);
                if (!isDatabase) {
                    atq.setIsExecutable(false);
                    DataAccess.alterTable(atq);
                } else {
                    stmt = dbaParams.connection.prepareStatement(sqlForAlterTable);
                    stmt.execute();
                    stmt.close();
                }
                logger.log(Level.INFO, " [DB_ACTION] alterFKColumnMisMatchinDBTD() - Fk column MisMatch for " + fkDef.getName() + " has been altered");
                action = true;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " [DB_ACTION] alterFKColumnMisMatchinDBTD() ::: Error occurred :: ", ex);
            ex.printStackTrace();
            isBlock(tableName, subTaskType, fkName);
            action = false;
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing PreparedStatement ", ex);
            }
        }
        logger.log(Level.FINE, "------------------------------------------------------");
        return action;
    }

    /**
     * Action to Remove Table entry in TableDetails
     *
     * @param tableName
     * @return
     */
    protected boolean removeStaleTablesinTD(String tableName, DBASubTask.SubTaskType subTaskType) {
        logger.log(Level.FINE, "------------------------------------------------------");
        logger.log(Level.INFO, "{0}Going to remove stale table from TD :: tableName :: {1}", new Object[]{DBAConstants.DB_ACTION, tableName});
        boolean action = false;
        try {
            // Deletes the TableDetails row selected by table name through DataAccess; nothing runs
            // on dbaParams.connection. Only DataAccessException is caught, so any other runtime
            // exception reaches the caller without a block entry.
            DeleteQuery delQuery = new DeleteQueryImpl("TableDetails");
            delQuery.setCriteria(new Criteria(new Column("TableDetails", "TABLE_NAME"), tableName, 0));
            logger.log(Level.INFO, "{0}delQuery to remove stale table :: {1}", new Object[]{DBAConstants.DB_ACTION, delQuery});
            DataAccess.delete(delQuery);
            logger.log(Level.INFO, "{0}Stale entry in table details for {1} is removed successfully", new Object[]{DBAConstants.DB_ACTION, tableName});
            action = true;
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Error occurred while removing stale table from TD :: ", e);
            isBlock(tableName, subTaskType, tableName);
            action = false;
        }
        logger.log(Level.FINE, "------------------------------------------------------");
        return action;
    }

    /**
     * Action to do corrective for ColumnNotNull Mismatch
     *
     * @param tableName
     * @param columnSet
     * @param isDatabase
     * @param subTaskType
     * @return
     */
    protected boolean modifyColumnNotNullMisMatch(String tableName, Set<String> columnSet, boolean isDatabase, DBASubTask.SubTaskType subTaskType) {
        PreparedStatement stmt = null;
        logger.log(Level.FINE, "------------------------------------------------------");
        logger.log(Level.INFO, "{0}Going to perform action for ColumnNotNullMismatch :: Table name :: {1} :: isDatabase :: {2}", new Object[]{DBAConstants.DB_ACTION, tableName, isDatabase});
        boolean action = true;
        // The same source rule applies as in the other column actions. A table missing from the
        // chosen map leaves td null, and every column then fails inside the inner try and is
        // blocked.
        TableDefinition td = null;
        if (isDatabase && DBAUtil.isOpmDBSchemaTable(tableName, dbaParams)) {
            td = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
        } else {
            td = dbaParams.tableDefinitionFromDD.get(tableName);
        }
        try {
            // The inner try handles each column, so one failing column is blocked and the rest are
            // still processed. The outer catch only logs and does not change action.
            for (String column : columnSet) {
                try {
                    column = column.trim();
                    ColumnDefinition columnDefinition = td.getColumnDefinitionByName(column);
                    AlterTableQuery atq = new AlterTableQueryImpl(tableName);
                    atq.modifyColumn(column, columnDefinition);
                    // Default-value constraints are handled as in modifyColumnMisMatch: outside
                    // PostgreSQL, a default constraint name found for the column is attached to
                    // each operation.
                    for (AlterOperation alterOperation : atq.getAlterOperations()) {
                        logger.log(Level.INFO, "alterOperation :: {0}", alterOperation);
                        String defaultConstraintName = getDefValConstraintName(tableName, column);
                        if (defaultConstraintName != null) {
                            alterOperation.setDefaultValueConstraintName(defaultConstraintName);
                        }
                    }
                    String sqlForAlterTable = getSQLQueryForAlterTableObject(atq);
                    logger.log(Level.INFO, "{0}AlterTableQuery for ColumnNotNullMismatch :: {1} :: Column Name :: {2}", new Object[]{DBAConstants.DB_ACTION, atq, column});
                    logger.log(Level.INFO, "{0}SQL query for AlterTable :: {1}", new Object[]{DBAConstants.DB_ACTION, sqlForAlterTable});
                    if (!isDatabase) {
                        atq.setIsExecutable(false);
                        DataAccess.alterTable(atq);
                    } else {
                        // The generated SQL is split on ";" and each piece runs on its own, as in
                        // modifyColumnMisMatch.
                        String[] sqlsForAlterTable = sqlForAlterTable.split(";");
                        for (String sqlsForAlterTableString : sqlsForAlterTable) {
                            logger.log(Level.INFO, "Going to execute SQL Query :: {0}", sqlsForAlterTableString);
                            stmt = dbaParams.connection.prepareStatement(sqlsForAlterTableString);
                            stmt.execute();
                            stmt.close();
                        }

                    }
                    logger.log(Level.INFO, "{0}AlterTableQuery for ColumnNotNullMismatch has been executed successfully for column {1}", new Object[]{DBAConstants.DB_ACTION, column});
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, " [DB_ACTION] Error occurred while performing action for ColumnNotNullMismatch ", ex);
                    isBlock(tableName, subTaskType, column);
                    action = false;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " [DB_ACTION] Error occurred while performing action for ColumnNotNullMismatch ", ex);
        } finally {
            logger.log(Level.FINE, "------------------------------------------------------");
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing preparedStatement ", ex);
            }
        }
        logger.log(Level.FINE, "------------------------------------------------------");
        return action;
    }

    /**
     * Action to clean up null rows in table.
     *
     * @param tableName
     * @param nullRowMap
     * @param subTaskType
     * @return
     */
    protected boolean updateNullRows(String tableName, Map<String, String> nullRowMap, DBASubTask.SubTaskType subTaskType) {
        logger.log(Level.FINE, "------------------------------------------------------");
        logger.log(Level.INFO, "{0}Going to perform action for ColumnNullRows :: tableName :: {1} :: nullRowMap :: {2} ", new Object[]{DBAConstants.DB_ACTION, tableName, nullRowMap});
        // Whitelisted tables, matched by lowercased name, are fixed here, and all others are
        // handed to the external hook. For example, table Alarms counts as whitelisted only if the
        // subtask's whitelist contains "alarms".
        if (dbaParams.analyzerConfig.getDBATaskDetails(dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType)).getSubTaskDetails(subTaskType).getActionWhiteListTables() != null && dbaParams.analyzerConfig.getDBATaskDetails(dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType)).getSubTaskDetails(subTaskType).getActionWhiteListTables().contains(tableName.toLowerCase())) {
            // The table and its child tables must be backed up first. A failed backup returns
            // false without recording a block.
            if (!takeBackup(tableName)) {
                logger.log(Level.SEVERE, "Backup failed. Hence skipping action for null row update.");
                return false;
            }

            boolean action = false;
            PreparedStatement stmt = null;
            try {
                // nullRowMap maps column names to update statements. If any value is the marker
                // no-default-values, nothing runs and all columns are blocked. Otherwise one
                // statement runs per entry in map order, and the first failure ends the loop and
                // blocks every column.
                if (!nullRowMap.containsValue("no-default-values")) {
                    for (Map.Entry<String, String> entry : nullRowMap.entrySet()) {
                        stmt = dbaParams.connection.prepareStatement(entry.getValue());
                        logger.log(Level.INFO, "{0}Query to update null rows :: {1} ", new Object[]{DBAConstants.DB_ACTION, entry.getValue()});
                        stmt.execute();
                        stmt.close();
                        logger.log(Level.INFO, "{0}Query to update null rows has been executed successfully", DBAConstants.DB_ACTION);
                    }
                    action = true;
                } else {
                    logger.log(Level.SEVERE, "{0}since no defalut values has been configured, Action to update null rows is not executed for table {1}", new Object[]{DBAConstants.DB_ACTION, tableName});
                    isBlock(tableName, subTaskType, nullRowMap.keySet());
                    action = false;
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, " [DB_ACTION] Error occurred while performing action for ColumnNullRows ", ex);
                isBlock(tableName, subTaskType, nullRowMap.keySet());
                action = false;
            } finally {
                logger.log(Level.FINE, "------------------------------------------------------");
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, " [DB_ACTION] Error occurred while closing the preparedStatement ", ex);
                }
            }
            return action;
        } else {

            List<String> columnList = new ArrayList<>();
            columnList.addAll(nullRowMap.keySet());
            // On the non-whitelisted path, the external hook gets the connection, table and
            // columns, and then each column is scanned again with checkForNullRows into a fresh
            // map. The first column still reported is blocked and the method returns false; later
            // columns are not rechecked.
            dbaParams.dbaExternalHooks.doColumnNullRowsActionExternally(dbaParams.connection, tableName, columnList);

            for (String column : columnList) {
                Map<String, String> issueReCheckMap = new HashMap<>();
                // The recheck uses the DD definition when one exists and otherwise the
                // schema-config one.
                TableDefinition tableDefFromDD = dbaParams.tableDefinitionFromDD.containsKey(tableName) ? dbaParams.tableDefinitionFromDD.get(tableName) : dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
                dbaParams.dbaScanUtil.checkForNullRows(tableDefFromDD, column, issueReCheckMap);

                if (!issueReCheckMap.isEmpty()) {
                    logger.log(Level.FINE, "{0}Discrepancy persists for subtask {1} even after module level handling :: IssueMap ::  {2}", new Object[]{DBAConstants.DB_ACTION, subTaskType.toString(), issueReCheckMap});
                    isBlock(tableName, subTaskType, column);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Action to clean up duplicate rows in table
     *
     * @param tableName
     * @param duplicateRowMap
     * @param subTaskType
     * @return
     */
    protected boolean deleteDuplicateRows(String tableName, Map<String, Map<String, String>> duplicateRowMap, DBASubTask.SubTaskType subTaskType) {
        logger.log(Level.FINE, "------------------------------------------------------");
        logger.log(Level.INFO, "{0}Going to perform action for DuplicateRows :: tableName :: {1} :: duplicateRowMap :: {2} ", new Object[]{DBAConstants.DB_ACTION, tableName, duplicateRowMap});

        boolean action = true; // default is true only for handling error cases of fk. In other cases it works fine.

        if (dbaParams.analyzerConfig.getDBATaskDetails(dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType)).getSubTaskDetails(subTaskType).getActionWhiteListTables() != null && dbaParams.analyzerConfig.getDBATaskDetails(dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType)).getSubTaskDetails(subTaskType).getActionWhiteListTables().contains(tableName.toLowerCase())) {
            PreparedStatement stmt = null;
            for (Map.Entry<String, Map<String, String>> entry : duplicateRowMap.entrySet()) {
                try {
                    // An outer key equal to "false", in any case, means no clean-up query exists
                    // for that entry, and it only turns action false. Other entries map a column
                    // list to its delete statement.
                    if (!"false".equalsIgnoreCase(entry.getKey())) {
                        Map<String, String> columnVsQueryMap = entry.getValue();

                        for (Map.Entry<String, String> queryEntry : columnVsQueryMap.entrySet()) {
                            // A backup is taken before every delete statement. takeBackup names
                            // its directory from the current time to the second, so calls within
                            // the same second share one directory, and files already in it are not
                            // rewritten.
                            boolean isBackupSuccess = takeBackup(tableName);
                            logger.log(Level.INFO, "columns list :: {0}", queryEntry.getKey());
                            // The key lists the constraint columns with the dialect's quoting,
                            // which is stripped here: double quotes on PostgreSQL and square
                            // brackets elsewhere. Both "A","B" and [A],[B] become A,B.
                            String constraintColumns = dbaParams.isPgSQLDB ? queryEntry.getKey().replaceAll("\"", "") : queryEntry.getKey().replaceAll("[\\[]", "").replaceAll("[\\]]", "");
                            logger.log(Level.INFO, "constraintColumns :: {0}", constraintColumns);
                            // Foreign keys in other tables whose parent columns are exactly these
                            // columns are dropped first and recorded in
                            // dbaParams.alteredConstraints, so referencing rows cannot reject the
                            // delete. They are re-added after the loop.
                            boolean isConstraintsDropped = alterConstraints(tableName, constraintColumns, true);
                            logger.log(Level.INFO, "isBackupSuccess :: {0} :: isConstraintsDropped :: {1}", new Object[]{isBackupSuccess, isConstraintsDropped});
                            // The delete runs only if both the backup and the drop succeeded.
                            // Otherwise action turns false and the loop moves on to the next
                            // statement.
                            if (isBackupSuccess && isConstraintsDropped) {
                                stmt = dbaParams.connection.prepareStatement(queryEntry.getValue());
                                logger.log(Level.INFO, "{0}Query to delete duplicate rows :: {1} :: Constraint name :: {2}", new Object[]{DBAConstants.DB_ACTION, entry.getValue(), entry.getKey()});
                                stmt.execute();
                                stmt.close();
                                logger.log(Level.INFO, "{0}Query to delete duplicate rows has been executed successfully", DBAConstants.DB_ACTION);
                            } else {
                                logger.log(Level.SEVERE, "Backup failed or constraints drop failure for duplicate row cleanup.");
                                action = false;
                            }
                        }
                    } else {
                        logger.log(Level.SEVERE, "Query NOT listed for duplicate row cleanup.");
                        action = false;
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Error occurred while performing action for DuplicateRows ", ex);
                    action = false;
                } finally {
                    try {
                        if (stmt != null) {
                            stmt.close();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // The re-add call is the left operand, so it runs even when action is already false
            // and restores every recorded constraint. Any failure, here or earlier, blocks the
            // table under its own name.
            action = alterConstraints(tableName, null, false) && action;
            logger.log(Level.INFO, "return value :: {0}", action);
            if (!action) {
                isBlock(tableName, subTaskType, tableName);
            }
            return action;
        } else {
            // On the non-whitelisted path, the outer keys are passed to the external hook as
            // columnList, and then the whole table is rescanned. Any issue still found blocks the
            // table and returns false.
            List<String> columnList = new ArrayList<>();
            Map<SubTaskType, Object> issueReCheckMap = new HashMap<>();
            columnList.addAll(duplicateRowMap.keySet());
            dbaParams.dbaExternalHooks.doDuplicateRowsActionExternally(dbaParams.connection, tableName, columnList);
            TableDefinition tableDefFromDD = dbaParams.tableDefinitionFromDD.containsKey(tableName) ? dbaParams.tableDefinitionFromDD.get(tableName) : dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
            dbaParams.dbaScanUtil.checkforDuplicateRows(tableDefFromDD, tableName, issueReCheckMap);

            if (issueReCheckMap.isEmpty()) {
                return true;
            } else {
                logger.log(Level.FINE, "{0}Discrepancy persists for subtask {1} even after module level handling :: IssueMap :: {2}", new Object[]{DBAConstants.DB_ACTION, subTaskType.toString(), issueReCheckMap});
                isBlock(tableName, subTaskType, tableName);
                return false;
            }
        }
    }

    /**
     * Action to clean up orphan rows in table
     *
     * @param tableName
     * @param orphanRowMap
     * @param subTaskType
     * @return
     */
    protected boolean deleteOrphanedRows(String tableName, Map orphanRowMap, DBASubTask.SubTaskType subTaskType) {
        logger.log(Level.FINE, "------------------------------------------------------");
        logger.log(Level.INFO, "{0}Going to perform action for OrphanedRows :: tableName :: {1} :: orphanRowMap :: {2} ", new Object[]{DBAConstants.DB_ACTION, tableName, orphanRowMap});
        boolean action = false;
        // orphanRowMap is untyped: deleteOrphanRow holds a map from name to delete statement, and
        // isBackupNotRequired holds a string. A missing isBackupNotRequired parses as false, so a
        // backup is taken by default.
        boolean deleteKey = orphanRowMap.containsKey("deleteOrphanRow");
        boolean isBackupNotRequired = Boolean.parseBoolean((String) orphanRowMap.get("isBackupNotRequired"));
        logger.log(Level.INFO, " [DB_ACTION] orphanRowMap :: {0}", orphanRowMap);
        logger.log(Level.INFO, " [DB_ACTION] tableName :: {0} :: contains delete query :: {1} :: backup not required :: {2}", new Object[]{tableName, deleteKey, isBackupNotRequired});
        boolean backupTaken = false;
        if (!isBackupNotRequired) {
            backupTaken = takeBackup(tableName);
        }
        logger.log(Level.INFO, "isBackupNotRequired :: {0} :: backupTaken :: {1} :: deleteKey :: {2}", new Object[]{isBackupNotRequired, backupTaken, deleteKey});
        // Without delete queries, or when a required backup failed, nothing runs, and false is
        // returned without a block entry.
        if (deleteKey && (isBackupNotRequired || backupTaken)) {
            PreparedStatement stmt = null;
            Map<String, String> deleteQueryMap = (Map) orphanRowMap.get("deleteOrphanRow");
            // One failed delete query keeps the result false, whatever the other queries do.
            action = true;
            // Each delete has its own try, so all statements are attempted. Each failure blocks
            // the table again under its own name.
            for (Map.Entry<String, String> entry : deleteQueryMap.entrySet()) {
                try {
                    String delQuery = entry.getValue();
                    stmt = dbaParams.connection.prepareStatement(delQuery);
                    logger.log(Level.INFO, "{0}Query to delete orphan rows :: {1} ", new Object[]{DBAConstants.DB_ACTION, delQuery});
                    stmt.execute();
                    logger.log(Level.INFO, "{0}Query to delete orphan rows has been executed successfully", DBAConstants.DB_ACTION);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, " [DB_ACTION] Error occurred while performing action for OrphanedRows ", ex);
                    isBlock(tableName, subTaskType, tableName);
                    action = false;
                } finally {
                    logger.log(Level.FINE, "------------------------------------------------------");
                    try {
                        if (stmt != null) {
                            stmt.close();
                        }
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, " [DB_ACTION] Error occurred while closing the preparedStatement ", ex);
                    }
                }
            }
        } else {
            logger.log(Level.SEVERE, "Queries not available or backup failed before processing orphan rows. Skipping action.");
        }
        return action;
    }

    private boolean checkAndDropConstraintInDB(String ukName, String tableName) {

        // Called only on the non-PostgreSQL path. isUniqueInDB decides whether the name is dropped
        // as a unique constraint or as an index. A lookup error or a missing index also gives
        // false, which sends those cases to the guarded DROP INDEX.
        if (isUniqueInDB(tableName, ukName)) {

            logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.checkAndDropConstraint() :: tableName ::" + tableName + " :: ukName :: " + ukName + ". Going to drop UNIQUE Constraint");
            return dropUKConstraintIfExistsInDB(ukName, tableName);

        } else {

            logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.checkAndDropConstraint() :: tableName ::" + tableName + " :: ukName :: " + ukName + ". Going to drop UNIQUE Index");
            PreparedStatement stmt = null;
            // The existence test binds the name as a parameter, while the DROP INDEX names are
            // concatenated because identifiers cannot be bound. If no index of that name exists,
            // the statement does nothing and true is returned.
            String dropConstraintQuery = "IF EXISTS (SELECT NAME FROM sysindexes WHERE NAME = ?) DROP INDEX " + ukName + " ON " + tableName;
            try {
                stmt = dbaParams.connection.prepareStatement(dropConstraintQuery);
                stmt.setString(1, ukName);
                logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.checkAndDropConstraint() :: Drop Constraint Query to be executed - " + dropConstraintQuery + " stmt :: " + stmt);
                stmt.execute();
                logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.checkAndDropConstraint() :: Drop Constraint Query executed successfully for " + tableName);
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.checkAndDropConstraint() :: Drop Constraint Query failed for " + tableName);
                return false;
            }
            finally {
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private boolean isUniqueInDB(String tableName, String constraintName) {

        PreparedStatement stmt = null;
        ResultSet result = null;
        Boolean isUnique = false;

        // Joins each index to its table and to its indexed columns, leaving out primary-key
        // indexes, and filters by table and index name. The query returns one row per indexed
        // column, and only the first row's IsUnique flag is read. No row, or any error, gives
        // false.
        String query = "SELECT DISTINCT Tab.name AS TableName, Ind.name AS IndexName, Col.name AS ColumnName, Ind.is_unique AS IsUnique FROM sys.indexes Ind " +
                "INNER JOIN sys.tables AS Tab ON Tab.object_id = Ind.object_id " +
                "INNER JOIN sys.index_columns IC ON Ind.object_id = IC.object_id AND Ind.index_id = IC.index_id";

        query += " INNER JOIN sys.all_columns Col ON Tab.object_id = Col.object_id AND IC.column_id = Col.column_id WHERE Ind.is_primary_key = 0 AND Tab.name = ? AND Ind.name = ? ORDER BY TableName , Ind.name ";

        try {
            stmt = dbaParams.connection.prepareStatement(query);
            stmt.setString(1, tableName);
            stmt.setString(2, constraintName);
            logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.isUniqueInDB() :: tableName ::  " + tableName + " :: constraintName :: " + constraintName + " :: query - " + query);
            result = stmt.executeQuery();
            if (result != null && result.next()) {
                isUnique = result.getBoolean("IsUnique");
            }
            logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.isUniqueInDB() :: constraintName - " + constraintName + " isUnique :: " + isUnique);
            return isUnique;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " [DB_ACTION] DBAnalyzerAction.isUniqueInDB() :: Error occurred", ex);
            return false;
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean dropUKConstraintIfExistsInDB(String ukName, String tableName) {
        PreparedStatement stmt = null;
        try {
            // The drop SQL comes from the shared generator through removeUniqueKey and runs
            // directly. A failure is logged at INFO and returned as false, and callers decide
            // whether to block.
            AlterTableQuery atq = new AlterTableQueryImpl(tableName);
            atq.removeUniqueKey(ukName);
            String dropConstraintQuery = getSQLQueryForAlterTableObject(atq);
            stmt = dbaParams.connection.prepareStatement(dropConstraintQuery);
            logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.dropUKConstraintIfExistsInDB() :: Drop Constraint Query to be executed - " + dropConstraintQuery + " stmt :: " + stmt);
            stmt.execute();
            logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.dropUKConstraintIfExistsInDB() :: Drop Constraint Query executed successfully for " + tableName);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.INFO, " [DB_ACTION] DBAnalyzerAction.dropUKConstraintIfExistsInDB() :: Drop Constraint Query failed for " + tableName);
            return false;
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean checkAndDeleteConstraintDefinition(String constraintName) {
        // Deletes ConstraintDefinition rows by name only after a select finds one. Returns true
        // both after a delete and when there was nothing to delete, and false only when an
        // exception occurred.
        SelectQueryImpl sq = new SelectQueryImpl(new Table("ConstraintDefinition"));
        sq.addSelectColumn(new Column("ConstraintDefinition", "CONSTRAINT_ID"));
        Criteria constDefExistCriteria = new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"), constraintName, 0);
        sq.setCriteria(constDefExistCriteria);
        try {
            logger.log(Level.FINE, " [DB_ACTION] checkAndDeleteConstraintDefinition() - SelectQuery ::: " + RelationalAPI.getInstance().getSelectSQL(sq));
            DataObject dObj = DataAccess.get(sq);
            if (dObj != null && !dObj.isEmpty()) {
                DeleteQuery delQuery = new DeleteQueryImpl("ConstraintDefinition");
                delQuery.setCriteria(new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"), constraintName, 0));
                logger.log(Level.FINE, " [DB_ACTION] checkAndDeleteConstraintDefinition() - DeleteQuery ::: " + delQuery);
                DataAccess.delete(delQuery);
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private boolean delExcessColsFromUniqueKeyDefn(String tableName, String constraintName, List<String> excessColumns) {
        try {
            // Two lookups feed the delete: the COLUMN_IDs of the excess columns in this table,
            // found through TableDetails joined to ColumnDetails on TABLE_ID, and the
            // CONSTRAINT_ID of the key, found by name.
            SelectQuery sq = new SelectQueryImpl(new Table("TableDetails"));
            sq.addSelectColumn(new Column("ColumnDetails", "COLUMN_ID"));
            sq.addJoin(new Join("TableDetails", "ColumnDetails", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"}, 2));
            Criteria columnNameCriteria = new Criteria(new Column("ColumnDetails", "COLUMN_NAME"), excessColumns.toArray(), 8);
            Criteria criteria = new Criteria(new Column("TableDetails", "TABLE_NAME"), tableName, 0);
            sq.setCriteria(criteria.and(columnNameCriteria));
            SelectQuery constraintSq = new SelectQueryImpl(new Table("ConstraintDefinition"));
            constraintSq.addSelectColumn(new Column("ConstraintDefinition", "CONSTRAINT_ID"));
            Criteria constraintCri = new Criteria(new Column("ConstraintDefinition", "CONSTRAINT_NAME"), constraintName, 0);
            constraintSq.setCriteria(constraintCri);
            logger.log(Level.FINE, " [DB_ACTION] delExcessColsFromUniqueKeyDefn() - SelectQuery ::: " + RelationalAPI.getInstance().getSelectSQL(sq));
            logger.log(Level.FINE, " [DB_ACTION] delExcessColsFromUniqueKeyDefn() - constraintSq ::: " + RelationalAPI.getInstance().getSelectSQL(constraintSq));
            DataObject dObj = DataAccess.get(sq);
            DataObject constraintDobj = DataAccess.get(constraintSq);
            Set<Long> excessColIds = new HashSet<>();
            // If either lookup finds nothing, there is nothing to delete and false is returned.
            if (dObj.isEmpty() || constraintDobj.isEmpty()) {
                return false;
            }
            // The first ConstraintDefinition row is used. If getRow returns none, constraintId
            // stays -1.
            Row constraintRow = constraintDobj.getRow("ConstraintDefinition");
            long constraintId = -1;
            if (constraintRow != null) {
                constraintId = (Long) constraintRow.get("CONSTRAINT_ID");
            }
            Iterator rows = dObj.getRows("ColumnDetails");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                excessColIds.add((Long) row.get("COLUMN_ID"));
            }
            logger.log(Level.FINE, " [DB_ACTION] delExcessColsFromUniqueKeyDefn() - excessColIds ::: " + excessColIds + " :: constraintId :: " + constraintId);
            // Only UniqueKeyDefinition rows that match both these column IDs and this constraint
            // are removed. For example, excess column C with COLUMN_ID 77 in key 12 removes the
            // row for 77 under UNIQUE_CONS_ID 12 and leaves the key's other columns.
            Criteria columnIdCriteria = new Criteria(new Column("UniqueKeyDefinition", "COLUMN_ID"), excessColIds.toArray(), 8);
            Criteria constraintIdCriteria = new Criteria(new Column("UniqueKeyDefinition", "UNIQUE_CONS_ID"), constraintId, 0);
            DeleteQuery delQuery = new DeleteQueryImpl("UniqueKeyDefinition");
            delQuery.setCriteria(columnIdCriteria.and(constraintIdCriteria));
            logger.log(Level.FINE, " [DB_ACTION] delExcessColsFromUniqueKeyDefn() - DeleteQuery ::: " + delQuery);
            DataAccess.delete(delQuery);
            logger.log(Level.FINE, " [DB_ACTION] delExcessColsFromUniqueKeyDefn() - Successfully deleted excess columns ::: " + excessColumns + " from UK constraint :" + constraintName);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private String[] trimArray(String[] inputArray) {
        // Returns a new array of trimmed names and leaves the input unchanged. A null element
        // throws NullPointerException.
        String[] trimmedArray = new String[inputArray.length];
        for (int i = 0; i < inputArray.length; i++) {
            trimmedArray[i] = inputArray[i].trim();
        }
        return trimmedArray;
    }

    protected boolean canDoAction(SubTaskType subTaskType, String tableName, Map.Entry<SubTaskType, Object> diffEntry) {

        // The subtask configuration is found through its task type. A missing subtask gives false
        // with no block, and an enabled action gives true. A disabled action always gives false;
        // when the subtask also blocks, names are first pulled from diffEntry's value so that
        // isBlock can record them.
        DBASubTask subTask = dbaParams.analyzerConfig.getDBATaskDetails(dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType)).getSubTaskDetails(subTaskType);
        if (subTask == null) {
            logger.log(Level.INFO, " [DB_ACTION] Cannot do action since [subTask] Details is null");
            return false;
        }

        if (!subTask.isAction()) {

            logger.log(Level.INFO, " [DB_ACTION]  Not going to do action for the task [" + subTask.toString() + "] as \"action\" is \"false\" :: isBlock ? " + subTask.isBlock() + " :: diffEntry :: " + diffEntry);
            if (subTask.isBlock()) {

                // Without granular blocking no names are needed, because the whole run is flagged
                // through dbaParams.isExit.
                if (dbaParams.analyzerConfig.isGranularBlock()) {

                    logger.log(Level.INFO, " [DB_ACTION] ==================[" + subTask.toString() + "] Post DBAnalyzer this process will be blocked. setExit is made true (1) ==================");
                    String remarks = diffEntry.getValue().toString();
                    // Column mismatch remarks are read as a map printed like {COL1=INT,
                    // COL2=CHAR}. The braces are stripped, the text is split on ", ", and each
                    // piece is cut at "=", giving [COL1, COL2].
                    if (subTaskType.equals(SubTaskType.COLUMN_DATA_TYPE_MISMATCH_IN_TD) || subTaskType.equals(SubTaskType.COLUMN_DATA_TYPE_MISMATCH_IN_DB) || subTaskType.equals(SubTaskType.COLUMN_MAX_SIZE_MISMATCH_IN_TD) || subTaskType.equals(SubTaskType.COLUMN_MAX_SIZE_MISMATCH_IN_DB) || subTaskType.equals(SubTaskType.COLUMN_NOT_NULL_MISMATCH_IN_TD) || subTaskType.equals(SubTaskType.COLUMN_NOT_NULL_MISMATCH_IN_DB)) {
                        List<String> columnNameList = new ArrayList<>();
                        for (String columnTypePair : remarks.substring(1, remarks.length() - 1).split(", ")) {
                            columnNameList.add(columnTypePair.substring(0, columnTypePair.indexOf("=")));
                        }
                        isBlock(tableName, subTaskType, columnNameList);
                    } else if (subTaskType.equals(SubTaskType.FK_MISMATCH_IN_TD) || subTaskType.equals(SubTaskType.FK_MISMATCH_IN_DB)) {
                        Set<String> fkDefNames = ((HashMap) diffEntry.getValue()).keySet();
                        isBlock(tableName, subTaskType, fkDefNames);
                    } else if (dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType).equals(TaskType.TABLE_ANALYSIS)) {
                        isBlock(tableName, subTaskType, remarks);
                    } else {
                        // Any other value is read as a list printed like [A, B]. The brackets are
                        // stripped and the text is split on ", ", giving A and B.
                        String[] remarksArr = remarks.substring(1, remarks.length() - 1).split(", ");
                        isBlock(tableName, subTaskType, Arrays.asList(remarksArr));
                    }
                } else {
                    dbaParams.isExit = true;
                }
            }
            return false;
        }
        return true;
    }

    protected void isBlock(String tableName, SubTaskType subTaskType, String name) {
        List<String> nameList = new ArrayList<>();
        // An empty name contributes nothing, but the List overload is still called, so the subtask
        // can still get an entry with an empty list.
        if (!name.isEmpty()) {
            nameList.add(name);
        }
        isBlock(tableName, subTaskType, nameList);
    }

    protected void isBlock(String tableName, SubTaskType subTaskType, Set<String> nameSet) {
        List<String> nameList = new ArrayList<>();
        // The set is copied into a list in the set's iteration order before delegating.
        if (!nameSet.isEmpty()) {
            nameList.addAll(nameSet);
        }
        isBlock(tableName, subTaskType, nameList);
    }

    protected void isBlock(String tableName, SubTaskType subTaskType, List<String> names) {

        logger.log(Level.FINEST, "SubTaskTypeID :: " + subTaskType.getSubTaskTypeID() + " :: SubTaskType Name ::  " + subTaskType.toString());
        // The method acts only when the subtask is configured to block; otherwise the call does
        // nothing.
        DBASubTask subTask = dbaParams.analyzerConfig.getDBATaskDetails(dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType)).getSubTaskDetails(subTaskType);
        if (subTask != null && subTask.isBlock()) {
            if (dbaParams.analyzerConfig.isGranularBlock()) {

                logger.log(Level.INFO, " [DB_ACTION] ================== [" + subTask.toString() + "] Post DBAnalyzer this process will be blocked. setExit is made true (3) ==================");
                Map<SubTaskType, List<String>> tableMap = new HashMap<>();
                List<String> discrepancyList = new ArrayList<>();
                // Names are appended to the list already stored for this table and subtask, which
                // is changed in place, and duplicates are kept. For example, a stored [C1] plus
                // [C2, C1] becomes [C1, C2, C1].
                if (dbaParams.blockVerifierMap.containsKey(tableName)) {
                    tableMap = dbaParams.blockVerifierMap.get(tableName);
                    if (tableMap.containsKey(subTaskType)) {
                        discrepancyList = tableMap.get(subTaskType);
                    }
                }
                logger.log(Level.INFO, "remarks to be added :: {0}", names);
                if (!names.isEmpty()) {
                    discrepancyList.addAll(names);
                    tableMap.put(subTaskType, discrepancyList);
                } else {
                    if (discrepancyList.isEmpty()) {
                        logger.log(Level.INFO, "Adding empty list in remarks :: {0} for {1}", new Object[]{discrepancyList, subTaskType});
                        tableMap.put(subTaskType, discrepancyList);
                    }
                }
                dbaParams.blockVerifierMap.put(tableName, tableMap);
            } else {
                // Without granular blocking, the run is flagged as a whole and the names are not
                // recorded.
                dbaParams.isExit = true;
            }
        }
    }


    /**
     * Finds a UK name of the form &lt;tableName&gt;_UK&lt;n&gt; that is unused in DD, TD and DB.
     *
     * @return
     */
    protected String autoGenerateUKName(String tableName) {

        // Numbering starts at the count of DD unique keys and goes up until no DD, TD or DB key
        // has the name. For example, table T with 2 DD keys tries T_UK2, then T_UK3 if T_UK2
        // exists anywhere. The DB lookup is lowercased on PostgreSQL. A table with no DD unique
        // key list returns null, and a table missing from any of the three maps throws.
        List<UniqueKeyDefinition> ukDefList = dbaParams.tableDefinitionFromDD.get(tableName).getUniqueKeys();
        if (ukDefList != null) {

            String ukName = tableName + "_UK";
            int uks = ukDefList.size();
            UniqueKeyDefinition ddUK, tdUK, dbUK;
            logger.log(Level.INFO, " [DB_ACTION] autoGenerateUKName() tableName :: [" + tableName + "], ukDefList.size() :: [" + ukDefList.size() + "], uks :: " + uks);
            logger.log(Level.INFO, " [DB_ACTION] autoGenerateUKName() tableName :: [" + tableName + "], Base ukName :: [" + ukName + "]");
            while (true) {
                logger.log(Level.INFO, " [DB_ACTION] autoGenerateUKName() tableName :: [" + tableName + "], Find ukName :: [" + ukName + uks + "]");
                ddUK = dbaParams.tableDefinitionFromDD.get(tableName).getUniqueKeyDefinitionByName(ukName + uks);
                tdUK = dbaParams.tableDefinitionFromTD.get(tableName).getUniqueKeyDefinitionByName(ukName + uks);
                dbUK = dbaParams.tableDefinitionFromDB.get(tableName).getUniqueKeyDefinitionByName(dbaParams.isPgSQLDB ? (ukName + uks).toLowerCase() : ukName + uks);
                logger.log(Level.INFO, " [DB_ACTION] autoGenerateUKName() ddUK is null :: " + (ddUK == null));
                logger.log(Level.INFO, " [DB_ACTION] autoGenerateUKName() tdUK is null :: " + (tdUK == null));
                logger.log(Level.INFO, " [DB_ACTION] autoGenerateUKName() dbUK is null :: " + (dbUK == null));
                if (ddUK == null && tdUK == null && dbUK == null) {
                    ukName = ukName + uks;
                    logger.log(Level.INFO, " [DB_ACTION] getUKNameForUKCol() tableName :: [" + tableName + "], Available ukName :: [" + ukName + "]");
                    return ukName;
                }
                uks++;
            }
        }
        return null;
    }

    protected void setIssueFixed(String tableName, SubTaskType subTaskType) {
        // The map is created on first use. Each call appends the subtask to the table's list, so a
        // subtask fixed twice appears twice.
        if (dbaParams.fixedIssuesMap == null) {
            dbaParams.fixedIssuesMap = new HashMap<String, List<SubTaskType>>();
        }
        List<SubTaskType> fixedIssues = null;
        if (!dbaParams.fixedIssuesMap.containsKey(tableName)) {
            fixedIssues = new ArrayList<SubTaskType>();
        } else {
            fixedIssues = dbaParams.fixedIssuesMap.get(tableName);
        }
        fixedIssues.add(subTaskType);
        dbaParams.fixedIssuesMap.put(tableName, fixedIssues);

        logger.log(Level.INFO, "fixedIssuesMap :: " + dbaParams.fixedIssuesMap);
    }

    /**
     * Create Table in Database
     * @param tableName
     * @param subTaskType
     * @return
     */
    protected boolean addMissingTableinDB(String tableName, SubTaskType subTaskType) {
        logger.log(Level.INFO, "About to add missing table in DB :: {0}", tableName);
        PreparedStatement stmt = null;
        boolean action = false;
        try {
            // The definition comes from the schema config for schema-config tables, otherwise from
            // the table's data dictionary, and failing that from MetaDataUtil. A null definition
            // throws inside the try, and the table is blocked.
            DataDictionary dd = DBAUtil.getDataDictionaryForTable(tableName, false);
            TableDefinition tableDefinition;
            if(DBAUtil.isOpmDBSchemaTable(tableName,dbaParams)) {
                tableDefinition = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
            } else if(dd != null) {
                tableDefinition = dd.getTableDefinitionByName(tableName);
                logger.log(Level.INFO, "TableDefinition loaded from DD to add missing table in DB");
            } else {
                tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
                logger.log(Level.INFO, "TableDefinition loaded from TD to add missing table in DB");
            }

            // Only creatable tables or schema-config tables are created. A skipped table sets
            // isActionSkipped and still returns true.
            if(!(tableDefinition.creatable() || DBAUtil.isOpmDBSchemaTable(tableName,dbaParams))) {
                logger.log(Level.INFO, "Table {0} neither exists in DatabaseSchema.conf [{2}] nor createtable is set in data-dictionary[{1}]. Hence skipping creation.", new Object[]{tableName, tableDefinition.creatable(), DBAUtil.isOpmDBSchemaTable(tableName, dbaParams)});
                dbaParams.isActionSkipped = true;
            } else {
                logger.log(Level.INFO, "tableDefinition :: {0}", tableDefinition);
                // The CREATE TABLE SQL comes from the RelationalAPI adapter's generator and runs
                // on dbaParams.connection.
                String createTableQuery = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForCreateTable(tableDefinition);
                logger.log(Level.INFO, " [DB_ACTION] Query to be executed to create table {0} ::: {1}", new Object[]{tableName, createTableQuery});
                stmt = dbaParams.connection.prepareStatement(createTableQuery);
                stmt.execute();
            }
            action = true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while adding missing table :: ", ex);
            action = false;
            isBlock(tableName, subTaskType, tableName);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing statement :: ", ex);
            }
        }
        return action;
    }

    protected boolean deleteExcessColumns(String tableName, String[] excessColums, boolean isDatabase, SubTaskType subTaskType) {
        logger.log(Level.INFO, "Tablename :: {0} isDB :: {1} excessColums :: {2}", new Object[]{tableName, isDatabase, excessColums});
        PreparedStatement stmt = null;
        boolean action = true;
        // Each column has its own try, so all columns are attempted, and action ends false if any
        // failed. Names are used as given, without trimming. The SQL is generated on both paths
        // but executed only on the DB path.
        for (String excessColumn : excessColums) {
            try {
                AlterTableQuery atq = new AlterTableQueryImpl(tableName);
                atq.removeColumn(excessColumn);
                String deleteColumnQuery = getSQLQueryForAlterTableObject(atq);

                if (!isDatabase) {
                    atq.setIsExecutable(false);
                    logger.log(Level.INFO, "AlterTableQuery for deleting column in table {0} :::  {1}", new Object[]{tableName, atq});
                    DataAccess.alterTable(atq);
                } else {
                    stmt = dbaParams.connection.prepareStatement(deleteColumnQuery);
                    logger.log(Level.INFO, " [DB_ACTION] Query to be executed to drop column for table {0} ::: {1}", new Object[]{deleteColumnQuery});
                    stmt.execute();
                }
                logger.log(Level.INFO, "Excess column {0} dropped", excessColumn);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while deleting excess column :: ", ex);
                action = false;
                isBlock(tableName, subTaskType, excessColumn);
            } finally {
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while closing statement :: ", ex);
                }
            }
        }
        return action;
    }

    protected boolean deleteExcessPK(String tableName, String[] excessPKs, boolean isDatabase, SubTaskType subTaskType) {
        logger.log(Level.INFO, "Tablename :: {0} isDB :: {1} excessPKs :: {2}", new Object[]{tableName, isDatabase, excessPKs});
        PreparedStatement stmt = null;
        boolean action = true;
        // This follows the pattern of deleteExcessColumns, for primary keys: each name is removed
        // separately, failures are blocked one by one, and an empty array returns true.
        for (String excessPK : excessPKs) {
            try {
                AlterTableQuery atq = new AlterTableQueryImpl(tableName);
                atq.removePrimaryKey(excessPK);
                String delPKConstraintQuery = getSQLQueryForAlterTableObject(atq);
                if (!isDatabase) {
                    atq.setIsExecutable(false);
                    logger.log(Level.INFO, "AlterTableQuery for deleting primary key in table {0} :::  {1}",  new Object[]{tableName, atq});
                    DataAccess.alterTable(atq);
                } else {
                    stmt = dbaParams.connection.prepareStatement(delPKConstraintQuery);
                    logger.log(Level.INFO, " [DB_ACTION] Query to be executed to drop primary key for table {0} ::: {1}", new Object[]{delPKConstraintQuery});
                    stmt.execute();
                }
                logger.log(Level.INFO, " [DB_ACTION] primary key deleted for :: {0}", tableName);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while deleting excess primary key :: ", ex);
                action = false;
                isBlock(tableName, subTaskType, excessPK);
            } finally {
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while closing statement :: ", ex);
                }
            }
        }
        return action;
    }

    protected boolean addMissingIndex(String tableName, List<String> indexMissingList, boolean isDatabase, SubTaskType subTaskType) {
        logger.log(Level.INFO, "Tablename :: {0} isDB :: {1} indexMissingList :: {2}", new Object[]{tableName, isDatabase, indexMissingList});
        PreparedStatement stmt = null;
        // action tracks the last index processed, so a later success resets it to true after an
        // earlier failure. An empty list returns false.
        boolean action = false;

        TableDefinition tableDefinition = null;
        if (isDatabase && DBAUtil.isOpmDBSchemaTable(tableName, dbaParams)) {
            tableDefinition = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
        } else {
            tableDefinition = dbaParams.tableDefinitionFromDD.get(tableName);
        }

        for (String idxName : indexMissingList) {
            try {
                // Names are trimmed for the lookup but blocked untrimmed. With isDatabase set and
                // a schema-config table, the index comes from the schema config, and otherwise
                // from DD.
                IndexDefinition idxUsed = tableDefinition.getIndexDefinitionByName(idxName.trim());

                AlterTableQuery atq = new AlterTableQueryImpl(tableName);
                atq.addIndex(idxUsed);
                String addIndexQuery = getSQLQueryForAlterTableObject(atq);
                logger.log(Level.INFO, " [DB_ACTION] AlterTable Query for adding missing index in table {0} ::: {1}", new Object[]{tableName, addIndexQuery});
                if (!isDatabase) {
                    atq.setIsExecutable(false);
                    logger.log(Level.INFO, "AlterTableQuery for adding missing index in table {0} :::  {1}", new Object[]{tableName, atq});
                    DataAccess.alterTable(atq);
                } else {
                    stmt = dbaParams.connection.prepareStatement(addIndexQuery);
                    stmt.execute();
                }
                logger.log(Level.INFO, "Index added in td for :: {0}", tableName);
                action = true;
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while adding missing index :: ", e);
                isBlock(tableName, subTaskType, idxName);
                action = false;
            } finally {
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while closing statement :: ", ex);
                }
            }
        }
        return action;
    }

    protected boolean deleteExcessIndex(String tableName, List<String> indexExcessList, boolean isDatabase, SubTaskType subTaskType) {
        logger.log(Level.FINE, "------------------------------------------------------");
        logger.log(Level.INFO, "{0}Going to perform action for index excess task for table :: {1} :: isDatabase :: {2} :: indexExcessList :: {3}", new Object[]{DBAConstants.DB_ACTION, tableName, isDatabase, indexExcessList});
        boolean action = false;
        PreparedStatement stmt = null;
        for (String index : indexExcessList) {
            try {
                // Both paths prepare the generated SQL on dbaParams.connection, but only the DB
                // path executes it; the TD path applies the non-executable query through
                // DataAccess.alterTable. A failure blocks the whole list, and action reflects the
                // last index processed.
                AlterTableQuery atq = new AlterTableQueryImpl(tableName);
                atq.dropIndex(index);
                if (!isDatabase) {
                    atq.setIsExecutable(false);
                }
                logger.log(Level.INFO, "{0}AlterTableQuery object used :: {1}", new Object[]{DBAConstants.DB_ACTION, atq});
                logger.log(Level.INFO, "{0}AlterTable query used :: {1}", new Object[]{DBAConstants.DB_ACTION, getSQLQueryForAlterTableObject(atq)});

                stmt = dbaParams.connection.prepareStatement(getSQLQueryForAlterTableObject(atq));
                if (isDatabase) {
                    stmt.execute();
                } else {
                    DataAccess.alterTable(atq);
                }
                logger.log(Level.INFO, "{0}Excess index has been deleted successfully for table :: {1}", new Object[]{DBAConstants.DB_ACTION, tableName});
                action = true;
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Error occurred while deleting the excess index ::", ex);
                isBlock(tableName, subTaskType, indexExcessList);
                action = false;
            } finally {
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while closing statement :: ", ex);
                }
            }
        }
        logger.log(Level.FINE, "------------------------------------------------------");
        return action;
    }

    protected boolean alterIndexMisMatch(String tableName, Map<String, List<String>> indexMisMatchMap, boolean isDatabase, SubTaskType subTaskType) {
        logger.log(Level.FINE, "------------------------------------------------------");
        logger.log(Level.INFO, "{0}Going to perform action for index mismatch task for table :: {1} :: isDatabase :: {2} :: indexMisMatchMap :: {3}", new Object[]{DBAConstants.DB_ACTION, tableName, isDatabase, indexMisMatchMap});
        boolean action = false;
        PreparedStatement stmt = null;
        TableDefinition tableDefinition = null;
        if (isDatabase && DBAUtil.isOpmDBSchemaTable(tableName, dbaParams)) {
            tableDefinition = dbaParams.tableDefinitionFromDBSchemaConf.get(tableName);
        } else {
            tableDefinition = dbaParams.tableDefinitionFromDD.get(tableName);
        }

        for (Map.Entry<String, List<String>> entry : indexMisMatchMap.entrySet()) {
            try {
                // IndexNameMisMatch entries hold "expected,mismatched"; for example,
                // T_IDX1,t_idx_old drops t_idx_old and then adds T_IDX1. The results of the two
                // calls are not checked here, and each call blocks its own failures.
                if (entry.getKey().equals("IndexNameMisMatch")) {
                    for (String indexName : entry.getValue()) {
                        String expectedIndex = indexName.split(",")[0];
                        String mismatchIndex = indexName.split(",")[1];
                        deleteExcessIndex(tableName, Arrays.asList(mismatchIndex), isDatabase, subTaskType);
                        addMissingIndex(tableName, Arrays.asList(expectedIndex), isDatabase, subTaskType);
                    }
                }
                // IndexColumnMisMatch entries are index names whose expected definition is applied
                // through modifyIndex. The change is executed as SQL on the DB path and applied as
                // metadata on the TD path.
                if (entry.getKey().equals("IndexColumnMisMatch")) {
                    for (String index : entry.getValue()) {
                        IndexDefinition indexDefinition = tableDefinition.getIndexDefinitionByName(index);
                        AlterTableQuery atq = new AlterTableQueryImpl(tableName);
                        atq.modifyIndex(indexDefinition);
                        if (!isDatabase) {
                            atq.setIsExecutable(false);
                        }
                        logger.log(Level.INFO, "{0}AlterTableQuery object used :: {1}", new Object[]{DBAConstants.DB_ACTION, atq});
                        logger.log(Level.INFO, "{0}AlterTable query used :: {1}", new Object[]{DBAConstants.DB_ACTION, getSQLQueryForAlterTableObject(atq)});
                        if (isDatabase) {
                            stmt = dbaParams.connection.prepareStatement(getSQLQueryForAlterTableObject(atq));
                            stmt.execute();
                        } else {
                            DataAccess.alterTable(atq);
                        }
                    }
                }
                // This line is reached for any key, including keys that neither branch handles, so
                // action reflects the last entry processed. A failure blocks the whole map's
                // printed form as a single name.
                logger.log(Level.INFO, "{0}Index mismatch has been corrected successfully for table :: {1}", new Object[]{DBAConstants.DB_ACTION, tableName});
                action = true;
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Error occurred while correcting the index mismatch ::", ex);
                isBlock(tableName, subTaskType, indexMisMatchMap.toString());
                action = false;
            } finally {
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while closing statement :: ", ex);
                }
            }
        }
        logger.log(Level.FINE, "------------------------------------------------------");
        return action;
    }

    private boolean forceActionWithUsing(String tableName, String columnName) {
        String dataType = "";
        // The target type is the configured type string for schema-config tables. Otherwise it is
        // the PostgreSQL type from itompgSQLGenerator, falling back to the definition's own data
        // type if that call throws.
        if (DBAUtil.isOpmDBSchemaTable(tableName, dbaParams) || DBAUtil.isFWADBSchemaTable(tableName, dbaParams)) {
            dataType = dbaParams.dbSchemaTablevsColumnType.get(tableName).get(columnName);
        } else {
            ColumnDefinition columnDefinition = dbaParams.tableDefinitionFromDD.get(tableName).getColumnDefinitionByName(columnName);
            try {
                dataType = itompgSQLGenerator.getDBDataType(columnDefinition);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "xception while trying to get datatype from PostgresSQLGenerator ", ex);
                dataType = columnDefinition.getDataType();
            }
        }
        logger.log(Level.INFO, "{0}Going to force action for data type mismatch for table :: {1} :: columnName :: {2} :: dataType :: {3} ", new Object[]{DBAConstants.DB_ACTION, tableName, columnName, dataType});

        PreparedStatement stmt = null;
        // The USING clause casts the existing values during the change. For example, column STATUS
        // with type integer gives ALTER TABLE T ALTER COLUMN STATUS TYPE integer USING
        // STATUS::integer;. A failed cast returns false without blocking, and the caller does the
        // blocking.
        String usingAlterQuery = "ALTER TABLE " + tableName + " ALTER COLUMN " + columnName + " TYPE " + dataType + " USING " + columnName + "::" + dataType + ";";
        try {
            logger.log(Level.INFO, "Query to be executed :: {0}", usingAlterQuery);
            stmt = dbaParams.connection.prepareStatement(usingAlterQuery);
            stmt.execute();
            logger.log(Level.INFO, "Data type mismatch updated successfully with USING query for {0}.{1}", new Object[]{tableName, columnName});
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " [DB_ACTION] Error while trying to update datatype with using query ", ex);
            return false;
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, " [DB_ACTION] Error while closing PreparedStatement ", ex);
            }
        }
    }


    protected boolean checkPGSQLCorruption(Connection connection, String tableName, Map<String, Object> pgsqlCorruptionDetails, SubTaskType subTaskType) {
        // This instance wrapper runs the static handler with this class's logger and blocks the
        // table under its own name when handling fails.
        boolean status = handleCorruptions(connection, tableName, pgsqlCorruptionDetails, logger);
        if (!status) {
            isBlock(tableName, subTaskType, tableName);
        }
        return status;
    }

    public static boolean handleCorruptions(Connection connection, String tableName, Map<String, Object> pgsqlCorruptionDetails, Logger corruptionHandlerLog) {
        // handledCorruptions remembers every error message already acted on. Meeting one again
        // means the last repair did not change the error, so the method gives up with false. The
        // list is also stored in pgsqlCorruptionDetails under HandledCorruptions, where the caller
        // can see it.
        List<String> handledCorruptions = new ArrayList<>();
        String errorMsg = (String) pgsqlCorruptionDetails.get("ErrorMessage");
        int count = 0;
        try {
            // Because of the do-while with "++count <= MAX_CORRUPTION_HANDLE_COUNT" (3), the body
            // runs at most four times (count 0, 1, 2, 3) before giving up. A repeated message ends
            // it sooner.
            do {
                if (handledCorruptions.contains(errorMsg)) {
                    return false;
                }
                handledCorruptions.add(errorMsg);

                pgsqlCorruptionDetails.put("HandledCorruptions", handledCorruptions);
                // Only messages of the PGSQL_CORRUPTION_1 type get a specific repair. The relation
                // file number is cut out of the message, pg_class supplies its name and kind, and
                // the kind selects the repair. Other messages only get the table reindexed.
                if (errorMsg.contains(DBAConstants.PgSQLCorruption.PGSQL_CORRUPTION_1.getType())) {
                    String relfilenode = getRelfilenodeFromException(errorMsg, false, corruptionHandlerLog);
                    getRelfilenodeDetails(connection, relfilenode, pgsqlCorruptionDetails, corruptionHandlerLog);
                    corruptionHandlerLog.log(Level.INFO, "Going to handle corruption for Table: {0} :: Corruption details :: {1}", new Object[]{tableName, pgsqlCorruptionDetails});
                    String relname = (String) pgsqlCorruptionDetails.get("relname");
                    String relkindStr = (String) pgsqlCorruptionDetails.get("relkind");
                    PgSQLCorruption relkind = DBAConstants.PgSQLCorruption.getPgSQLCorruptionType(relkindStr);

                    corruptionHandlerLog.log(Level.INFO, "relname :: {0} :: relkind :: {1}", new Object[]{relname, relkind});
                    switch (relkind) {
                        // For a corrupt table file, the table is truncated first. A new empty file
                        // is created only if truncation failed for a reason other than referencing
                        // foreign keys, and then the table is reindexed.
                        case ORGINAL_TABLE:
                            truncateTable(connection, tableName, pgsqlCorruptionDetails, corruptionHandlerLog);
                            if ((boolean) pgsqlCorruptionDetails.get("NeedNewFile")) {
                                createNewFileWithRelfilenode(errorMsg, corruptionHandlerLog);
                            }
                            reindex(connection, tableName, "TABLE", relfilenode, corruptionHandlerLog);
                            break;
                        // For a toast file, the file is recreated and the owning table is
                        // reindexed, without truncating.
                        case TOAST_TABLE:
                            createNewFileWithRelfilenode(errorMsg, corruptionHandlerLog);
                            reindex(connection, tableName, "TABLE", relfilenode, corruptionHandlerLog);
                            break;
                        // A corrupt index only needs that index rebuilt, addressed by its relname.
                        case INDEX:
                            reindex(connection, relname, "INDEX", relfilenode, corruptionHandlerLog);
                            break;
                        default:
                            reindex(connection, tableName, "TABLE", relfilenode, corruptionHandlerLog);
                            corruptionHandlerLog.log(Level.INFO, "Corruption in {0} of relkind {1} cannot be handled. Reindexing table done.", new Object[]{relname, relkind});
                    }
                } else {
                    corruptionHandlerLog.log(Level.INFO, "Corruption cannot be handled for Table: " + tableName + " :: Corruption details: " + pgsqlCorruptionDetails + " :: Proceeding with reindexing the table.");
                    reindex(connection, tableName, "TABLE", null, corruptionHandlerLog);
                }
                // On success the loop ends with true. On failure, recheckForCorruption has stored
                // the new error message if PostgreSQL raised it, and the loop runs again with that
                // message. Any other recheck error leaves the message unchanged, so the next pass
                // returns false because the message was already handled.
                if (recheckForCorruption(connection, tableName, pgsqlCorruptionDetails, corruptionHandlerLog)) {
                    corruptionHandlerLog.log(Level.INFO, "Corruption has been handled for Table: " + tableName + " :: Corruption details: " + pgsqlCorruptionDetails);
                    return true;
                }
                errorMsg = (String) pgsqlCorruptionDetails.get("ErrorMessage");
            } while (++count <= DBAConstants.MAX_CORRUPTION_HANDLE_COUNT);
            corruptionHandlerLog.log(Level.INFO, "Corruption handling is running for more than 3 times, so exiting corruption handling for Table: " + tableName + " :: Corruption details: " + pgsqlCorruptionDetails);
            return false;
        } catch (Exception e) {
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while handling corruption for table: " + tableName + " :: ", e);
        }
        return false;
    }


    private static boolean recheckForCorruption(Connection connection, String tableName, Map<String, Object> pgsqlCorruptionDetails, Logger corruptionHandlerLog) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            corruptionHandlerLog.log(Level.INFO, "Going to recheck PgSQL corruption for table: {0}", tableName);
            // The whole table is read so that any remaining bad block raises an error: first
            // COUNT(*), then SELECT * in pages of pgsql.corruption.recheck.rowiteratelimit rows
            // (default 5000). With 12000 rows the offsets are 0, 5000 and 10000. An empty table is
            // checked by the count alone.
            String countQuery = "SELECT COUNT(*) FROM " + tableName;
            ps = connection.prepareStatement(countQuery);
            rs = ps.executeQuery();
            long tableRowCount = 0;
            while (rs.next()) {
                tableRowCount = rs.getLong(1);
            }
            ps.close();
            corruptionHandlerLog.log(Level.INFO, "\"{0}\" query executed successfully..!", countQuery);
            long rowIterateLimit = Long.parseLong(System.getProperty("pgsql.corruption.recheck.rowiteratelimit", "5000"));
            for (long rowIterateOffset = 0; rowIterateOffset < tableRowCount; rowIterateOffset += rowIterateLimit) {
                String query = "SELECT * FROM " + tableName + " LIMIT " + rowIterateLimit + " OFFSET " + rowIterateOffset;
                corruptionHandlerLog.log(Level.INFO, "Going to execute query: {0}", query);
                // Each page gets its own statement, closed with its result set once it has run.
                ps = connection.prepareStatement(query);
                ps.executeQuery();
                ps.close();
            }
        } catch (PSQLException ex) {
            // Only a PSQLException updates ErrorMessage, which handleCorruptions uses on its next
            // pass. Other errors, such as a non-numeric limit property, return false without
            // changing it.
            pgsqlCorruptionDetails.put("ErrorMessage", ex.getMessage());
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred during recheck for corruption: ", ex);
            return false;
        } catch (Exception e) {
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred during recheck for corruption: ", e);
            return false;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while closing result set: ", ex);
            }
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception ex) {
                corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while closing statement: ", ex);
            }
        }
        return true;
    }

    private static String getRelfilenodeFromException(String exceptionMsg, boolean withDBOID, Logger corruptionHandlerLog) {
        String relfilenode = null;
        try {
            // The text after base/ is cut up to the closing double quote. For a message naming
            // "base/16384/24576", the result is 24576, or 16384-24576 when withDBOID is set. A
            // message without base/ gives null, and a malformed one is logged.
            if (exceptionMsg.contains("base/")) {
                int dbOidStart = exceptionMsg.indexOf("base/") + "base/".length();
                int dbOidEnd = exceptionMsg.indexOf("/", dbOidStart);
                int relfilenodeEnd = exceptionMsg.indexOf("\"", dbOidEnd);
                relfilenode = exceptionMsg.substring(dbOidEnd + 1, relfilenodeEnd);
                if (withDBOID) {
                    relfilenode = exceptionMsg.substring(dbOidStart, dbOidEnd) + "-" + relfilenode;
                }
            }
        } catch (Exception e) {
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while getting relfilenode from Error message: ", e);
        }
        return relfilenode;
    }

    private static void getRelfilenodeDetails(Connection connection, String relfilenode, Map<String, Object> pgsqlCorruptionDetails, Logger corruptionHandlerLog) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Looks up the name and kind of the relation that owns the file. A null or non-numeric
            // relfilenode makes parseLong throw, which is only logged and leaves the map
            // unchanged, as does a lookup with no matching row. Values are stored as strings, so a
            // SQL NULL becomes the text "null".
            String query = "SELECT RELNAME, RELKIND FROM PG_CLASS WHERE RELFILENODE=?";
            ps = connection.prepareStatement(query);
            ps.setLong(1, Long.parseLong(relfilenode));
            rs = ps.executeQuery();
            if (rs.next()) {
                pgsqlCorruptionDetails.put("relname", String.valueOf(rs.getString("relname")));
                pgsqlCorruptionDetails.put("relkind", String.valueOf(rs.getString("relkind")));
                pgsqlCorruptionDetails.put("relfilenode", relfilenode);
            }
        } catch (Exception e) {
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while getting relfilenode details from pg_class: ", e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while closing result set: ", ex);
            }
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception ex) {
                corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while closing statement: ", ex);
            }
        }
    }

    private static void reindex(Connection connection, String name, String type, String relfilenode, Logger corruptionHandlerLog) {
        PreparedStatement ps = null;
        Map relDetails = new HashMap();
        try {
            // The pg_class lookup runs only when type or name is missing and a relfilenode is
            // known.
            if ((type == null || name == null) && relfilenode != null) {
                getRelfilenodeDetails(connection, relfilenode, relDetails, corruptionHandlerLog);
            }
            // The relkind entry is mapped to the REINDEX type below. When type and name were both
            // supplied, relDetails is empty, and this block has no effect.
            String relkind = (String) relDetails.get("relkind");
            if (DBAConstants.PgSQLCorruption.ORGINAL_TABLE.getType().equals(relkind) || DBAConstants.PgSQLCorruption.TOAST_TABLE.getType().equals(relkind)) {
                relkind = "TABLE";
            } else if (DBAConstants.PgSQLCorruption.INDEX.getType().equals(relkind)) {
                relkind = "INDEX";
            }
            type = type == null ? relkind : type; // prioritized the value passed. so when reindex is called with "INDEX" type while handling index corruption.
            name = name == null ? (String) relDetails.get("relname") : name;
            corruptionHandlerLog.log(Level.INFO, "Going to reindex " + type + " :: " + name);
            // Name and type are concatenated into REINDEX because identifiers cannot be bound.
            // Errors are only logged, so a failed reindex does not stop handleCorruptions, whose
            // recheck then decides the outcome.
            String query = "REINDEX " + type + " " + name;
            ps = connection.prepareStatement(query);
            ps.execute();
        } catch (Exception e) {
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while reindexing " + name + " :: ", e);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception ex) {
                corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while closing statement: ", ex);
            }
        }
    }

    private static void truncateTable(Connection connection, String tableName, Map<String, Object> pgsqlCorruptionDetails, Logger corruptionHandlerLog) {
        PreparedStatement ps = null;
        try {
            corruptionHandlerLog.log(Level.INFO, "Going to truncate table :: {0}", tableName);
            // The outcome is recorded for handleCorruptions. Success sets TableTrunctaed true and
            // NeedNewFile false. A failure sets NeedNewFile true, unless PostgreSQL refused
            // because other tables reference this one. A failure with a null message throws from
            // the catch and ends handleCorruptions with false.
            String query = "TRUNCATE TABLE " + tableName;
            ps = connection.prepareStatement(query);
            ps.execute();
            pgsqlCorruptionDetails.put("TableTrunctaed", true);
            pgsqlCorruptionDetails.put("NeedNewFile", false);
        } catch (Exception e) {
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while truncating " + tableName + " :: ", e);
            pgsqlCorruptionDetails.put("TableTrunctaed", false);
            pgsqlCorruptionDetails.put("NeedNewFile", true);
            if (e.getMessage().contains("ERROR: cannot truncate a table referenced in a foreign key constraint")) {
                corruptionHandlerLog.log(Level.SEVERE, "Truncating for Table :: {0} can't be done as it has child table reference.", tableName);
                pgsqlCorruptionDetails.put("NeedNewFile", false);
            }
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception ex) {
                corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while closing statement: ", ex);
            }
        }
    }

    private static void createNewFileWithRelfilenode(String errorMsg, Logger corruptionHandlerLog) {
        String filePath = null;
        try {
            // Builds db.home/data/base/<database oid>/<relfilenode> from the message; for example,
            // base/16384/24576 under a db.home of /opt/pgsql gives
            // /opt/pgsql/data/base/16384/24576. createNewFile makes an empty file only if none
            // exists. A message without base/ leaves relfilenode null, and the resulting exception
            // is only logged.
            String relfilenode = getRelfilenodeFromException(errorMsg, true, corruptionHandlerLog);
            filePath = System.getProperty("db.home") + File.separator + "data" + File.separator + "base" + File.separator + relfilenode.substring(0, relfilenode.indexOf("-")) + File.separator + relfilenode.substring(relfilenode.indexOf("-") + 1);
            corruptionHandlerLog.log(Level.INFO, "Going to create new relation file: " + filePath);
            File file = new File(filePath);
            if (file.createNewFile()) {
                corruptionHandlerLog.log(Level.INFO, "New relation file: " + filePath + " has been created.");
            }
        } catch (Exception e) {
            corruptionHandlerLog.log(Level.SEVERE, "Exception occurred while creating new relation file " + filePath + " :: ", e);
        }
    }


    private boolean takeBackup(String tableName) {

        logger.log(Level.INFO, "Entered into takeBackup for table [{0}]", tableName);
        // Backups go to SERVER_HOME/Patch/DBAnalyzer/DBAnalyzer_Cleanup_<time>. The time is
        // formatted as month and day, then hour, minute and second, so calls within one second
        // share a directory.
        String backupDir = DBAConstants.SERVER_HOME + File.separator + "Patch" + File.separator + "DBAnalyzer" + File.separator + "DBAnalyzer_Cleanup_" + new SimpleDateFormat("MMMd_HHmmss").format(new Date()) + File.separator;
        boolean status = false;
        try {
            List<String> childTables;
            // Tables whose foreign keys reference this table are collected through
            // DBAUtil.getAllChildTables. They are backed up before the table itself, which is
            // appended last.
            if (MetaDataUtil.getReferringForeignKeyDefinitions(tableName) != null) {
                childTables = DBAUtil.getAllChildTables(MetaDataUtil.getReferringForeignKeyDefinitions(tableName));
            } else {
                childTables = new ArrayList<>();
            }
            logger.log(Level.INFO, "childTables :: {0}", childTables);
            childTables.add(tableName);

            // The DBAnalyzer_Cleanup_Dir system property is set only when this call creates the
            // directory, so it names the most recently created backup directory.
            if (!new File(backupDir).exists()) {
                logger.log(Level.INFO, "Going to take create backup directory :: {0}", new File(backupDir).mkdirs());
                System.setProperty("DBAnalyzer_Cleanup_Dir", backupDir);
            }
            // PostgreSQL backups use COPY, and other databases are written row by row.
            if (dbaParams.isPgSQLDB) {
                status = takeBackupPgSQL(childTables, backupDir);
            } else {
                status = takeBackupMSSQL(childTables, backupDir);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while taking backup ", ex);
            status = false;
        }
        return status;
    }

    /**
     * Writes each table with COPY TO STDOUT in PostgreSQL text format, one file per table. A table
     * whose file already exists is not copied again. The first failure returns false, and
     * remaining tables are not written. The file of a failed copy is deleted, so a later call does
     * not take it for a finished backup.
     */
    private boolean takeBackupPgSQL(List<String> tables, String backupDir) {
        logger.log(Level.INFO, "Entered for {0}", tables);
        try {
            // CopyManager needs dbaParams.connection to be a PostgreSQL BaseConnection. Any other
            // connection fails the cast, and the method returns false.
            CopyManager copyManager = new CopyManager((BaseConnection) dbaParams.connection);
            for (String tableName : tables) {
                String filePath = backupDir + tableName + ".txt";
                if (!new File(filePath).exists()) {
                    logger.log(Level.INFO, "Going to take backup for table [{0}] in file :: {1}", new Object[]{tableName, filePath});
                    try (OutputStream outputStream = new FileOutputStream(filePath)) {
                        copyManager.copyOut("COPY " + tableName + " TO STDOUT", outputStream);
                    } catch (Exception ex) {
                        new File(filePath).delete();
                        throw ex;
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while taking backup ", ex);
            return false;
        }
    }

    private boolean takeBackupMSSQL(List<String> tables, String backupDir) {
        logger.log(Level.INFO, "Entered for {0}", tables);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            // Each table is queried even when its file already exists, but rows are written only
            // to a new file. The first failure returns false, and later tables are skipped.
            for (String childName : tables) {
                logger.log(Level.INFO, "Going to take backup for table {0}", childName);
                String query = "SELECT * FROM " + childName;
                ps = dbaParams.connection.prepareStatement(query);

                rs = ps.executeQuery();

                File file = new File(backupDir + childName + ".txt");
                if (!file.exists()) {
                    FileWriter writer = new FileWriter(file);
                    try {
                        int columnCount = rs.getMetaData().getColumnCount();
                        // Values are joined with commas, one line per row, without quoting. A SQL
                        // NULL is written as the text "null", because Writer.append writes "null"
                        // for a null sequence.
                        while (rs.next()) {
                            for (int i = 1; i <= columnCount; i++) {
                                writer.append(rs.getString(i));
                                if (i < columnCount) {
                                    writer.append(",");
                                }
                            }
                            writer.append("\n");
                        }
                        logger.log(Level.INFO, "Backup completed for table {0}", childName);
                    } finally {
                        try {
                            if (writer != null) {
                                writer.close();
                            }
                        } catch (Exception ex) {
                            logger.log(Level.INFO, "Exception while closing FileWriter ", ex);
                        }
                    }
                }
                rs.close();
                ps.close();
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while taking backup ", ex);
            return false;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing resultset ", ex);
            }
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing statement ", ex);
            }
        }
        return true;
    }

    /**
     * Drops (isDrop true) or re-adds (isDrop false) the foreign keys of other tables that refer to the given table.
     *
     * @param tableName
     * @param isDrop
     * @return
     */
    private boolean alterConstraints(String tableName, String constraintColumns, boolean isDrop) {
        PreparedStatement stmt = null;
        boolean action = true; // default is true only for handling error cases of fk. In other cases it works fine.
        logger.log(Level.INFO, "Entered for table [{0}] :: isDrop :: {1}", new Object[]{tableName, isDrop});
        try {
            // Works on the foreign keys of other tables that reference tableName, as MetaDataUtil
            // reports them. A null result means there are none and leaves action true.
            List<ForeignKeyDefinition> refFkDefs = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
            if (refFkDefs != null) {
                if (isDrop) {
                    // Drop mode compares sorted lists: constraintColumns B,A becomes [A, B] and
                    // matches an FK whose parent columns sort to [A, B]. A matching FK is dropped
                    // on its child table, and its name is added to dbaParams.alteredConstraints
                    // for the later re-add.
                    List<String> constraintColumnsList = Arrays.asList(constraintColumns.split(","));
                    Collections.sort(constraintColumnsList);
                    for (ForeignKeyDefinition refFkDef : refFkDefs) {
                        List<String> refFKColumns = refFkDef.parentColumnNames();
                        Collections.sort(refFKColumns);
                        logger.log(Level.INFO, "constraintColumns :: {0}", constraintColumns);
                        logger.log(Level.INFO, "refFKColumns :: {0} :: constraintColumnsList :: {1}", new Object[]{refFKColumns, constraintColumnsList});
                        if (refFKColumns.equals(constraintColumnsList)) {
                            try {
                                AlterTableQuery atq = new AlterTableQueryImpl(refFkDef.getSlaveTableName());
                                atq.removeForeignKey(refFkDef.getName());
                                String removeFKQuery = getSQLQueryForAlterTableObject(atq);
                                logger.log(Level.INFO, "Alter query to drop referring FK :: {0}", removeFKQuery);
                                stmt = dbaParams.connection.prepareStatement(removeFKQuery);
                                stmt.execute();
                                dbaParams.alteredConstraints.add(refFkDef.getName());
                            } catch (Exception ex) {
                                logger.log(Level.SEVERE, "Error while dropping fk constraints executed for duplicate or orphan ", ex);
                                logger.log(Level.SEVERE, "Exception message :: {0}", ex.getMessage());
                                // An FK that is already gone counts as dropped. Messages
                                // containing "does not exist" or ending in "is not a constraint"
                                // are skipped without failing, but the name is not recorded, so
                                // that FK is not re-added.
                                if(ex.getMessage() != null && (ex.getMessage().contains("does not exist") || ex.getMessage().endsWith("is not a constraint"))) {
                                    continue;
                                }
                                action = false;
                            }
                        } else {
                            logger.log(Level.INFO, "FK reference column and the duplicated columns are not same. Hence skipping.");
                        }
                    }
                } else {
                    logger.log(Level.INFO, "dbaParams.alteredConstraints ::  " + dbaParams.alteredConstraints);
                    logger.log(Level.INFO, "refFkDefs ::  " + refFkDefs);
                    // Re-add mode restores only the FKs recorded in alteredConstraints. It then
                    // clears the set even if a re-add failed, so a later call does not retry that
                    // FK.
                    for (ForeignKeyDefinition refFkDef : refFkDefs) {
                        if (dbaParams.alteredConstraints.contains(refFkDef.getName())) {
                            try {
                                AlterTableQuery atq = new AlterTableQueryImpl(refFkDef.getSlaveTableName());
                                atq.addForeignKey(refFkDef);
                                String addFKQuery = getSQLQueryForAlterTableObject(atq);
                                logger.log(Level.INFO, "Alter query to add referring FK :: {0}", addFKQuery);
                                stmt = dbaParams.connection.prepareStatement(addFKQuery);
                                stmt.execute();
                            } catch (Exception ex) {
                                logger.log(Level.SEVERE, "Error while adding fk constraints executed for duplicate ", ex);
                                action = false;
                            }
                        }
                    }
                    dbaParams.alteredConstraints.clear();
                }
            } else {
                logger.log(Level.INFO, "table {0} does not have a referring FK.", tableName);
            }
        } catch (Exception ex) {
            // An exception outside the per-FK tries is only logged, and action keeps the value it
            // had.
            logger.log(Level.SEVERE, "Error while alterConstraints ", ex);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Error while closing statement ", ex);
            }
        }
        logger.log(Level.SEVERE, "return value :: {0}", action);
        return action;
    }

    private String getDefValConstraintName(String tableName, String columnName) {
        String defConstraintName = null;
        // PostgreSQL returns null at once. Elsewhere the three placeholders are bound to table,
        // column and table. When there are several rows, the last row's name wins, and no row or
        // an error gives null.
        if (!dbaParams.isPgSQLDB) {
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                String defValConstraintNameQuery = getSQLToFetchDefValConstraintName();
                logger.log(Level.INFO, "Going to execute query to retrieve default constraint name :: {0}", defValConstraintNameQuery);
                stmt = dbaParams.connection.prepareStatement(defValConstraintNameQuery);
                stmt.setString(1, tableName);
                stmt.setString(2, columnName);
                stmt.setString(3, tableName);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    defConstraintName = rs.getString(2);
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while retrieving default constraint name ", ex);
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Error while closing ResultSet ", ex);
                }
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Error while closing PreparedStatement ", ex);
                }
            }
            logger.log(Level.INFO, "default constraint name to be returned :: {0}", defConstraintName);
        }
        return defConstraintName;
    }

    private String getSQLToFetchDefValConstraintName() {
        // Nested subselects over sysconstraints, sysobjects and syscolumns find the constraint
        // attached to the named table's named column with xtype 'D'. The three ? placeholders are
        // bound by getDefValConstraintName in the order table, column, table.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT constid, name, xtype, colid FROM sysconstraints c,sysobjects o WHERE o.id = c.constid AND c.id = (SELECT s.id FROM sysobjects s WHERE xtype = 'U' and name = ");
        sb.append("?");
        sb.append(") and xtype = 'D' and colid = (SELECT colid FROM syscolumns WHERE name = ");
        sb.append("?");
        sb.append(" and id = (SELECT id FROM sysobjects WHERE xtype = 'U' and name = ");
        sb.append("?");
        sb.append("))");
        return sb.toString();
    }
}
