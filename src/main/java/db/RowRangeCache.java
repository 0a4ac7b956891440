/*
 * Caches one column's row objects in an array indexed by each row's offset from lowRow. setRange
 * reads the database's cache properties and calls setCacheCondition, which sizes the window
 * starting at the given row, so it must run before add or get. add stores an object, widening the
 * window under CACHE_PERCENT when the row falls outside, and get reads it back. getRange exposes
 * the bounds array that add keeps current.
 */
package db;

import java.sql.SQLException;

class RowRangeCache implements Cache {
    Column col;
    int lowRow, highRow;
    int count;
    int range[];
    Object[] objectCache;
    int cacheCondition;
    int cacheAmount;
    boolean cacheAll;
    float avgRow;
    int altCacheHits, thisCacheHits, missesInCacheStats;
    float cacheReset;
    Database dbase;
    static int cacheHits;


    public void setRange(Column col, int rowNum, int cr) throws SQLException {
        this.col = col;
        lowRow = rowNum;

        dbase = col.dbase;
        missesInCacheStats = dbase.getIntegerProperty("missesInCacheStats", "100");
        // With the default of 10 this gives (100 + 10) / 100 = 1.1.
        cacheReset = (100 + dbase.getIntegerProperty("cacheResetPercent", "10")) / 100.0f;

        int condition = Database.CACHE_ROWS;
        int amount = 0;
        String cacheString = dbase.getStringProperty("cacheCondition", "CACHE_ROWS");
        if (cacheString.equalsIgnoreCase("CACHE_ROWS")) {
            condition = Database.CACHE_ROWS;
            amount = dbase.getIntegerProperty("cacheAmount", "256");
        }
        else if (cacheString.equalsIgnoreCase("CACHE_PERCENT")) {
            condition = Database.CACHE_PERCENT;
            amount = dbase.getIntegerProperty("cacheAmount", "10");
        }
        else
            throw new SQLException("Invalid cache condition: " + cacheString, "XOPEN?");

        setCacheCondition(condition, amount);
    }

    public void setCacheCondition(int condition, int amount) {
        cacheAmount = amount;
	cacheCondition = condition;

        // The window holds cacheAmount rows starting at lowRow even under CACHE_PERCENT, e.g.
        // lowRow 0 and amount 256 give rows 0 to 255.
        highRow = lowRow + cacheAmount - 1;
        range = new int[2];
        range[0] = lowRow;
        range[1] = highRow;
        count = highRow - lowRow + 1;

        objectCache = new Object[highRow - lowRow + 1];

        if (cacheCondition == Database.CACHE_PERCENT && cacheAmount == 100)
            cacheAll = true;
            
	if (Trace.traceIt(64))
	{
	    String outLine = col.colName +
		" has cache size " + (highRow - lowRow + 1);
	    if (Trace.threadTrace != null)
		Trace.getTrace().traceOutput(outLine);
	}

    }

    public boolean add(Object obj, int rowLoaded) {
        if (rowLoaded < lowRow || rowLoaded > highRow) {
            // A CACHE_ROWS window never moves, so rows outside it are simply not cached.
            if (cacheCondition == Database.CACHE_ROWS) {
                return false;
            }
            // widen the cached range to cover the row, unless it grows too large for the table
            int newHigh = highRow;
            int newLow = lowRow;
            // Doubling the high bound and halving the low bound grows the range geometrically, so
            // repeated misses on nearby rows reallocate only a few times. An empty window (high
            // bound 0) starts from 1, since 0 doubled stays 0.
            while (rowLoaded > newHigh) {
                // For example, with highRow 9 and row 25 loaded, newHigh goes 9, 18, 36.
                newHigh = Math.max(newHigh * 2, 1);
            }
            while (rowLoaded < newLow) {
                newLow /= 2;
            }
            // The span is capped at rowCount * cacheAmount / 50 in integer arithmetic, e.g. 1000
            // rows at 10 allows 200.
            if ((newHigh - newLow) > (col.cTable.rowCount * cacheAmount / 50))
                return false;
            Object[] temp = new Object[newHigh - newLow + 1];
            // The new window always contains the old one, so every old entry moves to its new
            // offset.
            for (int k = lowRow; k <= highRow; k++) {
                temp[k - newLow] = objectCache[k - lowRow];
            }
            objectCache = temp;
 
            lowRow = newLow;
            highRow = newHigh;
            // The array is updated in place, so an array already returned by getRange sees the new
            // bounds.
            range[0] = lowRow;
            range[1] = highRow;

	    if (Trace.traceIt(64))
	    {
		String outLine = col.colName +
		    " has cache size " + (highRow - lowRow + 1);
		if (Trace.threadTrace != null)
		    Trace.getTrace().traceOutput(outLine);
	    }
                
        }

        objectCache[rowLoaded - lowRow] = obj;
        return true;
    }

    public Object get(int rowWanted) {
        if (rowWanted < lowRow || rowWanted > highRow)
            return null;

        // Slots never filled by add also come back null.
        return objectCache[rowWanted - lowRow];
    }


    public int[] getRange() {
        return range;
    }
}
