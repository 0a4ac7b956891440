/*
 * Holds the state of one open database: settings read from a properties file, directory paths,
 * formatting defaults and the in-memory map of tables keyed by name. dbOpen reads the properties
 * through initialise. It then opens the system column table and rebuilds the table and index
 * tables from its rows, or creates the system tables with dbCreate when no column table file
 * exists. Later opens only raise openCount and return a fresh Transaction. close counts
 * connections down; at zero it commits outstanding transactions unless forced, closes every
 * registered table and clears the state, so the next dbOpen initialises again.
 */
package db;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class Database
{
	/**
	 * Base name of the properties file without its extension; prefixes every system table name
	 * (for example filename+"$db$Tables") and every temporary file name.
	 */
	String filename;
	Table tblTable;
	Table colTable;
	Table idxTable;
	/**
	 * Registered tables keyed by their exact name; created in initialise and set to null by the
	 * final close.
	 */
	Hashtable tblList;
	Properties dbProperties;
	/**
	 * Suffix for the next name from getTmpFile; reset to 1 when the database is fully closed.
	 */
	int nextTmpNum=1;
	sqltoken SQLsyntax;
	String tablePath;
	String indexPath;
	String tmpPath;
	String systemPath; /* filename path for system tables */
	String defDateFormat;
	char defCurrencySymbol;
	int defCurrencyDecimal;
	boolean valid;	// Set false after close
	int openCount;
	int exportSQL;
	PrintStream export;
	/**
	 * Fraction taken from the indexLoad property, which is a percentage: the default "5" gives
	 * 0.05.
	 */
	float indexLoad;
	boolean microsoftVM;	// TRUE if this is the Microsoft VM
	int transLevel;
	int transImports;
	int traceLevel;
	int traceConsole;
	String propertiesPath;
	/**
	 * Used by dbExecSQL and dbPrepareSQL, so those calls need a completed dbOpen first.
	 */
	Transaction sysTrans; //Transaction for the system (internal) tables
	
	/** maximum length of a table name */
	public static final int TABLE_NAME_MAX = 64;
	/** maximum length of a path name */
	public static final int PATH_NAME_MAX = 256;
	/** maximum length of a column name (currently only 64) */
	public static final int COLUMN_NAME_MAX = 64;
	/** Major version number */
	public static final int MAJOR_VERSION = 1;
	/** Minor version number */
	public static final int MINOR_VERSION = 51;
	/** default cache scheme */
	public static final int CACHE_DEFAULT = 0;
	/** cache scheme that keeps N rows (when loading or inserting). */
	public static final int CACHE_ROWS = 1;
	/** cache scheme that keeps N percent of the table. */
	public static final int CACHE_PERCENT = 2;
	/** NULL as it is stored/received in a string */
	public static final String nullString="NULL";
	
	
	/**
	 * Records itself as the static db, so getDatabase returns the most recently constructed
	 * instance.
	 */
	public Database() throws SQLException {
		System.out.println("InstantDB  - Version "+MAJOR_VERSION+"."+MINOR_VERSION);
		System.out.println("Copyright (c) 1997-1998 Example Vendor Co.");
		if (System.getProperties().getProperty("java.vendor").indexOf("Microsoft") != -1) {
			microsoftVM = true;
		}
		db = this;
	}
	
	static Database db;
	static Database getDatabase() {
		return db;
	}
	
	public int getOpenCount() {
		return openCount;
	}
	
	/**
	 * Defines the ten columns of the column table on colTable, which must already be assigned;
	 * dbOpen calls this before opening the file and dbCreate before allColumnsAdded. Every column
	 * gets CACHE_PERCENT 100 so the whole table stays cached.
	 */
	void addColumns() throws SQLException {
		IntegerColumn colID = new IntegerColumn(colTable,"ColID");
		colID.setBooleanProperty(Column.PRIMARY_KEY, true);
		colID.setBooleanProperty(Column.AUTOINCREMENT, true);
		colID.setCacheCondition(CACHE_PERCENT,100);		// cache the Col/Tables tables
		IntegerColumn tableID = new IntegerColumn(colTable,"TableId");
		tableID.setCacheCondition(CACHE_PERCENT,100);		// cache the Col/Tables tables
		StringColumn colName = new StringColumn(colTable,"ColName",Database.COLUMN_NAME_MAX);
		colName.setCacheCondition(CACHE_PERCENT,100);		// cache the Col/Tables tables
		StringColumn flags = new StringColumn(colTable,"Flags",(Database.COLUMN_NAME_MAX));
		flags.setCacheCondition(CACHE_PERCENT,100);		// cache the Col/Tables tables
		ByteColumn type = new ByteColumn(colTable,"Type");
		type.setCacheCondition(CACHE_PERCENT,100);		// cache the Col/Tables tables
		IntegerColumn offset = new IntegerColumn(colTable,"Offset");
		offset.setCacheCondition(CACHE_PERCENT,100);		// cache the Col/Tables tables
		IntegerColumn len = new IntegerColumn(colTable,"Length");
		len.setCacheCondition(CACHE_PERCENT,100);		// cache the Col/Tables tables
		ByteColumn cacheCond = new ByteColumn(colTable,"CacheCond");
		cacheCond.setCacheCondition(CACHE_PERCENT,100);		// cache the Col/Tables tables
		IntegerColumn cacheAmnt = new IntegerColumn(colTable,"CacheAmnt");
		cacheAmnt.setCacheCondition(CACHE_PERCENT,100);		// cache the Col/Tables tables
		StringColumn defaultValue = new StringColumn(colTable,"ColDefault",Database.COLUMN_NAME_MAX);
		defaultValue.setCacheCondition(CACHE_PERCENT,100);		// cache the Col/Tables tables
	}
	
	static long time;
	/**
	 * Computes used memory as total minus free and writes it only when Trace.traceIt(128) is true
	 * and a thread trace is set.
	 */
	void traceMemory() {
		Runtime r;
		r=Runtime.getRuntime();
		long total = r.totalMemory();
		long free = r.freeMemory();
		long used = total-free;
		if (Trace.traceIt(128)) {
			String msg = "Total Memory="+r.totalMemory()+" Free="+r.freeMemory()+" Used "+used;
			if (Trace.threadTrace!=null) 
				Trace.getTrace().traceOutput(msg);
		}
	}
	
	/**
	 * Opens the database or joins an open one, returning a Transaction for the caller; each
	 * successful return raises openCount, which close must balance.
	 */
	public synchronized Transaction dbOpen(String propsFile,String user,String userPassword) throws SQLException {
		int i;
		// Properties are read only while no open has completed; a second open on a valid database
		// skips this and returns at the next check.
		if (!valid) initialise(propsFile);

		if (Trace.traceIt(1)) {
			String msg = "Opening database "+propsFile+" opens="+openCount;
			if (Trace.threadTrace!=null) 
				Trace.getTrace().traceOutput(msg);
		}
		traceMemory();
		
		if (valid) {
			openCount++;
			return new Transaction(this); // Everything is already opened
		}
		
		// tablePath is pointed at systemPath while the system tables load, and each successful
		// return restores the saved value.
		String savTabPath=tablePath;
		
		if (systemPath!=null) tablePath=systemPath;	

		if (!valid) {
			sysTrans = new Transaction(this);
		}
		Transaction trans = new Transaction(this);
		
		colTable = new Table(null, this,trans);
		addColumns();
		try {
			// The current column table name is tried first, then an older name; only when both
			// fail is the database treated as new.
			boolean openSuccessful = colTable.open(filename+"$db$Cols");
			if (!openSuccessful) { // try old name
				openSuccessful = colTable.open(filename+"$db$Columns");
			}
			if (!openSuccessful) {
				colTable=null;
				// No column table exists, so dbCreate builds all system tables and the result is
				// committed and returned as an open database.
				this.dbCreate(propsFile,userPassword,trans);
				trans.commit();
				tablePath=savTabPath;
				valid=true;
				openCount++;
				return trans;
			}
		} catch (Exception e) {
			throw new SQLException("IO problem: "+e.toString());
		}
		
		// Table ID of the column table itself
		colTable.tblID=new Integer(1000);
		
		// Only the leading block of rows with TableId 1000 is read; the first row of another table
		// ends the loop, and a deleted row inside the block raises an error.
		for (i=1;i<=colTable.rowCount;i++) {
			if (colTable.rowDeleted(i)) {
				throw new SQLException("Internal error - column table columns missing");
			}	
			// If we have reached an different table then exit
			if (! ((Integer)colTable.getColByRow("TableId",i)).equals(colTable.tblID)) break;

			String colName = (String)colTable.getColByRow("ColName",i);
			Integer colID = (Integer)colTable.getColByRow("ColID",i);
			Column col = colTable.getColByName(colName);
			col.colID = colID;
		}
		
		tblTable = new Table(null, colTable,filename+"$db$Tables");
		for (i=1;i<=tblTable.rowCount;i++) {

			// Rows after the sixth are loaded with the saved user table path, so user tables
			// listed here are found in their own directory.
			if (i>6) tablePath=savTabPath; // There may be user tables in here

			if (tblTable.rowDeleted(i)) continue; // Skip deleted records

			// Type 1 rows become tables and Type 2 rows become index tables; rows with any other
			// type are skipped.
			int tblType = ((Integer)tblTable.getColByRow("Type",i)).intValue();
			if (tblType == 1) { 
				Table table = new Table(tblTable, colTable,new Integer(i));
				// Recovery with true runs as soon as the indexes table is loaded, before the
				// remaining rows. The pass with false below runs after every table is loaded.
				if (table.tableName.equals(filename+"$db$Indexes")) {
					// Found indexes table
					idxTable = table;
					try {
						trans.doRecovery(true);
					} catch (IOException e) {
						throw new SQLException("Problem replaying journal: "+e.toString());
					}
				}
			} else if (tblType == 2) {
				new indexTable(tblTable, colTable,new Integer(i));
			}
		}

		try {
			trans.doRecovery(false);
		} catch (IOException e) {
			throw new SQLException("Problem replaying journal: "+e.toString());
		}
		// Now bind the indexes to their tables
		Enumeration tables = tblList.elements();
		while(tables.hasMoreElements()) {
			Table table = (Table) tables.nextElement();
			if (table instanceof indexTable) {
				((indexTable)table).bind(idxTable,colTable,tblTable);
			}
		}

		trans.commit();
		tablePath=savTabPath;
		openCount++;
		valid = true;
		return trans;
		
	}

	/**
	 * A value starting with '$' names a system property, so "$user.home" yields that property's
	 * value. Any other value is prefixed with propertiesPath when relativeToProperties is set. A
	 * missing property with a null default returns null.
	 */
	String setPath(String param,String defaultPath) {
		String ret = getStringProperty(param,defaultPath);
		if (ret!=null) {
			if (ret.charAt(0)=='$') {
				ret=System.getProperty(ret.substring(1));
			} else {
				if (propertiesPath!=null) {
					ret=propertiesPath+File.separatorChar+ret;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Loads the properties and derives every setting from them; "data/mydb.prp" gives filename
	 * "mydb", and "my.db.prp" gives "my" because the cut is at the first dot.
	 */
	void initialise(String filen) throws SQLException {
		dbProperties = new Properties();
		
		File dbFile = new File(filen);
		filename = dbFile.getName();
		
		// Filename is without extension
		int i = filename.indexOf('.');
		if (i!=-1) filename=filename.substring(0,i);					
				
		try {
			FileInputStream in = new FileInputStream(dbFile);
			try { dbProperties.load(in); } finally { in.close(); }
		} catch (FileNotFoundException e) {
			throw new SQLException("FileNotFoundException reading properties from file: "+filen+" "+e.toString());
		} catch (IOException e) {
			throw new SQLException("IOException reading properties from file: "+filen+" "+e.toString());
		} catch (SecurityException e) {
			throw new SQLException("SecurityException reading properties from file: "+filen+" "+e.toString());
		}
		String expFile = getStringProperty("traceFile",null);
		
		// When nonzero, paths become relative to the properties file's directory: an absolute path
		// of "/data/mydb.prp" gives propertiesPath "/data".
		i = getIntegerProperty("relativeToProperties","0");
		if (i!=0) {
			String pth = dbFile.getAbsolutePath();
			String nam = dbFile.getName();
			if (pth.length()==nam.length()) {
				propertiesPath="";
			} else {
				propertiesPath = pth.substring(0,pth.length()-nam.length()-1);
			}
		}
		
		traceLevel = getIntegerProperty("traceLevel","0");
		traceConsole = getIntegerProperty("traceConsole","0");
		
		// Open the Trace class
		Trace t = new Trace(this);
		// The trace export is set up before the remaining properties are read, and its stream is
		// kept in export.
		t.setExport(expFile,traceLevel);
		export= t.export;

		exportSQL = getIntegerProperty("exportSQL","0");

		i=getIntegerProperty("indexLoad","5");
		indexLoad=i/100.0f;
		
		// Only tablePath has a default ("."); the other paths stay null when not configured, and
		// only non-null ones get a directory.
		tablePath = setPath("tablePath",".");
		indexPath = setPath("indexPath",null);
		systemPath = setPath("systemPath",null);
		tmpPath = setPath("tmpPath",null);

		// Now create the directories
		createDir(tablePath);
		if (indexPath!=null) createDir(indexPath);
		if (systemPath!=null) createDir(systemPath);
		if (tmpPath!=null) createDir(tmpPath);
			
		defDateFormat = getStringProperty("dateFormat","yyyy-mm-dd");
		// Only the first character of the currencySymbol property is kept.
		defCurrencySymbol = getStringProperty("currencySymbol","$").charAt(0);
		defCurrencyDecimal = getIntegerProperty("currencyDecimal","2");
		transLevel = getIntegerProperty("transLevel","1");
		transImports = getIntegerProperty("transImports","100");

		// The syntax is loaded once per Database object; close does not clear SQLsyntax, so
		// reopening reuses it.
		if (SQLsyntax == null) {
			SQLsyntax = new sqltoken(this);
			String syntaxFile = setPath("syntaxPath","SQLsyntax.txt");
			try {
				SQLsyntax.setupSyntax(syntaxFile);
			} catch (Exception e) {
				throw new SQLException(e.toString()+"\n"+"Could not read SQL syntax from file: "+syntaxFile);
			}
		}
		tblList = new Hashtable(20,0.5f);

	}
	
	/**
	 * Creates the directory and any missing parents; an existing directory is accepted, and a
	 * failed mkdirs throws with SQLState "XOPEN".
	 */
	void createDir(String dir) throws SQLException {
		File tableDir = new File(dir);
		if (! tableDir.exists()) {
			boolean created=tableDir.mkdirs();
			if (!created) {
				throw new SQLException("Cannot create directory: "+dir,"XOPEN");
			}
		}
	}
	
	/**
	 * An absolute path also becomes the JVM-wide user.dir system property, which affects every
	 * later relative path in the process.
	 */
	void setTablePath(String dir) throws SQLException {
		tablePath=dir;
		createDir(tablePath);
		File f = new File(dir);
		if (f.isAbsolute()) {
			Properties p = System.getProperties();
			p.put("user.dir",dir);
			System.setProperties(p);
		}
	}
	
	void setIndexPath(String dir) throws SQLException {
		indexPath=dir;
		createDir(indexPath);
	}

	void setTmpPath(String dir) throws SQLException {
		tmpPath=dir;
		createDir(tmpPath);
	}
	
	
	/**
	 * Builds a new set of system tables with trans: the Tables table with five columns, then the
	 * column table, then the Indexes table.
	 */
	public Transaction dbCreate(String propsFile,String defPassword,Transaction trans) throws SQLException {
		tblTable = new Table(filename+"$db$Tables",this,trans);
		IntegerColumn tableID = new IntegerColumn(tblTable,"TableID");
		tableID.setBooleanProperty(Column.PRIMARY_KEY, true);
		tableID.setBooleanProperty(Column.AUTOINCREMENT, true);
		tableID.setCacheCondition(CACHE_PERCENT,100);		// cache the Col/Tables tables
		StringColumn tableName = new StringColumn(tblTable,"TableName",Database.TABLE_NAME_MAX);
		tableName.setBooleanProperty(Column.UNIQUE, true);
		tableName.setCacheCondition(CACHE_PERCENT,100);		// cache the Col/Tables tables
		StringColumn path = new StringColumn(tblTable,"Path",Database.PATH_NAME_MAX);
		path.setCacheCondition(CACHE_PERCENT,100);		// cache the Col/Tables tables
		IntegerColumn recLen = new IntegerColumn(tblTable,"RecLen");
		recLen.setCacheCondition(CACHE_PERCENT,100);		// cache the Col/Tables tables
		ByteColumn type = new ByteColumn(tblTable,"Type");
		type.setCacheCondition(CACHE_PERCENT,100);		// cache the Col/Tables tables
		try {
			tblTable.allColumnsAdded(trans);
		} catch (Exception e) {
			throw new SQLException("IO problem: "+e.toString());
		}

		colTable = new Table(filename+"$db$Cols",this,trans);
		
		addColumns();
		
		try{
			colTable.allColumnsAdded(trans);
		} catch(Exception e) {
			throw new SQLException("IO problem: "+e.toString());
		}

		tblTable.registerTable(trans);
		// The primary-key index of the Tables table is fetched by its "$pKey" name and registered
		// as a table now. It is registered as an index only after the Indexes table exists below.
		indexTable pkIdx = (indexTable)getTable(filename+"$db$Tables$pKey");
		pkIdx.registerTable(trans);

		// Add mapping table for indexes
		idxTable = new Table(filename+"$db$Indexes",this,trans);
		IntegerColumn indTableID = new IntegerColumn(idxTable,"TableID");
		indTableID.setCacheCondition(CACHE_PERCENT,100);		// cache the index table
		IntegerColumn indColID = new IntegerColumn(idxTable,"ColID");
		indColID.setCacheCondition(CACHE_PERCENT,100);		// cache the index table
		
		try {
			idxTable.allColumnsAdded(trans);
		} catch(Exception e) {
			throw new SQLException("IO problem: "+e.toString());
		}
		pkIdx.registerIndex(trans);
		
		// Now register indexes for the table and column tables
		pkIdx = (indexTable)getTable(filename+"$db$Cols$pKey");
		pkIdx.registerIndex(trans);
		new TypeInfo(this,trans);
		return trans;
	}
	
	/**
	 * Only "CACHE_ROWS", in any case, maps to CACHE_ROWS; every other string, including
	 * "CACHE_DEFAULT", yields CACHE_PERCENT.
	 */
	int translateCacheCondition(String cCond) {
		if (cCond.equalsIgnoreCase("CACHE_ROWS")) {
			return CACHE_ROWS;
		}
		return CACHE_PERCENT;
	}

	/**
	 * Produces names such as "mydb$tmp$1", then "mydb$tmp$2"; the method is synchronized, so
	 * concurrent callers never get the same number.
	 */
	synchronized String getTmpFile() {
		String fileName = filename+"$tmp$"+nextTmpNum;
		nextTmpNum++;
		return fileName;
	}
	
	/**
	 * Throws NumberFormatException when the property or its default is not an integer.
	 */
	int getIntegerProperty(String name,String def) {
		return Integer.parseInt(dbProperties.getProperty(name,def));
	}
	
	String getStringProperty(String name,String def) {
		return dbProperties.getProperty(name,def);
	}
	
	/**
	 * A table with the same exact name replaces the earlier entry.
	 */
	synchronized void addTable(Table tbl) {
		tblList.put(tbl.tableName,tbl);
	}
	
	// Lookup using table name, this is not case sensitive
	synchronized Table getTable(String tblName)  {
		// Linear scan over the keys; if two names differ only in case, whichever the enumeration
		// yields first wins. Returns null when none match.
		Enumeration e = tblList.keys();
		while (e.hasMoreElements()) {
			String s = (String)e.nextElement();
			if (s.equalsIgnoreCase(tblName)) {
				return (Table)tblList.get(s);
			}
		}
		return null;
	}
	
	// Lookup using table id
	synchronized Table getTable(int tblId)  {
		// Linear scan comparing each table's ID; returns null when no table has it.
		Enumeration e = tblList.elements();
		while (e.hasMoreElements()) {
			Table t = (Table)e.nextElement();
			if (tblId == t.getTableID()) {
				return t;
			}
		}
		return null;
	}
	
	public synchronized Vector getTables() {
		// Copies the map's tables into a new Vector, so later additions to tblList do not appear
		// in it.
		Vector v = new Vector(20,10);
		Enumeration e = tblList.elements();
		while (e.hasMoreElements()) {
			Table t = (Table)e.nextElement();
			v.addElement(t);
		}		
		return v;
	}

	synchronized Table[] getTableArray() {
		Table[] ret = new Table[tblList.size()];
		Enumeration e = tblList.elements();
		int i=0;
		while (e.hasMoreElements()) {
			ret[i++] = (Table)e.nextElement();
		}
		return ret;
	}
	
	/**
	 * Runs the statement at once under sysTrans. Any result set table is dropped, because this
	 * call returns no rows.
	 */
	public void dbExecSQL(String sql) throws SQLWarning,SQLException {
		SQLProg prog = new SQLProg(this,sql,false,sysTrans);
		prog.execute();
		if (prog.rsTable!=null) {
			prog.rsTable.dropTable(null);
			prog.rsTable=null;
			System.gc();
		}
	}
	
    public SQLProg dbPrepareSQL(String sql) throws SQLWarning, SQLException {
		return new SQLProg(this,sql,true,sysTrans);
    }
	
	/** Closes the database once the last open connection is closed.
	 * Unless forced, all transactions are committed first.
	 * @param force If true the tables are closed without committing the transactions.
	 */
	public synchronized void close(boolean force) throws SQLException {
		// A close after the database is fully closed does nothing; every other call lowers
		// openCount, and only the last one closes the tables.
		if (!valid) return;
		openCount--;
		if (openCount>0) {
			Trace.close();
			return;
		}
		Enumeration e = tblList.elements();
		// Commit all outstanding transactions unless forced
		if (!force) Transaction.commitAll();
		while (e.hasMoreElements()) {
			Table t = (Table)e.nextElement();
			try {
				t.close(force);
			} catch (Exception ex) {
				// A table that fails to close is reported and skipped, so the remaining tables
				// still close.
				System.out.println("Error closing table "+t.tableName+"\n"+ex);
			}
		}

		filename = null;
		tblTable=null;
		colTable=null;
		idxTable=null;
		tblList=null;
		dbProperties=null;
		export=null;

		nextTmpNum=1;
		valid=false;
		System.gc();
		Trace.close();
		Transaction.closeLog();
	}
	
	boolean isValid() {
		return valid;
	}
	
	/** Closes one open connection to the database, committing all transactions
	 * when the last one is closed.
	 */
	public synchronized void close() throws SQLException {
		if (Trace.traceIt(1)) {
			String msg = "Closing database "+filename+" opens="+openCount;
			if (Trace.threadTrace!=null) 
				Trace.getTrace().traceOutput(msg);
		}
		close(false);
	}
	
	protected synchronized void finalize() throws Throwable {
		try {
			// Any error from the final close is ignored.
			close(false);
		} catch (Exception e) {
			
		}
	}
	
	/** get the database filename
	 * @return the database filename
	 */
	public String getFilename() {
		return filename;
	}
	
	
	/**
	 * Locks every registered table that is, by identity, an element of v, in getTables order
	 * rather than the order of v; elements of v that are not registered are ignored.
	 */
	void lockTables(Vector v,Transaction trans) throws SQLException {
		Vector v2 = getTables();
		for (int i=0;i<v2.size();i++) {
			Table t = (Table) v2.elementAt(i);
			for (int j=0;j<v.size();j++) {
				if (t == v.elementAt(j)) {
					t.lockTable(trans);
				}
			}
		}
	}
	
}
