/*
 * Compares table structure from data-dictionary definitions (DD), table details (TD), the live
 * database (DB) and DatabaseSchema.conf, and records each difference in dbaParams.tableDiffMap by
 * table name, keyed by SubTaskType. doTableAnalysis sorts table names into missing and stale sets
 * and takes reported tables out of tableDefinitionFromDD. startAnalysis then compares DD with TD,
 * DD with DB, and schema-conf tables with DB through doTableAnalyze, which runs the column, FK,
 * UK, PK, index, duplicate-row and orphan-row checks in order. The fields isTableDetails, diffMap
 * and scanFailedMap pass the current phase, table diff map and check failures between these calls.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;
import com.calvodex.itom.healthchecker.dbanalyzer.DBATask.TaskType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.postgresql.util.PSQLException;

/**
 * Each instance works on one DBAParams. The current table's diff map and the phase flag live in
 * fields that every check method reads and writes, so one instance can analyze only one table at a
 * time.
 */
public class DBAScanUtil {

	private static Logger logger = Logger.getLogger(DBAConstants.LOGGER_NAME);

	private DBAParams dbaParams;

	/**
	 * Phase flag. It is true while the destination is TD and false while it is DB. It picks the
	 * *_IN_TD or *_IN_DB sub-task types, and only when it is false are names lower-cased for
	 * PostgreSQL lookups.
	 */
	private boolean isTableDetails = true;

	/**
	 * Diff map of the table now being analyzed. startAnalysis and doDBScan load it from
	 * tableDiffMap before calling doTableAnalyze and store it back afterwards, and the check
	 * methods put their findings into it through this field.
	 */
	private Map<SubTaskType, Object> diffMap = new TreeMap<>();

	/**
	 * Check failures for the current table, keyed by TaskType with an empty value. doTableAnalyze
	 * creates a new map for each table, so it stays null until the first call.
	 */
	private Map<TaskType, String> scanFailedMap = null;

	private static int workingMode = -1;

	protected DBAScanUtil(DBAParams dbaParams) {
		this.dbaParams = dbaParams;
	}

	/**
	 * Compares the data-dictionary tables with the table details and the database
	 * to find out the missing and stale table entries.
	 */
	protected void doTableAnalysis() {
		// The whole task returns early when its scan flag is off. tablesMissingInTD,
		// tablesMissingInDB and tableDefinitionFromDD are then left as they are, and startAnalysis
		// compares every DD table.
		logger.log(Level.FINE, "Entering into doTableAnalysis");
		DBATask tableAnalysisTask = dbaParams.analyzerConfig.getDBATaskDetails(TaskType.TABLE_ANALYSIS);
		logger.log(Level.FINEST, "TABLE_ANALYSIS taskDetails :: " + tableAnalysisTask);
		logger.log(Level.INFO, "TABLE_ANALYSIS isScan enabled :: " + tableAnalysisTask.isScan());
		if (!tableAnalysisTask.isScan()) {
			logger.log(Level.INFO, "=============== Skippping TABLE_ANALYSIS Task ==================");
			return;
		}
		DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), "Analyzing tables", 30);
		logger.log(Level.INFO, "-----------------------------------------------------");
		logger.log(Level.INFO, "tableDefinitionFromDD Tables :: count :: [" + dbaParams.tableDefinitionFromDD.size()
				+ "], :: " + dbaParams.tableDefinitionFromDD.keySet());
		logger.log(Level.INFO, "-----------------------------------------------------");
		logger.log(Level.INFO, "tableDefinitionFromTD Tables :: count :: [" + dbaParams.tableDefinitionFromTD.size()
				+ "], :: " + dbaParams.tableDefinitionFromTD.keySet());
		logger.log(Level.INFO, "-----------------------------------------------------");

		// Maps each lower-cased DD name to its DD spelling, for example "alert_table" to
		// "Alert_Table". The sets below hold lower-case names, and addTableAnalysisIssues uses
		// this map to report the missing tables in their DD spelling.
		Map<String, String> tableNameMapFromDD = new HashMap<>();

		for (Map.Entry<String, TableDefinition> entry : dbaParams.tableDefinitionFromDD.entrySet()) {
			tableNameMapFromDD.put(entry.getKey().toLowerCase(), entry.getKey());
		}

		// Whatever is left in these sets after the comparison below is a stale entry
		Set<String> staleTablesInTD = dbaParams.tableDefinitionFromTD.entrySet().stream()
				.map((entry) -> entry.getKey().toLowerCase()).collect(Collectors.toSet());

		// Like the TD set, this starts with every DB table name in lower case. The loop below
		// removes the names that match a DD table, so whatever remains has no DD counterpart.
		Set<String> staleTablesInDB = dbaParams.tableDefinitionFromDB.entrySet().stream()
				.map((entry) -> entry.getKey().toLowerCase()).collect(Collectors.toSet());
		
		// Lower-cased copies, so that contains() matches the lower-case DD names used in the loop.
		Set<String> tempTemplateTableSet = dbaParams.templateTablesSet.stream().map(String::toLowerCase).collect(Collectors.toSet());
		
		Set<String> tempDynamicTableSet = dbaParams.skipDynamicTablesSet.stream().map(String::toLowerCase).collect(Collectors.toSet());
		
		// Each DD name falls into one of four cases. Example: DD {a,b,c,d}, TD {a,c,x}, DB
		// {a,b,y}. a is in both, so it is removed from both stale sets. b is only in DB, so it is
		// missing in TD. c is only in TD, so it is missing in DB. d is in neither, so it is
		// missing in both. x and y are left over as stale TD and DB entries. Template tables take
		// the first branch whether or not they exist.
		for (Entry<String, String> entry : tableNameMapFromDD.entrySet()) {
			String tableName = entry.getKey();
			// Template tables and tables existing in both TD and DB are not stale
			if (tempTemplateTableSet.contains(tableName)
					|| staleTablesInTD.contains(tableName) && staleTablesInDB.contains(tableName)) {
				staleTablesInTD.remove(tableName);
				staleTablesInDB.remove(tableName);
				// Missing in TD
			} else if (!staleTablesInTD.contains(tableName) && staleTablesInDB.contains(tableName)) {
				dbaParams.tablesMissingInTD.add(tableName);
				staleTablesInDB.remove(tableName);
			} // Missing in DB
			else if (staleTablesInTD.contains(tableName) && !staleTablesInDB.contains(tableName)) {
				dbaParams.tablesMissingInDB.add(tableName);
				staleTablesInTD.remove(tableName);
			} // Missing in TD and DB
			else if (!staleTablesInTD.contains(tableName) && !staleTablesInDB.contains(tableName)) {
				// The exemption applies only when the analyzer type is PPM, FrameworkUtil.isOPM is
				// set and the product context equals 1. It also needs a central with a migrated
				// probe and a table that DBAUtil reports as dynamic.
				boolean ituAgent = (dbaParams.analyzerConfig.getDBAType() == DBAConstants.DBAType.PPM)
						&& FrameworkUtil.isOPM && FrameworkUtil.getProductContext() == 1;
				if (ituAgent && DBAUtil.isCentralHasEssToEEMigratedProbe(dbaParams)
						&& DBAUtil.isDynamicTable(tableName, dbaParams)) {
					logger.log(Level.INFO,
							"tablesMissingInTD & tablesMissingInDB Ignoring [{0}] as the central has an essential to enterprise migrated probe",
							tableName);
					// The missing table can be ignored, hence it is removed from the DD definitions.
					dbaParams.tableDefinitionFromDD.remove(tableName);
					logger.log(Level.SEVERE, "removing missing dynamic table {0} from tableDefinitionFromDD", tableName);
					// The exempt table is not added to either missing set.
					continue;
				}
				dbaParams.tablesMissingInTD.add(tableName);
				dbaParams.tablesMissingInDB.add(tableName);
			}
		}
		// Ignore comparison for dynamic tables
		staleTablesInTD.removeAll(tempDynamicTableSet);
		// The exemption applies only to the leftover stale names. A dynamic table that is in DD
		// has already been classified by the loop above.
		staleTablesInDB.removeAll(tempDynamicTableSet);
		
		// These sets were built by the streams above, so clearing them does not touch
		// dbaParams.templateTablesSet or skipDynamicTablesSet.
		if(!tempTemplateTableSet.isEmpty()) {
			tempTemplateTableSet.clear();
		}
		
		if(!tempDynamicTableSet.isEmpty()) {
			tempDynamicTableSet.clear();
		}
		
		tempTemplateTableSet = null;tempDynamicTableSet = null;

		// Builds an IN list from the lower-case stale TD names. For example, {x,y} gives "...
		// where TABLE_NAME in ('x','y');". Any name that INFORMATION_SCHEMA returns is taken out
		// of the stale TD set, because the table does exist in the database.
		String query = "select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_NAME in ('" +  String.join("','", staleTablesInTD) + "');";
		logger.log(Level.INFO, "Query to be executed :: " + query);
		
		// If the query fails, the error is logged and the stale TD set keeps every name, so those
		// tables are still reported as stale.
		try (Statement stmt = dbaParams.connection.createStatement();
	            ResultSet rs = stmt.executeQuery(query)) {
	        while (rs.next()) {
	            if (staleTablesInTD.contains(rs.getString(1).toLowerCase())) {
	                staleTablesInTD.remove(rs.getString(1).toLowerCase());
	                logger.log(Level.INFO, "Table Removed from staleTablesInTD " + rs.getString(1) + " since it is present in database.");
	            }
	        }
	    } catch (Exception e) {
	        logger.log(Level.SEVERE, "Exception occurred while trying to remove staleTablesInTD that is present in database.", e);
	    }
		
		// Runs before the logging and reporting below, so the filtered schema tables never reach
		// tableDiffMap as missing in TD.
		removeTableMissingInTDForDBSchemaTables();
		logger.log(Level.INFO, "----------------------------------------------------------------");
		logger.log(Level.INFO, "TableAnalysis :: tableMissing in TD :: {0}", dbaParams.tablesMissingInTD);
		logger.log(Level.INFO, "----------------------------------------------------------------");
		logger.log(Level.INFO, "TableAnalysis :: tableMissing in DB :: {0}", dbaParams.tablesMissingInDB);
		logger.log(Level.INFO, "----------------------------------------------------------------");
		logger.log(Level.INFO, "TableAnalysis :: StaleTableEntries in TD :: {0}", staleTablesInTD);
		logger.log(Level.INFO, "----------------------------------------------------------------");
		logger.log(Level.INFO, "TableAnalysis :: StaleTableEntries in DB :: {0}", staleTablesInDB);
		logger.log(Level.INFO, "----------------------------------------------------------------");

		DBASubTask tableMissingInTDTask = tableAnalysisTask.getSubTaskDetails(SubTaskType.TABLE_MISSING_IN_TD);
		DBASubTask tableMissingInDBTask = tableAnalysisTask.getSubTaskDetails(SubTaskType.TABLE_MISSING_IN_DB);
		DBASubTask staleEntryInTDTask = tableAnalysisTask.getSubTaskDetails(SubTaskType.TABLE_STALE_IN_TD);
		DBASubTask staleEntryInDBTask = tableAnalysisTask.getSubTaskDetails(SubTaskType.TABLE_STALE_IN_DB);

		Set<String> staletableNameSet = new HashSet<>();
		if (staleEntryInTDTask != null && staleEntryInTDTask.isScan()) {
			staletableNameSet.addAll(staleTablesInTD);
		}
		if (staleEntryInDBTask != null && staleEntryInDBTask.isScan()) {
			staletableNameSet.addAll(staleTablesInDB);
		}

		// Only the missing sets pass the DD name map, because their entries are lower-cased DD
		// keys. Stale names come from TD or DB, have no DD entry, and are used as they are.
		addTableAnalysisIssues(tableMissingInTDTask, dbaParams.tablesMissingInTD, tableNameMapFromDD);
		addTableAnalysisIssues(tableMissingInDBTask, dbaParams.tablesMissingInDB, tableNameMapFromDD);
		addTableAnalysisIssues(staleEntryInTDTask, staleTablesInTD, null);
		addTableAnalysisIssues(staleEntryInDBTask, staleTablesInDB, null);

		logger.log(Level.FINE, "Returning from tableAnalysis()");
	}

	private void removeTableMissingInTDForDBSchemaTables() {
		// Takes OPM schema tables out of tablesMissingInTD unless opmSchemaDDTables lists them in
		// lower case. When opmSchemaDDTables is null, every schema table in the set is taken out.
		logger.log(Level.INFO, "opmSchemaDDTables :: {0}", dbaParams.opmSchemaDDTables);
		// Names are gathered first and removed after the loop, so the set is not changed while its
		// own for-each loop runs over it.
		List<String> tablesToRemove = new ArrayList<>();
		if (!dbaParams.tablesMissingInTD.isEmpty()) {
			for (String tableMissingInTD : dbaParams.tablesMissingInTD) {
				if (DBAUtil.isOpmDBSchemaTable(tableMissingInTD, dbaParams)) {
					if (dbaParams.opmSchemaDDTables == null || !dbaParams.opmSchemaDDTables.contains(tableMissingInTD.toLowerCase())) {
						tablesToRemove.add(tableMissingInTD);
					}
				}
			}
		}
		logger.log(Level.INFO, "tablesToRemove from tablesMissingInTD :: {0}", tablesToRemove);
		for (String tableToRemove : tablesToRemove) {
			dbaParams.tablesMissingInTD.remove(tableToRemove);
		}
	}

	/**
	 * Records one sub-task for each table in issueSet, with the sub-task name as the value. It
	 * then moves the DD definitions of all names in issueSet into removedTableDefinitionFromDD, so
	 * later DD comparisons skip those tables.
	 */
	private void addTableAnalysisIssues(DBASubTask subTask, Set<String> issueSet,
			Map<String, String> tableNameMapFromDD) {

		// A missing or disabled sub-task returns before the loop that moves definitions, so its
		// tables keep their DD definitions and are still compared later.
		if (subTask == null) {
			logger.log(Level.INFO, " Skipping TableAnalysis sub task since subTask is null");
			return;
		}

		if (!subTask.isScan()) {
			logger.log(Level.INFO, " Skipping TableAnalysis [" + subTask.getSubTaskName()
					+ "] sub task since \"scan\" is \"false\"");
			return;
		}

		Iterator<String> tableNameItr = issueSet.iterator();
		// The action-skip list is lower-cased so that it can be compared with the lower-cased
		// table name below.
		List<String> subTaskActionSkipTables = new ArrayList<>();

		if (subTask.getActionSkipTables() != null) {
			subTaskActionSkipTables = subTask.getActionSkipTables().stream().map(String::toLowerCase)
					.collect(Collectors.toList());
		}
		while (tableNameItr.hasNext()) {
			String tableName = tableNameItr.next();

			if (tableNameMapFromDD != null) {
				// Converts the lower-case name back to its DD spelling. The missing sets were
				// filled from this map's keys, so the entry in tableDiffMap is keyed by the DD
				// name.
				tableName = tableNameMapFromDD.get(tableName);
			}

			if (!subTaskActionSkipTables.contains(tableName.toLowerCase())) {
				logger.log(Level.FINE, "subTask [" + subTask.getSubTaskName() + "] tableName :: " + tableName);

				// A schema table that opmSchemaDDTables does not list gets no diff entry. The
				// continue skips only the recording: its definition is still moved out by the loop
				// after this one, because that loop goes over the whole issueSet.
				if (DBAUtil.isOpmDBSchemaTable(tableName, dbaParams)) {
					if (dbaParams.opmSchemaDDTables == null || !dbaParams.opmSchemaDDTables.contains(tableName.toLowerCase())) {
						logger.log(Level.INFO, "schemaTable :: tableName :: " + tableName
								+ " is not in getSchemaTablesToScan / getDDTablesToScan list. hence skipping it.");
						continue;
					}
				}

				// getOrDefault returns a new map that is not stored yet, so the put below is needed
				// to keep it.
				Map<SubTaskType, Object> diffMap = dbaParams.tableDiffMap.getOrDefault(tableName,
						new TreeMap<SubTaskType, Object>());
				// Several sub-tasks can mark the same table, since each one adds its own key to
				// the table's map.
				diffMap.put(subTask.getSubTaskType(), subTask.getSubTaskName());
				logger.log(Level.SEVERE,
						" [DB_ERROR]  addTableAnalysisIssues() :: [" + subTask.getSubTaskName() + "] tableName :: "
								+ tableName);
				dbaParams.tableDiffMap.put(tableName, diffMap);
			} else {
				logger.log(Level.INFO, "skipping as mentioned ignore for tableName :: {0} task [ {1} ]",
						new Object[] { tableName, subTask.getSubTaskName() });
			}
		}

		// Uses the issueSet names as they are: lower-cased for the missing sets, and without the
		// DD spelling mapping; the definition maps ignore case, so each name takes its DD entry
		// out of tableDefinitionFromDD. A name that is not a DD key moves a null value.
		for (String tableName : issueSet) {
			dbaParams.removedTableDefinitionFromDD.put(tableName, dbaParams.tableDefinitionFromDD.remove(tableName));
		}
		dbaParams.tableDefinitionFromDD.keySet().removeAll(issueSet);
	}

	public void startAnalysis() {
		// Must be true before the first loop, because doTableAnalyze and every check method it
		// calls choose the TD sub-task types from this flag.
		isTableDetails = true;
		logger.log(Level.CONFIG, "Going to compare data-dictionary and table details");
		DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(),
				"Comparing data-dictionary with TableDetails", 40);
		Set<String> ddVsTDSet = new HashSet<>();
		for (Map.Entry<String, TableDefinition> entry : dbaParams.tableDefinitionFromDD.entrySet()) {
			String tableName = entry.getKey();

			TableDefinition ddTD = entry.getValue();
			// tdTD is null when TD has no entry for the DD table. doTableAnalyze then only logs
			// and returns, unless the table is a schema-conf-only table.
			TableDefinition tdTD = dbaParams.tableDefinitionFromTD.get(tableName);

			// Assigned to the field and not to a local variable, because the check methods write
			// into the field. The put at the end of the loop keeps a map newly created by
			// getOrDefault.
			diffMap = dbaParams.tableDiffMap.getOrDefault(tableName, new TreeMap<SubTaskType, Object>());

			// Template tables are not compared, but they still get a stored map and the
			// dynamic-table markers below.
			if (!dbaParams.templateTablesSet.contains(tableName)) {
				doTableAnalyze(ddTD, tdTD);
			}

			if (!diffMap.isEmpty()) {
				ddVsTDSet.add(tableName);
			}

			// Primary key and index checks are marked as skipped for dynamic tables
			if (dbaParams.dynamicTablesMap.containsKey(ddTD.getTableName())) {
				// isTableDetails is true throughout this loop, so these puts always choose the
				// _IN_TD keys.
				diffMap.put((isTableDetails ? SubTaskType.PK_MISMATCH_IN_TD : SubTaskType.PK_MISMATCH_IN_DB),
						"skipped");
				diffMap.put((isTableDetails ? SubTaskType.PK_EXCESS_IN_TD : SubTaskType.PK_EXCESS_IN_DB), "skipped");
				diffMap.put((isTableDetails ? SubTaskType.PK_MISSING_IN_TD : SubTaskType.PK_MISSING_IN_DB),
						"skipped");

				diffMap.put((isTableDetails ? SubTaskType.INDEX_MISSING_IN_TD : SubTaskType.INDEX_MISSING_IN_DB),
						"skipped");
			}

			dbaParams.tableDiffMap.put(tableName, diffMap);
		}

		// Switched before doDBScan so that the checks record *_IN_DB types and lower-case names
		// for PostgreSQL.
		isTableDetails = false;
		logger.log(Level.CONFIG, "Going to compare data-dictionary and database");
		DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), "Comparing data-dictionary and database",
				60);
		// DD tables are scanned first, then schema-conf tables. The second pass skips any schema
		// table that the first pass already covered.
		doDBScan(false);
		// Database schema tables are analyzed independent of the data-dictionary.xml files.
		DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), "Comparing database schema and database",
				65);
		doDBScan(true);
	}

	private void doDBScan(boolean isDBSchemaAnalysis) {
		logger.log(Level.INFO, "Going to perform DB scan. isDBSchemaAnalysis :: {0}", isDBSchemaAnalysis);
		// Either branch replaces this map, so the scan iterates over, and matches keys with, the
		// chosen dbaParams map.
		Map<String, TableDefinition> tableDefinitionForDBScan = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		if (!isDBSchemaAnalysis) {
			tableDefinitionForDBScan = dbaParams.tableDefinitionFromDD;
		} else {
			tableDefinitionForDBScan = dbaParams.tableDefinitionFromDBSchemaConf;
		}
		for (Map.Entry<String, TableDefinition> entry : tableDefinitionForDBScan.entrySet()) {

			String tableName = entry.getKey();
			// In the schema pass, tables also present in DD were already compared against the DB
			// during the DD pass.
			if (isDBSchemaAnalysis && dbaParams.tableDefinitionFromDD.containsKey(tableName)) {
				logger.log(Level.INFO, "Skipping scan for the table [{0}] as it is already analyzed. ", tableName);
				continue;
			}

			// On PPM, a schema table is scanned only if getSchemaTablesToScan lists it, compared
			// without regard to case.
			if (isDBSchemaAnalysis && (dbaParams.analyzerConfig.getDBAType() == DBAConstants.DBAType.PPM)
					&& !(dbaParams.analyzerConfig.getSchemaTablesToScan().stream().anyMatch(tableName::equalsIgnoreCase))) {
				logger.log(Level.INFO, "Skipping scan for the table [{0}] as the schema table is not modified in PPM. ",
						tableName);
				continue;
			}

			// For OPM schema tables the source is the DatabaseSchema.conf definition, even in the
			// DD pass. Such a table is therefore checked against the DB using its schema-conf
			// definition, not its DD definition.
			TableDefinition ddTD = DBAUtil.isOpmDBSchemaTable(tableName, dbaParams)
					? dbaParams.tableDefinitionFromDBSchemaConf.get(tableName)
					: entry.getValue();
			// dbTD is null when the table is absent from the database. doTableAnalyze then records
			// TABLE_MISSING_IN_DB for schema-conf-only tables and only logs for all others.
			TableDefinition dbTD = dbaParams.tableDefinitionFromDB.get(tableName);

			// The map already holds any TD-phase findings for this table, so DB-phase keys are
			// added next to them in the same per-table map.
			diffMap = dbaParams.tableDiffMap.getOrDefault(tableName, new TreeMap<SubTaskType, Object>());

			if (!dbaParams.templateTablesSet.contains(tableName)) {
				doTableAnalyze(ddTD, dbTD);
			}
			dbaParams.tableDiffMap.put(tableName, diffMap);
		}
	}

	private void doTableAnalyze(TableDefinition srcTableDefinition, TableDefinition destTableDefinition) {

		// isTableDetails = true --> destination is TD
		// isTableDetails = false --> destination is DB

		String tdordb = isTableDetails ? "[TD]" : "[DB]";

		try {
			logger.log(Level.FINER,"-----------------------------------------------------------------------");
			logger.log(Level.FINE, "tableName ::["+srcTableDefinition.getTableName()+"] :: isTableDetails :: [" + isTableDetails + "]");
			// Every check method reads analyzerConfig without a null test, so this guard stops
			// them all at once.
			if (dbaParams.analyzerConfig == null) {
				logger.log(Level.SEVERE, "Skipping doTableAnalyze() since analyzerConfig is null...!");
				return;
			}
			if (destTableDefinition == null) {
				// A null destination counts as a missing table only when the table is in
				// DatabaseSchema.conf and not in DD. The value stored is the enum itself. Other
				// null destinations leave no diff entry.
				if (dbaParams.tableDefinitionFromDBSchemaConf.containsKey(srcTableDefinition.getTableName())
						&& !dbaParams.tableDefinitionFromDD.containsKey(srcTableDefinition.getTableName())) {
					DBATask tableAnalysisTask = dbaParams.analyzerConfig.getDBATaskDetails(TaskType.TABLE_ANALYSIS);
					if (tableAnalysisTask.isScan()) {
						diffMap.put(SubTaskType.TABLE_MISSING_IN_DB, SubTaskType.TABLE_MISSING_IN_DB);
					}
					logger.log(Level.INFO,
							"Table [{0}] exists in DatabaseSchema.conf but not in data-dictionary.xml and is Missing in DB.",
							srcTableDefinition.getTableName());
					return;
				}
				logger.log(Level.INFO, "Skipping doTableAnalyze() for table ["
						+ srcTableDefinition.getTableName()
						+ "] as destTableDefinition is null, The table might not exists in [data-dictionary.xml or getSchemaTablesToScan / getDDTablesToScan list");
						
				return;
			}
			// A new map for each table and phase, so failures from the previous table are not
			// reported again.
			scanFailedMap = new TreeMap<>();
			// Runs the column, FK, UK, PK and index checks in this order, then duplicates and
			// orphans. UK analysis acts only in the TD phase. The duplicate and orphan checks run
			// against DD tables only in the TD phase, and in the DB phase only for
			// schema-conf-only tables.
			doColumnAnalysis(srcTableDefinition, destTableDefinition, isTableDetails, tdordb);
			doForeignKeyAnalysis(srcTableDefinition, destTableDefinition, isTableDetails, tdordb);
			doUKAnalysis(srcTableDefinition, destTableDefinition);
			doPKAnalysis(srcTableDefinition, destTableDefinition, isTableDetails, tdordb);
			doIDXScan(srcTableDefinition, destTableDefinition, isTableDetails, tdordb);

			doDuplicateAnalysis(srcTableDefinition, isTableDetails);
			doOrphanRowScan(srcTableDefinition, isTableDetails);
			if (!scanFailedMap.isEmpty()) {
				logger.log(Level.SEVERE, "Scan Failures encountered for {0} :: {1}",
						new Object[] { srcTableDefinition.getTableName(), scanFailedMap });
				// Merges the failures into tableScanFailureMap, so entries from the other phase
				// for the same table are kept.
				Map<TaskType, String> scanFailedPrevMap = dbaParams.tableScanFailureMap
						.getOrDefault(srcTableDefinition.getTableName(), new TreeMap<TaskType, String>());
				scanFailedPrevMap.putAll(scanFailedMap);
				dbaParams.tableScanFailureMap.put(srcTableDefinition.getTableName(), scanFailedPrevMap);
				// Any value other than "SKIPPED" sets isExit. The check methods in this class
				// record an empty value, so every failure they catch sets isExit.
				for (Map.Entry<TaskType, String> entry : scanFailedMap.entrySet()) {
					if (!"SKIPPED".equalsIgnoreCase(entry.getValue())) {
						logger.log(Level.INFO,
								"================== [{0}] Post DBAnalyzer this process will be blocked. setExit is made true (3) ==================",
								entry.getKey());
						dbaParams.isExit = true;
					}
				}
			}
		} catch (Exception ex) {
			// Only errors raised outside the check methods end up here, and they are logged
			// without a scanFailedMap entry.
			logger.log(Level.SEVERE, "Exception while performing scan ", ex);
		}
	}

	private void doColumnAnalysis(TableDefinition srcTableDefinition, TableDefinition destTableDefinition,
			boolean isTableDetails, String tdordb) {
		try {
			List<String> matchedDestColumns = new ArrayList<>();

			// A schema table is skipped only when both conditions hold. First, it is in the schema
			// skip list or missing from a non-null schema scan list. Second, it is in the DD skip
			// list or missing from a non-null ddCompleteTablesToScan. Null lists never exclude a
			// table. Example: a table in the schema skip list that ddCompleteTablesToScan does
			// list, and that is not in the DD skip list, is still analyzed.
			if (DBAUtil.isOpmDBSchemaTable(srcTableDefinition.getTableName(), dbaParams)) {
				// Skip schema tables that are excluded from both the schema and the data-dictionary scan lists
				if ((dbaParams.analyzerConfig.getSchemaTablesToSkip() != null
						&& dbaParams.analyzerConfig.getSchemaTablesToSkip().contains(srcTableDefinition.getTableName().toLowerCase())
						|| dbaParams.analyzerConfig.getSchemaTablesToScan() != null
								&& !dbaParams.analyzerConfig.getSchemaTablesToScan().contains(srcTableDefinition.getTableName().toLowerCase()))
						&& (dbaParams.analyzerConfig.getDDTablesToSkip() != null
								&& dbaParams.analyzerConfig.getDDTablesToSkip().contains(srcTableDefinition.getTableName().toLowerCase())
								|| dbaParams.ddCompleteTablesToScan != null
										&& !dbaParams.ddCompleteTablesToScan.contains(srcTableDefinition.getTableName().toLowerCase()))) {
					logger.log(Level.INFO,
							"doTableAnalyze() schema table :: [" + srcTableDefinition.getTableName()
									+ "] is not in getSchemaTablesToScan / getDDTablesToScan list. hence skipping analysis. is TD ? "
									+ isTableDetails);
					return;
				}
			}

			DBATask columnAnalyzeTask = dbaParams.analyzerConfig.getDBATaskDetails(TaskType.COLUMN_ANALYSIS);
			if (columnAnalyzeTask != null && columnAnalyzeTask.isScan()) {

				// Each sub-task is fetched for the current phase. Every use below tests for null
				// and for isScan, so a missing sub-task switches only that one check off.
				DBASubTask columnMissingTask = columnAnalyzeTask
						.getSubTaskDetails(isTableDetails ? SubTaskType.COLUMN_MISSING_IN_TD : SubTaskType.COLUMN_MISSING_IN_DB);

				DBASubTask lengthMismatchTask = columnAnalyzeTask
						.getSubTaskDetails(isTableDetails ? SubTaskType.COLUMN_MAX_SIZE_MISMATCH_IN_TD : SubTaskType.COLUMN_MAX_SIZE_MISMATCH_IN_DB);
				
				DBASubTask dataTypeMismatchTask = columnAnalyzeTask
						.getSubTaskDetails((isTableDetails ? SubTaskType.COLUMN_DATA_TYPE_MISMATCH_IN_TD
								: SubTaskType.COLUMN_DATA_TYPE_MISMATCH_IN_DB));
				
				DBASubTask excessColumnTask = columnAnalyzeTask
						.getSubTaskDetails((isTableDetails ? SubTaskType.COLUMN_EXCESS_IN_TD : SubTaskType.COLUMN_EXCESS_IN_DB));
				DBASubTask notNullMismatchTask = columnAnalyzeTask
						.getSubTaskDetails((isTableDetails ? SubTaskType.COLUMN_NOT_NULL_MISMATCH_IN_TD
								: SubTaskType.COLUMN_NOT_NULL_MISMATCH_IN_DB));
				// Null-row counting exists only for the DB phase. In the TD phase the argument
				// passed is null.
				DBASubTask columnNullRowsTask = columnAnalyzeTask
						.getSubTaskDetails((isTableDetails ? null : SubTaskType.COLUMN_NULL_ROWS_IN_DB));

				// Each collection gathers one kind of finding for the table. It is put into
				// diffMap after the loop only if it is not empty.
				Map<String, Boolean> notNullMismatch = new HashMap<>();
				Map<String, String> columnNullRowsMap = new HashMap<>();
				Map<String, String> colDataTypeMismatch = new HashMap<>();
				Map<String, Integer> colSizeMismatch = new HashMap<>();
				List<String> colInExcess = new ArrayList<>();
				List<String> colMissing = new ArrayList<>();

				Iterator<String> columnNameItr = srcTableDefinition.getColumnNames().iterator();
				// isTableDetails needed since the column names in TD(catalog) are not in lower caps. Similar for PK
				while (columnNameItr.hasNext()) {
					String colName = columnNameItr.next();
					String colNameDest = colName;

					// PostgreSQL folds unquoted identifiers to lower case, so DB-phase lookups use
					// lower-case names. The SQL reserved words USER, ORDER and GROUP keep their
					// original spelling. Example: "ResourceID" is looked up as "resourceid".
					if (!isTableDetails && dbaParams.isPgSQLDB && !(colNameDest.equalsIgnoreCase("USER")
							|| colNameDest.equalsIgnoreCase("ORDER") || colNameDest.equalsIgnoreCase("GROUP"))) {
						colNameDest = colNameDest.toLowerCase();
					}

					// A column counts as missing only when the destination has no definition under
					// its mapped name.
					if (destTableDefinition.getColumnDefinitionByName(colNameDest) == null) {
						if (columnMissingTask != null && columnMissingTask.isScan()) {
							colMissing.add(colName);
						} else {
							logger.log(Level.FINE, ".....Skipping ColumnAnalysis For Table ["
									+ srcTableDefinition.getTableName() + "] Column [" + colName + " :: COLUMN MISSING....." + tdordb);
						}
						// A missing column skips every per-column check and is not added to
						// matchedDestColumns, so it cannot also count as excess.
						continue;
					}
					
					// Applies only in the DB phase to OPM schema tables, comparing declared type
					// strings from the schema-conf maps. If either lookup finds no table or column
					// entry, the chained get or the comparison below throws, and the column
					// analysis for this table ends in the catch at the bottom as a COLUMN_ANALYSIS
					// failure.
					if (dataTypeMismatchTask != null && dataTypeMismatchTask.isScan() && !isTableDetails
							&& DBAUtil.isOpmDBSchemaTable(srcTableDefinition.getTableName().toLowerCase(),dbaParams)) {

						String srcDBSchemaColDataType = dbaParams.dbSchemaTablevsColumnType
								.get(srcTableDefinition.getTableName()).get(colName);
						String destDBSchemaColDataType = dbaParams.dbSchemaTableInDBvsColumnType
								.get((dbaParams.isPgSQLDB ? srcTableDefinition.getTableName().toLowerCase()
										: srcTableDefinition.getTableName()))
								.get((dbaParams.isPgSQLDB ? colName.toLowerCase() : colName));

						if (!srcDBSchemaColDataType.equalsIgnoreCase(destDBSchemaColDataType)) {
							// Type names that differ but are accepted as equal: INT or SERIAL
							// against integer (PostgreSQL only), BIGSERIAL against bigint, and
							// CITEXT against USER-DEFINED. Because && binds tighter than ||, the
							// last two pairs are accepted on any database.
							if (dbaParams.isPgSQLDB && ("INT".equalsIgnoreCase(srcDBSchemaColDataType)
									|| "SERIAL".equalsIgnoreCase(srcDBSchemaColDataType))
									&& "integer".equalsIgnoreCase(destDBSchemaColDataType)
									|| "BIGSERIAL".equalsIgnoreCase(srcDBSchemaColDataType)
											&& "bigint".equalsIgnoreCase(destDBSchemaColDataType)
									|| "CITEXT".equalsIgnoreCase(srcDBSchemaColDataType)
											&& "USER-DEFINED".equalsIgnoreCase(destDBSchemaColDataType)) {
								logger.log(Level.INFO,
										"{0}.{1} datatype in DatabaseSchema.conf :: {2} dataype in DB :: {3} is expected.",
										new Object[] { srcTableDefinition.getTableName(), colName, srcDBSchemaColDataType,
												destDBSchemaColDataType });
							} else if (!dbaParams.isPgSQLDB && ("INT".equalsIgnoreCase(srcDBSchemaColDataType))
									&& "integer".equalsIgnoreCase(destDBSchemaColDataType)) {
								// INT in DatabaseSchema.conf is reported as integer by the database
								logger.log(Level.INFO,
										"{0}.{1} datatype in DatabaseSchema.conf :: {2} dataype in DB :: {3} is expected.",
										new Object[] { srcTableDefinition.getTableName(), colName, srcDBSchemaColDataType,
												destDBSchemaColDataType });
							} else {
								logger.log(Level.INFO,
										"::::::::::::::::::::::::DatabaseSchema.conf Datatype Mismatch:::::::::::::::::::::::::");
								logger.log(Level.INFO, "Table Name :: {0}", srcTableDefinition.getTableName());
								logger.log(Level.INFO, "Column Name :: {0}", colName);
								logger.log(Level.INFO, "srcDBSchemaColDataType :: {0} ", srcDBSchemaColDataType);
								logger.log(Level.INFO, "destDBSchemaColDataType :: {0}", destDBSchemaColDataType);
								logger.log(Level.INFO,
										"::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::");
								// For schema tables the value recorded is the declared source
								// type. The generic check further down records the destination
								// type instead.
								colDataTypeMismatch.put(colName, srcDBSchemaColDataType);
							}
						}
					}

					// The type, length, nullability and null-row checks run only when
					// ColumnDefinition.equals reports a difference. A column whose definitions are
					// equal still counts as matched.
					if (!srcTableDefinition.getColumnDefinitionByName(colName)
							.equals(destTableDefinition.getColumnDefinitionByName(colNameDest))) {
						String srcColDataType = srcTableDefinition.getColumnDefinitionByName(colName).getDataType();
						String destColDataType = destTableDefinition.getColumnDefinitionByName(colNameDest).getDataType();

						boolean isDataTypeMisMatch = false;
						if (dataTypeMismatchTask != null && dataTypeMismatchTask.isScan()) {
							/*
							 * The generic datatype comparison is not done against the DB for tables in
							 * OPMDatabaseSchema.conf and FWA schema tables.
							 */
							if(isTableDetails || !DBAUtil.isOpmDBSchemaTable(srcTableDefinition.getTableName().toLowerCase(), dbaParams) 
								&& !DBAUtil.isFWADBSchemaTable(srcTableDefinition.getTableName().toLowerCase(), dbaParams)) {
									// On PostgreSQL, source/destination pairs accepted as equal:
									// CHAR or NCHAR with CHAR; SCHAR, BYTEA, BLOB or SBLOB with
									// SCHAR; TINYINT or SMALLINT with TINYINT; DOUBLE with DOUBLE;
									// FLOAT or REAL with FLOAT; TIMESTAMP or DATETIME with
									// TIMESTAMP. Any other pair that differs ignoring case is a
									// mismatch. Example: SMALLINT against TINYINT passes, INTEGER
									// against BIGINT does not. This branch runs in both phases.
									if (dbaParams.isPgSQLDB) {
									if (!((srcColDataType.equalsIgnoreCase("CHAR")
											|| srcColDataType.equalsIgnoreCase("NCHAR"))
											&& (destColDataType.equalsIgnoreCase("CHAR")))) {
										if (!((srcColDataType.equalsIgnoreCase("SCHAR")
												|| srcColDataType.equalsIgnoreCase("BYTEA")
												|| srcColDataType.equalsIgnoreCase("BLOB")
												|| srcColDataType.equalsIgnoreCase("SBLOB"))
												&& (destColDataType.equalsIgnoreCase("SCHAR")))) {
											// Equivalent data types with different names are not treated as mismatches
											if ((srcColDataType.equalsIgnoreCase("TINYINT")
													|| srcColDataType.equalsIgnoreCase("SMALLINT"))
											
													&& (destColDataType.equalsIgnoreCase("TINYINT"))) {
												isDataTypeMisMatch = false;
											} else if (srcColDataType.equalsIgnoreCase("DOUBLE")
													&& (destColDataType.equalsIgnoreCase("DOUBLE"))) {
												isDataTypeMisMatch = false;
											} else if ((srcColDataType.equalsIgnoreCase("FLOAT")
													|| srcColDataType.equalsIgnoreCase("REAL"))
															
													&& (destColDataType.equalsIgnoreCase("FLOAT"))) {
												isDataTypeMisMatch = false;
											} else if ((srcColDataType.equalsIgnoreCase("TIMESTAMP")
													|| srcColDataType.equalsIgnoreCase("DATETIME"))
															
													&& (destColDataType.equalsIgnoreCase("TIMESTAMP"))) {
												isDataTypeMisMatch = false;
											} else {
												if (!srcColDataType.equalsIgnoreCase(destColDataType)) {
													isDataTypeMisMatch = true;
												}
											}
										}
									}
								} else {
									// On other databases the DB phase accepts SBLOB or BLOB
									// against SCHAR, TIMESTAMP or DATE against DATETIME, and FLOAT
									// against DOUBLE. The TD phase compares the names directly,
									// ignoring case.
									if (!isTableDetails) {
										if (srcColDataType.equalsIgnoreCase("SBLOB")
												&& destColDataType.equalsIgnoreCase("SCHAR")) {
											isDataTypeMisMatch = false;
										} else if ( srcColDataType.equalsIgnoreCase("BLOB")
												&& destColDataType.equalsIgnoreCase("SCHAR")) {
											isDataTypeMisMatch = false;
											
										} else if (srcColDataType.equalsIgnoreCase("TIMESTAMP")
												&& destColDataType.equalsIgnoreCase("DATETIME")) {
											isDataTypeMisMatch = false;
										} else if (srcColDataType.equalsIgnoreCase("DATE")
												&& destColDataType.equalsIgnoreCase("DATETIME")) {
											isDataTypeMisMatch = false;
										} else if (destColDataType.equalsIgnoreCase("DOUBLE")
												&& srcColDataType.equalsIgnoreCase("FLOAT")) {
											isDataTypeMisMatch = false;
										} else if (!srcColDataType.equalsIgnoreCase(destColDataType)) {
											isDataTypeMisMatch = true;
										}
									} else if (!srcColDataType.equalsIgnoreCase(destColDataType)) {
										isDataTypeMisMatch = true;
									}
								}
								if (isDataTypeMisMatch) {
									logger.log(Level.SEVERE, DBAConstants.DB_ERROR + tdordb
											+ " ColumnAnalysis :: DATA TYPE MISMATCH found :: TableName : " + destTableDefinition.getTableName()
											+ " :: isTableDetails :: " + isTableDetails
											+ " :: colName  :: " + colName
											+ " :: srcColDataType ::  " + srcColDataType + "  :: destColDataType :: "
											+ destColDataType);
									
									// The recorded value is the destination's data type, so the
									// report shows what the destination currently holds.
									colDataTypeMismatch.put(colName, destTableDefinition.getColumnDefinitionByName(colNameDest).getDataType());
								}
							}
						} else {
							logger.log(Level.FINE, ".....Skipping ColumnAnalysis For Table ["
									+ destTableDefinition.getTableName() + "] Column [" + colName + "] :: DATA TYPE MISMATCH....." + tdordb);
						}
						// Length is compared only for CHAR or NCHAR columns whose type matched,
						// whose source length is not -1, and whose lengths differ. Example:
						// CHAR(100) against CHAR(50) qualifies, but CHAR(100) against a column of
						// a mismatched type does not.
						if (lengthMismatchTask != null && lengthMismatchTask.isScan()) {
							/*
							 * Column length mismatch is only checked for Char(string) data types.
							 */
							if (!isDataTypeMisMatch && (srcColDataType.equalsIgnoreCase("CHAR")
									|| srcColDataType.equalsIgnoreCase("NCHAR"))
									&& srcTableDefinition.getColumnDefinitionByName(colName).getMaxLength()!=-1
									&& (srcTableDefinition.getColumnDefinitionByName(colName).getMaxLength() != destTableDefinition
											.getColumnDefinitionByName(colNameDest).getMaxLength())) {
								
								// Outside PostgreSQL in the DB phase, a source length above 4000
								// against a destination length of -1 is only logged. colName
								// equals colNameDest here, because names are lower-cased only for
								// PostgreSQL.
								if (!dbaParams.isPgSQLDB && !isTableDetails
										&& srcTableDefinition.getColumnDefinitionByName(colName)
												.getMaxLength() > 4000
										&& destTableDefinition.getColumnDefinitionByName(colName)
												.getMaxLength() == -1) {
									logger.log(Level.INFO, tdordb
											+ " ColumnAnalysis :: LENGTH MISMATCH [IGNORING TEXT DataType] For TableName : "
											+ destTableDefinition.getTableName() + " :: isTableDetails :: "
											+ isTableDetails + " :: colName  :: " + colName
											+ " :: srcColLength ::  " + srcTableDefinition
													.getColumnDefinitionByName(colName).getMaxLength()
											+ "  :: destColLength :: " + destTableDefinition
													.getColumnDefinitionByName(colNameDest).getMaxLength());
									logger.log(Level.INFO, "MSSQL Database skipping for table "+srcTableDefinition.getTableName()+" column "+colName);
								} else {
									/*
									 * Length mismatch is ignored for columns with data type as TEXT/NTEXT
									 */
									List<String> textColumns = dbaParams.dbSchemaReader
											.getTextColumns(srcTableDefinition.getTableName());
									logger.log(Level.FINER,"TableName :: "+srcTableDefinition.getTableName()+" textColumns :: "+textColumns);
									
									List<String> textMaxLenColumns = dbaParams.textDataTypeColumn
											.get(srcTableDefinition.getTableName().toLowerCase());
									
									if (textMaxLenColumns != null && textMaxLenColumns.contains(colName.toLowerCase())) {
										logger.log(Level.SEVERE, DBAConstants.DB_ERROR + tdordb
												+ " ColumnAnalysis :: LENGTH MISMATCH found :: TableName : "
												+ destTableDefinition.getTableName() + " :: isTableDetails :: "
												+ isTableDetails + " :: colName  :: " + colName
												+ " :: srcColLength ::  " + srcTableDefinition
														.getColumnDefinitionByName(colName).getMaxLength()
												+ "  :: destColLength :: " + destTableDefinition
														.getColumnDefinitionByName(colNameDest).getMaxLength()
												+ " Entry is found in Columns with type as text and Maximum Length defined. Hence skipping...");
									} else if (textColumns == null || !textColumns.contains(colName)) {
										logger.log(Level.SEVERE, DBAConstants.DB_ERROR + tdordb
												+ " ColumnAnalysis :: LENGTH MISMATCH found :: TableName : "
												+ destTableDefinition.getTableName() + " :: isTableDetails :: "
												+ isTableDetails + " :: colName  :: " + colName
												+ " :: srcColLength ::  " + srcTableDefinition
														.getColumnDefinitionByName(colName).getMaxLength()
												+ "  :: destColLength :: " + destTableDefinition
														.getColumnDefinitionByName(colNameDest).getMaxLength());
										
										colSizeMismatch.put(colName, destTableDefinition.getColumnDefinitionByName(colNameDest).getMaxLength());
									}
								}
							}
						} else {
							logger.log(Level.FINE, ".....Skipping ColumnAnalysis For Table ["
									+ srcTableDefinition.getTableName() + "] Column [" + colName + "] :: LENGTH MISMATCH....." + tdordb);
						}
						// In the DB phase, primary-key columns are exempt from the nullability
						// check. The TD phase checks every column. The value recorded is the
						// destination's nullability.
						if (notNullMismatchTask != null && notNullMismatchTask.isScan()) {
							if (srcTableDefinition.getColumnDefinitionByName(colName)
									.isNullable() != destTableDefinition
											.getColumnDefinitionByName(colNameDest).isNullable()) {
								if (isTableDetails || srcTableDefinition.getPrimaryKey() == null ||
										!srcTableDefinition.getPrimaryKey().getColumnList().contains(colName)) {
									logger.log(Level.SEVERE, DBAConstants.DB_ERROR + tdordb
											+ " ColumnAnalysis :: COLUMN NOT NULL MISMATCH found :: TableName : "
											+ destTableDefinition.getTableName() + " :: isTableDetails :: "
											+ isTableDetails + " :: Column Name  :: " + colName
											+ " :: srcIsNullable ::  "
											+ srcTableDefinition.getColumnDefinitionByName(colName).isNullable()
											+ "  :: destIsNullable :: " + destTableDefinition
													.getColumnDefinitionByName(colNameDest).isNullable());
	
									notNullMismatch.put(colName, destTableDefinition
											.getColumnDefinitionByName(colNameDest).isNullable());
								}
							}
						} else {
							logger.log(Level.FINE, ".....Skipping ColumnAnalysis For Table ["
									+ srcTableDefinition.getTableName() + "] Column [" + colName + "] :: COLUMN NOT NULL MISMATCH....." + tdordb);
						}

						// Null rows are counted only in the DB phase, only for columns that the
						// source declares NOT NULL, and only when the column definitions differ,
						// because this check sits inside the equals test above.
						if (!isTableDetails && columnNullRowsTask != null && columnNullRowsTask.isScan() &&
								!srcTableDefinition.getColumnDefinitionByName(colName).isNullable()) {
							checkForNullRows(srcTableDefinition, colName, columnNullRowsMap);
						} else if (columnNullRowsTask != null && !columnNullRowsTask.isScan()) {
							logger.log(Level.FINE, ".....Skipping ColumnAnalysis For Table ["
									+ srcTableDefinition.getTableName() + "] Column [" + colName + "] :: COLUMN NULL ROWS....." + tdordb);
						}
					}
					// Holds the destination spelling, so the excess check below can compare it
					// directly with the destination's own column names.
					matchedDestColumns.add(colNameDest);
				}

				// Any destination column that no source column matched is excess. Example on
				// PostgreSQL: source "ResourceID" matches "resourceid", while a DB column
				// "extra_col" with no source column is reported as excess.
				if (excessColumnTask != null && excessColumnTask.isScan()) {
					Iterator<String> destColumnNameItr = destTableDefinition.getColumnNames().iterator();

					while (destColumnNameItr.hasNext()) {
						String colName = destColumnNameItr.next();
						if (matchedDestColumns.contains(colName)) {
							continue;
						}
						colInExcess.add(colName);
					}
				} else {
					logger.log(Level.FINE, ".....Skipping ColumnAnalysis For Table [" + srcTableDefinition.getTableName()
							+ "] :: EXCESS COLUMN....." + tdordb);
				}
				if (!colDataTypeMismatch.isEmpty()) {
					diffMap.put((isTableDetails ? SubTaskType.COLUMN_DATA_TYPE_MISMATCH_IN_TD
							: SubTaskType.COLUMN_DATA_TYPE_MISMATCH_IN_DB), colDataTypeMismatch);
				}
				if (!colSizeMismatch.isEmpty()) {
					diffMap.put((isTableDetails ? SubTaskType.COLUMN_MAX_SIZE_MISMATCH_IN_TD
							: SubTaskType.COLUMN_MAX_SIZE_MISMATCH_IN_DB), colSizeMismatch);
				}
				if (!colInExcess.isEmpty()) {

					logger.log(Level.SEVERE,
							DBAConstants.DB_ERROR + tdordb + " ColumnAnalysis :: EXCESS COLUMN found for the table : "
									+ destTableDefinition.getTableName() + " :: colInExcess ::" + colInExcess);
					diffMap.put((isTableDetails ? SubTaskType.COLUMN_EXCESS_IN_TD : SubTaskType.COLUMN_EXCESS_IN_DB),
							colInExcess);
				}

				if (!notNullMismatch.isEmpty()) {
					diffMap.put((isTableDetails ? SubTaskType.COLUMN_NOT_NULL_MISMATCH_IN_TD
							: SubTaskType.COLUMN_NOT_NULL_MISMATCH_IN_DB), notNullMismatch);
				}

				if (!isTableDetails && !columnNullRowsMap.isEmpty()){
					diffMap.put((SubTaskType.COLUMN_NULL_ROWS_IN_DB), columnNullRowsMap);
				}

				if (!colMissing.isEmpty()) {
					logger.log(Level.SEVERE, DBAConstants.DB_ERROR + tdordb
							+ " ColumnAnalysis :: COLUMN MISSING found for the table : " + destTableDefinition.getTableName()
							+ " :: colMissing ::" + colMissing);
					diffMap.put((isTableDetails ? SubTaskType.COLUMN_MISSING_IN_TD : SubTaskType.COLUMN_MISSING_IN_DB),
							colMissing);
				}
				matchedDestColumns.clear();
			} else {
				logger.log(Level.FINE, ".....Skipping ColumnAnalysis tasks since \"scan\" is \"false\".....");
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while performing column scan ", ex);
			// One failing column stops the remaining columns of this table, and nothing found so
			// far is put into diffMap.
			scanFailedMap.put(TaskType.COLUMN_ANALYSIS, "");
		}
	}
	
	private void doForeignKeyAnalysis(TableDefinition srcTableDefinition, TableDefinition destTableDefinition,
			boolean isTableDetails, String tdordb) {
		try {
			List<String> matchedFkNames = new ArrayList<>();
			
			DBATask fkAnalyzeTask = dbaParams.analyzerConfig.getDBATaskDetails(TaskType.FK_ANALYSIS);
			if (fkAnalyzeTask != null && fkAnalyzeTask.isScan()) {
				
				Map<String, Object> fkModifiedDiffMap = new HashMap<>();
				List<String> fkExcessList = new ArrayList<>();
				List<String> fkMissingList = new ArrayList<>();
				
				DBASubTask fkMissingTask = fkAnalyzeTask
						.getSubTaskDetails((isTableDetails ? SubTaskType.FK_MISSING_IN_TD : SubTaskType.FK_MISSING_IN_DB));
				DBASubTask fkMismatchTask = fkAnalyzeTask
						.getSubTaskDetails((isTableDetails ? SubTaskType.FK_MISMATCH_IN_TD : SubTaskType.FK_MISMATCH_IN_DB));
				DBASubTask excessFkTask = fkAnalyzeTask
						.getSubTaskDetails((isTableDetails ? SubTaskType.FK_EXCESS_IN_TD : SubTaskType.FK_EXCESS_IN_DB));
				
				if(srcTableDefinition.getForeignKeyList() != null) {
					Iterator<ForeignKeyDefinition> fkDefItr = srcTableDefinition.getForeignKeyList().iterator();
					
					while (fkDefItr.hasNext()) {
						ForeignKeyDefinition fkDefSrc = fkDefItr.next();
						String fkName = fkDefSrc.getName();
						// Lower-cased for PostgreSQL in the DB phase, so the destination lookup
						// and matchedFkNames use the spelling the database reports.
						if (!isTableDetails && dbaParams.isPgSQLDB) {
							fkName = fkName.toLowerCase();
						}
						// An FK found under the same name is compared field by field only when
						// equals reports a difference. Either way it counts as matched, so it is
						// not reported as excess.
						if(destTableDefinition.getForeignKeyDefinitionByName(fkName) != null) {
							if (fkMismatchTask != null && fkMismatchTask.isScan()
									&& !fkDefSrc.equals(destTableDefinition.getForeignKeyDefinitionByName(fkName))) {
								compareForeignKey(fkDefSrc, destTableDefinition.getForeignKeyDefinitionByName(fkName),
										fkModifiedDiffMap);
							} else {
								logger.log(Level.FINE,
										".....Skipping FKAnalysis For " + srcTableDefinition.getTableName() + " :: FK MISMATCH....."
												+ tdordb);
							}
							matchedFkNames.add(fkName);
						} else if (fkMissingTask != null && fkMissingTask.isScan()) {
							fkMissingList.add(fkName);
						} else {
							logger.log(Level.FINE,
									".....Skipping FKAnalysis For " + srcTableDefinition.getTableName() + " :: FK MISSING....." + tdordb);
						}
					}
				}
				// Excess FKs are destination FKs whose exact names were not matched above.
				if (excessFkTask != null && excessFkTask.isScan() && destTableDefinition.getForeignKeyList() != null) {
					Iterator<ForeignKeyDefinition> fkDefItr = destTableDefinition.getForeignKeyList().iterator();
					
					while (fkDefItr.hasNext()) {
						String foreignKey = fkDefItr.next().getName();
						if (!matchedFkNames.contains(foreignKey)) {
							fkExcessList.add(foreignKey);
						}
					}
				}else if(destTableDefinition.getForeignKeyList() == null) {
					logger.log(Level.FINE, ".....Skipping FKAnalysis :: EXCESS FK....." + tdordb
							+ " since the FK list is null for table [" + srcTableDefinition.getTableName() +"]");
				} else {
					logger.log(Level.FINE, ".....Skipping FKAnalysis For " + srcTableDefinition.getTableName()
							+ " :: EXCESS FK....." + tdordb);
				}
				// Each of the three finding kinds is put under its own phase-specific key, and
				// only when something was found.
				if (!fkModifiedDiffMap.isEmpty()) {
					logger.log(Level.SEVERE, DBAConstants.DB_ERROR + tdordb + " FKAnalysis :: FK MISMATCH found for the table : ["
							+ srcTableDefinition.getTableName() + "] :: fkModifiedDiffMap :: " + fkModifiedDiffMap);
					diffMap.put((isTableDetails ? SubTaskType.FK_MISMATCH_IN_TD : SubTaskType.FK_MISMATCH_IN_DB), fkModifiedDiffMap);
				}
				if (!fkExcessList.isEmpty()) {
					logger.log(Level.SEVERE, DBAConstants.DB_ERROR + tdordb + " FKAnalysis :: EXCESS FK found for the table : ["
							+ srcTableDefinition.getTableName() + "] :: fkExcessList :: " + fkExcessList);
					diffMap.put((isTableDetails ? SubTaskType.FK_EXCESS_IN_TD : SubTaskType.FK_EXCESS_IN_DB), fkExcessList);
				}
				if (!fkMissingList.isEmpty()) {
					logger.log(Level.SEVERE, DBAConstants.DB_ERROR + tdordb + " FKAnalysis :: FK MISSING found for the table : ["
							+ srcTableDefinition.getTableName() + "] :: fkMissingList :: " + fkMissingList);
					diffMap.put((isTableDetails ? SubTaskType.FK_MISSING_IN_TD : SubTaskType.FK_MISSING_IN_DB), fkMissingList);
				}
				matchedFkNames.clear();
			}
			else {
				logger.log(Level.FINE, ".....Skipping FKAnalysis tasks since \"scan\" is \"false\".....");
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while performing FK scan ", ex);
			scanFailedMap.put(TaskType.FK_ANALYSIS, "");
		}
	}
	
	private void doPKAnalysis(TableDefinition srcTableDefinition, TableDefinition destTableDefinition,
			boolean isTableDetails, String tdordb) {
		try {
			DBATask pkAnalyzeTask = dbaParams.analyzerConfig.getDBATaskDetails(TaskType.PK_ANALYSIS);
			
			if (pkAnalyzeTask != null && pkAnalyzeTask.isScan()) {
				
				// Dynamic tables get no PK comparison. In the DB phase they are marked "skipped"
				// instead; in the TD phase nothing is recorded here.
				if (!dbaParams.dynamicTablesMap.containsKey(srcTableDefinition.getTableName())) {
					Map<String, Object> pkModifieddiffMap = new HashMap<>();
					List<String> pkExcessList = new ArrayList<>();
					List<String> pkMissingList = new ArrayList<>();
					
					DBASubTask pkMissingTask = pkAnalyzeTask.getSubTaskDetails(
							isTableDetails ? SubTaskType.PK_MISSING_IN_TD : SubTaskType.PK_MISSING_IN_DB);
					DBASubTask pkMismatchTask = pkAnalyzeTask.getSubTaskDetails(
							isTableDetails ? SubTaskType.PK_MISMATCH_IN_TD : SubTaskType.PK_MISMATCH_IN_DB);
					DBASubTask excessPkTask = pkAnalyzeTask.getSubTaskDetails(
							isTableDetails ? SubTaskType.PK_EXCESS_IN_TD : SubTaskType.PK_EXCESS_IN_DB);
					
					// Four cases. Both tables have a PK: compare the PKs. Only the source has one:
					// missing, recorded with the source PK name. Only the destination has one:
					// excess, recorded with the destination PK name. Neither has one: only logged.
					if(srcTableDefinition.getPrimaryKey() != null) {
						if(destTableDefinition.getPrimaryKey() != null) {
							if (pkMismatchTask != null && pkMismatchTask.isScan()
									&& !srcTableDefinition.getPrimaryKey().equals(destTableDefinition.getPrimaryKey())) {
								// comparePrimaryKeyDef adds an entry keyed by the source PK name
								// only when some field differs.
								comparePrimaryKeyDef(srcTableDefinition.getPrimaryKey(), destTableDefinition.getPrimaryKey(),
										pkModifieddiffMap);
							} else {
								logger.log(Level.FINE,
										".....Skipping PKAnalysis For " + srcTableDefinition.getTableName() + " :: PK MISMATCH....."
												+ tdordb);
							}
						} else if (pkMissingTask != null && pkMissingTask.isScan()) {
							pkMissingList.add(srcTableDefinition.getPrimaryKey().getName());
						} else {
							logger.log(Level.FINE,
									".....Skipping PKAnalysis For " + srcTableDefinition.getTableName() + " :: PK MISSING....." + tdordb);
						}
					} else if (excessPkTask != null && excessPkTask.isScan() && destTableDefinition.getPrimaryKey() != null) {
						pkExcessList.add(destTableDefinition.getPrimaryKey().getName());
					} else if(destTableDefinition.getPrimaryKey() == null) {
						logger.log(Level.FINE, ".....Skipping PKAnalysis :: EXCESS PK....." + tdordb+" since the PK list is null for table ["+srcTableDefinition.getTableName()+"]");
					} else {
						logger.log(Level.FINE,
								".....Skipping PKAnalysis For " + srcTableDefinition.getTableName() + " :: EXCESS PK....." + tdordb);
					}
					if (!pkModifieddiffMap.isEmpty()) {
						logger.log(Level.SEVERE, DBAConstants.DB_ERROR + tdordb + " PKAnalysis :: PK MISMATCH found for the table : ["
								+ srcTableDefinition.getTableName() + "] :: pkModifieddiffMap :: " + pkModifieddiffMap);
						diffMap.put((isTableDetails ? SubTaskType.PK_MISMATCH_IN_TD : SubTaskType.PK_MISMATCH_IN_DB), pkModifieddiffMap);
					}
					if (!pkExcessList.isEmpty()) {
						logger.log(Level.SEVERE, DBAConstants.DB_ERROR + tdordb + " PKAnalysis :: EXCESS PK found for the table : ["
								+ srcTableDefinition.getTableName() + "] :: pkExcessList :: " + pkExcessList);
						diffMap.put((isTableDetails ? SubTaskType.PK_EXCESS_IN_TD : SubTaskType.PK_EXCESS_IN_DB), pkExcessList);
					}
					if (!pkMissingList.isEmpty()) {
						logger.log(Level.SEVERE, DBAConstants.DB_ERROR + tdordb + " PKAnalysis :: PK MISSING found for the table : ["
								+ srcTableDefinition.getTableName() + "] :: pkMissingList :: " + pkMissingList);
						diffMap.put((isTableDetails ? SubTaskType.PK_MISSING_IN_TD : SubTaskType.PK_MISSING_IN_DB), pkMissingList);
					}
				} else if (!isTableDetails){
					// PK checks are marked as skipped for dynamic tables
					diffMap.put((isTableDetails ? SubTaskType.PK_MISMATCH_IN_TD : SubTaskType.PK_MISMATCH_IN_DB),
							"skipped");
					// This branch runs only when isTableDetails is false, so each ternary here
					// picks the _IN_DB key.
					diffMap.put((isTableDetails ? SubTaskType.PK_EXCESS_IN_TD : SubTaskType.PK_EXCESS_IN_DB), "skipped");
					diffMap.put((isTableDetails ? SubTaskType.PK_MISSING_IN_TD : SubTaskType.PK_MISSING_IN_DB), "skipped");
				}
			}
			else {
				logger.log(Level.FINE, ".....Skipping PKAnalysis tasks since \"scan\" is \"false\".....");
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while performing PK scan ", ex);
			scanFailedMap.put(TaskType.PK_ANALYSIS, "");
		}
	}
	
	private void doIDXScan(TableDefinition srcTableDefinition, TableDefinition destTableDefinition,
			boolean isTableDetails, String tdordb) {
		try {
			DBATask idxAnalyzeTask = dbaParams.analyzerConfig.getDBATaskDetails(TaskType.INDEX_ANALYSIS);
			
			if (idxAnalyzeTask != null && idxAnalyzeTask.isScan()) {
				if (!dbaParams.dynamicTablesMap.containsKey(srcTableDefinition.getTableName())) {
					DBASubTask indexMissingTask = idxAnalyzeTask.getSubTaskDetails(
							isTableDetails ? SubTaskType.INDEX_MISSING_IN_TD : SubTaskType.INDEX_MISSING_IN_DB);
					DBASubTask indexMisMatchTask = idxAnalyzeTask.getSubTaskDetails(
							isTableDetails ? SubTaskType.INDEX_MISMATCH_IN_TD : SubTaskType.INDEX_MISMATCH_IN_DB);
					DBASubTask indexExcessTask = idxAnalyzeTask.getSubTaskDetails(
							isTableDetails ? SubTaskType.INDEX_EXCESS_IN_TD : SubTaskType.INDEX_EXCESS_IN_DB);
					
					List<String> indexMissingList = new ArrayList<>();
					List<String> indexNameMisMatchList = new ArrayList<>();
					List<String> indexColumnMisMatchList = new ArrayList<>();
					List<String> indexExcessList = new ArrayList<>();
					// Maps each destination index name to the sorted set of its column names, so
					// column order does not affect the comparison. For example, (B,A) equals
					// (A,B). Entries are removed as source indexes claim them, and whatever is
					// left becomes the excess list.
					Map<String, TreeSet<String>> destIndexNameVsColumnList = new HashMap<>();
					
					if (destTableDefinition.getIndexes() != null) {
						Iterator<IndexDefinition> indexDefItr = destTableDefinition.getIndexes().iterator();
						while (indexDefItr.hasNext()) {
							IndexDefinition destIndex = indexDefItr.next();
							destIndexNameVsColumnList.put(destIndex.getName(),
									new TreeSet<>(getIdxColsFromColdef(destIndex.getColumnDefnitions())));
						}
					}
					if(srcTableDefinition.getIndexes() != null) {
						Iterator<IndexDefinition> indexDefItr = srcTableDefinition.getIndexes().iterator();
						while (indexDefItr.hasNext()) {
							IndexDefinition srcIndex = indexDefItr.next();
							
							// Source index names and columns are lower-cased for PostgreSQL in the
							// DB phase. Destination entries are kept as stored.
							String srcIndexName = getPgDBSpecificIndexCol(srcIndex.getName(), isTableDetails);
							TreeSet<String> srcIndexCols = new TreeSet<>(getPgDBSpecificIndexCol(
									getIdxColsFromColdef(srcIndex.getColumnDefnitions()), isTableDetails));
							
							// Same name: a column-set difference is a column mismatch. The entry
							// is removed whether or not the mismatch check is enabled, so it is
							// not also reported as excess.
							if(destIndexNameVsColumnList.containsKey(srcIndexName)) {
								if (indexMisMatchTask != null && indexMisMatchTask.isScan()) {
									if (!(destIndexNameVsColumnList.get(srcIndexName).equals(srcIndexCols))) {
										logger.log(Level.INFO,
												"IndexColumnMisMatch found for table :: {0} :: srcIndexColumn :: {1} :: destIndexColumn :: {2} :: isTableDetails :: {3}",
												new Object[] { srcTableDefinition.getTableName(), srcIndexCols,
														destIndexNameVsColumnList.get(srcIndexName), isTableDetails });
										indexColumnMisMatchList.add(srcIndex.getName());
									}		
								} else {
									logger.log(Level.INFO,"Skipping IndexAnalysis :: INDEX_MISMATCH_{0} task since \"scan\" is \"false\"",
											isTableDetails ? "IN_TD" : "IN_DB");
								}
								destIndexNameVsColumnList.remove(srcIndexName);
							} else if (destIndexNameVsColumnList.containsValue(srcIndexCols)) {
								String indexMismatchName = "";
								
								for (Map.Entry<String, TreeSet<String>> entry : destIndexNameVsColumnList.entrySet()) {
									if (entry.getValue().equals(srcIndexCols)) {
										indexMismatchName = entry.getKey();
										break;
									}
								}
								
								if (indexMisMatchTask != null && indexMisMatchTask.isScan()) {
									logger.log(Level.INFO,
											"IndexNameMisMatch found for table :: {0} :: srcIndexName :: {1} :: destIndexName :: {2} :: isTableDetails :: {3}",
											new Object[] { srcTableDefinition.getTableName(), srcIndex.getName(), indexMismatchName,
													isTableDetails });
									indexNameMisMatchList.add(srcIndex.getName() + "," + indexMismatchName);
								} else {
									logger.log(Level.INFO,"Skipping IndexAnalysis :: INDEX_MISMATCH_{0} task since \"scan\" is \"false\"",
											isTableDetails ? "IN_TD" : "IN_DB");
								}
								destIndexNameVsColumnList.remove(indexMismatchName);
							} else if (indexMissingTask != null && indexMissingTask.isScan()
									// table constraint cols are ignored as part as pk and uk-analysis
									&& !isConstraintCols(srcTableDefinition,
											getIdxColsFromColdef(srcIndex.getColumnDefnitions()))) {
								// An index is missing only when no destination index has its name
								// or its columns. The index is skipped when its ordered column
								// list equals the PK or a UK, and for FWA schema tables.
								if (!DBAUtil.isFWADBSchemaTable(srcTableDefinition.getTableName(), dbaParams)) {
									logger.log(Level.INFO,
											"IndexMissing found for table :: {0} :: srcIndexName :: {1} :: destIndexNameVsColumnList :: {2} :: isTableDetails :: {3}",
											new Object[] { srcTableDefinition.getTableName(), srcIndexName, destIndexNameVsColumnList,
													isTableDetails });
									indexMissingList.add(srcIndex.getName());
								} else {
									logger.log(Level.INFO,
											"Skipping IndexAnalysis :: INDEX_MISSING_{0} task since table is a dynamic table",
											isTableDetails ? "IN_TD" : "IN_DB");
								}
							} else {
								logger.log(Level.INFO,"Skipping IndexAnalysis :: INDEX_MISSING_{0} task since \"scan\" is \"false\"",
										isTableDetails ? "IN_TD" : "IN_DB");
							}
						}
					}

					if (indexExcessTask != null && indexExcessTask.isScan()) {
						// Foreign key indexes are removed from the excess list.
						List<TreeSet<String>> fkColumns = new ArrayList<>();
						// Foreign-key columns are collected in both phases, since TD and the
						// database may hold an index on each FK.
						if(srcTableDefinition.getForeignKeyList() != null) {
							// FK column sets use the same lower-casing as the source index
							// columns, so they can be compared with the destination sets.
							Iterator<ForeignKeyDefinition> fkDefItr = srcTableDefinition.getForeignKeyList().iterator();

							while (fkDefItr.hasNext()) {
								ForeignKeyDefinition fkDefSrc = fkDefItr.next();
								String fkDefName = fkDefSrc.getName();
								fkColumns.add(new TreeSet<>(
										getPgDBSpecificIndexCol(fkDefSrc.getFkColumns(), isTableDetails)));
							}
							// if Not Opm schema table or isTable Details
							if (isTableDetails || !DBAUtil.isOpmDBSchemaTable(srcTableDefinition.getTableName(), dbaParams)) {
								// Destination indexes that cover exactly an FK's columns are not
								// reported as excess, except for OPM schema tables in the DB
								// phase.
								removeFKcolsFromIndexExcessList(fkColumns, destIndexNameVsColumnList);
							}
						}
						if (!destIndexNameVsColumnList.keySet().isEmpty()) {
							logger.log(Level.INFO,
									"Index Excess found for table :: {0} :: destIndexNameVsColumnList :: {1} :: isTableDetails :: {2}",
									new Object[] { srcTableDefinition.getTableName(), destIndexNameVsColumnList, isTableDetails });
							indexExcessList.addAll(destIndexNameVsColumnList.keySet());
						}
					} else {
						logger.log(Level.INFO,
								"Skipping IndexAnalysis :: INDEX_EXCESS_{0} task since \"scan\" is \"false\"",
								isTableDetails ? "IN_TD" : "IN_DB");
					}
					if (!indexMissingList.isEmpty()) {
						logger.log(Level.SEVERE,
								"{0}IndexAnalysis :: Index Missing found for the table :: {1} :: isTableDetails :: {2} :: indexMissingList :: {3}",
								new Object[] { DBAConstants.DB_ERROR, srcTableDefinition.getTableName(), isTableDetails, indexMissingList });
						diffMap.put((isTableDetails ? SubTaskType.INDEX_MISSING_IN_TD : SubTaskType.INDEX_MISSING_IN_DB),
								indexMissingList);
					}
					if (!indexExcessList.isEmpty()) {
						logger.log(Level.SEVERE,
								"{0}IndexAnalysis :: Index Excess found for the table :: {1} :: isTableDetails :: {2} :: indexExcessList :: {3}",
								new Object[] { DBAConstants.DB_ERROR, srcTableDefinition.getTableName(), isTableDetails, indexExcessList });
						diffMap.put((isTableDetails ? SubTaskType.INDEX_EXCESS_IN_TD : SubTaskType.INDEX_EXCESS_IN_DB),
								indexExcessList);
					}
					// Name mismatches and column mismatches share one sub-task entry, under the
					// keys "IndexNameMisMatch" and "IndexColumnMisMatch".
					if (!indexNameMisMatchList.isEmpty() || !indexColumnMisMatchList.isEmpty()) {
						HashMap<String, List<String>> indexMisMatchMap = new HashMap<>();
						if (!indexNameMisMatchList.isEmpty()) {
							indexMisMatchMap.put("IndexNameMisMatch", indexNameMisMatchList);
						}
						if (!indexColumnMisMatchList.isEmpty()) {
							indexMisMatchMap.put("IndexColumnMisMatch", indexColumnMisMatchList);
						}
						logger.log(Level.SEVERE,
								"{0}IndexAnalysis :: Index MisMatch found for the table :: {1} :: isTableDetails :: {2} :: indexMisMatchMap :: {3}",
								new Object[] { DBAConstants.DB_ERROR, srcTableDefinition.getTableName(), isTableDetails, indexMisMatchMap });
						diffMap.put((isTableDetails ? SubTaskType.INDEX_MISMATCH_IN_TD : SubTaskType.INDEX_MISMATCH_IN_DB),
								indexMisMatchMap);
					}
				} else {
					logger.log(Level.INFO, "Skipping IndexAnalysis task for dynamic table {0} :: isTableDetails :: {1}",
							new Object[] { srcTableDefinition.getTableName(), isTableDetails });
				}
			}
			else {
				logger.log(Level.INFO, "Skipping IndexAnalysis tasks since \"scan\" is \"false\".....");
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while performing index scan ", ex);
			scanFailedMap.put(TaskType.INDEX_ANALYSIS, "");
		}
	}

	private void doDuplicateAnalysis(TableDefinition srcTableDefinition, boolean isTableDetails) {
		try {
			DBATask duplicateRowAnalyzeTask = dbaParams.analyzerConfig.getDBATaskDetails(TaskType.DUPLICATE_ROW_ANALYSIS);
			// In the TD phase every table is checked. In the DB phase only tables that are in
			// DatabaseSchema.conf but not in DD are checked. DD tables therefore get their row
			// query once, during the TD phase, even though it runs against the database
			// connection.
			if (isTableDetails || (!isTableDetails && !dbaParams.tableDefinitionFromDD.containsKey(srcTableDefinition.getTableName())
					&& dbaParams.tableDefinitionFromDBSchemaConf.containsKey(srcTableDefinition.getTableName()))) {
				logger.log(Level.INFO, "Going to check duplicate rows for table :: " + srcTableDefinition.getTableName());
				if (duplicateRowAnalyzeTask != null &&  duplicateRowAnalyzeTask.isScan()) {
					DBASubTask findDuplicateRowsTask = duplicateRowAnalyzeTask.getSubTaskDetails(SubTaskType.FIND_DUPLICATE_ROWS);
					if (findDuplicateRowsTask != null && findDuplicateRowsTask.isScan()) {
						// Findings go into the current table's diffMap field under
						// FIND_DUPLICATE_ROWS.
						checkforDuplicateRows(srcTableDefinition, srcTableDefinition.getTableName(), diffMap);
					} else {
						logger.log(Level.FINE, ".....Skipping DuplicateRowAnalysis For " + srcTableDefinition.getTableName()
								+ " :: DUPLICATE ROWS.....");
					}
				} else if(!duplicateRowAnalyzeTask.isScan()) {
					logger.log(Level.FINE, ".....Skipping DuplicateRowAnalysis tasks since \"scan\" is \"false\".....");
				}
			}
		} catch (Exception ex) {
			// Exceptions raised here are logged without a scanFailedMap entry. Failures inside the
			// row query are recorded by populateDuplicateRows itself.
			logger.log(Level.SEVERE, "Exception while performing duplicate scan ", ex);
		}
	}

	private void doOrphanRowScan(TableDefinition srcTableDefinition, boolean isTableDetails) {
		try {
			DBATask orphanRowAnalyzeTask = dbaParams.analyzerConfig.getDBATaskDetails(TaskType.ORPHANED_ROW_ANALYSIS);
			// Uses the same phase and table selection as doDuplicateAnalysis.
			if (isTableDetails || (!isTableDetails && !dbaParams.tableDefinitionFromDD.containsKey(srcTableDefinition.getTableName())
					&& dbaParams.tableDefinitionFromDBSchemaConf.containsKey(srcTableDefinition.getTableName()))) {
				if (orphanRowAnalyzeTask != null && orphanRowAnalyzeTask.isScan()) {
					DBASubTask findOrphanedRowsTask = orphanRowAnalyzeTask.getSubTaskDetails(SubTaskType.FIND_ORPHANED_ROWS);
					if (findOrphanedRowsTask != null && findOrphanedRowsTask.isScan()) {
						// The sub-task is passed along so that its action white list can decide
						// whether a backup count is needed.
						checkForOrphanedRows(srcTableDefinition, srcTableDefinition.getTableName(), diffMap,
								findOrphanedRowsTask);
					} else {
						logger.log(Level.FINE, ".....Skipping OrphanedRowsAnalysis For " + srcTableDefinition.getTableName()
								+ " :: ORPHANED ROWS.....");
					}
				} else if(!orphanRowAnalyzeTask.isScan()) {
					logger.log(Level.FINE, ".....Skipping OrphanedRowsAnalysis tasks since \"scan\" is \"false\".....");
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while performing orphan row scan ", ex);
		}
	}	
	
	protected void doTableCorruptionScan() {
		logger.log(Level.FINE, "Entering into doTableCorruptionScan");
		// Collects corruption findings for all tables first, then merges them and applies the
		// corruption action in a second loop.
		Map<String, Map<SubTaskType, Object>> corruptionTableDiffMap = new TreeMap<>();
		try {
			DBATask tableCorruptionTask = dbaParams.analyzerConfig.getDBATaskDetails(TaskType.TABLE_CORRUPTION);
			if (tableCorruptionTask != null && tableCorruptionTask.isScan()) {
				DBASubTask findTableCorruptionTask = tableCorruptionTask.getSubTaskDetails(SubTaskType.FIND_TABLE_CORRUPTION);
				if (findTableCorruptionTask != null && findTableCorruptionTask.isScan()) {
					// Both DD tables and schema-conf tables are queried. A table in both maps is
					// queried twice, and a second non-empty result replaces the first.
					for (Map.Entry<String, TableDefinition> entry : dbaParams.tableDefinitionFromDD.entrySet()) {
						String tableName = entry.getKey();
						if (!dbaParams.templateTablesSet.contains(tableName)) {
							Map<SubTaskType, Object> corruptionMap = new TreeMap<>();
							checkTableCorruption(tableName, corruptionMap);
							if (!corruptionMap.isEmpty()) {
								corruptionTableDiffMap.put(entry.getKey(), corruptionMap);
							}
						}
					}

					for (Map.Entry<String, TableDefinition> entry : dbaParams.tableDefinitionFromDBSchemaConf.entrySet()) {
						String tableName = entry.getKey();
						if (!dbaParams.templateTablesSet.contains(tableName)) {
							Map<SubTaskType, Object> corruptionMap = new TreeMap<>();
							checkTableCorruption(tableName, corruptionMap);
							if (!corruptionMap.isEmpty()) {
								corruptionTableDiffMap.put(entry.getKey(), corruptionMap);
							}
						}
					}

					logger.log(Level.INFO, "corruptionTableDiffMap after scan :: {0}", corruptionTableDiffMap);

					if (!corruptionTableDiffMap.isEmpty()) {
						DBAActionUtil dbaActionUtil = new DBAActionUtil(dbaParams);
						for(Map.Entry<String, Map<SubTaskType, Object>> entry : corruptionTableDiffMap.entrySet()) {
							String tableName = entry.getKey();
							Map<SubTaskType, Object> corruptionMap = entry.getValue();

							// The finding is merged into the table's existing diff map, so results
							// from startAnalysis are kept.
							Map<SubTaskType, Object> diffMap = dbaParams.tableDiffMap.getOrDefault(tableName, new TreeMap<SubTaskType, Object>());
							diffMap.put(SubTaskType.FIND_TABLE_CORRUPTION, corruptionMap);
							dbaParams.tableDiffMap.put(tableName, diffMap);

							if (dbaParams.isPgSQLDB && findTableCorruptionTask.isAction()) {
								// The cast expects the error map that checkTableCorruption stores
								// for a PSQLException. Any other value makes the cast throw, and
								// the catch at the end of the method stops the loop for the
								// remaining tables.
								Map<String, Object> pgsqlCorruptionDetails = (HashMap<String, Object>) corruptionMap
										.get(SubTaskType.FIND_TABLE_CORRUPTION);
								boolean action = DBAActionUtil.handleCorruptions(dbaParams.connection, tableName,
										pgsqlCorruptionDetails, logger);
								if (!action) {
									logger.log(Level.SEVERE, "Corruption handling FAILED for [{0}]", tableName);
								} else {
									// Only a successful handleCorruptions call marks the issue as
									// fixed.
									dbaActionUtil.setIssueFixed(tableName, SubTaskType.FIND_TABLE_CORRUPTION);
									logger.log(Level.INFO, "Corruption handled successfully for [{0}]", tableName);
								}
							} else {
								logger.log(Level.INFO, "checkAndHandleTableCorruption() :: Action disabled for table corruption {0}.", tableName);
							}
						}
					}
				} else {
					logger.log(Level.FINE, ".....Skipping TableCorruption scan since \"FIND_TABLE_CORRUPTION\" is false.");
				}
			} else if (!tableCorruptionTask.isScan()) {
				logger.log(Level.FINE, ".....Skipping TableCorruption tasks since \"scan\" is \"false\".....");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while performing corruption scan ", e);
		}

	}

	private boolean comparePrimaryKeyDef(PrimaryKeyDefinition pkDefSrc, PrimaryKeyDefinition pkDefDestination,
			Map<String, Object> diffMap) {
		try {
			Map<String, Object> pkDiffMap = new HashMap<>();

			logger.info("Compare PK :: sourcePK name :: " + pkDefSrc.getName() + " :: destination PK name :: "
					+ pkDefDestination.getName());
			// Schema Tables PK name will be in different format. Hence skipping pkName
			// comparison
			if(!DBAUtil.isOpmDBSchemaTable(pkDefSrc.getTableName(),dbaParams) && !DBAUtil.isFWADBSchemaTable(pkDefSrc.getTableName(),dbaParams)) {
				// The name check is skipped for OPM and FWA schema tables. Names are compared
				// ignoring case, and a null destination name is recorded as "Missing".
				if (!StringUtils.equalsIgnoreCase(pkDefSrc.getName(),pkDefDestination.getName())) {
					if(pkDefDestination.getName() == null) {
						logger.log(Level.SEVERE, " [DB_ERROR]  PKAnalysis :: PK Name Missing found :: TableName : "
								+ pkDefDestination.getTableName() + " :: isTableDetails :: " + isTableDetails);
						pkDiffMap.put( "primary-key-name", "Missing");
					} else {
						logger.log(Level.SEVERE,
								" [DB_ERROR]  PKAnalysis :: PK Name MisMatch found :: TableName : "
										+ pkDefDestination.getTableName() + " :: isTableDetails :: " + isTableDetails + " :: srcPKName :: "
										+ pkDefSrc.getName() + " :: destPKName :: " + pkDefDestination.getName());
						pkDiffMap.put("primary-key-name", pkDefDestination.getName());
					}
				}
			}

			logger.info("Compare PK :: sourcePK table name :: " + pkDefSrc.getTableName() + " :: destination PK table name :: "
					+ pkDefDestination.getTableName());

			if (!StringUtils.equalsIgnoreCase(pkDefSrc.getTableName(),pkDefDestination.getTableName())) {
				if(pkDefDestination.getTableName() == null) {
					logger.log(Level.SEVERE, " [DB_ERROR]  PKAnalysis :: PK Table Missing found :: TableName : "
							+ pkDefDestination.getTableName() + " :: isTableDetails :: " + isTableDetails);
					pkDiffMap.put("table-name", "Missing");
				} else {
					logger.log(Level.SEVERE,
							" [DB_ERROR]  PKAnalysis :: PK Table MisMatch found :: PKName : " + pkDefSrc.getName()
							+ " :: isTableDetails :: " + isTableDetails + " :: srcPKTableName :: " + pkDefSrc.getTableName()
							+ " :: destPKTableName :: " + pkDefDestination.getTableName());
					pkDiffMap.put("table-name", pkDefDestination.getTableName());
				}
			}

			logger.info("Compare PK :: sourcePK columns :: " + pkDefSrc.getColumnList() + " :: destination PK columns :: "
					+ pkDefDestination.getColumnList());

			// PK columns are compared as a list of equal size with each source column present in
			// the destination. Source columns are lower-cased for PostgreSQL in the DB phase.
			// Example: source [ID, NAME] against destination [id] is a count mismatch, recorded
			// with the value [id]. Any mismatch records the destination column list.
			if (pkDefSrc.getColumnList().size() == pkDefDestination.getColumnList().size()) {
				Iterator<String> itr = pkDefSrc.getColumnList().iterator();

				while (itr.hasNext()) {
					String colName = itr.next().toString();
					if (!isTableDetails && dbaParams.isPgSQLDB && !(colName.equalsIgnoreCase("USER")
							|| colName.equalsIgnoreCase("ORDER") || colName.equalsIgnoreCase("GROUP")))
						colName = colName.toLowerCase();

					if (pkDefDestination.getColumnList().contains(colName))
						continue;

					logger.log(Level.SEVERE,
							" [DB_ERROR]  PKAnalysis :: PK Column MisMatch found :: PKName : " + pkDefSrc.getName()
							+ " :: isTableDetails :: " + isTableDetails + " :: srcPKColumnList :: " + pkDefSrc.getColumnList()
							+ " :: destPKColumnList :: " + pkDefDestination.getColumnList());
					pkDiffMap.put("primary-key-columns", pkDefDestination.getColumnList());
					break;
				}
			} else {
				logger.log(Level.SEVERE,
						" [DB_ERROR]  PKAnalysis :: PK Column(s) count MisMatch found :: PKName : " + pkDefSrc.getName()
						+ " :: isTableDetails :: " + isTableDetails + " :: srcPKColumnList :: " + pkDefSrc.getColumnList()
						+ " :: destPKColumnList :: " + pkDefDestination.getColumnList());
				pkDiffMap.put("primary-key-columns", pkDefDestination.getColumnList());
			}
			// When nothing differs, the method returns without adding an entry. Otherwise the
			// entry is keyed by the source PK name.
			if (pkDiffMap.isEmpty() && diffMap!=null) {
				return false;
			}
			diffMap.put(pkDefSrc.getName(), pkDiffMap);

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error occurred :: ", e);
			// A comparison failure is recorded as a PK_ANALYSIS failure for the current table.
			scanFailedMap.put(TaskType.PK_ANALYSIS, "");
			return false;
		}
		return true;
	}

	private boolean compareForeignKey(ForeignKeyDefinition fkDefSrc, ForeignKeyDefinition fkDefDestination,
			Map<String, Object> diffMap) {

		try {
			// The keys used are name, foreign-key-constraint (PostgreSQL only), master-table-name,
			// slave-table-name and foreign-key-columns. Each value is the destination's value, or
			// "Missing" when that value is null.
			Map<String, Object> fkDiffMap = new HashMap<String, Object>();

			if (!StringUtils.equalsIgnoreCase(fkDefSrc.getName(),fkDefDestination.getName())) {
				if(fkDefDestination.getName()==null) {
					logger.log(Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Name Missing found :: FKName : "
							+ fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails + " :: fkSrcSlaveColumns :: " + fkDefSrc.getFkColumns() + " :: fkSrcMasterColumn :: " + fkDefSrc.getFkRefColumns());
					fkDiffMap.put("name", "Missing");
				} else {
					logger.log(Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Name Missing found :: FKName : "
							+ fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails + " :: fkSrcSlaveColumns :: " + fkDefSrc.getFkColumns() + " :: fkSrcMasterColumn :: " + fkDefSrc.getFkRefColumns());
					fkDiffMap.put("name",fkDefDestination.getName());
				}
			}

			if(dbaParams.isPgSQLDB && !StringUtils.equalsIgnoreCase(fkDefSrc.getConstraintsAsString(),fkDefDestination.getConstraintsAsString())) {
				if(fkDefDestination.getConstraintsAsString()==null) {
					logger.log(Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Constraint Missing found :: FKName : "
							+ fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails + " :: fkSrcConstraint :: "
							+ fkDefSrc.getConstraintsAsString() );
					fkDiffMap.put("foreign-key-constraint", "Missing");
				} else {
					logger.log(Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Constraint Missing found :: FKName : "
							+ fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails + " :: fkSrcConstraint :: "
							+ fkDefSrc.getConstraintsAsString() + " :: fkDestConstraint :: "
							+ fkDefDestination.getConstraintsAsString());
					fkDiffMap.put("foreign-key-constraint",fkDefDestination.getConstraintsAsString());
				}
			}

			if (!StringUtils.equalsIgnoreCase(fkDefSrc.getMasterTableName(),fkDefDestination.getMasterTableName())) {
				if(fkDefDestination.getMasterTableName()==null) {
					logger.log(Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Master Table Missing found :: FKName : "
							+ fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails + " :: fkSrcMasterTable :: "
							+ fkDefSrc.getMasterTableName());
					fkDiffMap.put("master-table-name", "Missing");
				} else {
					logger.log(Level.SEVERE,
							" [DB_ERROR]  FKAnalysis :: FK Master Table Missing found :: FKName : "
									+ fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails
									+ " :: fkSrcMasterTable :: " + fkDefSrc.getMasterTableName() + " :: fkDefMasterTable :: "
									+ fkDefDestination.getMasterTableName());
					fkDiffMap.put("master-table-name", fkDefDestination.getMasterTableName());
				}
			}
			
			if (!StringUtils.equalsIgnoreCase(fkDefSrc.getSlaveTableName(),fkDefDestination.getSlaveTableName())) {
				if(fkDefDestination.getSlaveTableName()==null) {
					logger.log(Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Master Table Missing found :: FKName : "
							+ fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails + " :: fkSrcSlaveTable :: "
							+ fkDefSrc.getSlaveTableName());
					fkDiffMap.put("slave-table-name", "Missing");
				} else {
					logger.log(Level.SEVERE,
							" [DB_ERROR]  FKAnalysis :: FK Master Table Missing found :: FKName : "
									+ fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails
									+ " :: fkSrcSlaveTable :: " + fkDefSrc.getSlaveTableName() + " :: fkDestinationSlaveTable :: "
									+ fkDefDestination.getSlaveTableName());
					fkDiffMap.put("slave-table-name", fkDefDestination.getSlaveTableName());
				}
			}

			// Local FK columns are checked first. Referenced columns are checked only if the local
			// ones all matched, so at most one foreign-key-columns entry is written. A count
			// difference skips both loops.
			if (fkDefSrc.getForeignKeyColumns().size() == fkDefDestination.getForeignKeyColumns().size()) {

				Iterator<String> fkColumnItr = fkDefSrc.getFkColumns().iterator();

				while (fkColumnItr.hasNext()) {
					String fkDDColName = fkColumnItr.next().toString();
					if (!isTableDetails && dbaParams.isPgSQLDB && !(fkDDColName.equalsIgnoreCase("USER")
							|| fkDDColName.equalsIgnoreCase("ORDER") || fkDDColName.equalsIgnoreCase("GROUP"))) {
						fkDDColName = fkDDColName.toLowerCase();
					}
					if (!fkDefDestination.getFkColumns().contains(fkDDColName)) {
						logger.log(Level.SEVERE, " [DB_ERROR]  FKAnalysis :: FK Columns Missing found :: FKName : "
								+ fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails + " :: fkSrcColumns :: "
								+ fkDefSrc.getFkColumns() + " :: fkDestinationColumns :: " + fkDefDestination.getFkColumns());
						fkDiffMap.put("foreign-key-columns", fkDefDestination.getForeignKeyColumns());
						break;
					}
				}

				if (fkDiffMap.get("foreign-key-columns") == null) {
					Iterator<String> fkRefColumnItr = fkDefSrc.getFkRefColumns().iterator();
					while (fkRefColumnItr.hasNext()) {
						String fkDDColName = fkRefColumnItr.next().toString();

						if (!isTableDetails && dbaParams.isPgSQLDB && !(fkDDColName.equalsIgnoreCase("USER")
								|| fkDDColName.equalsIgnoreCase("ORDER") || fkDDColName.equalsIgnoreCase("GROUP"))) {
							fkDDColName = fkDDColName.toLowerCase();
						}

						if (fkDefDestination.getFkRefColumns().contains(fkDDColName))
							continue;

						logger.log(Level.SEVERE,
								" [DB_ERROR]  FKAnalysis :: FK Columns Missing found :: FKName : "
								+ fkDefSrc.getName() + " :: isTableDetails :: " + isTableDetails
								+ " :: fkSrcColumns :: " + fkDefSrc.getFkColumns());
						fkDiffMap.put("foreign-key-columns", fkDefDestination.getForeignKeyColumns());
						break;
					}
				}
			} else {
				logger.log(Level.SEVERE,
						" [DB_ERROR]  FKAnalysis :: FK Columns Missing found :: FKName : " + fkDefSrc.getName()
								+ " :: isTableDetails :: " + isTableDetails + " :: fkSrcColumns :: " + fkDefSrc.getFkColumns()
								+ " :: fkDestinationColumns :: " + fkDefDestination.getFkColumns());
				fkDiffMap.put("foreign-key-columns", fkDefDestination.getForeignKeyColumns());
			}

			if (fkDiffMap.isEmpty()) {
				return false;
			}
			// The entry is keyed by the source FK name, or by the destination name when the source
			// has none.
			if (fkDefSrc.getName() != null) {
				diffMap.put(fkDefSrc.getName(), fkDiffMap);
			} else {
				diffMap.put(fkDefDestination.getName(), fkDiffMap);
			}

		} catch (Exception e) {
			// Unlike the other checks, this failure is logged at FINE, but it is still recorded as
			// an FK_ANALYSIS failure.
			logger.log(Level.FINE, "Exception occured ", e);

			scanFailedMap.put(TaskType.FK_ANALYSIS, "");
			return false;
		}
		return true;
	}

	protected void checkForNullRows(TableDefinition tableDefSrc, String columnName, Map<String, String> columnNullRowsMap) {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Counts the rows whose value is NULL. The column name is passed through
			// DBAUtil.getDBSpecificColumnName for the current database.
			String query = "SELECT COUNT(*) FROM " + tableDefSrc.getTableName() + " WHERE " + DBAUtil.getDBSpecificColumnName(columnName, dbaParams.isPgSQLDB) + " IS NULL";
			stmt = dbaParams.connection.prepareStatement(query);
			
			long timeTaken = System.currentTimeMillis();
			rs = stmt.executeQuery();
			timeTaken = System.currentTimeMillis() - timeTaken;
			logger.log(Level.INFO,"[{0}] Time taken for scanning null rows in column {1} is {2} milliseconds :: Query executed :: {3}", new Object[] { tableDefSrc.getTableName(), columnName, timeTaken, query });

			int nullRowsCount = 0;
			if(rs.next()){
				nullRowsCount = rs.getInt(1);
			}

			if (nullRowsCount > 0) {
				logger.log(Level.SEVERE,
						"{0}ColumnAnalysis :: Null rows found in NotNull column :: Table name : {1} :: isTableDetails :: {2} :: column name  :: {3} :: IsNullable :: {4} :: null rows count :: {5}",
						new Object[] { DBAConstants.DB_ERROR, tableDefSrc.getTableName(), isTableDetails, columnName,
								tableDefSrc.getColumnDefinitionByName(columnName).isNullable(), nullRowsCount });
				// When the column has a default, the finding is a ready UPDATE that sets NULLs to
				// the default, quoted as a string literal. Example: default 1 on STATUS gives
				// "UPDATE T SET <col> = '1' WHERE <col> IS NULL". Otherwise the value is
				// "no-default-values".
				if (tableDefSrc.getColumnDefinitionByName(columnName).getDefaultValue() != null) {
					String updateQuery = "UPDATE " + tableDefSrc.getTableName() + " SET " + DBAUtil.getDBSpecificColumnName(columnName, dbaParams.isPgSQLDB) + " = '" + tableDefSrc.getColumnDefinitionByName(columnName).getDefaultValue() + "' WHERE " + DBAUtil.getDBSpecificColumnName(columnName, dbaParams.isPgSQLDB) + " IS NULL";
					columnNullRowsMap.put(columnName, updateQuery);
				} else {
					columnNullRowsMap.put(columnName, "no-default-values");
				}
				// The count is merged into nullRowCountMap per table, keeping the counts already
				// stored for other columns.
				Map<String, Integer> nullRowMap = dbaParams.nullRowCountMap
						.getOrDefault(tableDefSrc.getTableName(), new HashMap<>());
				nullRowMap.put(columnName, nullRowsCount);
				dbaParams.nullRowCountMap.put(tableDefSrc.getTableName(), nullRowMap);
			}
		} catch (Exception e) {
			// A failure here is recorded under COLUMN_ANALYSIS, because this count is part of the
			// column checks.
			scanFailedMap.put(TaskType.COLUMN_ANALYSIS, "");
			logger.log(Level.SEVERE, "[" + tableDefSrc.getTableName() + "] Exception occurred while checking for null rows in DB ", e);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "[" + tableDefSrc.getTableName() + "] Exception occurred while closing the ResultSet", ex);
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "[" + tableDefSrc.getTableName() + "] Exception occurred while closing the PreparedStatement", ex);
			}
		}
	}

	protected void checkforDuplicateRows(TableDefinition tableDefSrc, String tableName, Map<SubTaskType, Object> diffMap) {
		try {
			Map<String, Object> duplicateRowMap = new HashMap<>();
			//check in pk first
			PrimaryKeyDefinition pkDef = tableDefSrc.getPrimaryKey();
			// The primary key is checked first, then each unique key. Each constraint adds its own
			// entry to duplicateRowMap, which is stored only if at least one constraint found
			// duplicates.
			List<String> columnList = new ArrayList<>();

			if(pkDef != null) {
				columnList = pkDef.getColumnList();
				populateDuplicateRows(tableDefSrc, columnList, tableName, duplicateRowMap, pkDef.getName());
			}
			// Check the same on each uk column
			List<UniqueKeyDefinition> ukList = tableDefSrc.getUniqueKeys();
			if (ukList != null) {
				for (UniqueKeyDefinition UKDef : ukList) {
					columnList = UKDef.getColumns();
					populateDuplicateRows(tableDefSrc, columnList, tableName, duplicateRowMap, UKDef.getName());
				}
			}

			if (!duplicateRowMap.isEmpty()) {
				diffMap.put(SubTaskType.FIND_DUPLICATE_ROWS, duplicateRowMap);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "[" + tableName + "] Exception occurred while checking for duplicate rows in DB ", e);
		}
	}

	protected void populateDuplicateRows(TableDefinition tableDefSrc, List<String> columnList, String tableName, Map<String, Object> diffMap, String objName) throws Exception{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Builds the key column list, for example "A,B", used in both the SELECT and the GROUP
			// BY.
			String columns = StringUtils.join(DBAUtil.getDBSpecificColumnName(columnList, dbaParams.isPgSQLDB).toArray(new String[columnList.size()]), ",");
			String pkColumns = columns;
			PrimaryKeyDefinition pkDef = tableDefSrc.getPrimaryKey();

			if(pkDef!= null && !pkDef.getName().equals(objName)){
				pkColumns = StringUtils.join(DBAUtil.getDBSpecificColumnName(pkDef.getColumnList(), dbaParams.isPgSQLDB).toArray(new String[pkDef.getColumnList().size()]), ",");
			}
			if (columns.length() != 0) {
				String query = "SELECT " + columns + " FROM " + tableName;

				String criteria = "";

				// For UKs, rows with NULL in a nullable key column are excluded, because NULLs do
				// not conflict under a unique constraint. Without a PK, objName is always a UK.
				if((pkDef == null || !pkDef.getName().equals(objName))) {
					// Example for a UK on (A,B) with only B nullable (names shown unmapped):
					// "SELECT A,B FROM T WHERE B IS NOT NULL GROUP BY A,B HAVING COUNT(*) > 1".
					// For a PK no filter is added.
					int count = 0;
					for (String ukcol: columnList) {
						if (tableDefSrc.getColumnDefinitionByName(ukcol).isNullable()) {
							criteria += (count == 0 ? " WHERE " : " AND ");
							criteria += DBAUtil.getDBSpecificColumnName(ukcol, dbaParams.isPgSQLDB) + " IS NOT NULL";
							++count;
						}
					}
				}
				query += criteria + " GROUP BY " + columns + " HAVING COUNT(*) > 1";

				stmt = dbaParams.connection.prepareStatement(query);
				
				long timeTaken = System.currentTimeMillis();
				rs = stmt.executeQuery();
				timeTaken = System.currentTimeMillis() - timeTaken;
				logger.log(Level.INFO,"[{0}] Duplicate rows scan query :: {1} :: column name :: time taken for query execution :: {2} milliseconds", new Object[] { tableName, query, timeTaken });	
				int duplicateRowCount = 0;
				// Counts result rows, that is, distinct key values that occur more than once, not
				// the surplus rows. Example: key values 5,5,5,7,7 give a count of 2.
				while (rs.next()) {
					duplicateRowCount++;
				}
				if (duplicateRowCount > 0) {
					Map<String, String> duplicateColumnVsQuery = new HashMap<>();
					if(dbaParams.isPgSQLDB) {
						logger.log(Level.SEVERE, "[{0}] Duplicate rows found for columns :: {1} :: Duplicate rows count :: {2} :: Constraint name :: {3}", new Object[] {tableName, columns, duplicateRowCount, objName});
						// Within each key group, the row with the highest ctid is kept and all
						// others are deleted. The same NULL filter is reused, so rows with NULL
						// keys are not touched.
						String delQuery = "DELETE FROM " + tableName + " WHERE ctid IN ( SELECT ctid FROM ( SELECT ctid, ROW_NUMBER() OVER (PARTITION BY " + columns + " ORDER BY ctid DESC) AS ROWNUM FROM " + tableName + criteria + ") AS S1 WHERE ROWNUM > 1);";
						duplicateColumnVsQuery.put(columns, delQuery);
						diffMap.put(objName, duplicateColumnVsQuery);
						// The group count is stored against each key column of the constraint,
						// merged into the table's existing entry.
						Map<String, Integer> duplicateRowMap = dbaParams.duplicateCountMap.getOrDefault(tableName, new HashMap<>());
						for (String col: columnList) {
							duplicateRowMap.put(col, duplicateRowCount);
						}
						dbaParams.duplicateCountMap.put(tableName, duplicateRowMap);
					} else {
						// Outside PostgreSQL no delete query is built. Every call puts under the
						// same "false" key, so that entry holds the last constraint that had
						// duplicates.
						duplicateColumnVsQuery.put(objName, columns);
						diffMap.put("false", duplicateColumnVsQuery);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "[" + tableName + "] Exception in duplicate analysis ", e);
			scanFailedMap.put(TaskType.DUPLICATE_ROW_ANALYSIS, "");
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "[" + tableName + "] Exception occurred while closing the ResultSet", ex);
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "[" + tableName + "] Exception occurred while closing the PreparedStatement", ex);
			}
		}
	}

	protected void checkForOrphanedRows(TableDefinition tableDefSrc, String tableName, Map<SubTaskType, Object> diffMap, DBASubTask orphanedRowSubTask) throws Exception {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			List<ForeignKeyDefinition> srcFKList = tableDefSrc.getForeignKeyList();
			Map<String, Object> orphanedRowMap = new HashMap<>();
			// A table without an FK list has no orphaned rows to look for.
			if(srcFKList != null && srcFKList.size() > 0) {
				for(ForeignKeyDefinition srcFKDef : srcFKList) {
					List<String> fkColumns = srcFKDef.getFkColumns();
					List<String> fkRefColumns = srcFKDef.getFkRefColumns();
					String slaveTable = tableName;
					String masterTable = srcFKDef.getMasterTableName();
					String selectColumns = "";
					String joinQuery = "";
					String criteria = "";
					String sqlSlaveColumn = "";
					for (int i = 0; i < fkColumns.size(); i++) {
						String slaveColumn = "t1." + DBAUtil.getDBSpecificColumnName(fkColumns.get(i), dbaParams.isPgSQLDB);
						String masterColumn = "t2." + DBAUtil.getDBSpecificColumnName(fkRefColumns.get(i), dbaParams.isPgSQLDB);
						if (!dbaParams.isPgSQLDB) {
							// Non-PostgreSQL keeps only the last FK column, so the delete built
							// below matches just that column for composite keys.
							sqlSlaveColumn = DBAUtil.getDBSpecificColumnName(fkColumns.get(i), false);
						}
						// Example for one FK column (names shown unmapped): "SELECT DISTINCT
						// t1.DEPT_ID FROM EMP AS t1 LEFT JOIN DEPT AS t2 ON t1.DEPT_ID = t2.ID
						// WHERE t1.DEPT_ID IS NOT NULL AND t2.ID IS NULL". Composite keys add AND
						// terms to both the join and the WHERE clause.
						selectColumns += (i == 0? "" : ", ") + slaveColumn;
						joinQuery += (i == 0 ? " ON ": " AND ") + slaveColumn + " = " + masterColumn;
						criteria += (i == 0 ? " WHERE " : " AND ") + slaveColumn + " IS NOT NULL AND " + masterColumn + " IS NULL";
					}

					String query = "SELECT DISTINCT " + selectColumns + " FROM " + slaveTable + " AS t1 LEFT JOIN " + masterTable + " AS t2" + joinQuery + criteria;

					stmt = dbaParams.connection.prepareStatement(query);
					
					long timeTaken = System.currentTimeMillis();
					rs = stmt.executeQuery();
					timeTaken = System.currentTimeMillis() - timeTaken;
					logger.log(Level.INFO,"[{0}] Orphaned rows scan query :: {1} :: Time taken for query execution {2} milliseconds", new Object[] { tableName, query, timeTaken });
					// Because of DISTINCT, this counts orphaned key values, not orphaned rows.
					int orphanCount = 0;
					while (rs.next()) {
						orphanCount++;
					}
					// Both are closed here because the same variables are reused for the count
					// query and for the next FK. The finally block closes only the last pair.
					rs.close();
					stmt.close();
					if (orphanCount > 0) {
						boolean isBackupNotRequired = false;
						boolean canDeleteOrphanRows = true;
						// Tables on the action white list (compared in lower case) need no backup.
						// They skip the row count and are left out of orphanCountMap. The
						// "isBackupNotRequired" flag is shared by all FKs of the table, so the
						// last FK with orphans sets it.
						if (orphanedRowSubTask != null && orphanedRowSubTask.getActionWhiteListTables().contains(slaveTable.toLowerCase())) {
							orphanedRowMap.put("isBackupNotRequired", "true");
							isBackupNotRequired = true;
						} else {
							orphanedRowMap.put("isBackupNotRequired", "false");
							
							String countQuery = "select count(*) from " + tableName;
							long tableRowCount = 0;
							// Each statement and result set is closed once it has been read.
							stmt = dbaParams.connection.prepareStatement(countQuery);
							rs = stmt.executeQuery();
							while (rs.next()) {
								tableRowCount = rs.getLong(1);
							}
							rs.close();
							stmt.close();
							logger.log(Level.INFO, "Table Name :: {0} :: No. of rows in table :: {1} :: No. of orphaned rows :: {2}", new Object[] { tableName, tableRowCount, orphanCount });
							
							// No delete query is built when the orphan count equals the table's
							// row count. Example: 3 rows whose FK values 1, 2 and 3 have no master
							// row give 3 == 3.
							if (tableRowCount == orphanCount) {
								logger.log(Level.SEVERE, "{0} has {1} rows out of which all [{2}] are orphaned rows. Hence skipping query construction.", new Object[] { tableName, tableRowCount, orphanCount });
								canDeleteOrphanRows = false;
							}
						}
						
						// The orphan count is stored against each local column of this FK.
						for(String col: fkColumns) {
							orphanedRowMap.put(col, orphanCount);	
						}
						
						if (canDeleteOrphanRows) {
							String delSlaveQuery = "";
							// PostgreSQL deletes by the tuple of aliased slave columns, for
							// example "delete from EMP AS t1 where (t1.DEPT_ID) in (SELECT
							// DISTINCT ...)". Other databases use the single column kept in
							// sqlSlaveColumn.
							if(dbaParams.isPgSQLDB) {
								delSlaveQuery = "delete from "+ slaveTable + " AS t1 where (" + selectColumns + ") in (" + query + ")";
							} else {
								delSlaveQuery = "delete from "+ slaveTable + " where (" + sqlSlaveColumn + ") in (" + query + ")";
							}
							Map<String, String> delQueries = null;
							// Delete queries from all FKs gather in one map under
							// "deleteOrphanRow", keyed by FK name.
							if (orphanedRowMap.containsKey("deleteOrphanRow")) {
								delQueries = (Map<String, String>) orphanedRowMap.get("deleteOrphanRow");
							} else {
								delQueries = new HashMap<>();
							}
							delQueries.put(srcFKDef.getName(), delSlaveQuery);
							if (!delQueries.isEmpty()) {
								orphanedRowMap.put("deleteOrphanRow", delQueries);
							}
							if (!isBackupNotRequired) {
								Map<String, Integer> rowCountMap = dbaParams.orphanCountMap.getOrDefault(tableName, new HashMap<>());
								for (String col : fkColumns) {
									rowCountMap.put(col, orphanCount);
								}
								dbaParams.orphanCountMap.put(tableName, rowCountMap);
							}
						}
					}
				}
				if(!orphanedRowMap.isEmpty()) {
					logger.log(Level.SEVERE, "{0} OrphanedRowsAnalysis :: Orphaned rows found for the table : [{1}] :: orphanedRowMap :: {2}", new Object[]{DBAConstants.DB_ERROR, tableName, orphanedRowMap});
					diffMap.put(DBASubTask.SubTaskType.FIND_ORPHANED_ROWS, orphanedRowMap);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "[" + tableName + "] Exception occurred while checking for orphaned rows in DB ", e);
			scanFailedMap.put(TaskType.ORPHANED_ROW_ANALYSIS, "");
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "[" + tableName + "] Exception occurred while closing the ResultSet", ex);
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "[" + tableName + "] Exception occurred while closing the PreparedStatement", ex);
			}
		}
	}
	
	private void checkTableCorruption(String tablename, Map<SubTaskType, Object> diffMap) {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The result of the count is never read. A table counts as corrupted only when the
			// query throws an SQL exception.
			String query = "SELECT COUNT(*) FROM " + tablename;
			stmt = dbaParams.connection.prepareStatement(query);
			
			long timeTaken = System.currentTimeMillis();
			rs = stmt.executeQuery();
			timeTaken = System.currentTimeMillis() - timeTaken;
			logger.log(Level.INFO,"Scanning for table corruption in table :: {0} :: Query :: {1} :: Time taken for query execution is {2} milliseconds", new Object[] { tablename, query, timeTaken });
			
		} catch (PSQLException e) {
			// Record PostgreSql corruption details
			Map<String, Object> pgsqlCorruptionDetails = new HashMap<>();
			// PostgreSQL errors keep both the code and the message. doTableCorruptionScan passes
			// this map to DBAActionUtil.handleCorruptions.
			pgsqlCorruptionDetails.put("ErrorCode", e.getErrorCode());
			pgsqlCorruptionDetails.put("ErrorMessage", e.getMessage());

			diffMap.put(DBASubTask.SubTaskType.FIND_TABLE_CORRUPTION, pgsqlCorruptionDetails);
			logger.log(Level.SEVERE, "{0}TABLE CORRUPTION found for the table {1}", new Object[]{DBAConstants.DB_ERROR, tablename});
			logger.log(Level.SEVERE, "Table corrupted exception ", e);
		} catch (SQLException e) {
			//SQL corruption handling - not done
			diffMap.put(DBASubTask.SubTaskType.FIND_TABLE_CORRUPTION, e.getErrorCode());
			// For other SQL errors only the integer error code is stored. This catch has to follow
			// the PSQLException catch, because PSQLException is a subclass of SQLException.
			logger.log(Level.SEVERE, "{0}TABLE CORRUPTION found for the table {1}", new Object[]{DBAConstants.DB_ERROR, tablename});
			logger.log(Level.SEVERE, "Table corrupted exception ", e);

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "[" + tablename + "] Exception occurred while checking for Table corruption ", ex);
			// Errors that are not SQL errors are recorded as scan failures, not as corruption.
			scanFailedMap.put(TaskType.TABLE_CORRUPTION, "");
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "[" + tablename + "] Exception occurred while closing the ResultSet", ex);
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "[" + tablename + "] Exception occurred while closing the PreparedStatement", ex);
			}
		}
	}

	private boolean isPkColExistsInNamedUK(Map<String, List<String>> namedUniqueKeysVsCols, String pkColName) {
		// Returns true as soon as any named UK's column list contains the PK column, as decided by
		// DBAUtil.existsInList.
		if (namedUniqueKeysVsCols.isEmpty()) {
			return false;
		}
		Set<String> namedUkNames = namedUniqueKeysVsCols.keySet();
		for (String namedUkName : namedUkNames) {
			List<String> namedUkCols = namedUniqueKeysVsCols.get(namedUkName);
			if (DBAUtil.existsInList(namedUkCols, pkColName)){
				return true;
			}
		}
		return false;
	}
	
	private void getAllNamedUKDetails(TableDefinition srcTableDefinition, TableDefinition destTableDefinition, List<String> pkNonUniqueCols,
			Map<String, List<String>> allUniqueKeysVsCols) {
		// Records a destination UK by name with its column list when at least one of its columns
		// is not in pkNonUniqueCols and has a DD column definition without the unique flag.
		// Example: UK_X on (A,B), where A is flagged unique and B is not, is recorded. Columns
		// without a DD definition never cause an entry.
		List<UniqueKeyDefinition> destUniqueKeys = destTableDefinition.getUniqueKeys();
		if (destUniqueKeys != null) {
			for (UniqueKeyDefinition uniqueKeyDefinition : destUniqueKeys) {
				List<String> columns = uniqueKeyDefinition.getColumns();
				for(String column : columns) {
					if (!DBAUtil.existsInList(pkNonUniqueCols, column)) {
						logger.log(Level.INFO, "getAllNamedUKDetails() UK Analysis :: table : [" + srcTableDefinition.getTableName() +"] UK Name :: "+uniqueKeyDefinition.getName() +" :: UK columns :: " +columns);
						List<ColumnDefinition> columnList = srcTableDefinition.getColumnList();
							for(ColumnDefinition ddColumnDefn : columnList) {
								if(ddColumnDefn.getColumnName().equalsIgnoreCase(column)) {
									if(!ddColumnDefn.isUnique()) {
										allUniqueKeysVsCols.put(uniqueKeyDefinition.getName(), columns);
									}
								}
							}
					}
				}
			}
		}
	}
	
	private void doUKAnalysis(TableDefinition srcTableDefinition, TableDefinition destTableDefinition) {
		try {
			// Acts only in the TD phase. It loads the DB definition itself, so one pass finds UK
			// differences in both TD and DB.
			if (isTableDetails) {
				DBATask ukAnalyzeTask = dbaParams.analyzerConfig.getDBATaskDetails(TaskType.UK_ANALYSIS);
				// getSubTaskDetails is called here before the null check below, so a missing
				// UK_ANALYSIS task throws and is recorded as a failure.
				DBASubTask ukMissingTask = ukAnalyzeTask.getSubTaskDetails(SubTaskType.UK_MISSING);
				DBASubTask excessUkInTdTask = ukAnalyzeTask.getSubTaskDetails(SubTaskType.UK_EXCESS_IN_TD);
				DBASubTask excessUkInDbTask = ukAnalyzeTask.getSubTaskDetails(SubTaskType.UK_EXCESS_IN_DB);
				Map<String, List<String>> namedUniqueKeysVsCols = new HashMap<>();
				Map<String, List<String>> allTDUniqueKeysVsCols = new HashMap<>();
				Map<String, List<String>> allDBUniqueKeysVsCols = new HashMap<>();
				List<Properties> ukMissingDiffProps = new ArrayList<>();
				TableDefinition dbTD = dbaParams.tableDefinitionFromDB.get(srcTableDefinition.getTableName());
				if (ukAnalyzeTask != null && ukAnalyzeTask.isScan() && dbTD != null) {
					// Tables in DatabaseSchema.conf are skipped.
					if(!DBAUtil.isOpmDBSchemaTable(srcTableDefinition.getTableName(), dbaParams)) {
						// PK columns put into this list are dropped from every UK column list
						// below. For a single-column PK, that column is listed unless a named UK
						// covers it. For a multi-column PK, each column is listed that is not
						// flagged unique and is not covered by a named UK. Example: PK (ID) with
						// no named UK lists ID.
						List<String> pkNonUniqueCols = new ArrayList<>();
						List<String> ddUkColumns = new ArrayList<>();
						List<String> tdUkColumns = new ArrayList<>();
						List<String> dbUkColumns = new ArrayList<>();
						// Flattens the columns of every DD UK into one list. A column used by two
						// UKs appears twice.
						List<UniqueKeyDefinition> ddUniqueKeys = srcTableDefinition.getUniqueKeys();
						if (ddUniqueKeys != null) {
							for (UniqueKeyDefinition uniqueKeyDefinition : ddUniqueKeys) {
								List<String> columns = uniqueKeyDefinition.getColumns();
								logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() +"] DD UK Name :: "+uniqueKeyDefinition.getName() +" :: UK columns :: " +columns);
								ddUkColumns.addAll(columns);
							}
						}
						
						for (String ddUkColumn : ddUkColumns) {
							// A UK is "named" when it contains a column that is not flagged
							// unique. Single-column UKs on unique-flagged columns go through the
							// unnamed path further down. Example: UK_PAIR on (A,B), neither
							// flagged, is named; UK_EMAIL on EMAIL flagged unique is not.
							ColumnDefinition colDefn = srcTableDefinition.getColumnDefinitionByName(ddUkColumn);
							if (!colDefn.isUnique()) {
								// Get the Unique key Name
								List<UniqueKeyDefinition> uniqueKeys = srcTableDefinition.getUniqueKeys();
								for (UniqueKeyDefinition uniqueKeyDefinition : uniqueKeys) {
									if(uniqueKeyDefinition.getColumns().contains(ddUkColumn)) {
										namedUniqueKeysVsCols.put(uniqueKeyDefinition.getName(), uniqueKeyDefinition.getColumns());
									}
								}
							}
						}
						
						if (!namedUniqueKeysVsCols.isEmpty()) {
							logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() +"] namedUniqueKeysVsCols :: " + namedUniqueKeysVsCols);
							// Saved per table in tableVsNamedUniqueKeys for use outside this
							// method.
							dbaParams.tableVsNamedUniqueKeys.put(srcTableDefinition.getTableName(), namedUniqueKeysVsCols);
						}

						// PK columns that are not covered by a named UK are left out of the UK
						// column comparison. A table without a PK has none.
						for (String pkCol : srcTableDefinition.getPrimaryKey() != null ? srcTableDefinition.getPrimaryKey().getColumnList() : new ArrayList<String>()) {
							ColumnDefinition pkColDefn = srcTableDefinition.getColumnDefinitionByName(pkCol);
							logger.log(Level.INFO,"UK Analysis :: table : ["+ srcTableDefinition.getTableName() + "] pkCol :: " + pkCol + " :: is Unique ::"
									+ pkColDefn.isUnique());
							if (srcTableDefinition.getPrimaryKey().getColumnList().size() == 1
									&& !isPkColExistsInNamedUK(namedUniqueKeysVsCols, pkCol)) {
								pkNonUniqueCols.add(pkCol);
							} else if (srcTableDefinition.getPrimaryKey().getColumnList().size() > 1 && pkColDefn != null && !pkColDefn.isUnique()
									&& !isPkColExistsInNamedUK(namedUniqueKeysVsCols, pkCol)) {
								pkNonUniqueCols.add(pkCol);
							}
						}
						
						logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName()
								+ "] pkCol(s) to be removed from UK list :: " + pkNonUniqueCols);
	
						List<UniqueKeyDefinition> tdUniqueKeys = destTableDefinition.getUniqueKeys();
						if (tdUniqueKeys != null) {
							for (UniqueKeyDefinition uniqueKeyDefinition : tdUniqueKeys) {
								List<String> columns = uniqueKeyDefinition.getColumns();
								logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() +"] TD UK Name :: "+uniqueKeyDefinition.getName() +" :: UK columns :: " +columns);
								tdUkColumns.addAll(columns);
							}
						}
						// The TD named UKs are gathered with pkNonUniqueCols as a filter, before
						// PK columns are taken out of the column lists.
						getAllNamedUKDetails(srcTableDefinition, destTableDefinition, pkNonUniqueCols, allTDUniqueKeysVsCols);
						
						// removeAll drops every occurrence of the listed PK columns from the DD
						// and TD lists.
						ddUkColumns.removeAll(pkNonUniqueCols);
						tdUkColumns.removeAll(pkNonUniqueCols);
						
						List<UniqueKeyDefinition> dbUniqueKeys = dbTD.getUniqueKeys();
						if (dbUniqueKeys != null) {
							for (UniqueKeyDefinition uniqueKeyDefinition : dbUniqueKeys) {
								List<String> columns = uniqueKeyDefinition.getColumns();
								logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() +"] DB UK Name :: "+uniqueKeyDefinition.getName() +" :: UK columns :: " +columns);
								dbUkColumns.addAll(columns);
							}
							
							// List.remove removes only the first occurrence from the DB list.
							// Names are lower-cased for PostgreSQL.
							for (String pkNonUniqueCol : pkNonUniqueCols) {
								dbUkColumns.remove(dbaParams.isPgSQLDB ? pkNonUniqueCol.toLowerCase() : pkNonUniqueCol);
							}
							
						}
						getAllNamedUKDetails(srcTableDefinition, dbTD, pkNonUniqueCols, allDBUniqueKeysVsCols);
									
						logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() +"] DD UK columns :: " +ddUkColumns);
						logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() +"] TD UK columns :: " +tdUkColumns);
						logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() +"] DB UK columns :: " +dbUkColumns);
						
						// Maps each single-column DD UK on a unique-flagged column that is not in
						// pkNonUniqueCols, from UK name to column name.
						Map<String, String> nonNamedDdUkMap = new HashMap<>();
						if (ddUniqueKeys != null) {
							for (UniqueKeyDefinition uniqueKeyDefinition : ddUniqueKeys) {
								List<String> columns = uniqueKeyDefinition.getColumns();
								if (columns.size() == 1 && !pkNonUniqueCols.contains(columns.get(0))) {
									ColumnDefinition ukColDefn = srcTableDefinition
											.getColumnDefinitionByName(columns.get(0));
									if (ukColDefn != null && ukColDefn.isUnique()) {
										nonNamedDdUkMap.put(uniqueKeyDefinition.getName(), columns.get(0));
									}
								}
							}
						}
						logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() +"] nonNamedDdUkMap  :: " +nonNamedDdUkMap);
						
						if (!nonNamedDdUkMap.isEmpty()) {
							Set<Entry<String, String>> entrySet = nonNamedDdUkMap.entrySet();
	
							// Each such column must have a single-column UK on the same column
							// (ignoring case) in both TD and DB. The props record where it was
							// found and under which name. It is reported missing when either flag
							// is false.
							for (Entry<String, String> entry : entrySet) {
								String ukName = entry.getKey();
								String ddUkColumn = entry.getValue();
								boolean ukColExistInTD = false;
								boolean ukColExistInDB = false;
								Properties ukDetailsProps = new Properties();
								ukDetailsProps.setProperty("col-name", ddUkColumn);
								ukDetailsProps.setProperty("uk-name", ukName);
								if (tdUniqueKeys != null) {
									for (UniqueKeyDefinition uniqueKeyDefinition : tdUniqueKeys) {
										List<String> tdNonNamedUkColumns = uniqueKeyDefinition.getColumns();
										if (tdNonNamedUkColumns.size() == 1) {
											logger.log(Level.INFO, "Compare UK : TD UK name :: "+uniqueKeyDefinition.getName()+" :: tdNonNamedUkColumns :: "+tdNonNamedUkColumns+" :: ddUkColumn :: "+ddUkColumn);
											if (tdNonNamedUkColumns.get(0).equalsIgnoreCase(ddUkColumn)) {
												ukColExistInTD = true;
												ukName = uniqueKeyDefinition.getName();
												ukDetailsProps.put("exists-in-td", true);
												ukDetailsProps.setProperty("uk-name-td", ukName);
												break;
											}
										}
									}
									if (!ukColExistInTD) {
										ukDetailsProps.put("exists-in-td", false);
									}
								} else {
									ukDetailsProps.put("exists-in-td", false);
								}
				
								if (dbUniqueKeys != null) {
									for (UniqueKeyDefinition uniqueKeyDefinition : dbUniqueKeys) {
										List<String> dbNonNamedUkColumns = uniqueKeyDefinition.getColumns();
										if (dbNonNamedUkColumns.size() == 1) {
											logger.log(Level.INFO, "Compare UK : DB UK name :: "+uniqueKeyDefinition.getName()+" :: dbNonNamedUkColumns :: "+dbNonNamedUkColumns+" :: ddUkColumn :: "+ddUkColumn);
											if (dbNonNamedUkColumns.get(0).equalsIgnoreCase(ddUkColumn)) {
												ukColExistInDB = true;
												ukName = uniqueKeyDefinition.getName();
												ukDetailsProps.put("exists-in-db", true);
												ukDetailsProps.setProperty("uk-name-db", ukName);
												break;
											}
										}
									}
									if (!ukColExistInDB) {
										ukDetailsProps.put("exists-in-db", false);
									}
								} else {
									ukDetailsProps.put("exists-in-db", false);
								}
										
								logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() +"] ukDetailsProps :: " +ukDetailsProps);
								// The exists flags were stored with put as Boolean values, not
								// with setProperty, so these casts work.
								boolean existsInTD = (boolean) ukDetailsProps.get("exists-in-td");
								boolean existsInDB = (boolean) ukDetailsProps.get("exists-in-db");
								
								if (ukMissingTask != null && ukMissingTask.isScan()) {
									logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() +"] UK column :: " +ddUkColumn
											+ " :: ukColExistInTD :: " + ukColExistInTD + " :: ukColExistInDB :: " + ukColExistInDB);
									if(!(existsInTD && existsInDB)) {
										ukMissingDiffProps.add(ukDetailsProps);	
										logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() +"] ukMissingDiffProps :: " +ukMissingDiffProps);
									} 
									
								}
							}
						}
	
						if(!ukMissingDiffProps.isEmpty()) {
							logger.log(Level.SEVERE,
									" [DB_ERROR]  UKAnalysis :: <unique> tag UK MISSING found for the table : ["
									+ srcTableDefinition.getTableName() + "] :: ukMissingDiffProps :: " + ukMissingDiffProps);
							diffMap.put(SubTaskType.UK_MISSING, ukMissingDiffProps);		
						}
						
						// TD or DB UK columns not found among the DD UK columns are excess. Each
						// column is listed once even if several UKs use it.
						List<String> excessUkColInTD = new ArrayList<>();
						List<String> excessUkColInDB = new ArrayList<>();
						
						if (!tdUkColumns.isEmpty()) {
							for (String tdUkColumn : tdUkColumns) {
								boolean ukColExistInDD = DBAUtil.existsInList(ddUkColumns, tdUkColumn);
								if (!ukColExistInDD && !excessUkColInTD.contains(tdUkColumn)) {
									excessUkColInTD.add(tdUkColumn);
								}
							}
						}
	
						if(!dbUkColumns.isEmpty()) {
							for (String dbUkColumn : dbUkColumns) {
								boolean ukColExistInDD = DBAUtil.existsInList(ddUkColumns, dbUkColumn);
								if (!ukColExistInDD && !excessUkColInDB.contains(dbUkColumn)) {
									excessUkColInDB.add(dbUkColumn);
								}
							}			
						}
							
						Set<String> allDdNamedUkNames = namedUniqueKeysVsCols.keySet();
						Set<String> allTdNamedUkNames = allTDUniqueKeysVsCols.keySet();
						Set<String> allDDNamedUkNames = namedUniqueKeysVsCols.keySet();
						
						List<String> excessNamedUkInTD = new ArrayList<>();
						List<String> excessNamedUkInDB = new ArrayList<>();
						List<String> misMatchinTD = new ArrayList<>();
						List<String> misMatchinDB = new ArrayList<>();
				
						// A TD named UK is excess when the DD named map lacks its exact name. On
						// PostgreSQL, DB names are checked with DBAUtil.existsInList; on other
						// databases by exact set lookup.
						for (String tdNamedUkName : allTdNamedUkNames) {
							if (!allDDNamedUkNames.contains(tdNamedUkName)) {
								excessNamedUkInTD.add(tdNamedUkName);
							}
						}
	
						Set<String> allDBNamedUkNames = allDBUniqueKeysVsCols.keySet();
						List<String> allDdNamedUkNameList = new ArrayList<>(); 
						for (String ddNamedUkName : allDdNamedUkNames) {
							allDdNamedUkNameList.add(ddNamedUkName);
						}
						for (String dBNamedUkName : allDBNamedUkNames) {
							if (dbaParams.isPgSQLDB) {
								if (!DBAUtil.existsInList(allDdNamedUkNameList, dBNamedUkName)) {
									excessNamedUkInDB.add(dBNamedUkName);
								}
							} else if (!allDDNamedUkNames.contains(dBNamedUkName)) {
								excessNamedUkInDB.add(dBNamedUkName);
							}
						}
						
						logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() +"] DD namedUniqueKeysVsCols :: "+namedUniqueKeysVsCols);
						logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() +"] TD allTDUniqueKeysVsCols :: "+allTDUniqueKeysVsCols);
						logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() +"] DB allDBUniqueKeysVsCols :: "+allDBUniqueKeysVsCols);
						logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() +"] excessNamedUkInTD :: "+excessNamedUkInTD);
						logger.log(Level.INFO, "UK Analysis :: table : [" + srcTableDefinition.getTableName() +"] excessNamedUkInDB :: "+excessNamedUkInDB);
						
						if (!namedUniqueKeysVsCols.isEmpty()) {
							Set<Entry<String, List<String>>> entrySet = namedUniqueKeysVsCols.entrySet();

							for (Entry<String, List<String>> entry : entrySet) {
								String ukName = entry.getKey();
								List<String> ukDDColumns = entry.getValue();
								
								logger.log(Level.INFO, "Named UK Analysis :: table : [" + srcTableDefinition.getTableName() +"] [DD] ukName :: "+ukName+" :: ddUKColumns :: "+ukDDColumns);
								// Each DD named UK is looked up by name in TD, and in DB under the
								// lower-case name on PostgreSQL. It is a mismatch when absent,
								// when the column count differs, or for each DD column that is not
								// found, so one UK name can be added more than once.
								UniqueKeyDefinition tdUKDef = destTableDefinition.getUniqueKeyDefinitionByName(ukName);
								if (tdUKDef != null) {
									List<String> tdUKCols = tdUKDef.getColumns();
									logger.log(Level.INFO, "Named UK Analysis :: table : [" + srcTableDefinition.getTableName() +"] [TD] ukName :: "+ukName+" :: tdUKCols :: "+tdUKCols);
									if (ukDDColumns.size() != tdUKCols.size()) {
										logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :: UK Column mistmatch found in TD for the table : ["
												+ srcTableDefinition.getTableName() + "] :: ukName :: " + ukName);
										misMatchinTD.add(ukName);
	
									} else {
										for (String ukDDColumn : ukDDColumns) {
											if (!DBAUtil.existsInList(tdUKCols, ukDDColumn)) {
												logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :::: UK Column mistmatch found in TD for the table : ["
														+ srcTableDefinition.getTableName() + "] :: ukName :: " + ukName);
												misMatchinTD.add(ukName);
											}
										}
									}
								} else {
									logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :: UK Column missing found in TD for the table : ["
											+ srcTableDefinition.getTableName() + "] :: ukName :: " + ukName);
									misMatchinTD.add(ukName);
								}
	
								UniqueKeyDefinition dbUKDef = dbTD.getUniqueKeyDefinitionByName(dbaParams.isPgSQLDB ? ukName.toLowerCase() : ukName);
								if (dbUKDef != null) {
									List<String> dbUKCols = dbUKDef.getColumns();
									logger.log(Level.INFO, "Named UK Analysis :: table : [" + srcTableDefinition.getTableName() +"] [DB] ukName :: "+ukName+" :: dbUKCols :: "+dbUKCols);
									if (ukDDColumns.size() != dbUKCols.size()) {
										logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :: UK Column mistmatch found in DB for the table : ["
												+ srcTableDefinition.getTableName() + "] :: ukName :: " + ukName);
										misMatchinDB.add(ukName);
	
									} else {
										for (String ukDDColumn : ukDDColumns) {
											if (!DBAUtil.existsInList(dbUKCols, ukDDColumn)) {
												logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :::: UK Column mistmatch found in DB for the table : ["
														+ srcTableDefinition.getTableName() + "] :: ukName :: " + ukName);
												misMatchinDB.add(ukName);
											}
										}
									}
								} else {
									logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :: UK Column missing found in DB for the table : ["
											+ srcTableDefinition.getTableName() + "] :: ukName :: " + ukName);
									misMatchinDB.add(ukName);
								}
							}
							// These two entries are written whenever mismatches exist, without a
							// sub-task scan check.
							if (!misMatchinDB.isEmpty()) {
								 diffMap.put(SubTaskType.UK_MISMATCH_IN_DB, misMatchinDB);
							}
							
							if (!misMatchinTD.isEmpty()) {
								diffMap.put(SubTaskType.UK_MISMATCH_IN_TD, misMatchinTD);
							}
						} 
						
						// The excess-column and excess-named-UK findings share one key per
						// destination.
						if (excessUkInDbTask != null && excessUkInDbTask.isScan()) {
							logger.log(Level.INFO, " UKAnalysis :: excessUkColInDB : " +excessUkColInDB);
							if (!excessUkColInDB.isEmpty()) {
								logger.log(Level.SEVERE,
										" [DB_ERROR]  UKAnalysis :: Excess UK Column found in DB for the table : ["
												+ srcTableDefinition.getTableName() + "] :: excessUkColInDB :: " + excessUkColInDB);
								diffMap.put((SubTaskType.UK_EXCESS_IN_DB), excessUkColInDB);
							}
							if (!excessNamedUkInDB.isEmpty()) {
								logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :: Excess NAMED UK Column found in DB for the table : ["
												+ srcTableDefinition.getTableName() + "] :: excessNamedUkInDB :: " + excessNamedUkInDB);
								Properties excessNamedUKPropsDB = new Properties();
								excessNamedUKPropsDB.setProperty("isNamed", "true");
								excessNamedUKPropsDB.put("excessUK", excessNamedUkInDB);
								// When both excess kinds exist, the named-UK Properties replaces
								// the column list under the same key. The same holds for TD
								// below.
								diffMap.put((SubTaskType.UK_EXCESS_IN_DB), excessNamedUKPropsDB);
							}
						}

						if(excessUkInTdTask != null && excessUkInTdTask.isScan()) {
							if (!excessUkColInTD.isEmpty()) {
								logger.log(Level.SEVERE,
										" [DB_ERROR]  UKAnalysis :: Excess UK Column found in TD for the table : ["
												+ srcTableDefinition.getTableName() + "] :: excessUkColInTD :: " + excessUkColInTD);
								diffMap.put((SubTaskType.UK_EXCESS_IN_TD), excessUkColInTD);
							}
							
							if (!excessNamedUkInTD.isEmpty()) {
								logger.log(Level.SEVERE, " [DB_ERROR]  UKAnalysis :: Excess NAMED UK Column found in TD for the table : ["
												+ srcTableDefinition.getTableName() + "] :: excessNamedUkInTD :: " + excessNamedUkInTD);
								Properties excessNamedUKPropsTD = new Properties();
								excessNamedUKPropsTD.setProperty("isNamed", "true");
								excessNamedUKPropsTD.put("excessUK", excessNamedUkInTD);
								diffMap.put((SubTaskType.UK_EXCESS_IN_TD), excessNamedUKPropsTD);
							}
						}
					} else {
						logger.log(Level.FINE, ".....Skipping UKAnalysis for the table ["+
								srcTableDefinition.getTableName() + "] since it is in DatabaseSchema.conf.....");
					}
				} else if (dbTD == null) {
					logger.log(Level.FINE, ".....Skipping UKAnalysis for the table ["+
							srcTableDefinition.getTableName() + "], Please check if the table exists in Database.....");
				} else {
					logger.log(Level.FINE, ".....Skipping UKAnalysis tasks since \"scan\" is \"false\".....");
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while UK Analysis ", ex);
			// Any exception, including a missing UK_ANALYSIS task, drops the UK findings not yet
			// written for this table.
			scanFailedMap.put(TaskType.UK_ANALYSIS, "");
		}
	}

	private List<String> getPgDBSpecificIndexCol(List<String> colList, boolean isTableDetails) {
		// Lower-cases the names only for PostgreSQL in the DB phase, matching how the destination
		// names are stored there. In every other case the list is returned unchanged.
		if (dbaParams.isPgSQLDB && !isTableDetails) {
			return colList.stream().map(String::toLowerCase).collect(Collectors.toList());
		}
		return colList;
	}

	private String getPgDBSpecificIndexCol(String column, boolean isTableDetails) {
		if (dbaParams.isPgSQLDB && !isTableDetails) {
			return column.toLowerCase();
		}
		return column;
	}

	private boolean isConstraintCols(TableDefinition srcTableDefinition, List<String> columns) {
		// Compares ordered lists, so an index on (B,A) does not match a PK on (A,B) and can still
		// be reported missing. Names are compared in the source spelling.
		if (srcTableDefinition.getPrimaryKey() != null && srcTableDefinition.getPrimaryKey().getColumnList().equals(columns)) {
			return true;
		}
		List<UniqueKeyDefinition> ukList = srcTableDefinition.getUniqueKeys();
		if (ukList != null) {
			for (UniqueKeyDefinition UKDef : ukList) {
				if (UKDef.getColumns().equals(columns)) {
					return true;
				}
			}
		}
		return false;
	}
	
	private void removeFKcolsFromIndexExcessList(List<TreeSet<String>> fkColumns,
			Map<String, TreeSet<String>> destIndexNameVsColumnList) {
		logger.log(Level.INFO,
				"Going to remove foreignKey indexes from excess list :: fkColumns :: {0} :: destIndexNameVsColumnList :: {1}",
				new Object[] { fkColumns, destIndexNameVsColumnList });
		// Drops destination indexes whose column set equals any FK's column set. Keys are
		// collected first, so the map is not changed while its entry set is being iterated.
		List<String> keysToRemove = new ArrayList<>();
		for (Map.Entry<String, TreeSet<String>> entry : destIndexNameVsColumnList.entrySet()) {
			if (fkColumns.contains(entry.getValue())) {
				keysToRemove.add(entry.getKey());
			}
		}
		for (String key : keysToRemove) {
			destIndexNameVsColumnList.remove(key);
		}
	}

	private List<String> getIdxColsFromColdef(List<IndexColumnDefinition> colDef) {
		// Returns the index's column names in index order. The callers wrap the result in a
		// TreeSet when order must not matter.
		List<String> indexColsList = new ArrayList<>();
		for (IndexColumnDefinition col : colDef) {
			indexColsList.add(col.getColumnName());
		}
		return indexColsList;
	}
}
