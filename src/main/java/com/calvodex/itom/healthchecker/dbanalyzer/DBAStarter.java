/*
 * Runs one database health check end to end. It reads the task XML into an AnalyzerConfig, checks
 * preconditions and opens a connection, then drives DatabaseAnalyzer through loading table
 * definitions, scanning and optional repair actions, followed by optional granular and new data
 * dictionary change analysis. Every stage shares one DBAParams object that carries the settings,
 * the connection, the exit flag and the result maps, which writeIntoLogs turns into a text report.
 * The constructor must run first, because it creates the log folder and assigns the static logger
 * that every method uses. Once past the consent check, the finally block in doDBHealthCheck always
 * closes the connection, trims old logs, stops the database and moves the logs.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.persistence.ConfigurationParser;
import com.calvodex.itom.healthchecker.dbanalyzer.DBAConstants.DBAType;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;
import com.calvodex.itom.healthchecker.dbanalyzer.DBATask.TaskType;
import com.zoho.dddiff.DataDictionaryDiff;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One instance owns one DBAParams, which every stage of a run reads and fills.
 */
public class DBAStarter {

    /**
     * Static, yet reassigned by every constructor call, so all instances log through the logger of
     * the most recently built DBAStarter; initialize may raise its level to ALL.
     */
    private static Logger logger;

    /**
     * Per-run state handed to every collaborator: settings from initialize, the JDBC connection,
     * the exit flag and the table result maps that writeIntoLogs reads.
     */
    private DBAParams dbaParams;

    public DBAStarter(DBAConstants.DBAType dbaType) {
        // The log folder is created up front so the logger's file can be opened inside it; mkdirs
        // also creates missing parent folders, and its result is not checked.
        File file = new File(DBAConstants.LOG_FOLDER_PATH);
        if(!file.exists()) {
            file.mkdirs();		//NO I18N
        }

        // One log file pattern per analyzer type, for example prefix + "STANDALONE" + "_%g.txt";
        // %g is the java.util.logging FileHandler placeholder for the generation number of rotated
        // files.
        String fileName = (file.getAbsolutePath()+File.separator+DBAConstants.LOG_FILE_NAME_PREFIX+dbaType.toString()+"_%g.txt");		//NO I18N
        logger = DBALogger.getInstance().getLogger(DBAConstants.LOGGER_NAME, fileName, false, dbaType);	// NO I18N
        dbaParams = new DBAParams();
    }

    /**
     * Initializes and performs database health check
     * @return false if consent is refused, the server is running, the DB server cannot be started or the check fails
     */
    public boolean doDBHealthCheck(Properties initializeProps) {

        // The type is stored in the Properties map as an enum object, not as a string, so it is
        // read with get and cast; a missing entry gives null.
        DBAConstants.DBAType dbaType = (DBAConstants.DBAType)initializeProps.get(DBAConstants.PROPS_TYPE_KEY);
        logger.log(Level.CONFIG,"Going to do database health check for [ {0} ] type",dbaType);	//NO I18N

        // The consent check runs before the try block, so a refusal returns without reaching the
        // finally block: no progress update, DB stop or log move happens. Only the STANDALONE type
        // asks for consent.
        if(dbaType == DBAType.STANDALONE && !DBAUtil.getConsent()) {
            logger.log(Level.INFO, "getConsent() returned false. Hence DBAnalyzer not invoked.");		//NO I18N
            return false;
        }
        try {
            // Read database settings from persistence configuration
            Path confFilePath = Paths.get(DBAConstants.SERVER_HOME, "conf", "Persistence", "persistence-configurations.xml");	// No I18N
            // Any failure from here on, such as a missing configuration file, is caught below and
            // turns into isExit = true.
            ConfigurationParser cp = new ConfigurationParser(confFilePath.toString());
            dbaParams.isPgSQLDB =cp.getConfigurationValue("DBName").equalsIgnoreCase("postgres");	// NO I18N

            // Lower-casing with a fixed English locale keeps the match stable under locales such
            // as Turkish, where the default lower-casing of 'I' gives a different letter.
            dbaParams.isWindows = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH).indexOf("windows") >= 0; // NO I18N
            // Boolean.valueOf gives true only for "true" in any case; a missing or other value
            // gives false.
            dbaParams.isStartDBServer = Boolean.valueOf(cp.getConfigurationValue("StartDBServer")); // NO I18N
            logger.log(Level.CONFIG, "isPgSQLDB :: {0}, isStartDBServer :: {1}, isWindows :: {2}", new Object[]{dbaParams.isPgSQLDB, dbaParams.isStartDBServer, dbaParams.isWindows});


            // Defaults to 0 when the system property is unset; a non-numeric value throws
            // NumberFormatException, which the catch block turns into a failed run.
            dbaParams.baseBuildNumber = Integer.parseInt(System.getProperty("BaseBuildNumber","0")); // NO I18N
            // initialize may call itself once for PPM and may add a key to initializeProps; any
            // configuration error propagates to the catch below and leaves analyzerConfig null.
            dbaParams.analyzerConfig = initialize(initializeProps);
            logger.log(Level.INFO, "Analyzer configuration");	//NO I18N
            logger.log(Level.INFO, dbaParams.analyzerConfig.getConfigurations());
            // The pattern yyyyMMdd_HHmmss makes run names sort in time order at one-second
            // resolution; the same name is passed to moveAndCopyLogs in the finally block.
            dbaParams.analyzerName = DBAConstants.LOG_FOLDER_NAME_PREFIX+new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Timestamp(System.currentTimeMillis()));	//NO I18N
            logger.log(Level.INFO, "analyzerName :: {0}",dbaParams.analyzerName);		//NO I18N

            logger.log(Level.INFO, "Initializing external hook");		//NO I18N
            dbaParams.dbaExternalHooks = new DBAExternalHooks();

            // The guards are checked in order and stop at the first match: disabled returns
            // success, a running server or a DB that fails to start returns failure, and a PPM run
            // without permission returns success. Each of these returns still runs the finally
            // block, including stopDB.
            if(!dbaParams.analyzerConfig.isDBAEnabled()) {
                logger.log(Level.CONFIG, "DBA is currently disabled. Hence returning without execution."); // NO I18N
                return true;
            }
            else if(dbaParams.analyzerConfig.checkServerRunningStatus() && DBAUtil.isServerRunning()) {
                logger.log(Level.CONFIG, "Server is running. Please stop and retry with the execution."); // NO I18N
                return false;
            }
            else if(dbaParams.analyzerConfig.selfStartAndStopDB() && !DBAUtil.startDB()) {
                logger.log(Level.CONFIG, "Problem in starting DB server. Please retry with the execution."); // NO I18N
                return false;
            }
            else if(dbaParams.analyzerConfig.getDBAType() == DBAType.PPM && !Boolean.getBoolean("isAllowDBChanges")) {	//NO I18N
                logger.log(Level.CONFIG, "Build number is server does not match with database. Returning without performing executions.");		//NO I18N
                return true;
            }

            // Loads the database parameters into dbaParams; the connection is opened from that
            // same object on the next line.
            DBAUtil.getDBParamsProps(dbaParams);
            dbaParams.connection = DBAUtil.getConnection(dbaParams);

            //Pre-DBA util process
            dbaParams.dbaExternalHooks.preAnalyzerUtil(dbaParams.connection, dbaParams.baseBuildNumber,dbaParams.isPgSQLDB, dbaParams.analyzerConfig.getDBAType());

            logger.log(Level.CONFIG,"!!!==================== DB Analysis has been started ====================!!!");	// NO I18N
            DatabaseAnalyzer dbAnalyzerObj = new DatabaseAnalyzer(dbaParams);
            // Fills the three tableDefinitionFrom maps in dbaParams; their sizes are logged next
            // so they can be compared.
            dbAnalyzerObj.prepareTableDefinitions();
            logger.log(Level.INFO, "Final table count in tableDefinitionFromDD :: {0}", dbaParams.tableDefinitionFromDD.size());
            logger.log(Level.INFO, "Final table count in tableDefinitionFromTD :: {0}", dbaParams.tableDefinitionFromTD.size());
            logger.log(Level.INFO, "Final table count in tableDefinitionFromDB :: {0}", dbaParams.tableDefinitionFromDB.size());

            // Built once per run, after the table definitions are loaded and before doScan starts.
            DBASubTask.SubTaskType.populateIssueVSTypeMap();

            dbAnalyzerObj.doScan();

            // Repair actions run only when the scan recorded at least one table in tableDiffMap.
            if(!dbaParams.tableDiffMap.isEmpty()) {
                logger.log(Level.CONFIG,"!!!==================== DB Analyzer actions has been started ====================!!!");	// NO I18N
                dbAnalyzerObj.doAction();
            }

            // Controlled by the do.granular.block type property; when it is absent the builder
            // keeps its own default.
            if(dbaParams.analyzerConfig.isGranularBlock()) {
                logger.log(Level.CONFIG,"!!!==================== DB Analyzer granular verification has been started ====================!!!");	// NO I18N
                DBAGranularUtil dbaGranularUtil = new DBAGranularUtil(dbaParams);
                dbaGranularUtil.performGranularBlock();
            }

            //DD new change analysis
            if(dbaParams.analyzerConfig.getDDNewChangeProps() != null) {
                // Runs only when the caller passed properties under PROPS_DD_NEW_CHANGE_DETAILS in
                // initializeProps, which initialize copies into the config.
                logger.log(Level.CONFIG,"!!!==================== DB Analyzer DD new change has been started ====================!!!");	// NO I18N
                DDNewChangeAnalyzeUtil ddNewChangeAnalyzeUtil = new DDNewChangeAnalyzeUtil(dbaParams);
                ddNewChangeAnalyzeUtil.doDDNewChangeAnalysis();
            }

            // The report is written after every analysis step so it can also list fixed and
            // granular blocked issues; it is skipped when no diff other than "skipped" remains.
            writeIntoLogs();

            // Writes one audit file for each anomaly kind, taken from the count maps collected
            // during the run.
            DBAUtil.writeAnamoliesToFiles("duplicate_audit","Duplicate",dbaParams.duplicateCountMap); // NO I18N
            DBAUtil.writeAnamoliesToFiles("orphaned_audit","Orphan",dbaParams.orphanCountMap); // NO I18N
            DBAUtil.writeAnamoliesToFiles("null_rows_audit","Null_Row",dbaParams.nullRowCountMap); // NO I18N

            //zipping analyzer logs and cleanup
            DBAUtil.zipDBAnalyzerCleanup(dbaParams);

            // Logs isExit, which the final return negates.
            logger.log(Level.CONFIG,"!!!!============ DB Anayzer has been completed. Is exit [ {0} ] ============!!!!", dbaParams.isExit);	//NO I18N
        }
        catch(Exception e) {
            logger.log(Level.CONFIG,"Exception occurred while trying to do DB health check ", e);	//NO I18N
            // Marks the run as failed; the method returns false once the finally block has run.
            dbaParams.isExit = true;

        }
        finally {
            // Close connection to database
            if(dbaParams.analyzerConfig != null) {
                // Progress is set to 100 whether the run succeeded or failed; without a loaded
                // configuration the type is unknown, so the call is skipped.
                DBAUtil.showDBAnalyzerProgress(dbaParams.analyzerConfig.getDBAType(), null, 100);
            }
            // connection is still unset when the run stopped before getConnection, for example on
            // one of the guard returns.
            if(dbaParams.connection != null) {
                try {
                    dbaParams.connection.close();
                } catch (SQLException e) {
                    // A close failure is only logged, so the rest of the cleanup still runs.
                    logger.log(Level.SEVERE, "Exception occurred while trying to close connection");	// NO I18N
                }
            }
            // A configuration that failed to load has no log folder count to trim to.
            if(dbaParams.analyzerConfig != null) {
                DBAUtil.removeOldLogs(dbaParams);
            }
            //Stop DB
            DBAUtil.stopDB();
            // Handlers are closed before moveAndCopyLogs so the log files are flushed and no
            // longer held open while they are moved.
            for (Handler handler : logger.getHandlers()) {
                handler.close();
            }

            // If initialize threw, analyzerName was never assigned in this run.
            DBAUtil.moveAndCopyLogs(dbaParams.analyzerName);
        }
        // Reached only when the try block ran to its end or an exception was caught; the early
        // returns inside try bypass this line.
        return !dbaParams.isExit;
    }

    /**
     * Parses the configuration file and populates the information in a data structure of AnalyzerConfig
     * @return AnalyzerConfig a configuration of this tool
     */
    private AnalyzerConfig initialize(Properties initializeProps) throws Exception {

        // Default task XML path; only a PPM run whose caller supplied PROPS_TASKCONFIG_PATH_KEY
        // reads a different file.
        String dbaTaskFilePath = DBAConstants.TASKCONFIG_FILE_PATH;
        DBAType dbaType = (DBAType)initializeProps.get(DBAConstants.PROPS_TYPE_KEY);
        if(dbaType == DBAType.PPM && initializeProps.getProperty(DBAConstants.PROPS_TASKCONFIG_PATH_KEY) != null) {
            dbaTaskFilePath = initializeProps.getProperty(DBAConstants.PROPS_TASKCONFIG_PATH_KEY);
        }

        try {
            Document doc = XmlUtil.parseXML(dbaTaskFilePath);

            Properties typeProps = new Properties();
            // Every <type> element is visited, but only the one whose name attribute equals
            // dbaType.toString() is processed; processing it always ends in a return or an
            // exception, so later types are never read.
            NodeList typeNL = doc.getElementsByTagName("type");				//NO I18N
            for (int i = 0; i < typeNL.getLength(); i++) {
                Element typeNode = (Element)typeNL.item(i);
                NamedNodeMap typeNM = typeNode.getAttributes();
                String typeName = typeNM.getNamedItem("name").getNodeValue();		//NO I18N

                //If the input does not match the given type, then proceed with next type
                if(!typeName.equals(dbaType.toString())) {
                    continue;
                }
                // For PPM with no caller path and usebase absent or not "true", the patch copy of
                // the task XML is used:
                // server.dir/Patch/<patchversion>/<context>/PreInstall/conf/<TASKCONFIG_FILE_NAME>
                // is stored in initializeProps and initialize is called again. In that second call
                // the path override at the top picks up the stored path and this condition is
                // false because the key is now set, so the call nests only one level. The caller's
                // Properties object keeps the added key.
                if((typeName.equals(DBAType.PPM.toString())) && ((initializeProps.get(DBAConstants.PROPS_TASKCONFIG_PATH_KEY) == null)&&((typeNM.getNamedItem("usebase") == null) || (!typeNM.getNamedItem("usebase").getNodeValue().equalsIgnoreCase("true"))))) {
                    initializeProps.put(DBAConstants.PROPS_TASKCONFIG_PATH_KEY, System.getProperty("server.dir") + File.separator + "Patch" + File.separator + System.getProperty("patchversion") + File.separator +System.getProperty("context")+File.separator+"PreInstall"+File.separator+"conf"+File.separator+DBAConstants.TASKCONFIG_FILE_NAME);
                    logger.log(Level.INFO,"Reloading [ {0} ] from PPM", DBAConstants.TASKCONFIG_FILE_NAME);		//NO I18N
                    return initialize(initializeProps);
                }
                logger.log(Level.CONFIG,"Parsing {0} for configurations", dbaTaskFilePath);		//NO I18N
                //Type Properties
                NodeList typePropNL = typeNode.getElementsByTagName("typeprop");			//NO I18N
                // typeprop elements are collected from anywhere under this type element, since
                // getElementsByTagName searches all descendants; a repeated name keeps the last
                // value.
                for (int j = 0; j < typePropNL.getLength(); j++) {
                    NamedNodeMap typePropNM = typePropNL.item(j).getAttributes();
                    typeProps.setProperty(typePropNM.getNamedItem("name").getNodeValue(), typePropNM.getNamedItem("value").getNodeValue());	//NO I18N
                }

                // Sets the shared static logger to Level.ALL, which stays in effect for as long as
                // that logger object is used, not only for this run.
                if(Boolean.valueOf(typeProps.getProperty("enable.debugging", "false"))) {
                    logger.log(Level.CONFIG,"Enabling debug mode for :: [ {0} ] since \"enable.debugging\" is marked as \"true\" in {1}", new Object[] {typeName, DBAConstants.TASKCONFIG_FILE_NAME});
                    logger.setLevel(Level.ALL);
                }

                String actionPropsPath = DBAConstants.TASKPROPS_FILE_PATH;
                if (typeName.equals(DBAType.PPM.toString())) {
                    // For PPM the action table properties come from the patch folder unless both
                    // usebase flags are true; for example usebase.dbaactionskiptables=true with
                    // the whitelist flag unset still loads the patch copy.
                    boolean usebaseActionSkipConfig = Boolean.valueOf(typeProps.getProperty("usebase.dbaactionskiptables", "false"));
                    boolean usebaseActionWhiteListConfig = Boolean.valueOf(typeProps.getProperty("usebase.dbaactionwhitelisttables", "false"));
                    logger.log(Level.INFO, "usebaseActionSkipConfig :: {0}, usebaseActionWhiteListConfig :: {1}", new Object[] {usebaseActionSkipConfig, usebaseActionWhiteListConfig});

                    if(!usebaseActionSkipConfig || !usebaseActionWhiteListConfig) {
                        logger.log(Level.INFO,"Loading {0} from PPM",DBAConstants.TASKPROPS_FILE_NAME);		//NO I18N
	                    actionPropsPath =  System.getProperty("server.dir") + File.separator + "Patch" + File.separator + System.getProperty("patchversion") + File.separator + System.getProperty("context")+File.separator+"PreInstall"+File.separator+"conf"+File.separator+DBAConstants.TASKPROPS_FILE_NAME;
                    }
                }
                // A missing action properties file stops configuration with an exception, which
                // the catch below logs and rethrows.
                if (!new File(actionPropsPath).exists()) {
                    throw new RuntimeException("Configuration file " + actionPropsPath + " is missing.");
                }
                Properties actionTablesProps = DBAUtil.loadProperties(actionPropsPath);
                logger.log(Level.INFO,"actionPropsPath :: {0}, actionTablesProps :: {1}", new Object[] {actionPropsPath, actionTablesProps});

                //Analyzer Config
                AnalyzerConfig.Builder builder = new AnalyzerConfig.Builder(dbaType,logger, Boolean.valueOf(typeNM.getNamedItem("enabled").getNodeValue()));	// NO I18N

                // Defaults when a property is absent: audit on, dynamic tables not skipped,
                // debugging off, server running check off, self start and stop of the DB on,
                // taking over a running DB off. The type element's enabled attribute is read
                // without a null check, so it must be present.
                builder.setAudit(Boolean.valueOf(typeProps.getProperty("do.audit", "true")))		//NO I18N
                        .setSkipDynamicTables(Boolean.valueOf(typeProps.getProperty("skip.dynamic.tables", "false")))		//NO I18N
                        .setEnableDebugging(Boolean.valueOf(typeProps.getProperty("enable.debugging", "false")))	//NO I18N
                        .setCheckServerRunningStatus(Boolean.valueOf(typeProps.getProperty("check.server.running", "false")))		//NO I18N
                        .setSelfStartAndStopDB(Boolean.valueOf(typeProps.getProperty("self.start.stop.db", "true")))				//NO I18N
                        .setTakeOverRunningDB(Boolean.valueOf(typeProps.getProperty("take.over.running.db", "false")));			//NO I18N
                // Numeric settings are set only when present; a non-integer value throws
                // NumberFormatException and fails the whole configuration.
                if(typeProps.getProperty("start.delay") != null) {		//NO I18N
                    builder.setStartDelay(Integer.parseInt(typeProps.getProperty("start.delay")));		//NO I18N
                }
                if(typeProps.getProperty("schedule.frequency") != null) {		//NO I18N
                    builder.setScheduleFrequency(Integer.parseInt(typeProps.getProperty("schedule.frequency")));	//NO I18N
                }
                if(typeProps.getProperty("do.granular.block") != null) {		//NO I18N
                    builder.setGranularBlock(Boolean.valueOf(typeProps.getProperty("do.granular.block")));	//NO I18N
                }
                // put DBADataDicPPMDiff in analyzer config.
                if(initializeProps.get(DBAConstants.PROPS_PPM_DD_DIFF) != null) {
                    // The DataDictionaryDiff and the new change Properties come from the caller as
                    // objects inside initializeProps, not from the XML.
                    builder.setDDDiff((DataDictionaryDiff)initializeProps.get(DBAConstants.PROPS_PPM_DD_DIFF));
                }

                if(initializeProps.get(DBAConstants.PROPS_DD_NEW_CHANGE_DETAILS) != null) { //NO I18N
                    builder.setDDNewChangeProps((Properties)initializeProps.get(DBAConstants.PROPS_DD_NEW_CHANGE_DETAILS));  //NO I18N
                }

                //Tasks
                Map<DBATask.TaskType, DBATask> dbaTasksMap = new HashMap<>();
                NodeList taskNL = typeNode.getElementsByTagName("task");				//NO I18N
                // Each <task> under the type becomes a DBATask keyed by its TaskType. The name
                // must match an enum constant exactly, or valueOf throws IllegalArgumentException;
                // a repeated task name replaces the earlier entry.
                for (int j = 0; j < taskNL.getLength(); j++) {
                    Node taskNode = taskNL.item(j);
                    Element taskEle = (Element)taskNode;
                    NamedNodeMap taskNM = taskNode.getAttributes();
                    TaskType taskType = TaskType.valueOf(taskNM.getNamedItem("name").getNodeValue()); 		//NO I18N
                    DBATask taskObj = new DBATask(taskType);

                    // Optional attributes leave DBATask's own defaults in place when they are
                    // absent.
                    if(taskNM.getNamedItem("scan") != null) {
                        taskObj.setScan(Boolean.valueOf(taskNM.getNamedItem("scan").getNodeValue()));		//NO I18N
                    }

                    //Task Properties
                    Properties taskProps = new Properties();
                    NodeList taskPropNL = taskEle.getElementsByTagName("taskprop");			//NO I18N
                    for (int k = 0; k < taskPropNL.getLength(); k++) {
                        NamedNodeMap taskPropNM = taskPropNL.item(k).getAttributes();
                        taskProps.setProperty(taskPropNM.getNamedItem("name").getNodeValue(), taskPropNM.getNamedItem("value").getNodeValue());			//NO I18N
                    }
                    // Skip lists depend on the database: the key is skip.tables.pgsql on
                    // PostgreSQL and skip.tables.mssql otherwise. Values are lower-cased and split
                    // on commas, so "Foo,Bar" gives {foo, bar}.
                    String skipTableDB =dbaParams.isPgSQLDB? "pgsql":"mssql";// NO I18N
                    if(taskProps.getProperty("skip.tables."+skipTableDB) != null) {	//NO I18N
                        taskObj.setSkipTables(new HashSet<>(Arrays.asList(taskProps.getProperty("skip.tables."+skipTableDB).toLowerCase().split(","))));	//NO I18N
                    }

                    //If there are sub tasks, then populate
                    Map<DBASubTask.SubTaskType, DBASubTask> dbaSubTasksMap = new HashMap<>();

                    // Subtasks are found among all descendants of the task element, with the same
                    // exact-name and last-one-wins rules as tasks.
                    NodeList subTaskNL = taskEle.getElementsByTagName("subtask");				//NO I18N
                    for (int k = 0; k < subTaskNL.getLength(); k++) {
                        Node subTaskNode = subTaskNL.item(k);
                        Element subTaskEle = (Element)subTaskNode;
                        NamedNodeMap subTaskNM = subTaskNode.getAttributes();
                        SubTaskType subTaskType = SubTaskType.valueOf(subTaskNM.getNamedItem("name").getNodeValue()); 		//NO I18N
                        DBASubTask subTaskObj = new DBASubTask(subTaskType);

                        if(subTaskNM.getNamedItem("scan") != null) {
                            subTaskObj.setScan(Boolean.valueOf(subTaskNM.getNamedItem("scan").getNodeValue()));		//NO I18N
                        }
                        if(subTaskNM.getNamedItem("action") != null) {
                            subTaskObj.setAction(Boolean.valueOf(subTaskNM.getNamedItem("action").getNodeValue()));		//NO I18N
                        }
                        if(subTaskNM.getNamedItem("block") != null) {
                            subTaskObj.setBlock(Boolean.valueOf(subTaskNM.getNamedItem("block").getNodeValue()));		//NO I18N
                        }

                        //SubTask Properties
                        Properties subTaskProps = new Properties();
                        NodeList subTaskPropNL = subTaskEle.getElementsByTagName("subtaskprop");			//NO I18N
                        for (int l = 0; l < subTaskPropNL.getLength(); l++) {
                            Node subTaskPropNode = subTaskPropNL.item(l);
                            NamedNodeMap subTaskPropNM = subTaskPropNode.getAttributes();
                            subTaskProps.setProperty(subTaskPropNM.getNamedItem("name").getNodeValue(), subTaskPropNM.getNamedItem("value").getNodeValue());			//NO I18N
                        }

                        // The same database-specific skip.tables rule as for the task, applied to
                        // each subtask.
                        if(subTaskProps.getProperty("skip.tables."+skipTableDB) != null) {	//NO I18N
                            subTaskObj.setSkipTables(new HashSet<>(Arrays.asList(subTaskProps.getProperty("skip.tables."+skipTableDB).toLowerCase().split(","))));	//NO I18N
                        }

                        //SubTask Action Exclusion Properties
                        if((actionTablesProps!=null) && (actionTablesProps.getProperty(DBAConstants.ACTION_SKIP+subTaskType.toString()+"_"+skipTableDB.toUpperCase())) != null) {	//NO I18N
                        	subTaskObj.setActionSkipTables(new HashSet<>(Arrays.asList(actionTablesProps.getProperty(DBAConstants.ACTION_SKIP+subTaskType.toString()+"_"+skipTableDB.toUpperCase()).trim().toLowerCase().split(","))));	//NO I18N
                        }

                        //SubTask Action Whitelisting Properties
                        if((actionTablesProps!=null) && (actionTablesProps.getProperty(DBAConstants.ACTION_WHITELIST+subTaskType.toString())) != null) {	//NO I18N
                        	subTaskObj.setActionWhiteListTables(new HashSet<>(Arrays.asList(actionTablesProps.getProperty(DBAConstants.ACTION_WHITELIST+subTaskType.toString()).trim().toLowerCase().split(","))));	//NO I18N
                        }

                        dbaSubTasksMap.put(subTaskType, subTaskObj);
                    }
                    // A task with no subtasks gets an empty map rather than null.
                    taskObj.setSubTasks(dbaSubTasksMap);
                    dbaTasksMap.put(taskType, taskObj);
                }
                builder.setDBATasks(dbaTasksMap);

                AnalyzerConfig analyzerConfig = builder.build();
                
                // Set on the built config rather than the builder; when absent, AnalyzerConfig
                // keeps its own default count.
                if (typeProps.getProperty("maintain.log.folder.count") != null) {
                	analyzerConfig.setLogFolderCount(Integer.parseInt(typeProps.getProperty("maintain.log.folder.count")));
                }
                
                // Each table list is read from initializeProps first and falls back to the type
                // property of the same key, so a caller value overrides the XML. Scan names for
                // the data dictionary keep their case, while skip names are lower-cased.
                if(initializeProps.getProperty(DBAConstants.PROPS_SCAN_DD_TABLES, typeProps.getProperty(DBAConstants.PROPS_SCAN_DD_TABLES)) != null) {	//NO I18N
                    analyzerConfig.setDDTablesToScan(new HashSet<>(Arrays.asList(initializeProps.getProperty(DBAConstants.PROPS_SCAN_DD_TABLES, typeProps.getProperty(DBAConstants.PROPS_SCAN_DD_TABLES)).split(","))));     //NO I18N
                    if(initializeProps.getProperty(DBAConstants.PROPS_ADDNL_DD_TABLES, typeProps.getProperty(DBAConstants.PROPS_ADDNL_DD_TABLES)) != null) {	//NO I18N
                        analyzerConfig.setDDTablesToScan(new HashSet<>(Arrays.asList(initializeProps.getProperty(DBAConstants.PROPS_ADDNL_DD_TABLES, typeProps.getProperty(DBAConstants.PROPS_ADDNL_DD_TABLES)).split(","))));     //NO I18N
                    }
                }
                if(initializeProps.getProperty(DBAConstants.PROPS_SKIP_DD_TABLES,  typeProps.getProperty(DBAConstants.PROPS_SKIP_DD_TABLES)) != null) {	//NO I18N
                    analyzerConfig.setDDTablesToSkip(new HashSet<>(Arrays.asList(initializeProps.getProperty(DBAConstants.PROPS_SKIP_DD_TABLES, typeProps.getProperty(DBAConstants.PROPS_SKIP_DD_TABLES)).toLowerCase().split(","))));      //NO I18N
                }
                // This check runs after the setters above, but the exception still discards the
                // whole configuration; it fires when an additional list is given with no scan
                // list.
                if((initializeProps.getProperty(DBAConstants.PROPS_SCAN_DD_TABLES, typeProps.getProperty(DBAConstants.PROPS_SCAN_DD_TABLES)) == null) && (initializeProps.getProperty(DBAConstants.PROPS_ADDNL_DD_TABLES, typeProps.getProperty(DBAConstants.PROPS_ADDNL_DD_TABLES)) != null)) {	//NO I18N
                    throw new RuntimeException("Additional DD tables cannot be given when scan DD tables is emtpy");	//NO I18N
                }

                // Schema table lists use the same caller-first lookup, but every list is
                // lower-cased.
                if(initializeProps.getProperty(DBAConstants.PROPS_SCAN_SCHEMA_TABLES, typeProps.getProperty(DBAConstants.PROPS_SCAN_SCHEMA_TABLES)) != null) {    //NO I18N
                    analyzerConfig.setSchemaTablesToScan(new HashSet<>(Arrays.asList(initializeProps.getProperty(DBAConstants.PROPS_SCAN_SCHEMA_TABLES,typeProps.getProperty(DBAConstants.PROPS_SCAN_SCHEMA_TABLES)).toLowerCase().split(","))));    //NO I18N
                    if(initializeProps.getProperty(DBAConstants.PROPS_ADDNL_SCHEMA_TABLES, typeProps.getProperty(DBAConstants.PROPS_ADDNL_SCHEMA_TABLES)) != null) {  //NO I18N
                        analyzerConfig.setSchemaTablesToScan(new HashSet<>(Arrays.asList(initializeProps.getProperty(DBAConstants.PROPS_ADDNL_SCHEMA_TABLES,typeProps.getProperty(DBAConstants.PROPS_ADDNL_SCHEMA_TABLES)).toLowerCase().split(",")))); // NO I18N
                    }
                }

                if(initializeProps.getProperty(DBAConstants.PROPS_SKIP_SCHEMA_TABLES, typeProps.getProperty(DBAConstants.PROPS_SKIP_SCHEMA_TABLES)) != null) {      //NO I18N
                    analyzerConfig.setSchemaTablesToSkip(new HashSet<>(Arrays.asList(initializeProps.getProperty(DBAConstants.PROPS_SKIP_SCHEMA_TABLES,typeProps.getProperty(DBAConstants.PROPS_SKIP_SCHEMA_TABLES)).toLowerCase().split(",")))); // NO I18N
                }
                // The same rule as for the data dictionary lists: additional schema tables need a
                // scan list.
                if ((initializeProps.getProperty(DBAConstants.PROPS_SCAN_SCHEMA_TABLES, typeProps.getProperty(DBAConstants.PROPS_SCAN_SCHEMA_TABLES)) == null) && (initializeProps.getProperty(DBAConstants.PROPS_ADDNL_SCHEMA_TABLES, typeProps.getProperty(DBAConstants.PROPS_ADDNL_SCHEMA_TABLES)) != null)) {   //NO I18N
                    throw new RuntimeException("Additional schema tables cannot be given when scan schema tables is emtpy"); // NO i18N
                }
                // setting SubTaskType vs TaskType lookup
                logger.log(Level.INFO,"Going to populate SubTaskType vs TaskType lookup");		//NO I18N
                // Reverse map from each subtask type to the task that contains it, which
                // writeIntoLogs resolves through getTaskTypeForSubTaskType. If one subtask type
                // appears under two tasks, the task that survives depends on HashMap iteration
                // order.
                Map<SubTaskType, TaskType> dbaSubTaskVsTaskLookUp = new HashMap<>();
                for(Map.Entry<TaskType, DBATask> dbaTaskEntry : analyzerConfig.getDBATasks().entrySet()) {
                    TaskType key = dbaTaskEntry.getKey();
                    Map<SubTaskType, DBASubTask> value = dbaTaskEntry.getValue().getSubTasks();
                    for(Map.Entry<SubTaskType, DBASubTask> valueEntry : value.entrySet()) {
                        dbaSubTaskVsTaskLookUp.put(valueEntry.getKey(), key);
                    }
                }
                analyzerConfig.setSubTaskVsTaskLookUp(dbaSubTaskVsTaskLookUp);
                return analyzerConfig;
            }
            // Reached when no <type> element matches, including a file that has none.
            throw new RuntimeException("Provide DBA type is not configured");
        }
        catch(Exception e) {
            // Logged here and rethrown, so the catch in doDBHealthCheck marks the run as failed.
            logger.log(Level.SEVERE, "Exception occurred while trying to load configurations ",e);		//NO I18N
            throw e;
        }
    }

    /**
     * Groups tables by issue. Each non-skipped entry in tableDiffMap files its table under a key
     * built from the task and subtask names and IDs, and each non-skipped entry in
     * tableScanFailureMap files it under a key from the task type alone. A report file is written
     * only when at least one diff remains, with sections in order: scan failures, issues, fixed
     * issues, granular blocked issues. Errors are logged, not thrown, and the report name is
     * published as the system property dbanalyzer.diff.report.
     */
    private void writeIntoLogs() {
        // Keys are formatted issue strings and values are sets of affected table names; since
        // these are HashMaps, the order of sections in the report is not fixed.
        Map<String, Set<String>> diffvsTableObj = new HashMap<>();
        Map<String, Set<String>> scanFailedvsTableObj = new HashMap<>();

        //table vs diff logs
        for(Map.Entry<String, Map<DBASubTask.SubTaskType, Object>> entry : dbaParams.tableDiffMap.entrySet()) {
            String tableName = entry.getKey();
            Map<DBASubTask.SubTaskType, Object> diffMap = entry.getValue();

            if(!diffMap.isEmpty()) {

                boolean logTableDetails = false;
                for (Map.Entry<DBASubTask.SubTaskType, Object> diffEntry : diffMap.entrySet()) {
                    DBASubTask.SubTaskType subTaskType = diffEntry.getKey();
                    String remarks = diffEntry.getValue().toString();

                    // Entries whose value is "skipped" don't count as issues; the comparison is
                    // exact and case-sensitive.
                    if (remarks.equals("skipped")) continue;
                    logTableDetails = true;

                    TaskType taskType = dbaParams.analyzerConfig.getTaskTypeForSubTaskType(subTaskType);
                    // For example, subtask S with ID 7 under task T with ID 2 gives "TaskType :: T
                    // [ 2 ]  |  SubTaskType :: S [ 7 ] ".
                    String issueType = "TaskType :: " + taskType.toString() + " [ " + taskType.getTaskTypeID() + " ]  |  " + "SubTaskType :: " + subTaskType.toString() + " [ " + subTaskType.getSubTaskTypeID() + " ] ";
                    // getOrDefault followed by put creates the set on first use; a table that
                    // appears twice under one key is counted once.
                    Set<String> tableNameSet = diffvsTableObj.getOrDefault(issueType, new HashSet<>());
                    tableNameSet.add(tableName);
                    diffvsTableObj.put(issueType, tableNameSet);
                }
                // The whole diff map, skipped entries included, is logged once for each table with
                // at least one real issue.
                if (logTableDetails)
                    logger.log(Level.INFO, "TableName :: {0} | Issue Detail :: {1}", new Object[]{tableName, diffMap});
            }
        }

        //table vs scan failure logs
        for(Map.Entry<String, Map<DBATask.TaskType, String>> entry : dbaParams.tableScanFailureMap.entrySet()) {
            String tableName = entry.getKey();
            Map<DBATask.TaskType, String> failureMap = entry.getValue();

            if(!failureMap.isEmpty()) {

                boolean logTableDetails = false;
                for (Map.Entry<DBATask.TaskType, String> failureEntry : failureMap.entrySet()) {
                    DBATask.TaskType taskType = failureEntry.getKey();
                    String remarks = failureEntry.getValue().toString();

                    if (remarks.equals("skipped")) continue;

                    logTableDetails = true;
                    // Scan failures are grouped by task type only, e.g. "TaskType :: T [ 2 ] ".
                    String issueType = "TaskType :: " + taskType.toString() + " [ " + taskType.getTaskTypeID() + " ] ";
                    Set<String> tableNameSet = scanFailedvsTableObj.getOrDefault(issueType, new HashSet<>());
                    tableNameSet.add(tableName);
                    scanFailedvsTableObj.put(issueType, tableNameSet);
                }
                if (logTableDetails)
                    logger.log(Level.INFO, "TableName :: {0} | Issue Detail :: {1}", new Object[]{tableName, failureMap});
            }
        }

        // No report is produced without diffs, even if scan failures were recorded.
        if(diffvsTableObj.isEmpty()) {
            logger.log(Level.CONFIG, "Diff does not exists. Hence skipping report.");		//NO I18N
            return;
        }

        BufferedWriter bufferedWriter = null;
        try {
            // MMMd_HHmmss uses the default locale's month abbreviation and has no year.
            String fileName = DBAConstants.LOG_FOLDER_PATH + File.separator + DBAConstants.LOG_REPORT_FILE_NAME_PREFIX+(new SimpleDateFormat("MMMd_HHmmss")).format(new Date())+".txt";		//NO I18N
            File diffFile = new File(fileName);

            // The return value is not needed, because FileWriter opens the file for overwriting
            // whether or not it already existed.
            diffFile.createNewFile();
            bufferedWriter = new BufferedWriter(new FileWriter(diffFile));
            // Scan failures come first, and only when there are any.
            if(!scanFailedvsTableObj.isEmpty()) {
                bufferedWriter.write("***************************** DBAnalyzerScan :: Failures ************************************");
                bufferedWriter.newLine();

                for(Map.Entry<String, Set<String>> entry : scanFailedvsTableObj.entrySet())
                {
                    bufferedWriter.write("---------------------------------------------------------------------------------------------------");
                    bufferedWriter.newLine();
                    bufferedWriter.write(entry.getKey());
                    bufferedWriter.newLine();
                    // Table sets print through Set.toString, e.g. [a, b], followed by their size.
                    bufferedWriter.write("Table List           \t:: "+ entry.getValue());
                    bufferedWriter.newLine();
                    bufferedWriter.write("Affected Table Count\t:: "+ entry.getValue().size());
                    bufferedWriter.newLine();
                    bufferedWriter.write("---------------------------------------------------------------------------------------------------");
                    bufferedWriter.newLine();
                }

                bufferedWriter.write("***************************************************************************************************");
                bufferedWriter.newLine();
            }

            bufferedWriter.write("***************************** DBAnalyzerScan :: Issues ************************************");
            bufferedWriter.newLine();

            for(Map.Entry<String, Set<String>> entry : diffvsTableObj.entrySet())
            {
                bufferedWriter.write("---------------------------------------------------------------------------------------------------");
                bufferedWriter.newLine();
                bufferedWriter.write(entry.getKey());
                bufferedWriter.newLine();
                bufferedWriter.write("Table List           \t:: "+ entry.getValue());
                bufferedWriter.newLine();
                bufferedWriter.write("Affected Table Count\t:: "+ entry.getValue().size());
                bufferedWriter.newLine();
                bufferedWriter.write("---------------------------------------------------------------------------------------------------");
                bufferedWriter.newLine();
            }

            // No newline follows this closing line; each later section writes two newlines before
            // its header.
            bufferedWriter.write("***************************************************************************************************");
            // fixedIssuesMap and granularBlockedMap may be null; null and empty both just log a
            // skip message.
            if(dbaParams.fixedIssuesMap != null && !dbaParams.fixedIssuesMap.isEmpty()) {
            	bufferedWriter.newLine();
                bufferedWriter.newLine();
                
            	bufferedWriter.write("***************************** DBAnalyzerAction :: Fixed Issues ************************************");
                bufferedWriter.newLine();
                
                for (Entry<String, List<SubTaskType>> fixedIssueEntry : dbaParams.fixedIssuesMap.entrySet()) {
                	bufferedWriter.write("Tablename :: [ "+ fixedIssueEntry.getKey()+" ] Issues Fixed :: [ "+fixedIssueEntry.getValue()+" ]");	//NO I18N
                	bufferedWriter.newLine();
                }

                bufferedWriter.write("***************************************************************************************************");
            } else {
            	logger.log(Level.INFO, "fixedIssuesMap is empty. Hence skipping report.");	//NO I18N
            }
            
            if(dbaParams.granularBlockedMap != null && !dbaParams.granularBlockedMap.isEmpty()) {
            	bufferedWriter.newLine();
                bufferedWriter.newLine();
                
            	bufferedWriter.write("***************************** DBAnalyzer :: Granular Analysis ************************************");
                bufferedWriter.newLine();
                
                for (Entry<String, List<SubTaskType>> granularBlockEntry : dbaParams.granularBlockedMap.entrySet()) {
                	bufferedWriter.write("Tablename :: [ "+ granularBlockEntry.getKey()+" ] Blocked Issues :: [ "+granularBlockEntry.getValue()+" ]");	//NO I18N
                	bufferedWriter.newLine();
                }

                bufferedWriter.write("***************************************************************************************************");
            } else {
            	logger.log(Level.INFO, "granularBlockedMap is empty. Hence skipping report.");	//NO I18N
            }
            
            // Flushed before the success message so the file is complete when its name is logged
            // and published.
            bufferedWriter.flush();

            logger.log(Level.CONFIG, "Diff exists. Diff report {0} is created.", diffFile.getName());

            // Expose the report file name to callers
            System.setProperty("dbanalyzer.diff.report", diffFile.getName());		//NO I18N
        } catch (Exception e) {
            // Report errors are only logged, so they do not change the health check result.
            logger.log(Level.SEVERE, "Exception occurred while generating diff report ", e);	//NO I18N

        } finally {
            // Closed in finally so the file handle is released even when writing fails.
            if(bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception occurred while closing bufferedWriter ", e);	//NO I18N

                }
            }
        }
    }
}
