/*
 * Checks existing table data against pending data-dictionary changes (new NOT NULL columns, new
 * unique columns, reduced column sizes, changed data types and changed primary or unique key
 * constraints) and records which tables the change would break. doDDNewChangeAnalysis reads the
 * configured sub-tasks and routes each one to an analysis method. That method reads its per-table
 * change map from the analyzer config, drops excluded tables, and usually runs a SQL query over
 * the JDBC connection held in dbaParams. A table with a problem is added to
 * dbaParams.tableDiffMap. When the sub-task allows action, an external hook is called and the same
 * scan is rerun; if the problem is gone, setIssueFixed records it, and if it stays unresolved on a
 * blocking sub-task, dbaParams.isExit is set.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.me.opmanager.dbmanager.ITOMMssqlDBAdapter;
import com.adventnet.me.opmanager.dbmanager.ITOMPostgresDBAdapter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no state of its own beyond dbaParams, so every result (diff map, fixed issues, exit flag)
 * is written back into that shared object for the caller to read after doDDNewChangeAnalysis
 * returns.
 */
public class DDNewChangeAnalyzeUtil {
    private static Logger logger = Logger.getLogger(DBAConstants.LOGGER_NAME);
    /**
     * Shared analyzer context: the open JDBC connection, the analyzer config, the base table
     * definitions, the external hooks and the output maps and flags that the analysis methods
     * fill.
     */
    private DBAParams dbaParams;

    /**
     * Keeps a reference to the caller's DBAParams rather than a copy, so every write made by the
     * analysis methods is visible to the caller.
     */
    protected DDNewChangeAnalyzeUtil(DBAParams dbaParams) {
        this.dbaParams = dbaParams;
    }

    /**
     * Entry point: reports progress, returns early unless the new-change task is configured and
     * marked for scanning, then hands every configured sub-task to doAnalysis one at a time.
     */
    protected void doDDNewChangeAnalysis() {
        // The value 90 is passed through to the progress display unchanged.
        DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(),"Performing new change analysis",90);
        // A missing task entry and a task with scanning turned off are treated alike: a warning is
        // logged and no sub-task runs.
        if (dbaParams.analyzerConfig.getDBATaskDetails(DBATask.TaskType.DD_NEW_CHANGE_ANALYSIS) == null ||
                !dbaParams.analyzerConfig.getDBATaskDetails(DBATask.TaskType.DD_NEW_CHANGE_ANALYSIS).isScan()) {
            logger.log(Level.WARNING,"{0} is disabled or not configured for DBAType :: {1}", new Object[]{DBATask.TaskType.DD_NEW_CHANGE_ANALYSIS.toString(), dbaParams.analyzerConfig.getDBAType().toString()});
            return;
        }

        logger.log(Level.INFO, "{0} is enabled for DBAType :: {1}", new Object[]{DBATask.TaskType.DD_NEW_CHANGE_ANALYSIS.toString(), dbaParams.analyzerConfig.getDBAType().toString()});

        // Each entry pairs a sub-task type with its settings. The value may be null or switched
        // off; doAnalysis filters those out, so the loop itself does no checking.
        Map<DBASubTask.SubTaskType, DBASubTask> subTasks = dbaParams.analyzerConfig.getDBATaskDetails(DBATask.TaskType.DD_NEW_CHANGE_ANALYSIS).getSubTasks();
        for (Map.Entry<DBASubTask.SubTaskType, DBASubTask> entry : subTasks.entrySet()) {
            doAnalysis(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Rejects null or non-scanning sub-tasks, then picks the one analysis method that matches the
     * sub-task type.
     */
    private void doAnalysis(DBASubTask.SubTaskType subTaskType, DBASubTask subTask) {
        if (subTask == null || !subTask.isScan()) {
            logger.log(Level.WARNING, "{0} is disabled or not configured for scanning. Hence returning without scanning", subTaskType.toString());
            return;
        }
        // Each of the six handled types reads its own key from getDDNewChangeProps, so a type only
        // does work when the config holds data under that key.
        switch (subTaskType) {
            case NOT_NULL_ADDED_COLUMN:
                doNotNullColAnalysis(subTask);
                break;
            case UK_ADDED_COLUMN:
                doUniqueColAnalysis(subTask);
                break;
            case MAX_SIZE_REDUCED_COLUMN:
                doMaxSizeRedColAnalysis(subTask);
                break;
            case DATA_TYPE_MODIFIED_COLUMN:
                doDataTypeCompColAnalysis(subTask);
                break;
            case PK_CONSTRAINT_MODIFIED_COLUMN:
                doPKConsModColAnalysis(subTask);
                break;
            case UK_CONSTRAINT_MODIFIED_COLUMN:
                doUKConsModColAnalysis(subTask);
                break;
            // Any other sub-task type is logged at SEVERE and otherwise ignored; it does not set
            // isExit.
            default:
                logger.log(Level.SEVERE,  "{0}Scan is not specified for subTaskType [ {1} ]", new Object[]{DBAConstants.DB_SCAN, subTaskType.toString()});
                break;
        }
    }

    /**
     * Finds tables whose rows would break a newly added NOT NULL rule. The input maps each table
     * name to the columns that gain the rule, and a table counts as failing when any of those
     * columns holds a NULL.
     */
    private void doNotNullColAnalysis(DBASubTask subTask) {
        // The props value is cast without a type check, so the entry stored under this key must be
        // a map of table name to column-name list.
        Map<String, List<String>> notNullAddedCol = (Map<String, List<String>>) dbaParams.analyzerConfig.getDDNewChangeProps().get(DBAConstants.PROPS_DD_NOT_NULL_ADDED_COLUMN);
        logger.log(Level.INFO, "notNullAddedCol :: [ {0} ]", notNullAddedCol);
        // A missing or empty map means there is nothing to check, and the whole sub-task is a
        // no-op.
        if(notNullAddedCol == null || notNullAddedCol.isEmpty()) {
            logger.log(Level.INFO, "{0} is empty, hence returning without scanning", DBAConstants.PROPS_DD_NOT_NULL_ADDED_COLUMN);
            return;
        }

        // Tables are handled independently. Setting isExit for one table does not stop the loop,
        // so later tables are still scanned and recorded.
        for(Map.Entry<String, List<String>> entry : notNullAddedCol.entrySet()) {
            String tableName = entry.getKey();
            // Skip lists are compared against the lowercased table name, so they must hold
            // lowercase entries to match. The global list is checked before the sub-task's own
            // list.
            if(dbaParams.analyzerConfig.getDDTablesToSkip() != null && dbaParams.analyzerConfig.getDDTablesToSkip().contains(tableName.toLowerCase())) {
                logger.log(Level.WARNING, "{0} is configured for global skip tables. Hence ignoring doNotNullColAnalysis", tableName);
                continue;
            }
            if(subTask.getSkipTables() != null && subTask.getSkipTables().contains(tableName.toLowerCase())) {
                logger.log(Level.WARNING, "{0} is configured for skip tables in [ {1} ] subtask. Hence ignoring doNotNullColAnalysis", new Object[]{tableName, subTask.getSubTaskName()});
                continue;
            }

            List<String> columnList = entry.getValue();

            // Returns true for a NULL found, for an empty column list, and for a failed query.
            // Only a confirmed zero count clears the table.
            boolean isColHasNullValue = doNotNullColScan(tableName, columnList);
            logger.log(Level.INFO, "{0}tableName :: {1} - isColHasNullValue [ {2} ]", new Object[]{DBAConstants.DB_SCAN, tableName, isColHasNullValue});
            if(isColHasNullValue) {
                logger.log(Level.SEVERE, " [DB_ERROR]  doNotNullColAnalysis :: [" + subTask.getSubTaskName() + "] tableName :: " + tableName);
                // getOrDefault followed by put works whether or not the table already had entries
                // from an earlier sub-task. The TreeMap keeps sub-task types in enum declaration
                // order, and the value stored is the sub-task name.
                Map<DBASubTask.SubTaskType, Object> diffMap = dbaParams.tableDiffMap.getOrDefault(tableName, new TreeMap<>());
                diffMap.put(subTask.getSubTaskType(), subTask.getSubTaskName());
                dbaParams.tableDiffMap.put(tableName, diffMap);

                // The table is recorded in tableDiffMap before any fix is tried, so it stays there
                // even if the hook later resolves the problem. Fixed tables are listed separately
                // in fixedIssuesMap.
                boolean isAction = subTask.isAction();
                logger.log(Level.INFO, "{0} action status :: {1}", new Object[]{subTask.getSubTaskName(), isAction});
                boolean isResolved = false;
                if(isAction) {
                    // Resolution is judged by rescanning after the hook, not by anything the hook
                    // returns.
                    isResolved = doNullColAction(tableName, columnList);
                    if(isResolved) {
                        logger.log(Level.INFO, " [DB_ACTION] Issue fixed successfully for :: [" + tableName + "] :: Issue :: [" + subTask.getSubTaskName() + "]");
                        setIssueFixed(tableName, subTask.getSubTaskType());
                    }
                }
                logger.log(Level.INFO, "{0}SubTaskType :: {1} - Issue resolved status [ {2} ] and block status for [ {3} ] for tableName :: {4}, columnList :: {5}", new Object[]{DBAConstants.DB_ACTION, subTask.getSubTaskName(), isResolved, subTask.isBlock(), tableName, columnList});
                // isExit is set only when the issue is still present after any action and the
                // sub-task is marked as blocking; a non-blocking sub-task only logs and records.
                if(!isResolved && subTask.isBlock()) {
                    logger.log(Level.SEVERE, "{0}NULL VALUES PRESENT FOR NEWLY NOT NULL MODIFIED COLUMN. TABLENAME :: {1}, COLUMNNAME :: {2}", new Object[]{DBAConstants.DB_ERROR, tableName, columnList});
                    // Only ever set to true here, never cleared, so one blocking failure in any
                    // table or sub-task keeps the flag raised.
                    dbaParams.isExit = true;
                }
            }
        }
    }

    /**
     * Runs one COUNT over rows where any listed column is NULL and reports whether that count was
     * anything other than zero. For columns [A, B] on table T the query is "SELECT COUNT(*) FROM T
     * WHERE A IS NULL OR B IS NULL", with the names formatted by DBAUtil for the database type.
     */
    private boolean doNotNullColScan(String tableName, List<String> columnList) {
        // Starts as true so that every path except a successful zero count reports NULLs present.
        boolean isColHasNullValue = true;

        // Conditions are ORed, so one NULL in any of the columns is enough to fail the whole
        // table.
        StringJoiner notNullCol = new StringJoiner(" OR ");
        for(String columnName: columnList) {
            notNullCol.add(DBAUtil.getDBSpecificColumnName(columnName, dbaParams.isPgSQLDB) + " IS NULL");
        }

        // An empty column list leaves the joiner empty. In that case no query is run and the
        // method returns true, so the table is treated as failing.
        if(notNullCol.toString() == null || notNullCol.toString().isEmpty()) {
            logger.log(Level.INFO, "{0}columnList :: [ {1} ] is emtpy for tableName :: [ {2} ], hence skipping doNotNullColScan", new Object[]{DBAConstants.DB_SCAN, columnList, tableName});
            return true;
        }

        // The table name is inserted as given, with no DB-specific formatting, unlike the column
        // names.
        StringJoiner stringJoiner = new StringJoiner(" ");
        stringJoiner
                .add("SELECT")
                .add("COUNT(*)")
                .add("FROM")
                .add(tableName)
                .add("WHERE")
                .add(notNullCol.toString());

        String qry = stringJoiner.toString();
        logger.log(Level.INFO, "{0}Query to be executed for the tableName :: {1}, columnList :: {2} :: {3}", new Object[]{DBAConstants.DB_SCAN, tableName, columnList, qry});

        // try-with-resources closes the statement and result set; the shared connection itself
        // stays open for the next scan.
        try (PreparedStatement stmt = dbaParams.connection.prepareStatement(qry);
             ResultSet rs = stmt.executeQuery()) {

            // -1 survives only if the query returns no row, and since it is not zero it counts as
            // NULLs present.
            long nullRowsCount = -1;

            if (rs.next()) {
                nullRowsCount = rs.getLong(1);
            }
            logger.log(Level.INFO, "{0}nullRowsCount for the tableName :: {1} :: {2}", new Object[]{DBAConstants.DB_SCAN, tableName, nullRowsCount});

            // Only an exact zero clears the flag. A positive count, or a query that threw and
            // jumped to the catch block, leaves it true.
            if (nullRowsCount == 0) {
                isColHasNullValue = false;
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while trying to doNotNullColScan ", e);
        }

        logger.log(Level.INFO, "{0}NullValue status for tableName :: [ {1} ], columnList :: [ {2} ] is :: {3}", new Object[]{DBAConstants.DB_SCAN, tableName, columnList, isColHasNullValue});

        return isColHasNullValue;
    }

    /**
     * Lets the external hook repair the NULL values, then runs the same scan again. The result is
     * true only when the rescan finds no NULLs.
     */
    private boolean doNullColAction(String tableName, List<String> columnList) {
        logger.log(Level.INFO, "{0}TableName :: [ {1} ], columnList :: [ {2} ]", new Object[]{DBAConstants.DB_ACTION, tableName, columnList});

        // The hook gets the same connection and column list. Any work it does on that connection
        // happens before the verification query below.
        dbaParams.dbaExternalHooks.doNullColActionExternally(dbaParams.connection, tableName, columnList);
        // Inverts the scan because the scan reports "has NULLs" while this method reports
        // "resolved".
        return !doNotNullColScan(tableName, columnList);
    }

    /**
     * Finds tables where a column that is becoming unique already holds repeated non-NULL values.
     * The input maps each table name to a list of columns, and each column is treated as its own
     * one-column unique key.
     */
    private void doUniqueColAnalysis(DBASubTask subTask) {
        Map<String, List<String>> uniqueAddedCol = (Map<String, List<String>>) dbaParams.analyzerConfig.getDDNewChangeProps().get(DBAConstants.PROPS_DD_UK_ADDED_COLUMN);
        logger.log(Level.INFO, "uniqueAddedCol :: [ {0} ]", uniqueAddedCol);
        if(uniqueAddedCol == null || uniqueAddedCol.isEmpty()) {
            logger.log(Level.INFO, "{0} is empty, hence returning without scanning", DBAConstants.PROPS_DD_UK_ADDED_COLUMN);
            return;
        }

        for(Map.Entry<String, List<String>> entry : uniqueAddedCol.entrySet()) {
            String tableName = entry.getKey();
            if(dbaParams.analyzerConfig.getDDTablesToSkip() != null && dbaParams.analyzerConfig.getDDTablesToSkip().contains(tableName.toLowerCase())) {
                logger.log(Level.WARNING, "{0} is configured for global skip tables. Hence ignoring doUniqueColAnalysis", tableName);
                continue;
            }

            if(subTask.getSkipTables() != null && subTask.getSkipTables().contains(tableName.toLowerCase())) {
                logger.log(Level.WARNING, "{0} is configured for skip tables in [ {1} ] subtask. Hence ignoring doUniqueColAnalysis", new Object[]{tableName, subTask.getSubTaskName()});
                continue;
            }

            List<String> columnList = entry.getValue();
            // Starts false and becomes true if any single column has duplicates. The table fails
            // as a whole, not per column.
            boolean isColHasDupValue = false;

            // There is no early exit: every column is scanned and logged even after one has
            // already failed. Each column goes in its own one-element list with NULL skipping on.
            for(String column : columnList) {
                if(doColHasDupValueScan(tableName, new ArrayList<>(Arrays.asList(column)), true)) {
                    isColHasDupValue = true;
                }
            }

            logger.log(Level.INFO, "{0}tableName :: {1} - isColHasDupValue [ {2} ]", new Object[]{DBAConstants.DB_SCAN, tableName, isColHasDupValue});
            // The recording, action and block handling below follow the same pattern as the NOT
            // NULL analysis.
            if(isColHasDupValue) {
                logger.log(Level.SEVERE, " [DB_ERROR]  doUniqueColAnalysis :: [" + subTask.getSubTaskName() + "] tableName :: " + tableName);
                Map<DBASubTask.SubTaskType, Object> diffMap = dbaParams.tableDiffMap.getOrDefault(tableName, new TreeMap<>());
                diffMap.put(subTask.getSubTaskType(), subTask.getSubTaskName());
                dbaParams.tableDiffMap.put(tableName, diffMap);

                boolean isAction = subTask.isAction();
                logger.log(Level.INFO, "{0} action status :: {1}", new Object[]{subTask.getSubTaskName(), isAction});
                boolean isResolved = false;
                if(isAction) {
                    // The hook receives the full column list, but success is checked column by
                    // column inside doUniqueColAction.
                    isResolved = doUniqueColAction(tableName, columnList);
                    if(isResolved) {
                        logger.log(Level.INFO, " [DB_ACTION] Issue fixed successfully for :: [" + tableName + "] :: Issue :: [" + subTask.getSubTaskName() + "]");
                        setIssueFixed(tableName, subTask.getSubTaskType());
                    }
                }
                logger.log(Level.INFO, "{0}SubTaskType :: {1} - Issue resolved status [ {2} ] and block status for [ {3} ] for tableName :: {4}, columnList :: {5}", new Object[]{DBAConstants.DB_ACTION, subTask.getSubTaskName(), isResolved, subTask.isBlock(), tableName, columnList});

                if(!isResolved && subTask.isBlock()) {
                    logger.log(Level.SEVERE, "{0}DUPLICATE VALUES PRESENT FOR NEWLY UNIQUE MODIFIED COLUMN. TABLENAME :: {1}, COLUMNNAME :: {2}", new Object[]{DBAConstants.DB_ERROR, tableName, columnList});
                    dbaParams.isExit = true;
                }
            }
        }
    }

    /**
     * Counts the groups of rows that share the same values in the given columns and returns true
     * if there is at least one such group. Example: for table T and a nullable column C with NULL
     * skipping, the query is "SELECT COUNT(*) FROM T WHERE C IS NOT NULL GROUP BY C HAVING
     * COUNT(*) > 1". Each returned row is one duplicated value.
     */
    private boolean doColHasDupValueScan(String tableName, List<String> columnList, boolean skipNullInNullableCol) {
        // Starts as true so a failed query is reported as duplicates present, the same convention
        // as the NULL scan.
        boolean isColHasDupValue = true;

        StringJoiner stringJoiner = new StringJoiner(" ");
        stringJoiner
                .add("SELECT")
                .add("COUNT(*)")
                .add("FROM")
                .add(tableName);

        // Collects IS NOT NULL filters, joined with AND, for only those columns that are nullable
        // in the new definition.
        StringJoiner nullableColumn = new StringJoiner(" AND ");

        // When skipNullInNullableCol is true, NULLs are left out of the grouping, so multiple NULL
        // rows do not count as duplicates. The primary-key path passes false, so there NULLs are
        // grouped like any other value.
        if(skipNullInNullableCol) {
            // With ignore null values
            Map<String, TableDefinition> newTDDetails = (Map<String, TableDefinition>) dbaParams.analyzerConfig.getDDNewChangeProps().get(DBAConstants.PROPS_DD_TABLE_NEW_TD_DETAILS);

            for(String columnName: columnList) {
                // Nullability comes from the new table definitions stored under
                // PROPS_DD_TABLE_NEW_TD_DETAILS, not from the base definition. That map must hold
                // this table and each listed column.
                if(newTDDetails.get(tableName).getColumnDefinitionByName(columnName).isNullable()) {
                    nullableColumn.add(DBAUtil.getDBSpecificColumnName(columnName, dbaParams.isPgSQLDB)  + " IS NOT NULL");
                }
            }
        }


        // The WHERE clause is added only if at least one column is nullable. Otherwise every row
        // takes part in the grouping.
        if(nullableColumn.toString() != null && !nullableColumn.toString().isEmpty()) {
            stringJoiner.add("WHERE").add(nullableColumn.toString());
        }

        // All listed columns form one composite grouping key. For [c1, c2] a pair of values is a
        // duplicate only when both columns match.
        StringJoiner uniqueCol = new StringJoiner(", ");
        for(String columnName: columnList) {
            uniqueCol.add(DBAUtil.getDBSpecificColumnName(columnName, dbaParams.isPgSQLDB));
        }

        // HAVING COUNT(*) > 1 keeps only repeated groups. The COUNT(*) in the select list gives
        // the size of each group, but only the number of returned rows is used.
        stringJoiner
                .add("GROUP BY")
                .add(uniqueCol.toString())
                .add("HAVING")
                .add("COUNT(*) > 1");

        String qry = stringJoiner.toString();
        logger.log(Level.INFO, "{0}Query to be executed for the tableName :: {1}, columnList :: {2} :: {3}", new Object[]{DBAConstants.DB_SCAN, tableName, columnList, qry});

        try (PreparedStatement stmt = dbaParams.connection.prepareStatement(qry);
             ResultSet rs = stmt.executeQuery()) {

            int duplicatedRows = 0;

            // Each result row is one duplicated key value, so the loop counts distinct duplicate
            // groups, not the total number of extra rows.
            while (rs.next()) {
                duplicatedRows++;
            }
            logger.log(Level.INFO, "{0}duplicatedRows for the tableName :: {1} :: {2}", new Object[]{DBAConstants.DB_SCAN, tableName, duplicatedRows});

            // No returned groups means the columns can hold the new constraint.
            if (duplicatedRows == 0) {
                isColHasDupValue = false;
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while trying to doColHasDupValueScan ", e);
        }

        logger.log(Level.INFO, "{0}ColHasDupValue status for tableName :: [ {1} ], columnList :: [ {2} ] is :: {3}", new Object[]{DBAConstants.DB_SCAN, tableName, columnList, isColHasDupValue});

        return isColHasDupValue;
    }

    /**
     * Calls the external hook and then checks every column again as its own one-column key with
     * NULL skipping. It returns false at the first column that still has duplicates.
     */
    private boolean doUniqueColAction(String tableName, List<String> columnList) {
        logger.log(Level.INFO, "{0}TableName :: [ {1} ], columnList :: [ {2} ]", new Object[]{DBAConstants.DB_ACTION, tableName, columnList});

        // The hook runs once for the whole column list before any rescan.
        dbaParams.dbaExternalHooks.doUniqueColActionExternally(dbaParams.connection, tableName, columnList);
        for(String column : columnList) {
            if(doColHasDupValueScan(tableName, new ArrayList<>(Arrays.asList(column)), true)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds tables where stored values would not fit a column's reduced maximum size. The input
     * maps each table name to a map of column name and new maximum size, and any column over its
     * limit fails the table.
     */
    private void doMaxSizeRedColAnalysis(DBASubTask subTask) {
        // This cast assumes the sizes are stored as Integer values. They are unboxed to int when
        // passed to doColSizeExceedScan.
        Map<String, Map<String, Integer>> maxSizeRedCol = (Map<String, Map<String, Integer>>) dbaParams.analyzerConfig.getDDNewChangeProps().get(DBAConstants.PROPS_DD_MAX_SIZE_REDUCED_COLUMN);
        logger.log(Level.INFO, "maxSizeRedCol :: [ {0} ]", maxSizeRedCol);
        if(maxSizeRedCol == null || maxSizeRedCol.isEmpty()) {
            logger.log(Level.INFO, "{0} is empty, hence returning without scanning", DBAConstants.PROPS_DD_MAX_SIZE_REDUCED_COLUMN);
            return;
        }
        for(Map.Entry<String, Map<String, Integer>> entry : maxSizeRedCol.entrySet()) {
            String tableName = entry.getKey();
            if(dbaParams.analyzerConfig.getDDTablesToSkip() != null && dbaParams.analyzerConfig.getDDTablesToSkip().contains(tableName.toLowerCase())) {
                logger.log(Level.WARNING, "{0} is configured for global skip tables. Hence ignoring doMaxSizeRedColAnalysis", tableName);
                continue;
            }

            if(subTask.getSkipTables() != null && subTask.getSkipTables().contains(tableName.toLowerCase())) {
                logger.log(Level.WARNING, "{0} is configured for skip tables in [ {1} ] subtask. Hence ignoring doMaxSizeRedColAnalysis", new Object[]{tableName, subTask.getSubTaskName()});
                continue;
            }

            Map<String, Integer> columnMaxSizeMap = entry.getValue();
            boolean isColSizeExceed = false;

            // Every column is checked even after one exceeds its limit, so each column gets its
            // own log line.
            for(Map.Entry<String, Integer> colEntry : columnMaxSizeMap.entrySet()) {
                if(doColSizeExceedScan(tableName, colEntry.getKey(), colEntry.getValue())) {
                    isColSizeExceed = true;
                }
            }

            logger.log(Level.INFO, "{0}tableName :: {1} - isColSizeExceed [ {2} ]", new Object[]{DBAConstants.DB_SCAN, tableName, isColSizeExceed});
            if(isColSizeExceed) {
                logger.log(Level.SEVERE, " [DB_ERROR]  doMaxSizeRedColAnalysis :: [" + subTask.getSubTaskName() + "] tableName :: " + tableName);
                Map<DBASubTask.SubTaskType, Object> diffMap = dbaParams.tableDiffMap.getOrDefault(tableName, new TreeMap<>());
                diffMap.put(subTask.getSubTaskType(), subTask.getSubTaskName());
                dbaParams.tableDiffMap.put(tableName, diffMap);

                boolean isAction = subTask.isAction();
                logger.log(Level.INFO, "{0} action status :: {1}", new Object[]{subTask.getSubTaskName(), isAction});
                boolean isResolved = false;
                if(isAction) {
                    // The hook gets the whole column-to-size map, and doSizeRedAction then checks
                    // every entry again.
                    isResolved = doSizeRedAction(tableName, columnMaxSizeMap);
                    if(isResolved) {
                        logger.log(Level.INFO, " [DB_ACTION] Issue fixed successfully for :: [" + tableName + "] :: Issue :: [" + subTask.getSubTaskName() + "]");
                        setIssueFixed(tableName, subTask.getSubTaskType());
                    }
                }
                logger.log(Level.INFO, "{0}SubTaskType :: {1} - Issue resolved status [ {2} ] and block status for [ {3} ] for tableName :: {4}, columnMaxSizeMap :: {5}", new Object[]{DBAConstants.DB_ACTION, subTask.getSubTaskName(), isResolved, subTask.isBlock(), tableName, columnMaxSizeMap});

                if(!isResolved && subTask.isBlock()) {
                    logger.log(Level.SEVERE, "{0}VALUES PRESENT ARE NOT COMPATIBLE MAX_SIZE REDUCED COLUMN. TABLENAME :: {1}, COLUMNNAME :: {2}", new Object[]{DBAConstants.DB_ERROR, tableName, columnMaxSizeMap});
                    dbaParams.isExit = true;
                }
            }
        }
    }

    /**
     * Returns false only when the column's base type is CHAR and the longest stored value fits
     * within newMaxSize. Example: the longest value is 45 characters and newMaxSize is 40, so 45 >
     * 40 and the column exceeds; with newMaxSize 50 it passes.
     */
    private boolean doColSizeExceedScan(String tableName, String columnName, int newMaxSize) {
        // Defaults to exceeded, which is what non-CHAR columns and failed queries return.
        boolean isColSizeExceed = true;

        // The base definition is looked up in the current data-dictionary tables first and then in
        // the removed-tables map. The column's current type comes from whichever holds the table.
        TableDefinition td = dbaParams.tableDefinitionFromDD.get(tableName) != null ? dbaParams.tableDefinitionFromDD.get(tableName) : dbaParams.removedTableDefinitionFromDD.get(tableName);
        String colDataType = td.getColumnDefinitionByName(columnName).getDataType();
        // Only a type named CHAR, in any letter case, is measured. Every other type skips the
        // query and is reported as exceeding.
        boolean isCharDataType = colDataType.equalsIgnoreCase("CHAR");

        logger.log(Level.INFO, "{0}Column datatype the tableName :: {1}, columnName :: {2}, newMaxSize :: {3} :: {4}, isCharDataType :: {5}", new Object[]{DBAConstants.DB_SCAN, tableName, columnName, newMaxSize, colDataType, isCharDataType});
        if (isCharDataType) {
            StringJoiner stringJoiner = new StringJoiner(" ");
            // PostgreSQL measures string length with LENGTH, while the other branch uses LEN,
            // which is the SQL Server function.
            if (dbaParams.isPgSQLDB) {
                stringJoiner
                        .add("SELECT")
                        .add("MAX(LENGTH(" + DBAUtil.getDBSpecificColumnName(columnName, dbaParams.isPgSQLDB) + "))")
                        .add("FROM")
                        .add(tableName);
            } else {
                stringJoiner
                        .add("SELECT")
                        .add("MAX(LEN(" + DBAUtil.getDBSpecificColumnName(columnName, dbaParams.isPgSQLDB) + "))")
                        .add("FROM")
                        .add(tableName);
            }

            String qry = stringJoiner.toString();
            logger.log(Level.INFO, "{0}Query to be executed for the tableName :: {1}, columnList :: {2} :: {3}", new Object[]{DBAConstants.DB_SCAN, tableName, columnName, qry});

            try (PreparedStatement stmt = dbaParams.connection.prepareStatement(qry);
                 ResultSet rs = stmt.executeQuery()) {

                // MAX over an empty table or an all-NULL column yields SQL NULL. JDBC getLong
                // turns that into 0, which always fits, so such a column passes.
                long maxLen = 0;

                if (rs.next()) {
                    maxLen = rs.getLong(1);
                }
                logger.log(Level.INFO, "{0}maxLen for the tableName :: {1} :: {2}", new Object[]{DBAConstants.DB_SCAN, tableName, maxLen});

                // A length equal to the new maximum still fits; only a strictly greater length
                // exceeds.
                if (maxLen <= newMaxSize) {
                    isColSizeExceed = false;
                }

            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while trying to doColSizeExceedScan ", e);
            }
        } else {
            // Logged at SEVERE because a non-CHAR column can never pass this check. Its table is
            // always flagged when this sub-task is active.
            logger.log(Level.SEVERE, "{0}ColSizeExceed status is marked as exceeded by default for tableName :: [ {1} ], column :: [ {2} ] is :: {3}", new Object[]{DBAConstants.DB_ERROR, tableName, columnName, colDataType});
        }

        logger.log(Level.INFO, "{0}ColSizeExceed status for tableName :: [ {1} ], column :: [ {2} ] is :: {3}", new Object[]{DBAConstants.DB_SCAN, tableName, columnName, isColSizeExceed});

        return isColSizeExceed;
    }

    /**
     * Runs the external hook, then rechecks every column against its new size. Any remaining
     * overflow, or any non-CHAR column, returns false.
     */
    private boolean doSizeRedAction(String tableName, Map<String, Integer> columnMaxSizeMap) {
        logger.log(Level.INFO, "{0}TableName :: [ {1} ], columnMaxSizeMap :: [ {2} ]", new Object[]{DBAConstants.DB_ACTION, tableName, columnMaxSizeMap});

        // The hook gets the same column-to-size map that the rescan below uses, so the two always
        // work on the same columns.
        dbaParams.dbaExternalHooks.doSizeRedActionExternally(dbaParams.connection, tableName, columnMaxSizeMap);
        for(Map.Entry<String, Integer> colEntry : columnMaxSizeMap.entrySet()) {
            if(doColSizeExceedScan(tableName, colEntry.getKey(), colEntry.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds tables whose columns move to a data type that the adapter does not list as convertible
     * from the old type, while still holding data. The input maps each table name to a map of
     * column name and new data type.
     */
    private void doDataTypeCompColAnalysis(DBASubTask subTask) {
        Map<String, Map<String, String>> dataTypeModifiedCol = (Map<String, Map<String, String>>) dbaParams.analyzerConfig.getDDNewChangeProps().get(DBAConstants.PROPS_DD_DATA_TYPE_MODIFIED_COLUMN);
        logger.log(Level.INFO, "dataTypeModifiedCol :: [ {0} ]", dataTypeModifiedCol);
        if(dataTypeModifiedCol == null || dataTypeModifiedCol.isEmpty()) {
            logger.log(Level.INFO, "{0} is empty, hence returning without scanning", DBAConstants.PROPS_DD_DATA_TYPE_MODIFIED_COLUMN);
            return;
        }
        for(Map.Entry<String, Map<String, String>> entry : dataTypeModifiedCol.entrySet()) {
            String tableName = entry.getKey();
            if(dbaParams.analyzerConfig.getDDTablesToSkip() != null && dbaParams.analyzerConfig.getDDTablesToSkip().contains(tableName.toLowerCase())) {
                logger.log(Level.WARNING, "{0} is configured for global skip tables. Hence ignoring doDataTypeCompColAnalysis", tableName);
                continue;
            }

            if(subTask.getSkipTables() != null && subTask.getSkipTables().contains(tableName.toLowerCase())) {
                logger.log(Level.WARNING, "{0} is configured for skip tables in [ {1} ] subtask. Hence ignoring doDataTypeCompColAnalysis", new Object[]{tableName, subTask.getSubTaskName()});
                continue;
            }

            Map<String, String> columnDataTypeMap = entry.getValue();
            boolean isColDataTypeNotCompatible = false;
            // Each column is compared by its old type from the base definition and the new type
            // from this map. Any incompatible column fails the whole table.
            for(Map.Entry<String, String> colEntry : columnDataTypeMap.entrySet()) {
                if(doDataTypeCompColScan(tableName, colEntry.getKey(), colEntry.getValue())) {
                    isColDataTypeNotCompatible = true;
                }
            }

            logger.log(Level.INFO, "{0}tableName :: {1} - isColDataTypeNotCompatible [ {2} ]", new Object[]{DBAConstants.DB_SCAN, tableName, isColDataTypeNotCompatible});
            if(isColDataTypeNotCompatible) {
                logger.log(Level.SEVERE, " [DB_ERROR]  doDataTypeCompColAnalysis :: [" + subTask.getSubTaskName() + "] tableName :: " + tableName);
                Map<DBASubTask.SubTaskType, Object> diffMap = dbaParams.tableDiffMap.getOrDefault(tableName, new TreeMap<>());
                diffMap.put(subTask.getSubTaskType(), subTask.getSubTaskName());
                dbaParams.tableDiffMap.put(tableName, diffMap);

                boolean isAction = subTask.isAction();
                logger.log(Level.INFO, "{0} action status :: {1}", new Object[]{subTask.getSubTaskName(), isAction});
                boolean isResolved = false;
                if(isAction) {
                    // The hook receives the whole column-to-type map, and doDataTypeCompAction
                    // then rechecks every entry.
                    isResolved = doDataTypeCompAction(tableName, columnDataTypeMap);
                    if(isResolved) {
                        logger.log(Level.INFO, " [DB_ACTION] Issue fixed successfully for :: [" + tableName + "] :: Issue :: [" + subTask.getSubTaskName() + "]");
                        setIssueFixed(tableName, subTask.getSubTaskType());
                    }
                }
                logger.log(Level.INFO, "{0}SubTaskType :: {1} - Issue resolved status [ {2} ] and block status for [ {3} ] for tableName :: {4}, columnDataTypeMap :: {5}", new Object[]{DBAConstants.DB_ACTION, subTask.getSubTaskName(), isResolved, subTask.isBlock(), tableName, columnDataTypeMap});
                if(!isResolved && subTask.isBlock()) {
                    logger.log(Level.SEVERE, "{0}COLUMN IS NOT COVERTIBLE FOR THE MODIFIED DATA TYPE. TABLENAME :: {1}, COLUMNNAME :: {2}", new Object[]{DBAConstants.DB_ERROR, tableName, columnDataTypeMap});
                    dbaParams.isExit = true;
                }
            }
        }
    }

    /**
     * Decides whether changing a column from its base data type to newDataType is unsafe. The
     * conversion is fine if the adapter lists it as convertible, or if the adapter has no entry
     * for the old type at all. On non-PostgreSQL databases it is also fine if the column holds no
     * non-NULL values.
     */
    private boolean doDataTypeCompColScan(String tableName, String columnName, String newDataType) {
        // Starts as not compatible. The PostgreSQL branch with a listed but non-convertible type,
        // and a failed count query, both leave it that way.
        boolean isColDataTypeNotCompatible = true;

        // The old data type comes from the base definition, from current or removed tables, not
        // from the new definition.
        TableDefinition td = dbaParams.tableDefinitionFromDD.get(tableName) != null ? dbaParams.tableDefinitionFromDD.get(tableName) : dbaParams.removedTableDefinitionFromDD.get(tableName);
        String oldDataType = td.getColumnDefinitionByName(columnName).getDataType();

        // The empty map is replaced in every branch below, so its value is never used.
        Map<String, HashSet<String>> convertibleDataTypes = new HashMap<>();
        if(dbaParams.isPgSQLDB){
            convertibleDataTypes = ((ITOMPostgresDBAdapter) RelationalAPI.getInstance().getDBAdapter()).getConvertibleDataTypes();
        } else if(dbaParams.baseBuildNumber < 127315){
            convertibleDataTypes = new ITOMMssqlDBAdapter().getConvertibleDataTypes();
        } else {
            convertibleDataTypes = ((ITOMMssqlDBAdapter) RelationalAPI.getInstance().getDBAdapter()).getConvertibleDataTypes();
        }
        // The conversion counts as unsafe only when the adapter has an entry for the old type and
        // that entry does not name the new type. An old type with no entry falls to the compatible
        // branch.
        if(convertibleDataTypes.get(oldDataType) != null && !convertibleDataTypes.get(oldDataType).contains(newDataType)) {
            // On PostgreSQL there is no row check, so a listed but non-convertible change always
            // fails the column.
            if(!dbaParams.isPgSQLDB) {
                logger.log(Level.INFO, "{0}Column datatype is part of not compatible conversion, hence going to check rows count for the tableName :: {1}, columnName :: {2}, newDataType :: {3}, oldDataType :: {4}", new Object[]{DBAConstants.DB_SCAN, tableName, columnName, newDataType, oldDataType});

                StringJoiner stringJoiner = new StringJoiner(" ");
                // Counts non-NULL values in the column. A column holding only NULLs has nothing to
                // convert, so the change is allowed even though the adapter does not list it as
                // convertible.
                stringJoiner
                        .add("SELECT")
                        .add("COUNT(*)")
                        .add("FROM")
                        .add(tableName)
                        .add("WHERE")
                        .add(DBAUtil.getDBSpecificColumnName(columnName, dbaParams.isPgSQLDB))
                        .add("IS")
                        .add("NOT")
                        .add("NULL");

                String qry = stringJoiner.toString();
                logger.log(Level.INFO, "{0}Query to be executed for the tableName :: {1}, columnName :: {2} :: {3}", new Object[]{DBAConstants.DB_SCAN, tableName, columnName, qry});

                try (PreparedStatement stmt = dbaParams.connection.prepareStatement(qry);
                     ResultSet rs = stmt.executeQuery()) {

                    long notNullRowsCount = -1;

                    if (rs.next()) {
                        notNullRowsCount = rs.getLong(1);
                    }
                    logger.log(Level.INFO, "{0}notNullRowsCount for the tableName :: {1} :: {2}", new Object[]{DBAConstants.DB_SCAN, tableName, notNullRowsCount});

                    // Only a successful count of zero clears the flag. A missing row leaves -1 and
                    // a query error leaves the default, and both report the column as not
                    // compatible.
                    if (notNullRowsCount == 0) {
                        isColDataTypeNotCompatible = false;
                    }

                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception occurred while trying to doDataTypeCompColScan ", e);
                }
            } else {
                logger.log(Level.SEVERE, "Not verifying table contents for convertible type as the database is PgSQL.");
            }
        } else {
            // Logged at INFO because this branch also handles an old type that has no entry in the
            // convertible map.
            logger.log(Level.INFO, "{0}Column datatype is part of compatible conversion for the tableName :: {1}, columnName :: {2}, newDataType :: {3}, oldDataType :: {4}", new Object[]{DBAConstants.DB_SCAN, tableName, columnName, newDataType, oldDataType});
            isColDataTypeNotCompatible = false;
        }

        logger.log(Level.INFO, "{0}ColDataTypeNotCompatible status for tableName :: [ {1} ], column :: [ {2} ] is :: {3}", new Object[]{DBAConstants.DB_SCAN, tableName, columnName, isColDataTypeNotCompatible});

        return isColDataTypeNotCompatible;
    }

    /**
     * Calls the external hook, then reruns the compatibility scan for each column. Note that the
     * old type is still read from the base definition, so the result changes only if the column's
     * data has changed.
     */
    private boolean doDataTypeCompAction(String tableName, Map<String, String> columnDataTypeMap) {
        logger.log(Level.INFO, "{0}TableName :: [ {1} ], columnDataTypeMap :: [ {2} ]", new Object[]{DBAConstants.DB_ACTION, tableName, columnDataTypeMap});

        dbaParams.dbaExternalHooks.doDataTypeCompActionExternally(dbaParams.connection, tableName, columnDataTypeMap);
        for(Map.Entry<String, String> colEntry : columnDataTypeMap.entrySet()) {
            if(doDataTypeCompColScan(tableName, colEntry.getKey(), colEntry.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks a changed primary key. The input maps each table name to its new key columns. If all
     * of them exist in the base table, it looks for duplicate key values with NULLs counted; if
     * any column is new, the table is flagged without a query.
     */
    private void doPKConsModColAnalysis(DBASubTask subTask) {
        Map<String, List<String>> pkModifiedCol = (Map<String, List<String>>) dbaParams.analyzerConfig.getDDNewChangeProps().get(DBAConstants.PROPS_DD_PK_CONSTRAINT_MODIFIED_COLUMN);
        logger.log(Level.INFO, "pkModifiedCol :: [ {0} ]", pkModifiedCol);
        if(pkModifiedCol == null || pkModifiedCol.isEmpty()) {
            logger.log(Level.INFO, "{0} is empty, hence returning without scanning", DBAConstants.PROPS_DD_PK_CONSTRAINT_MODIFIED_COLUMN);
            return;
        }
        for(Map.Entry<String, List<String>> entry : pkModifiedCol.entrySet()) {
            String tableName = entry.getKey();
            if(dbaParams.analyzerConfig.getDDTablesToSkip() != null && dbaParams.analyzerConfig.getDDTablesToSkip().contains(tableName.toLowerCase())) {
                logger.log(Level.WARNING, "{0} is configured for global skip tables. Hence ignoring doPKConsModColAnalysis", tableName);
                continue;
            }

            if(subTask.getSkipTables() != null && subTask.getSkipTables().contains(tableName.toLowerCase())) {
                logger.log(Level.WARNING, "{0} is configured for skip tables in [ {1} ] subtask. Hence ignoring doPKConsModColAnalysis", new Object[]{tableName, subTask.getSubTaskName()});
                continue;
            }

            List<String> columnList = entry.getValue();
            boolean isColHasDupValue = false;
            // Keeps the new key columns that also exist in the base definition, in the order of
            // the new list.
            List<String> filterColList = filterColListFromBase(tableName, columnList);
            // A full match means every key column already has data that can be grouped. Example:
            // key [id, org] against base columns [id, org, name] passes to the scan.
            if (filterColList.containsAll(columnList)) {
                isColHasDupValue = doColHasDupValueScan(tableName, columnList, false);
            } else {
                // With a column that is new to the table, duplicates cannot be ruled out by a
                // query, so the table is flagged as failing.
                logger.log(Level.SEVERE, "{0}ColHasDupValue status is marked as true by default for tableName :: [ {1} ], column :: [ {2} ]", new Object[]{DBAConstants.DB_ERROR, tableName, columnList});
                isColHasDupValue = true;
            }

            logger.log(Level.INFO, "{0}tableName :: {1} - isColHasDupValue [ {2} ]", new Object[]{DBAConstants.DB_SCAN, tableName, isColHasDupValue});
            if(isColHasDupValue) {
                logger.log(Level.SEVERE, " [DB_ERROR]  doPKConsModColAnalysis :: [" + subTask.getSubTaskName() + "] tableName :: " + tableName);
                Map<DBASubTask.SubTaskType, Object> diffMap = dbaParams.tableDiffMap.getOrDefault(tableName, new TreeMap<>());
                diffMap.put(subTask.getSubTaskType(), subTask.getSubTaskName());
                dbaParams.tableDiffMap.put(tableName, diffMap);

                boolean isAction = subTask.isAction();
                logger.log(Level.INFO, "{0} action status :: {1}", new Object[]{subTask.getSubTaskName(), isAction});
                boolean isResolved = false;
                if(isAction) {
                    // filterColList is passed to the hook as well, so the hook can tell which key
                    // columns are already in the base table.
                    isResolved = doPKConsModAction(tableName, columnList, filterColList);
                    if(isResolved) {
                        logger.log(Level.INFO, " [DB_ACTION] Issue fixed successfully for :: [" + tableName + "] :: Issue :: [" + subTask.getSubTaskName() + "]");
                        setIssueFixed(tableName, subTask.getSubTaskType());
                    }
                }
                logger.log(Level.INFO, "{0}SubTaskType :: {1} - Issue resolved status [ {2} ] and block status for [ {3} ] for tableName :: {4}, columnDataTypeMap :: {5}", new Object[]{DBAConstants.DB_ACTION, subTask.getSubTaskName(), isResolved, subTask.isBlock(), tableName, columnList});
                if(!isResolved && subTask.isBlock()) {
                    logger.log(Level.SEVERE, "{0}DUPLICATE VALUES PRESENT FOR NEWLY PK CONSTRAINT MODIFIED COLUMN. TABLENAME :: {1}, COLUMNNAME :: {2}", new Object[]{DBAConstants.DB_ERROR, tableName, columnList});
                    dbaParams.isExit = true;
                }
            }
        }
    }

    /**
     * Calls the external hook, then reports success only if every key column is in the base column
     * list computed before the hook ran and a duplicate scan with NULLs counted finds nothing.
     */
    private boolean doPKConsModAction(String tableName, List<String> columnList, List<String> filterColList) {
        logger.log(Level.INFO, "{0}TableName :: [ {1} ], columnList :: [ {2} ], filterColList :: [ {3} ]", new Object[]{DBAConstants.DB_ACTION, tableName, columnList, filterColList});

        dbaParams.dbaExternalHooks.doPKConsModActionExternally(dbaParams.connection, tableName, columnList, filterColList);
        // If filterColList lacks any key column, the && stops before the scan, and the action is
        // reported as unresolved without querying.
        return filterColList.containsAll(columnList) && !doColHasDupValueScan(tableName, columnList, false);
    }

    // For example : col1, col2, col3
    // base: col1, col2, col9
    // filter: col1, col2
    private List<String> filterColListFromBase(String tableName, List<String> columnList) {
        // The base definition comes from the current data-dictionary tables, falling back to
        // removed tables. The caller must ensure one of them holds the table.
        TableDefinition td = dbaParams.tableDefinitionFromDD.get(tableName) != null ? dbaParams.tableDefinitionFromDD.get(tableName) : dbaParams.removedTableDefinitionFromDD.get(tableName);

        List<String> baseColList = td.getColumnNames();

        logger.log(Level.INFO, "{0}TableName :: [ {1} ], BaseColumnList :: [ {2} ], NewDDColumnList :: [ {3} ]", new Object[]{DBAConstants.DB_SCAN, tableName, baseColList, columnList});

        List<String> filterColList = new ArrayList<>();
        filterColList.addAll(columnList);
        // retainAll keeps the order and any repeats of the requested columns, and matches names
        // with String.equals, so letter case must agree with the base definition.
        filterColList.retainAll(baseColList);

        logger.log(Level.INFO, "{0}TableName :: [ {1} ], FilterColumnList :: [ {2} ]", new Object[]{DBAConstants.DB_SCAN, tableName, filterColList});

        return filterColList;
    }

    /**
     * Checks changed unique-key constraints. The input maps each table name to a map of constraint
     * name and column list. Each constraint is judged by how many of its columns exist in the base
     * table: all of them means a duplicate scan with NULLs skipped, none means a new constraint on
     * new columns that passes, and some means the constraint fails.
     */
    private void doUKConsModColAnalysis(DBASubTask subTask) {
        Map<String, Map<String, List<String>>> ukModifiedCol = (Map<String, Map<String, List<String>>>) dbaParams.analyzerConfig.getDDNewChangeProps().get(DBAConstants.PROPS_DD_UK_CONSTRAINT_MODIFIED_COLUMN);
        logger.log(Level.INFO, "ukModifiedCol :: [ {0} ]", ukModifiedCol);
        if(ukModifiedCol == null || ukModifiedCol.isEmpty()) {
            logger.log(Level.INFO, "{0} is empty, hence returning without scanning", DBAConstants.PROPS_DD_UK_CONSTRAINT_MODIFIED_COLUMN);
            return;
        }
        for(Map.Entry<String, Map<String, List<String>>> entry : ukModifiedCol.entrySet()) {
            String tableName = entry.getKey();
            if(dbaParams.analyzerConfig.getDDTablesToSkip() != null && dbaParams.analyzerConfig.getDDTablesToSkip().contains(tableName.toLowerCase())) {
                logger.log(Level.WARNING, "{0} is configured for global skip tables. Hence ignoring doUKConsModColAnalysis", tableName);
                continue;
            }

            if(subTask.getSkipTables() != null && subTask.getSkipTables().contains(tableName.toLowerCase())) {
                logger.log(Level.WARNING, "{0} is configured for skip tables in [ {1} ] subtask. Hence ignoring doUKConsModColAnalysis", new Object[]{tableName, subTask.getSubTaskName()});
                continue;
            }

            // A table absent from both current and removed base definitions is skipped. This also
            // guarantees that filterColListFromBase below finds a definition.
            if(!isTableExistInBase(tableName)) {
                logger.log(Level.WARNING, "{0} does not exist in base for [ {1} ] subtask. Hence ignoring doUKConsModColAnalysis", new Object[]{tableName, subTask.getSubTaskName()});
                continue;
            }

            // The constraint names serve only as map keys; only the column lists are used in the
            // checks.
            Map<String, List<String>> columnDetMap = entry.getValue();
            boolean isColHasDupValue = false;

            // Every constraint of the table is evaluated, and a single failing constraint fails
            // the table.
            for(Map.Entry<String, List<String>> colEntry : columnDetMap.entrySet()) {
                List<String> columnList = colEntry.getValue();
                List<String> filterColList = filterColListFromBase(tableName, columnList);
                // Example: constraint [a, b] with base columns [a, b, c] is fully present and gets
                // a duplicate scan that skips NULLs in nullable columns.
                if (filterColList.containsAll(columnList)) {
                    if(doColHasDupValueScan(tableName, columnList, true)) {
                        isColHasDupValue = true;
                    }
                } else {
                    // Constraint [x, y] where neither column is in the base table has no existing
                    // data that could collide, so it passes.
                    if(filterColList.isEmpty()) {
                        logger.log(Level.WARNING, "{0}ColHasDupValue is set as false by default as all the columns are new for the tableName :: {1}", new Object[]{DBAConstants.DB_SCAN, tableName});
                    } else {
                        // Constraint [a, x], with a in base and x new, mixes old and new columns
                        // and is flagged without a query.
                        logger.log(Level.SEVERE, "{0}ColHasDupValue status is marked as true by default for tableName :: [ {1} ], column :: [ {2} ]", new Object[]{DBAConstants.DB_ERROR, tableName, columnList});
                        isColHasDupValue = true;
                    }
                }
            }

            logger.log(Level.INFO, "{0}tableName :: {1} - isColHasDupValue [ {2} ]", new Object[]{DBAConstants.DB_SCAN, tableName, isColHasDupValue});
            if(isColHasDupValue) {
                logger.log(Level.SEVERE, " [DB_ERROR]  doUKConsModColAnalysis :: [" + subTask.getSubTaskName() + "] tableName :: " + tableName);

                Map<DBASubTask.SubTaskType, Object> diffMap = dbaParams.tableDiffMap.getOrDefault(tableName, new TreeMap<>());
                diffMap.put(subTask.getSubTaskType(), subTask.getSubTaskName());
                dbaParams.tableDiffMap.put(tableName, diffMap);

                boolean isAction = subTask.isAction();
                logger.log(Level.INFO, "{0} action status :: {1}", new Object[]{subTask.getSubTaskName(), isAction});
                boolean isResolved = false;
                if(isAction) {
                    // The whole constraint map goes to the hook, and doUKConsModAction then
                    // repeats the same three-way check for every constraint.
                    isResolved = doUKConsModAction(tableName, columnDetMap);
                    if(isResolved) {
                        logger.log(Level.INFO, " [DB_ACTION] Issue fixed successfully for :: [" + tableName + "] :: Issue :: [" + subTask.getSubTaskName() + "]");
                        setIssueFixed(tableName, subTask.getSubTaskType());
                    }
                }
                logger.log(Level.INFO, "{0}SubTaskType :: {1} - Issue resolved status [ {2} ] and block status for [ {3} ] for tableName :: {4}, columnDetMap :: {5}", new Object[]{DBAConstants.DB_ACTION, subTask.getSubTaskName(), isResolved, subTask.isBlock(), tableName, columnDetMap});
                if(!isResolved && subTask.isBlock()) {
                    logger.log(Level.SEVERE, "{0}DUPLICATE VALUES PRESENT FOR NEWLY UK CONSTRAINT COLUMN. TABLENAME :: {1}, COLUMNNAME :: {2}", new Object[]{DBAConstants.DB_ERROR, tableName, columnDetMap});
                    dbaParams.isExit = true;
                }
            }

        }
    }

    /**
     * Runs the external hook, then rechecks every constraint with the same rules the analysis
     * used. It returns false at the first constraint that still fails.
     */
    private boolean doUKConsModAction(String tableName, Map<String, List<String>> columnDetMap) {
        logger.log(Level.INFO, "{0}TableName :: [ {1} ], columnDetMap :: [ {2} ]", new Object[]{DBAConstants.DB_ACTION, tableName, columnDetMap});

        dbaParams.dbaExternalHooks.doUKConsModActionExternally(dbaParams.connection, tableName, columnDetMap);
        // Base membership is computed again for each constraint after the hook has run, rather
        // than reusing lists from the analysis.
        for(List<String> columnList : columnDetMap.values()) {
            List<String> filterColList = filterColListFromBase(tableName, columnList);
            // The ternary applies the analysis rules: if all columns are in base, fail on
            // duplicates; otherwise fail only when some but not all columns are in base. An
            // all-new constraint never fails here.
            if(filterColList.containsAll(columnList) ? doColHasDupValueScan(tableName, columnList, true) : !filterColList.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A table counts as existing in the base if either the current or the removed data-dictionary
     * definitions hold it.
     */
    private boolean isTableExistInBase(String tableName) {
        return (dbaParams.tableDefinitionFromDD.get(tableName) != null || dbaParams.removedTableDefinitionFromDD.get(tableName) != null);
    }

    /**
     * Appends the sub-task type to the list of fixed issues for the table. fixedIssuesMap is
     * created on first use.
     */
    private void setIssueFixed(String tableName, DBASubTask.SubTaskType subTaskType) {
        // Lazy creation lets callers leave fixedIssuesMap null until some issue is actually fixed.
        if(dbaParams.fixedIssuesMap == null) {
            dbaParams.fixedIssuesMap = new HashMap<>();
        }
        // getOrDefault followed by put adds a new list for a table's first fix and extends the
        // existing list for later fixes from other sub-tasks.
        List<DBASubTask.SubTaskType> fixedIssues = dbaParams.fixedIssuesMap.getOrDefault(tableName, new ArrayList<>());
        fixedIssues.add(subTaskType);
        dbaParams.fixedIssuesMap.put(tableName, fixedIssues);

        logger.log(Level.INFO, "fixedIssuesMap :: " + dbaParams.fixedIssuesMap);
    }

}
