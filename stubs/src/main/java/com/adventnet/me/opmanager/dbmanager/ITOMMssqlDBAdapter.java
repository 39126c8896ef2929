// Stand-in for the framework's SQL Server adapter: only the data types a column may be converted to (SQL Server cannot run here).
package com.adventnet.me.opmanager.dbmanager;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;

import java.util.HashSet;
import java.util.Map;

public class ITOMMssqlDBAdapter implements DBAdapter {

    public SQLGenerator getSQLGenerator() {
        throw new UnsupportedOperationException("SQL Server cannot run here");
    }

    public Map<String, HashSet<String>> getConvertibleDataTypes() {
        throw new UnsupportedOperationException("Host calls: PPM patch install, SCHEDULER, BACKUP, DBMIGRATION");
    }
}
