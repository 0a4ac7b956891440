package db;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An index keeps three parallel arrays of keys, parent rows and deleted flags, ordered by
 * ascending hash key. Row numbers are 1-based, and deleted slots act as gaps that new entries can
 * fill without shifting the whole array.
 */
class indexTable extends Table {

// static temp variables for performance testing
static long time, addtime;
static long hashtime, lookuptime;
static int indexRowsMoved;

// start size of index
final static int START_SIZE = 128;

// Original table we are indexing
Table parentTable;

// Index arrays: key, parent table row and deleted flag for each index row
int keys[];
int rows[];
boolean deleted[];

Vector indexedCols;

// does index produce rows in order of keys?  Set for single-col indexes
boolean hashPreservesOrder = false;

// range of keys in the index
int lowestKey, highestKey;

// format is either unique or not
boolean unique;

/**
	Returns the key stored at the given (1-based) index row.
**/
int getKeyByRow(int i)
{
	// Index row i is stored at array slot i-1.
	return keys[i-1];
}

/**
	Returns the parent table row stored at the given (1-based) index row.
**/
int getRowByRow(int i)
{
	return rows[i-1];
}

// true if cols in index are same as those given as args, false otherwise
boolean indexes(Vector cols)
{
	boolean found;
	if (indexedCols.size() != cols.size())
		return false;
	// Columns are compared by reference and order is ignored, so the sizes must match first.
	for (int i=0; i<indexedCols.size(); ++i)
	{
		found = false;
		Object c = indexedCols.elementAt(i);
		for (int j=0; j<cols.size(); ++j)
			if ( cols.elementAt(j)==c )
			{
				found=true;
				break;
				}
		if (!found) return false;
		}
	return true;
	}

// converts this index to a record in the system index table
void registerIndex(Transaction trans)
	throws SQLException
	{
	Column c;
	Table indexes;

	// add index to system index table
	indexes = dbase.getTable(dbase.filename + "$db$Indexes");
	// might not be created yet if this is called from CreateSysTables
	if (indexes==null)
		return;
	// Writes one system row per indexed column, all carrying this index's table ID.
	for (int i=0; i<indexedCols.size(); ++i)
		{
		c = (Column) indexedCols.elementAt(i);
		Vector rowVector = new Vector(3);
		rowVector.addElement(new Integer(0));
		rowVector.addElement(tblID);
		rowVector.addElement(c.colID);
		indexes.addRow(rowVector, trans);
		}
	}

void close(boolean flushBuffers)
	throws IOException, SQLException
	{
	// index needs to save off all its rows at the end of database,
	// like normal tables, so all its info is available at startup
	if (!modified)
		{
		super.close(flushBuffers);
		return;
		}
	try
		{
		// seek to end of rows in file
		long seekpos = (rowCount - deletedRowCount);
		seekpos *= 8;
		rndFile.seek(firstRowPosn + seekpos);
		}
	catch (Exception e)	{}
	int i;
	// Only live entries are written, 8 bytes each (key then parent row), so gaps are not stored;
	// the loading constructor rebuilds them.
	rndFile.seek(firstRowPosn);
	for (i=0; i<rowCount; ++i)
		if (!deleted[i])
			{
			rndFile.writeInt(keys[i]);
			rndFile.writeInt(rows[i]);
			}
	super.close(flushBuffers);
	}
	
// parentTable is filled in.
void getColsFromNames(Vector cols)
	throws SQLException
	{
	indexedCols = new Vector(2, 2);
	Column c=null;
	String colname;
	for (int i=0; i<cols.size(); ++i)
		{
		colname = (String) cols.elementAt(i);
		c = parentTable.getColByName(colname);
		if (c==null)
			throw new SQLException("Attempt to create index on unknown column: "
				+ colname, "XOPEN?");
		indexedCols.addElement(c);
		}
	// Only a single-column index can keep key order in step with value order.
	if (indexedCols.size()==1 && c.hashPreservesOrder())
		hashPreservesOrder = true;
	}

// creating a new index
indexTable(Table parentTable, Vector cols, String indexName, boolean makeUnique, Transaction trans)
	throws SQLException
	{
	super(indexName, parentTable.dbase, trans);
	tableType = 2;
	this.parentTable = parentTable;
	getColsFromNames(cols);
	// construct columns
	new IndexColumn(this, "Deleted", IndexColumn.INDEX_DELETED);
	new IndexColumn(this, "Rows", IndexColumn.INDEX_ROWS);
	Column c = new IndexColumn(this, "Keys", IndexColumn.INDEX_KEYS);
	c.setBooleanProperty(Column.UNIQUE, makeUnique);
	unique = makeUnique;
	try
		{
		// this call also adds index to parent, so it will be included in rows
		// added by this in next section
		this.allColumnsAdded(trans);
		}
	catch (Exception e)
		{
		throw new SQLException("IO problem: " + e.toString()	+ e.getMessage()); }
	// add row to parent table ptr
	parentTable.indexTables.addElement(this);
	// add index to system index table
	this.registerIndex(trans);
	// build index
	int buflen;
	// The arrays get twice the parent row count to leave room for gaps; for example 300 rows give
	// 600 slots, and tables of up to 128 rows get 128 slots.
	if (parentTable.rowCount > START_SIZE)
		buflen = 2 * parentTable.rowCount;
		else buflen = START_SIZE;
	keys = new int[buflen];
	rows = new int[buflen];
	deleted = new boolean[buflen];
	generateIndex();
	}

// loading a database
indexTable(Table tables, Table columns, Object which)
	throws SQLException
	{
	super(tables, columns, which);
	// During the load, rowCount counts only the live entries stored in the file.
	rowCount -= deletedRowCount;
	// calc size of index -- assume it won't exceed 64 records after load
	// and get check boolean value
	int buflen = 2 * rowCount + 64;
	keys = new int[buflen];
	rows = new int[buflen];
	Column c;
	for (int i=0; i<columnList.size(); ++i)
		{
		c = (Column) columnList.elementAt(i);
		if (c.getName().equals("Keys"))
			unique = c.unique;
		}
	deleted = new boolean[buflen];
	try
		{
		// load buffer
		int avail = 0;
		byte sbuff[] = new byte[512];
		ByteArrayInputStream stream = new ByteArrayInputStream(sbuff);
		DataInputStream dis = new DataInputStream(stream);
		rndFile.seek(firstRowPosn);

		// each stored row gets a deleted slot in front of it
		int ord = 0;
		for (int i=0; i<rowCount; ++i)
			{
			// read in a whole fileful (size = 512 bytes, or 64 rows);
			if (avail==0)
				{
				// Each 512-byte read holds up to 64 entries of 8 bytes.
				avail = (rndFile.read(sbuff) / 8	) ;
				stream.reset();
				}
			// Stored entry k goes to slot 2k+1 and gets a gap at slot 2k, so the layout alternates
			// gap and entry.
			deleted[ord++] = true ;
			keys[ord] = dis.readInt();
			rows[ord++] = dis.readInt();
			--avail;
			}
		}
	catch (Exception e)
		{
		throw new SQLException("IO problem: " + e.toString()
			+ e.getMessage());
		}
	// After the load half of the slots are gaps, so rowCount doubles and deletedRowCount equals
	// the number of stored entries.
	deletedRowCount = rowCount;
	rowCount += deletedRowCount;
	setLowestKey();
	setHighestKey();
	findFirstDeletedRow(1);
	}

void recover()
	{
	if (Trace.traceIt(1))
		{
		String msg = "Recovering table: " + tableName;
		if (Trace.threadTrace!=null)
			Trace.getTrace().traceOutput(msg);
		}
	// This empties the index; bind regenerates it when the table is marked recovered.
	this.deletedRowCount = 0;
	this.rowCount = 0;
	}

void generateIndex()
	throws SQLException
	{
	if (Trace.traceIt(8))
		{
		String msg;
		msg = "Generating Index for " + parentTable.tableName
				+ ", " + parentTable.rowCount + " rows";
		if (Trace.threadTrace!=null)
			Trace.getTrace().traceOutput(msg);
		}
	// Parent rows are 1-based, and deleted parent rows are not indexed.
	for (int i=1; i <= parentTable.rowCount; ++i)
		if (!parentTable.rowDeleted(i))
			this.addRowToIndex(i);
	}

// find the cols in the index, and bind them to the index
void bind(Table systemIndexes, Table systemKeys, Table systemTables)
	throws SQLException
	{
	indexedCols = new Vector(2, 2);
	Column c = null;
	int i;
	// Only system rows with this index's table ID contribute columns, in the order of the system
	// table.
	for (i=1; i<=systemIndexes.rowCount; ++i)
		if (!systemIndexes.rowDeleted(i))
			{
			Object thisTableID = systemIndexes.getColByRow("TableID",i);
			if (this.tblID.equals(thisTableID))
				{
				Integer thisColID = (Integer) systemIndexes.getColByRow("ColID",i);
				if (this.parentTable == null)
					// we didn't know the parent table
					{
					Enumeration tables = dbase.tblList.elements();
					Table t;
					while (tables.hasMoreElements())
						{
						t = (Table) tables.nextElement();
						c = t.getColByID(thisColID);
						if (c!=null)	break;
						}
					// When the parent table is unknown, every table is searched for the column ID,
					// and the parent is taken from the match.
					this.parentTable = c.getTable();
					}
					else c = this.parentTable.getColByID(thisColID);
				indexedCols.addElement(c);
				}
			}
	// Here c is the last column that was bound.
	if (indexedCols.size()==1 && c.hashPreservesOrder())
		hashPreservesOrder = true;
	if (recovered) // generate the index now
		generateIndex();
	parentTable.indexTables.addElement(this);
	}

// remove from system idx table
void unbind(Transaction trans)
	throws SQLException
	{
	Table systemIndexes = dbase.idxTable;
	for (int i=1; i<=systemIndexes.rowCount; ++i)
		{
		Integer thisTableID;
		thisTableID = (Integer) systemIndexes.getColByRow("TableID", i);
		if (this.tblID.equals(thisTableID))
			systemIndexes.deleteRow(i, trans);
		}
	}

	public void dropTable(Transaction trans)
		throws SQLException
		{
		unbind(trans);
		super.dropTable(trans);
		parentTable.indexTables.removeElement(this);
		}

	void setLowestKey()
		throws SQLException
		{

		// avoid degenerate case of all deleted rows
		if (rowCount==deletedRowCount)
			return;

		// find first non-deleted row
		int i = 1;
		// The first live slot supplies the lowest key because keys are kept in ascending order.
		while (deleted[i-1] && i < rowCount)
			i++;
		// and use as the lowest key value
		lowestKey =  getKeyByRow(i);
		}

	void setHighestKey()
		throws SQLException
		{

		// avoid degenerate case of all deleted rows
		if (rowCount==deletedRowCount)
			return;

		// find last non-deleted row
		int i = rowCount;
		while (deleted[i-1] && i > 1 )
			i--;
		// and use as the highest key value
		highestKey = getKeyByRow(i);
		}

	int getKey(int row)
		throws SQLException
	{
		Vector values = new Vector(indexedCols.size());
		for (int i=0; i<indexedCols.size(); ++i)
			values.addElement(((Column)indexedCols.elementAt(i)).getByRow(row));
		return getKey(values);
	}

	// get a key value from a set of values, getting hashcodes from the
	// columns, shifting the key and XOR-ing each hashcode into it
	int getKey(Vector values)
	{
		int key = 0;
		for (int i=0; i<indexedCols.size(); ++i)
		{
			// Each column's hash is XOR-ed into the key after a 3-bit shift; for example hashes 5
			// and 2 give (5<<3)^2 = 42.
			int h = ((Column) indexedCols.elementAt(i)).getHash(values.elementAt(i));
			// shift by a small power of 2 and xor in the hash
			key = (key << 3) ^ h;
			}
		return key;
	}

	int lookupKey(int key, boolean retExact)
		throws SQLException
		{
		// run garbage collector before lookup
		gc();

		int startRow, row = 0;
		int loKey, hiKey;

		// With retExact, an absent key returns 0. Otherwise the result is an insertion position,
		// and a key past the end gives rowCount+1.
		if (retExact)
			{
			// if it's out of this range, it can't be in the index 
			if (rowCount==0 // avoid degenerate case
				|| key < lowestKey
				|| key > highestKey)
				return 0;
			}
		else
			{
			// if it's out of this range, at least return first or last row
			if (rowCount==0 || key < lowestKey)
				return 1;
			if (key > highestKey)
				return rowCount+1;
			}

		startRow = 1;
		int maxRow = rowCount;
		// skip past any leading deleted rows
		while (deleted[startRow-1] && startRow < maxRow)
			startRow++;
		// and past any end deleted rows
		while (deleted[maxRow-1] && maxRow > startRow)
			maxRow--;
		loKey = lowestKey;
		hiKey = highestKey;

		while (true) // loop ends on a break or a return
			{
			// Well, it may be in the index if it's in included in it, or at
			// least should go at the end
			if (loKey==key)
				{
				row = startRow;
				break;
				}
			// if at highest key, loHigh won't be < maxRow, so handle it
			// separately (also case where only 2 items in index)
			else if (hiKey==key)
				{
				row = maxRow;
				break;
				}
			// base case: no more items to look at, just return closest loRow
			else if (maxRow - startRow <= 1)		// closest row
				{
				if (retExact)
					return 0;
					else return maxRow;
				}
			// lookup and verification of existence
			else
				{
				// make sure row is between null rows on edge
				row = (startRow + maxRow) / 2;
				// These loops move the probe onto a live slot that stays strictly inside the
				// current bounds.
				while ( deleted[row-1] && row < maxRow-1)
					++row;
				while ( deleted[row-1] && row > startRow + 1)
					--row;
				// if row is null, indexFail, and for *lookup*,
				// return next higher row
				if (deleted[row-1])
					{
					if (retExact)
						return 0;
						else return row;
					}
					else {
						int rowKey = getKeyByRow(row);
						if (key < rowKey)
							{
							maxRow = row; hiKey = rowKey;
							}
						else {
							startRow = row; loKey = rowKey;
							}
						}
					}
			}
		// step back to the first row carrying this key
		return lowestRowWithKey(key, row);
		}

	int lowestRowWithKey(int key, int row)
		throws SQLException
		{
	int ret = row;
		// Walks downward past gaps and stops at the first live row with a different key.
		while (--row > 0)
			if (!deleted[row-1])
				if (key != getKeyByRow(row))
					break;
				else
					ret = row;
		return ret;
		}

	int highestRowWithKey(int key, int row)
		throws SQLException
		{
	int ret = row;
		while (++row <= rowCount)
			if (!deleted[row-1])
				if (key != getKeyByRow(row))
					break;
				else
					ret = row;
		return ret;
		}

	int[] lookupValue (Vector values, boolean retExact)
		throws SQLException
		{
		int key = getKey(values);
		int firstRow, lastRow;
		if ((firstRow = lookupKey(key, retExact))==0)
			return null;
		lastRow = highestRowWithKey(key, firstRow);
		int[] ret = new int[2];
		ret[0] = firstRow; ret[1] = lastRow;
		return ret;
		}

	// create a vector, and call lookupValue
	int[] lookupValue (Object o, boolean retExact)
		throws SQLException
		{
		Vector v = new Vector(1);
		v.addElement(o);
		return lookupValue(v, retExact);
		}

	boolean rowDeleted(int row)
		throws SQLException
		{
		return deleted[row-1];
		}

	void growIndex(int newLen, boolean leaveBlanks, int newRow, int newKey, int newRowVal)
		{
	int i, j;


	// grow the length until the new rows fit
	int kLen = keys.length;
	// Capacity grows as 2n+2 until it exceeds newLen; for example 128 becomes 258, then 518.
	while (kLen < newLen+1)
		kLen = 2*kLen + 2;
	if (Trace.traceIt(32))
		{
		String msg;
		msg = "Modifying index: " + tableName + ", row count=" + rowCount
			+ ", deleted rows=" + deletedRowCount + ", new size=" + kLen
			+ ", spread=" + leaveBlanks;
		if (Trace.threadTrace!=null)
			Trace.getTrace().traceOutput(msg);
		}
	int newkeys[] = new int[kLen];
	int newrows[] = new int[kLen];
	boolean newdeleted[] = new boolean[kLen];
	i = 0; j = 0;
	int rc = rowCount;
	while (i < rc)
		{
		// The new entry goes before old row newRow and is followed by a gap, and rowCount counts
		// both slots.
		if (i == newRow-1)
			{
			newkeys[j] = newKey;
			newrows[j] = newRowVal;
			// mirror calls to add row
			++j;
			++rowCount;
			newdeleted[j] = true;
			++rowCount;
			++deletedRowCount;
			++j;
			}
		newdeleted[j] = deleted[i];
		newkeys[j] = keys[i];
		newrows[j] = rows[i];
		++i; ++j;
		// With leaveBlanks, a gap follows every copied row, which roughly halves the density.
		if (leaveBlanks)
			{
			newdeleted[j] = true;
			++rowCount;
			++deletedRowCount;
			++j;
			}
		}
	keys = newkeys;
	rows = newrows;
	deleted = newdeleted;
	System.gc();
	}

	void addRowAtRow(int row, int key, int rowNum)
		throws SQLException
		{
		if (!modified)
			markDirty();
		row--;

		if (row + 1 > keys.length)
			// should never be called
			growIndex(row + 1, false, 0, 0, 0);

		if (deleted[row])
			--deletedRowCount;
		// rowCount extends to cover the highest slot in use.
		if (row +1 > rowCount)
			rowCount = row + 1;
		keys[row] = key;
		rows[row] = rowNum;
		deleted[row] = false;
		}

	void addDeletedRowAtRow(int row)
		throws SQLException
		{
		if (row > keys.length)
			// should never be called
			growIndex(row, false, 0, 0, 0);
		if (row > rowCount)
			rowCount = row;
		deleteRow(row);
		}

	void deleteRow(int row)
		throws SQLException
		{
		if (!modified)
			markDirty();
		row--;
		if (!deleted[row])
			++deletedRowCount;
		deleted[row] = true;
		}


	// rows start at 1!
	// puts the down and dirty stuff
	void insertIndex(int here, int newKey, int newRowVal)
		throws SQLException
		{
		// if table was empty, set high and low
		if (rowCount==0)
			highestKey = lowestKey = newKey;
		// if new row outside of range, set it
		if (newKey < lowestKey)
			lowestKey = newKey;
		if (newKey > highestKey)
			highestKey = newKey;

		// if it's past the end of the index, append it
		if (here > rowCount)
			{
			// Appending adds a gap first and then the entry, which keeps the gap-and-entry
			// alternation.
			addDeletedRowAtRow(rowCount+1);
			addRowAtRow(rowCount+1, newKey, newRowVal);
			return;
			}

		// if row is null, update it, and exit
		if (deleted[here-1])
			{
			addRowAtRow(here, newKey, newRowVal);
			return;
			}

		// if index is to full, make a whole new index -- but spread so there's
		// space in between
		if ( ((float)deletedRowCount / (float)rowCount) < dbase.indexLoad)
			{
			int newlen = rowCount * 2;
			growIndex(newlen, true, here,newKey,newRowVal);
			return;
			}

		// search left and right sequentially for nearby space
		int i, j, k, increment;
	int found = 0;
		increment = 0;
		for (i=1; i<rowCount; ++i)
			{
			// first try left, in the hopes that we won't end up removing
			// a row from the index
			j = here - i; k = here + i;
			if (j < 1 && k > rowCount) break;
			if (j < 1) j = 1; // make sure we don't go negative for set and if below
			if (k > rowCount) k = rowCount;
			// A gap on the left is preferred. Here is then decremented because the entries shift
			// left, and the new entry takes the slot just before its old position.
			if (deleted[j-1]) { found = j; --here; increment=-1; }
			else if (deleted[k-1])
				{
				found = k; increment=+1;
				}
			if (found != 0)
				{
				// Moves each entry one slot toward the gap, which frees the target slot.
				for (j=found; j != here; j-= increment)
					{
					keys[j-1] = keys[j-increment-1];
					rows[j-1] = rows[j-increment-1];
					deleted[j-1] = false;
					deleted[j-increment-1] = true;
					indexRowsMoved++;
					}
				addRowAtRow(here, newKey, newRowVal);
				return;
				}
			}
		}

	Object[] getIndexedCols(int rowNum)
		throws SQLException
		{
		Object[] ret = new Object[indexedCols.size()];
		for (int i=0; i<indexedCols.size(); ++i)
			ret[i] = ((Column)indexedCols.elementAt(i)).getByRow( rows[rowNum-1] );
		return ret;
		}

	// assumes a clean insertion, i.e., it starts at one past the end
	void addRowToIndex(int lastRow)
		throws SQLException
		{
		int key, lowIdx, highIdx;

		key = getKey(lastRow);

		// find last row where key matches
		lowIdx = lookupKey(key, false);
		highIdx = this.highestRowWithKey(key, lowIdx);

		// Different values can share a hash key, so uniqueness is checked on the actual column
		// values.
		if (unique)
			{
			// error if any values match exactly
			// careful not to get discrep between deletedRowCount and index
			for (int i=lowIdx; i<=highIdx; ++i)
				if (i <= rowCount && !this.rowDeleted(i))
					{
					Object[] vals = getIndexedCols(i);
					boolean allmatch = true;
					for (int j=0; j<vals.length; ++j)
						if (!((Column)indexedCols.elementAt(j)).compare(lastRow, vals[j], Search.OP_EQ, false))
							{
							allmatch = false;
							break;
							}
					if (allmatch)
						throw new SQLException(
						"Row already exists: " + utils.getArrayString(vals));
					}
			}
		// Inserting after the last equal key keeps duplicate keys in insertion order.
		insertIndex(highIdx, key, lastRow);
		if (lastRow % 100 == 0)
			if (Trace.traceIt(32))
			{
				String msg;
				msg = "row " + lastRow + " indexed";
				if (Trace.threadTrace!=null)
					Trace.getTrace().traceOutput(msg);
				}
		dumpIndex();
		}

	void dumpIndex()
		{
		if ( (dbase.traceLevel & 0x100)==0)
			return;

		if (Trace.traceIt(256))
			{
			String msg = tableName + " " + rowCount + " " + deletedRowCount;
			if (Trace.threadTrace!=null)
				Trace.getTrace().traceOutput(msg);
			}
		int i;
		for (i=0; i<rowCount; ++i)
			if (Trace.traceIt(256))
				{
				String msg =
						deleted[i] + "\t" + keys[i] + "\t" + rows[i];
				if (Trace.threadTrace!=null)
					Trace.getTrace().traceOutput(msg);
				}
		}

	void delRowFromIndex(int rownum)
		throws SQLException
		{
		int i=0;
		int key = getKey(rownum);
		// find lowest row that matches first, because duplicate keys are allowed
		int row = lookupKey(key, true);
		if (row==0) return;
		// Scans forward from the first matching key to find the live entry that points at this
		// parent row; a gap may still hold the row it had before.
		for (i=row; i<=rowCount; ++i)
			if (!deleted[i-1] && getRowByRow(i)==rownum)
				{
				deleteRow(i);
				// Removing a boundary key recomputes the key range from the live rows.
				if (key==lowestKey)
					setLowestKey();
				if (key==highestKey)
					setHighestKey();
				dumpIndex();
				return;
			}
		}

}
