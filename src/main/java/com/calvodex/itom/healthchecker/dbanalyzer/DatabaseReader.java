/*
 * Reads table metadata from the live database behind dbaParams.connection and fills
 * dbaParams.tableDefinitionFromDB with one TableDefinition per table, holding its columns, primary
 * key, foreign keys, unique keys and indexes. PostgreSQL is queried through INFORMATION_SCHEMA and
 * the pg_catalog tables; other databases are queried through INFORMATION_SCHEMA and the sys.*
 * catalog views. The public entry builds a single quoted IN list of table names and passes it to
 * four private readers in a fixed order. The column reader must run first, because the key and
 * index readers only attach to tables it has already put in the map. Side maps in dbaParams
 * (textDataTypeColumn, checkConstraintMap, dbSchemaTableInDBvsColumnType) are filled along the
 * way, and every reader wraps its failure in an Exception with its own message.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.nms.util.FileConstants;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class DatabaseReader {

    /**
     * Shared by all instances and tied to the analyzer's logger name, so these timing and query
     * messages show up with the rest of the analyzer output.
     */
    private static Logger logger = Logger.getLogger(DBAConstants.LOGGER_NAME);
    /**
     * Holds both the inputs (connection, database flags, table lists, configuration) and the maps
     * this class writes its results into.
     */
    private DBAParams dbaParams = null;

    /**
     * Stores the shared parameter object; nothing is read from the database until
     * getTableDefinitionFromDB() is called.
     */
    protected DatabaseReader(DBAParams dbaParams) {
        this.dbaParams = dbaParams;
    }

    /**
     * Builds the table list and runs the readers in order: columns, then primary keys, foreign
     * keys, and unique keys with indexes. Foreign keys look up column definitions of both tables,
     * so columns must already be loaded before them.
     */
    protected void getTableDefinitionFromDB() throws Exception {
        try {
            // The key view of the map cannot be appended to, so it is copied into a new list
            // before extra schema tables are added.
            Set<String>tablesList = dbaParams.tableDefinitionFromDD.keySet();    
            List<String> completeTablesList = new ArrayList<>();
            completeTablesList.addAll(tablesList);
            // For PPM the extra tables come from the configuration and may be null, in which case
            // only the data-dictionary tables are scanned. Every other type reads the table names
            // from the schema configuration file instead.
            if(dbaParams.analyzerConfig.getDBAType() == DBAConstants.DBAType.PPM){
                if(dbaParams.analyzerConfig.getSchemaTablesToScan() != null){
                     completeTablesList.addAll(dbaParams.analyzerConfig.getSchemaTablesToScan());
                }
            }else{
                completeTablesList.addAll(new DBSchemaReader(dbaParams).getSchemaTables(FileConstants.DATABASE_SCHEMA_CONF));
            }
            // Example: tables A and B join to "A,B", which becomes "'A','B'" and then "('A','B')",
            // or "('a','b')" on PostgreSQL. An empty list gives "('')", so no rows come back.
            String tables = StringUtils.join(completeTablesList.toArray(new String[completeTablesList.size()]), ",");
            tables = "'"+tables.replaceAll(",", "','")+"'";
            tables = dbaParams.isPgSQLDB ? "("+tables.toLowerCase()+")" : "("+tables+")" ;
            
            // The count includes duplicates, since the same name may come from both sources; the
            // IN list tolerates repeated names.
            logger.log(Level.INFO, "No. of table details to be retrived from Database :: {0}", completeTablesList.size());
            getTableDefinitionFromDB(tables);
            getPKListFromDB(tables);
            getFKListFromDB(tables);
            getIndexesAndUKListFromDB(tables);
            logger.log(Level.FINEST, "Table Details from Database : " + dbaParams.tableDefinitionFromDB.values().toString());
        }
        catch(Exception ex){
            // Any failure, including one from a private reader, is rethrown with the original
            // exception as the cause.
            throw new Exception("Exception occured when getting table Details from DB ",ex);
        }
    }
    
    /**
     * The first query gives one row per column and builds the column definitions. On PostgreSQL a
     * second query then reads check constraints to recover the character limits those constraints
     * encode, and records the constraint names.
     */
    private void getTableDefinitionFromDB(String tablesList)  throws Exception {
        Statement stmt  = null;
        ResultSet rs    = null;
        
        try {
            String tableName        = "";
            String columnName       = "";
            String dataType         = "";
            String isNullable       = "";
            String dataDetails      = "";
            // Kept across rows, but a row only applies maxLength right after assigning it from the
            // current row or from the constraint text.
            int maxLength           = 0;
            TableDefinition tableDetails    = null;
            // TABLES is joined to COLUMNS on the table name alone; the LIKE filter keeps base
            // tables and leaves views out.
            String query    = "SELECT it.TABLE_NAME,ic.COLUMN_NAME,ic.DATA_TYPE,ic.IS_NULLABLE,ic.CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.TABLES it LEFT JOIN INFORMATION_SCHEMA.COLUMNS ic ON ic.TABLE_NAME = it.TABLE_NAME "
                            + "WHERE it.TABLE_TYPE LIKE '%TABLE%'";    
            // On PostgreSQL only schemas whose name contains "public" are read, and names are
            // compared in lower case to match the lowered IN list.
            if (dbaParams.isPgSQLDB) {
                query += " AND it.TABLE_SCHEMA LIKE '%public%' AND LOWER(it.TABLE_NAME) IN "+tablesList; 
            }
            else {
                query += " AND it.TABLE_NAME IN " + tablesList;
            }
            
    	    stmt    = dbaParams.connection.createStatement();
            long startTime = System.currentTimeMillis();
            rs      = stmt.executeQuery(query);
            long endTime   = System.currentTimeMillis(); 
            logger.log(Level.INFO,"DatabaseReader :: ID : 1a :: Data : Table :: Time taken(in milliseconds) to execute query : {0}",(endTime - startTime));
            while(rs.next()) {
                tableName   = rs.getString(1).trim();//TABLE_NAME
                // Tables whose name ends in "_pidx", in any case, are skipped here, so the later
                // readers also ignore them because they are not in the map.
                if(tableName.toLowerCase().endsWith("_pidx")) continue;
                columnName  = rs.getString(2).trim();//COLUMN_NAME
                // Definitions are keyed by the table name exactly as the database returns it; the
                // first column row of a table creates its entry.
                tableDetails    = dbaParams.tableDefinitionFromDB.get(tableName);
                
                if(tableDetails    == null) {
                    tableDetails= new TableDefinition();
                    tableDetails.setTableName(tableName);
                    dbaParams.tableDefinitionFromDB.put(tableName, tableDetails);
                }
                ColumnDefinition columnDetails  = new ColumnDefinition();
                columnDetails.setColumnName(columnName);
                
                dataType    = rs.getString(3).trim();//DATA_TYPE
                boolean   isTextDataType = false;
                // For the tables DBAUtil flags, the raw catalog type is recorded before the
                // mapping below changes it; the helper applies its own, separate mapping.
                if(DBAUtil.isOpmDBSchemaTable(tableName, dbaParams) || DBAUtil.isFWADBSchemaTable(tableName, dbaParams)){
                    addDBSchemaTablevsColumnType(tableName, columnName,dataType);
                }
                if(dataType != null && !dataType.isEmpty()) {
                    // isTextDataType is taken before the mapping because "text" is rewritten to
                    // "char". Examples: "character varying" becomes CHAR, "bytea" becomes SCHAR,
                    // "smallint" becomes TINYINT, and an unlisted type such as "integer" passes
                    // through as INTEGER.
                    if (dbaParams.isPgSQLDB) {
                        isTextDataType = dataType.equalsIgnoreCase("text");
                        if (dataType.equalsIgnoreCase("citext") || dataType.equalsIgnoreCase("text") || dataType.equalsIgnoreCase("character varying") || dataType.equalsIgnoreCase("USER-DEFINED") || dataType.equalsIgnoreCase("INET")) {
                            dataType = "char";
                        }
                        else if (dataType.equals("bytea")) {
                            dataType = "schar";
                        }
                        else if(dataType.equals("timestamp without time zone")){
                            dataType = "timestamp";
                        }
                        else if(dataType.equals("real")){
                            dataType = "float";
                        }
                        else if(dataType.equals("smallint")){
                            dataType = "tinyint";
                        }
                        else if(dataType.equals("double precision")){
                            dataType = "double";
                        }
                        else if(dataType.equals("numeric")){
                            dataType = "decimal";
                        }
                    }
                    else {
                        // These comparisons are case-sensitive and only match lowercase catalog
                        // names. Examples: "bit" becomes BOOLEAN, "float" becomes DOUBLE, "real"
                        // becomes FLOAT, and an unlisted "datetime" becomes DATETIME once
                        // upper-cased.
                        if("bit".equals(dataType)){
                            dataType = "BOOLEAN";
                        }
                        else if("float".equals(dataType)){
                            dataType = "DOUBLE";
                        }
                        else if("int".equals(dataType)){
                            dataType = "INTEGER";
                        }
                        else if("nvarchar".equals(dataType) || "ntext".equals(dataType)){
                            dataType = "NCHAR";
                        }
                        else if("real".equals(dataType)){
                            dataType = "FLOAT";
                        }
                        else if("text".equals(dataType)){
                            dataType = "char";
                        }
                        else if("varbinary".equals(dataType)){
                            dataType = "SCHAR";
                        }
                        else if("varchar".equals(dataType)){
                            dataType = "CHAR";
                        }
                        else if("image".equals(dataType)){
                            dataType = "CHAR";
                        }
                    }
                        // Every mapped type is stored in upper case. When the catalog type is
                        // empty, no data type is set at all.
                        columnDetails.setDataType(dataType.toUpperCase());
                }
                isNullable  = rs.getString(4).trim();//IS_NULLABLE
                // A column counts as nullable only when the catalog value is exactly "YES"; any
                // other value means not nullable.
                columnDetails.setNullable(isNullable.equals("YES"));
                
                // A catalog length such as "255" is parsed to 255. A PostgreSQL text column has no
                // length, so it gets Integer.MAX_VALUE and is listed under its lowercased table
                // name.
                if(rs.getString(5) != null && !rs.getString(5).trim().isEmpty())
                {
                    maxLength = Integer.parseInt(rs.getString(5).trim());
                    columnDetails.setMaxLength(maxLength);
                }
                else if (isTextDataType) {
                    columnDetails.setMaxLength(Integer.MAX_VALUE);
                    // Get-or-create: the list is put back after every addition, so a table seen
                    // for the first time gets a new entry.
                    List<String> textColumns = dbaParams.textDataTypeColumn.get(tableName.toLowerCase());
                    if (textColumns == null) {
                        textColumns = new ArrayList<>();
                    }
                    textColumns.add(columnName.toLowerCase());
                    dbaParams.textDataTypeColumn.put(tableName.toLowerCase(), textColumns);
                 }
                tableDetails.addColumnDefinition(columnDetails);
            }
            
            // PostgreSQL character limits can be defined by check constraints instead of a
            // declared length. This query reads the text of each selected constraint on the listed
            // tables, using pg_get_constraintdef, so the limit can be parsed from it.
            if (dbaParams.isPgSQLDB) {
                query = "SELECT rel.relname, pg_get_constraintdef(con.oid), con.conname "
                        + "FROM pg_catalog.pg_constraint con "
                        + "INNER JOIN pg_catalog.pg_class rel ON rel.oid = con.conrelid "
                        + "INNER JOIN pg_catalog.pg_namespace nsp ON nsp.oid = connamespace "
                        + "WHERE rel.relname in "+tablesList+" and con.conname like '%_c'";
                long startTimeColumn = System.currentTimeMillis();
                rs = stmt.executeQuery(query);
                long endTimeColumn = System.currentTimeMillis();
                logger.log(Level.INFO, "DatabaseReader :: ID : 2a :: Data : Column :: Time taken(in milliseconds) to execute query : {0}", (endTimeColumn - startTimeColumn));
                while (rs.next()) {
                    tableName = rs.getString(1).trim();
                    String conName = rs.getString(3).trim();
                    if (!tableName.toLowerCase().endsWith("_pidx")) {
                        dataDetails = rs.getString(2).trim();
                        // Groups: 2 is the column inside the cast and 5 is the number after "<=".
                        // For a definition like ((char_length((col)::text) <= 50)) this gives col
                        // and 50. If nothing matches, columnName stays empty and no column is
                        // changed.
                        columnName = "";
                        Pattern pattern = Pattern.compile("\\(\\((.*)\\(\\((.*)\\)::(.*)\\)(.*)<=(.*)\\)\\)");
                        Matcher match = pattern.matcher(dataDetails);

                        // If there are several matches, the last one wins. Group 5 is trimmed
                        // before parsing, so " 50" gives 50.
                        while (match.find()) {
                            columnName = match.group(2);
                            maxLength = Integer.parseInt(match.group(5).trim());
                        }
                        // A table that only shows up through a constraint still gets a definition,
                        // created the same way as in the column loop.
                        tableDetails = dbaParams.tableDefinitionFromDB.get(tableName);

                        if (tableDetails == null) {
                            tableDetails = new TableDefinition();
                            tableDetails.setTableName(tableName);
                            dbaParams.tableDefinitionFromDB.put(tableName, tableDetails);
                        }
                        // pg_get_constraintdef puts double quotes around identifiers that need
                        // them, so "Name" with quotes becomes Name before the column lookup. An
                        // unknown column leaves the definitions unchanged.
                        ColumnDefinition columnDetails = tableDetails.getColumnDefinitionByName(columnName.replaceAll("\"", ""));
                        if (columnDetails != null) {
                            columnDetails.setMaxLength(maxLength);
                        }
                    }
                    // Per table, a Properties object maps the parsed column name to the constraint
                    // name. It is get-or-create and is put back each time, just like the
                    // text-column lists.
                    Properties checkConstraintProps = dbaParams.checkConstraintMap.get(tableName);
                    if (checkConstraintProps == null) {
                        checkConstraintProps = new Properties();
                    }
                    checkConstraintProps.put(columnName, conName);
                    dbaParams.checkConstraintMap.put(tableName, checkConstraintProps);
                }
            }
        }
        
        catch(Exception ex)
        {
            throw new Exception("Exception occured while getting table list from DB",ex);
        }
        finally {
            // Errors while closing are only printed, so they never replace the exception or result
            // of the main block.
            try {
                if(rs != null) rs.close();
                if(stmt != null) stmt.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Adds the primary-key columns to tables already in the map, in key order, keeping the
     * constraint name from the first row of each key.
     */
    private void getPKListFromDB(String tablesList)   throws Exception {
        Statement stmt          = null;
        ResultSet rs            = null;
        
        try {
            logger.log(Level.CONFIG, "Fetching Primary Keys list from database...");
            String tableName        = "";
            String columnName       = "";
            TableDefinition tableDetails    = null;
            String query            = "";
            stmt    = dbaParams.connection.createStatement();
            
            // As in the column query, PostgreSQL names are lowercased before they are compared
            // with the lowered IN list.
            String criteria     =   (dbaParams.isPgSQLDB) ? " AND LOWER(TC.TABLE_NAME) IN "+tablesList : " AND TC.TABLE_NAME IN "+tablesList;
            
            // Constraints and their columns are joined on constraint name. Ordering by
            // ORDINAL_POSITION appends each key's columns in their declared order, even when rows
            // from different tables are interleaved.
            query= "SELECT TC.CONSTRAINT_NAME,CC.COLUMN_NAME,TC.CONSTRAINT_TYPE,TC.TABLE_NAME "
                    + "FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS TC INNER JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE CC "
                    + "ON TC.CONSTRAINT_NAME = CC.CONSTRAINT_NAME WHERE TC.CONSTRAINT_TYPE = 'PRIMARY KEY'" + criteria+ " ORDER BY ORDINAL_POSITION";
            
            long startTime  = System.currentTimeMillis();
            rs              = stmt.executeQuery(query);
            long endTime    = System.currentTimeMillis(); 
            logger.log(Level.INFO,"DatabaseReader :: ID : 3a :: Data : Primary Key :: Time taken(in milliseconds) to execute query : {0}",(endTime - startTime));
            while(rs.next()) {
                String pkName    = rs.getString(1).trim(); //CONSTRAINT_NAME
                columnName  = rs.getString(2).trim(); //COLUMN_NAME
                rs.getString(3).trim(); //CONSTRAINT_TYPE
                tableName       = rs.getString(4).trim(); //TABLE_NAME
                tableDetails    = dbaParams.tableDefinitionFromDB.get(tableName);
                PrimaryKeyDefinition primaryKey;
                // Rows for tables missing from the map are dropped. For a key on (A,B), the first
                // row creates the definition named after the constraint and adds A; the second row
                // reuses it and adds B.
                if(tableDetails != null)
                {
                    primaryKey  = tableDetails.getPrimaryKey();
                    if(primaryKey == null) {
                        primaryKey  = new PrimaryKeyDefinition();
                        primaryKey.setName(pkName);
                    }
                    primaryKey.addColumnName(columnName);
                    tableDetails.setPrimaryKey(primaryKey);
                }
            }
        }
        catch(Exception ex)
        {
            throw new Exception("Exception occured while getting Primary keys list from DB",ex);
        }
        finally
        {
            try {
                if(rs != null) rs.close();
                if(stmt != null) stmt.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Builds foreign-key definitions with one result row per local/referenced column pairing. The
     * delete rule is turned into a number, and the column pairs are linked to the column
     * definitions already loaded for both tables.
     */
    private void getFKListFromDB(String tablesList)   throws Exception {
        ResultSet rs             = null;
        Statement stmt           = null;
        
        try {
            logger.log(Level.CONFIG, "Fetching Foreign Keys list from database...");
            String tableName        = "";
            TableDefinition tableDetails    = null;
            String query            = "";
                       
            stmt    = dbaParams.connection.createStatement();
           
            String criteria = (dbaParams.isPgSQLDB) ? " LOWER(KF.TABLE_NAME) IN "+tablesList : " KF.TABLE_NAME IN "+tablesList;
            if(dbaParams.isPgSQLDB){
                // Because both attribute joins use ANY over the key arrays, a two-column key
                // yields four rows, one for every local and referenced column combination; they
                // are ordered by key name and then column names.
                query = "SELECT c.conname AS FK_NAME, r.relname as FK_Table, a.attname AS FK_Column, p.relname AS PK_Table, p_att.attname AS PK_Column, c.confdeltype AS FK_Delete_Rule " +
                        "FROM pg_constraint c " +
                        "INNER JOIN pg_class r ON r.oid = c.conrelid " +
                        "INNER JOIN pg_namespace n ON n.oid = r.relnamespace " +
                        "INNER JOIN pg_attribute a ON a.attrelid = r.oid AND a.attnum = ANY(c.conkey) " +
                        "INNER JOIN pg_class p ON p.oid = c.confrelid " +
                        "INNER JOIN pg_attribute p_att ON p_att.attrelid = p.oid AND p_att.attnum = ANY(c.confkey) " +
                        "WHERE r.relname IN "+tablesList+" AND c.contype = 'f' ORDER BY c.conname,a.attname,p_att.attname;";            
            }
            else{
                query = "SELECT  obj.name AS FK_NAME,tab1.name AS FK_Table, col1.name AS FK_Column,tab2.name AS PK_Table,col2.name AS PK_Column,fk.delete_referential_action_desc AS FK_Delete_Rule "+
                        "FROM sys.foreign_key_columns fkc "+
                        "INNER JOIN sys.foreign_keys fk ON fk.object_id = fkc.constraint_object_id "+
                        "INNER JOIN sys.objects obj ON obj.object_id = fkc.constraint_object_id "+
                        "INNER JOIN sys.tables tab1 ON tab1.object_id = fkc.parent_object_id "+
                        "INNER JOIN sys.columns col1 ON col1.column_id = parent_column_id AND col1.object_id = tab1.object_id "+
                        "INNER JOIN sys.tables tab2 ON tab2.object_id = fkc.referenced_object_id "+
                        "INNER JOIN sys.columns col2 ON col2.column_id = referenced_column_id AND col2.object_id = tab2.object_id "+
                        "where tab1.name in " +tablesList+ " order by tab1.name;";
            }
            // Logs the full query text at INFO before running it.
            logger.log(Level.INFO,"DatabaseReader.getFKListFromDB() :: query to retrive FK details from database:: "+query);
            long startTime = System.currentTimeMillis();
            rs = stmt.executeQuery(query);
            long endTime   = System.currentTimeMillis(); 
            logger.log(Level.INFO,"DatabaseReader :: ID : 4a :: Data : Foreign Key :: Time taken(in milliseconds) to execute query : {0}",(endTime - startTime));
            while(rs.next()) {
                tableName       = rs.getString("FK_Table").trim(); //TABLE_NAME
                String key    = rs.getString("FK_Name").trim(); //CONSTRAINT_NAME
                // PostgreSQL constraint names are lowercased so the name lookup at
                // getForeignKeyDefinitionByName matches across rows.
                key = dbaParams.isPgSQLDB ? key.toLowerCase() : key;
                String masterTable    = rs.getString("PK_Table").trim(); //REFERENCED_TABLE_NAME
                String slaveColumn    = rs.getString("FK_Column").trim(); //COLUMN_NAME
                String masterColumn   = rs.getString("PK_Column").trim(); //REFERENCED_COLUMN_NAME
                String deleteRule  = rs.getString("FK_Delete_Rule").trim(); //DELETE_RULE
                int constraintValue =0;
                if(!dbaParams.isPgSQLDB)
                {
                    // The sys catalog description is mapped as "CASCADE" to 1, "SET NULL" to 2,
                    // "SET DEFAULT" to 3, and anything else to 0.
                    constraintValue    = deleteRule.equalsIgnoreCase("CASCADE")? 1:deleteRule.equalsIgnoreCase("SET NULL")? 2:
                                        deleteRule.equalsIgnoreCase("SET DEFAULT")? 3:0;
                }
                else
                {
                     // pg_constraint.confdeltype codes are single letters: c (cascade) gives 1, n
                     // (set null) gives 2, d (set default) gives 3, and a (no action) or r
                     // (restrict) give 0.
                     constraintValue  = deleteRule.equalsIgnoreCase("c")? 1:deleteRule.equalsIgnoreCase("n")? 2:
                                        deleteRule.equalsIgnoreCase("d")? 3:0;
                }
                tableDetails        = dbaParams.tableDefinitionFromDB.get(tableName);
                if(tableDetails != null)
                {
                    // Get-or-create by name; a new key is added to the table as soon as it is
                    // created, so later rows for it find it here.
                    ForeignKeyDefinition foreignKey = tableDetails.getForeignKeyDefinitionByName(key);
                   
                    if(foreignKey == null) {
                        foreignKey  = new ForeignKeyDefinition();
                        foreignKey.setName(key);
                        tableDetails.addForeignKey(foreignKey);
                    }
                    // On PostgreSQL a row is skipped when its referenced column is already in the
                    // key's parent column names or its local column is already in the child column
                    // names.
                    if(dbaParams.isPgSQLDB && ((dbaParams.isPgSQLDB) && (foreignKey.parentColumnNames().contains(masterColumn) || foreignKey.childColumnNames().contains(slaveColumn)))){
                        continue;
                    }
                    // Master table, slave table and delete rule are set again on every accepted
                    // row; all rows of one key carry the same values.
                    foreignKey.setMasterTableName(masterTable);
                    foreignKey.setSlaveTableName(tableName);
                    foreignKey.setConstraints(constraintValue);
                    ColumnDefinition slaveColumnDef            = tableDetails.getColumnDefinitionByName(slaveColumn);
                    ColumnDefinition masterColumnDef           = null;
                    // The referenced table is looked up in the same map. If it was not scanned,
                    // the key keeps its name and tables but gets no column pair.
                    TableDefinition masterTableDetails          = dbaParams.tableDefinitionFromDB.get(masterTable);
                    if(masterTableDetails != null)
                    {
                        masterColumnDef = masterTableDetails.getColumnDefinitionByName(masterColumn);
                    }
                    if(slaveColumnDef != null && masterColumnDef != null)
                    {
                        ForeignKeyColumnDefinition columnDef    = new ForeignKeyColumnDefinition();

                        columnDef.setLocalColumnDefinition(slaveColumnDef);
                        columnDef.setReferencedColumnDefinition(masterColumnDef);
                        foreignKey.addForeignKeyColumns(columnDef);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            throw new Exception("Exception occured while getting Foreign keys list from DB",ex);
        }
        finally {
            try {
                if(rs != null) rs.close();
                if(stmt != null) stmt.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
    }
    
    /**
     * Sorts every non-primary index on the listed tables into unique keys or plain indexes, adding
     * one column per row to a definition that is looked up or created by index name.
     */
    private void getIndexesAndUKListFromDB(String tablesList) throws Exception {
        ResultSet rs    = null;
        Statement stmt  =null;
        try {
            logger.log(Level.CONFIG, "Fetching Unique Keys and indexes list from database...");
            String tableName    = "";
            String columnName   = "";
            String query        = "";
            
            TableDefinition tableDetails    = null;
            stmt    = dbaParams.connection.createStatement();
            
            if(dbaParams.isPgSQLDB)
            {
                // Restricted to schema public, with primary-key indexes left out; each indexed
                // column is one row, matched through ANY over indkey.
                query       = "SELECT Tab.relname AS TableName , pc.relname AS IndexName, at.attname AS ColumnName, Ind.indisunique AS IsUnique FROM pg_index Ind "
                            +"INNER JOIN pg_class pc ON pc.oid  = Ind.indexrelid INNER JOIN pg_namespace ns ON ns.oid = pc.relnamespace";
                query       +=" INNER JOIN pg_attribute at ON at.attnum = ANY(Ind.indkey) INNER JOIN pg_class Tab ON Tab.oid = at.attrelid AND Tab.oid = Ind.indrelid WHERE ns.nspname = 'public' AND Ind.indisprimary = 'f' AND "
                            +"LOWER(Tab.relname) IN " +tablesList+" ORDER BY Tab.relname , pc.relname";
            }
            else
            {
                // DISTINCT removes repeated table, index and column rows; primary-key indexes are
                // left out through is_primary_key.
                query       = "SELECT DISTINCT Tab.name AS TableName, Ind.name AS IndexName, Col.name AS ColumnName, Ind.is_unique AS IsUnique FROM sys.indexes Ind INNER JOIN "
                                            +"sys.tables AS Tab ON Tab.object_id = Ind.object_id INNER JOIN sys.index_columns IC ON Ind.object_id = IC.object_id AND Ind.index_id = IC.index_id";

                query       +=" INNER JOIN sys.all_columns Col ON Tab.object_id = Col.object_id AND IC.column_id = Col.column_id WHERE Ind.is_primary_key = 0 AND Tab.name IN "+tablesList+" "
                           + "ORDER BY TableName , Ind.name ";
            }
            long startTime  = System.currentTimeMillis();
            rs              = stmt.executeQuery(query);
            long endTime    = System.currentTimeMillis(); 
            logger.log(Level.INFO,"DatabaseReader :: ID : 5a :: Data : Unique Key and Index :: Time taken(in milliseconds) to execute query : {0}",(endTime - startTime));
            while(rs.next()) {
                tableName   = rs.getString("TableName").trim(); //TABLE_NAME
                columnName  = rs.getString("ColumnName").trim(); //COLUMN_NAME
                String indexName    = rs.getString("IndexName").trim(); //INDEX_NAME
                // PostgreSQL index names are lowercased, so unique-key and index lookups by name
                // match across rows.
                indexName   = dbaParams.isPgSQLDB ? indexName.toLowerCase() : indexName;
                // Read as a boolean, which covers both the PostgreSQL indisunique value and the
                // sys is_unique flag.
                boolean isUnique = rs.getBoolean("IsUnique"); //Is_Unique
                tableDetails = dbaParams.tableDefinitionFromDB.get(tableName);
                UniqueKeyDefinition uniqueKey;
                if(tableDetails != null)
                {
                    //known nullable unique keys are also treated as unique keys on non-PostgreSQL databases
                   if( isUnique || (!dbaParams.isPgSQLDB && dbaParams.nullableUniqueKeys.contains(indexName.toLowerCase())))
                   {
                       // Get-or-create by index name; each further row of the same index appends
                       // its column in the order the rows arrive.
                       uniqueKey  = tableDetails.getUniqueKeyDefinitionByName(indexName);
                       if(uniqueKey == null) {
                           uniqueKey = new UniqueKeyDefinition();
                           uniqueKey.setName(indexName);
                           tableDetails.addUniqueKey(uniqueKey);
                       }
                       uniqueKey.addColumn(columnName);
                   }
                   else
                   {
                       // Any index that is neither unique nor a listed nullable unique key is
                       // stored as a plain index, with the same get-or-create handling.
                       IndexDefinition indexDef;
                       indexDef   = tableDetails.getIndexDefinitionByName(indexName);
                       if(indexDef == null) {
                           indexDef = new IndexDefinition();
                           indexDef.setName(indexName);
                           tableDetails.addIndex(indexDef);
                       }
                       indexDef.addColumn(columnName);
                   }
                    
                }
            }
        }
        catch(Exception ex)
        {
            throw new Exception("Exception occured while getting Unique Keys and index list from DB",ex);
        }
        finally {
            try {
             // Closing errors are only printed, as in the other readers.
             if(rs != null) rs.close();
             if(stmt != null) stmt.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Records each column's type under its table, using a vocabulary that differs from the mapping
     * in the column loop. On PostgreSQL "character varying" becomes "varchar" and the case is left
     * unchanged; elsewhere "ntext" becomes "nvarchar" and "varchar" stays as it is. Unlisted types
     * are kept as read.
     */
    private void addDBSchemaTablevsColumnType(String tableName, String columnName, String dataType){
        // getOrDefault gives a new, detached map for a new table, so the put at the end is what
        // stores it; a repeated column name overwrites the earlier type.
        Map<String, String> columnNamevsType  = dbaParams.dbSchemaTableInDBvsColumnType.getOrDefault(tableName, new HashMap<>());
        if(dbaParams.isPgSQLDB){
            if(dataType.equals("character varying")){
                dataType = "varchar";
            }
            else if(dataType.equals("timestamp without time zone")){
                dataType = "timestamp"; 
            }
            else if(dataType.equals("real")){
                dataType = "float";
            }
            else if(dataType.equals("double precision")){
                dataType = "double";
            }
            else if(dataType.equals("numeric")){
                dataType = "decimal";
            }
        }
        else{
           // Example: "real" is stored as "FLOAT" and "float" as "DOUBLE", the same as in the
           // column loop, but "nvarchar" and "text" are kept as they are here.
           if("real".equals(dataType)){
                dataType    = "FLOAT"; 
            }
            else if("float".equals(dataType)){
                dataType    = "DOUBLE";
            }
            else if("int".equals(dataType)){
                dataType    = "INTEGER";
            }
            else if("ntext".equals(dataType)){
                dataType = "nvarchar";
            }
        }
        columnNamevsType.put(columnName, dataType);
        dbaParams.dbSchemaTableInDBvsColumnType.put(tableName, columnNamevsType);
    }
}
