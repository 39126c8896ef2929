/*
 * Holds the shared working state of one analyzer run as plain fields with no behaviour of their
 * own. It covers the runtime context (connection, configuration, helper objects, and platform and
 * stop flags), table definitions gathered from several sources, and per-table results such as
 * differences, scan failures, blocked sub tasks, and duplicate, orphan and null row counts. The
 * fields are protected or package-private, so code in this package reads and fills them directly.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.persistence.metadata.TableDefinition;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public class DBAParams {

    protected DBAScanUtil dbaScanUtil;
    protected AnalyzerConfig analyzerConfig;
    protected Properties dbParamsProps = null;
    protected DBSchemaReader dbSchemaReader;
    protected DBAExternalHooks dbaExternalHooks;
    protected boolean isPgSQLDB;
    protected boolean isStartDBServer;
    protected boolean isExit = false;   // for stopping DBA if required
    protected boolean isActionSkipped = false;
    protected boolean isWindows = true;
    protected String analyzerName;
    protected Connection connection;
    /**
     * Both start at -1 and nothing in this class assigns them, so readers get -1 until other code
     * sets a value.
     */
    protected int essToEEMigratedProbeCount = -1;
    protected int baseBuildNumber = -1;

    /**
     * These maps use a case-insensitive comparator, so 'Orders' and 'ORDERS' resolve to one entry.
     * A later put with different case replaces the value but keeps the first key's spelling, and
     * iteration is alphabetical ignoring case.
     */
    Map<String, TableDefinition> tableDefinitionFromDD = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    Map<String, TableDefinition> tableDefinitionFromTD = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    Map<String, TableDefinition> tableDefinitionFromDB = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    Map<String, TableDefinition> removedTableDefinitionFromDD = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    Map<String, TableDefinition> tableDefinitionFromDBSchemaConf = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Lists declared without an initializer start null and must be assigned before use.
     */
    List<String> ddCompleteTablesToScan;
    Set<String> templateTablesSet = new HashSet<>();
    /**
     * Unlike the table-definition maps, this TreeMap uses natural String order, so keys that
     * differ only in case are separate entries.
     */
    Map<String, String> dynamicTablesMap = new TreeMap<>();
    Set<String> skipDynamicTablesSet = new HashSet<>();
    List<String> opmSchemaDDTables;
    List<String> opmDbSchemaTables;
    List<String> fwaDbSchemaTables;
    Set<String> nullableUniqueKeys = new HashSet<>();
    Map<String, Map<String, List<String>>> tableVsNamedUniqueKeys = new HashMap();
    List<String> alteredUkConstraintInTD = new ArrayList<>();
    List<String> alteredUkConstraintInDB = new ArrayList<>();
    Map<String, Properties> checkConstraintMap = new TreeMap<>();
    Map<String, List<String>> textDataTypeColumn = new TreeMap<>();
    Set<String> tablesMissingInTD = new HashSet<>();
    Set<String> tablesMissingInDB = new HashSet<>();

    /**
     * Case-insensitive like the table-definition maps, so diff entries for one table merge
     * whatever the case of its name.
     */
    Map<String, Map<DBASubTask.SubTaskType, Object>> tableDiffMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    Map<String, Map<DBATask.TaskType, String>> tableScanFailureMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Starts null, unlike the other result maps, so readers must check for null before use.
     */
    Map<String, List<DBASubTask.SubTaskType>> fixedIssuesMap = null;
    Map<String, Map<DBASubTask.SubTaskType, List<String>>> blockVerifierMap = new HashMap<>();   // key -> tableName, value -> block verifiers per sub task type
    Map<String, List<DBASubTask.SubTaskType>> granularBlockedMap = new HashMap<>();
    Map<String, Map<String, String>> dbSchemaTablevsColumnType = new HashMap<>();
    Map<String, Map<String, String>> dbSchemaTableInDBvsColumnType = new HashMap<>();
    List<String> alteredConstraints = new ArrayList<>();
    Map<String, Map<String, Integer>> duplicateCountMap = new HashMap<>();   // nRowsToDelete - tableName vs Map<tempTableName,totalDupRows>
    Map<String, Map<String, Integer>> orphanCountMap = new HashMap<>();
    Map<String, Map<String, Integer>> nullRowCountMap = new HashMap<>();
}
