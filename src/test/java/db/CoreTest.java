/*
 * Drives the engine end to end through DbTestCase: each test runs SQL text with run, reads SELECT
 * results back with rows as columns joined by ',' and rows by ';', and asserts counts, stored
 * values or the text of an SQLException. Many tests call reopen, which closes the database and
 * opens it again from the same properties file, so that only what reached disk is seen afterwards.
 * Each test gets a fresh directory and database, so no state passes between tests.
 */
package db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;
import org.junit.Test;

/**
 * The core jobs: create and reopen a database, CREATE TABLE, INSERT, SELECT, UPDATE, DELETE,
 * indexes, and the mistakes the code checks for.
 */
public class CoreTest extends DbTestCase {

	@Test
	public void createBuildsTheSystemTablesAndCloseWritesThem() throws Exception {
		// A new database holds exactly these six tables.
		String[] names = { "test$db$Cols", "test$db$Cols$pKey", "test$db$Tables", "test$db$Tables$pKey",
				"test$db$Indexes", "test$db$Types" };
		for (int i = 0; i < names.length; i++) assertNotNull(names[i], db.getTable(names[i]));
		assertEquals(6, db.getTables().size());
		// The table catalog has one row for each of the six tables, itself included.
		assertEquals(6, db.tblTable.getRowCount());
		db.close();
		// The files appear under the tables directory that writeProperties gives as tablePath: a
		// table as .tbl and a key index as .idx.
		assertTrue(new File(dir, "tables/test$db$Cols.tbl").exists());
		assertTrue(new File(dir, "tables/test$db$Cols$pKey.idx").exists());
	}

	@Test
	public void reopenLoadsTablesColumnsRowsAndBindsTheSystemIndexes() throws Exception {
		run("CREATE TABLE t (a INT, b CHAR(10))");
		run("INSERT INTO t VALUES (1, 'one')");
		run("INSERT INTO t VALUES (2, 'two')");
		reopen();
		// Six system tables plus t.
		assertEquals(7, db.getTables().size());
		// After the catalogs are loaded again, the column catalog still has the table ID 1000.
		assertEquals(1000, db.colTable.getTableID());
		assertNotNull(db.colTable.getIndex(db.colTable.getColByName("ColID")));
		assertNotNull(db.tblTable.getIndex(db.tblTable.getColByName("TableID")));
		assertEquals("1,one;2,two", rows("SELECT * FROM t"));
		// A table created after the reopen works, and its empty result reads as the empty string.
		run("CREATE TABLE u (c INT)");
		assertEquals("", rows("SELECT * FROM u"));
	}

	@Test
	public void createTableWithEveryTypeAndOption() throws Exception {
		// The column options are checked after the reopen below, so they must survive the catalogs
		// being written and read again.
		run("CREATE TABLE all_types (i INT PRIMARY KEY, j INTEGER NOT NULL, b BYTE, l LONG, d DATE, "
				+ "f FLOAT, c CURRENCY, x DOUBLE, t TEXT, s CHAR(5) UNIQUE, v VARCHAR(8), "
				+ "n INT AUTO, k INT DEFAULT 7, m INT CACHE 10 ROWS, p INT CACHE 50)");
		run("INSERT INTO all_types (i, j, b, l, d, f, c, x, t, s, v) VALUES "
				+ "(1, 2, 3, 4000000000, '1999-12-31', 1.5, '$12.34', 2.25, 'long text', 'abc', 'xyz')");
		// n was not given and is AUTO, so it gets 1000; k takes its DEFAULT 7; m and p get NULL.
		String expect = "1,2,3,4000000000,1999-12-31,1.5,$12.34,2.25,long text,abc,xyz,1000,7,NULL,NULL";
		assertEquals(expect, rows("SELECT * FROM all_types"));
		reopen();
		assertEquals(expect, rows("SELECT * FROM all_types"));
		Table t = db.getTable("all_types");
		// Element 0 of the column list is skipped, as in DbTestCase.text, so table column i is
		// elementAt(i + 1). INT and INTEGER both give 2, as do the AUTO, DEFAULT and CACHE
		// columns, and CHAR and VARCHAR both give 3.
		int[] types = { 2, 2, 1, 4, 5, 7, 6, 8, 10, 3, 3, 2, 2, 2, 2 };
		for (int i = 0; i < types.length; i++) assertEquals(types[i], ((Column)t.getColList().elementAt(i + 1)).getType());
		assertTrue(t.getColByName("i").inPrimaryKey());
		assertTrue(t.getColByName("s").unique);
		assertTrue(!t.getColByName("j").allowsNull());
		assertTrue(t.getColByName("n").isAutoIncrement());
		// A PRIMARY KEY makes a companion table named with the suffix $pKey.
		assertNotNull(db.getTable("all_types$pKey"));
	}

	@Test
	public void tableConstraintsMakeKeysAndUniqueColumns() throws Exception {
		// The key spans a and b, so (1, 1) and (1, 2) may both exist although a repeats.
		run("CREATE TABLE k (a INT, b INT, c INT, PRIMARY KEY (a, b), UNIQUE (c))");
		run("INSERT INTO k VALUES (1, 1, 1)");
		run("INSERT INTO k VALUES (1, 2, 2)");
		run("COMMIT"); // a failed statement rolls the transaction back
		// Clashes with the key (1, 2).
		fails("INSERT INTO k VALUES (1, 2, 3)", "already exists");
		// The key (2, 2) is new, but c = 2 clashes with the UNIQUE column.
		fails("INSERT INTO k VALUES (2, 2, 2)", "already exists");
		// The key index lists both columns.
		assertEquals(2, ((indexTable)db.getTable("k$pKey")).indexedCols.size());
	}

	@Test
	public void insertWithLiteralsParametersNullDefaultAndAutoIncrement() throws Exception {
		// id is AUTO, so a value given for it does not count: the first insert passes 0 and still
		// gets 1000.
		run("CREATE TABLE p (id INT AUTO, name CHAR(10), qty INT DEFAULT 5, note CHAR(10))");
		run("INSERT INTO p VALUES (0, 'a', 1, NULL)");
		run("INSERT INTO p (name) VALUES ('b')");
		SQLProg prog = new SQLProg(db, "INSERT INTO p (name, qty, note) VALUES (?, ?, ?)", true, trans);
		// Parameters are set as SQL literal text, so a string carries its own quotes.
		prog.setParam(1, "'c'");
		prog.setParam(2, "9");
		prog.execute();
		assertEquals(1, prog.getRowCount());
		// b takes qty's DEFAULT 5, c takes the parameter 9, and parameter 3, never set, leaves
		// note NULL.
		assertEquals("1000,a,1,NULL;1001,b,5,NULL;1002,c,9,NULL", rows("SELECT * FROM p"));
		assertEquals("a", rows("SELECT name FROM p WHERE note IS NULL AND qty = 1"));
	}

	@Test
	public void defaultsOfEachTypeSurviveReopen() throws Exception {
		// Each DEFAULT is an integer literal that must be stored in its column's type: FLOAT shows
		// 2.0, CURRENCY $3.00 and CHAR '5'.
		run("CREATE TABLE p (n INT, f FLOAT DEFAULT 2, c CURRENCY DEFAULT 3, l LONG DEFAULT 4, s CHAR(4) DEFAULT 5)");
		run("INSERT INTO p (n) VALUES (1)");
		assertEquals("1,2.0,$3.00,4,5", rows("SELECT * FROM p"));
		reopen();
		// After the reopen the defaults come from the stored catalog, and they give the same
		// values.
		run("INSERT INTO p (n) VALUES (2)");
		assertEquals("2,2.0,$3.00,4,5", rows("SELECT * FROM p WHERE n = 2"));
	}

	@Test
	public void updateKeepsANullByte() throws Exception {
		run("CREATE TABLE b (k INT, p BYTE)");
		run("INSERT INTO b (k) VALUES (1)");
		assertEquals(1, run("UPDATE b SET k = 2").getRowCount());
		// The update rewrites the row, and the byte column that was never set must stay NULL and
		// not turn into 0.
		assertEquals("2,NULL", rows("SELECT * FROM b"));
	}

	@Test
	public void selectWhereComparisons() throws Exception {
		run("CREATE TABLE w (a INT, b CHAR(5))");
		for (int i = 1; i <= 5; i++) run("INSERT INTO w VALUES (" + i + ", 'v" + i + "')");
		assertEquals("v3", rows("SELECT b FROM w WHERE a = 3"));
		// Rows are turned into commas only so that the result reads as a list of values.
		assertEquals("1,2,4,5", rows("SELECT a FROM w WHERE a <> 3").replace(';', ','));
		assertEquals("1;2", rows("SELECT a FROM w WHERE a < 3"));
		assertEquals("1;2;3", rows("SELECT a FROM w WHERE a <= 3"));
		assertEquals("4;5", rows("SELECT a FROM w WHERE a > 3"));
		assertEquals("3;4;5", rows("SELECT a FROM w WHERE a >= 3"));
		assertEquals("2,v2;3,v3", rows("SELECT a, b FROM w WHERE a > 1 AND a < 4"));
		assertEquals("1;5", rows("SELECT a FROM w WHERE a = 1 OR b = 'v5'"));
	}

	@Test
	public void updateAndDeleteCountTheRowsTheyTouch() throws Exception {
		run("CREATE TABLE u (a INT, b INT)");
		for (int i = 1; i <= 4; i++) run("INSERT INTO u VALUES (" + i + ", 0)");
		// Only a = 3 and a = 4 match, giving b = 30 and 40.
		assertEquals(2, run("UPDATE u SET b = a * 10 WHERE a > 2").getRowCount());
		assertEquals(1, run("UPDATE u SET b = NULL WHERE a = 1").getRowCount());
		// an updated row is deleted and added again at the end
		assertEquals("2,0;3,30;4,40;1,NULL", rows("SELECT a, b FROM u"));
		assertEquals(1, run("DELETE FROM u WHERE b = 30").getRowCount());
		assertEquals("2;4;1", rows("SELECT a FROM u"));
		// a = 2 matches because its b is 0, and a = 4 matches through the OR: two rows.
		assertEquals(2, run("UPDATE u SET b = 7 WHERE (a = 2 AND NOT b = 1) OR a = 4").getRowCount());
		run("CREATE TABLE v (x INT)");
		run("INSERT INTO v VALUES (4)");
		// The subquery yields 4, so only the row with a = 4 goes.
		assertEquals(1, run("DELETE FROM u WHERE a IN (SELECT x FROM v WHERE x > 3)").getRowCount());
		assertEquals("1;2", rows("SELECT a FROM u"));
		assertEquals(2, run("DELETE FROM u").getRowCount());
		assertEquals("", rows("SELECT a FROM u"));
	}

	@Test
	public void indexesAreUsedRebuiltOnReopenAndDropped() throws Exception {
		run("CREATE TABLE x (a INT, b CHAR(5))");
		// i % 10 gives a = 7 for i = 7, 17, 27, 37 and 47: five rows out of 50.
		for (int i = 1; i <= 50; i++) run("INSERT INTO x VALUES (" + i % 10 + ", 'r" + i + "')");
		run("CREATE INDEX xa ON x (a)");
		indexTable idx = (indexTable)db.getTable("xa");
		// The index counts its live entries as rowCount minus deletedRowCount, so all 50 inserted
		// rows are indexed.
		assertEquals(50, idx.rowCount - idx.deletedRowCount);
		// ORDER BY b sorts as text, so 'r7' comes after 'r47'.
		assertEquals("r17;r27;r37;r47;r7", rows("SELECT b FROM x WHERE a = 7 ORDER BY b"));
		reopen();
		assertEquals("r17;r27;r37;r47;r7", rows("SELECT b FROM x WHERE a = 7 ORDER BY b"));
		assertNotNull(db.getTable("x").getIndex(db.getTable("x").getColByName("a")));
		// 'r1' is already in the table from i = 1.
		run("CREATE UNIQUE INDEX xb ON x (b)");
		// The commit keeps the index, since the failing insert that follows rolls the transaction
		// back.
		run("COMMIT");
		fails("INSERT INTO x VALUES (1, 'r1')", "already exists");
		run("DROP INDEX xa");
		assertNull(db.getTable("xa"));
		// With the index dropped, the same query must still give the same rows.
		assertEquals("r17;r27;r37;r47;r7", rows("SELECT b FROM x WHERE a = 7 ORDER BY b"));
		run("DROP TABLE x");
		assertNull(db.getTable("x"));
		// Dropping the table drops its index too.
		assertNull(db.getTable("xb"));
		reopen();
		// Only the six system tables are left.
		assertEquals(6, db.getTables().size());
	}

	@Test
	public void uniqueChecksFindIndexedValuesThatShareAKey() throws Exception {
		// 'Aa', 'BB' and 'C#' have the same string hash, so they share one index key
		run("CREATE TABLE h (v CHAR(4) UNIQUE)");
		// A plain index over a column that is already UNIQUE.
		run("CREATE INDEX hv ON h (v)");
		run("INSERT INTO h VALUES ('Aa')");
		run("INSERT INTO h VALUES ('BB')");
		run("CREATE TABLE g (id INT, v CHAR(4))");
		run("CREATE UNIQUE INDEX gv ON g (v)");
		run("INSERT INTO g VALUES (1, 'Aa')");
		run("INSERT INTO g VALUES (2, 'BB')");
		run("INSERT INTO g VALUES (3, 'C#')");
		run("COMMIT");
		// The duplicate is found although 'Aa' and 'BB' share one index key.
		fails("INSERT INTO h VALUES ('BB')", "already exists");
		// the rollback indexes row 3 again away from its old slot; the second delete must remove it
		run("DELETE FROM g WHERE id = 3");
		run("ROLLBACK");
		run("DELETE FROM g WHERE id = 3");
		run("INSERT INTO g VALUES (4, 'C#')");
		// Only row 4 matches, which shows that the second delete removed row 3 from the index.
		assertEquals("4", rows("SELECT id FROM g WHERE v = 'C#'"));
	}

	/**
	 * The timeout makes the test fail instead of waiting if CACHE 0 keeps an insert or select from
	 * ending.
	 */
	@Test(timeout = 30000)
	public void aColumnThatCachesNoRowsStillStoresThem() throws Exception {
		run("CREATE TABLE c (a INT CACHE 0)");
		run("INSERT INTO c VALUES (1)");
		run("INSERT INTO c VALUES (2)");
		assertEquals("1;2", rows("SELECT a FROM c"));
	}

	@Test
	public void datesShowTwoDigitYearsAndMillisecondsBefore1970() throws Exception {
		run("SET DATE FORMAT 'dd/mm/yy'");
		run("CREATE TABLE y (d DATE)");
		run("INSERT INTO y VALUES ('1905-03-04')");
		// With 'yy' only the last two digits of 1905 are shown.
		assertEquals("04/03/05", rows("SELECT d FROM y"));
		run("SET DATE FORMAT 'ss.lll'");
		run("CREATE TABLE s (d DATE)");
		run("INSERT INTO s VALUES ('1969-12-31')");
		// Subtracting 1 from the date takes off one millisecond, so a value before 1970 must still
		// show its seconds and milliseconds as 59.999.
		assertEquals("59.999", rows("SELECT d - 1 FROM s"));
	}

	@Test
	public void mistakesComeBackAsSQLExceptions() throws Exception {
		run("CREATE TABLE m (a INT NOT NULL, b CHAR(3) UNIQUE)");
		run("INSERT INTO m VALUES (1, 'x')");
		run("COMMIT"); // a failed statement rolls the transaction back
		fails("SELECT * FROM nothere", "Table not found: nothere");
		fails("INSERT INTO nothere VALUES (1)", "Table not found: nothere");
		fails("INSERT INTO m (a, zz) VALUES (1, 'y')", "Unknown column : zz");
		fails("UPDATE m SET zz = 1", "Unknown column : zz");
		fails("INSERT INTO m VALUES (1)", "Incorrect number of values");
		fails("INSERT INTO m VALUES (NULL, 'y')", "does not allow nulls");
		fails("INSERT INTO m VALUES (2, 'x')", "already exists");
		fails("SELECT * FROM m WHERE", "Don't understand SQL after");
		fails("CREATE TABLE m (a INT)", "already exists");
		// None of the failed statements left a row, and the committed row survives them.
		assertEquals("1,x", rows("SELECT * FROM m"));
	}
}
