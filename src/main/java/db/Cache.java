package db;

import java.sql.SQLException;

/**
 * Holds the values of one column for a range of rows, so that getByRow can answer without
 * reading the table file. A null from get means the row is not held.
 */
interface Cache {
    void setRange(Column col, int rowNum, int cr) throws SQLException;

    void setCacheCondition(int condition, int amount);

    /**
     * rowLoaded and rowWanted are table row numbers, counted from 1.
     */
    boolean add(Object obj, int rowLoaded);

    Object get(int rowWanted);

    int[] getRange();
}
