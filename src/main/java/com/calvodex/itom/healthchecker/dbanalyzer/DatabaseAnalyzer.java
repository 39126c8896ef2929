/*
 * Builds three parallel sets of table definitions on the shared DBAParams, compares them, and then
 * applies repairs. prepareTableDefinitions fills three maps, each filtered by the configured scan
 * and skip lists: tableDefinitionFromDD from parsed data-dictionary XML plus clones for the
 * dynamic tables listed in MetaTable, tableDefinitionFromTD from
 * MetaDataUtil.getTableDefinitions(), and tableDefinitionFromDB through DatabaseReader. doScan
 * hands the same params to a new DBAScanUtil. doAction walks the per-table differences in
 * dbaParams.tableDiffMap, orders tables and issue types, and dispatches each issue to a fresh
 * DBAActionUtil. prepareTableDefinitions must run before doAction, whose ordering and repairs read
 * these maps.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.PersistenceUtil;

import java.io.File;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DatabaseAnalyzer 
{
	private static Logger logger = Logger.getLogger(DBAConstants.LOGGER_NAME);

	/**
	 * Shared holder for configuration, the JDBC connection and every map and set this class reads
	 * or fills; the scan and action helpers receive the same instance, so what is stored here is
	 * what they see.
	 */
	private DBAParams dbaParams;
	
	/**
	 * Priority list of issue types that getTablesInHierarchy uses to order each table's actions;
	 * assignDBActionOrder fills it, and any issue type absent from it runs after all the listed
	 * ones.
	 */
	private List<DBASubTask.SubTaskType> dbaActionOrder = new ArrayList<DBASubTask.SubTaskType>();
	
	/**
	 * Only stores the parameters; nothing is read until prepareTableDefinitions is called.
	 */
	protected DatabaseAnalyzer(DBAParams dbaParams)
	{
		this.dbaParams = dbaParams;
	}
	
	/**
	 * Prepare tables to analyze by calling methods to fetch metadata from different sources
	 * @throws Exception
	 */
	protected void prepareTableDefinitions() throws Exception
	{
		logger.log(Level.CONFIG, "Going to prepare table definitions for DB diagnosis");
		logger.log(Level.INFO, "DDTablesToScan :: {0}", dbaParams.analyzerConfig.getDDTablesToScan());
		logger.log(Level.INFO, "DDTablesToSkip :: {0}", dbaParams.analyzerConfig.getDDTablesToSkip());
		logger.log(Level.INFO, "SchemaTablesToScan :: {0}", dbaParams.analyzerConfig.getSchemaTablesToScan());
		logger.log(Level.INFO, "SchemaTablesToSkip :: {0}", dbaParams.analyzerConfig.getSchemaTablesToSkip());
		
		// Must come before the fetches below, because addToTableDefinitionListForAnalysis checks
		// every table against dbaParams.ddCompleteTablesToScan; while that set is null, this check
		// drops no table.
		DBAUtil.populateDDCompleteTables(dbaParams);
		logger.log(Level.INFO, "ddCompleteTablesToScan :: {0}", dbaParams.ddCompleteTablesToScan);

		// Stored on dbaParams before any fetch; the schema-file read below goes through it.
		dbaParams.dbSchemaReader = new DBSchemaReader(dbaParams);
		
		// Fetch the tables list from the data-dictionary files and store that in tableDefinitionFromDD map
		logger.log(Level.CONFIG, "Fetching table definition from data-dictionary...");
		DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), "Fetching table definition from data-dictionary", 15);
		// Runs first because loadDynamicTablesListUsingQuery clones parent definitions out of
		// tableDefinitionFromDD; a parent missing here leaves its dynamic tables without a
		// definition.
		fetchTableDefinitionFromDD();
		
		// Fetch the dynamic tables list from database i.e., queried from MetaTable and store that in tableDefinitionFromDD map
		logger.log(Level.CONFIG, "Fetching dynamic tables list...");
		loadDynamicTablesListUsingQuery();
		
		// Fetch the tables list from "DatabaseSchema.conf" file and store it in opmSchemaDDTables.
		logger.log(Level.CONFIG, "Fetching table definition from DatabaseSchema.conf...");
		dbaParams.dbSchemaReader.getTableDetailsFromDatabaseSchema("OpManager",FileConstants.DATABASE_SCHEMA_CONF);
		dbaParams.opmSchemaDDTables = dbaParams.dbSchemaReader.getSchemaDDTables(FileConstants.DATABASE_SCHEMA_CONF);
		
		// Store the tables from table details in tableDefinitionFromTD map
		logger.log(Level.CONFIG, "Fetching table definition from table details...");
		DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), "Fetching table definition from table details", 20);
		// Runs after the dynamic tables are loaded because the PPM exception in
		// addToTableDefinitionListForAnalysis checks both dynamicTablesMap and
		// tableDefinitionFromDD.
		fetchTableDefinitionFromTD();
		

		// Nullable unique keys are set only for databases other than PostgreSQL
		if(!dbaParams.isPgSQLDB)
		{
			// Placed after both definition passes and before the database read; on PostgreSQL
			// connections this call is not made at all.
			DBAUtil.setNullableUniqueKeys(dbaParams);
		}
		
		// Fetch the table definitions from the database and store them in tableDefinitionFromDB map
		logger.log(Level.CONFIG, "Fetching table definition from database...");
		DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), "Fetching table definition from database", 25);
		DatabaseReader databaseReader = new DatabaseReader(dbaParams);
		// Fills dbaParams.tableDefinitionFromDB; progress is reported at 15, 20 and 25 percent
		// across the three fetch steps.
		databaseReader.getTableDefinitionFromDB();


		logger.log(Level.INFO, "skipDynamicTables :: {0}", dbaParams.analyzerConfig.skipDynamicTables());
		if(dbaParams.analyzerConfig.skipDynamicTables())
		{
			// Adds the names stored in the tables listed in DynamicTables.properties to
			// skipDynamicTablesSet, on top of the ended archive tables that
			// loadDynamicTablesListUsingQuery already queued.
			loadModDynamicTablesListUsingQuery();
			logger.log(Level.INFO, "Dynamic Tables List Count :: {0}", dbaParams.skipDynamicTablesSet.size());
			logger.log(Level.INFO, "Dynamic Tables List :: {0}", dbaParams.skipDynamicTablesSet);
			// keySet() is a view of the map, so removeAll deletes those entries from
			// tableDefinitionFromDD itself; tableDefinitionFromTD and tableDefinitionFromDB keep
			// theirs.
			dbaParams.tableDefinitionFromDD.keySet().removeAll(dbaParams.skipDynamicTablesSet);
			logger.log(Level.INFO, "Table count after skipping :: {0}", dbaParams.tableDefinitionFromDD.size());
		}

		logger.log(Level.INFO, "opmSchemaDDTables :: {0}", dbaParams.opmSchemaDDTables);
		logger.log(Level.INFO, "No. of tableDefinitionFromDD :: Primary fetching :: {0}", dbaParams.tableDefinitionFromDD.size());
		logger.log(Level.INFO, "No. of tableDefinitionFromTD :: Primary fetching :: {0}", dbaParams.tableDefinitionFromTD.size());
		logger.log(Level.INFO, "No. of tableDefinitionFromDB :: Primary fetching :: {0}", dbaParams.tableDefinitionFromDB.size());
		logger.log(Level.INFO, "templateTablesSet from data-dictionary :: {0}", dbaParams.templateTablesSet);
	}
	
	/**
	 * Fetch table definition from the data-dictionary files (conf/data-dictionary.xml, conf/meta-dd.xml and,
	 * for each module, conf/<moduleName>/dd-files.xml or else conf/<moduleName>/data-dictionary.xml)
	 * @throws Exception
	 */
	private void fetchTableDefinitionFromDD() throws Exception
	{
		// Collects definitions from every source in read order; duplicates are kept here and
		// settled by the map put in addToTableDefinitionListForAnalysis, where a later definition
		// of the same name replaces an earlier one.
		List<TableDefinition> tableDefinitionDDList = new ArrayList<TableDefinition>();
		
		// Get table definition from "data-dictionary.xml" file
		URL persDDURL = DataDictionary.class.getResource("conf/data-dictionary.xml");
		// A relative name passed to Class.getResource resolves against the package of
		// DataDictionary, so these two files come from the classpath rather than from SERVER_HOME.
		DataDictionary persDD = DataDictionaryParser.getDataDictionary(persDDURL);
		tableDefinitionDDList.addAll(persDD.getTableDefinitions());
		
		// Get table definition from "meta-dd.xml" file
		URL metaDDURL = DataDictionary.class.getResource("conf/meta-dd.xml");
		DataDictionary metaDD = DataDictionaryParser.getDataDictionary(metaDDURL);
		tableDefinitionDDList.addAll(metaDD.getTableDefinitions());
		
		// Get table definition from "conf/<moduleName>/dd-files.xml" and "conf/<moduleName>/data-dictionary.xml" files
		Set<String> moduleSet = MetaDataUtil.getAllModuleNames();
		logger.log(Level.INFO, "Fetching table definition from moduleSet :: {0}", moduleSet);	
		// Modules are read after the two base files, so a module table with the same name as a
		// base table overrides it in the final map.
		Iterator<String> moduleNames = moduleSet.iterator();
		while(moduleNames.hasNext())
		{
			String moduleName = moduleNames.next().toString();
			logger.log(Level.INFO, "Fetching table definition from data-dictionary for module :: [ {0} ]", moduleName);	
			File ddFiles = new File(DBAConstants.SERVER_HOME + File.separator + "conf" + File.separator + moduleName + File.separator + "dd-files.xml");
			File dataDictionary = new File(DBAConstants.SERVER_HOME + File.separator + "conf" + File.separator + moduleName + File.separator + "data-dictionary.xml");
			// dd-files.xml wins when both files exist; a module with neither file adds no tables
			// and raises no error.
			if(ddFiles.exists())
			{
				DataDictionary dd = DataDictionaryParser.getDataDictionary(ddFiles.toURL());
				tableDefinitionDDList.addAll(dd.getTableDefinitions());
			}
			else if(dataDictionary.exists())
			{
				DataDictionary dd = DataDictionaryParser.getDataDictionary(dataDictionary.toURL());
				tableDefinitionDDList.addAll(dd.getTableDefinitions());
			}
		}
		// isTD is false here, so template tables are recorded and the PPM dynamic-table exception
		// never applies.
		addToTableDefinitionListForAnalysis(tableDefinitionDDList,dbaParams.tableDefinitionFromDD,false);
	}

	/**
	 * Copies the definitions that pass the configured filters into tableDefinitionMap, keyed by
	 * the name stored in the definition. Filter lists are compared with the lower-cased name, so
	 * their entries must be lower case to match, and a null list means no restriction. Example:
	 * with DDTablesToSkip null and ddCompleteTablesToScan {"alert"}, "Alert" is kept and "Event"
	 * is dropped, unless "Event" is a schema table that passes the schema lists.
	 */
	private void addToTableDefinitionListForAnalysis(List<TableDefinition> tableDefinitionList, Map<String, TableDefinition> tableDefinitionMap, boolean isTD)
	{
		for (TableDefinition tableDefinition : tableDefinitionList)
		{
			String tableName = tableDefinition.getTableName();

			// Names ending in _pidx, in any case, never enter the map; the template check below
			// still runs for them.
			if(!tableName.toLowerCase().endsWith("_pidx"))
			{
				// OPM schema tables are added unless skipped or left out of the schema tables to scan
				if (DBAUtil.isOpmDBSchemaTable(tableName, dbaParams) && (dbaParams.analyzerConfig.getSchemaTablesToSkip() == null || !dbaParams.analyzerConfig.getSchemaTablesToSkip().contains(tableName.toLowerCase())) && (dbaParams.analyzerConfig.getSchemaTablesToScan() == null || dbaParams.analyzerConfig.getSchemaTablesToScan().contains(tableName.toLowerCase()))){
					// Schema tables that clear both schema lists are added whatever the
					// data-dictionary lists say; a schema table rejected by a schema list is not
					// dropped outright but falls through to the data-dictionary checks in the else
					// branch.
					tableDefinitionMap.put(tableName, tableDefinition);
				}
				else
				{
					// Skip the configured data-dictionary tables to skip and those not in the complete tables to scan
					if((dbaParams.analyzerConfig.getDDTablesToSkip() != null && dbaParams.analyzerConfig.getDDTablesToSkip().contains(tableName.toLowerCase())) || (dbaParams.ddCompleteTablesToScan != null && !dbaParams.ddCompleteTablesToScan.contains(tableName.toLowerCase())))
					{
						// For PPM, a dynamic table already present in tableDefinitionFromDD is still added from table details
						if(dbaParams.analyzerConfig.getDBAType() == DBAConstants.DBAType.PPM && isTD && dbaParams.dynamicTablesMap.containsKey(tableName) && dbaParams.tableDefinitionFromDD.containsKey(tableName)){
							// Applies only in PPM runs of the table-details pass: a dynamic table
							// already cloned into tableDefinitionFromDD is kept in the passed map
							// even when the lists would filter it out.
							tableDefinitionMap.put(tableName, tableDefinition);
							logger.log(Level.INFO, "Adding current dynamic table {0} to tableDefinitionFromDD", tableName);
						}
					}
					else{
						// Reached when the table passes every configured data-dictionary list, or
						// when neither list is set.
						tableDefinitionMap.put(tableName, tableDefinition);
					}	
				} 
			}
			// Storing templateTablesSet from data-dictionary based on "isTemplate" attribute value 
			if(!isTD)
			{
				// Recorded only during the data-dictionary pass and regardless of the filters
				// above, so templateTablesSet can hold tables that are absent from
				// tableDefinitionFromDD.
				if(tableDefinition.isTemplate())
				{
					dbaParams.templateTablesSet.add(tableName);
				}
			}
		}
	}
	
	/**
	 * Fetch dynamic tables list from the database using a query from MetaTable
	 * @throws Exception
	 */
	private void loadDynamicTablesListUsingQuery() throws Exception
	{
		// Turns each MetaTable row into one or two dynamic table names and records each name's
		// parent in dynamicTablesMap. When the parent has a definition in tableDefinitionFromDD, a
		// renamed clone is also stored under the dynamic name.
		TableDefinition tableDefinition = null;

		TableDefinition archiveTableDefinition = new TableDefinition();

		//Querying each archive table in MetaTable and create dynamic table using the existing parent table's definition
		String query = "SELECT ARCHIVETABLENAME, LOOKUPTABLENAME, ENDTIME FROM MetaTable";

		// Both resources are closed by try-with-resources, including when a row throws.
		try(
				PreparedStatement stmt = dbaParams.connection.prepareStatement(query);
				ResultSet rs = stmt.executeQuery();
			)
		{
			while(rs.next())
			{
				// All three columns must be non-null, since trim() on a null value throws and the
				// catch below turns that into a failure of the whole load.
				String archiveTableName = rs.getString(1).trim();
				String lookupTableName = rs.getString(2).trim();
				String endTime = rs.getString(3).trim();

				// For IfHourly and IfDaily tables, 2 dynamic tables will be created and the same parent table structure will be used for each dynamic tables.
				if(lookupTableName.matches("(?i)IfHCHourly|IfHourly|IfDaily|IfHCDaily"))
				{
					// String.matches must match the whole value, case-insensitively here, so only
					// these four lookup names take this branch. Example: lookup "IfDaily" with
					// archive "A1" gives "IfDailyRATE_A1", whose parent is "IfDailyRATE".
					String dynamicTableName = lookupTableName+"RATE"+"_"+archiveTableName;

					// The parent is recorded even when no definition exists for it, so
					// dynamicTablesMap can hold names that have no entry in tableDefinitionFromDD.
					dbaParams.dynamicTablesMap.put(dynamicTableName, lookupTableName+"RATE");

					tableDefinition = dbaParams.tableDefinitionFromDD.get(lookupTableName+"RATE");

					if(tableDefinition != null)
					{
						// A separate clone is renamed, so the parent entry keeps its own name.
						archiveTableDefinition = (TableDefinition)tableDefinition.clone();

						archiveTableDefinition.setTableName(dynamicTableName);
						dbaParams.tableDefinitionFromDD.put(dynamicTableName, archiveTableDefinition);

						// When skipping is enabled, archives whose ENDTIME is anything but "-1"
						// are queued for removal; rows with "-1" stay in the scan.
						if(dbaParams.analyzerConfig.skipDynamicTables() && !endTime.equals("-1"))
						{
							dbaParams.skipDynamicTablesSet.add(dynamicTableName);
						}
					}

					// The second table uses the SUM suffix, e.g. "IfDailySUM_A1", but its
					// structure comes from a raw table rather than from a SUM parent.
					dynamicTableName = lookupTableName+"SUM"+"_"+archiveTableName;

					// IfHCHourly and IfHCDaily map to IFHCRAW and the other two to IFRAW;
					// lookupTableName is overwritten here, so the steps below see the raw name.
					lookupTableName = lookupTableName.matches("(?i)IfHCHourly|IfHCDaily") ? "IFHCRAW" : "IFRAW";

					dbaParams.dynamicTablesMap.put(dynamicTableName, lookupTableName);

					tableDefinition = dbaParams.tableDefinitionFromDD.get(lookupTableName);

					if(tableDefinition != null)
					{
						archiveTableDefinition = (TableDefinition)tableDefinition.clone();

						archiveTableDefinition.setTableName(dynamicTableName);
						dbaParams.tableDefinitionFromDD.put(dynamicTableName, archiveTableDefinition);

						if(dbaParams.analyzerConfig.skipDynamicTables() && !endTime.equals("-1"))
						{
							dbaParams.skipDynamicTablesSet.add(dynamicTableName);
						}
					}
				}				
				else
				{
					// If the archive table name does not contain the lookup table name and does not start with Audit_, prefix it with the lookup table name
					if(lookupTableName.matches("(?i)IfRaw|IfHCRaw"))
					{
						// Example: lookup "IfRaw" with archive "A1" becomes "IfRaw_A1".
						archiveTableName = lookupTableName + "_" + archiveTableName;
					}
					else if(!archiveTableName.startsWith("Audit_") && archiveTableName.indexOf(lookupTableName) == -1)
					{
						// Example: lookup "Event" with archive "_2" becomes "Event_2", while an
						// archive named "Event_2" or "Audit_2" is kept as is; indexOf is
						// case-sensitive.
						archiveTableName = lookupTableName + archiveTableName;
					}
					
					dbaParams.dynamicTablesMap.put(archiveTableName, lookupTableName);

					// Get the parent table definition and clone it
					tableDefinition = dbaParams.tableDefinitionFromDD.get(lookupTableName);

					if(tableDefinition != null)
					{
						archiveTableDefinition = (TableDefinition)tableDefinition.clone();
						
						archiveTableDefinition.setTableName(archiveTableName);

						dbaParams.tableDefinitionFromDD.put(archiveTableName, archiveTableDefinition);

						if(dbaParams.analyzerConfig.skipDynamicTables())
						{
							// For Event archives every row is queued when skipping is enabled,
							// even one whose ENDTIME is "-1"; equals here is case-sensitive.
							if(!endTime.equals("-1") || lookupTableName.equals("Event"))
							{
								dbaParams.skipDynamicTablesSet.add(archiveTableName);
							}
						}
					}
				}
			}
			logger.log(Level.INFO, "Dynamic Tables Map :: {0}", dbaParams.dynamicTablesMap);
		}
		catch(Exception e)
		{
			// Any failure, SQL or parsing, is rethrown with this message and the original as its
			// cause, which aborts prepareTableDefinitions.
			throw new Exception("Exception occurred while loading dynamic tables list ", e);
		}
	}
	
	/**
	 * Fetch table definition from table details
	 * @throws Exception
	 */
	private void fetchTableDefinitionFromTD() throws Exception
	{
		List<TableDefinition> tableDefinitionTDList = new ArrayList<TableDefinition>();
		
		tableDefinitionTDList = MetaDataUtil.getTableDefinitions();

		// Runs every definition through the same filters with isTD true, which leaves
		// templateTablesSet untouched and turns on the PPM dynamic-table exception.
		addToTableDefinitionListForAnalysis(tableDefinitionTDList,dbaParams.tableDefinitionFromTD,true);
	}
	
	private void loadModDynamicTablesListUsingQuery() throws Exception
	{
		// Each key names a table, and each value is a comma-separated list whose first entry is
		// the column holding dynamic table names; e.g. "T1=NAME,ID" runs SELECT NAME FROM T1.
		Properties dynamicTableProps = DBAUtil.loadProperties(DBAConstants.SERVER_HOME + File.separator + "conf" + File.separator + "DynamicTables.properties");

		logger.log(Level.INFO, "dynamicTableProps :: {0}", dynamicTableProps);

		String query = null;
		ResultSet rs = null;

		try(Statement stmt = dbaParams.connection.createStatement())
		{
			String[] columnNames;

			for(String tableName : dynamicTableProps.stringPropertyNames())
			{
				columnNames = dynamicTableProps.getProperty(tableName).split(",");

				String colName = columnNames[0];
				// The value must hold at least two entries; with only one, this index throws and
				// the catch below fails the whole load.
				String criteriaCol = columnNames[1];

				query = "SELECT "+colName+" FROM "+tableName;

				// Executing a new query on the same Statement closes its previous ResultSet under
				// JDBC rules, so only the last one is left for the finally block to close.
				rs = stmt.executeQuery(query);

				while(rs.next())
				{
					// Each returned value is trimmed and added as is; the set absorbs duplicates,
					// and case is not changed.
					dbaParams.skipDynamicTablesSet.add(rs.getString(1).trim());
				}
			}
			// These three names are added whenever the properties loop completes, whatever the
			// file contains.
			dbaParams.skipDynamicTablesSet.add("VACMVIEWTREEFAMILYTABLE");
			dbaParams.skipDynamicTablesSet.add("Views");
			dbaParams.skipDynamicTablesSet.add("WAAS_MetaTable");
		}
		catch(Exception e)
		{
			// Rethrown with its cause; prepareTableDefinitions then fails before any dynamic table
			// is pruned.
			throw new Exception("Exception occurred while loading dynamic tables list ", e);
		}
		finally
		{
			try
			{
				// rs is still null when the file lists no tables or the first query fails; a close
				// failure is only logged, so it cannot replace the exception already in flight.
				if(rs != null)
				{
					rs.close();
				}
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Exception occurred while trying to close resultset ",e);
			}
		}
	}

	/**
	* Scan tables for corruption and discrepancies by comparing metadata gathered from database, conf file, data-dictionary.
	*/
	protected void doScan()
	{
		logger.log(Level.CONFIG, "Going to scan tables...");
		
		// Stored on dbaParams before the three calls, which then run in this fixed order on the
		// same instance.
		dbaParams.dbaScanUtil = new DBAScanUtil(dbaParams);

		// Perform table scan analysis for all the fetched tables
		dbaParams.dbaScanUtil.doTableAnalysis();

		// Perform table corruption scan
		dbaParams.dbaScanUtil.doTableCorruptionScan();
		
		dbaParams.dbaScanUtil.startAnalysis();
	}

	private LinkedHashMap<String,LinkedHashMap<DBASubTask.SubTaskType, Object>> getTablesInHierarchy()
	{
		// Orders tables and, within each table, issue types for doAction. Tables absent from
		// tableDefinitionFromTD come first in tableDiffMap's order, then the rest in the order
		// returned by PersistenceUtil.sortTables. Example: diffs for A, B and C with only B and C
		// in tableDefinitionFromTD give A first, then B and C as sortTables orders them.
		LinkedHashMap<String,LinkedHashMap<DBASubTask.SubTaskType, Object>> dbTableActionMap = new LinkedHashMap<>();

		try
		{
			// Must run before the loop below reads dbaActionOrder.
			assignDBActionOrder();

			List<String> tablesList = new ArrayList<>();
			tablesList.addAll(dbaParams.tableDiffMap.keySet());
			// retainAll keeps only the tables known to tableDefinitionFromTD, so sortTables is
			// given only those names.
			tablesList.retainAll(dbaParams.tableDefinitionFromTD.keySet());

			logger.log(Level.INFO, " [DB_ACTION] getTablesInHierarchy() :: tablesList before PersistenceUtil.sortTables - " + tablesList);
			tablesList = PersistenceUtil.sortTables(tablesList);
			logger.log(Level.INFO, " [DB_ACTION] getTablesInHierarchy() :: tablesList after sort - " + tablesList);

			Set<String> tableActionSet = new LinkedHashSet<>();
			tableActionSet.addAll(dbaParams.tableDiffMap.keySet());
			tableActionSet.removeAll(dbaParams.tableDefinitionFromTD.keySet());
			// A LinkedHashSet keeps insertion order and ignores re-adds, so the unsorted tables
			// stay ahead of the sorted ones.
			tableActionSet.addAll(tablesList);

			logger.log(Level.INFO, " [DB_ACTION] getTablesInHierarchy() :: PersistenceUtil.sortTables - " + tableActionSet);

			for (String table : tableActionSet)
			{
				Map<DBASubTask.SubTaskType, Object> tableDiff = dbaParams.tableDiffMap.get(table);

				// Tables with an empty diff map are left out, so doAction never sees them.
				if(!tableDiff.isEmpty())
				{
					LinkedHashMap<DBASubTask.SubTaskType, Object> dbActionMap = new LinkedHashMap<>();

					// Copies the table's issues in dbaActionOrder order first.
					for (DBASubTask.SubTaskType key : dbaActionOrder)
					{
						if (tableDiff.keySet().contains(key))
						{
							dbActionMap.put(key, tableDiff.get(key));
						}
					}

					// putAll leaves keys already present in a LinkedHashMap in place, so this only
					// appends issue types missing from dbaActionOrder, such as COLUMN_EXCESS_IN_TD
					// or PK_EXCESS_IN_TD, after the listed ones.
					dbActionMap.putAll(tableDiff);
					dbTableActionMap.put(table, dbActionMap);
				}
			}
		}
		catch(Exception e)
		{
			// Any failure, including a null diff map for a table, is logged, and the map built so
			// far is returned, so doAction may run on a partial list.
			logger.log(Level.SEVERE, "Exception occurred while trying to get and set table hierarchy ", e);
		}
		
		logger.log(Level.INFO, " [DB_ACTION] getTablesInHierarchy() :: dbTableActionMap - "+dbTableActionMap);

		return dbTableActionMap;
	}
	
	/**
	 * Table-level issues come first, then columns, then keys, indexes and column constraints, with
	 * stale tables last. Duplicate rows come before the primary-key entries and orphaned rows
	 * before the foreign-key entries, so row cleanup for a table runs before its key changes.
	 */
	private void assignDBActionOrder()
	{
		dbaActionOrder.add(DBASubTask.SubTaskType.TABLE_MISSING_IN_TD);
		dbaActionOrder.add(DBASubTask.SubTaskType.TABLE_MISSING_IN_DB);

		dbaActionOrder.add(DBASubTask.SubTaskType.COLUMN_MISSING_IN_TD);
		dbaActionOrder.add(DBASubTask.SubTaskType.COLUMN_MISSING_IN_DB);

		dbaActionOrder.add(DBASubTask.SubTaskType.FIND_DUPLICATE_ROWS);

		dbaActionOrder.add(DBASubTask.SubTaskType.PK_MISMATCH_IN_TD);
		dbaActionOrder.add(DBASubTask.SubTaskType.PK_MISMATCH_IN_DB);

		dbaActionOrder.add(DBASubTask.SubTaskType.PK_MISSING_IN_TD);
		dbaActionOrder.add(DBASubTask.SubTaskType.PK_MISSING_IN_DB);

		dbaActionOrder.add(DBASubTask.SubTaskType.FIND_ORPHANED_ROWS);

		dbaActionOrder.add(DBASubTask.SubTaskType.FK_MISSING_IN_TD);
		dbaActionOrder.add(DBASubTask.SubTaskType.FK_MISSING_IN_DB);

		dbaActionOrder.add(DBASubTask.SubTaskType.UK_MISSING);

		dbaActionOrder.add(DBASubTask.SubTaskType.INDEX_MISSING_IN_TD);
		dbaActionOrder.add(DBASubTask.SubTaskType.INDEX_MISSING_IN_DB);

		dbaActionOrder.add(DBASubTask.SubTaskType.COLUMN_NULL_ROWS_IN_DB);
		dbaActionOrder.add(DBASubTask.SubTaskType.COLUMN_MAX_SIZE_MISMATCH_IN_TD);
		dbaActionOrder.add(DBASubTask.SubTaskType.COLUMN_MAX_SIZE_MISMATCH_IN_DB);
		dbaActionOrder.add(DBASubTask.SubTaskType.COLUMN_NOT_NULL_MISMATCH_IN_TD);
		dbaActionOrder.add(DBASubTask.SubTaskType.COLUMN_NOT_NULL_MISMATCH_IN_DB);

		
		dbaActionOrder.add(DBASubTask.SubTaskType.FK_MISMATCH_IN_TD);
		dbaActionOrder.add(DBASubTask.SubTaskType.FK_MISMATCH_IN_DB);

		dbaActionOrder.add(DBASubTask.SubTaskType.UK_EXCESS_IN_TD);
		dbaActionOrder.add(DBASubTask.SubTaskType.UK_EXCESS_IN_DB);

		dbaActionOrder.add(DBASubTask.SubTaskType.UK_MISMATCH_IN_TD);
		dbaActionOrder.add(DBASubTask.SubTaskType.UK_MISMATCH_IN_DB);

		dbaActionOrder.add(DBASubTask.SubTaskType.INDEX_MISMATCH_IN_TD);
		dbaActionOrder.add(DBASubTask.SubTaskType.INDEX_MISMATCH_IN_DB);



		dbaActionOrder.add(DBASubTask.SubTaskType.PK_EXCESS_IN_DB);

		dbaActionOrder.add(DBASubTask.SubTaskType.FK_EXCESS_IN_TD);
		dbaActionOrder.add(DBASubTask.SubTaskType.FK_EXCESS_IN_DB);

		dbaActionOrder.add(DBASubTask.SubTaskType.INDEX_EXCESS_IN_TD);
		dbaActionOrder.add(DBASubTask.SubTaskType.INDEX_EXCESS_IN_DB);

		// Last, so every other action on the table has run before the stale entry is handled.
		dbaActionOrder.add(DBASubTask.SubTaskType.TABLE_STALE_IN_TD);
	}

	
	/**
	 * Runs the ordered actions table by table, skipping entries whose value prints as "skipped";
	 * progress is reported at 70 percent before ordering starts.
	 */
	protected void doAction()
	{
		logger.log(Level.CONFIG, "Going to perform action for discripency tables...");
		
		DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), "Performing DB actions", 70);
		
		LinkedHashMap<String,LinkedHashMap<DBASubTask.SubTaskType, Object>> tableActionMap = getTablesInHierarchy();
		
		// getTablesInHierarchy never returns null, but an empty map, from no diffs or from a
		// failure, is only logged.
		if(tableActionMap != null && !tableActionMap.isEmpty())
		{
			//Table by table, perform required action
			for(Map.Entry<String, LinkedHashMap<DBASubTask.SubTaskType, Object>> dbActionEntry : tableActionMap.entrySet())
			{
				String tableName = dbActionEntry.getKey();
				
				for (Map.Entry<DBASubTask.SubTaskType, Object> diffEntry : dbActionEntry.getValue().entrySet())
				{
					String remarks = diffEntry.getValue().toString();
					if( !remarks.equals("skipped"))
					{
						// Each issue is handled on its own; a failed action is recorded, and the
						// loop moves on to the next issue and table.
						doAction(tableName, diffEntry);
					}
				}
			}
		}
		else
		{
			logger.log(Level.INFO, " [DB_ACTION] doAction() :: Hierarchy Map returned is either null or empty!!");
		}
	}

	/**
	 * Runs one issue for one table and records the outcome: skipped when dbaParams.isActionSkipped
	 * is set, marked fixed through setIssueFixed on success, or handed to isBlock on failure. A
	 * new DBAActionUtil is created for each issue.
	 */
	private void doAction(String tableName, Map.Entry<DBASubTask.SubTaskType, Object> diffEntry)
	{
		DBAActionUtil dbaActionUtil= new DBAActionUtil(dbaParams);
		boolean issueFixed = false;
		
		DBASubTask.SubTaskType subTaskType = diffEntry.getKey();
		String remarks =diffEntry.getValue().toString();
		
		logger.log(Level.INFO, "-------------------------------- [DB_ACTION] --------------------------------");
		logger.log(Level.INFO, " [DB_ACTION]  tableName :: "+ tableName +" :: subTaskTypeID :: " + subTaskType.getSubTaskTypeID() + " :: subTaskType :: " + subTaskType.toString() + " :: remarks :: "+ remarks);
		
		
		// The per-sub-task skip list is compared with the lower-cased table name. Returning here,
		// or at the canDoAction check, bypasses the bookkeeping after the switch, so the issue is
		// neither marked fixed nor blocked.
		if (dbaParams.analyzerConfig.getDBATaskDetails(dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType)).getSubTaskDetails(subTaskType).getActionSkipTables() != null && dbaParams.analyzerConfig.getDBATaskDetails(dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType)).getSubTaskDetails(subTaskType).getActionSkipTables().contains(tableName.toLowerCase()))
		{
			logger.log(Level.WARNING, " [DB_ACTION]  tableName :: "+ tableName +" :: subTaskTypeID :: " + subTaskType.getSubTaskTypeID() + " :: subTaskType :: " + subTaskType.toString() + " is marked for action skipping. Hence returning without performing action");
			return;
		}
		if (!dbaActionUtil.canDoAction(subTaskType, tableName, diffEntry))
		{
			logger.log(Level.WARNING, " [DB_ACTION]  tableName :: "+ tableName +" :: subTaskTypeID :: " + subTaskType.getSubTaskTypeID() + " :: subTaskType :: " + subTaskType.toString() + " :: canDoAction() returned false. Hence returning without performing action");
			return;
		}
		
		switch(subTaskType)
		{
		
			case TABLE_MISSING_IN_TD :
					// A table whose lower-cased name is in tablesMissingInDB is skipped here, and
					// one in tablesMissingInTD is skipped by the next case, so a table in both
					// sets is created on neither side and goes to the failure path below.
					if(!dbaParams.tablesMissingInDB.contains(tableName.toLowerCase())) {
						TableDefinition tableDefinition = dbaParams.removedTableDefinitionFromDD.get(tableName);
						issueFixed = dbaActionUtil.addMissingTableinTD(tableDefinition, tableName, subTaskType);
					}
					break;
				
			case TABLE_MISSING_IN_DB:
					if(!dbaParams.tablesMissingInTD.contains(tableName.toLowerCase())) {
						issueFixed = dbaActionUtil.addMissingTableinDB(tableName, subTaskType);
					}
					break;
					
			case TABLE_STALE_IN_TD :
					// Uses the name from the tableDefinitionFromTD entry, which must exist for
					// this table.
					issueFixed = dbaActionUtil.removeStaleTablesinTD(dbaParams.tableDefinitionFromTD.get(tableName).getTableName(), subTaskType);
					break;
			
			case COLUMN_MISSING_IN_TD :
					Set<String> columnMissingSetTD = new HashSet<String>();
					// Copying into a set drops repeated column names; the boolean after it selects
					// the side, false for the TD case and true for the DB case.
					columnMissingSetTD.addAll((ArrayList<String>) diffEntry.getValue());
					issueFixed = dbaActionUtil.addMissingColumn(tableName,columnMissingSetTD,false, subTaskType);
					break;
				
			case COLUMN_MISSING_IN_DB:
					Set<String> columnMissingSetDB = new HashSet<String>();
					columnMissingSetDB.addAll((ArrayList<String>) diffEntry.getValue());
					issueFixed = dbaActionUtil.addMissingColumn(tableName,columnMissingSetDB,true, subTaskType);
					break;
				
			case COLUMN_MAX_SIZE_MISMATCH_IN_DB :
			case COLUMN_DATA_TYPE_MISMATCH_IN_DB :
					// Only the keys, the column names, are passed on; the mapped values are not
					// used here.
					Map<String, Integer> columnMisMatchMap = (HashMap<String, Integer>) diffEntry.getValue();
					issueFixed = dbaActionUtil.modifyColumnMisMatch(tableName,columnMisMatchMap.keySet(),true, subTaskType);
					break;
			case COLUMN_MAX_SIZE_MISMATCH_IN_TD :
			case COLUMN_DATA_TYPE_MISMATCH_IN_TD :
					Map<String, Integer> columnMisMatchMapTD = (HashMap<String, Integer>) diffEntry.getValue();
					issueFixed = dbaActionUtil.modifyColumnMisMatch(tableName,columnMisMatchMapTD.keySet(),false, subTaskType);
					break;
					
			case COLUMN_NOT_NULL_MISMATCH_IN_DB :
					Map<String, Boolean> columnNotNullMap = (HashMap<String, Boolean>) diffEntry.getValue();
					issueFixed = dbaActionUtil.modifyColumnNotNullMisMatch(tableName,columnNotNullMap.keySet(),true, subTaskType);
					break;
			case COLUMN_NOT_NULL_MISMATCH_IN_TD :
					Map<String, Boolean> columnNotNullMapTD = (HashMap<String, Boolean>) diffEntry.getValue();
					issueFixed = dbaActionUtil.modifyColumnNotNullMisMatch(tableName,columnNotNullMapTD.keySet(),false, subTaskType);
					break;
			
			case COLUMN_EXCESS_IN_TD :
					// Rebuilds the list from its printed form: the first and last characters are
					// cut and the rest is split on ", ". Example: "[COL1, COL2]" gives {"COL1",
					// "COL2"}.
					String[] excessTDCols = remarks.substring(1, remarks.length()-1).split(", ");
					issueFixed = dbaActionUtil.deleteExcessColumns(tableName, excessTDCols, false, subTaskType);
					break;
					
			case PK_MISSING_IN_DB :
					issueFixed = dbaActionUtil.addMissingPKinDB(tableName, subTaskType);
					break;
				
			case PK_MISSING_IN_TD :
					issueFixed = dbaActionUtil.addMissingPKinTD(dbaParams.tableDefinitionFromDD, tableName, subTaskType);
					break;
				
			case PK_EXCESS_IN_TD :
					String[] excessPKTD = remarks.substring(1, remarks.length()-1).split(", ");
					issueFixed = dbaActionUtil.deleteExcessPK(tableName, excessPKTD, false, subTaskType);
					break;
					
			case PK_EXCESS_IN_DB :
					String[] excessPKDB = remarks.substring(1, remarks.length()-1).split(", ");
					issueFixed = dbaActionUtil.deleteExcessPK(tableName, excessPKDB, true, subTaskType);
					break;
					
			case PK_MISMATCH_IN_TD :
					// Parses the printed value by its '=' separators. Example: a value printing as
					// "{PK1={primary-key-name=PK2}}" splits into "{PK1", "{primary-key-name" and
					// "PK2}}", which gives the action "primary-key-name", the new name "PK2" (last
					// two characters cut) and the key name "PK1" (first character cut). An action
					// matching neither option leaves issueFixed false.
					String[] remark = remarks.split("=");
					String action = remark[1].substring(1);
					if(action.equalsIgnoreCase("primary-key-name"))
					{
						String keyName = remark[2];
						keyName = keyName.substring(0, keyName.length() - 2);
						issueFixed = dbaActionUtil.renamePKMisMatchinTD(dbaParams.tableDefinitionFromDD, tableName,keyName, subTaskType);
					}
					else if(action.equalsIgnoreCase("primary-key-columns"))
					{
						String pkName = remark[0].substring(1);
						issueFixed = dbaActionUtil.alterPKColumnMisMatchinDBTD(tableName, pkName, false, subTaskType);
					}
					break;
					
			case PK_MISMATCH_IN_DB :
					// Same parsing as the TD case, but the rename or column change is applied to
					// the database side.
					String[] remarkDB = remarks.split("=");
					String actionDB = remarkDB[1].substring(1);
					if(actionDB.equalsIgnoreCase("primary-key-name"))
					{
						String keyNameDB = remarkDB[2];
						keyNameDB = keyNameDB.substring(0, keyNameDB.length() - 2);
						issueFixed = dbaActionUtil.renamePKMisMatchinDB(tableName,keyNameDB, subTaskType);
					}
					else if(actionDB.equalsIgnoreCase("primary-key-columns"))
					{
						String pkName = remarkDB[0].substring(1);
						issueFixed = dbaActionUtil.alterPKColumnMisMatchinDBTD(tableName, pkName, true, subTaskType);
					}
					break;
					
			case FK_MISSING_IN_DB :
					// Same bracket-stripping split as for excess columns, e.g. "[FK1, FK2]" gives
					// {"FK1", "FK2"}.
					String[] fKeys = remarks.substring(1, remarks.length()-1).split(", ");
					issueFixed = dbaActionUtil.addMissingFKinDBTD(tableName, fKeys, true, subTaskType);
					break;
					
			case FK_MISSING_IN_TD:
					String[] fKeysTD = remarks.substring(1, remarks.length()-1).split(", ");
					issueFixed = dbaActionUtil.addMissingFKinDBTD(tableName, fKeysTD, false, subTaskType);
					break;
					
			case FK_EXCESS_IN_TD :
					String[] excessFkeys = remarks.substring(1, remarks.length()-1).split(", ");
					issueFixed = dbaActionUtil.removeExcessFKUKinTD(tableName, excessFkeys, true, subTaskType);
					break;
					
			case FK_EXCESS_IN_DB :
					String[] excessFkeysDB = remarks.substring(1, remarks.length()-1).split(", ");
					issueFixed = dbaActionUtil.removeExcessFKUKinDB(tableName, excessFkeysDB, true, subTaskType);
					break;
					
			case FK_MISMATCH_IN_DB :
				issueFixed = dbaActionUtil.alterFKColumnMisMatchinDBTD(tableName, true, subTaskType);
				break;
				
			case FK_MISMATCH_IN_TD :
				issueFixed = dbaActionUtil.alterFKColumnMisMatchinDBTD(tableName, false, subTaskType);
				break;
				
			case UK_EXCESS_IN_TD :
				// Handles two value shapes: Properties carrying named unique keys under
				// "excessUK", or a plain list of columns checked against tableDefinitionFromTD and
				// tableDefinitionFromDD.
				if(diffEntry.getValue() instanceof Properties) {
					Properties excessNamedUKProps = (Properties) diffEntry.getValue();
					List<String> excessNamedUkinTD = (ArrayList<String>) excessNamedUKProps.get("excessUK");
					logger.log(Level.INFO, "-- [DB_ACTION]  UK Excess in TD :: excessNamedUkinTD "+excessNamedUkinTD);
					issueFixed = dbaActionUtil.handleExcessNamedUKinTD(tableName, excessNamedUkinTD,subTaskType);
					
				} else {
					List<String> excessUKColsInTD = (ArrayList<String>) diffEntry.getValue();
					logger.log(Level.INFO, "-- [DB_ACTION]  UK Excess in TD :: excessUKColsInTD "+excessUKColsInTD);
					issueFixed = dbaActionUtil.handleExcessUK(dbaParams.tableDefinitionFromTD, dbaParams.tableDefinitionFromDD, tableName, excessUKColsInTD, true, subTaskType);
				}
				break;
				
			case UK_EXCESS_IN_DB:
				// Mirror of the TD case, using tableDefinitionFromDB and passing false.
				if(diffEntry.getValue() instanceof Properties) {
					Properties excessNamedUKProps = (Properties) diffEntry.getValue();
					List<String> excessNamedUkinDB = (ArrayList<String>) excessNamedUKProps.get("excessUK");
					logger.log(Level.INFO, "-- [DB_ACTION]  UK Excess in DB :: excessNamedUkinDB "+excessNamedUkinDB);
					issueFixed = dbaActionUtil.handleExcessNamedUKinDB(tableName, excessNamedUkinDB, subTaskType);
					
				} else {
					List<String> excessUKColsInDB = (ArrayList<String>) diffEntry.getValue();
					logger.log(Level.INFO, "-- [DB_ACTION]  UK Excess in DB :: excessUKColsInDB "+excessUKColsInDB);
					issueFixed = dbaActionUtil.handleExcessUK(dbaParams.tableDefinitionFromDB, dbaParams.tableDefinitionFromDD, tableName, excessUKColsInDB, false, subTaskType);
				}
				break;
				
			case UK_MISSING:
					// Each entry describes one unique-key column with two presence flags; casting
					// a flag to boolean throws if it is absent. Each iteration overwrites
					// issueFixed, so the recorded outcome is that of the last entry processed, and
					// an empty list leaves it false.
					List<Properties> diffProps = (ArrayList<Properties>) diffEntry.getValue();
					logger.log(Level.INFO, " [DB_ACTION]  diffProps :" + diffProps);
					if(!diffProps.isEmpty())
					{
						for (Properties diffProp : diffProps)
						{
							String ukColumn = diffProp.getProperty("col-name");
							boolean existsInTD = (boolean) diffProp.get("exists-in-td");
							boolean existsInDB = (boolean) diffProp.get("exists-in-db");

							logger.log(Level.INFO, " [DB_ACTION]  :: ukColumn :"+ukColumn+"  :: existsInTD :: "+existsInTD+" existsInDB :: "+existsInDB);
							
							// Present only on the TD side: the definition found there under
							// "uk-name-td" is applied to the database.
							if ( existsInTD && !existsInDB)
							{
								UniqueKeyDefinition uniqueKeyDefinition = dbaParams.tableDefinitionFromTD.get(tableName).getUniqueKeyDefinitionByName(diffProp.getProperty("uk-name-td"));
								logger.log(Level.INFO, " [DB_ACTION]  existsInTD && !existsInDB :: ukName :: "+diffProp.getProperty("uk-name-td")+" :: uniqueKeyDefinition :: "+uniqueKeyDefinition);
								issueFixed = dbaActionUtil.alterDropAddUKConstraintInDB(uniqueKeyDefinition, tableName, subTaskType);
								
							}
							else if (existsInDB && !existsInTD)
							{
								// Present only on the DB side: the definition found there under
								// "uk-name-db" is carried over to the TD side.
								UniqueKeyDefinition uniqueKeyDefinition = dbaParams.tableDefinitionFromDB.get(tableName).getUniqueKeyDefinitionByName(diffProp.getProperty("uk-name-db"));
								logger.log(Level.INFO, " [DB_ACTION]  existsInDB && !existsInTD :: ukName :: "+diffProp.getProperty("uk-name-db")+" :: uniqueKeyDefinition :: "+uniqueKeyDefinition);
								// For PostgreSQL, rebuild the UK definition with upper-cased column names
								if(dbaParams.isPgSQLDB)
								{
									// Keeps the same key name with the column names upper-cased;
									// the fetched definition itself is left unchanged.
									UniqueKeyDefinition newUKDef = new UniqueKeyDefinition();
									newUKDef.setName(uniqueKeyDefinition.getName());

									for (String ukCol : uniqueKeyDefinition.getColumns())
									{
										newUKDef.addColumn(ukCol.toUpperCase());
									}

									logger.log(Level.INFO, " [DB_ACTION]  existsInDB && !existsInTD :: ukName :: "+uniqueKeyDefinition.getName()+" :: newUKDef :: "+newUKDef);

									logger.log(Level.INFO, " [DB_ACTION]  existsInDB && !existsInTD :: ukName :: "+newUKDef.getName()+" :: newUKDef :: "+newUKDef);
									issueFixed = dbaActionUtil.alterDropAddUKConstraintInTD(newUKDef,tableName, subTaskType);
								}
								else
								{
									issueFixed = dbaActionUtil.alterDropAddUKConstraintInTD(uniqueKeyDefinition,tableName, subTaskType);
								}
							}
							else
							{
								// Reached when both flags are false or both are true: the
								// definition comes from tableDefinitionFromDD under "uk-name" and
								// is renamed to a generated name before it is added.
								UniqueKeyDefinition uniqueKeyDefinition = dbaParams.tableDefinitionFromDD.get(tableName).getUniqueKeyDefinitionByName(diffProp.getProperty("uk-name"));
								logger.log(Level.INFO, " [DB_ACTION]  !existsInTD && !existsInDB :: ukName :: "+diffProp.getProperty("uk-name")+" :: uniqueKeyDefinition :: "+uniqueKeyDefinition);
								// Adding UKs' Auto generated names
								String autoGenerateUKName = dbaActionUtil.autoGenerateUKName(tableName);
								// A null generated name skips this entry without changing
								// issueFixed.
								if(autoGenerateUKName != null)
								{
									uniqueKeyDefinition.setName(autoGenerateUKName);

									// Outside PostgreSQL, a single-column key on a column that
									// tableDefinitionFromDD marks nullable is registered under its
									// new name through setNullableUniqueKeys.
									if(!dbaParams.isPgSQLDB && uniqueKeyDefinition.getColumns().size() == 1)
									{
										ColumnDefinition colDefn = dbaParams.tableDefinitionFromDD.get(tableName).getColumnDefinitionByName(uniqueKeyDefinition.getColumns().get(0));
										logger.log(Level.INFO, " [DB_ACTION]  !existsInTD && !existsInDB :: colDefn :: "+colDefn);
										if(colDefn != null && colDefn.isNullable())
										{
											DBAUtil.setNullableUniqueKeys(autoGenerateUKName,dbaParams);
										}
									}
									logger.log(Level.INFO, " [DB_ACTION]  ukColumn :"+ukColumn+"  :: Setting Auto generated UK name :: " + uniqueKeyDefinition.getName());
									logger.log(Level.INFO, " [DB_ACTION]  !existsInTD && !existsInDB :: ukName :: "+autoGenerateUKName+" :: uniqueKeyDefinition :: "+uniqueKeyDefinition);
									issueFixed = dbaActionUtil.addMissingUK(dbaParams.tableDefinitionFromDD.get(tableName), uniqueKeyDefinition, tableName, subTaskType);
								}
							}
						}
					}
					break;
				
			case UK_MISMATCH_IN_TD:
					List<String> ukListTD = (ArrayList<String>) diffEntry.getValue();
					for (String ukName : ukListTD)
					{
						// Keys already altered count as fixed and are skipped; as with UK_MISSING,
						// issueFixed ends with the result for the last key in the list.
						if(DBAUtil.isUkAlteredAlready(ukName, true, dbaParams))
						{
							issueFixed = true;
							logger.log(Level.INFO, " [DB_ACTION] UNIQUE_KEY_COLUMN_MISMATCH_IN_TD : UK Name :: "+ukName+"  :: Ignoring this action as it has been already altered.");
							continue;
						}
						// The target definition always comes from tableDefinitionFromDD, which
						// must hold both this table and this key.
						UniqueKeyDefinition mismatchUKDefn = dbaParams.tableDefinitionFromDD.get(tableName).getUniqueKeyDefinitionByName(ukName);
						issueFixed = dbaActionUtil.alterDropAddUKConstraintInTD(mismatchUKDefn, tableName , subTaskType);
					}
					break;
			
			case UK_MISMATCH_IN_DB:
					List<String> ukList = (ArrayList<String>) diffEntry.getValue();
					for (String ukName : ukList)
					{
						if(DBAUtil.isUkAlteredAlready(ukName, false, dbaParams))
						{
							issueFixed = true;
							logger.log(Level.INFO, " [DB_ACTION] UNIQUE_KEY_COLUMN_MISMATCH_IN_DB : UK Name :: "+ukName+"  :: Ignoring this action as it has been already altered.");
							continue;
						}

						// Same as the TD case, but the data-dictionary definition is applied to
						// the database side.
						UniqueKeyDefinition mismatchUKDefn = dbaParams.tableDefinitionFromDD.get(tableName).getUniqueKeyDefinitionByName(ukName);
						issueFixed = dbaActionUtil.alterDropAddUKConstraintInDB(mismatchUKDefn, tableName , subTaskType);
					}
					break;
				
			case COLUMN_NULL_ROWS_IN_DB:
					Map<String, String> nullRowsMap = (HashMap<String, String>) diffEntry.getValue();
					issueFixed = dbaActionUtil.updateNullRows(tableName,nullRowsMap , subTaskType);
					break;
				
			case INDEX_MISSING_IN_TD:
					List<String> indexMissingInTDList = (List<String>)diffEntry.getValue();
					// false targets the TD side and true the DB side, as in the index cases that
					// follow.
					issueFixed = dbaActionUtil.addMissingIndex(tableName,indexMissingInTDList, false , subTaskType);
					break;
					
			case INDEX_MISSING_IN_DB:
					List<String> indexMissingInDBList = (List<String>)diffEntry.getValue();
					issueFixed = dbaActionUtil.addMissingIndex(tableName,indexMissingInDBList, true , subTaskType);
					break;
					
			case INDEX_MISMATCH_IN_TD:
				Map<String, List<String>> indexMisMatchInTDMap = (HashMap<String, List<String>>)diffEntry.getValue();
				issueFixed = dbaActionUtil.alterIndexMisMatch(tableName, indexMisMatchInTDMap, false, subTaskType);
				break;
				
			case INDEX_MISMATCH_IN_DB:
				Map<String, List<String>> indexMisMatchInDBMap = (HashMap<String, List<String>>)diffEntry.getValue();
				issueFixed = dbaActionUtil.alterIndexMisMatch(tableName, indexMisMatchInDBMap, true, subTaskType);
				break;
			
			case INDEX_EXCESS_IN_TD:
				List<String> indexExcessInTDList = (List<String>)diffEntry.getValue();
				issueFixed = dbaActionUtil.deleteExcessIndex(tableName,indexExcessInTDList, false , subTaskType);
				break;
					
			case INDEX_EXCESS_IN_DB:
				List<String> indexExcessInDBList = (List<String>)diffEntry.getValue();
				issueFixed = dbaActionUtil.deleteExcessIndex(tableName,indexExcessInDBList, true , subTaskType);
				break;

			case FIND_DUPLICATE_ROWS:
				Map<String, Map<String,String>> duplicateRowMap = (HashMap<String, Map<String,String>>)diffEntry.getValue();
				// Row cleanup, which dbaActionOrder places ahead of the primary-key entries.
				issueFixed = dbaActionUtil.deleteDuplicateRows(tableName,duplicateRowMap, subTaskType);
				break;
			
			case FIND_ORPHANED_ROWS:
				Map<String, Object> orphanRowMap = (HashMap<String, Object>)diffEntry.getValue();
				issueFixed = dbaActionUtil.deleteOrphanedRows(tableName,orphanRowMap, subTaskType);
				break;

			default:
				// Types with no case here end on the failure path below unless they are already
				// recorded as fixed.
				logger.log(Level.INFO, " [DB_ACTION] Action is not specified for issue :" + subTaskType.toString() + "  :: tableName :: " + tableName);
				issueFixed = false;
				break;
		}

		// When the flag on dbaParams is set, the result is reported as skipped; it is reset here
		// so the next issue does not inherit it.
		if (dbaParams.isActionSkipped)
		{
			logger.log(Level.INFO, " [DB_ACTION] Action specified :: Issue :: [" + subTaskType.toString() + "] but action skipped for :: [" + tableName+ "]");
			dbaParams.isActionSkipped = false;
		}
		else if (issueFixed)
		{
			logger.log(Level.INFO, " [DB_ACTION] Issue fixed successfully for :: [" + tableName + "] :: Issue :: [" + subTaskType.toString() + "]");
			// Reached only when the switch produced true and the skip flag was not set.
			dbaActionUtil.setIssueFixed(tableName, subTaskType);
		}
		else
		{
			boolean isHandledPreviously = false;
			// A failed result is excused only for types that isScanWithActionIssue accepts, and
			// only when fixedIssuesMap already lists this type for this table.
			if (DBASubTask.SubTaskType.isScanWithActionIssue(subTaskType) && dbaParams.fixedIssuesMap != null && dbaParams.fixedIssuesMap.containsKey(tableName)){
				List<DBASubTask.SubTaskType> fixedSubTasksList = dbaParams.fixedIssuesMap.get(tableName);
				if(fixedSubTasksList.contains(subTaskType)){
					isHandledPreviously = true;
				}
			}
			if (!isHandledPreviously)
			{
				logger.log(Level.SEVERE, " [DB_ACTION] ISSUE FIX FAILED (OR) ACTION NOT MENTIONED FOR :: [" + tableName + "] :: ISSUE :: [" + subTaskType.toString() + "]");
				// Every other failure, including types with no case in the switch, is handed to
				// isBlock.
				dbaActionUtil.isBlock(tableName, subTaskType, "");
			}
			else{
				isHandledPreviously = false;
				logger.log(Level.SEVERE, " [DB_ACTION] Issue addressed during scan and action for  :: {0} :: ISSUE :: {1}", new Object[]{tableName, subTaskType.toString()});
			}
		}
	}

	
}
