/*
 * Parses and runs one SQL statement against a Database. The constructor only splits the text into
 * tokens; execute rewinds them, parses them against the database grammar into matched, and then
 * hands off to one compile_ method per statement kind. Each compile_ method reads values from
 * matched and acts at once. Those methods share matched's mark and search depth: each sets them
 * before its lookups, and they decide which part of the parse tree a lookup sees. Select builds
 * rsTable, the other data statements set rowCount, and schema statements run under the system
 * transaction after the caller's transaction is committed. The calling order is construct,
 * optionally setParam, then execute, then getResultSet or getRowCount.
 */
package db;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Executes SQL queries, updates, inserts, deletes etc
 *
 * To use: create the statement, then execute. If the statement is a select
 * statement, the result set is available through getResultSet. Else, the
 * result set is null.
 */

public class SQLProg
{
    /**
     * Supplies the tables, the grammar, the system transaction and the import settings that every
     * compile_ method uses.
     */
    Database db;

    boolean endOfSQL = false;
    /**
     * compile_import replaces this with the tokens of each schema line and then uses it to split
     * data lines, so after an import it no longer holds the statement.
     */
    tokenList tokens; // SQL as tokens
    matchedTokens matched; // SQL as parse tree

    String originalSQL; // the original SQL statement - for error reporting
    /**
     * Replaced on each execute; any previous result table is dropped first.
     */
    Table rsTable; // for select statements
    /**
     * -1 means that no statement has reported a count; compile_delete, compile_update,
     * compile_insert and compile_import set it to the rows they handled.
     */
    int rowCount; // for updates etc

    /**
     * compile_select starts this at the total number of tables and lowers it to the smallest table
     * index used by any select expression or by the search.
     */
    int minTableIndex; // lowest index of any table

    /**
     * Zero or a negative value means no limit, because every use also tests maxRows > 0.
     */
    int maxRows;

    /**
     * Rolled back when a statement fails, and committed before any schema change.
     */
    Transaction trans; // current transaction

    static long time;

    /**
     * Number of rows the application can return
     */
    public void setMaxRows(int maxrows)
    {
        // Read only by compile_select, so it must be set before execute to affect the result.
        maxRows = maxrows;
    }


    /**
    * For select statements, return result set
    */
    public Table getResultSet()
    {
        // Null before the first select, after a failed parse, and after non-select statements; an
        // insert from a select leaves that select's table here.
        return rsTable;
    }
    /**
    * For update, delete etc, returns number of rows affected
    */
    public int getRowCount()
    {
        // For selects and schema statements this stays -1.
        return rowCount;
    }
    /**
    * Create SQL statement ready for execution
    */
    public SQLProg(Database db, String sql, boolean padRows, Transaction trans)
     throws SQLWarning, SQLException
    {
        // Statements are refused while the transaction is running its commit or rollback triggers,
        // before any state is set.
        if (trans.inTriggers)
            throw new SQLException("Cannot access database during commit or rollback");
        this.db = db;
        originalSQL = sql;
        this.trans = trans;
        // Only tokenising happens here; parsing waits until execute, so parameters can be filled
        // in between.
        tokens = new tokenList(sql, padRows);
        rsTable = null;
        rowCount = -1; // not updated
    }
    /**
     * Internal constructor, where the SQL statement has been parsed already
     */
    SQLProg(Database db, matchedTokens matchedSQL, Transaction trans)
    {
        // Only the parse tree is stored; no tokens or original text are kept.
        this.db = db;
        this.trans = trans;
        rsTable = null;
        rowCount = -1; // not updated
        matched = matchedSQL;
    }

    /**
     * Sets a ? with the data
     */
    public void setParam(int index, String value)
     throws SQLException
    {
        // The value goes into the token list, which execute parses again on every call, so a
        // parameter set between two executes applies to the next one.
        tokens.setParam(index, value);
    }

    /**
     * Locks the system tables for the system transaction.
     */
    private void lockSystemTables()
      throws SQLException
    {
        // Catalog tables are locked in the order table, column, index; every caller does this
        // while holding the monitor of db.sysTrans.
        db.tblTable.lockTable(db.sysTrans);
        db.colTable.lockTable(db.sysTrans);
        db.idxTable.lockTable(db.sysTrans);
    }
    /**
    * Executes the sql statement. If the statement is a select statement,
    * use getResultSet to obtain the results
    */
    public void execute()
      throws SQLException
    {
        // With no tokens nothing runs, and rsTable and rowCount keep their values from the
        // previous execute.
        if (tokens.size() == 0)
            return;
        if (Trace.traceIt(2) && Trace.threadTrace != null)
            Trace.getTrace().traceOutput(originalSQL);

        // first, make sure any old result set is deleted
        if (rsTable != null)
            rsTable.dropTable(trans);
        rsTable = null;
        rowCount = -1; // not updated until other sql stated otherwise

        // The token cursor is rewound so that a second execute parses the statement from its first
        // token again.
        tokens.reset(0);
        // Parsing moves the token list's mark up to the last token that fitted the grammar.
        matched = new matchedTokens(tokens, db.SQLsyntax);

        // A mark short of the end means that the grammar matched only a prefix of the statement.
        if (tokens.mark() < tokens.size())
        {
            // didn't understand all the SQL
            if (Trace.traceIt(512) && Trace.threadTrace != null)
                Trace.getTrace().traceOutput(matched.toString());

            // String.valueOf turns a null text into "null", so the message can always be built.
            StringBuffer t = new StringBuffer(String.valueOf(originalSQL));
            t.append("\n Don't understand SQL after: \"").append(tokens.getNext()).append("\"");
            // A depth above zero means that the parser got inside a rule, so it recorded what it
            // expected there and what it found instead.
            if (matched.depth > 0)
            {
                t.append("\n Expected: \"").append(matched.expected).append("\"");
                t.append(" found: \"").append(matched.found).append("\"");
                if (matched.reservedWord)
                    t.append(" (reserved word)");
            }
            if (Trace.threadTrace != null)
                Trace.getTrace().traceOutput(t.toString());
            // The failure is raised before anything executes, so no table has been touched.
            throw new SQLException(t.toString());
        }

        if (Trace.traceIt(512) && Trace.threadTrace != null)
            Trace.getTrace().traceOutput(matched.toString());

        // sql is syntaxically correct - execute it
        matched.setSearchDepth(2);

        // Data statements run in the caller's transaction; an exception in any branch, including
        // the schema block, reaches the outer catch, which rolls trans back and rethrows it as an
        // SQLException.
        try
        {
            // these statements run within the caller's transaction
            if (matched.containsKey("select_statement"))
            {
                // A top-level select has no parent tables or rows; the nulls make compile_select
                // use only its own FROM list.
                compile_select(null, null, null);
                return;
            }
            else
            if (matched.containsKey("insert_statement"))
            {
                compile_insert();
                return;
            }
            else
           if (matched.containsKey("update_statement"))
           {
                compile_update();
                return;
            }
            else
            if (matched.containsKey("delete_statement"))
            {
                compile_delete();
                return;
            }
            else
            if (matched.containsKey("set_statement"))
            {
                compile_set();
                return;
            }
            else
            if (matched.containsKey("commit_statement"))
            {
                compile_commit();
                return;
            }
            else
            if (matched.containsKey("import_statement"))
            {
                // IO errors from reading the files are wrapped here, and the wrapper then also
                // passes through the outer catch, which rolls back trans.
                try
                {
                    compile_import();
                }
                catch (Exception e)
                {
                    throw new SQLException("IO problem: " + e.toString() + e.getMessage());
                }
                return;
            }
            // Holding the monitor of db.sysTrans lets only one thread at a time change the schema
            // through this code.
            synchronized (db.sysTrans)
            {
                try
                {
                    trans.commit(); // commit pending work before changing the schema
                    // The catalog tables are locked only after the commit, so the schema work runs
                    // in the system transaction with nothing else pending in trans.
                    lockSystemTables();

                    // If none of the schema statements matches, the exception below rolls back the
                    // system transaction like any other failure.
                    if (matched.containsKey("create_table_statement"))
                        compile_create_table();
                    else
                    if (matched.containsKey("create_index_statement"))
                        compile_create_index();
                    else
                    if (matched.containsKey("drop_index_statement"))
                        compile_drop_index();
                    else
                    if (matched.containsKey("drop_table_statement"))
                        compile_drop_table();
                    else
                    throw new SQLException("Invalid SQL: " + originalSQL);
                    // The system transaction is committed only after the chosen compile_ method
                    // has returned without error.
                    db.sysTrans.commit();
                }
                catch (Exception e)
                {
                    // After this rollback the exception is rethrown, so the outer catch also rolls
                    // back the caller's transaction.
                    db.sysTrans.rollback();
                    if (Trace.threadTrace != null)
                        Trace.getTrace().traceOutput(e.toString());
                    throw new SQLException(e.toString());
                }
            }
        }
        catch (Exception e)
        {
            // Rolling back discards what this statement changed through trans before it failed, so
            // a half-done insert, update or delete leaves nothing behind.
            trans.rollback();
            if (Trace.threadTrace != null)
                Trace.getTrace().traceOutput(e.toString());
            throw new SQLException(e.toString());
        }
    }

    /**
     * The index is dropped through the system transaction, and a name that doesn't exist raises an
     * error.
     */
    void compile_drop_index()
      throws SQLException
    {
        matched.setSearchDepth(0);
        String idxname = (String) matched.get("index");
        Table tbl = db.getTable(idxname); // the index is looked up as a table
        if (tbl == null)
            throw new SQLException("Unable to drop unknown table: " + idxname);
        tbl.lockTable(db.sysTrans);
        tbl.dropTable(db.sysTrans);
    }

    /**
     * Unlike index drops, a table name that isn't found is ignored without an error.
     */
    void compile_drop_table()
      throws SQLException
    {
        matched.setSearchDepth(0);
        String tname = (String) matched.get("table");
        Table tbl = db.getTable(tname);
        if (tbl != null)
        {
            tbl.lockTable(db.sysTrans);
            tbl.dropTable(db.sysTrans);
        }
    }

    /**
     * A commit statement that lacks the COMMIT keyword is treated as a rollback.
     */
    void compile_commit()
      throws SQLException
    {
        if (matched.containsKey("COMMIT"))
            trans.commit();
        else
            trans.rollback();
    }

    /**
     * Transactions that don't obey locks are read only, so they are refused before the table is
     * even looked up.
     */
    void compile_delete()
      throws SQLException
    {
        if (!trans.obeysLocks())
            throw new SQLException("Transaction " + trans.ID + " has read only access.");

        matched.setSearchDepth(0);
        String tname = (String) matched.get("table");
        Table tbl = db.getTable(tname);
        if (tbl == null)
            throw new SQLException("Table " + tname + " not found");
        tbl.lockTable(trans);
        rowCount = 0; // no rows yet
        // Without a WHERE every live row goes; rows are numbered from 1 and deleted ones are
        // skipped, so five rows with row 2 already deleted remove rows 1, 3, 4 and 5 and give a
        // rowCount of 4.
        if (!matched.containsKey("WHERE"))
        {
            // quick delete - no need to scan through the table
            int rc = tbl.getRowCount();
            for (int rn = 1; rn <= rc; rn++)
            {
                if (!tbl.rowDeleted(rn))
                {
                    tbl.deleteRow(rn, trans);
                    rowCount++;
                }
            }
            return;
        }
        // Search expects parallel lists of tables and their names; with one table, every array it
        // returns holds this table's row number at index 0.
        Vector tables = new Vector(1);
        tables.addElement(tbl);
        Vector tableNames = new Vector(1);
        tableNames.addElement(tbl.getTableName());
        matched.mark("delete_statement"); // the WHERE of this statement, not one nested in it
        matched.setSearchDepth(2);
        Search qry = new Search(db, matched, tables, tableNames, trans, null, false);
        // Search returns null once no more rows match.
        while (true)
        {
            int[] rows = qry.getRows();
            if (rows == null)
                break;
            tbl.deleteRow(rows[0], trans);
            rowCount++;
        }
    }

    /**
     * Matching rows are found first, then the assignments are compiled, then each row is read,
     * changed in a copy, deleted and added back.
     */
    void compile_update()
      throws SQLException
    {
        if (!trans.obeysLocks())
            throw new SQLException("Transaction " + trans.ID + " has read only access.");
        matched.setSearchDepth(0);
        String tname = (String) matched.get("table");
        Table tbl = db.getTable(tname);
        if (tbl == null)
            throw new SQLException("Table " + tname + " not found");
        tbl.lockTable(trans);
        Vector tables = new Vector(1);
        tables.addElement(tbl);
        Vector tableNames = new Vector(1);
        tableNames.addElement(tbl.getTableName());
        matched.mark("update_statement"); // the WHERE of this statement, not one nested in it
        matched.setSearchDepth(2);
        // The search is built while the mark still covers the whole statement, because the
        // assignment loop below moves the mark.
        Search qry = new Search(db, matched, tables, tableNames, trans, null, false);

        matched.setSearchDepth(0);
        Vector assigns = (Vector) matched.get("assignment");
        expression[] updVals = new expression[assigns.size()];
        Column[] updCols = new Column[assigns.size()];
        int[] updOffsets = new int[assigns.size()];
        // Each assignment yields a column, its offset in the row vector, and either an expression
        // or null for an explicit NULL.
        for (int ii = 0; ii < assigns.size(); ii++)
        {
            // Marking the assignment makes the column, NULL and expr lookups find only this
            // assignment's parts.
            matched.mark(assigns.elementAt(ii));
            String cname = (String) matched.get("column");
            updCols[ii] = tbl.getColByName(cname);
            if (updCols[ii] == null)
                throw new SQLException("Unknown column : " + cname);
            // The offset is a position in the vector filled by getRow, which is where the new
            // value is written below.
            updOffsets[ii] = tbl.getRelColPosn(cname);
            if (matched.containsKey("NULL"))
            {
                updVals[ii] = null;
            }
            else
            {
                matched.mark("expr");
                updVals[ii] = new expression(matched, tables, tableNames);
            }
        }

        rowCount = 0; // no rows yet
        // One vector is reused for every row; getRow overwrites it before each change.
        Vector repl = new Vector(tbl.getColCount());

        while (true)
        {
            int[] rows = qry.getRows();
            if (rows == null)
                break;
            tbl.getRow(rows[0], repl);

            // update new values
            for (int ii = 0; ii < updCols.length; ii++)
            {
                Object lit = null;
                // The expression is evaluated against the current row numbers, so SET a = a + 1
                // reads the old value of a; toObject converts the result, or null, to the column's
                // type.
                if (updVals[ii] != null) lit = updVals[ii].evaluate(rows);
                repl.setElementAt(updCols[ii].toObject(lit), updOffsets[ii]);
            }

            // The old row is deleted before the new one is added, so the new values are put
            // through the same path as an insert.
            tbl.deleteRow(rows[0], trans);
            // re-add the row without generating new auto increment values
            try
            {
                // Both flags are cleared in the finally block, so a failing addRow doesn't leave
                // the table in this mode for later inserts.
                tbl.noAutoInc = true;
                tbl.updating = true;
                tbl.addRow(repl, trans);
            }
            finally
            {
                tbl.noAutoInc = false;
                tbl.updating = false;
            }
            rowCount++;
        }
    }

    /**
     * Only the first option found among date, currency symbol, decimal places and export file is
     * applied; the others are ignored.
     */
    void compile_set()
      throws SQLException
    {
        matched.setSearchDepth(0);
        String oldfile = null;
        Trace trace = null;
        String var = null;
        // The currency setting keeps only the first character of its value, and the decimal
        // setting must parse as an integer.
        if ((var = (String) matched.get("date")) != null)
            trans.dateFormat = var;
        else
        if ((var = (String) matched.get("cur")) != null)
            trans.currencySymbol = var.charAt(0);
        else
        if ((var = (String) matched.get("dec")) != null)
            trans.currencyDecimal = Integer.parseInt(var);
        else
        if ((var = (String) matched.get("filename")) != null)
        {
            // With no level given, the level is 0.
            String ln = (String) matched.get("level");
            int level = 0;
            if (ln == null) level = 0;
            else level = Integer.parseInt(ln);
            trace = Trace.getTrace();
            trace.setExport(var, 2048 + level);
            // Every export option is reset to its default first and then turned on only by
            // keywords in this statement, so options from an earlier SET don't carry over.
            trace.colHeaders = false;
            trace.csvDelimited = true;
            trace.printRowNumbers = false;
            trace.printDelRows = false;
            trace.printControlCol = false;
            trace.traceConsole = 0;
            trace.includeTime = false;
            trace.printSummaryHeader = false;
            if (matched.containsKey("TIME"))
                trace.includeTime = true;
            if (matched.containsKey("CONSOLE"))
                trace.traceConsole = 1;
            if (matched.containsKey("COLNAMEHEADER"))
                trace.colHeaders = true;
            if (matched.containsKey("CSVDELIMITED"))
                trace.csvDelimited = true;
            // FIXEDLENGTH is tested after CSVDELIMITED, so it wins when both keywords are given.
            if (matched.containsKey("FIXEDLENGTH"))
                trace.csvDelimited = false;
            if (matched.containsKey("ROWNUMBERS"))
                trace.printRowNumbers = true;
            if (matched.containsKey("CONTROLCOL"))
                trace.printControlCol = true;
            if (matched.containsKey("SUMMARYHEADER"))
                trace.printSummaryHeader = true;
        }
    }

    /**
     * Imports a data file into a table, using a separate schema file that describes it. A scan of
     * the schema with three states finds the block for this data file and builds the table if it
     * is new. The data rows are then added in one of three layouts: AUTO, fixed-length or
     * delimited.
     */
    void compile_import()
      throws SQLException, IOException
    {
        if (!trans.obeysLocks())
            throw new SQLException("Transaction " + trans.ID + " has read only access.");
        matched.setSearchDepth(0);
        // The table, data and schema names are read now because the schema loop later replaces
        // tokens and matched with each schema line's parse.
        String tname = (String) matched.get("table");
        String data = (String) matched.get("filename");
        FileInputStream fin = new FileInputStream(data);
        BufferedInputStream inb = new BufferedInputStream(fin, 2048);
        DataInputStream tin = new DataInputStream(inb);

        // State 0 looks for this file's header, 1 reads its settings and columns, and 2 ends the
        // scan at the next header.
        int state = 0;
        String line = null;
        int headerLen = 0;
        boolean fixedLen = false;
        Vector fixedOffsets = null;
        String separator = "\t";
        boolean table_exists = false;
        boolean stringsQuoted = false;

        Table tbl = db.getTable(tname);
        if (tbl != null) table_exists = true;

        // Zero leaves buffered writing off; BUFFER sets the number of rows.
        int writeBuffRows = 0; // use the buffered writeback

        if (matched.containsKey("BUFFER"))
        {
            writeBuffRows = Integer.parseInt((String) matched.get("rows"));
        }

        // the schema file describes the layout of the data file
        String schema = (String) matched.get("schema");
        FileInputStream sfin = new FileInputStream(schema);
        BufferedInputStream sinb = new BufferedInputStream(sfin, 2048);
        DataInputStream stin = new DataInputStream(sinb);

        // available() is used as the end-of-file test, and the loop also stops as soon as the
        // block has ended.
        while ((stin.available() > 0) && (state < 2))
        {
            line = stin.readLine();
            // Each schema line is parsed with the same grammar as SQL statements, so a line is
            // recognised by the rule keys it matches.
            tokens = new tokenList(line, false);
            if (tokens.size() == 0)
                continue; // skip blank lines
            matched = new matchedTokens(tokens, db.SQLsyntax);
            if (state == 0)
            {
                if (matched.containsKey("header"))
                {
                    // check that this is the correct table
                    String fn = matched.get("tableName") + "." + matched.get("extension");
                    // The header's name and extension must equal the data path exactly as written
                    // in the statement; a path with a directory doesn't match a bare name.
                    if (fn.equals(data))
                    {
                        // For an existing table the columns are taken from that table, and the
                        // schema supplies only layout settings.
                        if (!table_exists)
                            tbl = new Table(tname, db, trans);
                        state = 1;
                    }

                }
            }
            else
            if (state == 1)
            {
                if (!matched.containsKey("header"))
                {
                    // A true header setting makes the import skip one line before the data.
                    if (matched.containsKey("header_spec") && matched.containsKey("TRUE"))
                        headerLen = 1; // skip first line
                    // The separator settings are tested in order, so when several appear on one
                    // line the last one tested wins; for example CSVDELIMITED with TABDELIMITED
                    // gives a tab.
                    if (matched.containsKey("format_spec"))
                    {
                        if (matched.containsKey("FIXEDLENGTH"))
                        {
                            fixedLen = true;
                            fixedOffsets = new Vector(10, 5);
                        }
                        if (matched.containsKey("DELIMITED"))
                            separator = (String) matched.get("delimiter");
                        if (matched.containsKey("CSVDELIMITED"))
                            separator = ",";
                        if (matched.containsKey("TABDELIMITED"))
                            separator = "\t";
                        if (matched.containsKey("AUTO"))
                            separator = "AUTO";
                        if (matched.containsKey("STRICT"))
                            stringsQuoted = true;
                    }
                    if (matched.containsKey("col_spec"))
                    {
                        // WIDTH sets the length of CHAR columns and, in a fixed-length file, adds
                        // that width in column order to the field offsets.
                        int len = 1; // for numeric columns
                        if (matched.containsKey("WIDTH"))
                        {
                            len = Integer.parseInt((String) matched.get("length"));
                            if (fixedLen)
                                fixedOffsets.addElement(new Integer(len));
                        }
                        // The width is recorded before this skip, so fixed-length offsets also
                        // work for tables that already exist.
                        if (table_exists)
                            continue; // the table has its columns: only the field widths are read
                        String cname = (String) matched.get("colname");
                        // The type keyword chooses the column class; a line with none of these
                        // keywords adds no column.
                        if (matched.containsKey("BYTE")
                          || matched.containsKey("BIT"))
                            new ByteColumn(tbl, cname);
                        else
                        if (matched.containsKey("INTEGER"))
                            new IntegerColumn(tbl, cname);
                        else
                        if (matched.containsKey("DATE"))
                            new DateColumn(tbl, cname, trans.dateFormat);
                        else
                        if (matched.containsKey("CHAR"))
                            new StringColumn(tbl, cname, len);
                        else
                        if (matched.containsKey("CURRENCY"))
                            new CurrencyColumn(tbl, cname, trans.currencySymbol, trans.currencyDecimal);
                        else
                        if (matched.containsKey("SHORT"))
                            new IntegerColumn(tbl, cname);
                        else
                        if (matched.containsKey("LONG"))
                            new LongColumn(tbl, cname);
                        else
                        if (matched.containsKey("FLOAT")
                          || matched.containsKey("SINGLE"))
                            new FloatColumn(tbl, cname);
                        else
                        if (matched.containsKey("DOUBLE"))
                            new DoubleColumn(tbl, cname);
                        else
                        if (matched.containsKey("BINARY")
                          || matched.containsKey("TEXT")
                          || matched.containsKey("IMAGE")
                          || matched.containsKey("OLE")
                          || matched.containsKey("LONGBINARY")
                          || matched.containsKey("LONGCHAR")
                          || matched.containsKey("LONGVARCHAR"))
                            new BlobColumn(tbl, cname);
                    }
                }
                else
                    state = 2; // next table's header - this table's schema is complete
            }
        }
        // A state still at 0 means that the schema had no header for this data file, including
        // when the schema is empty.
        stin.close();
        if (state == 0)
        {
            tin.close();
            throw new SQLException("No entry in schema, or file not found: " + tname);
        }

        // A new table's columns are registered in the catalog through the system transaction, with
        // the same locking that execute uses for schema statements.
        if (!table_exists)
        {
            // create table with columns
            synchronized (db.sysTrans)
            {
                try
                {
                    lockSystemTables();
                    tbl.allColumnsAdded(db.sysTrans);
                    db.sysTrans.commit();
                }
                catch (SQLException e)
                {
                    // The data file is closed before the error is rethrown, since nothing will
                    // read it.
                    db.sysTrans.rollback();
                    tin.close();
                    throw e;
                }
            }
        }

        // The buffer collects added rows; the delimited path flushes it once after its last line.
        if (writeBuffRows > 0)
            tbl.createWriteBuffer(writeBuffRows);

        // Only one header line is ever skipped, whatever its content.
        if (headerLen != 0)
        {
            if (tin.available() > 0)
            {
                line = tin.readLine();
            }
        }
        // Column 0 of the table is not a data field, so every loop below starts at 1 and slot 0 of
        // vals keeps a placeholder.
        Vector tcols = tbl.getColList();
        Vector vals = new Vector(tcols.size());
        for (int ii = 0; ii < tcols.size(); ii++)
            vals.addElement(new Integer(0));
        int sn = 1; // line number
        // In AUTO mode the first line of the data file gives the row count; after that, each value
        // comes from the column's toObject given the row index rather than from a line of the
        // file.
        if (separator.equals("AUTO"))
        {
            // do each column separately
            int nrows = Integer.parseInt(tin.readLine());

            for (int ii = 0; ii < nrows; ii++)
            {
                Integer irownum = new Integer(ii);
                for (int colnum = 1; colnum < tcols.size(); colnum++)
                {
                    vals.setElementAt(((Column) tcols.elementAt(colnum)).toObject(irownum), colnum);
                }

                // Rows are appended after the current last row number.
                tbl.addRowAtRow(vals, tbl.getRowCount() + 1, trans);

                if (ii % 200 == 0)
                {
                    if (Trace.traceIt(32) && Trace.threadTrace != null)
                        Trace.getTrace().traceOutput(ii + " rows imported");
                }
                // A commit happens when the row index is a multiple of db.transImports, including
                // at row 0; with 500, that is after rows 0, 500 and 1000.
                if (ii % db.transImports == 0)
                {
                    trans.commit();
                }
                Thread.yield();
            }
            tin.close();
            // The count reported is the number given in the file.
            rowCount = nrows;
            return;
        }
        // Slot colnum holds the start of a column and slot colnum+1 its end, while slot 0 is
        // unused; widths 3, 5 and 2 give 0, 0, 3, 8, 10, so column 2 is characters 3 to 8.
        int[] fixedOffsetInt = null;
        if (fixedLen)
        {
            int curpos = 0;
            fixedOffsetInt = new int[fixedOffsets.size() + 2];
            for (int ii = 1; ii < fixedOffsetInt.length - 1; ii++)
            {
                fixedOffsetInt[ii] = curpos;
                curpos += ((Integer) fixedOffsets.elementAt(ii - 1)).intValue();
            }
            fixedOffsetInt[fixedOffsetInt.length - 1] = curpos;
        }
        // Each data line is one row; rowCount counts only the lines that were added.
        rowCount = 0; // no rows yet
        // import the data rows
        while (tin.available() > 0)
        {
            // Each line has its own try, so a bad line is printed with its number and skipped
            // while the import goes on.
            try
            {
                line = tin.readLine();
                if (!fixedLen)
                {
                    // The token list is refilled from this line with the schema's separator and
                    // quoting rule; the data stream is handed over too.
                    tokens.reset(line, separator, tin, stringsQuoted);
                }
                for (int colnum = 1; colnum < tcols.size(); colnum++)
                {
                    Object lit = null;
                    Column col = (Column) tcols.elementAt(colnum);

                    if (fixedLen)
                    {
                        // The end of a field is cut to the line length, and a field that starts
                        // past the end stays null; a 6-character line with the offsets above gives
                        // column 2 characters 3 to 6 and column 3 null.
                        int l = line.length();
                        int stop = fixedOffsetInt[colnum + 1];
                        if (stop > l) stop = l;
                        if (fixedOffsetInt[colnum] < l)
                        {
                            lit = line.substring(fixedOffsetInt[colnum], stop);

                            // Fields of non-string columns are trimmed, while string fields keep
                            // their padding.
                            if (col.type != Column.TYPE_STRING)
                                lit = ((String) lit).trim();
                        }
                    }
                    else
                    {
                        lit = tokens.getNext();
                    }
                    // special case for currency - might have unit character
                    if (col.type == Column.TYPE_CURRENCY && lit != null)
                    {
                        // When the token is the column's unit character, the value is taken from
                        // the token after it.
                        if (((CurrencyColumn) col).isUnitChar((String) lit))
                            lit = tokens.getNext();
                    }
                    if (lit == null)
                    {
                        vals.setElementAt(null, colnum);
                    }
                    else
                    if (((String) lit).equals(separator))
                    {
                        // A token equal to the separator means that the field was empty, as in the
                        // middle field of a,,c with a comma separator, so it becomes null.
                        vals.setElementAt(null, colnum);
                    }
                    else
                    {
                        vals.setElementAt(lit, colnum);
                        // After a value, the separator that follows it is consumed so that the
                        // next read gets the next field.
                        if (!fixedLen)
                            // skip the following separator
                            lit = tokens.getNext();
                    }
                }
                tbl.addRowAtRow(vals, tbl.getRowCount() + 1, trans);
                rowCount++;
            }
            catch (Exception e)
            {
                System.out.println("Error importing line " + sn);
                System.out.println(line);
                e.printStackTrace();
            }
            // sn counts every line read, failed ones included, and drives the progress trace and
            // the periodic commits.
            sn++;
            if ((sn % 100) == 0)
            {
                if (Trace.traceIt(32) && Trace.threadTrace != null)
                    Trace.getTrace().traceOutput(sn + " rows imported");
            }
            // After every db.transImports lines the work so far is committed, so a later failure
            // can't undo rows already committed.
            if (sn % db.transImports == 0)
            {
                trans.commit();
                System.gc();
            }
            Thread.yield();
        }
        // flush the write buffer
        if (writeBuffRows > 0)
            tbl.writeWriteBuffer(true);
        tin.close();
    }

    /**
     * Runs a select into a new temporary table. For a sub-select, the parent tables come first in
     * the table list, so the parent's table indices stay valid, and parentRows fixes those tables
     * to the parent's current row. Joins and WHERE are left to Search, and each row it returns is
     * evaluated into the result table.
     */
    void compile_select(Vector parentTables, Vector parentTableNames, int[] parentRows)
      throws SQLException
    {
        Object comp = null;
        matched.mark("select_statement");
        matched.setSearchDepth(1); // a DISTINCT of this select, not of a function or sub-select
        boolean distinctRows = false;
        int nrows;

        if (matched.containsKey("DISTINCT"))
            distinctRows = true;

        // query here from one or more tables
        Vector refs = (Vector) matched.get("table_ref");
        // nrows first counts the tables, own and parent; later it is reused for the search's
        // lowest table index.
        nrows = refs.size();
        if (parentTables != null)
            nrows += parentTables.size();
        minTableIndex = nrows;

        Vector tables = new Vector(nrows);
        Vector tableNames = new Vector(nrows);

        if (parentTables != null)
        {
            for (int ii = 0; ii < parentTables.size(); ii++)
            {
                tables.addElement(parentTables.elementAt(ii));
                tableNames.addElement(parentTableNames.elementAt(ii));
            }
        }
        for (int ii = 0; ii < refs.size(); ii++)
        {
            // comp keeps what mark returned and is passed back to mark after each table reference,
            // and again before the ORDER BY and WHERE lookups.
            comp = matched.mark(refs.elementAt(ii));
            String tableName = (String) matched.get("refTable");
            Table tbl = db.getTable(tableName);
            if (tbl == null)
                throw new SQLException("Table not found: " + tableName);
            tables.addElement(tbl);
            // Without an alias the table is known by its own name, and expressions resolve column
            // prefixes against these names.
            String pseudoName = (String) matched.get("pseudoTable");
            if (pseudoName == null)
                pseudoName = tableName;
            tableNames.addElement(pseudoName);
            matched.mark(comp);
        }

        // Parent tables are locked again together with this select's own tables.
        db.lockTables(tables, trans);

        // query on all of the columns (or selection of columns)
        Vector newVals = new Vector(10,5);

        matched.setSearchDepth(1);

        // The star expands only this select's own tables, from column 1 on; because the table
        // count includes parents, column names get a table or alias prefix such as o.id whenever
        // more than one table is in the list.
        if ( matched.containsKey("*") )
        {
            int startTable = 0;
            if (parentTables != null)
                startTable = parentTables.size();
            for (int ii = startTable; ii < tables.size(); ii ++)
            {
                Table tbl = (Table) tables.elementAt(ii);
                Vector cols = tbl.getColList();
                for (int jj = 1; jj < cols.size(); jj++)
                {
                    Column col = (Column) cols.elementAt(jj);
                    expression newval = new expression(col, ii);
                    if (tables.size() > 1)
                        newval.setName(tableNames.elementAt(ii) + "." + col.getName() );
                    newVals.addElement(newval);
                }
            }
        }
        else
        {
            // for each column
            Vector compVals = (Vector) matched.get("select_item");
            // Each select item is an expression with an optional alias, which becomes the result
            // column's name.
            String pseudoName;

            for (int ii = 0; ii < compVals.size(); ii++)
            {
                matched.mark(compVals.elementAt(ii));
                pseudoName = (String) matched.get("pseudoCol");
                matched.mark("expr");
                expression newval = new expression(matched, tables, tableNames);
                if (pseudoName != null)
                    newval.setName(pseudoName);
                newVals.addElement(newval);
            }
        }

        // create temporary results table with calculated columns
        rsTable = new Table(db.getTmpFile(), db, true);
        // Each expression adds its own column to the temporary table, in select-list order.
        for (int ii = 0; ii < newVals.size(); ii++)
        {
            expression newval = (expression) newVals.elementAt(ii);
            newval.addToResultsSet(rsTable);
            int mti = newval.getMinTableIndex();
            if (mti < minTableIndex) minTableIndex = mti;
        }
        try
        {
            // The result table can't take rows until its columns are finalised; failures here
            // become an IO-problem SQLException.
            rsTable.allColumnsAdded(trans);
        }
        catch (Exception e)
        {
            throw new SQLException("IO problem: " + e.toString() + e.getMessage());
        }
        String tblName = null;
        boolean desc = false;
        String colName;

        // check for ORDER BY
        matched.mark(comp);
        // The mark goes back to this select so that its own ORDER BY is found at depth 1.
        matched.setSearchDepth(1);
        if ( matched.containsKey("ORDER") )
        {
            Vector ords = (Vector) matched.get("order_clause");
            for (int ii = 0; ii < ords.size(); ii++)
            {
                matched.mark(ords.elementAt(ii));
                desc = false;
                if (matched.containsKey("DESC"))
                    desc = true;
                colName = (String) matched.get("colName");
                tblName = null;
                if (matched.containsKey("tabName"))
                    tblName = (String) matched.get("tabName");
                // A missing table name is passed as null; once any ordering field is added, the
                // early stop at maxRows is disabled so that all rows can be sorted first.
                rsTable.addOrderedField(tblName, colName, desc);
            }
        }
        matched.mark(comp);
        // Search applies the joins and WHERE, returning one row number per entry in tables for
        // each combination that matches.
        matched.setSearchDepth(2);

        // check for where
        Search qry = new Search(db, matched, tables, tableNames, trans, null, false);

        if (parentRows != null) qry.setRows(parentRows); // top set restricted to parent's current row

        // use query to build results table
        nrows = qry.getMinTableIndex();
        // The lowest table index the search touches also lowers minTableIndex.
        if (nrows < minTableIndex) minTableIndex = nrows;

        int rn = 0;
        int comp_rows;

        // Each pass runs the search to its end; a pass repeats when any expression gave null,
        // after every expression is evaluated with null and the search is reset.
        do
        {
            rn++;
            if (rn % 100 == 0)
            {
                if (Trace.traceIt(32) && Trace.threadTrace != null)
                    Trace.getTrace().traceOutput(rn + " rows selected");
            }
            comp_rows = 0;
            // When every expression is constant, only the first matching row is used in a pass.
            boolean allConst = true;
            for (int ii = 0; ii < newVals.size(); ii++)
            {
                expression newval = (expression) newVals.elementAt(ii);
                if (newval.isConstant() == false)
                    allConst = false;
            }

            while (true)
            {
                // for each row that matches (including wheres on LHS attributes)
                int[] rows = qry.getRows();
                if (rows == null)
                    break;

                // Slot 0 holds a placeholder for the row number, matching the layout that addRow
                // takes.
                Vector newRowVals = new Vector(newVals.size());
                newRowVals.addElement(new Integer(0)); // row number placeholder
                boolean distinct_dup = false; // eliminate duplicates for distinct
                for (int ii = 0; ii < newVals.size(); ii++)
                {

                    // evaluate new values and 'insert' into temp table (+ check for distinct)
                    expression newval = (expression) newVals.elementAt(ii);
                    Object lit = newval.evaluate(rows);
                    // A null value marks the row as one to skip and asks for one more pass.
                    if (lit == null)
                    {
                        comp_rows = 1;
                        distinct_dup = true;
                    }
                    else
                        newRowVals.addElement(lit);
                }
                // distinct - don't add if another row in rsTable with same data
                if (distinct_dup == false && distinctRows == true)
                {
                    // Duplicates are found by comparing with every row already stored, so the cost
                    // grows with the square of the row count.
                    for (int ii = 1; ii <= rsTable.getRowCount(); ii++)
                    {
                        if (rsTable.rowEquals(ii, newRowVals))
                        {
                            distinct_dup = true;
                            break;
                        }
                    }
                }

                if (!distinct_dup)
                    rsTable.addRow(newRowVals, trans);

                // Without ORDER BY, collecting stops once maxRows rows are stored.
                if (rsTable.getRowCount() >= maxRows && maxRows > 0 && rsTable.orderCols == null)
                    break;
                if (allConst)
                    break;
            }
            if (comp_rows == 1)
            {
                // for constants, since you can have one with null LHS!
                for (int ii = 0; ii < newVals.size(); ii++)
                {
                    expression newval = (expression) newVals.elementAt(ii);
                    newval.evaluate(null);
                }
            }
            else if (rn == 1 && rsTable.getRowCount() == 0 && !allConst)
            {
                // no row matched: aggregates still give one row (COUNT 0, the others NULL)
                Vector newRowVals = new Vector(newVals.size());
                newRowVals.addElement(new Integer(0)); // row number placeholder
                boolean aggregate = true;
                for (int ii = 0; ii < newVals.size(); ii++)
                {
                    expression newval = (expression) newVals.elementAt(ii);
                    newRowVals.addElement(newval.evaluate(null));
                    if (!newval.isConstant())
                        aggregate = false; // a column stays a column
                }
                if (aggregate)
                    rsTable.addRow(newRowVals, trans);
            }
            // The search is rewound so that another pass starts from its first row.
            qry.reset();
        }
        while (comp_rows == 1); // at least one null loop

        // with ORDER BY every row is placed before the first maxRows are kept
        if (rsTable.getRowCount() > maxRows && maxRows > 0)
            rsTable.rowCount = maxRows;

        // export result ?
        if (db.exportSQL != 0 && (db.export != null))
        {
            // The statement text goes to exportText only when SQL export is on and an export
            // target exists; otherwise null is passed.
            rsTable.exportText(originalSQL);
        }
        else
        {
            rsTable.exportText(null);
        }
    }

    void compile_alter()
    {
    }

    /**
     * The index is built by the indexTable constructor through the system transaction, after the
     * table is locked; an empty column list is rejected first.
     */
    void compile_create_index()
      throws SQLException
    {
        matched.setSearchDepth(0);
        String iname = (String) matched.get("indexName");
        String tname = (String) matched.get("tableName");
        Vector cols = matched.getVector("colName");
        boolean unique = false;
        if (matched.containsKey("UNIQUE"))
            unique = true;
        if (cols.size() == 0)
            throw new SQLException("No columns defined for index: " + iname);
        // idxName told to add itself to the table
        Table tbl = db.getTable(tname);
        if (tbl == null)
            throw new SQLException("Table: " + tname + ", not found");
        tbl.lockTable(db.sysTrans);
        new indexTable(tbl, cols, iname, unique, db.sysTrans);
    }

    /**
     * Builds the table object in the system transaction, adds one typed column per definition with
     * its options, applies table constraints, and then finalises the table.
     */
    void compile_create_table()
      throws SQLException
    {
        matched.setSearchDepth(0);
        String tname = (String) matched.get("tableName");
        Table tbl = new Table(tname, db, db.sysTrans);

        Vector colDefs = matched.getVector("column_def");
        for (int ii = 0; ii < colDefs.size(); ii++)
        {
            // create each column
            matched.mark(colDefs.elementAt(ii));
            String cname = (String) matched.get("colName");
            Column newCol = null;
            // The type tests run in order, so TEXT is caught by the large-object test and never
            // reaches the CHAR branch.
            if (matched.containsKey("INT") || matched.containsKey("INTEGER") || matched.containsKey("SHORT"))
                newCol = new IntegerColumn(tbl, cname);
            else
            if (matched.containsKey("BYTE"))
                newCol = new ByteColumn(tbl, cname);
            else
            if (matched.containsKey("LONG"))
                newCol = new LongColumn(tbl, cname);
            else
            if (matched.containsKey("DATE"))
                newCol = new DateColumn(tbl, cname, trans.dateFormat);
            else
            if (matched.containsKey("FLOAT")
              || matched.containsKey("SINGLE"))
                newCol = new FloatColumn(tbl, cname);
            else
            if (matched.containsKey("CURRENCY"))
                newCol = new CurrencyColumn(tbl, cname, trans.currencySymbol, trans.currencyDecimal);
            else
            if (matched.containsKey("DOUBLE"))
                newCol = new DoubleColumn(tbl, cname);
            else
            if (matched.containsKey("BINARY")
              || matched.containsKey("TEXT")
              || matched.containsKey("IMAGE")
              || matched.containsKey("OLE")
              || matched.containsKey("LONGBINARY")
              || matched.containsKey("LONGCHAR")
              || matched.containsKey("LONGVARCHAR"))
                newCol = new BlobColumn(tbl, cname);
            else
            if (matched.containsKey("CHAR")
              || matched.containsKey("TEXT")
              || matched.containsKey("VARCHAR"))
            {
                // Only the character types read a length, and it must be an integer.
                int len = Integer.parseInt((String) matched.get("length"));
                newCol = new StringColumn(tbl, cname, len);
            }
            else
                throw new SQLException("Unknown data type");

            // might be properties of column
            String defval = (String) matched.get("default");
            if (defval != null)
            {
                // default value, in the column's own type; a currency default counts whole units
                java.math.BigDecimal dec = new java.math.BigDecimal(defval);
                // A currency default is stored in units of the smallest fraction: with decimalPosn
                // 2, DEFAULT 12.5 becomes 1250 before toObject converts it.
                if (newCol instanceof CurrencyColumn)
                    dec = dec.movePointRight(((CurrencyColumn) newCol).decimalPosn);
                newCol.setProperty(Column.DEFAULT, newCol.toObject(dec));
            }
            // important that cache is done before anything else
            if (matched.containsKey("CACHE"))
            {
                // With the ROWS keyword the value counts rows; otherwise it is a percentage.
                int cval = Integer.parseInt( (String) matched.get("rows"));
                int ccond = Database.CACHE_PERCENT;
                if (matched.containsKey("ROWS"))
                    ccond = Database.CACHE_ROWS;
                newCol.setCacheCondition(ccond, cval);
            }
            // can't have NULL columns if NOT NULL is defined
            if (matched.containsKey("NOT"))
                newCol.setBooleanProperty(Column.NOT_NULL, true);
            // The NOT keyword has already set NOT NULL above; AUTO, UNIQUE and PRIMARY each set
            // one flag on this column only.
            if (matched.containsKey("AUTO"))
                newCol.setBooleanProperty(Column.AUTOINCREMENT, true);
            if (matched.containsKey("UNIQUE"))
                newCol.setBooleanProperty(Column.UNIQUE, true);
            if (matched.containsKey("PRIMARY"))
                newCol.setBooleanProperty(Column.PRIMARY_KEY, true);
        }

        // reset the mark to the whole statement
        matched.mark(null);
        // table constraints - eg primary key etc
        if (matched.containsKey("table_constraint"))
        {
            // Each table constraint lists column names; each one must already exist, or table
            // creation fails.
            Vector constr = (Vector) matched.get("table_constraint");
            for (int ii = 0; ii < constr.size(); ii++)
            {
                matched.mark(constr.elementAt(ii));
                Vector cols = (Vector) matched.get("colName");
                if (cols != null)
                {
                    for (int cn = 0; cn < cols.size(); cn++)
                    {
                        matched.mark(cols.elementAt(cn));
                        String cname = (String) matched.get("colName");
                        Column col = tbl.getColByName(cname);
                        if (col == null)
                            throw new SQLException("Column not found: " + cname);
                        // The mark goes back to the constraint after reading each name, so UNIQUE
                        // and PRIMARY are read from the constraint and not from the column entry.
                        matched.mark(constr.elementAt(ii));

                        if (matched.containsKey("UNIQUE"))
                            col.setBooleanProperty(Column.UNIQUE, true);
                        if (matched.containsKey("PRIMARY"))
                            col.setBooleanProperty(Column.PRIMARY_KEY, true);
                    }
                }
            }
        }

        // can now create table
        try
        {
            tbl.allColumnsAdded(db.sysTrans);
        }
        catch (Exception e)
        {
            throw new SQLException("IO problem: " + e.toString() + e.getMessage());
        }
    }

    /**
     * Adds rows from either one VALUES list or a select, with or without a column list. Each row
     * is added on its own; rowCount counts the rows added.
     */
    void compile_insert()
      throws SQLException
    {
        if (!trans.obeysLocks())
            throw new SQLException("Transaction " + trans.ID + " has read only access.");

        matched.mark("insert_statement");
        // Depth 3 lets the lookups reach the values nested inside the insert items.
        matched.setSearchDepth(3);
        // wstart is reused twice to return the mark to the whole insert statement.
        Object wstart = matched.getMark();
        String tname = (String) matched.get("tableName");
        boolean insFromSel = false; // insert from a select
        int rsRow = 1; // rsTable row being added

        Table tbl = db.getTable(tname);
        if (tbl == null)
            throw new SQLException("Table not found: " + tname);
        tbl.lockTable(trans);

        Vector tcols = tbl.getColList();
        Vector vals = new Vector(20);

        Vector insertItems = matched.getVector("insert_item");
        // A single insert item is a VALUES list, whose values are collected as text; otherwise
        // vals stays empty until select rows fill it.
        if (insertItems.size() == 1)
        {
            // values list
            Vector text = (Vector) insertItems.elementAt(0);
            for (int ii = 0; ii < text.size(); ii++)
            {
                matched.mark(text.elementAt(ii));
                vals.addElement(matched.get("value"));
            }
        }

        matched.mark(wstart);
        matched.mark("colName");
        Vector wnames = matched.getVector("colName");

        matched.mark(wstart);
        matched.setSearchDepth(0);
        rowCount = 0;
        // loop to insert the select (or values) into the new table
        if (matched.containsKey("select_statement"))
        {
            // The select runs in this same object, so rsTable afterwards holds its result; an
            // empty result returns with rowCount 0.
            compile_select(null, null, null);
            if (rsTable.rowCount == 0) return; // no work to do
            insFromSel = true;
        }
        while (true)
        {
            if (insFromSel)
            {
                // Result rows are numbered from 1, and getRow fills vals starting with the row
                // number slot.
                rsTable.getRow(rsRow++, vals);
            }
            if (wnames.size() > 0)
            {
                // A Hashtable can't hold null values, so a null is stored as the string NULL; the
                // key is the table's own spelling of the column name.
                Hashtable lits = new Hashtable((tbl.getColCount() * 2 + 1), 0.5F);
                if (insFromSel) vals.removeElementAt(0); // the added row number

                // The named columns and the values must pair up one to one; for example (a, b)
                // with three values is rejected.
                if (wnames.size() != vals.size())
                    throw new SQLException("Incorrect number of values");
                for (int ii = 0; ii < wnames.size(); ii++)
                {
                    String cname = (String) wnames.elementAt(ii);
                    if (tbl.checkColName(cname))
                    {
                        if (vals.elementAt(ii) == null)
                            vals.setElementAt("NULL", ii);
                        lits.put(tbl.getColByName(cname).getName(), vals.elementAt(ii));
                    }
                    else
                        throw new SQLException("Unknown column : " + cname);
                }
                tbl.addRow(lits, trans);
            }
            else
            {
                // Without a column list there must be a value for every table column, including
                // column 0; select rows already carry that slot, but VALUES lists get a
                // placeholder here.
                if (!insFromSel)
                    vals.insertElementAt(new Integer(0), 0); // not row number
                if (tcols.size() != vals.size())
                    throw new SQLException("Incorrect number of values");
                tbl.addRow(vals, trans);
            }

            // check whether finished
            if (insFromSel)
                if (rsRow > rsTable.getRowCount())
                    insFromSel = false;
            // A VALUES insert leaves the loop after one row; a select insert stops after its last
            // result row.
            rowCount++;
            if (!insFromSel) break;
        }
    }
    protected void finalize() throws Throwable
    {
        rsTable = null;
    }

}
