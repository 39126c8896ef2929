/*
 * Describes one configurable check of the analyzer: a SubTaskType plus flags for whether to scan,
 * act and block, and optional table sets that narrow where it applies. The nested enum gives each
 * check a numeric ID, grouped in bands of twenty per category. Its static initializer builds the
 * ID lookup and the sets of types that accept skip tables or an action white list, and the setters
 * for those table sets consult them and reject other types. The issue category map is filled only
 * by populateIssueVSTypeMap, which must run before isExcessIssue or isScanWithActionIssue.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBASubTask {
    private static Logger logger = Logger.getLogger(DBAConstants.LOGGER_NAME);

    private SubTaskType subTaskType;
    /**
     * A new sub task scans by default, while action and block stay off until set.
     */
    private boolean isScan = true;
    private boolean isAction = false;
    private boolean isBlock = false;
    /**
     * These sets stay null until set; in that case toString shows '' for their size and [] for
     * their contents.
     */
    private Set<String> skipTables;
    private Set<String> actionSkipTables;
    private Set<String> actionWhiteListTables;

    /**
     * Only the type is set here; the flags and table sets keep their field defaults.
     */
    protected DBASubTask(SubTaskType subTaskType) {
        this.subTaskType = subTaskType;
    }

    protected SubTaskType getSubTaskType() {
        return subTaskType;
    }

    protected String getSubTaskName() {
        return subTaskType.toString();
    }

    /**
     * Reads the ID from the enum constant, e.g. 121 for FIND_DUPLICATE_ROWS.
     */
    protected int getSubTaskID() {
        return subTaskType.getSubTaskTypeID();
    }

    protected boolean isScan() {
        return isScan;
    }

    protected void setScan(boolean scan) {
        isScan = scan;
    }

    protected boolean isAction() {
        return isAction;
    }

    protected void setAction(boolean action) {
        isAction = action;
    }

    protected boolean isBlock() {
        return isBlock;
    }

    protected void setBlock(boolean block) {
        isBlock = block;
    }

    protected Set<String> getSkipTables() {
        return skipTables;
    }

    /**
     * Only the six migration-related types (IDs 181 to 186) are accepted. Any other, such as
     * TABLE_MISSING_IN_TD, throws a RuntimeException before the field changes. The given set is
     * stored as is, so later changes the caller makes to it show through.
     */
    protected void setSkipTables(Set<String> skipTables) {
        if (!SubTaskType.skipTablesSupportedSet.contains((this.subTaskType))) {
            throw new RuntimeException("'skip.tables' is currently not supported for SubTaskType "+this.subTaskType.toString());
        }
        this.skipTables = skipTables;
    }

    @Deprecated
    /**
     * @deprecated Use 'getSkipTables()' instead.
     */
    protected Set<String> getActionSkipTables() {
        return actionSkipTables;
    }

    @Deprecated
    /**
     * @deprecated Use 'setSkipTables()' instead.
     */
    protected void setActionSkipTables(Set<String> actionSkipTables) {
        this.actionSkipTables = actionSkipTables;
    }

    protected Set<String> getActionWhiteListTables() {
        return actionWhiteListTables;
    }

    /**
     * Accepted only for COLUMN_NULL_ROWS_IN_DB, FIND_DUPLICATE_ROWS and FIND_ORPHANED_ROWS; other
     * types throw and leave the field unchanged.
     */
    protected void setActionWhiteListTables(Set<String> actionWhiteListTables) {
        if (!SubTaskType.actionWhiteListSupportedSet.contains((this.subTaskType))) {
            throw new RuntimeException("ActionWhiteList is currently not supported for SubTaskType "+this.subTaskType.toString());
        }
        this.actionWhiteListTables = actionWhiteListTables;
    }

    /**
     * IDs sit in bands of twenty per category, leaving room for new members. An ID must be unique
     * across all members, or class initialization fails.
     */
    protected enum SubTaskType {
        /**
         * - Don't write checks here for -
         * 1. 'TaskType.COLUMN' specific existence checks(then extra param needed to control flow from bgtasks)
         * 2. Any combination of two or more 'TaskType's
         */
        // TABLE - 1 to 20
        TABLE_MISSING_IN_TD(1),
        TABLE_MISSING_IN_DB(2),
        TABLE_STALE_IN_TD(3),
        TABLE_STALE_IN_DB(4),

        // COLUMN - 21 to 40
        COLUMN_MISSING_IN_TD(21),
        COLUMN_MISSING_IN_DB(22),
        COLUMN_MAX_SIZE_MISMATCH_IN_TD(23),
        COLUMN_MAX_SIZE_MISMATCH_IN_DB(24),
        COLUMN_DATA_TYPE_MISMATCH_IN_TD(25),
        COLUMN_DATA_TYPE_MISMATCH_IN_DB(26),
        COLUMN_EXCESS_IN_TD(27),
        COLUMN_EXCESS_IN_DB(28),
        COLUMN_NOT_NULL_MISMATCH_IN_TD(29),
        COLUMN_NOT_NULL_MISMATCH_IN_DB(30),
        COLUMN_NULL_ROWS_IN_DB(31),

        // FK - 41 to 60
        FK_MISSING_IN_TD(41),
        FK_MISSING_IN_DB(42),
        FK_MISMATCH_IN_TD(43),
        FK_MISMATCH_IN_DB(44),
        FK_EXCESS_IN_TD(45),
        FK_EXCESS_IN_DB(46),

        // UK - 61 to 80
        UK_MISSING(61),
        UK_MISMATCH_IN_TD(62),
        UK_MISMATCH_IN_DB(63),
        UK_EXCESS_IN_TD(64),
        UK_EXCESS_IN_DB(65),

        // PK - 81 to 100
        PK_MISSING_IN_TD(81),
        PK_MISSING_IN_DB(82),
        PK_MISMATCH_IN_TD(83),
        PK_MISMATCH_IN_DB(84),
        PK_EXCESS_IN_TD(85),
        PK_EXCESS_IN_DB(86),

        // INDEX - 101 to 120
        INDEX_MISSING_IN_TD(101),
        INDEX_MISSING_IN_DB(102),
        INDEX_MISMATCH_IN_TD(103),
        INDEX_MISMATCH_IN_DB(104),
        INDEX_EXCESS_IN_TD(105),
        INDEX_EXCESS_IN_DB(106),

        // FIND_DUPLICATE_ROWS - 121 to 140
        FIND_DUPLICATE_ROWS(121),

        // FIND_ORPHANED_ROWS - 141 to 160
        FIND_ORPHANED_ROWS(141),

        // FIND_TABLE_CORRUPTION - 161 to 180
        FIND_TABLE_CORRUPTION(161),

        // Issues that are as part of migrations/backups - >= 180
        NOT_NULL_ADDED_COLUMN(181),
        UK_ADDED_COLUMN(182),
        MAX_SIZE_REDUCED_COLUMN(183),
        DATA_TYPE_MODIFIED_COLUMN(184),
        PK_CONSTRAINT_MODIFIED_COLUMN(185),
        UK_CONSTRAINT_MODIFIED_COLUMN(186),
        ;
        // pls pay attention to above gaps if introducing, and try to be in sequential order as well

        private int subTaskTypeID;
        /**
         * Maps each ID to its constant and is filled once in the static block below.
         */
        private static Map<Integer, SubTaskType> lookup = new HashMap<>();
        /**
         * Public and empty until populateIssueVSTypeMap runs; the lookup methods below read it by
         * the keys "excessIssues" and "scanWithActionIssues".
         */
        public static Map<String, List<SubTaskType>> issueVSTypeMap = new HashMap<>();
        private static Set<SubTaskType> skipTablesSupportedSet = new HashSet<>();
        private static Set<SubTaskType> actionWhiteListSupportedSet = new HashSet<>();

        static {
            // Enum static fields and this block run after every constant is built, so values() is
            // complete here. A repeated ID throws, which makes loading SubTaskType itself fail.
            for (SubTaskType subTaskType : SubTaskType.values()) {
                int subTaskTypeID = subTaskType.getSubTaskTypeID();
                if (lookup.containsKey(subTaskTypeID)) {
                    logger.log(Level.SEVERE, "Same 'subTaskTypeID' cannot be configured for multiple 'SubTaskType'");
                    throw new RuntimeException("Same 'subTaskTypeID' cannot be configured for multiple 'SubTaskType'");
                }
                lookup.put(subTaskTypeID, subTaskType);
            }
            // specific subTasks that supports 'skip.tables'
            skipTablesSupportedSet.add(NOT_NULL_ADDED_COLUMN);
            skipTablesSupportedSet.add(UK_ADDED_COLUMN);
            skipTablesSupportedSet.add(MAX_SIZE_REDUCED_COLUMN);
            skipTablesSupportedSet.add(DATA_TYPE_MODIFIED_COLUMN);
            skipTablesSupportedSet.add(PK_CONSTRAINT_MODIFIED_COLUMN);
            skipTablesSupportedSet.add(UK_CONSTRAINT_MODIFIED_COLUMN);

            actionWhiteListSupportedSet.add(COLUMN_NULL_ROWS_IN_DB);
            actionWhiteListSupportedSet.add(FIND_DUPLICATE_ROWS);
            actionWhiteListSupportedSet.add(FIND_ORPHANED_ROWS);
        }

        SubTaskType (int subTaskTypeID) {
            this.subTaskTypeID = subTaskTypeID;
        }

        protected int getSubTaskTypeID() {
            return this.subTaskTypeID;
        }

        /**
         * Returns null for an ID that no member uses, e.g. 5 or 190.
         */
        protected static SubTaskType getSubTaskType(int subTaskTypeID) {
            return lookup.get(subTaskTypeID);
        }

        /**
         * Each call builds fresh lists and replaces the map entries, so calling it more than once
         * adds no duplicates.
         */
        protected static void populateIssueVSTypeMap() {
            // excess issues
            List<SubTaskType> excessIssueList = new ArrayList<>();
            excessIssueList.add(COLUMN_EXCESS_IN_TD);
            excessIssueList.add(COLUMN_EXCESS_IN_DB);
            excessIssueList.add(FK_EXCESS_IN_TD);
            excessIssueList.add(FK_EXCESS_IN_DB);
            excessIssueList.add(UK_EXCESS_IN_TD);
            excessIssueList.add(UK_EXCESS_IN_DB);
            excessIssueList.add(PK_EXCESS_IN_TD);
            excessIssueList.add(PK_EXCESS_IN_DB);
            excessIssueList.add(INDEX_EXCESS_IN_TD);
            excessIssueList.add(INDEX_EXCESS_IN_DB);
            issueVSTypeMap.put("excessIssues", excessIssueList);

            // scan with action issues
            List<SubTaskType> scanWithActionList = new ArrayList<>();
            scanWithActionList.add(FIND_TABLE_CORRUPTION);
            issueVSTypeMap.put("scanWithActionIssues", scanWithActionList);
        }

        /**
         * Before populateIssueVSTypeMap has run, the map get returns null and contains throws a
         * NullPointerException. Once the map is filled, this is true only for the ten *_EXCESS_*
         * types, e.g. FK_EXCESS_IN_DB but not FK_MISMATCH_IN_DB.
         */
        protected static boolean isExcessIssue(SubTaskType subTaskType) {
            return issueVSTypeMap.get("excessIssues").contains(subTaskType);
        }

        /**
         * Same precondition as isExcessIssue; once filled, only FIND_TABLE_CORRUPTION returns
         * true.
         */
        protected static boolean isScanWithActionIssue(SubTaskType subTaskType) {
            return issueVSTypeMap.get("scanWithActionIssues").contains(subTaskType);
        }

    }

    @Override
    public String toString() {
        // Each entry starts with a newline and a tab, so a collection of sub tasks printed
        // together lists one per line.
        return "\n\t{ subTaskTypeID = " + subTaskType.getSubTaskTypeID() + " | subTaskType = " + subTaskType + " | isScan = " + isScan +
                " | isAction = " + isAction + " | isBlock = " + isBlock + " | skipTablesCount = " + (skipTables == null ? "''" : skipTables.size()) +
                " | skipTables = " + (skipTables == null ? "[]" : skipTables) + " | actionSkipTablesCount = " + (actionSkipTables == null ? "''" : actionSkipTables.size()) +
                " | actionSkipTables = " + (actionSkipTables == null ? "[]" : actionSkipTables) + " | actionWhiteListTablesCount = " +
                (actionWhiteListTables == null ? "''" : actionWhiteListTables.size()) + " | actionWhiteListTables = " + (actionWhiteListTables == null ? "[]" : actionWhiteListTables) + " }";
    }
}
