// Stand-in for the framework's PostgreSQL adapter: its SQL generator and the data types a column may be converted to.
package com.adventnet.me.opmanager.dbmanager;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.adapter.postgres.ITOMPostgresSQLGenerator;

import java.util.HashSet;
import java.util.Map;

public class ITOMPostgresDBAdapter implements DBAdapter {

    private final SQLGenerator sqlGenerator = new ITOMPostgresSQLGenerator();

    public SQLGenerator getSQLGenerator() {
        return sqlGenerator;
    }

    public Map<String, HashSet<String>> getConvertibleDataTypes() {
        throw new UnsupportedOperationException("Host calls: PPM patch install, SCHEDULER, BACKUP, DBMIGRATION");
    }
}
