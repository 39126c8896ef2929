// Stand-in for the persistence framework's database adapter type.
package com.adventnet.db.adapter;

public interface DBAdapter {

    SQLGenerator getSQLGenerator();
}
