package db;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

/**
defines a column in a table, abstract
*/
public abstract class Column
{
    Table cTable;
    String colName;
    int recOffset;
    int colLength;
    boolean isPrimaryKey;
    boolean unique;
    boolean notNull;
    Object defaultValue;
    int type;
    Database dbase;
    Object nullObj;
    /**
     * getColID unboxes this, so it throws NullPointerException until an id has been assigned.
     */
    Integer colID; // (id of column in all columns table)
    boolean requiresRecovery;
    boolean allowAccidentalNulls;


    Cache rowCache;
    int order;

    /**
     * Shared by every column; getByRow counts each call, whether the cache hits or misses.
     */
    static int totalLookups;

    /**
     * Codes for setBooleanProperty and setProperty; neither handles AUTOINCREMENT, so it is
     * ignored here.
     */
    static final int PRIMARY_KEY = 1;
    static final int UNIQUE = 2;
    static final int NOT_NULL = 3;
    static final int DEFAULT = 4;
    static final int AUTOINCREMENT = 5;
    static final int ALLOW_ACCIDENTAL_NULLS = 6;

    /**
    Returned by getType() function if the column is not bound to a type
    */
    public static final int TYPE_NONE = 0;
    /**
    The column stores 8 bit byte information
    */
    public static final int TYPE_BYTE = 1;
    /**
    The column stores integer values
    */
    public static final int TYPE_INTEGER = 2;
    /**
    The column stores sequential characters (this is effectively text)
    */
    public static final int TYPE_STRING = 3;

    /**
    The column stores long integer values
    */
    public static final int TYPE_LONG = 4;
    /**
    The column stores day, month and date from the calendar
    */
    public static final int TYPE_DATE = 5;
    /**
    The column stores currency values
    */
    public static final int TYPE_CURRENCY = 6;
    /**
    The column stores values as floating decimal point numbers
    */
    public static final int TYPE_FLOAT = 7;
    /**
    The column stores values as doubles
    */
    public static final int TYPE_DOUBLE = 8;
    /**
     * Type codes also index SQL_TYPES and typeNames, where 10 is named BINARY; a new type needs an
     * entry at the same position in both arrays.
     */
    public static final int TYPE_INDEX = 9;
    public static final int TYPE_BLOB = 10;

    static final int ORDER_NONE = 0;
    static final int ORDER_ASC = 1;
    static final int ORDER_DESC = 2;

    /**
    SQL type codes for each column type, indexed by the type constants above
    */
    public static final int[] SQL_TYPES = new int [] {
                                                        java.sql.Types.NULL, // ""
                                                        java.sql.Types.TINYINT, // "BYTE"
                                                        java.sql.Types.INTEGER, //"INTEGER"
                                                        java.sql.Types.VARCHAR, //"CHAR"
                                                        java.sql.Types.BIGINT, // "LONG"
                                                        java.sql.Types.DATE, // "DATE"
                                                        -5, //"CURRENCY"
                                                        java.sql.Types.FLOAT, // "FLOAT"
                                                        java.sql.Types.FLOAT, // "DOUBLE"
                                                        java.sql.Types.OTHER, // "INDEX"
                                                        java.sql.Types.LONGVARBINARY, // "BINARY"
                                                        };


    // type names, indexed by the type constants above
    public static final String[] typeNames = new String [] { "",
                            "BYTE",
                            "INTEGER",
                            "CHAR",
                            "LONG",
                            "DATE",
                            "CURRENCY",
                            "FLOAT",
                            "DOUBLE",
                            "INDEX",
                            "BINARY" };

    /**
     * Registers with the table before cTable is assigned, so getTable() still returns null during
     * cTable.addColumn. A null table throws NullPointerException at the dbase read, before
     * anything is registered.
     */
    Column(Table cTable, String colName, int colLength) throws SQLException
    {
		// deferral of all validation activity to subclasses
        this.colName = new String(colName);
        this.dbase = cTable.dbase;
        this.colLength = colLength;
        cTable.addColumn(this);
        this.cTable = cTable;

        this.rowCache = new RowRangeCache();
        // First row 1 and last row 0 give a range that holds no row.
        this.rowCache.setRange(this, 1, 0);
    }

    int getNullHash()
        { return getHash(nullObj); }

    /**
     * Codes other than these four are ignored without error.
     */
    void setBooleanProperty(int property, boolean flag)
        {
        switch (property)
		    {
            case PRIMARY_KEY:isPrimaryKey = flag; break;
            case UNIQUE:unique = flag; break;
            case NOT_NULL:notNull = flag; break;
            case ALLOW_ACCIDENTAL_NULLS : allowAccidentalNulls = flag; break;

		    }
        }

    /**
     * Only DEFAULT is stored; any other code is ignored.
     */
    void setProperty(int property, Object v)
        {
        switch (property)
		    {
            case DEFAULT:defaultValue = v; break;

		    }
        }

    /** sets the position within the table where this column is situated -- this may not be
    the same as the order in which the columns were added since columns can be deleted or
    inserted anywhere within a table.
    @param off this is an 'int' value which must be greater than or equal to zero.
    @exception IllegalArgumentException if the column offset value is negative
     */
	void setOffset(int off) throws IllegalArgumentException
		{
		// Zero is accepted as an offset.
		if (off < 0)
			throw new IllegalArgumentException("Column offset must be positive");
		recOffset = off;
		}

/**
Actual name of this column */
    public String getName()
        { return colName; }

/**
type may be TYPE_BYTE, TYPE_LONG, TYPE_INTEGER, TYPE_STRING, TYPE_CURRENCY, TYPE_FLOAT, TYPE_DOUBLE, TYPE_DATE
or any defined by subclasses */
    public int getType()
        { return type; }

    /** indicates if this column allows null entries to be set */
    public boolean allowsNull()
        {
        if (notNull)
            return false;
        else return true;
        }
/**
sequential offset number of where this column occurs within the table -- may not
be the same else the order in which columns were defined since columns can be inserted into and
deleted from any posn within a table */
    int getOffset()
        { return recOffset; }

/** table to which this column belongs */
    Table getTable()
        { return cTable; }

/**
Maximum size of an entry within this column -- this will vary from the maximum size of an entry since
a unit of storage may be more than one byte. This is the maximum number of elements that may be
in this column
*/
    public int getLength()
        { return colLength; }

    /** number of rows that are actually in use in the owner table. This is provided to give an estimate
    as to how long an operation involving this column may take.
    */
    public int getRowCount()
        { return cTable.getRowCount(); }

    /** obtains default value associated with this column; this may be null */
    Object getDefault()
        { return defaultValue; }



    /** indicates if this column is part of the primary key for its owner table */
    public boolean inPrimaryKey()
        { return isPrimaryKey; }

    /** a null value that is appropriate for this type of column */
    Object getNull()
        { return nullObj; }

    /** some decendents may be marked as being an autoIncrment type
    Othersise this is not allowed
    */
    public abstract boolean isAutoIncrement();



/** unique identification to be allocated whenever columns are created */
    public int getColID()
        { return colID.intValue(); }

    /** indicates whether the given value is this column's null value */
    public abstract boolean isNull(Object value);

    /** formats a value of this column as text */
    public abstract String toString(Object value);

    /** writes the column definition */
    abstract void write(RandomAccessFile rf) throws IOException;

    /** writes a single value of this column to the stream */
    abstract void writeObject(idbDataOutputStream stream, Object value, Transaction trans) throws IOException;

    /** reads the column definition */
    abstract void read(RandomAccessFile rf) throws IOException;

    /** writes the column definition when the table is closed */
    abstract void close(RandomAccessFile rf) throws IOException;

/** typing a column will probably start with use of the
toObject function. Override this to create type checking and/or translating methods on columns.

Takes an input as an object to be used as a value
and corrects it. Where no conversion is possible, it
returns null.

*/
    abstract Object toObject(Object obj);

/** sub which indicates that elements of this column are numeric */
    abstract boolean numeric();

    /**
     * True when hash order follows value order, so a range of hashes stands for a range of values.
     */
    abstract boolean hashPreservesOrder();

    /** converts an object value for this column's type into a hash value;
    more than one object value may form the same hash value
    */
    abstract int getHash(Object val);

    /** Compares value at specified row with a specific static value using the specified 
    operator. The allowNulls parameter may be used to prevent null values from ever comparing 
    true
    */
    abstract boolean compare(int row, Object value, int oprtr, boolean allowNulls) throws SQLException;

/** does this column already appear in an index */
    boolean hasOwnIndex()
        {
        if (cTable.getIndex(this) != null)
            return true;
        else return false;
        }

    /** checks whether this column matches the given table and column, each given either as an
    object or as a name; a null table matches any table
    */
	boolean RUcalled(Object table, Object column)
		{
        // A null table matches any table. Table and column must each be an instance or a String,
        // else ClassCastException; a null column throws NullPointerException. Names compare
        // ignoring case.
        if (table != null)
            {
            String tName;
            if (table instanceof Table)
                tName = ((Table) table).getTableName();
            else tName = ((String)table);

            if (!tName.equalsIgnoreCase(cTable.getTableName()))
			    return false;
            }
        String cName;
        if (column instanceof Column)
            cName = ((Column) column).getName();
        else
            cName = (String) column;

		if (cName.equalsIgnoreCase(colName))
			return true;
		else return false;
		}

	void setCacheCondition(int condition, int parm)
		{
		rowCache.setCacheCondition( condition, parm);
		}

    /**
    returns rowcache value if there is one; otherwise reads the row from the table and
    returns null. Increments the total number of lookups. */
    Object getByRow(int row) throws SQLException
        {
        totalLookups++;

        // collect data
        Object value = rowCache.get(row);

        // A null from the cache means a miss, so a column null has to be held as nullObj and never
        // as null.
        if (value != null)
           return value;

        try
            {
            // On a miss the row is read at this column's offset, but this call still returns null;
            // any failure is rethrown as SQLException.
            cTable.readRow(row, recOffset);
            }
        catch (Exception e)
            { throw new SQLException("IO problem: "+e.toString()+e.getMessage()); }
        return null;
        }

    void recover(Object reserve)
        {
        }


    void onDelete(RandomAccessFile rf, int rowNum, Transaction trans) throws SQLException
        {
        }

    /**
     * After this rowCache is null, so getByRow and setRow throw NullPointerException.
     */
    void onClose()
        {
        if (rowCache == null) {
            return;
        }

        rowCache = null;
        }

    void onDrop()
        {

        }


    
/**
Finds the first non-deleted row, other than 'excl', holding the given value.
If the column has an index, only the range of rows it gives for the value is searched.
@param value value to search for.
@param excl The row number of the current row -- this will be excluded from the search; this
is useful in situations such as updating a row where a value in a unique column needs to be
replaced with exactly the same value.
@return the row number, or 0 if there is none
*/
    int getRowByValue(Object value, int excl) throws SQLException
        {
        // Without an index every row from 1 to rowCount is scanned.
        int lo = 1;
        int hi = cTable.rowCount;
        indexTable ind = cTable.getIndex(this);

        if (ind != null)
            {
            // The bounds are index positions; getRowByRow maps each one to its table row.
            int[] bounds = ind.lookupValue(value, true);
            if (bounds == null) // value is definitely not there
                return 0;
            lo = bounds[0];
            hi = bounds[1];
            }


        for (int i = lo; i <= hi; i++)
            {
            // a deleted index slot is a gap that points at no row
            if (ind != null && ind.rowDeleted(i))
                continue;
            int row = (ind == null) ? i : ind.getRowByRow(i);
            // With excl 0 the unindexed scan excludes nothing, since it starts at row 1.
            if (row == excl)
                continue;
            if (compare(row, value, Search.OP_EQ, false) && !cTable.rowDeleted(row))
                return row;
            }
        return 0;
        }

/* This function the only way to set the value of the column; it checks type, null and
uniqueness, writes the value and updates the rowCache. */
    final void setRow(idbDataOutputStream stream, int rowNum, Object value, Transaction trans) throws SQLException
        {
        // Null from toObject means no conversion is possible. A null value must come back as
        // nullObj itself, because the test below compares by identity.
        Object conv = toObject(value);
        if (conv == null)
            throw new SQLException("Column "+colName+" cannot accept value "+value);

        if ((conv == nullObj) && notNull)
            throw new SQLException(colName+" column does not allow nulls", "XOPEN?");
        // Passing rowNum as the excluded row lets a row keep its own value, e.g. updating row 7
        // from 42 to 42 in a unique column.
        if (unique && (getRowByValue(conv,rowNum) != 0))
            throw new SQLException("Value "+value.toString()+
                                            " already exists in column "+cTable.getTableName()+"."+colName);
        try
            {
		    // With no stream nothing is written, but the cache is still updated.
		    if (stream != null)
                writeObject(stream, conv, trans);
            }
        catch (Exception e)
            { throw new SQLException("IO problem: "+e.toString()+e.getMessage()); }

        // Reached only when every check and the write succeed, so a rejected value never enters
        // the cache.
        rowCache.add(conv, rowNum);
        }
    }
