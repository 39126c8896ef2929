/*
 * Gathers the analyzer's shared names: logger name, log and configuration file paths under the
 * server root, property keys, message tags and error-handling values. It also defines three enums
 * that map an id or string code back to a constant. Each enum fills a static HashMap in its static
 * initializer and refuses duplicate codes by logging at SEVERE and throwing RuntimeException. A
 * clash therefore makes the enum class fail to initialize instead of letting one constant silently
 * replace another in the map.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBAConstants {

    //Server home
    protected static final String SERVER_HOME = PureUtils.rootDir;


    //DBA logger name
    public static final String LOGGER_NAME = "dbanalyzer";
    public static final String LOG_FOLDER_NAME = "DBAnalyzer";
    /**
     * Built once at class initialization from SERVER_HOME with the platform separator, giving
     * <root>/logs/DBAnalyzer; the conf file paths below follow the same pattern under <root>/conf.
     */
    public static final String LOG_FOLDER_PATH = SERVER_HOME+File.separator+"logs"+File.separator+LOG_FOLDER_NAME;
    protected static final String LOG_FILE_NAME_PREFIX = "DBAnalyzer_";
    protected static final String LOG_REPORT_FILE_NAME_PREFIX = "DBAnalyzer_Report_";
    protected static final String LOG_FOLDER_NAME_PREFIX = "DBAnalyzer_";

    //TaskConfiguration
    public static final String TASKCONFIG_FILE_NAME = "dbataskconfig.xml";
    public static final String TASKCONFIG_FILE_PATH = SERVER_HOME+File.separator+"conf"+File.separator+TASKCONFIG_FILE_NAME;
    public static final String TASKPROPS_FILE_NAME = "dbatask.properties";
    public static final String TASKPROPS_FILE_PATH = SERVER_HOME+File.separator+"conf"+File.separator+TASKPROPS_FILE_NAME;

    //PROPERTIES_ARGUMENTS
    public static final String PROPS_TYPE_KEY = "DBAType";
    public static final String PROPS_TASKCONFIG_PATH_KEY = "DBATaskConfigFile";
    public static final String PROPS_SCAN_DD_TABLES = "scan.dd.tables";
    public static final String PROPS_SKIP_DD_TABLES = "skip.dd.tables";
    public static final String PROPS_ADDNL_DD_TABLES = "additional.dd.tables";
    public static final String PROPS_SCAN_SCHEMA_TABLES = "scan.schema.tables";
    public static final String PROPS_SKIP_SCHEMA_TABLES = "skip.schema.tables";
    public static final String PROPS_ADDNL_SCHEMA_TABLES = "additional.schema.tables";

    //PPM_ARGUMENT
    public static final String PROPS_PPM_DD_DIFF = "DBADataDicPPMDiff";

    //DD_NEW_CHANGE ARGUMENTS
    public static final String PROPS_DD_NEW_CHANGE_DETAILS = "DDNewChangeDetails";
    public static final String PROPS_DD_TABLE_NEW_TD_DETAILS = "DDTableNewTDDetails";
    public static final String PROPS_DD_NOT_NULL_ADDED_COLUMN = "DDNotNullAddedCol";
    public static final String PROPS_DD_UK_ADDED_COLUMN = "DDUKAddedCol";
    public static final String PROPS_DD_MAX_SIZE_REDUCED_COLUMN = "DDMaxSizeReducedCol";
    public static final String PROPS_DD_DATA_TYPE_MODIFIED_COLUMN = "DDDTModifiedCol";
    public static final String PROPS_DD_PK_CONSTRAINT_MODIFIED_COLUMN = "DDPKConsModifiedCol";
    public static final String PROPS_DD_UK_CONSTRAINT_MODIFIED_COLUMN = "DDUKConsModifiedCol";

    //MESSAGES
    public static final String DB_ACTION = " [DB_ACTION] ";
    /**
     * Like DB_ACTION, these tags carry a space on each side, so they can be concatenated between
     * other message text without adding separators.
     */
    public static final String DB_ERROR = " [DB_ERROR] ";
    public static final String DB_SCAN = " [DB_SCAN] ";

    //ERROR_HANDLING
    public static final int MAX_CORRUPTION_HANDLE_COUNT = 3;
    public static final String ACTION_SKIP = "ACTION_SKIP_";
    public static final String ACTION_WHITELIST = "ACTION_WHITELIST_";

    /**
     * Possible DBA types
     */
    public enum DBAType{
        SCHEDULER(1),
        PPM(2),
        STANDALONE(3),
        BACKUP(4),
        DBMIGRATION(5);

        /**
         * Used as the key for the reverse lookup in getDBAType, so each constant's id has to be
         * different from every other.
         */
        private int dbaTypeID;
        /**
         * Declared above the static block. Enum constants are created first, and then static
         * fields and blocks run in text order, so the map already exists when the loop fills it.
         */
        private static Map<Integer, DBAType> lookup = new HashMap<>();

        DBAType(int dbaTypeID){
            this.dbaTypeID = dbaTypeID;
        }

        public int getDBATypeID(){ return dbaTypeID; }

        static {
            // A repeated id throws here during class initialization; for example, adding a
            // constant with id 2 again would make the first use of DBAType fail.
            for(DBAType dbaType:DBAType.values()){
                int dbaTypeID = dbaType.getDBATypeID();
                if(lookup.containsKey(dbaTypeID)){
                    Logger.getLogger(LOGGER_NAME).log(Level.SEVERE, "Same 'dbaTypeID' cannot be configured for multiple 'DBAType'");
                    throw new RuntimeException("Same 'dbaTypeID' cannot be configured for multiple 'DBAType'");
                }else{
                    lookup.put(dbaTypeID, dbaType);
                }
            }
        }

        /**
         * Returns null for any id with no constant, such as 0 or 6.
         */
        public static DBAType getDBAType(int dbaTypeID){
            return lookup.get(dbaTypeID);
        }
    }

    /**
     * Types of block based on Datadic difference
     */
    protected enum GranularBlock{
        ADDED("ADDED"),
        ADDED_TABLE("ADDEDTABLE"),
        ADDED_COLUMN("ADDEDCOLUMN"),
        ADDED_FK("ADDEDFK"),
        ADDED_UK("ADDEDUK"),
        ADDED_IDX("ADDEDIDX"),
        MODIFIED("MODIFIED"),
        MODIFIED_COLUMN("MODIFIEDCOLUMN"),
        MODIFIED_PK("MODIFIEDPK"),
        MODIFIED_FK("MODIFIEDFK"),
        MODIFIED_UK("MODIFIEDUK"),
        MODIFIED_IDX("MODIFIEDIDX"),
        DROPPED("DROPPED"),
        DROPPED_COLUMN("DROPPEDCOLUMN"),
        DROPPED_FK("DROPPEDfK"),
        DROPPED_UK("DROPPEDUK"),
        DROPPED_IDX("DROPPEDIDX");

        private String type = "";
        private static Map<String, GranularBlock> lookup = new HashMap<>();

        GranularBlock(String type){
            this.type = type;
        }

        protected String getType(){
            return this.type;
        }

        /**
         * Matches only the exact stored string, case included, and returns null otherwise; for
         * example, DROPPED_FK is found only by "DROPPEDfK".
         */
        protected static GranularBlock getgranularBlock(String type){
            return lookup.get(type);
        }

        static {
            // The same duplicate guard as DBAType, here keyed by the type string.
            for(GranularBlock granularBlock:GranularBlock.values()){
                String type = granularBlock.getType();
                if(lookup.containsKey(type)){
                    Logger.getLogger(LOGGER_NAME).log(Level.SEVERE, "Same 'type' cannot be configured for multiple 'Operation' type");
                    throw new RuntimeException("Same 'type' cannot be configured for multiple 'Operation' type");
                }else{
                    lookup.put(type, granularBlock);
                }
            }
        }
    }

    /**
     * Mixes a message text with the one-letter PostgreSQL relkind codes r, t and i, which stand
     * for an ordinary table, its TOAST table and an index. getPgSQLCorruptionType maps either form
     * back to its constant.
     */
    protected enum PgSQLCorruption{
        PGSQL_CORRUPTION_1("No such file or directory"),
        ORGINAL_TABLE("r"),
        TOAST_TABLE("t"),
        INDEX("i");

        private String type = "";
        private static Map<String, PgSQLCorruption> lookup = new HashMap<>();

        PgSQLCorruption(String type){
            this.type = type;
        }

        protected String getType(){
            return this.type;
        }

        /**
         * Matching is exact, so passing a whole error line that merely contains the message text
         * returns null.
         */
        protected static PgSQLCorruption getPgSQLCorruptionType(String type){
            return lookup.get(type);
        }

        static {
            // The duplicate guard reuses the 'Operation' message wording of GranularBlock.
            for(PgSQLCorruption pgSQLCorruption:PgSQLCorruption.values()){
                String type = pgSQLCorruption.getType();
                if(lookup.containsKey(type)){
                    Logger.getLogger(LOGGER_NAME).log(Level.SEVERE, "Same 'type' cannot be configured for multiple 'Operation' type");
                    throw new RuntimeException("Same 'type' cannot be configured for multiple 'Operation' type");
                }else{
                    lookup.put(type, pgSQLCorruption);
                }
            }
        }
    }
}
