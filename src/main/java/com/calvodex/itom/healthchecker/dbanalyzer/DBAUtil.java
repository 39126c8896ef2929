/*
 * Static helpers for a database analyzer run: they decide whether the server is already up by
 * probing its web port, start and stop the persistence layer in-process, load schema table lists,
 * dictionary definitions and database parameters, and query a JDBC connection. Most lookups cache
 * their result on the DBAParams object passed in, so the same instance must be passed through a
 * run, and getDBParamsProps must run before getConnection. startDB and stopDB share state through
 * the isDBInitializedInDBA system property. At the end, logs are moved into a per-analyzer folder
 * and copied under conf, old folders are trimmed, and anomaly reports are written to the cleanup
 * directory. That directory is then zipped with a random password, which is stored in the database
 * before the other files are deleted.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import static com.adventnet.nms.util.FileConstants.DATABASE_SCHEMA_CONF;
import static com.adventnet.nms.util.FileConstants.DBPARAMS_CONF;
import static com.adventnet.nms.util.FileConstants.PORT_PROPERTIES;
import static com.calvodex.itom.healthchecker.dbanalyzer.DBAConstants.SERVER_HOME;
import static java.util.logging.Level.CONFIG;
import static java.util.logging.Level.INFO;
import static java.util.logging.Level.SEVERE;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.calvodex.itom.healthchecker.dbanalyzer.DBAConstants.DBAType;
import com.zoho.toolkit.commons.archive.BaseDirInclusion;
import com.zoho.toolkit.commons.archive.SevenZip;
import com.zoho.toolkit.commons.archive.SevenZipArchiver;
import com.zoho.toolkit.commons.archive.SevenZipCompress;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import jdbc.BackupDBUtil;

import org.apache.commons.io.FileUtils;

/**
 * Every member is static; per-run state lives on the DBAParams argument, apart from the dictionary
 * cache below and the system properties that startDB, stopDB and the cleanup steps read.
 */
public class DBAUtil {
	
	private static Logger logger = Logger.getLogger(DBAConstants.LOGGER_NAME);
	
	/**
	 * Cache of parsed data dictionaries keyed by module name, shared by all callers in the JVM;
	 * getDataDictionaryForTable consults it before parsing files.
	 */
	private static Map<String, DataDictionary> moduleVsDDMap = new HashMap<>();
	
	/**
	 * Method to check if the server is running
	 */
	protected static boolean isServerRunning() {
		// An unknown state is reported as running: a missing port file, a missing WEBSERVER_PORT
		// entry or a failure reading the file all return true, so the caller does not proceed.
		// Only a failed connection to localhost on that port yields false.
		logger.log(Level.CONFIG, "Going to check server running status");
		String portNumber = null;
		boolean isServerRunning = true;
		try {
			Properties portProps = new Properties();
			File portFile = new File(PORT_PROPERTIES);
			if(!portFile.exists()) {
				logger.log(SEVERE, "{0} file does not exists. Returning.", portFile.getAbsolutePath());
				return isServerRunning;
			}
			try (FileInputStream portStream = new FileInputStream(portFile)) {
				portProps.load(portStream);
			}
			portNumber = portProps.getProperty("WEBSERVER_PORT");
			if (portNumber == null) {
				logger.log(SEVERE,"Returning isServerRunning check since the port is null");
				return isServerRunning;
			}
		} catch (Exception e) {
			logger.log(SEVERE,"Exception occurred while trying to get port number ",e);
			return isServerRunning;
		}
		logger.log(Level.INFO,"Going to check if service is running in portNumber :: {0}",portNumber);
		// A successful connect means something listens on the port. A port value that is not a
		// number throws inside the resource initializer, which the catch below handles, so that
		// case also ends as not running.
		try (Socket socket = new Socket("localhost", new Integer(portNumber))) {
			logger.log(SEVERE,"Service is running");
		} catch (Exception e) {
			logger.log(Level.INFO,"Service is not running. Proceeding with DBAnalyzer");
			isServerRunning = false;
		}		
		return isServerRunning;
	}
	

	/**
	 * Method to start the database
	 */
	protected static boolean startDB() {
		// Returns at once when the isDBInitializedInDBA property already holds true, so repeated
		// calls start persistence only once per run.
		boolean isDBInitialized = isDBInitialized();
		logger.log(INFO,"isDBInitialized :: {0}",isDBInitialized);
		if(isDBInitialized) {
			logger.log(INFO,"Returning without starting DB as the it is started already");
			return true;
		}
		try {
			logger.log(Level.CONFIG, "Going to start DB server");
			// This property lives as long as the started database: both the failure path below and
			// stopDB clear it.
			System.setProperty("skipOpmPreProcessor", "true");
			String confPath = SERVER_HOME+File.separator+"conf";
			PersistenceInitializer.initialize(confPath);
			// The flag is set as soon as persistence is initialized, so a module that fails to
			// load below ends in the catch block's stopDB, which then stops it again.
			System.setProperty("isDBInitializedInDBA", "true");
			
			// Reads every Module row sorted on MODULEORDER and loads each module by its
			// MODULENAME, so modules load in that sequence.
			SelectQueryImpl sq = new SelectQueryImpl(new Table("Module"));			
			sq.addSelectColumn(new Column("Module", "*"));
			sq.addSortColumn(new SortColumn(Column.getColumn("Module", "MODULEORDER"),true));			
			DataObject dataObj = DataAccess.get(sq);
			Iterator iterator = dataObj.getRows("Module");
			Row row = null;
	        while (iterator.hasNext()) {
	        	row = (Row)iterator.next();
	    		PersistenceInitializer.loadModule(row.get("MODULENAME").toString());
	    	}
			logger.log(INFO,"Started DB and initialized Mickey successfully");
		}
		catch(Exception e) {
			// stopDB acts only when the flag is set, so a failure inside
			// PersistenceInitializer.initialize, before the flag is set, never reaches
			// PersistenceInitializer.stopDB.
			logger.log(SEVERE,"Exception occurred while trying to start DB ",e);
			System.clearProperty("skipOpmPreProcessor");
			stopDB();
			return false;
		}
		return true;
	}
	
	/**
	 * Method to check if DB is Initialized
	 */
	private static boolean isDBInitialized()
    {
        // Boolean.getBoolean is true only when the system property exists and equals "true"
        // ignoring case; any other value or absence reads as false.
        return Boolean.getBoolean("isDBInitializedInDBA");
    }
	
	/**
	 * Method to stop DB
	 */
	protected static void stopDB() {
		// Does nothing unless startDB set the flag. The properties are cleared only after a
		// successful stop, so if stopping throws, the flag stays true and a later call tries
		// again.
		boolean isDBInitialized = isDBInitialized();
		logger.log(INFO,"isDBInitialized :: {0}",isDBInitialized);
		if(isDBInitialized) {
			try {
				logger.log(Level.CONFIG, "Going to stop the DB Server");
				PersistenceInitializer.stopDB();
				System.clearProperty("skipOpmPreProcessor");
				System.clearProperty("isDBInitializedInDBA");
				logger.log(INFO,"Stopped DB successfully");
			}
			catch(Exception e) {
				logger.log(SEVERE,"Exception occurred while trying to stop DB ",e);
			}
		}
	}
	
	/**
	 * Method to check if the table is OPM table
	 */
	protected static boolean isOpmDBSchemaTable(String tableName, DBAParams dbaParams) {
		// The schema table list is read once and kept on dbaParams; if reading throws, the field
		// stays null and the next call retries. The lookup lowercases the table name, so a
		// mixed-case entry in the list never matches, and a null or empty list gives false.
		if(dbaParams.opmDbSchemaTables == null) {
			try {
				dbaParams.opmDbSchemaTables = dbaParams.dbSchemaReader.getSchemaTables(DATABASE_SCHEMA_CONF);
				logger.log(INFO,"opmDbSchemaTables :: {0}",dbaParams.opmDbSchemaTables);
				
			} catch (Exception e) {
				logger.log(SEVERE,"Exception occurred while trying to fetch opmDbSchemaTables ",e);
			}
		}
		return dbaParams.opmDbSchemaTables != null && !dbaParams.opmDbSchemaTables.isEmpty() && dbaParams.opmDbSchemaTables.contains(tableName.toLowerCase());
	}

	/**
	 * Method to check if the table is FWA table
	 */
	protected static boolean isFWADBSchemaTable(String tableName, DBAParams dbaParams) {
		if(dbaParams.fwaDbSchemaTables == null) {
			try {
				// The schema file sits in a subfolder under conf whose last folder is postgres
				// when isPgSQLDB is true and mssql otherwise.
				String fwaDBSchemaConfPath =SERVER_HOME+File.separator+"conf"+
						File.separator+"FirewallAnalyzer"+File.separator+(dbaParams.isPgSQLDB?"postgres":"mssql")+File.separator+"DatabaseSchema.conf";
				logger.log(INFO,"isPgSQLDB :: {0}, fwaDBSchemaConfPath :: {1}",new Object[]{dbaParams.isPgSQLDB,fwaDBSchemaConfPath});
				dbaParams.fwaDbSchemaTables = dbaParams.dbSchemaReader.getSchemaTables(fwaDBSchemaConfPath);
				logger.log(INFO,"fwaDbSchemaTables :: {0}",dbaParams.fwaDbSchemaTables);
				logger.log(INFO,"isFWADistributed :: {0}, getProductContext :: {1}",new Object[]{FrameworkUtil.isFWADistributed, FrameworkUtil.getProductContext()});
				// Only when FrameworkUtil.isFWADistributed is true and the product context equals
				// 1 are tables from the sibling DatabaseSchema_as.conf appended to the same cached
				// list. The cache is already filled before this step, so a failure here keeps the
				// first file's tables, and they are not reloaded.
				if(FrameworkUtil.isFWADistributed && FrameworkUtil.getProductContext()==1) {
					String fwaDBSchemaAsConfPath =SERVER_HOME+File.separator+"conf"+
							File.separator+"FirewallAnalyzer"+File.separator+(dbaParams.isPgSQLDB?"postgres":"mssql")+File.separator+"DatabaseSchema_as.conf";
					List<String> fwaDBSchemaAsConfTables = dbaParams.dbSchemaReader.getSchemaTables(fwaDBSchemaAsConfPath);
					logger.log(INFO,"fwaDBSchemaAsConfTables :: {0}",fwaDBSchemaAsConfTables);
					if(fwaDBSchemaAsConfTables != null) {
						dbaParams.fwaDbSchemaTables.addAll(fwaDBSchemaAsConfTables);
					}
					logger.log(INFO,"After add fwaDBSchemaAsConfTables :: final list of fwaDbSchemaTables :: {0}",dbaParams.fwaDbSchemaTables);
				}
			} catch (Exception e) {
				logger.log(SEVERE,"Exception occurred while trying to fetch fwaDbSchemaTables ",e);
			}
		}
		return dbaParams.fwaDbSchemaTables != null && !dbaParams.fwaDbSchemaTables.isEmpty() && dbaParams.fwaDbSchemaTables.contains(tableName.toLowerCase());
	}
	
	/**
	 * Method to load the nullable unique keys
	 */
	protected static void setNullableUniqueKeys(DBAParams dbaParams) {
		// Collects a unique key name only when the key has exactly one column and that column is
		// nullable. For a key on (A) with A nullable, addUk becomes true and the lowercased name
		// is added; for a key on (A, B), the size check fails on the first column and the loop
		// breaks with false. Names accumulate in dbaParams.nullableUniqueKeys, so repeated calls
		// add to what it already holds.
		List<UniqueKeyDefinition> uniqueKeys;
		Iterator<UniqueKeyDefinition> ukDefsIterator;
		UniqueKeyDefinition ukDef;
		ColumnDefinition cd;
		for(String table : dbaParams.tableDefinitionFromDD.keySet() ){
			uniqueKeys = dbaParams.tableDefinitionFromDD.get(table).getUniqueKeys();
			if (uniqueKeys!=null) {
				ukDefsIterator = uniqueKeys.iterator();
				Iterator<String> iterator;
				while(ukDefsIterator.hasNext()){
					ukDef = ukDefsIterator.next();
					iterator = ukDef.getColumns().iterator();
					boolean addUk = false;
					while(iterator.hasNext()) {
						String columnName = iterator.next();
						cd = dbaParams.tableDefinitionFromDD.get(table).getColumnDefinitionByName(columnName);
						if(cd.isNullable() && ukDef.getColumns().size()==1) {
							addUk = true;
						}
						else {
							addUk = false;
							break;
						}
					} 
					if(addUk) {
						dbaParams.nullableUniqueKeys.add(ukDef.getName().toLowerCase());
					}
				}
			}
		}
		logger.log(INFO,"Unique Keys with nullable columns :: {0}",dbaParams.nullableUniqueKeys);
	}
	
	/**
	 * Method to load the nullable unique keys
	 */
	protected static void setNullableUniqueKeys(String constraintName, DBAParams dbaParams) {
		// Single-name variant: adds the caller's constraint name lowercased, with no nullability
		// check.
		logger.log(INFO,"setNullableUniqueKeys(constraintName) adding newly generated UK name ["+constraintName+"] to nullableUniqueKeys");
		dbaParams.nullableUniqueKeys.add(constraintName.toLowerCase());
		logger.log(INFO,"setNullableUniqueKeys(constraintName) :: nullableUniqueKeys :: "+dbaParams.nullableUniqueKeys);				
	}
	
	/**
	 * Method to load the provided properties file
	 */
	protected static Properties loadProperties(String fileName) throws Exception {
		// Returns null rather than throwing when the file does not exist, so callers must check
		// for null; a read failure is rethrown with the file name in the message.
		Properties loadedProps = new Properties();
		File propsFile = new File(fileName);
		if(!propsFile.exists()) {
			return null;
		}
		try(FileInputStream fis = new FileInputStream(propsFile)){
			loadedProps.load(fis);
		}
		catch(Exception ex) {
			throw new Exception("Exception occurred while fetching details from "+fileName+" ", ex);
		}
		return loadedProps;
	}
	
	/**
	 * Method to check if the item is in the list, ignoring case
	 */
	protected static boolean existsInList(List<String> items, String searchItem) {
		// Case-insensitive linear scan; an empty list returns false.
		for(String item : items) {
			if(item.equalsIgnoreCase(searchItem)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Method to check if the uk is already alterred already in TD / DB
	 */
	protected static boolean isUkAlteredAlready(String ukName, boolean isTD, DBAParams dbaParams) {
		// Both lookups ignore case through existsInList, so "UK_A" matches a stored "uk_a".
		boolean alteredAlready = false;
		if(isTD) 
		{
			alteredAlready = existsInList(dbaParams.alteredUkConstraintInTD, ukName);	
			logger.log(INFO,"[TD] :: ukName :: "+ukName+" alteredAlready :: "+alteredAlready);
		}
		else
		{
			alteredAlready = existsInList(dbaParams.alteredUkConstraintInDB, ukName);
			logger.log(INFO,"[DB] :: ukName :: "+ukName+" alteredAlready :: "+alteredAlready);
		}
		return alteredAlready;
	}
	
	/**
	 * Method to set the alterredUkConstraints in TD / DB
	 */
	protected static void setAlteredUkConstraint(String ukName, boolean isTD, DBAParams dbaParams) {
		// Duplicates are filtered with List.contains, which is case-sensitive, so "UK_A" and
		// "uk_a" can both be stored, while isUkAlteredAlready treats them alike.
		if(isTD){
			if(!dbaParams.alteredUkConstraintInTD.contains(ukName)) {
				dbaParams.alteredUkConstraintInTD.add(ukName);
			}
			logger.log(INFO,"alteredUkConstraintInTD :: "+dbaParams.alteredUkConstraintInTD);
		}
		else 
		{
			if(!dbaParams.alteredUkConstraintInDB.contains(ukName)) {
				dbaParams.alteredUkConstraintInDB.add(ukName);
			}
			logger.log(INFO,"alteredUkConstraintInDB :: "+dbaParams.alteredUkConstraintInDB);
		}
	}
	
	/**
	 * Method to check if the uk is a named unique key of the table
	 */
	protected static boolean isNamedUK(String tableName, String ukName, boolean isTD, DBAParams dbaParams) {
		// The table name must match a tableVsNamedUniqueKeys key exactly. On the TD side the key
		// name must also match exactly; on the DB side key names are compared ignoring case.
		Map<String, List<String>> namedUniqueKeysVsCols;
		Set<String> keySet;
		if(dbaParams.tableVsNamedUniqueKeys.containsKey(tableName)) {
			namedUniqueKeysVsCols = dbaParams.tableVsNamedUniqueKeys.get(tableName);
			keySet = namedUniqueKeysVsCols.keySet();
			if(isTD) 
			{ 
				
				if(keySet.contains(ukName))
				{ 
					logger.log(INFO,"isTD ["+isTD+"], ukName :: "+ukName+" isNamedUK : true");
					return true; 
				}
			}
			else
			{
				for(String uk : keySet)
				{
					if(uk.equalsIgnoreCase(ukName))
					{ 
						logger.log(INFO,"isTD ["+isTD+"], ukName :: "+ukName+" isNamedUK : true");
						return true; 
					}
				}
			}
		}
		logger.log(INFO,"isTD ["+isTD+"], ukName :: "+ukName+" isNamedUK : false");
		return false;
	}
	
	/**
	 * Method showProgress
	 */
	public static void showDBAnalyzerProgress(DBAType dbaType, String currentStatus, int percent){
		// Only the PPM analyzer type reports progress; other types return without output. A null
		// status falls back to a default text, and the "mode" system property picks the install UI
		// progress call over the plain one.
		if(dbaType == DBAType.PPM){
			String processMsg = "Validating database health. This may take some time.";
			currentStatus = currentStatus != null ? currentStatus : "Analyzing database health"; 
			if(Boolean.getBoolean("mode")) {
				UpdateManagerUtil.updateInstallUIProgress(percent, currentStatus, processMsg);
			}
			else {
				UpdateManagerUtil.updateProgress(percent, currentStatus, processMsg);
			}
		}
	}
	
	/**
	 * Method to removeOldLogs
	 */
	protected static void removeOldLogs(DBAParams dbaParams){
		logger.log(INFO,"Going to remove old logs under logs/{0} & conf/{1}",new Object[]{DBAConstants.LOG_FOLDER_NAME,DBAConstants.LOG_FOLDER_NAME});
		// Two roots are trimmed: the log folder itself and its copy under conf, which
		// moveAndCopyLogs fills.
		String[] srcPath = { DBAConstants.LOG_FOLDER_PATH, DBAConstants.SERVER_HOME+File.separator+"conf"+File.separator+DBAConstants.LOG_FOLDER_NAME}; 
		for(int i=0; i< srcPath.length; i++) {
			File srcDir = new File(srcPath[i]);
			if(srcDir.isDirectory()) {
				File[] fileList = srcDir.listFiles(new FileFilter() {
					@Override
					public boolean accept(File file) {
						return file.isDirectory();
					}
				});
				// Subdirectories are sorted by File's natural path-name order, reversed, so the
				// names that sort last come first and are the ones kept.
				Arrays.sort(fileList,Collections.reverseOrder());
				// The loop deletes from index getLogFolderCount()-1 to the end, keeping the first
				// getLogFolderCount()-1 folders. With a count of 3 and five folders, indexes 2, 3
				// and 4 are deleted and two remain. A failed delete is logged and the loop moves
				// on.
				int length = dbaParams.analyzerConfig.getLogFolderCount()-1;
				logger.log(INFO,"length of folder to be maintained :: {0}, srcDir :: {1}, current length :: {2}",new Object[]{length,srcDir.getAbsolutePath(),fileList.length});
				for(;length < fileList.length;length++) {
					try{
						File folToDelete = fileList[length];
						FileUtils.deleteDirectory(folToDelete);
						logger.log(INFO,"folToDelete :: {0}",folToDelete.getAbsolutePath());
					}
					catch(IOException e){
						logger.log(SEVERE,"Exception occurred while deleting the folder ", e);
					}
				}
			}
		}
	}
	
	/**
	 * Method moveAndCopyLogs
	 */
	protected static void moveAndCopyLogs(String analyzerName){
		
		// Does nothing when the log folder is missing. Only regular files directly inside it move
		// into the analyzerName subfolder, replacing same-named files; existing subfolders,
		// including earlier analyzer folders, stay where they are.
		File srcDir = new File(DBAConstants.LOG_FOLDER_PATH);
		if(srcDir.isDirectory()) {
			File destDir = new File(DBAConstants.LOG_FOLDER_PATH+File.separator+analyzerName);
			if(!destDir.exists()) {
				destDir.mkdirs();
			}
			logger.log(INFO,"Going to move the log file into folder {0}",destDir.getAbsoluteFile());
	        File[] fileList = srcDir.listFiles();
	        for(int i=0; i<fileList.length; i++) {
	            if(fileList[i].isFile()) {
	                try{
	                    Files.move(Paths.get(fileList[i].getPath()), 
	                    		Paths.get(DBAConstants.LOG_FOLDER_PATH+File.separator+analyzerName+File.separator+fileList[i].getName()), 
	                    		StandardCopyOption.REPLACE_EXISTING);
	                }
	                catch(Exception e){
	                	logger.log(SEVERE,"Exception occurred while trying to move the dbanalyzer logs file ",e);
	                }
	            }
	        }
	        logger.log(INFO,"dbanalyzer report exists in [ {0} ]",destDir.toPath());
	        
	        logger.log(INFO,"Going to copy the log folder into conf directory");
	        try{
	        	// The whole analyzer folder is copied to conf/<LOG_FOLDER_NAME>/<analyzerName>,
	        	// which removeOldLogs later trims. The dbanalyzer.diff.report property is read for
	        	// the log line and then cleared; a copy failure skips the clear and leaves it set.
	        	FileUtils.copyDirectory(destDir, new File(DBAConstants.SERVER_HOME+File.separator+"conf"+File.separator+DBAConstants.LOG_FOLDER_NAME+File.separator+analyzerName));
	        	logger.log(CONFIG,"Diff report is available at {0}{1}{2}",new Object[]{destDir,File.separator,System.getProperty("dbanalyzer.diff.report")});
	            System.clearProperty("dbanalyzer.diff.report");
	        }
	        catch(IOException e){
	        	logger.log(SEVERE,"Exception occurred while trying to copy the dbanalyzer logs file ",e);
	        }
		}
	}
	
	/**
	 * Method loadDDCompleteTablesToScan
	 */
	
	private static void loadDDCompleteTablesToScan(DBAParams dbaParams) {
		// Expands the configured tables with every descendant table (tables whose foreign keys
		// refer to them, recursively) and every ancestor table (tables their foreign keys refer
		// to, recursively) of both configured and descendant tables. Nothing is assigned until the
		// end, so an exception leaves dbaParams.ddCompleteTablesToScan unchanged and
		// populateDDCompleteTables retries later. A null getDDTablesToScan leaves the field
		// untouched.
		if(dbaParams.analyzerConfig.getDDTablesToScan() != null) {
			List<String> ddCompleteTablesToScan = new ArrayList<>();;
			try{
				ddCompleteTablesToScan.addAll(dbaParams.analyzerConfig.getDDTablesToScan());
				logger.log(INFO, "ddCompleteTablesToScan :: {0}",ddCompleteTablesToScan);
				Map<String,List<String>> tableModuleMap=new HashMap<>();
				Set<String> tableSet  = new LinkedHashSet<>();
				Set<String> allTableSet = new LinkedHashSet<>();
				// Groups configured tables by owning module; tables with no module end up under a
				// null key, which the loops below skip.
				for(String tableName : ddCompleteTablesToScan) {
					String moduleName = MetaDataUtil.getModuleNameOfTable(tableName);
					List<String> moduleTableList = new ArrayList<>();
					if(tableModuleMap.containsKey(moduleName) ) {
						moduleTableList=tableModuleMap.get(moduleName);
					}	
					moduleTableList.add(tableName);
					tableModuleMap.put(moduleName, moduleTableList);
				}
				logger.log(INFO, "tableModuleMap :: {0}",tableModuleMap);				
				File ddFiles;
				File dataDictionary;
				DataDictionary dd;
				TableDefinition td;
				List<ForeignKeyDefinition> fkDefs;
				Collection<String> moduleTables;				
				List<String> allParentTables=new ArrayList<>();
				List<String> allChildTables=new ArrayList<>();				
				List<String> parentTables;
				List<String> childTables;	
				for(String moduleName:tableModuleMap.keySet()) {
					if(moduleName != null) {
						ddFiles = new File( SERVER_HOME + File.separator + "conf"+ File.separator + moduleName + File.separator + "dd-files.xml");
						dataDictionary = new File(SERVER_HOME + File.separator + "conf" + File.separator + moduleName +File.separator + "data-dictionary.xml");
						dd=null;
						// dd-files.xml takes precedence over data-dictionary.xml; only tables that
						// this module's dictionary defines are searched for children.
						if (ddFiles.exists()) {
							dd = DataDictionaryParser.getDataDictionary(ddFiles.toURL());
						}
						else if (dataDictionary.exists()) {
							dd = DataDictionaryParser.getDataDictionary(dataDictionary.toURL());
						}
						logger.log(INFO,"DD Loaded for (child fetching) moduleName :: {0}",moduleName);
						moduleTables = tableModuleMap.get(moduleName);
						for(String moduleTable :moduleTables) {
							td = dd.getTableDefinitionByName(moduleTable);
							if(td!=null) {
								if(MetaDataUtil.getReferringForeignKeyDefinitions(td.getTableName())!=null) {
									logger.log(INFO,"Going to fetch child table for moduleTable :: {0}",moduleTable);
									childTables = getAllChildTables(MetaDataUtil.getReferringForeignKeyDefinitions(td.getTableName()));
									allChildTables.addAll(childTables);
								}
							}
						}
					}
				}
				// Second pass over all known modules: the descendant tables found above plus this
				// module's configured tables are filtered to those the module owns, and their
				// foreign keys are followed upward.
				Iterator moduleNames = MetaDataUtil.getAllModuleNames().iterator();
				while (moduleNames.hasNext()) {					
					String moduleName=moduleNames.next().toString();
					if(moduleName != null) {
						ddFiles = new File(SERVER_HOME + File.separator + "conf" + File.separator + moduleName + File.separator + "dd-files.xml");
						dataDictionary = new File(SERVER_HOME + File.separator + "conf" + File.separator + moduleName + File.separator + "data-dictionary.xml");
						dd=null;
						if (ddFiles.exists()) {
							dd = DataDictionaryParser.getDataDictionary(ddFiles.toURL());
						}
						else if (dataDictionary.exists()) {
							dd = DataDictionaryParser.getDataDictionary(dataDictionary.toURL());
						}
						logger.log(INFO,"DD Loaded for (parent fetching) moduleName :: {0}",moduleName);
						moduleTables = new LinkedHashSet<>();
						moduleTables.addAll(allChildTables);
						if(tableModuleMap.get(moduleName)!=null) {
							moduleTables.addAll(tableModuleMap.get(moduleName));
						}
						for(String moduleTable :moduleTables) {
							if(MetaDataUtil.getModuleNameOfTable(moduleTable).equals(moduleName)) {
								td = dd.getTableDefinitionByName(moduleTable);
								if(td!=null) {
									fkDefs = new ArrayList<>();
									fkDefs = td.getForeignKeyList();
									if(fkDefs!=null && fkDefs.size()>0) {
										logger.log(INFO,"Going to fetch parent table for moduleTable :: {0}",moduleTable);
										parentTables = getAllParentTables(fkDefs);
										allParentTables.addAll(parentTables);
									}
								}
							}
						}					
					}
				}
				// With configured table A, child B referring to A and grandchild C referring to B,
				// the children are [B, C]; if A has a foreign key to P, the parents include P.
				// tableSet then holds P, B, C in insertion order, parents first, without
				// duplicates.
				tableSet.addAll(allParentTables);
				tableSet.addAll(allChildTables);
				logger.log(INFO, "parent table of modified tables :: {0}",allParentTables);
				logger.log(INFO, "child table of modified tables :: {0}",allChildTables);
				for(String tableName : tableSet) {
					allTableSet.add(tableName.toLowerCase());
				}
				dbaParams.ddCompleteTablesToScan = new ArrayList<>();
				//converting to lowercase
				dbaParams.ddCompleteTablesToScan = ddCompleteTablesToScan.stream().map(String::toLowerCase).collect(Collectors.toList());
				dbaParams.ddCompleteTablesToScan.addAll(allTableSet);				
				logger.log(INFO, "ddCompleteTablesToScan with parent tables :: {0}",dbaParams.ddCompleteTablesToScan);
			}
			catch(Exception e){
				logger.log(SEVERE,"Exception occurred while trying to loadDDCompleteTablesToScan ",e);
			}		
		}
	}
	
	/**
	 * Method getAllChildTables
	 */
	protected static List<String> getAllChildTables(List<ForeignKeyDefinition> fkDefs) {
		// Depth-first walk down foreign keys: each referring key adds its slave table, then the
		// walk recurses into keys referring to that table when it has a definition. A table
		// reached by several paths appears more than once. An exception stops the walk and returns
		// what was gathered so far.
		List<String> childTables=new ArrayList<>();
		try{
			for(ForeignKeyDefinition fkDef : fkDefs ) {
				childTables.add(fkDef.getSlaveTableName());
				if(MetaDataUtil.getTableDefinitionByName(fkDef.getSlaveTableName())!=null) {
					if(MetaDataUtil.getReferringForeignKeyDefinitions(fkDef.getSlaveTableName())!=null) {
						childTables.addAll(getAllChildTables(MetaDataUtil.getReferringForeignKeyDefinitions(fkDef.getSlaveTableName())));
					}
				}
			}
		}
		catch(Exception e){
			logger.log(SEVERE,"Exception occurred while trying to getAllChildTables ",e);
		}
		logger.log(INFO,"childTables :: {0}",childTables);
		return childTables;
	}
	
	/**
	 * Method getAllParentTables
	 */
	private static List<String> getAllParentTables(List<ForeignKeyDefinition> fkDefs) {
		// Depth-first walk up foreign keys: adds each key's master table, then recurses into the
		// master's own foreign keys. Self-referencing keys are first removed from the list passed
		// in, which changes the caller's list, so a table's key to itself does not lead back to
		// the same table. An exception returns the tables gathered so far.
		List<String> parentTables = new ArrayList<>();
		try{
			List<ForeignKeyDefinition> selfRefFKList=validateSelfReferncingParent(fkDefs);
			if(selfRefFKList.size()>0)
			{
				fkDefs.removeAll(selfRefFKList);
			}
			for(ForeignKeyDefinition fkDef : fkDefs) {
				parentTables.add(fkDef.getMasterTableName());
				TableDefinition td = MetaDataUtil.getTableDefinitionByName(fkDef.getMasterTableName());
				if(td !=null) {
					if(td.getForeignKeyList().size()>0) {
						parentTables.addAll(getAllParentTables(MetaDataUtil.getTableDefinitionByName(fkDef.getMasterTableName()).getForeignKeyList()));	
					}
				}
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception occurred while trying to getAllParentTables ",e);
		}
		logger.log(INFO,"parentTables :: {0}",parentTables);
		return parentTables;
	}
	
	/**
	 * Method to validateSelfReferncingParent
	 */
	private static List<ForeignKeyDefinition> validateSelfReferncingParent(List<ForeignKeyDefinition> fkDefs) {
		// A key counts as self-referencing when its master and slave table names are equal,
		// compared case-sensitively.
		List<ForeignKeyDefinition> selfRefFKList=new ArrayList<>();
		for(ForeignKeyDefinition fkDef : fkDefs)
		{
			
			if(fkDef.getMasterTableName().equals(fkDef.getSlaveTableName()))
			{
				logger.log(INFO, "Self Referencing FK :: {0}",fkDef.getName());
				selfRefFKList.add(fkDef);
			}
		}
		return selfRefFKList;
	}
	
	/**
	 * Method populateDDCompleteTables
	 */
	protected static void populateDDCompleteTables(DBAParams dbaParams) {
		// Loads only while the list is null; after a successful load the same list is reused for
		// the rest of the run.
		if(dbaParams.ddCompleteTablesToScan == null) {
			loadDDCompleteTablesToScan(dbaParams);
		}
	}
	
	/**
	 * Method getDBSpecificColumnName
	 */
	protected static String getDBSpecificColumnName(String columnName, boolean isPgSQL) {
		// For PgSQL only the names USER, ORDER and GROUP are quoted, matched ignoring case and
		// kept in their original case: "order" becomes "\"order\"" and "Name" stays Name. Any
		// other database gets every name in brackets, so "Name" becomes [Name].
		if(isPgSQL) {
			if(columnName.equalsIgnoreCase("USER") || columnName.equalsIgnoreCase("ORDER") || columnName.equalsIgnoreCase("GROUP")) {
				return "\""+columnName+"\"";
			}
			return columnName;
		}
		return "["+columnName+"]";
	}
	
	/**
	 * Method getDBSpecificColumnName
	 */
	protected static List<String> getDBSpecificColumnName(List<String> columnNameList, boolean isPgSQL) {
		// Maps each name through the single-name version, keeping list order.
		List<String> dbSpecificColumnNameList = new ArrayList<>();
		for(String columnName : columnNameList) {
			dbSpecificColumnNameList.add(getDBSpecificColumnName(columnName, isPgSQL));
		}
		return dbSpecificColumnNameList;
	}

	/**
	 * Method getDataDictionaryForTable
	 */
	protected static DataDictionary getDataDictionaryForTable(String tableName, boolean isPPM) {
		// Returns the cached dictionary when its module is a key of moduleVsDDMap, otherwise
		// parses it from disk. For PPM the conf root is built from the server.dir, patchversion
		// and context system properties under the patch's PreInstall area; otherwise it is the
		// root dir's conf. dd-files.xml is preferred over data-dictionary.xml, and null comes back
		// when neither exists or parsing throws.
		DataDictionary dd = null;
        try{
			String moduleName = MetaDataUtil.getModuleNameOfTable(tableName);
			logger.log(INFO,"moduleName ::  {0}",moduleName);
			if(moduleVsDDMap.containsKey(moduleName)) {
				dd = moduleVsDDMap.get(moduleName);
			}
			else
			{
				String confDir = isPPM ? (System.getProperty("server.dir")+File.separator+"Patch"+File.separator+System.getProperty("patchversion")+File.separator+System.getProperty("context")+File.separator+"PreInstall"+File.separator+"conf"+File.separator+"itomhealthchecker"+File.separator+"conf") : (PureUtils.rootDir + File.separator + "conf");
				logger.log(INFO,"confDir ::  {0}",confDir);
	            File ddFiles = new File(confDir + File.separator + moduleName + File.separator + "dd-files.xml");
				File dataDictionary = new File(confDir + File.separator + moduleName + File.separator + "data-dictionary.xml");
				if (ddFiles.exists()) {
					dd = DataDictionaryParser.getDataDictionary(ddFiles.toURL());
				} else if (dataDictionary.exists()) {
					dd = DataDictionaryParser.getDataDictionary(dataDictionary.toURL());
				}
	        }
		}
		catch(Exception ex){
			logger.log(SEVERE,"Exception while retrieving DataDictionary",ex);
		}
        return dd;
	}
	
	/**
	 * Method isCentralHasEssToEEMigratedProbe
	 */
	protected static boolean isCentralHasEssToEEMigratedProbe(DBAParams dbaParams) {
		// -1 marks the count as not yet read. The query counts BatchStartID rows with StartID
		// above 1, but only when CentralDetails has no non-null NOCServerProtocol value; otherwise
		// the condition is false for every row and the count is 0. With no such values and
		// StartIDs 1, 2 and 3, the count is 2 and the method returns true. A failed query leaves
		// -1, returns false and is retried on the next call.
		if(dbaParams.essToEEMigratedProbeCount == -1)
		{
			ResultSet rs = null;
			PreparedStatement stmt = null;
			String query = "SELECT COUNT(StartID) from BatchStartID where (SELECT COUNT(NOCServerProtocol) from CentralDetails) = 0 and StartID > 1;";
			try {
				stmt = dbaParams.connection.prepareStatement(query);
				rs = stmt.executeQuery();
				if(rs.next()) {
					dbaParams.essToEEMigratedProbeCount = rs.getInt(1);
					logger.log(INFO,"isCentralHasEssToEEMigratedProbe dbaParams.essToEEMigratedProbeCount :: {0}", dbaParams.essToEEMigratedProbeCount);
					return dbaParams.essToEEMigratedProbeCount > 0;
				}
			}
			catch(Exception ex) {
				logger.log(SEVERE,"Exception while checking isCentralHasEssToEEMigratedProbe ",ex);
			}
			finally{
				// Result set and statement are closed in separate try blocks so a failure closing
				// one still lets the other close; the connection belongs to dbaParams and stays
				// open.
				try {
					if(rs!=null) {
						rs.close();
					}
				}
				catch(Exception ex) {
					logger.log(SEVERE,"Exception while closing ResultSet ",ex);
				}
				try {
					if(stmt!=null) {
						stmt.close();
					}
				}
				catch(Exception ex) {
					logger.log(SEVERE,"Exception while closing Statement ",ex);
				}
			}
		}
		else
		{
			logger.log(INFO,"isCentralHasEssToEEMigratedProbe From cache dbaParams.essToEEMigratedProbeCount :: {0}", dbaParams.essToEEMigratedProbeCount);
			return dbaParams.essToEEMigratedProbeCount > 0;
		}
		return false;
	}


	/**
	 * Method isDynamicTable
	 */
	protected static boolean isDynamicTable(String tableName, DBAParams dbaParams) {
		// Compares the name with each dynamicTablesMap key ignoring case, instead of the map's own
		// case-sensitive lookup.
		for (String dynamicTableName : dbaParams.dynamicTablesMap.keySet()) {
			if (dynamicTableName.equalsIgnoreCase(tableName)){
				logger.log(INFO,"Table [{0}] is a dynamic table",tableName);
				return true;
			}
		}
		return false;
	}
	

	/**
	 * Method to get dbParams.conf properties
	 */
	protected static Properties getDBParamsProps(DBAParams dbaParams) throws Exception {
		// Read once per run and cached on dbaParams. A null or empty result throws, and that
		// exception is caught below and wrapped again, so callers see the outer message with the
		// inner one as its cause.
		if(dbaParams.dbParamsProps == null) {
			try {
				logger.log(Level.INFO,"Reading databaseParams.conf file from : "+ DBPARAMS_CONF);
				dbaParams.dbParamsProps = BackupDBUtil.getInstance().getDBProps(DBPARAMS_CONF);
				if(dbaParams.dbParamsProps == null || dbaParams.dbParamsProps.isEmpty()) {
					throw new Exception("Error Occurred while fetching details from DatabaseParams.conf ");
				}
				logger.log(INFO,"DB Server :: {0}",dbaParams.dbParamsProps.getProperty("dbServerName"));
			}
			catch(Exception ex) {
				throw new Exception("Error Occurred while fetching details from DatabaseParams.conf ", ex);
			}
		}
		return dbaParams.dbParamsProps;
	}	

	/**
	 * Method getConnection
	 */
	protected static Connection getConnection(DBAParams dbaParams) throws Exception {
		// Relies on dbaParams.dbParamsProps already being loaded, normally by getDBParamsProps;
		// the driverName, url, userName and password entries are used as stored. Any failure,
		// including a missing driver class, is rethrown wrapped. The caller is responsible for
		// closing the returned connection.
		Connection conn = null;
		try {
			Class.forName(dbaParams.dbParamsProps.getProperty("driverName"));
			conn = DriverManager.getConnection(dbaParams.dbParamsProps.getProperty("url"), dbaParams.dbParamsProps.getProperty("userName"), dbaParams.dbParamsProps.getProperty("password"));
		} catch (Exception ex) {
			throw new Exception("Exception occured while trying to get connection from server ", ex);
		}
		return conn;
	}
	
	/**
	 * Write the anomalies found to file.
	 */
	protected static void writeAnamoliesToFiles(String fileName, String anomalyType, Map<String, Map<String, Integer>> anomalyCountMap) {
		// An empty map or a blank DBAnalyzer_Cleanup_Dir property writes nothing. The file path
		// joins the directory string directly to fileName plus ".txt" with no separator added, so
		// the property value has to end with one.
		if(!anomalyCountMap.isEmpty()) {
			BufferedWriter bufferedWriter = null;
			String backupDir = System.getProperty("DBAnalyzer_Cleanup_Dir", "");
			if(!backupDir.isEmpty()) {
				logger.log(INFO,"Proceeding to write {0} in file {1}. anomalyCountMap :: {2}", new Object[]{anomalyType, fileName, anomalyCountMap});
				String filePath = backupDir+fileName+".txt";
				String anomalyContent = "";
				// Each table becomes one line. For type X and table T with columns c1 = 2 and c2 =
				// 5 the line reads "X :: TableName -  T :: Column Name - c1, Deleted Row Count - 2
				// |  :: Column Name - c2, Deleted Row Count - 5"; the substring drops the trailing
				// " | ", and the one after the loop drops the last newline.
				for(Map.Entry<String, Map<String, Integer>> entry : anomalyCountMap.entrySet()) {
					Map<String, Integer> anomalyColumnvsCountMap = entry.getValue();
					anomalyContent+=anomalyType+" :: TableName -  "+entry.getKey();
					for(Map.Entry<String, Integer> anomalyColumnvsCount : anomalyColumnvsCountMap.entrySet()) {
						anomalyContent+= " :: Column Name - "+anomalyColumnvsCount.getKey() + ", Deleted Row Count - "+anomalyColumnvsCount.getValue()+" | ";;
					}
					anomalyContent=anomalyContent.substring(0, anomalyContent.length() - 3) + "\n";
				}
				anomalyContent=anomalyContent.substring(0, anomalyContent.length() - 1);
				
				try{
					File anomalyFile = new File(filePath);
					// FileWriter truncates an existing file, so a rerun replaces the earlier
					// report rather than appending to it.
					anomalyFile.createNewFile();
					bufferedWriter = new BufferedWriter(new FileWriter(anomalyFile));
				    bufferedWriter.write(anomalyContent);
				    logger.log(INFO,"{0} written in file.", anomalyType);	
				    bufferedWriter.flush();
				}
				catch(Exception ex){
					logger.log(SEVERE,"Exception while writing diff to file ",ex);
				}
				finally{
					try {
						if(bufferedWriter!=null) {
							bufferedWriter.close();	
						}
					}
					catch(Exception ex) {
						logger.log(SEVERE,"Exception while closing writer ",ex);
					}		
				}
			}
			else {			
				logger.log(SEVERE,"DBAnalyzer_Cleanup_Dir property not found (or) empty :: {0}.",System.getProperty("DBAnalyzer_Cleanup_Dir"));
			}
		}
		else {
			logger.log(INFO,"{0} collection used is empty.",anomalyType);
		}
	}
	
	/**
	 * Zip the cleaned up config files
	 */
	protected static void zipDBAnalyzerCleanup(DBAParams dbaParams) {

		// Nothing happens when DBAnalyzer_Cleanup_Dir is blank. The archive password is a fresh
		// random key on each call and is kept only in the UpgradeBackupDetails row, so files are
		// deleted only after that row is saved, and a failed save keeps them.
		try {
			String baseDirPath = System.getProperty("DBAnalyzer_Cleanup_Dir", "");
			logger.log(INFO,"Base directory :: {0}",baseDirPath);
			if(!baseDirPath.isEmpty()) {
				File baseDir = new File(baseDirPath);
				ITOMSecurityUtil securityUtil = ITOMSecurityUtil.getInstance();
				String zipPassword = securityUtil.getBase64RandomKey();
				SevenZipArchiver sevenZArchiver = null;
				SevenZipCompress sevenZipCompress = null;
				SevenZipCompress.Builder sevenZipBuilder = null;
				String archiverDir = FileConstants.ARCHIVER_DIR;
				File zipFile = new File(baseDirPath  + File.separator + "DBAnalyzer_Cleanup.zip");
				List<String> includeFileList = new ArrayList<>();
				List<String> excludeFileList = new ArrayList<>();
				// The three audit reports are left out of the archive and also spared from
				// deletion, so they stay readable beside the zip.
				excludeFileList.add("duplicate_audit.txt");
				excludeFileList.add("orphaned_audit.txt");
				excludeFileList.add("null_rows_audit.txt");
				listFilesFromDir(baseDir, includeFileList, excludeFileList);
				logger.log(INFO,"archiverDir :: {0}, zipFile :: {1}, includeFileList :: {2}",new Object[]{archiverDir,zipFile,includeFileList});
				// Entries are the absolute paths gathered above, with baseDir as the base
				// directory included whole and no extension validation.
				sevenZArchiver = SevenZip.archiverBaseDir(new File(archiverDir).toPath());
				sevenZipBuilder = SevenZip.compressBuilder().archiveFile(zipFile.toPath()).baseDirectory(baseDir.toPath())
						.entriesToInclude(includeFileList).validateExtension(false);
				sevenZipBuilder = sevenZipBuilder.password(zipPassword.toCharArray()).baseDirInclusion(BaseDirInclusion.ENTIRE);
				sevenZipCompress = sevenZipBuilder.build();
				sevenZArchiver.compress(sevenZipCompress);
				//store the zip password in DB
				if(storeBackupDetails(zipPassword, baseDir, excludeFileList))
				{
					//delete the original folder except excludeFileList files
					deleteFilesFromDirectory(baseDir.getAbsolutePath(), excludeFileList, dbaParams);
				}
			}
			else
			{
				logger.log(INFO,"Base directory does not exists."); 
			}
		} catch (Exception ex) {
			logger.log(SEVERE,"Exception occured while zipping file ",ex);
		}
	}
	
	/**
	 * Add all files from given directory to list.
	 */
	protected static void listFilesFromDir(File directory, List fileList, List excludeFileList) {
		// Walks subdirectories recursively and adds the absolute paths of files; exclusion
		// compares only the bare file name, so an excluded name is skipped in every subfolder. A
		// directory that cannot be listed is skipped.
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					String fileName = file.getName();
					logger.log(INFO,"fileName :: {0}",file.getAbsolutePath());
					if(!excludeFileList.contains(fileName)) {
						fileList.add(file.getAbsolutePath());
					}
					else
					{
						logger.log(INFO,"Excluding file {0} in zipping.",file.getAbsolutePath());
					}
				} else if (file.isDirectory()) {
					listFilesFromDir(file, fileList, excludeFileList);
				}
			}
		}
	}

	
	/**
	 * Method to store the backup details
	 */
	protected static boolean storeBackupDetails(String zipPassword, File baseDir, List excludeFileList) throws Exception {
		// Declared to throw, but failures are caught and reported as false, which
		// zipDBAnalyzerCleanup uses to decide whether to delete. The row's ID is read after
		// DataAccess.add for the log line.
		try {
			Timestamp currentTimeStamp= new Timestamp(System.currentTimeMillis());
			Row backupTableRow = new Row("UpgradeBackupDetails");
	    	backupTableRow.set("BACKUP_PASSWORD", zipPassword);
	    	backupTableRow.set("LAST_UPDATED", currentTimeStamp);
	    	DataObject dObj = DataAccess.constructDataObject();
	    	dObj.addRow(backupTableRow);
			DataAccess.add(dObj);
			logger.log(INFO, "storeBackupDetails() :: Cleanup details stored in DB under ID {0} successfully.", backupTableRow.get("ID").toString());
			return true;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "storeBackupDetails() :: Exception occured while storing cleanup details in DB. ",ex);
			return false;
		}
	}
	
	/**
	 * Delete the files from the directory except a few.
	 */
	protected static void deleteFilesFromDirectory(String filePath, List excludeList, DBAParams dbaParams){
		// Before anything is deleted, the path must not contain "..", and after Windows slash
		// conversion it must start with the working directory plus a separator; otherwise nothing
		// is removed.
		logger.log(INFO,"filePath :: {0}, excludeList :: {1}",new Object[]{filePath, excludeList});
		if (filePath.contains("..")) {
			logger.log(SEVERE,"Path contains .. hence skipping the path :: {0}",filePath);
			return;
		}
		if(dbaParams.isWindows) {
			filePath = filePath.replaceAll("/", "\\\\");
		}
		String serverHome = System.getProperty("user.dir")+File.separator;
		logger.log(INFO,"serverHome :: {0}",serverHome);
		if(!filePath.startsWith(serverHome)) {
			logger.log(SEVERE,"Path is outside home directory. Hence skipping the path :: {0}",filePath);
			return;
		}
		File delDirec = new File(filePath);
		if (delDirec.exists()) {
			String[] listOfFiles = delDirec.list();
			if(listOfFiles != null) {
				for (int i = 0, length = listOfFiles.length; i < length; i++) {
					// Subdirectories are emptied first so the delete below can remove them. An
					// entry is kept when its name is in the exclude list or equals
					// DBAnalyzer_Cleanup.zip, ignoring case for the zip only. A failed delete is
					// retried at JVM exit.
					String innerFilePath = filePath + File.separator + listOfFiles[i];
					File innerFile = new File(innerFilePath);
					if (innerFile.isDirectory()) {
						deleteFilesFromDirectory(innerFilePath, excludeList, dbaParams);
					}
					if (!(excludeList.contains(innerFile.getName())) && !("DBAnalyzer_Cleanup.zip".equalsIgnoreCase(innerFile.getName()))) {
						if(innerFile.delete()) {
							logger.log(INFO,"File {0} has been deleted.",innerFilePath);
						}
						else
						{
							logger.log(INFO,"File {0} NOT deleted. Trying to delete on exit.",innerFilePath);
							innerFile.deleteOnExit();
						}
					}
					else
					{
						logger.log(INFO,"File {0} excluded from delete.",innerFilePath);	
					}
				}
			}
			// This call's own directory is deleted only when the exclude list is empty; with
			// exclusions it keeps the spared files and the zip.
			if(excludeList.isEmpty())
			{
				delDirec.delete();
				logger.log(INFO,"Directory {0} has been deleted....",filePath);
			}
		}
	}
	
	/**
	 * Blocks on one line from standard input and returns true only when it is "1" after trimming;
	 * any other answer, an exception or missing input returns false. The message also mentions
	 * probes when the serverRole entry of the interfaces list names the central initializer class
	 * checked below.
	 */
	protected static boolean getConsent() 
	{
		try {
			String popUpMessage = "We strongly recommend backing up your configurations before executing the script.\n"
					+ "To perform the backup operation, go to <PRODUCT_HOME>/bin/backup and run BackupDB.sh/bat.\n\n"
					+"WARNING: Failure to backup configurations can result in permanent loss of data.\n\n"
					+ "Enter 1 if you have taken the backup and wish to proceed.\n"
					+ "Enter any other value if you wish to abort and take the backup.\n\n";
	
			Properties interfacesProps = NmsUtil.loadInterfacesList( );
			String serverRoleImpl = interfacesProps.getProperty("serverRole");
			logger.log(INFO,"serverRoleImpl :: {0}",serverRoleImpl);
			if("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral".equals(serverRoleImpl))
			{
				popUpMessage = "We strongly recommend backing up your configurations for central and all the probes before executing the script.\n"
						+ "To perform the backup operation, go to <PRODUCT_HOME>/bin/backup and run BackupDB.sh/bat.\n\n"
						+"WARNING: Failure to backup configurations can result in permanent loss of data.\n\n"
						+ "Enter 1 if you have taken the backup and wish to proceed.\n"
						+ "Enter any other value if you wish to abort and take the backup.\n\n";
					}
			popUpMessage += "Please enter your choice : ";
			ConsoleOut.println("\n\n**************************************************************************************");
			ConsoleOut.print(popUpMessage);
			Scanner scanner = new Scanner(System.in);
			String choice = scanner.nextLine();
			logger.log(INFO,"Backup confirmation option from user :: {0}",choice);
			if ("1".equals(choice.trim())) {		
				return true;
			}
	                
		}catch(Exception ex) {
			logger.log(INFO,"Exception while getting user consent :: ",ex);
		}
		return false;
		
	}
}
