package db;

import java.sql.SQLException;
import java.util.Observable;
import java.util.Observer;

/**
 * Walks the rows of a table, or of a column's index when a filter can use one, and notifies
 * observers each time it moves; a joined cursor observes its parent.
 */
class Cursor extends Observable implements Observer
{

    Table table;
    Column col;
    Object val;
    int op;
    /**
     * row is a position in the table or index; curRow is the table row found, 0 when there is
     * none.
     */
    int row, 	//current row
		firstRow,
        lastRow,
        curRow;
    int altRow;
    indexTable index;
    int weighting; // weighting of the last applied filter,
                    //zero if never been filtered at all

    // relational stuff
    Column joinColumn;
    Cursor joinCursor; // this cursor observes the join cursor
    int[] rows;
    int rowNum;

    // for releasing high level locks on filtered data
    Search search;
	// error raised while following a joined cursor, thrown on the next call to next()
	String outstandingException;
    /**
     * -1 until setPosn assigns a slot.
     */
    int incPosn;

	/* mechanism by which cursor may be allocated with a fixed row -- typically
	by setting a row in an update method */
	int fixedRow;

	boolean cannotBind;

	boolean noCompare;

// classes of filter for purpose of inspection
    static final int S_JOIN = 5;
    static final int S_FILTER = 10;
    static final int S_EQ = S_FILTER + 40;
    static final int S_INDEX= S_FILTER + 90;

    Cursor(Table table, int[] rows, int rowNum) throws SQLException
    {
    this.table = table;
    this.rows = rows;
    this.rowNum = rowNum;

    firstRow = 1;
    row = 1;

    curRow = 0;
    lastRow = table.rowCount;
    incPosn = -1;
    next();
    }

	/**
	 * Only the fixed row is visited; if it is deleted the cursor is empty.
	 */
	void fixRow(int rowNum) throws SQLException
		{
		fixedRow = rowNum;
	    if (search != null)
	        search.setActive(false);
		index = null;
		firstRow = lastRow = fixedRow;
	    col = null;
	    curRow = 0;
	    next();
		}

	void freeForever() throws SQLException
		{
		// A fixed cursor keeps its row.
		if (fixedRow != 0)
			return;
		index = null;
	    if (search != null)
	        {
	        search.setActive(false);
	        search = null;
	        }
	    col = null;
		cannotBind = true;
	    row = firstRow = 1;
	    curRow = 0;
	    lastRow = table.rowCount;
	    next();
		}

    /**
     * Only the first call writes rowList; later calls return posn+1. A joined cursor takes the
     * slot one below its parent's.
     */
    int setPosn(int posn, int[] rowList)
        {
        if (incPosn != -1)
            return posn + 1;
        if (joinCursor == null)
            incPosn = posn;
        else
            incPosn = joinCursor.setPosn(posn, rowList) - 1;
        rowList[incPosn] = rowNum;
        return incPosn;
        }

    public void update(Observable o, Object arg)
        { // parent calls this if it has moved (just apply the cursor to the new row and change your val.
        Cursor cx = (Cursor) o;

        if (cx.curRow != 0)
            {
            try
                {
                // update cannot throw SQLException, so errors are kept and thrown by the next call
                // to next().
                val = joinColumn.getByRow(cx.curRow);
                setBounds();
                curRow = 0; //rebound
                next();
                }
            catch (Exception e)
                { outstandingException = new String("Error fetching row in joined table: "+e.toString()); }
            }
        else
            {
            // The parent has no row, so this cursor is placed past lastRow and reports no row.
            curRow = 0;
            rows[rowNum] = curRow;
            row = firstRow = lastRow + 1;
            setChanged();
            }
        // Observable notifies only if setChanged was called since the last notification; next()
        // calls it, and so does the branch above.
        notifyObservers(this);
        }
/**
indicates whether the cursor is over the named table (compared ignoring case)
*/
    boolean forTable(String tabName)
        {
        return tabName.equalsIgnoreCase(table.getTableName());
        }

    int getWeighting(Column col, Object val, int op)
        {
        int weight    ;
        if (val instanceof Cursor)
            weight = S_JOIN;
        else weight = S_FILTER;
        if (op == Search.OP_EQ)
			weight += S_EQ;
        if (col.hasOwnIndex())
            weight += S_INDEX;

        return weight;
        }

	// narrows the row range using the index, or drops an index that cannot be used
	void setBounds() throws SQLException
		{
		if (index == null)
			return;

		// Without order-preserving hashes, only equality can use the index; otherwise the index is
		// dropped and every row is compared.
		if ((op != Search.OP_EQ)
			&& (!index.hashPreservesOrder))
			{
			index = null;
			return;
			}


		noCompare = true;
		if ((op != Search.OP_EQ)
			|| (!index.hashPreservesOrder))
			{
			// equal hashes may hold different values, and a range bound may be only where a value
			// that no row holds would go, so each row must still be compared
			noCompare = false;
			}

		row = 1;
		lastRow = index.rowCount;
		if (op == Search.OP_EQ)
			{
			int[] bounds = index.lookupValue(val, true);
			if (bounds == null)
				row = lastRow + 1;
			else
				{
				row = bounds[0];
				lastRow = bounds[1];
				}
			}
		else
			{
			int[] bounds = index.lookupValue(val, false);
			if ((op == Search.OP_LT) || (op == Search.OP_LE))
				{
				if (!search.allowNulls)
					{
					// skip past the null entries
					int[] nullBounds = index.lookupValue(col.getNull(), false);
					// Skipping to just past the null bounds assumes that nulls sit at the start of
					// the index.
					if ((nullBounds != null) && (nullBounds[1] > row))
						row = nullBounds[1] + 1;
					}
				// < ends before the value's entries, and <= includes them.
				if (op == Search.OP_LT)
					lastRow = bounds[0] - 1;
				else
					lastRow = bounds[1];
				}
			else
				row = bounds[0]; // > and >= start at the value, or where it would go
			}
		firstRow = row;
		}

    void setFilter(Column col, Object val, int op, Column joinCol, Search search)
        throws SQLException
		{
		if (cannotBind)
			return;

		// Not equal never sets a filter.
		if (op == Search.OP_NE)
			{
			return;
			}

        int weight = getWeighting(col, val, op);

        // On equal weight the first filter is kept.
        if (weight <= weighting) // only a more selective filter replaces the current one
            return;


        this.weighting = weight;

        this.op = op;
        this.col = col;
        this.val = val;
        if (this.search != null)
            this.search.setActive(false);
        this.search = search;
        this.search.setActive(true);

        index = table.getIndex(this.col);

        if (val instanceof Cursor) // set up listener to watch for parent changing value
            {
            joinCursor = (Cursor) val;
            joinCursor.addObserver(this);
            this.joinColumn = joinCol;
            update(joinCursor, null);
            }
        else
            {
			setBounds();
            curRow = 0;
            next();
            }
        notifyObservers(this);
        }

    void useCurrentRow() throws SQLException
        {
        if (search != null)
            {
            search.setActive(true);
            }
        if (rows != null)
            rows[rowNum] = curRow;
        notifyObservers(this);
        }

    void next() throws SQLException
        {
        if (outstandingException != null)
            throw new SQLException(outstandingException, "XOPEN?");
        Table tabx = table;
        // With an index, positions are walked in index order and mapped to table rows by
        // getRowByRow.
        if (index != null)
            tabx = index;

        setChanged();
        if (curRow == 0)
            row = firstRow - 1;
        while (true)
            {
            row++;
            if ((row <= lastRow) && tabx.rowDeleted(row))
                continue;

            if (Trace.traceIt(4096) && (row % 200 == 0))
                {
                String msg = "First = "+firstRow+" Last = "+lastRow+" Table = "+tabx.tableName+" Cur = "+row;
                if (Trace.threadTrace != null)
                        Trace.getTrace().traceOutput(msg);
                }

            if (row > lastRow)
                    {
                    curRow = 0;
                    break;
                    }
            if (col == null)
                {
                curRow = row;
                break;
                }

            curRow = row;
            if (index != null)
                {
                curRow = index.getRowByRow(row);
                // When noCompare is set, the index range alone decides a match.
                if (noCompare)
                    break;
                }
			if (col.compare(curRow, val, op, search.allowNulls))
                break;
            }
        useCurrentRow();
        }

    /**
     * This is based on the bounds only, so a non-empty range may still yield no matching row.
     */
    boolean empty()
        {
        if (joinCursor != null)
            return joinCursor.empty();
        if (firstRow > lastRow)
            return true;
        else return false;
        }

    int current()  // obtains current row in the table
        { return curRow; }

    int[] getRowNums()
        { return rows; }
 }
