package db;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A table kept in one file: a header, the column definitions, then the rows, all of one length
 * and numbered from 1. Column 0 of every table is hidden and holds the row's control value, 0
 * for a live row and 1 for a deleted one; a deleted row keeps its number. Added rows are written
 * at once; deletes reach the file, and the row count the header, when the transaction commits.
 */
public class Table
{
	String tableName;
	Database dbase;
	Integer tblID;
	int rowCount;
	int deletedRowCount;
	DataInput dataIn;	// placed at a row's field by readRow
	boolean noAutoInc;
	boolean updating;
	Vector indexTables = new Vector(2,2);
	Vector columnList = new Vector(10,5);
	RandomAccessFile rndFile;
	long firstRowPosn;
	boolean modified;
	boolean recovered;
	int tableType = 1;	// 1 table, 2 index

	String path;	// directory of the table file
	int recLen;
	boolean temporary;	// a result table: not registered, journaled or locked
	BitSet deletedRows = new BitSet();	// deleted rows, uncommitted deletes included
	idbDataOutputStream rowOut;
	Transaction lockOwner;
	Thread lockThread;
	Vector triggers = new Vector(2,2);
	Vector orderCols;	// ORDER BY of a result table, with orderDesc
	Vector orderDesc;
	int[] rowMap;	// ORDER BY: the row in the file of each row in the order
	byte[] writeBuffer;	// IMPORT ... BUFFER: rows bufferFirstRow on, not yet written
	int bufferFirstRow;
	int bufferRows;

	/** tblID, rowCount, deletedRowCount, recLen, firstRowPosn */
	static final int HEADER_LEN = 24;
	static final long LOCK_WAIT = 10000;
	static final String CONTROL_COL = "#Control";

	/**
	 * A new table; its columns are added next, then allColumnsAdded makes it.
	 */
	Table(String name, Database dbase, Transaction trans) throws SQLException {
		tableName = name;
		this.dbase = dbase;
		// Created before any other column, so it is column 0 at row offset 0; readColumns reads
		// the first four bytes of each row as this value.
		new IntegerColumn(this, CONTROL_COL);
	}

	/**
	 * The result table of a SELECT.
	 */
	Table(String name, Database dbase, boolean temporary) throws SQLException {
		this(name, dbase, (Transaction)null);
		this.temporary = temporary;
	}

	/**
	 * Loads a table: which is its row in the tables table, or the name of the tables table itself.
	 */
	Table(Table tables, Table columns, Object which) throws SQLException {
		this(null, columns.dbase, (Transaction)null);
		if (which instanceof Integer) {
			int row = ((Integer)which).intValue();
			tableName = (String)tables.getColByRow("TableName", row);
			// An already open table is not opened a second time.
			if (dbase.getTable(tableName) != null) return; // the tables and columns tables are open already
			tblID = (Integer)tables.getColByRow("TableID", row);
			path = (String)tables.getColByRow("Path", row);
			tableType = ((Integer)tables.getColByRow("Type", row)).intValue();
		} else {
			tableName = (String)which;
			path = dbase.tablePath;
		}
		try {
			rndFile = new RandomAccessFile(fileName(), "rw");
			readHeader();
			loadColumns(columns);
			readColumns();
		} catch (IOException e) {
			throw new SQLException("IO problem: "+e.toString());
		}
		dbase.addTable(this);
	}

	String fileName() {
		// e.g. path data and name fruit give data/fruit.tbl, or data/fruit.idx for an index.
		return path+File.separator+tableName+(tableType == 2 ? ".idx" : ".tbl");
	}

	/**
	 * Opens the table of this name under tablePath, its columns already added; false if there is
	 * no such file.
	 */
	boolean open(String name) throws IOException, SQLException {
		tableName = name;
		path = dbase.tablePath;
		File f = new File(fileName());
		if (!f.exists()) return false;
		rndFile = new RandomAccessFile(f, "rw");
		readHeader();
		readColumns();
		dbase.addTable(this);
		return true;
	}

	void readHeader() throws IOException {
		rndFile.seek(0);
		int id = rndFile.readInt();
		// An ID set from the tables table wins over the one in the header.
		if (tblID == null) tblID = new Integer(id);
		rowCount = rndFile.readInt();
		deletedRowCount = rndFile.readInt();
		recLen = rndFile.readInt();
		firstRowPosn = rndFile.readLong();
	}

	void writeHeader() throws IOException {
		if (rndFile == null) return;
		// Buffered rows go to the file first, so the rowCount written never counts rows the file
		// lacks.
		writeWriteBuffer(false);
		rndFile.seek(0);
		rndFile.writeInt(getTableID());
		rndFile.writeInt(rowCount);
		rndFile.writeInt(deletedRowCount);
		rndFile.writeInt(recLen);
		rndFile.writeLong(firstRowPosn);
	}

	/**
	 * Adds the columns that the columns table holds for this table, in the order of its rows.
	 */
	void loadColumns(Table cols) throws SQLException {
		for (int r = 1; r <= cols.rowCount; r++) {
			// TableId finds the TableID column because getColByName ignores case.
			if (cols.rowDeleted(r) || !tblID.equals(cols.getColByRow("TableId", r))) continue;
			String name = (String)cols.getColByRow("ColName", r);
			int len = ((Integer)cols.getColByRow("Length", r)).intValue();
			Column c;
			switch (((Integer)cols.getColByRow("Type", r)).intValue()) {
				case Column.TYPE_BYTE: c = new ByteColumn(this, name); break;
				case Column.TYPE_INTEGER: c = new IntegerColumn(this, name); break;
				// Length is in bytes, so 44 bytes give back CHAR(20): (44-4)/2.
				case Column.TYPE_STRING: c = new StringColumn(this, name, (len-4)/2); break;
				case Column.TYPE_LONG: c = new LongColumn(this, name); break;
				case Column.TYPE_DATE: c = new DateColumn(this, name, dbase.defDateFormat); break;
				case Column.TYPE_CURRENCY:
					c = new CurrencyColumn(this, name, dbase.defCurrencySymbol, dbase.defCurrencyDecimal);
					break;
				case Column.TYPE_FLOAT: c = new FloatColumn(this, name); break;
				case Column.TYPE_DOUBLE: c = new DoubleColumn(this, name); break;
				case Column.TYPE_INDEX: c = new IndexColumn(this, name, 0); break;
				case Column.TYPE_BLOB: c = new BlobColumn(this, name); break;
				default: throw new SQLException("Unknown type of column "+name+" in table "+tableName);
			}
			c.colID = (Integer)cols.getColByRow("ColID", r);
			String flags = (String)cols.getColByRow("Flags", r);
			c.setBooleanProperty(Column.PRIMARY_KEY, flags.indexOf('P') != -1);
			c.setBooleanProperty(Column.UNIQUE, flags.indexOf('U') != -1);
			c.setBooleanProperty(Column.NOT_NULL, flags.indexOf('N') != -1);
			int cond = ((Integer)cols.getColByRow("CacheCond", r)).intValue();
			// Only a condition other than CACHE_DEFAULT is set on the column.
			if (cond != Database.CACHE_DEFAULT) c.setCacheCondition(cond, ((Integer)cols.getColByRow("CacheAmnt", r)).intValue());
			String def = (String)cols.getColByRow("ColDefault", r);
			// The default is stored as text and turned into a value of the column's type.
			if (!def.equals(Database.nullString)) c.defaultValue = c.toObject(def);
		}
	}

	/**
	 * Reads the column definitions after the header, and the deleted rows of a table.
	 */
	void readColumns() throws IOException, SQLException {
		// Column records follow the 24-byte header in columnList order, the order allColumnsAdded
		// wrote them.
		rndFile.seek(HEADER_LEN);
		for (int i = 0; i < columnList.size(); i++) getCol(i).read(rndFile);
		// recLen and the offsets are worked out from the columns, replacing the header's recLen.
		layout();
		// Only tables (type 1) are scanned for deleted rows.
		if (tableType != 1) return;
		// the control values say which rows are deleted
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName())));
		// The count is rebuilt from the rows, replacing the header's value.
		deletedRowCount = 0;
		try {
			in.skipBytes((int)firstRowPosn);
			byte[] row = new byte[recLen];
			for (int r = 1; r <= rowCount; r++) {
				in.readFully(row);
				// The first four bytes are the control int of column 0; any non-zero value marks
				// the row deleted.
				if ((row[0] | row[1] | row[2] | row[3]) != 0) {
					deletedRows.set(r);
					deletedRowCount++;
				}
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Places the columns one after another in the row, the hidden control column first.
	 */
	void layout() {
		int offset = 0;
		for (int i = 0; i < columnList.size(); i++) {
			Column c = getCol(i);
			c.setOffset(offset);
			offset += c.getLength();
		}
		recLen = offset;
		rowOut = new idbDataOutputStream(recLen, columnList.size()*3+1);
	}

	void addColumn(Column col) {
		columnList.addElement(col);
	}

	Column getCol(int i) {
		return (Column)columnList.elementAt(i);
	}

	/**
	 * Lays the columns out, makes the file, registers the table once the system tables exist, and
	 * builds the primary-key index &lt;table&gt;$pKey.
	 */
	void allColumnsAdded(Transaction trans) throws SQLException, IOException {
		// Temporary tables are not registered, so several may share a name.
		if (!temporary && dbase.getTable(tableName) != null)
			throw new SQLException("Table "+tableName+" already exists");
		layout();
		if (tableType == 2 && dbase.indexPath != null) path = dbase.indexPath;
		else if (temporary && dbase.tmpPath != null) path = dbase.tmpPath;
		else path = dbase.tablePath;
		File f = new File(fileName());
		if (temporary) f.deleteOnExit();
		rndFile = new RandomAccessFile(f, "rw");
		// A file left under the same name is emptied.
		rndFile.setLength(0);
		rndFile.seek(HEADER_LEN);
		for (int i = 0; i < columnList.size(); i++) getCol(i).write(rndFile);
		// Rows begin right after the column records.
		firstRowPosn = rndFile.getFilePointer();
		writeHeader();
		if (temporary) return;
		dbase.addTable(this);
		// While the tables and columns tables themselves are made, they are not there to register
		// in.
		if (dbase.tblTable != null && dbase.colTable != null) registerTable(trans);
		Vector keys = new Vector(2,2);
		// Starts at 1 to skip the control column.
		for (int i = 1; i < columnList.size(); i++) {
			if (getCol(i).inPrimaryKey()) keys.addElement(getCol(i).getName());
		}
		// e.g. table fruit gets the index fruit$pKey.
		if (keys.size() > 0) new indexTable(this, keys, tableName+"$pKey", true, trans);
	}

	/**
	 * Adds the table's row to the tables table and a row for each of its columns to the columns
	 * table; both hand out the IDs.
	 */
	void registerTable(Transaction trans) throws SQLException {
		Vector v = new Vector(6);
		// The first 0 is the control value; the second stands for TableID, which is read back from
		// the added row below.
		v.addElement(new Integer(0));
		v.addElement(new Integer(0));
		v.addElement(tableName);
		v.addElement(path);
		v.addElement(new Integer(recLen));
		v.addElement(new Integer(tableType));
		int row = dbase.tblTable.addRow(v, trans);
		tblID = (Integer)dbase.tblTable.getColByRow("TableID", row);
		try {
			// The header is written again because the file was made while tblID was unset and
			// written as 0.
			writeHeader();
		} catch (IOException e) {
			throw new SQLException("IO problem: "+e.toString());
		}
		for (int i = 1; i < columnList.size(); i++) {
			Column c = getCol(i);
			RowRangeCache cache = (RowRangeCache)c.rowCache;
			String flags = (c.isPrimaryKey ? "P" : "")+(c.unique ? "U" : "")+(c.notNull ? "N" : "");
			v = new Vector(11);
			v.addElement(new Integer(0));
			v.addElement(new Integer(0));
			v.addElement(tblID);
			v.addElement(c.getName());
			v.addElement(flags);
			v.addElement(new Integer(c.type));
			v.addElement(new Integer(c.recOffset));
			v.addElement(new Integer(c.colLength));
			v.addElement(new Integer(cache.cacheCondition));
			v.addElement(new Integer(cache.cacheAmount));
			v.addElement(c.defaultValue == null ? null : c.toString(c.defaultValue));
			row = dbase.colTable.addRow(v, trans);
			c.colID = (Integer)dbase.colTable.getColByRow("ColID", row);
		}
	}

	public String getTableName() {
		return tableName;
	}

	int getTableID() {
		return tblID == null ? 0 : tblID.intValue();
	}

	public int getRowCount() {
		return rowCount;
	}

	/** the number of columns, the hidden control column included */
	public int getColCount() {
		return columnList.size();
	}

	/** the columns; element 0 is the hidden control column */
	public Vector getColList() {
		return columnList;
	}

	Column getColByName(String name) {
		for (int i = 0; i < columnList.size(); i++) {
			if (getCol(i).getName().equalsIgnoreCase(name)) return getCol(i);
		}
		return null;
	}

	Column getColByID(Integer id) {
		for (int i = 0; i < columnList.size(); i++) {
			if (id.equals(getCol(i).colID)) return getCol(i);
		}
		return null;
	}

	Object getColByRow(String col, int row) throws SQLException {
		return getColByName(col).getByRow(row);
	}

	int getRelColPosn(String name) {
		// -1 when there is no such column.
		return columnList.indexOf(getColByName(name));
	}

	boolean checkColName(String name) {
		return getColByName(name) != null;
	}

	/**
	 * Fills v with the row's values, the control value first.
	 */
	public void getRow(int row, Vector v) throws SQLException {
		v.removeAllElements();
		for (int i = 0; i < columnList.size(); i++) v.addElement(getCol(i).getByRow(row));
	}

	boolean rowEquals(int row, Vector vals) throws SQLException {
		// Starts at 1, so the control value is not compared; each value is converted by its column
		// first.
		for (int i = 1; i < columnList.size(); i++) {
			Column c = getCol(i);
			if (!c.getByRow(row).equals(c.toObject(vals.elementAt(i)))) return false;
		}
		return true;
	}

	boolean rowDeleted(int row) throws SQLException {
		return deletedRows.get(row);
	}

	int findFirstDeletedRow(int start) throws SQLException {
		for (int r = start; r <= rowCount; r++) {
			if (rowDeleted(r)) return r;
		}
		// 0 means none, as rows start at 1.
		return 0;
	}

	long rowPosn(int row) {
		// rowMap turns a place in the order into a row of the file.
		if (rowMap != null) row = rowMap[row];
		// e.g. firstRowPosn 120, recLen 50: row 3 starts at 120+2*50 = 220. The long cast keeps
		// large files from overflowing int.
		return firstRowPosn+(long)(row-1)*recLen;
	}

	/**
	 * Places dataIn at the given field of a row.
	 */
	void readRow(int row, int offset) throws IOException {
		// A row that may still be in the write buffer is written out first, so the read sees it.
		if (bufferRows > 0 && row >= bufferFirstRow) writeWriteBuffer(false);
		rndFile.seek(rowPosn(row)+offset);
		dataIn = rndFile;
	}

	int addRow(Vector vals, Transaction trans) throws SQLException {
		return addRowAtRow(vals, rowCount+1, trans);
	}

	/**
	 * Adds a row from column names and values; the other columns get their defaults.
	 */
	int addRow(Hashtable vals, Transaction trans) throws SQLException {
		Vector v = new Vector(columnList.size());
		// Control value 0: a live row.
		v.addElement(new Integer(0));
		for (int i = 1; i < columnList.size(); i++) {
			Column c = getCol(i);
			v.addElement(vals.containsKey(c.getName()) ? vals.get(c.getName()) : c.getDefault());
		}
		return addRow(v, trans);
	}

	/**
	 * Checks and writes the values as the given row, which follows the last, and adds it to the
	 * indexes. A result table with an ORDER BY puts the row in its place instead.
	 */
	int addRowAtRow(Vector vals, int row, Transaction trans) throws SQLException {
		// With ORDER BY, row becomes the place in the order; rowMap sends the bytes to file row
		// rowCount+1.
		if (orderCols != null) row = makeRoom(vals);
		rowOut.reset();
		for (int i = 0; i < columnList.size(); i++) {
			// The control value is always written as 0, whatever vals holds at 0.
			Object v = i == 0 ? new Integer(0) : vals.elementAt(i);
			// NULL text becomes null before setRow.
			if (Database.nullString.equals(v)) v = null;
			getCol(i).setRow(rowOut, row, v, trans);
		}
		byte[] data = new byte[recLen];
		// Copied because rowOut is reset for the next row while the transaction keeps these bytes.
		System.arraycopy(rowOut.buff, 0, data, 0, recLen);
		try {
			writeRowBytes(row, data);
		} catch (IOException e) {
			throw new SQLException("IO problem: "+e.toString());
		}
		// An ordered add always appends a file row; otherwise rowCount grows only when the row
		// lies past the end.
		if (orderCols != null) rowCount++;
		else if (row > rowCount) rowCount = row;
		int i = 0;
		try {
			for (; i < indexTables.size(); i++) ((indexTable)indexTables.elementAt(i)).addRowToIndex(row);
		} catch (SQLException e) {
			// the row stays, deleted, and leaves the indexes it reached
			for (int j = 0; j < i; j++) ((indexTable)indexTables.elementAt(j)).delRowFromIndex(row);
			setDeleted(row, true);
			writeControl(row, 1);
			throw e;
		}
		markDirty();
		// The transaction keeps the row's bytes; replay writes them back.
		if (!temporary && trans != null) trans.addChange(this, row, data);
		// While updating is set, the re-added row of an UPDATE fires the update triggers instead.
		fireTriggers(updating ? idbTrigger.TRIGGER_ON_UPDATE : idbTrigger.TRIGGER_ON_ADD, row, trans);
		return row;
	}

	void writeRowBytes(int row, byte[] data) throws IOException {
		if (writeBuffer != null) {
			// Only consecutive rows join the buffer; the first one fixes where it starts.
			if (bufferRows == 0) bufferFirstRow = row;
			if (row == bufferFirstRow+bufferRows) {
				System.arraycopy(data, 0, writeBuffer, bufferRows*recLen, recLen);
				bufferRows++;
				// Flushes once full, e.g. a 100-row buffer is written after its 100th row.
				if ((bufferRows+1)*recLen > writeBuffer.length) writeWriteBuffer(false);
				return;
			}
			// A row out of sequence writes the buffer out, then goes straight to the file.
			writeWriteBuffer(false);
		}
		rndFile.seek(rowPosn(row));
		rndFile.write(data);
	}

	void createWriteBuffer(int rows) {
		// At least one row, even for a count of 0 or less.
		writeBuffer = new byte[Math.max(rows, 1)*recLen];
		bufferRows = 0;
	}

	/**
	 * Writes the buffered rows; with release the buffer goes too.
	 */
	void writeWriteBuffer(boolean release) throws IOException {
		if (bufferRows > 0) {
			rndFile.seek(rowPosn(bufferFirstRow));
			rndFile.write(writeBuffer, 0, bufferRows*recLen);
			bufferRows = 0;
		}
		if (release) writeBuffer = null;
	}

	void deleteRow(int row, Transaction trans) throws SQLException {
		// Deleting a deleted row does nothing, so the count and triggers are not touched twice.
		if (rowDeleted(row)) return;
		for (int i = 0; i < indexTables.size(); i++) ((indexTable)indexTables.elementAt(i)).delRowFromIndex(row);
		setDeleted(row, true);
		// In a transaction the control value reaches the file at commit; the bit set and indexes
		// already treat the row as deleted.
		if (temporary || trans == null) writeControl(row, 1);
		else trans.addChange(this, row, null);
		markDirty();
		fireTriggers(idbTrigger.TRIGGER_ON_DELETE, row, trans);
	}

	void setDeleted(int row, boolean del) {
		// Setting the same state twice leaves deletedRowCount unchanged.
		if (deletedRows.get(row) == del) return;
		deletedRows.set(row, del);
		deletedRowCount += del ? 1 : -1;
	}

	/**
	 * Writes the control value of a row to the file and the column's cache.
	 */
	void writeControl(int row, int value) throws SQLException {
		try {
			// Buffered rows are written first, so they cannot later overwrite this control value.
			writeWriteBuffer(false);
			rndFile.seek(rowPosn(row));
			rndFile.writeInt(value);
		} catch (IOException e) {
			throw new SQLException("IO problem: "+e.toString());
		}
		// The cache of column 0 gets the new value, so getByRow does not return the old one.
		getCol(0).rowCache.add(new Integer(value), row);
	}

	/** rollback of an added row */
	void undoAdd(int row) throws SQLException {
		for (int i = 0; i < indexTables.size(); i++) ((indexTable)indexTables.elementAt(i)).delRowFromIndex(row);
		setDeleted(row, true);
		writeControl(row, 1);
	}

	/** rollback of a deleted row */
	void undoDelete(int row) throws SQLException {
		// The file is left alone, as a transaction's delete had not reached it.
		setDeleted(row, false);
		for (int i = 0; i < indexTables.size(); i++) ((indexTable)indexTables.elementAt(i)).addRowToIndex(row);
	}

	/**
	 * Replays a journal record: the bytes of an added row, or the delete of a row (data null).
	 */
	void replay(int row, byte[] data) throws IOException, SQLException {
		if (data == null) {
			setDeleted(row, true);
			writeControl(row, 1);
		} else {
			// rows between the last known one and this one were never committed
			for (int r = rowCount+1; r < row; r++) {
				setDeleted(r, true);
				writeControl(r, 1);
			}
			rndFile.seek(rowPosn(row));
			rndFile.write(data);
			if (row > rowCount) rowCount = row;
			setDeleted(row, false);
			for (int i = 0; i < columnList.size(); i++) {
				Column c = getCol(i);
				c.rowCache.add(null, row);
				if (c.requiresRecovery) c.recover(c.getByRow(row));
			}
		}
		recover();
	}

	void recover() {
		recovered = true;
	}

	void markDirty() {
		modified = true;
	}

	/**
	 * Asks for a collection when memory runs low, as index look-ups make many small objects.
	 */
	void gc() {
		Runtime r = Runtime.getRuntime();
		// e.g. with 200 MB taken from the system, a collection runs when under 10 MB is free.
		if (r.freeMemory() < r.totalMemory()/20) System.gc();
	}

	/**
	 * Gives the table to the transaction until it commits or rolls back. Another transaction
	 * waits for it; in the thread that holds it, or after LOCK_WAIT, it fails instead.
	 */
	synchronized void lockTable(Transaction trans) throws SQLException {
		// Temporary tables, work with no transaction and transactions that ignore locks take no
		// lock.
		if (temporary || trans == null || !trans.obeysLocks()) return;
		long until = System.currentTimeMillis()+LOCK_WAIT;
		while (lockOwner != null && lockOwner != trans) {
			long left = until-System.currentTimeMillis();
			// Waiting in the thread that holds the lock for another transaction would never end,
			// so it fails at once.
			if (lockThread == Thread.currentThread() || left <= 0)
				throw new SQLException("Table "+tableName+" is locked by transaction "+lockOwner.ID);
			try {
				// wait gives up the monitor; the loop tests the owner again after unlock or
				// time-out.
				wait(left);
			} catch (InterruptedException e) {
				throw new SQLException("Interrupted waiting for table "+tableName);
			}
		}
		// The owning transaction locking again does not add the lock a second time.
		if (lockOwner == null) {
			lockOwner = trans;
			lockThread = Thread.currentThread();
			trans.addLock(this);
		}
	}

	synchronized void unlock(Transaction trans) {
		// Only the owner can release the lock.
		if (lockOwner != trans) return;
		lockOwner = null;
		lockThread = null;
		notifyAll();
	}

	/**
	 * Drops the table, its indexes and its rows in the system tables, and deletes its file.
	 */
	public void dropTable(Transaction trans) throws SQLException {
		if (!temporary) {
			// Walks a copy, as each index's dropTable may change indexTables.
			Vector idx = (Vector)indexTables.clone();
			for (int i = 0; i < idx.size(); i++) ((indexTable)idx.elementAt(i)).dropTable(trans);
			deleteSystemRows(dbase.tblTable, "TableID", trans);
			deleteSystemRows(dbase.colTable, "TableId", trans);
			dbase.tblList.remove(tableName);
		}
		try {
			if (rndFile != null) rndFile.close();
		} catch (IOException e) {
			throw new SQLException("IO problem: "+e.toString());
		}
		rndFile = null;
		// fileName needs path and tableName, which are still set.
		new File(fileName()).delete();
		for (int i = 0; i < columnList.size(); i++) getCol(i).onDrop();
	}

	void deleteSystemRows(Table sys, String idCol, Transaction trans) throws SQLException {
		for (int r = 1; r <= sys.rowCount; r++) {
			// Matches on tblID, so the table must be registered.
			if (tblID.equals(sys.getColByRow(idCol, r))) sys.deleteRow(r, trans);
		}
	}

	/**
	 * Writes the header and the column definitions and closes the file.
	 */
	void close(boolean flushBuffers) throws IOException, SQLException {
		if (rndFile == null) return;
		// The buffer is written out and released before the header records rowCount.
		writeWriteBuffer(true);
		writeHeader();
		for (int i = 0; i < columnList.size(); i++) {
			getCol(i).close(rndFile);
			getCol(i).onClose();
		}
		rndFile.close();
		rndFile = null;
	}

	/** the index over this single column, or null */
	indexTable getIndex(Column col) {
		for (int i = 0; i < indexTables.size(); i++) {
			indexTable idx = (indexTable)indexTables.elementAt(i);
			if (idx.indexedCols != null && idx.indexedCols.size() == 1 && idx.indexedCols.elementAt(0) == col)
				return idx;
		}
		return null;
	}

	/**
	 * Orders the result table by one more of its columns: a name, table.name or a position.
	 */
	void addOrderedField(String table, String col, boolean desc) throws SQLException {
		Column c = null;
		// A position counts from 1 past the control column, e.g. "2" is the second shown column; 0
		// and positions past the end are not found.
		if (Character.isDigit(col.charAt(0))) {
			int n = Integer.parseInt(col);
			if (n > 0 && n < columnList.size()) c = getCol(n);
		} else {
			// A joined result names its columns table.column, so that form is tried first.
			if (table != null) c = getColByName(table+"."+col);
			if (c == null) c = getColByName(col);
		}
		if (c == null) throw new SQLException("ORDER BY column not in the result: "+col);
		if (orderCols == null) {
			orderCols = new Vector(2,2);
			orderDesc = new Vector(2,2);
			// Place 0 is unused; the map starts at 64 entries and doubles when full.
			rowMap = new int[64];
			// rows move in the order as rows are added, so the columns hold none in a cache
			for (int i = 0; i < columnList.size(); i++) getCol(i).setCacheCondition(Database.CACHE_ROWS, 0);
		}
		orderCols.addElement(c);
		orderDesc.addElement(new Boolean(desc));
	}

	/**
	 * Finds the place of a new row in the order, after the rows equal to it, and makes room for
	 * it there; the row itself goes at the end of the file.
	 */
	int makeRoom(Vector vals) throws SQLException {
		// Stops after the rows equal to the new one, e.g. keys 1,3,3,5 and a new 3 give place 4,
		// keeping the order rows came in.
		int lo = 1;
		int hi = rowCount+1;
		while (lo < hi) {
			int mid = (lo+hi)/2;
			if (compareOrder(vals, mid) < 0) hi = mid;
			else lo = mid+1;
		}
		// Places 1..rowCount+1 must fit, which needs rowCount+2 entries.
		if (rowCount+2 > rowMap.length) {
			int[] map = new int[rowMap.length*2];
			System.arraycopy(rowMap, 0, map, 0, rowMap.length);
			rowMap = map;
		}
		// Places lo..rowCount move up one to free place lo.
		System.arraycopy(rowMap, lo, rowMap, lo+1, rowCount+1-lo);
		// The new row is the next file row; addRowAtRow raises rowCount after writing it.
		rowMap[lo] = rowCount+1;
		return lo;
	}

	int compareOrder(Vector vals, int row) throws SQLException {
		for (int i = 0; i < orderCols.size(); i++) {
			Column c = (Column)orderCols.elementAt(i);
			Object a = c.toObject(vals.elementAt(columnList.indexOf(c)));
			Object b = c.getByRow(row);
			int cmp;
			// Strings compare by character, floats and doubles as double, the rest as long; a byte
			// NULL, -128, sorts first when ascending.
			if (a instanceof String) cmp = ((String)a).compareTo(b.toString());
			else if (a instanceof Float || a instanceof Double)
				cmp = Double.compare(((Number)a).doubleValue(), ((Number)b).doubleValue());
			else cmp = Long.compare(((Number)a).longValue(), ((Number)b).longValue());
			// DESC reverses only this column's result.
			if (((Boolean)orderDesc.elementAt(i)).booleanValue()) cmp = -cmp;
			if (cmp != 0) return cmp;
		}
		return 0;
	}

	void addTrigger(idbTrigger t) {
		triggers.addElement(t);
	}

	void removeTrigger(idbTrigger t) {
		triggers.removeElement(t);
	}

	/**
	 * Calls the triggers that asked for this event on a row.
	 */
	void fireTriggers(int event, int row, Transaction trans) throws SQLException {
		if (triggers.size() == 0) return;
		Vector values = new Vector(columnList.size());
		getRow(row, values);
		// 0 is passed when there is no transaction.
		long id = trans == null ? 0 : trans.ID;
		// Walks a copy so a trigger may add or remove triggers during the loop.
		Vector v = (Vector)triggers.clone();
		for (int i = 0; i < v.size(); i++) {
			idbTrigger t = (idbTrigger)v.elementAt(i);
			if ((t.getEvents() & event) == 0) continue;
			if (event == idbTrigger.TRIGGER_ON_ADD) t.onAdd(values, id);
			else if (event == idbTrigger.TRIGGER_ON_UPDATE) t.onUpdate(values, id);
			else t.onDelete(values, id);
		}
	}

	/**
	 * Calls the triggers that asked for the commit or rollback of a transaction.
	 */
	void fireTransTriggers(int event, Transaction trans) {
		Vector v = (Vector)triggers.clone();
		for (int i = 0; i < v.size(); i++) {
			idbTrigger t = (idbTrigger)v.elementAt(i);
			if ((t.getEvents() & event) == 0) continue;
			if (event == idbTrigger.TRIGGER_ON_COMMIT) t.onCommit(trans.ID);
			else t.onRollback(trans.ID);
		}
	}

	/**
	 * Writes the result to the export of the trace when exporting is on, in the form SET EXPORT
	 * asked for; sql, when given, goes first.
	 */
	void exportText(String sql) throws SQLException {
		Trace t = Trace.getTrace();
		if (!Trace.traceIt(2048)) return;
		if (sql != null) t.traceOutput(sql);
		// The control column is printed only when printControlCol asks for it.
		int first = t.printControlCol ? 0 : 1;
		int n = columnList.size();
		if (t.printSummaryHeader) t.traceOutput(rowCount+" rows, "+(n-first)+" columns");
		int[] widths = new int[n];
		// Widths are needed only for fixed-length output.
		for (int i = first; i < n && !t.csvDelimited; i++) {
			widths[i] = getCol(i).getName().length();
			for (int r = 1; r <= rowCount; r++) {
				widths[i] = Math.max(widths[i], getCol(i).toString(getCol(i).getByRow(r)).length());
			}
		}
		if (t.colHeaders) {
			StringBuffer line = new StringBuffer();
			if (t.printRowNumbers) line.append(t.csvDelimited ? "Row," : "Row   ");
			for (int i = first; i < n; i++) appendField(line, getCol(i).getName(), widths[i], t, i == n-1, true);
			t.traceOutput(line.toString());
		}
		for (int r = 1; r <= rowCount; r++) {
			if (rowDeleted(r) && !t.printDelRows) continue;
			StringBuffer line = new StringBuffer();
			// Row numbers get a field of width 5.
			if (t.printRowNumbers) appendField(line, String.valueOf(r), 5, t, false, false);
			for (int i = first; i < n; i++) {
				Column c = getCol(i);
				appendField(line, c.toString(c.getByRow(r)), widths[i], t, i == n-1, !c.numeric());
			}
			t.traceOutput(line.toString());
		}
	}

	/**
	 * CSV quotes text and puts commas between fields; fixed length pads each field to its width.
	 */
	static void appendField(StringBuffer line, String s, int width, Trace t, boolean last, boolean text) {
		if (t.csvDelimited) {
			line.append(text ? "\""+s+"\"" : s);
			if (!last) line.append(',');
		} else {
			line.append(s);
			// Pads to width+1, so one space separates fields; e.g. pear in width 6 gets 3 spaces.
			// The last field is not padded.
			for (int i = s.length(); i <= width && !last; i++) line.append(' ');
		}
	}
}
