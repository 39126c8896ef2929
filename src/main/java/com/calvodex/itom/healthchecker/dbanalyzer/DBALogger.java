package com.calvodex.itom.healthchecker.dbanalyzer;

import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Binds the analyzer's logger to the log file of a run.
 */
public class DBALogger {

    private static final DBALogger INSTANCE = new DBALogger();

    private DBALogger() {
    }

    public static DBALogger getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the named logger writing to a file handler on the given FileHandler pattern (e.g.
     * DBAnalyzer_STANDALONE_%g.txt). Earlier handlers are closed and removed, so only the file of
     * the latest run is written. The level keeps the CONFIG milestones.
     */
    public Logger getLogger(String loggerName, String pattern, boolean append, DBAConstants.DBAType dbaType) {
        Logger logger = Logger.getLogger(loggerName);
        for (Handler handler : logger.getHandlers()) {
            handler.close();
            logger.removeHandler(handler);
        }
        try {
            FileHandler fileHandler = new FileHandler(pattern, append);
            fileHandler.setFormatter(new SimpleFormatter());
            fileHandler.setLevel(Level.ALL);
            logger.addHandler(fileHandler);
            logger.setUseParentHandlers(false);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to create the log file for " + dbaType, e);	//NO I18N
        }
        logger.setLevel(Level.CONFIG);
        return logger;
    }
}
