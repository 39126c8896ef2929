package com.calvodex.itom.healthchecker.dbanalyzer;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Main Entry Point of DBAnalyzer as a standalone module/tool.
 */
public class DBAStandaloneExecutor {

    private static Logger logger;

    /**
     * Entry point for running the analyzer on its own; the config sets only the DBA type and
     * everything else is left to DBAStarter.
     */
    public static void main(String[] args) {
        DBAStarter dbaStarter = new DBAStarter(DBAConstants.DBAType.STANDALONE);
        logger = Logger.getLogger(DBAConstants.LOGGER_NAME);
        logger.log(Level.CONFIG, "!!!!************** DBAnalyzer standalone tool **************!!!!");
        Properties configProp = new Properties();
        configProp.put(DBAConstants.PROPS_TYPE_KEY, DBAConstants.DBAType.STANDALONE);
        // Exits with 0 when the health check succeeds and with -1 otherwise.
        System.exit(dbaStarter.doDBHealthCheck(configProp) ? 0 : -1);
    }

}
