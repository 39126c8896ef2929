package com.calvodex.itom.healthchecker.dbanalyzer;

import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One task's settings for a run: whether it scans, which tables it skips and its sub-tasks.
 */
public class DBATask {
    private static Logger logger = Logger.getLogger(DBAConstants.LOGGER_NAME);

    private TaskType taskType;
    /**
     * Scanning is on unless the configuration switches it off.
     */
    private boolean isScan = true;
    private Set<String> skipTables;
    private Map<SubTaskType, DBASubTask> subTasks = new HashMap<>();

    protected DBATask(TaskType taskType) {
        this.taskType = taskType;
    }

    protected boolean isScan() {
        return isScan;
    }

    protected void setScan(boolean scan) {
        isScan = scan;
    }

    protected void setSkipTables(Set<String> skipTables) {
        this.skipTables = skipTables;
    }

    protected Map<SubTaskType, DBASubTask> getSubTasks() {
        return subTasks;
    }

    protected void setSubTasks(Map<SubTaskType, DBASubTask> subTasks) {
        this.subTasks = subTasks;
    }

    /**
     * Returns null for a null sub-task type or one that is not configured under this task.
     */
    protected DBASubTask getSubTaskDetails(SubTaskType subTaskType) {
        return subTaskType == null ? null : subTasks.get(subTaskType);
    }

    @Override
    public String toString() {
        return "DBATask [taskType=" + taskType + ", isScan=" + isScan + ", skipTables=" + skipTables + ", subTasks=" + subTasks + "]";	//NO I18N
    }

    /**
     * Possible task types; the names are the task names of dbataskconfig.xml.
     */
    public enum TaskType {
        TABLE_ANALYSIS(1),
        COLUMN_ANALYSIS(2),
        FK_ANALYSIS(3),
        PK_ANALYSIS(4),
        UK_ANALYSIS(5),
        INDEX_ANALYSIS(6),
        DUPLICATE_ROW_ANALYSIS(7),
        ORPHANED_ROW_ANALYSIS(8),
        TABLE_CORRUPTION(9),
        DD_NEW_CHANGE_ANALYSIS(10);

        private int taskTypeID;
        private static Map<Integer, TaskType> lookup = new HashMap<>();

        static {
            for (TaskType taskType : TaskType.values()) {
                int taskTypeID = taskType.getTaskTypeID();
                if (lookup.containsKey(taskTypeID)) {
                    logger.log(Level.SEVERE, "Same 'taskTypeID' cannot be configured for multiple 'TaskType'");	//NO I18N
                    throw new RuntimeException("Same 'taskTypeID' cannot be configured for multiple 'TaskType'");	//NO I18N
                }
                lookup.put(taskTypeID, taskType);
            }
        }

        TaskType(int taskTypeID) {
            this.taskTypeID = taskTypeID;
        }

        protected int getTaskTypeID() {
            return this.taskTypeID;
        }

        /**
         * Returns null for an ID that no type uses.
         */
        protected static TaskType getTaskType(int taskTypeID) {
            return lookup.get(taskTypeID);
        }
    }
}
