/*
 * Decides, for each table that earlier subtasks already flagged in dbaParams.blockVerifierMap,
 * whether the pending data dictionary diff touches the flagged columns or constraints closely
 * enough that the issue must stay blocked. performGranularBlock is the entry point: it fills the
 * rule table granularBlockDetails, then for each flagged table builds a per-table change map with
 * getTableDDChanges and passes it to doGranularBlockAnalysis. That method picks a check helper for
 * each flagged subtask and change kind, and each helper compares names from the diff or the data
 * dictionary against the flagged names. A hit sets the shared dbaParams.isExit flag and records
 * the subtask in dbaParams.granularBlockedMap. The rule table must be filled before any analysis,
 * or every subtask falls into the no-rule branch, which blocks on any table change.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.zoho.dddiff.AddedElement;
import com.zoho.dddiff.DataDictionaryDiff;
import com.zoho.dddiff.DeletedElement;
import com.zoho.dddiff.ModifiedElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides heads up details if any subtask is already blocked in table corresponding sub task and is not qualified
 * for granular analysis.
 */
public class DBAGranularUtil {

    /**
     * Loggers are looked up by name, so any class asking for DBAConstants.LOGGER_NAME gets this
     * same instance and writes to the same log.
     */
    private static Logger logger = Logger.getLogger(DBAConstants.LOGGER_NAME);

    /**
     * Holds both the inputs read here (blockVerifierMap, the table definition maps, the analyzer
     * config with its diff) and the outputs written here (isExit, granularBlockedMap); every
     * method works on this one shared object.
     */
    private DBAParams dbaParams;

    /**
     * Rule table from a flagged subtask type to the kinds of dictionary change that can keep its
     * issue blocked. It stays empty until populateGranularBlockDetails runs, and subtask types
     * with no entry make doGranularBlockAnalysis take its no-rule branch.
     */
    private Map<DBASubTask.SubTaskType, List<DBAConstants.GranularBlock>> granularBlockDetails = new HashMap<>();

    /**
     * Initiate the instance of DBAGranularUtil.
     * @param dbaParams The instance of DBAParams which is common to all.
     */
    protected DBAGranularUtil(DBAParams dbaParams) {
        this.dbaParams = dbaParams;
    }

    /**
     * Each group builds a fresh list and registers that same list instance under several keys,
     * usually the paired TD and DB variants, so changing one entry's list would change them all.
     * put replaces existing keys, so calling this again rebuilds the table without adding
     * duplicates.
     */
    private void populateGranularBlockDetails() {
        // Column missing issues get the widest set of checks: changes to or drops of the flagged
        // column itself, a PK change, and any added or modified FK, UK or index whose columns
        // include the flagged column.
        List<DBAConstants.GranularBlock> granularBlockList = new ArrayList<>();
        granularBlockList.add(DBAConstants.GranularBlock.MODIFIED_COLUMN);
        granularBlockList.add(DBAConstants.GranularBlock.DROPPED_COLUMN);
        granularBlockList.add(DBAConstants.GranularBlock.MODIFIED_PK);
        granularBlockList.add(DBAConstants.GranularBlock.ADDED_FK);
        granularBlockList.add(DBAConstants.GranularBlock.MODIFIED_FK);
        granularBlockList.add(DBAConstants.GranularBlock.ADDED_UK);
        granularBlockList.add(DBAConstants.GranularBlock.MODIFIED_UK);
        granularBlockList.add(DBAConstants.GranularBlock.ADDED_IDX);
        granularBlockList.add(DBAConstants.GranularBlock.MODIFIED_IDX);
        granularBlockDetails.put(DBASubTask.SubTaskType.COLUMN_MISSING_IN_TD, granularBlockList);
        granularBlockDetails.put(DBASubTask.SubTaskType.COLUMN_MISSING_IN_DB, granularBlockList);

        // Size mismatches are checked against edits to the column itself and against FKs and UKs
        // that are new or modified and use the column.
        granularBlockList = new ArrayList<>();
        granularBlockList.add(DBAConstants.GranularBlock.MODIFIED_COLUMN);
        granularBlockList.add(DBAConstants.GranularBlock.MODIFIED_FK);
        granularBlockList.add(DBAConstants.GranularBlock.MODIFIED_UK);
        granularBlockList.add(DBAConstants.GranularBlock.ADDED_FK);
        granularBlockList.add(DBAConstants.GranularBlock.ADDED_UK);
        granularBlockDetails.put(DBASubTask.SubTaskType.COLUMN_MAX_SIZE_MISMATCH_IN_TD, granularBlockList);
        granularBlockDetails.put(DBASubTask.SubTaskType.COLUMN_MAX_SIZE_MISMATCH_IN_DB, granularBlockList);

        // Data type mismatches are checked only against column edits and against FKs that are new
        // or modified.
        granularBlockList = new ArrayList<>();
        granularBlockList.add(DBAConstants.GranularBlock.MODIFIED_COLUMN);
        granularBlockList.add(DBAConstants.GranularBlock.MODIFIED_FK);
        granularBlockList.add(DBAConstants.GranularBlock.ADDED_FK);
        granularBlockDetails.put(DBASubTask.SubTaskType.COLUMN_DATA_TYPE_MISMATCH_IN_TD, granularBlockList);
        granularBlockDetails.put(DBASubTask.SubTaskType.COLUMN_DATA_TYPE_MISMATCH_IN_DB, granularBlockList);

        // Not-null mismatches and null rows share one list, since either only matters if the
        // column is edited or a new unique key is built on it.
        granularBlockList = new ArrayList<>();
        granularBlockList.add(DBAConstants.GranularBlock.MODIFIED_COLUMN);
        granularBlockList.add(DBAConstants.GranularBlock.ADDED_UK);
        granularBlockDetails.put(DBASubTask.SubTaskType.COLUMN_NOT_NULL_MISMATCH_IN_TD, granularBlockList);
        granularBlockDetails.put(DBASubTask.SubTaskType.COLUMN_NOT_NULL_MISMATCH_IN_DB, granularBlockList);
        granularBlockDetails.put(DBASubTask.SubTaskType.COLUMN_NULL_ROWS_IN_DB, granularBlockList);

        // For PK subtasks, the FK entries are handled by checkPKUsedinFK in
        // doGranularBlockAnalysis when the subtask's task type is PK_ANALYSIS, not by matching
        // column names.
        granularBlockList = new ArrayList<>();
        granularBlockList.add(DBAConstants.GranularBlock.MODIFIED_PK);
        granularBlockList.add(DBAConstants.GranularBlock.ADDED_FK);
        granularBlockList.add(DBAConstants.GranularBlock.MODIFIED_FK);
        granularBlockDetails.put(DBASubTask.SubTaskType.PK_MISSING_IN_TD, granularBlockList);
        granularBlockDetails.put(DBASubTask.SubTaskType.PK_MISSING_IN_DB, granularBlockList);
        granularBlockDetails.put(DBASubTask.SubTaskType.PK_MISMATCH_IN_TD, granularBlockList);
        granularBlockDetails.put(DBASubTask.SubTaskType.PK_MISMATCH_IN_DB, granularBlockList);

        // FK issues block only if the diff modifies or drops an FK whose name is among the flagged
        // FK names.
        granularBlockList = new ArrayList<>();
        granularBlockList.add(DBAConstants.GranularBlock.MODIFIED_FK);
        granularBlockList.add(DBAConstants.GranularBlock.DROPPED_FK);
        granularBlockDetails.put(DBASubTask.SubTaskType.FK_MISSING_IN_TD, granularBlockList);
        granularBlockDetails.put(DBASubTask.SubTaskType.FK_MISSING_IN_DB, granularBlockList);
        granularBlockDetails.put(DBASubTask.SubTaskType.FK_MISMATCH_IN_TD, granularBlockList);
        granularBlockDetails.put(DBASubTask.SubTaskType.FK_MISMATCH_IN_DB, granularBlockList);

        granularBlockList = new ArrayList<>();
        granularBlockList.add(DBAConstants.GranularBlock.MODIFIED_UK);
        granularBlockList.add(DBAConstants.GranularBlock.DROPPED_UK);
        granularBlockDetails.put(DBASubTask.SubTaskType.UK_MISSING, granularBlockList);

        // Same content as the UK_MISSING list, but a separate instance, so the two groups can be
        // changed independently.
        granularBlockList = new ArrayList<>();
        granularBlockList.add(DBAConstants.GranularBlock.MODIFIED_UK);
        granularBlockList.add(DBAConstants.GranularBlock.DROPPED_UK);
        granularBlockDetails.put(DBASubTask.SubTaskType.UK_MISMATCH_IN_TD, granularBlockList);
        granularBlockDetails.put(DBASubTask.SubTaskType.UK_MISMATCH_IN_DB, granularBlockList);

        granularBlockList = new ArrayList<>();
        granularBlockList.add(DBAConstants.GranularBlock.MODIFIED_IDX);
        granularBlockList.add(DBAConstants.GranularBlock.DROPPED_IDX);
        granularBlockDetails.put(DBASubTask.SubTaskType.INDEX_MISSING_IN_TD, granularBlockList);
        granularBlockDetails.put(DBASubTask.SubTaskType.INDEX_MISSING_IN_DB, granularBlockList);

        // Same content as the index missing list, but a separate instance.
        granularBlockList = new ArrayList<>();
        granularBlockList.add(DBAConstants.GranularBlock.MODIFIED_IDX);
        granularBlockList.add(DBAConstants.GranularBlock.DROPPED_IDX);
        granularBlockDetails.put(DBASubTask.SubTaskType.INDEX_MISMATCH_IN_TD, granularBlockList);
        granularBlockDetails.put(DBASubTask.SubTaskType.INDEX_MISMATCH_IN_DB, granularBlockList);

    }

    /**
     * Performs granular analysis for each table with issues which are already blocked previously in each subtask to
     * check if there is any new constraint modified or any associated table change to understand if it needs to be
     * blocked.
     */
    protected void performGranularBlock() {
        DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), "Performing granular analysis", 80);

        logger.log(Level.INFO, "blockVerifierMap :: {0}", dbaParams.blockVerifierMap);
        // Must run before the table loop, because doGranularBlockAnalysis reads
        // granularBlockDetails for every subtask.
        populateGranularBlockDetails();
        logger.log(Level.INFO, "granularBlockDetails :: {0}", granularBlockDetails);

        Map<DBAConstants.GranularBlock, List<String>> ppmDiffMap;

        // Each key is a flagged table; its value maps each subtask type that flagged it to the
        // column or constraint names involved.
        for (String tableName : dbaParams.blockVerifierMap.keySet()) {
            logger.log(Level.INFO, "Going to performGranularBlock for table :: {0}", tableName);

            // A table found in neither the current nor the removed-table dictionary has no diff to
            // analyse. If it exists only in the schema configuration, the whole run is marked to
            // exit; otherwise it is skipped without logging and is never added to
            // granularBlockedMap.
            if (!dbaParams.tableDefinitionFromDD.containsKey(tableName) &&
                    !dbaParams.removedTableDefinitionFromDD.containsKey(tableName)) {
                if (dbaParams.tableDefinitionFromDBSchemaConf.containsKey(tableName)) {
                    dbaParams.isExit = true;
                    logger.log(Level.SEVERE, "MISMATCH FOUND FOR TABLE {0} EXISTING ONLY IN SCHEMA. HENCE BLOCKING. " +
                            "ISEXIT :: {1}.", new Object[]{tableName, dbaParams.isExit});
                }
                continue;
            }

            // The change map holds only this table's changes, so each table is judged on its own
            // diff entries. Some helpers still scan the whole diff for cross-table references.
            ppmDiffMap = getTableDDChanges(tableName);
            doGranularBlockAnalysis(tableName, ppmDiffMap);
        }
        // Nothing in this class sets isExit back to false, so one blocking table is enough for the
        // final value to be true.
        logger.log(Level.INFO, "isExit :: {0}", dbaParams.isExit);
    }

    /**
     * Verify and provide heads up details.
     * @param tableName Table name to be validated for both PPM and Schema if any corresponding issue is blocked/modified
     *                  then only proceed for further analysis.
     * @param ppmDiffMap Map of granular change type to the names of the columns or constraints modified, dropped or
     *                   added for the table.
     */
    private void doGranularBlockAnalysis(String tableName, Map<DBAConstants.GranularBlock, List<String>> ppmDiffMap) {

        // Each flagged subtask takes one of three branches. Table-level, excess and corruption
        // subtasks are handled directly or by checkExcessAndBlock. Subtasks with a rule list run
        // one check per listed change kind. Subtasks with no rule block whenever the table has any
        // change. Blocking subtasks are collected and stored under the table name.
        logger.log(Level.INFO, "---------------------------------------------------------------------------------------------------------");
        logger.log(Level.INFO, "Entered into doGranularBlockAnalysis for table :: {0}", tableName);
        // Never null here, because tableName comes from this map's own key set.
        Map<DBASubTask.SubTaskType, List<String>> bvMap = dbaParams.blockVerifierMap.get(tableName);
        logger.log(Level.INFO, "bvMap :: {0}", bvMap);
        // Reused flag that is reset after each recording, so a result from one check never carries
        // over into the next.
        boolean granularBlocked = false;
        List<DBASubTask.SubTaskType> granularBlockedList = new ArrayList<>();

        for (DBASubTask.SubTaskType subTaskType : bvMap.keySet()) {

            logger.log(Level.INFO, "subTaskType :: {0}", subTaskType);
            logger.log(Level.INFO, "TaskType of subTask :: {0}", dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType));

            // Null for subtask types that have no entry in the rule table, such as the table-level
            // ones handled in the first branch.
            List<DBAConstants.GranularBlock> granularBlockList = granularBlockDetails.get(subTaskType);
            logger.log(Level.INFO, "granularBlockList :: {0}", granularBlockList);

            // Table analysis, excess and corruption subtasks are decided here and never consult
            // the rule list, even when one exists.
            if (dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType).equals(DBATask.TaskType.TABLE_ANALYSIS)
                    || DBASubTask.SubTaskType.isExcessIssue(subTaskType) || subTaskType.equals(DBASubTask.SubTaskType.FIND_TABLE_CORRUPTION)) {
                if (subTaskType.equals(DBASubTask.SubTaskType.TABLE_MISSING_IN_TD) || subTaskType.equals(DBASubTask.SubTaskType.TABLE_MISSING_IN_DB)) {
                    // A missing table blocks whenever the diff touches it at all. For example, a
                    // change map of {ADDED_COLUMN=[X]} has size 1 and blocks, while an empty map
                    // only logs a warning.
                    if (ppmDiffMap.size() > 0) {
                        logger.log(Level.SEVERE, "!!! ERROR !!! :: TABLE {0} IS MISSING AND TABLE IS MODIFIED.", tableName);
                        granularBlocked = true;
                        dbaParams.isExit = true;
                    } else {
                        logger.log(Level.SEVERE, "! WARNING ! :: Table {0} is missing. But no updates in the table.", tableName);
                    }
                } else if (subTaskType.equals(DBASubTask.SubTaskType.FIND_TABLE_CORRUPTION)) {
                    // Corruption follows the same rule as a missing table: any change to the table
                    // blocks, and no change only warns.
                    if (ppmDiffMap.size() > 0) {
                        logger.log(Level.SEVERE, "!!! ERROR !!! :: TABLE {0} IS CORRUPTED.", tableName);
                        granularBlocked = true;
                        dbaParams.isExit = true;
                    } else {
                        logger.log(Level.SEVERE, "! WARNING ! :: Table {0} is corrupted. But no updates in the table.", tableName);
                    }
                } else {
                    // The remaining table analysis and excess subtypes go to checkExcessAndBlock;
                    // subtypes without a case there return false and do not block.
                    granularBlocked = checkExcessAndBlock(bvMap.get(subTaskType), subTaskType, tableName);
                }
            } else if (granularBlockList != null) {
                // Each rule in the list runs its own check, and its result is recorded right after
                // it, so the rules are independent of one another.
                for (DBAConstants.GranularBlock granularBlock : granularBlockList) {
                    logger.log(Level.INFO, "granularBlock :: {0}", granularBlock);
                    switch (granularBlock) {
                        case MODIFIED_COLUMN:
                            // The names flagged by this subtask are compared with the names of the
                            // columns the diff modifies.
                            List<String> mismatchColumnList = bvMap.get(subTaskType);
                            granularBlocked = checkModifiedDeletedColumnsForGranularBlock(DBAConstants.GranularBlock.MODIFIED_COLUMN, subTaskType, ppmDiffMap, mismatchColumnList);
                            break;
                        case DROPPED_COLUMN:
                            // The same flagged names are compared with the names of the columns
                            // the diff drops.
                            List<String> droppedColumnList = bvMap.get(subTaskType);
                            granularBlocked = checkModifiedDeletedColumnsForGranularBlock(DBAConstants.GranularBlock.DROPPED_COLUMN, subTaskType, ppmDiffMap, droppedColumnList);
                            break;
                        case MODIFIED_PK:
                            // For PK subtasks the flagged names are PK names and are matched by
                            // name. For column subtasks the check is whether a changed PK covers a
                            // flagged column.
                            if (dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType).equals(DBATask.TaskType.PK_ANALYSIS)) {
                                List<String> blockPKList = bvMap.get(subTaskType);
                                granularBlocked = checkModifiedDeletedConstraint(ppmDiffMap, blockPKList, DBAConstants.GranularBlock.MODIFIED_PK);
                            } else {
                                granularBlocked = checkModifiedNewConstraintforGranularBlock(DBAConstants.GranularBlock.MODIFIED_PK, subTaskType, tableName, ppmDiffMap);
                            }
                            break;
                        case ADDED_FK:
                            // For PK subtasks, any new FK in the diff that references this table's
                            // full PK blocks, whichever table the FK is declared on.
                            if (dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType).equals(DBATask.TaskType.PK_ANALYSIS)) {
                                granularBlocked = checkPKUsedinFK(DBAConstants.GranularBlock.ADDED_FK, tableName);
                            } else {
                                granularBlocked = checkModifiedNewConstraintforGranularBlock(DBAConstants.GranularBlock.ADDED_FK, subTaskType, tableName, ppmDiffMap);
                            }
                            break;
                        case MODIFIED_FK:
                            // FK handling depends on the task type: PK subtasks look for FKs that
                            // reference the PK, FK subtasks match the flagged FK names, and column
                            // subtasks check the FK's columns.
                            if (dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType).equals(DBATask.TaskType.PK_ANALYSIS)) {
                                granularBlocked = checkPKUsedinFK(DBAConstants.GranularBlock.MODIFIED_FK, tableName);
                            } else if (dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType).equals(DBATask.TaskType.FK_ANALYSIS)) {
                                List<String> blockFKList = bvMap.get(subTaskType);
                                granularBlocked = checkModifiedDeletedConstraint(ppmDiffMap, blockFKList, DBAConstants.GranularBlock.MODIFIED_FK);
                            } else {
                                granularBlocked = checkModifiedNewConstraintforGranularBlock(DBAConstants.GranularBlock.MODIFIED_FK, subTaskType, tableName, ppmDiffMap);
                            }
                            break;
                        case DROPPED_FK:
                            // A dropped FK blocks only if its name is among the names flagged by
                            // this subtask.
                            List<String> blockFKList = bvMap.get(subTaskType);
                            granularBlocked = checkModifiedDeletedConstraint(ppmDiffMap, blockFKList, DBAConstants.GranularBlock.DROPPED_FK);
                            break;
                        case ADDED_UK:
                            // New unique keys are always judged by whether their columns include a
                            // flagged column, never by name.
                            granularBlocked = checkModifiedNewConstraintforGranularBlock(DBAConstants.GranularBlock.ADDED_UK, subTaskType, tableName, ppmDiffMap);
                            break;
                        case MODIFIED_UK:
                            if (dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType).equals(DBATask.TaskType.UK_ANALYSIS)) {
                                List<String> blockUKList = bvMap.get(subTaskType);
                                granularBlocked = checkModifiedDeletedConstraint(ppmDiffMap, blockUKList, DBAConstants.GranularBlock.MODIFIED_UK);
                            } else {
                                granularBlocked = checkModifiedNewConstraintforGranularBlock(DBAConstants.GranularBlock.MODIFIED_UK, subTaskType, tableName, ppmDiffMap);
                            }
                            break;
                        case DROPPED_UK:
                            // A dropped UK blocks only if its name is among the flagged constraint
                            // names.
                            List<String> blockDropUKList = bvMap.get(subTaskType);
                            granularBlocked = checkModifiedDeletedConstraint(ppmDiffMap, blockDropUKList, DBAConstants.GranularBlock.DROPPED_UK);
                            break;
                        case ADDED_IDX:
                            // New indexes are always judged by whether their columns include a
                            // flagged column.
                            granularBlocked = checkModifiedNewConstraintforGranularBlock(DBAConstants.GranularBlock.ADDED_IDX, subTaskType, tableName, ppmDiffMap);
                            break;
                        case MODIFIED_IDX:
                            if (dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType).equals(DBATask.TaskType.INDEX_ANALYSIS)) {
                                List<String> blockIDXList = bvMap.get(subTaskType);
                                granularBlocked = checkModifiedDeletedConstraint(ppmDiffMap, blockIDXList, DBAConstants.GranularBlock.MODIFIED_IDX);
                            } else {
                                granularBlocked = checkModifiedNewConstraintforGranularBlock(DBAConstants.GranularBlock.MODIFIED_IDX, subTaskType, tableName, ppmDiffMap);
                            }
                            break;
                        case DROPPED_IDX:
                            // A dropped index blocks only if its name is among the flagged index
                            // names.
                            List<String> blockdropIDXList = bvMap.get(subTaskType);
                            granularBlocked = checkModifiedDeletedConstraint(ppmDiffMap, blockdropIDXList, DBAConstants.GranularBlock.DROPPED_IDX);
                            break;
                        default:
                            // Reached only if a rule list contains a change kind that has no case
                            // in this switch.
                            logger.log(Level.INFO, "Granular block analysis not mentiond for :: {0}", granularBlock);
                            break;
                    }
                    // The flag is reset only after a hit, so a subtask that matches several rules
                    // is added once per matching rule and can appear more than once in the list.
                    if (granularBlocked) {
                        granularBlockedList.add(subTaskType);
                        granularBlocked = false;
                    }
                }
            } else {
                // With no rule to narrow the check, any change to the table blocks, and an empty
                // change map only warns.
                if (ppmDiffMap.size() > 0) {
                    granularBlocked = true;
                    dbaParams.isExit = true;
                    logger.log(Level.INFO, "!!! ERROR !!! granularBlockList for subTaskType {0} is null and table {1} has changes in " +
                            "PPM. Hence skipping granular block analysis. PPM will be blocked.", new Object[]{subTaskType, tableName});
                } else {
                    logger.log(Level.SEVERE, "! WARNING ! granularBlockList for subTaskType {0} is null but table {1} has no changes in " +
                            "PPM. Hence skipping granular block analysis. PPM will be blocked.", new Object[]{subTaskType, tableName});
                }
            }
            // Catches results set in the first or third branch; after the rule loop the flag is
            // already false here.
            if (granularBlocked) {
                granularBlockedList.add(subTaskType);
                granularBlocked = false;
            }
        }

        // A table is stored only when at least one of its subtasks blocked, so a table missing
        // from granularBlockedMap had no change that hit its flagged issues.
        if (granularBlockedList.size() > 0) {
            dbaParams.granularBlockedMap.put(tableName, granularBlockedList);
        }

        logger.log(Level.INFO, "---------------------------------------------------------------------------------------------------------");
    }

    /**
     * Dispatches on subtask type: stale tables are compared with new tables, excess columns with
     * new columns on this table, and excess FKs, UKs and indexes with new constraints of the same
     * kind. Every match sets isExit. Subtask types outside the switch return false.
     */
    private boolean checkExcessAndBlock(List<String> excessList, DBASubTask.SubTaskType subTaskType, String tableName) {
        boolean granularBlocked = false;
        logger.log(Level.INFO, "Entered into checkExcessAndBlock for table {0} for subTaskType {1} with excessList :: {2}",
                new Object[]{tableName, subTaskType, excessList});

        // Every case assigns this list before it is read, so the null start is never iterated.
        List<AddedElement> addedElements = null;

        switch (subTaskType) {
            case TABLE_STALE_IN_TD:
            case TABLE_STALE_IN_DB:
                addedElements = dbaParams.analyzerConfig.getDDDiff().getNewTables();
                for (AddedElement addedElement : addedElements) {
                    // Table names are compared ignoring case, and the loop stops at the first new
                    // table that has the stale table's name.
                    if (tableName.equalsIgnoreCase(addedElement.getTableName())) {
                        logger.log(Level.SEVERE, "!!! ERROR !!! :: NEW TABLE IS INTRODUCED WITH SAME NAME AS STALE TABLE {0}.", addedElement.getTableName());
                        granularBlocked = true;
                        dbaParams.isExit = true;
                        break;
                    }
                }
                break;
            case COLUMN_EXCESS_IN_TD:
            case COLUMN_EXCESS_IN_DB:
                addedElements = dbaParams.analyzerConfig.getDDDiff().getNewColumns();
                for (AddedElement addedElement : addedElements) {
                    // Only new columns on this table count, and column names are compared ignoring
                    // case.
                    if (tableName.equalsIgnoreCase(addedElement.getTableName())) {
                        for (String excessColumn : excessList) {
                            if (excessColumn.equalsIgnoreCase(addedElement.getElement().getAttribute("name"))) {
                                logger.log(Level.SEVERE, "!!! ERROR !!! :: NEW COLUMN IS INTRODUCED WITH SAME NAME AS EXCESS COLUMN {0}.", addedElement.getElement().getAttribute("name"));
                                granularBlocked = true;
                                dbaParams.isExit = true;
                                // This break leaves only the inner loop over excess names, so
                                // later new columns are still checked and can log further errors.
                                break;
                            }
                        }
                    }
                }
                break;
            case FK_EXCESS_IN_TD:
            case FK_EXCESS_IN_DB:
            case UK_EXCESS_IN_TD:
            case UK_EXCESS_IN_DB:
            case INDEX_EXCESS_IN_TD:
            case INDEX_EXCESS_IN_DB:
                // FK and index subtypes take their own list from the diff, and the UK subtypes
                // fall through to the unique key list.
                if (subTaskType.equals(DBASubTask.SubTaskType.FK_EXCESS_IN_TD) || subTaskType.equals(DBASubTask.SubTaskType.FK_EXCESS_IN_DB)) {
                    addedElements = dbaParams.analyzerConfig.getDDDiff().getNewForeignKeys();
                } else if (subTaskType.equals(DBASubTask.SubTaskType.INDEX_EXCESS_IN_TD) || subTaskType.equals(DBASubTask.SubTaskType.INDEX_EXCESS_IN_DB)) {
                    addedElements = dbaParams.analyzerConfig.getDDDiff().getNewIndexes();
                } else {
                    addedElements = dbaParams.analyzerConfig.getDDDiff().getNewUniqueKeys();
                }
                // Constraint lists are not filtered by table, so a new constraint on any table
                // with the same name as an excess one, compared ignoring case, blocks this table.
                // The loop has no break, so every match is logged.
                for (AddedElement addedElement : addedElements) {
                    for (String excessConstraint : excessList) {
                        if (excessConstraint.equalsIgnoreCase(addedElement.getElement().getAttribute("name"))) {
                            logger.log(Level.SEVERE, "!!! ERROR !!! :: NEW CONSTRAINT IS INTRODUCED WITH SAME NAME AS EXCESS CONSTRAINT {0}.", addedElement.getElement().getAttribute("name"));
                            granularBlocked = true;
                            dbaParams.isExit = true;
                        }
                    }
                }
                break;
        }
        return granularBlocked;
    }

    /**
     * Returns true if any flagged column name appears in the diff's list for the given action. For
     * example, flagged [A, B] against modified [B] returns true and sets isExit. List contains is
     * case-sensitive, unlike the ignore-case matching in checkExcessAndBlock. A null flagged list
     * would throw when iterated.
     */
    private boolean checkModifiedDeletedColumnsForGranularBlock(DBAConstants.GranularBlock granularAction, DBASubTask.SubTaskType subTaskType, Map<DBAConstants.GranularBlock, List<String>> ppmDiffMap, List<String> mismatchColumnList) {
        boolean granularBlocked = false;
        if (ppmDiffMap.get(granularAction) != null) {
            List<String> modifiedColumns = ppmDiffMap.get(granularAction);
            logger.log(Level.INFO, "modifiedColumns :: {0}", modifiedColumns);
            logger.log(Level.INFO, "mismatchColumnList :: {0}", mismatchColumnList);
            for (String misMatchColumn : mismatchColumnList) {
                logger.log(Level.INFO, "misMatchColumn :: {0}", misMatchColumn);
                if (modifiedColumns.contains(misMatchColumn)) {
                    logger.log(Level.SEVERE, "!!! ERROR !!! :: COLUMN WITH MISMATCH {0} IS MODIFIED OR DROPPED.", misMatchColumn);
                    granularBlocked = true;
                    dbaParams.isExit = true;
                }
            }
        } else {
            // No change of this kind on the table means the check cannot block.
            logger.log(Level.INFO, "! WARNING ! :: Table has no {0}.", granularAction);
        }

        return granularBlocked;
    }

    /**
     * Each changed constraint name is looked up in the flagged names both lowercased and as given.
     * Flagged names stored in lower case therefore match regardless of the diff's case; for
     * example, a diff name "FK_Order" matches a flagged "fk_order". A missing or empty change list
     * returns false.
     */
    private boolean checkModifiedDeletedConstraint(Map<DBAConstants.GranularBlock, List<String>> ppmDiffMap, List<String> constraintList, DBAConstants.GranularBlock granularAction) {
        boolean granularBlocked = false;
        logger.log(Level.INFO, "Entered for granularAction :: {0} constraintList :: {1}", new Object[]{granularAction, constraintList});

        List<String> modifiedConstraintList = ppmDiffMap.get(granularAction);
        logger.log(Level.INFO, "modifiedConstraintList :: {0}", modifiedConstraintList);
        if (modifiedConstraintList != null && (modifiedConstraintList.size() > 0)) {
            for (String modifiedConstraint : modifiedConstraintList) {
                if (constraintList.contains(modifiedConstraint.toLowerCase()) || constraintList.contains(modifiedConstraint)) {
                    logger.log(Level.SEVERE, "!!! ERROR !!! :: MISMATCH CONSTRAINT {0} IS MODIFIED.", modifiedConstraint);
                    granularBlocked = true;
                    dbaParams.isExit = true;
                } else {
                    // A modified PK blocks even when its name is not among the flagged names,
                    // because a table has at most one PK and any change to it affects the flagged
                    // PK issue.
                    if (granularAction.equals(DBAConstants.GranularBlock.MODIFIED_PK)) {
                        logger.log(Level.SEVERE, "!!! ERROR !!! :: MISMATCH PK CONSTRAINT {0} IS MODIFIED.", modifiedConstraint);
                        granularBlocked = true;
                        dbaParams.isExit = true;
                    }
                    continue;
                }
            }
        } else {
            logger.log(Level.INFO, "! WARNING ! :: No constraints modified for this table.");
        }
        return granularBlocked;
    }

    /**
     * Scans the whole diff, not only this table's changes: new FKs for ADDED_FK and modified FKs
     * for any other action. An FK blocks when its master table is this table and its referenced
     * columns include every column of this table's PK. An FK is skipped when its own table's
     * dictionary cannot be loaded.
     */
    private boolean checkPKUsedinFK(DBAConstants.GranularBlock granularAction, String tableName) {
        boolean granularBlocked = false;
        logger.log(Level.INFO, "Entered for table :: {0} to check granularAction for {1}", new Object[]{tableName, granularAction});
        if (granularAction.equals(DBAConstants.GranularBlock.ADDED_FK)) {
            List<AddedElement> newFKList = dbaParams.analyzerConfig.getDDDiff().getNewForeignKeys();
            logger.log(Level.INFO, "addedFKList :: {0}", newFKList);
            if (newFKList.size() > 0) {
                for (AddedElement newFK : newFKList) {
                    logger.log(Level.INFO, "addedFK :: {0}", newFK.getElement().getAttribute("name"));
                    logger.log(Level.INFO, "addedFK.getTableName() :: {0}", newFK.getTableName());
                    // The FK's definition is read from the dictionary of the table that declares
                    // the FK, which can differ from the table being analysed.
                    DataDictionary dd = DBAUtil.getDataDictionaryForTable(newFK.getTableName(), true);
                    if (dd != null) {
                        ForeignKeyDefinition fkDef = dd.getForeignKeyDefinitionByName(newFK.getElement().getAttribute("name"));
                        List<String> fkRefColumns = fkDef.getFkRefColumns();
                        // Master table names are compared ignoring case; FKs that point at other
                        // tables are only logged.
                        if (fkDef.getMasterTableName().equalsIgnoreCase(tableName)) {
                            DataDictionary pkDD = DBAUtil.getDataDictionaryForTable(tableName, true);
                            List<String> pkColumns = pkDD.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList();

                            // Every PK column must be referenced. For example, PK [ID] with FK
                            // references [ID] blocks, while PK [A, B] with references [A] does
                            // not.
                            if (fkRefColumns.containsAll(pkColumns)) {
                                logger.log(Level.SEVERE, "!!! ERROR !!! :: PK IS USED TO CREATE FK {0}.", fkDef.getName());
                                granularBlocked = true;
                                dbaParams.isExit = true;
                            }
                        } else {
                            logger.log(Level.INFO, "FK {0} not created for pk.", newFK.getElement().getAttribute("name"));
                            continue;
                        }
                    }
                }
            } else {
                logger.log(Level.INFO, "! WARNING ! :: No new FK is added.");
            }
        } else {
            // A modified FK is identified by its new element's name, so a renamed FK is looked up
            // under its new name.
            List<ModifiedElement> modifiedFKList = dbaParams.analyzerConfig.getDDDiff().getModifiedForeignKeys();
            logger.log(Level.INFO, "modifiedFKList :: {0}", modifiedFKList);

            if (modifiedFKList.size() > 0) {
                for (ModifiedElement modifiedFK : modifiedFKList) {
                    logger.log(Level.INFO, "modifiedFK :: {0}", modifiedFK.getNewElement().getAttribute("name"));
                    logger.log(Level.INFO, "modifiedFK.getTableName() :: {0}", modifiedFK.getTableName());
                    DataDictionary dd = DBAUtil.getDataDictionaryForTable(modifiedFK.getTableName(), true);
                    if (dd != null) {
                        ForeignKeyDefinition fkDef = dd.getForeignKeyDefinitionByName(modifiedFK.getNewElement().getAttribute("name"));
                        List<String> fkRefColumns = fkDef.getFkRefColumns();
                        if (fkDef.getMasterTableName().equalsIgnoreCase(tableName)) {
                            DataDictionary pkDD = DBAUtil.getDataDictionaryForTable(tableName, true);
                            List<String> pkColumns = pkDD.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList();

                            if (fkRefColumns.containsAll(pkColumns)) {
                                logger.log(Level.SEVERE, "!!! ERROR !!! :: PK IS USED TO CREATE FK {0}.", fkDef.getName());
                                granularBlocked = true;
                                dbaParams.isExit = true;
                            }
                        } else {
                            logger.log(Level.INFO, "FK {0} not created for pk.", modifiedFK.getNewElement().getAttribute("name"));
                            continue;
                        }
                    }
                }
            } else {
                logger.log(Level.INFO, "! WARNING ! :: No FK is modified.");
            }
        }
        return granularBlocked;
    }

    /**
     * For each constraint name the diff lists under the given action, resolves that constraint's
     * columns from this table's dictionary and blocks if any flagged column is among them. For
     * example, flagged [C] and an added UK over [B, C] blocks. It returns false when the diff has
     * no such change, the flagged list is empty, or the dictionary cannot be loaded.
     */
    private boolean checkModifiedNewConstraintforGranularBlock(DBAConstants.GranularBlock granularAction, DBASubTask.SubTaskType issueSubTaskType, String tableName, Map<DBAConstants.GranularBlock, List<String>> ppmDiffMap) {
        boolean granularBlocked = false;
        logger.log(Level.INFO, "Entered for table :: {0} for issue :: {1} to check granularAction for {2}", new Object[]{tableName, issueSubTaskType, granularAction});

        if (ppmDiffMap.get(granularAction) != null) {
            List<String> ppmConstraintList = ppmDiffMap.get(granularAction);
            // Reads the same flagged names that doGranularBlockAnalysis holds for this subtask,
            // straight from the shared map.
            List<String> columnList = dbaParams.blockVerifierMap.get(tableName).get(issueSubTaskType);
            logger.log(Level.INFO, "ppmConstraintList :: {0}", ppmConstraintList);
            logger.log(Level.INFO, "columnList :: {0}", columnList);
            if (columnList != null && columnList.size() > 0) {
                DataDictionary dd = DBAUtil.getDataDictionaryForTable(tableName, true);
                if (dd != null) {
                    // The try wraps the whole loop, so an exception on one constraint ends the
                    // loop for all remaining constraints. The result keeps whatever the earlier
                    // constraints produced.
                    try {
                        logger.log(Level.INFO, "granularAction.getType() :: {0}", granularAction.getType());

                        for (String ppmConstraintName : ppmConstraintList) {
                            logger.log(Level.INFO, "ppmConstraintName :: {0}", ppmConstraintName);
                            List<String> constraintColumns = new ArrayList<>();
                            // The constraint kind is chosen by the suffix of the action's type
                            // string; an action with no matching suffix leaves the column list
                            // empty, so it cannot block.
                            if (granularAction.getType().endsWith("FK")) {
                                // FKs are resolved through the dictionary itself, while UKs, the
                                // PK and indexes are resolved through this table's definition.
                                ForeignKeyDefinition fkDef = dd.getForeignKeyDefinitionByName(ppmConstraintName);
                                logger.log(Level.INFO, "fkDef :: {0}", fkDef);
                                constraintColumns = fkDef.getFkColumns();
                            } else if (granularAction.getType().endsWith("UK")) {
                                UniqueKeyDefinition ukDef = dd.getTableDefinitionByName(tableName).getUniqueKeyDefinitionByName(ppmConstraintName);
                                logger.log(Level.INFO, "ukDef :: {0}", ukDef);
                                constraintColumns = ukDef.getColumns();
                            } else if (granularAction.getType().endsWith("PK")) {
                                // The constraint name is not used for PK lookups; the table's
                                // current PK is always the one checked.
                                PrimaryKeyDefinition pkDef = dd.getTableDefinitionByName(tableName).getPrimaryKey();
                                logger.log(Level.INFO, "pkDef :: {0}", pkDef);
                                constraintColumns = pkDef.getColumnList();
                            } else if (granularAction.getType().endsWith("IDX")) {
                                IndexDefinition idxDef = dd.getTableDefinitionByName(tableName).getIndexDefinitionByName(ppmConstraintName);
                                logger.log(Level.INFO, "idxDef :: {0}", idxDef);
                                constraintColumns = idxDef.getColumns();
                            }
                            logger.log(Level.INFO, "constraintColumns :: {0}", constraintColumns);
                            for (String column : columnList) {
                                // Column names are matched case-sensitively with List contains.
                                if (constraintColumns.contains(column)) {
                                    logger.log(Level.SEVERE, "!!! ERROR !!! :: COLUMN WITH MISMATCH {0} IS USED TO CREATE " +
                                            "CONSTRAINT OR USED IN A MODIFIED CONSTRAINT.", column);
                                    granularBlocked = true;
                                    dbaParams.isExit = true;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception while verifying modified or new constraints ", ex);
                    }
                } else {
                    logger.log(Level.INFO, "DataDictionary is null.");
                }
            }
        } else {
            logger.log(Level.INFO, "! WARNING ! :: Table has no {0} constraint.", granularAction);
        }
        return granularBlocked;
    }

    /**
     * Builds the per-table change map: scans every change in the diff, keeps those whose table
     * name matches ignoring case, and groups each changed element's "name" attribute under a
     * change kind. Kinds outside the listed cases fall into the generic MODIFIED, DROPPED or ADDED
     * buckets; for example, a dropped or added PK lands in DROPPED or ADDED. An empty result means
     * the diff does not touch the table.
     */
    private Map<DBAConstants.GranularBlock, List<String>> getTableDDChanges(String tableName) {
        DataDictionaryDiff ddDiff = dbaParams.analyzerConfig.getDDDiff();
        logger.log(Level.INFO, "tableName :: {0}", tableName);

        Map<DBAConstants.GranularBlock, List<String>> ppmDiffMap = new HashMap<>();
        Map<DBAConstants.GranularBlock, List<String>> addedMap = new HashMap<>();
        Map<DBAConstants.GranularBlock, List<String>> modifiedMap = new HashMap<>();
        Map<DBAConstants.GranularBlock, List<String>> deletedMap = new HashMap<>();

        for (Object change : ddDiff.getAllChanges()) {
            if (change instanceof ModifiedElement) {
                ModifiedElement modifiedElement = (ModifiedElement) change;
                if (modifiedElement.getTableName().equalsIgnoreCase(tableName)){
                    List<String> modifiedValues = new ArrayList<>();
                    DBAConstants.GranularBlock type = null;

                    // The diff's type is matched through its string form, so only the exact
                    // strings listed here map to specific kinds.
                    switch (modifiedElement.getType().toString()) {
                        case "COLUMN" :
                            type = DBAConstants.GranularBlock.MODIFIED_COLUMN;
                            break;
                        case "PK" :
                            type = DBAConstants.GranularBlock.MODIFIED_PK;
                            break;
                        case "UK" :
                            type = DBAConstants.GranularBlock.MODIFIED_UK;
                            break;
                        case "FK" :
                            type = DBAConstants.GranularBlock.MODIFIED_FK;
                            break;
                        case "IDX" :
                            type = DBAConstants.GranularBlock.MODIFIED_IDX;
                            break;
                        default:
                            type = DBAConstants.GranularBlock.MODIFIED;
                            break;
                    }

                    // Gets or creates the list for this kind and stores it back, so repeated
                    // changes of one kind gather in one list.
                    if (modifiedMap.containsKey(type)) {
                        modifiedValues = modifiedMap.get(type);
                    }
                    logger.log(Level.INFO, "modifiedValues :: {0}", modifiedValues);
                    // The new element's name is used, so a renamed element is recorded under its
                    // new name.
                    modifiedValues.add(modifiedElement.getNewElement().getAttribute("name"));
                    modifiedMap.put(type, modifiedValues);
                }
            } else if (change instanceof DeletedElement) {
                DeletedElement deletedElement = (DeletedElement) change;
                if (deletedElement.getTableName().equalsIgnoreCase(tableName)){
                    logger.log(Level.INFO, "deletedElement.getElement :: {0}", deletedElement.getElement());
                    List<String> deletedValues = new ArrayList<>();
                    DBAConstants.GranularBlock type = null;

                    switch (deletedElement.getType().toString()) {
                        case "COLUMN" :
                            type = DBAConstants.GranularBlock.DROPPED_COLUMN;
                            break;
                        case "UK" :
                            type = DBAConstants.GranularBlock.DROPPED_UK;
                            break;
                        case "FK" :
                            type = DBAConstants.GranularBlock.DROPPED_FK;
                            break;
                        case "IDX" :
                            type = DBAConstants.GranularBlock.DROPPED_IDX;
                            break;
                        default:
                            type = DBAConstants.GranularBlock.DROPPED;
                            break;
                    }

                    if (deletedMap.containsKey(type)) {
                        deletedValues = deletedMap.get(type);
                    }

                    // A dropped element is recorded under the name it had before removal.
                    deletedValues.add(deletedElement.getElement().getAttribute("name"));
                    deletedMap.put(type, deletedValues);
                }
            } else if (change instanceof AddedElement) {
                AddedElement addedElement = (AddedElement) change;
                if (addedElement.getTableName().equalsIgnoreCase(tableName)){
                    logger.log(Level.INFO, "addedElement.getElement().getAttribute(name) :: {0}", addedElement.getElement().getAttribute("name"));
                    List<String> addedValues = new ArrayList<>();
                    DBAConstants.GranularBlock type = null;

                    switch (addedElement.getType().toString()) {
                        case "TABLE" :
                            type = DBAConstants.GranularBlock.ADDED_TABLE;
                            break;
                        case "COLUMN" :
                            type = DBAConstants.GranularBlock.ADDED_COLUMN;
                            break;
                        case "UK" :
                            type = DBAConstants.GranularBlock.ADDED_UK;
                            break;
                        case "FK" :
                            type = DBAConstants.GranularBlock.ADDED_FK;
                            break;
                        case "IDX" :
                            type = DBAConstants.GranularBlock.ADDED_IDX;
                            break;
                        default:
                            type = DBAConstants.GranularBlock.ADDED;
                            break;
                    }

                    if (addedMap.containsKey(type)) {
                        addedValues = addedMap.get(type);
                    }
                    // A new table is recorded under ADDED_TABLE together with its own name.
                    addedValues.add(addedElement.getElement().getAttribute("name"));
                    addedMap.put(type, addedValues);
                }
            }
        }

        // The three maps use separate sets of keys (ADDED, MODIFIED and DROPPED kinds), so merging
        // them never overwrites an entry whatever the order.
        if (addedMap.size() > 0) {
            ppmDiffMap.putAll(addedMap);
        }
        if (modifiedMap.size() > 0) {
            ppmDiffMap.putAll(modifiedMap);
        }
        if (deletedMap.size() > 0) {
            ppmDiffMap.putAll(deletedMap);
        }

        logger.log(Level.INFO, "ppmDiffMap :: {0}", ppmDiffMap);
        return ppmDiffMap;
    }
}
