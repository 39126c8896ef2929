package com.calvodex.itom.healthchecker.dbanalyzer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBAExternalHooks {

    private static Logger logger = Logger.getLogger(DBAConstants.LOGGER_NAME);

    protected DBAExternalHooks() {

    }
    /**
     * Perform Action before analyzing DB
     */
    protected void preAnalyzerUtil(Connection con, int baseBuildNumber, boolean isPgSQLDB, DBAConstants.DBAType dbaType){
        try{
            logger.log(Level.INFO, "Entered into preAnalyzerUtil");
            //Execute Pre Analyzer Tasks Externally
            doIPSLAStaleCleanUpExternally(con, baseBuildNumber, isPgSQLDB, dbaType);
        } catch (Exception e){
            logger.log(Level.SEVERE, "Exception occurred in preAnalyzerUtil ", e);
        }
    }

    /**
     * Hook for client specific Null Column Action
     */
    protected void doNullColActionExternally(Connection con, String tableName, List<String> columnList){
        try{
            // Every table falls through to default, so this hook only logs a warning. A
            // table-specific action would be added as a case here. A null tableName makes the
            // switch throw, and that is caught below.
            switch (tableName) {
                default:
                    logger.log(Level.WARNING, "{0}NullColAction flow is not specified externally for tableName :: {1}", new Object[]{DBAConstants.DB_ACTION, tableName});
                    break;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in doNullColActionExternally ", e);
        }
    }

    /**
     * Hook for client specific Unique Column Action
     */
    protected void doUniqueColActionExternally(Connection con, String tableName, List<String> columnList){
        try{
            switch (tableName) {
                default:
                    logger.log(Level.WARNING, "{0}UniqueColAction flow is not specified externally for tableName :: {1}", new Object[]{DBAConstants.DB_ACTION, tableName});
                    break;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in doUniqueColActionExternally ", e);
        }
    }

    /**
     * Hook for client specific Size Reduction Action
     */
    protected void doSizeRedActionExternally(Connection con, String tableName, Map<String, Integer> columnMaxSizeMap){
        try{
            switch (tableName) {
                default:
                    logger.log(Level.WARNING, "{0}SizeRedAction flow is not specified externally for tableName :: {1}", new Object[]{DBAConstants.DB_ACTION, tableName});
                    break;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in doSizeRedActionExternally ", e);
        }
    }

    /**
     * Hook for client specific Data Type Compatibility Action
     */
    protected void doDataTypeCompActionExternally(Connection con, String tableName, Map<String, String> columnDataTypeMap){
        try{
            switch (tableName) {
                default:
                    logger.log(Level.WARNING, "{0}DataTypeCompAction flow is not specified externally for tableName :: {1}", new Object[]{DBAConstants.DB_ACTION, tableName});
                    break;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in doDataTypeCompActionExternally ", e);
        }
    }

    /**
     * Hook for client specific Primary Key Constraint Modification Action
     */
    protected void doPKConsModActionExternally(Connection con, String tableName, List<String> columnList, List<String> filterColList){
        try{
            switch (tableName) {
                default:
                    logger.log(Level.WARNING, "{0}PKConsModAction flow is not specified externally for tableName :: {1}", new Object[]{DBAConstants.DB_ACTION, tableName});
                    break;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in doPKConsModActionExternally ", e);
        }
    }

    /**
     * Hook for client specific Unique Key Constraint Modification Action
     */
    protected void doUKConsModActionExternally(Connection con, String tableName, Map<String, List<String>> columnDetMap){
        try {
            switch (tableName) {
                default:
                    logger.log(Level.WARNING, "{0}UKConsModAction flow is not specified externally for tableName :: {1}", new Object[]{DBAConstants.DB_ACTION, tableName});
                    break;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in doUKConsModActionExternally ", e);
        }
    }

    /**
     * Hook for client specific Column Null Rows Action
     */
    protected void doColumnNullRowsActionExternally(Connection con, String tableName, List<String> columnList) {
        try {
            switch (tableName) {
                default:
                    logger.log(Level.WARNING, "{0}ColumnNullRowsAction flow is not specified externally for tableName :: {1}", new Object[]{DBAConstants.DB_ACTION, tableName});
                    break;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in doColumnNullRowsActionExternally ", e);
        }
    }

    /**
     * Hook for client specific Duplicate Rows Action
     */
    protected void doDuplicateRowsActionExternally(Connection con, String tableName, List<String> columnList) {
        try {
            switch (tableName) {
                default:
                    logger.log(Level.WARNING, "{0}DuplicateRowsAction flow is not specified externally for tableName :: {1}", new Object[]{DBAConstants.DB_ACTION, tableName});
                    break;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in doDuplicateRowsActionExternally ", e);
        }
    }

    /**
     * Hook for client specific Orphaned Rows Action
     */
    protected void doOrphanedRowsActionExternally(Connection con, String tableName) {
        try {
            switch (tableName) {
                default:
                    logger.log(Level.WARNING, "{0}OrphanedRowsAction flow is not specified externally for tableName :: {1}", new Object[]{DBAConstants.DB_ACTION, tableName});
                    break;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in doOrphanedRowsActionExternally ", e);
        }
    }

    /**
     * Function to invoke validate clean up for Stale entries present in META Table & Dynamic Table generated by PPM
     */
    private void doIPSLAStaleCleanUpExternally(Connection con, int baseBuildNumber, boolean isPgSQLDB, DBAConstants.DBAType dbaType) {
        try {
            logger.log(Level.INFO, "{0}doIPSLAStaleCleanUpExternally::Base BuildNumber={1} , isPgsqlDB={2}", new Object[]{DBAConstants.DB_ACTION, baseBuildNumber, isPgSQLDB});
            // A null connection is logged and the cleanup is skipped, so no exception reaches
            // preAnalyzerUtil.
            if (con == null) {
                logger.log(Level.INFO, "{0}doIPSLAStaleCleanUpExternally:: DB Connection is NULL. IPSLA Stale cleanup is skipped", new Object[]{DBAConstants.DB_ACTION});
                return;
            }
            // Cleanup runs only for PPM databases whose base build is lower than 127316. For every
            // other database type or build, nothing is done.
            if(dbaType == DBAConstants.DBAType.PPM && baseBuildNumber < 127316) { //Only for PPM DBs with a base build below 127316
                handleIPSLAStaleEntriesInDB(con, isPgSQLDB);
            }
        }catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in doIPSLAStaleCleanUpExternally ", ex);
        }
    }

    /**
     * Function to validate and delete stale data from META Table & Dynamic Tables
     */
    private boolean handleIPSLAStaleEntriesInDB(Connection con, boolean isPgSQLDB) {
        // The method returns true only when every step finishes without an exception.
        logger.log(Level.INFO, "{0}handleIPSLAStaleEntriesInDB::IPSLA Stale cleanup initated", new Object[]{DBAConstants.DB_ACTION});
        ResultSet rs = null;
        PreparedStatement ps = null;
        int bulkUpdateSize = 100; //The Bulk Update Size limt is set to 100
        try {
            // When the fetch fails, null comes back and nothing is cleaned up: empty sets would
            // make every IPSLA MetaTable row look missing from both the database and TableDetails.
            Map<String, Set<String>> metaTblMap = getIPSLAMetaTableEntryDetails(con, isPgSQLDB); //Fetch the Stale Entries Details
            if (metaTblMap == null) {
                return Boolean.FALSE;
            }
            // A fetched map always holds both keys, so these sets are never null.
            Set<String> tablesInTDSet = metaTblMap.get("tablesInTD");
            Set<String> tablesInDBSet = metaTblMap.get("tablesInDB");
            logger.log(Level.INFO, "{0}handleIPSLAStaleEntriesInDB::IPSLA Tables in DB {1}", new Object[]{DBAConstants.DB_ACTION, tablesInDBSet});
            logger.log(Level.INFO, "{0}handleIPSLAStaleEntriesInDB::IPSLA Tables in TD {1}", new Object[]{DBAConstants.DB_ACTION, tablesInTDSet});
            
            if (tablesInTDSet != null && tablesInTDSet.size() > 0) {
                List<String> cleanUpTblList = new ArrayList<>();
                Iterator<String> it = tablesInTDSet.iterator();
                while (it.hasNext()) { //Iterate the Talble Names from TD
                    String chkTableName = it.next();
                    // A table listed in TableDetails but absent from INFORMATION_SCHEMA is stale.
                    // Both sets hold lowercased names, which matches the LOWER() comparison in the
                    // delete queries.
                    if (tablesInDBSet.contains(chkTableName)) { //If Table Name present in both TD and DB, Do Not Cleanup
                        continue;
                    } else {
                        cleanUpTblList.add(chkTableName);
                        // Names are deleted in batches of bulkUpdateSize, which keeps each IN list
                        // at no more than 100 bind parameters.
                        if (cleanUpTblList.size() >= bulkUpdateSize) {
                            // The MetaTable rows are removed before the TableDetails rows for the
                            // same batch. If one delete fails, only a false return is produced,
                            // and the loop goes on.
                            deleteStaleEntryFromDB(con, "MetaTable_STALE", cleanUpTblList, null, null);//If Bulk Size Exceed, delete Table Name matching Entries from META Table
                            deleteStaleEntryFromDB(con, "TABLEDETAILS_STALE", cleanUpTblList, null, null);//If Bulk Size Exceed, delete Table Name matching Entries from TD
                            cleanUpTblList = new ArrayList<>();//Once Cleanup is done, re initailize the list
                        }
                    }
                }
                //Perform Cleanup for Entries left in the Table List
                if (cleanUpTblList != null && cleanUpTblList.size() > 0) {
                    deleteStaleEntryFromDB(con, "MetaTable_STALE", cleanUpTblList, null, null);//Perform Cleanup for Entries left in the META Table Name matching Entries
                    deleteStaleEntryFromDB(con, "TABLEDETAILS_STALE", cleanUpTblList, null, null);//Perform Cleanup for Entries left in the TD Table Name matching Entries
                }
            }

            Map<String, Long> dupTableEntryMap = new HashMap<>(); //Map<Table Name, INT ID>    
            Map<String, List<Long>> cleanupTableIDListMap = new HashMap<>();//<Table Name, ID>
            Map<String, Long> currDupTableMap = new HashMap<>();

            String query = "SELECT ID, ARCHIVETABLENAME, LOOKUPTABLENAME, ENDTIME FROM MetaTable where LOOKUPTABLENAME IN ('TotalStatistics','RoundTripTime','Errors','VOIPJitter','VOIPJitterSD','VOIPJitterDS','VOIPJitterErrors','VideoData','VideoSD','VideoViolation','TotalStatistics_Daily','RoundTripTime_Daily','Errors_Daily','VOIPJitter_Daily','VOIPJitterSD_Daily','VOIPJitterDS_Daily','VOIPJitterErrors_Daily','VideoData_Daily','VideoSD_Daily','VideoViolation_Daily') ORDER BY LOOKUPTABLENAME,FROMTIME";
            ps = con.prepareStatement(query);


            rs = ps.executeQuery();
            while (rs.next()) { //Iterate Archive Table Info from META Table
                // If ID or ENDTIME is null or not numeric, an exception is thrown here. The catch
                // below then ends the method with false, and none of the MetaTable ID cleanup
                // runs.
                Long tblID = Long.valueOf(rs.getString(1).trim());
                String archiveTableName = rs.getString(2).trim();
                // The result of this call is discarded. If LOOKUPTABLENAME is null, the trim call
                // throws, and that aborts the whole pass.
                rs.getString(3).trim();
                Long endTime = Long.parseLong(rs.getString(4));

                String archiveTableNameLwr = archiveTableName.toLowerCase();
                // Names in both sets are lowercase, from LOWER() in the fetch queries, so the
                // comparison uses the lowercased archive name. The map key, however, keeps the
                // original case, because the later delete matches ARCHIVETABLENAME exactly.
                if (!tablesInTDSet.contains(archiveTableNameLwr) && !tablesInDBSet.contains(archiveTableNameLwr)) {//If this Table Name is missing in DB and TD, then cleanup this METATABLE entry.
                    List<Long> tblToDelIDList = cleanupTableIDListMap.get(archiveTableName);
                    if (tblToDelIDList == null) {
                        tblToDelIDList = new ArrayList<>();
                        cleanupTableIDListMap.put(archiveTableName, tblToDelIDList);
                    }
                    tblToDelIDList.add(tblID); //Add this Table ID to the cleanup ID List if its ARCHIVE TABLE is missing in DB and TD
                    continue;
                }

                Long prevTblId = null;
                Long prevCurrTblId = null;

                // Rows come ordered by LOOKUPTABLENAME, then FROMTIME. Among rows with ENDTIME -1
                // for one archive table, each new row replaces the one seen before it, so only the
                // last such row is kept. The earlier ID, and any archive ID already held for that
                // name, are queued for deletion.
                if (endTime == -1) { //Current table entries have ending time -1. Retain only the latest Current table and delete all other entries
                    prevCurrTblId = currDupTableMap.get(archiveTableName);
                    currDupTableMap.put(archiveTableName, tblID);
                    prevTblId = dupTableEntryMap.get(archiveTableName); //<Table Name, Table ID>

                } else {
                    // Until a current (-1) row has been seen for this archive table, each archive
                    // row replaces the earlier one, so only the newest is kept. Once a current row
                    // has been seen, every later archive row for that name is queued for deletion.
                    if (currDupTableMap.get(archiveTableName) == null) { //Retain the Tables with fromTime asc for matching Archive Table Name.
                        prevTblId = dupTableEntryMap.get(archiveTableName);
                        dupTableEntryMap.put(archiveTableName, tblID);
                    } else {
                        prevTblId = tblID;
                    }
                }

                // This is the first row seen for this archive table name, so there is nothing to
                // delete yet.
                if (prevTblId == null && prevCurrTblId == null) {
                    continue;
                }

                List<Long> tblToDelIDList = cleanupTableIDListMap.get(archiveTableName);
                if (tblToDelIDList == null) {
                    tblToDelIDList = new ArrayList<>();
                    cleanupTableIDListMap.put(archiveTableName, tblToDelIDList);
                }
                if (prevTblId != null) {
                    tblToDelIDList.add(prevTblId);
                }
                if (prevCurrTblId != null) {
                    tblToDelIDList.add(prevCurrTblId);
                }
            }
            logger.log(Level.INFO, "{0}handleIPSLAStaleEntriesInDB::MetaTables Entries with IDs marked for Cleanup {1}", new Object[]{DBAConstants.DB_ACTION, cleanupTableIDListMap});

            for (Map.Entry<String, List<Long>> entry : cleanupTableIDListMap.entrySet()) {
                List<Long> tblIDList = entry.getValue();
                String archiveTableName = entry.getKey();
                int maxSize = 100, total = tblIDList.size();
                // This is the ceiling of total/maxSize. 250 gives 3 and 200 gives 2. An empty list
                // gives 0, so no delete is issued for it.
                int totalItr = (total % maxSize == 0) ? (total / maxSize) : (total / maxSize) + 1;
                int fromIndex = 0, toIndex = maxSize;
                for(int i=0; i< totalItr; i++) {
                    // subList returns a view of tblIDList, so the IDs are not copied; tblIDList
                    // must not change while the batches are deleted. For example, 250 IDs run as 3
                    // batches: [0,100), [100,200) and [200,250).
                    List<Long> subList = toIndex > total ? tblIDList.subList(fromIndex, total) : tblIDList.subList(fromIndex, toIndex);
                    deleteStaleEntryFromDB(con, "MetaTable_ARCHIVE_CLEANUP", null, subList, archiveTableName);//Delete the Stale Entries From REF TABLE
                    fromIndex += maxSize;
                    // toIndex is set to (i+2)*maxSize and not toIndex+maxSize, but with a fixed
                    // maxSize the two give the same result. The subList call above caps it at
                    // total for the last, partial batch.
                    toIndex = (i+2) * maxSize;
                } 
            }
            logger.log(Level.INFO, "{0}handleIPSLAStaleEntriesInDB::IPSLA Stale cleanup completed", new Object[]{DBAConstants.DB_ACTION});
            return Boolean.TRUE;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured in handleIPSLAStaleEntriesInDB", ex);
        } finally {
            try {
                try {
                    if(rs != null) {
                        rs.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    if(ps != null) {
                        ps.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Function to perform Stale Entry cleanup from META Table & Table Details
     */
    private boolean deleteStaleEntryFromDB(Connection con, String action, List<String> tblNameList, List<Long> tblIdList, String archiveTblName) {
    	if(con == null) {
            return Boolean.FALSE;
        }
    	PreparedStatement ps=null;
    	Boolean executeStatus=Boolean.FALSE;
        int size=0;
        try {
            StringBuilder qrySB = new StringBuilder();
            if("MetaTable_STALE".equals(action)) { //Cleanup Query for META Table
                // If the name list is null, size stays 0 and the method returns false before any
                // SQL is prepared.
                if(tblNameList != null){
                    qrySB.append("DELETE FROM MetaTable WHERE LOWER(ARCHIVETABLENAME) IN ");
                    size = tblNameList.size();
                }
            } else if("TABLEDETAILS_STALE".equals(action)) { //Cleanup Query for TABLE DETAILS
                if(tblNameList != null){
                    qrySB.append("DELETE FROM TABLEDETAILS WHERE LOWER(TABLE_NAME) IN ");
                    size = tblNameList.size();
                }
            } else if("MetaTable_ARCHIVE_CLEANUP".equals(action)) {
                // Both the archive name and the ID list are required. If either is missing, size
                // stays 0 and the method returns false.
                if(archiveTblName != null && tblIdList != null){
                    qrySB.append("DELETE FROM MetaTable WHERE ARCHIVETABLENAME=? AND ID IN ");
                    size = tblIdList.size();
                }
            }else {
                logger.log(Level.INFO, "{0}deleteStaleEntryFromDB::Invalid Action {1}. Hence Returned", new Object[] {DBAConstants.DB_ACTION, action});
                return Boolean.FALSE;
            } 
            
            // An empty list would produce "IN ()", which is not valid SQL, so it is skipped here.
            if (size == 0) {
                logger.log(Level.INFO, "{0}deleteStaleEntryFromDB::Skip Cleanup as no data available for cleanup during - {1}", new Object[]{DBAConstants.DB_ACTION, action});
                return Boolean.FALSE;
            }

            // This builds one placeholder per value. A size of 3 gives "?,?,?", and the statement
            // is then "... IN (?,?,?)".
            StringBuilder critSB = new StringBuilder();
            critSB.append("?");
            for(int i=1;i<size; i++) {
                critSB.append(",?");
            }
            
            ps = con.prepareStatement(qrySB.append("(").append(critSB.toString()).append(")").toString());
            
            // In the archive cleanup, parameter 1 is the table name, so the IDs bind from index 2.
            // In the name-based deletes, the names bind from index 1.
            int psIndex = 1;
            if("MetaTable_ARCHIVE_CLEANUP".equals(action)) {
                ps.setString(psIndex, archiveTblName);
                psIndex += 1;
                for(int i=0; i< size; i++) {
                    ps.setLong((psIndex + i), (long)(tblIdList.get(i)));
                }
            } else { //Cleanup Query for META Table && TABLE DETAILS
                for(int i=0; i< size; i++) {
                    ps.setString((psIndex + i), (tblNameList.get(i)));
                }
            }
            // The return value is true even when no row matched. Only the success log depends on
            // the update count.
            if(ps.executeUpdate() > 0) {
                logger.log(Level.INFO, "{0}deleteStaleEntryFromDB::Stale Entries deleted successfully during - {1}. Archive Table Name={2} | Dynamic Tables={3} | IDS={4}", new Object[]{DBAConstants.DB_ACTION, action, archiveTblName, tblNameList, tblIdList});
            }
            executeStatus = Boolean.TRUE;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured in deleteStaleEntryFromDB", ex);
            executeStatus = Boolean.FALSE;
        } finally {
            try {
                if(ps != null) {
                    ps.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return executeStatus;
    }
    
    /**
     * Function to fetch the IPSLA dynamic table names present in DB & Table Details
     */
    private Map<String, Set<String>> getIPSLAMetaTableEntryDetails(Connection con, boolean isPgSQLDB) {
        // Two statement and result set pairs are used, so the first query's cursor is closed
        // independently of the second's.
        ResultSet rs = null, rs1 = null;
        PreparedStatement ps = null, ps1 = null;
        Map<String, Set<String>> tableNamesetMap = new HashMap<>();
        Set<String> tablesInDBSet = new HashSet<>();
        Set<String> tablesInTDSet = new HashSet<>();
        tableNamesetMap.put("tablesInDB", tablesInDBSet);
        tableNamesetMap.put("tablesInTD", tablesInTDSet);
        try {
            //Fetch Dynamic Tables Associated with IPSLA Lookup in DB 
            String crit = null;
            // Underscore is a LIKE wildcard, so it is escaped in both branches: as "\\_" for
            // PostgreSQL and as "[_]" otherwise. Without the escape, a prefix such as errors_
            // would also match names like errorsX. PostgreSQL stores unquoted names in lowercase,
            // hence the lowercase literals in that branch.
            if (isPgSQLDB) { //PgSQL DB
                crit = "(TABLE_NAME LIKE 'totalstatistics\\_%' OR TABLE_NAME LIKE 'roundtriptime\\_%' OR TABLE_NAME LIKE 'errors\\_%' OR TABLE_NAME LIKE 'voipjitter\\_%' OR TABLE_NAME LIKE 'voipjittersd\\_%' OR TABLE_NAME LIKE 'voipjitterds\\_%' OR TABLE_NAME LIKE 'voipjittererrors\\_%' OR TABLE_NAME LIKE 'videodata\\_%' OR TABLE_NAME LIKE 'videosd\\_%' OR TABLE_NAME LIKE 'videoviolation\\_%') AND TABLE_NAME NOT IN ('totalstatistics_daily','roundtriptime_daily', 'errors_daily', 'voipjitter_daily', 'voipjittersd_daily', 'voipjitterds_daily','voipjittererrors_daily','videodata_daily','videosd_daily','videoviolation_daily')";
            } else {
                // The NOT IN list removes the _Daily tables, which would otherwise match the LIKE
                // patterns.
                crit = "(TABLE_NAME LIKE 'TotalStatistics[_]%' OR TABLE_NAME LIKE 'RoundTripTime[_]%' OR TABLE_NAME LIKE 'Errors[_]%' OR TABLE_NAME LIKE 'VOIPJitter[_]%' OR TABLE_NAME LIKE 'VOIPJitterSD[_]%' OR TABLE_NAME LIKE 'VOIPJitterDS[_]%' OR TABLE_NAME LIKE 'VOIPJitterErrors[_]%' OR TABLE_NAME LIKE 'VideoData[_]%' OR TABLE_NAME LIKE 'VideoSD[_]%' OR TABLE_NAME LIKE 'VideoViolation[_]%' ) AND TABLE_NAME NOT IN ('TotalStatistics_Daily','RoundTripTime_Daily', 'Errors_Daily', 'VOIPJitter_Daily', 'VOIPJitterSD_Daily', 'VOIPJitterDS_Daily','VOIPJitterErrors_Daily','VideoData_Daily','VideoSD_Daily','VideoViolation_Daily')";
            }
  
            // The same criteria are applied to INFORMATION_SCHEMA and to TableDetails, so the two
            // sets can be compared name for name.
            String query = "SELECT LOWER(TABLE_NAME) FROM INFORMATION_SCHEMA.TABLES WHERE " + crit;
            logger.log(Level.INFO, "{0}getIPSLAMetaTableEntryDetails::DBS Query={1}", new Object[]{DBAConstants.DB_ACTION, query});
            ps = con.prepareStatement(query);
            rs = ps.executeQuery();
            while(rs.next()) {
                tablesInDBSet.add(rs.getString(1).trim());
            }
            
            query = "SELECT LOWER(TABLE_NAME) from TableDetails WHERE " + crit;
            logger.log(Level.INFO, "{0}getIPSLAMetaTableEntryDetails::TD Query={1}", new Object[]{DBAConstants.DB_ACTION, query});
            ps1 = con.prepareStatement(query);
            rs1 = ps1.executeQuery();
            while(rs1.next()) {
                tablesInTDSet.add(rs1.getString(1).trim());
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in getIPSLAMetaTableEntryDetails", ex);
            return null;
        } finally {
            try {
                if(rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if(ps != null) {
                    ps.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if(rs1 != null) {
                    rs1.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if(ps1 != null) {
                    ps1.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return tableNamesetMap;
    }
}
