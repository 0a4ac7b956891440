/*
 * Exercises transactions on the test database: commit and rollback of rows and keys, table locks
 * between two Transaction objects, a read-only level, recovery after a child JVM leaves the
 * database open, shared opens, Database's own exec and prepare calls, triggers and SET options.
 * Statements run on the field trans through the inherited run and rows helpers unless another
 * Transaction is passed. reopen and open check what persists after the database is closed.
 */
package db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.SQLException;
import java.util.Vector;
import org.junit.Test;

/**
 * Transactions: commit and rollback, locks, recovery after a process that did not close, several
 * opens, Database's own SQL calls, triggers and SET.
 */
public class TransactionTest extends DbTestCase {

	@Test
	public void rollbackUndoesChangesAndIndexesAndCommitKeepsThem() throws Exception {
		run("CREATE TABLE r (a INT PRIMARY KEY, b CHAR(5))");
		run("INSERT INTO r VALUES (1, 'one')");
		run("INSERT INTO r VALUES (2, 'two')");
		run("COMMIT");
		run("INSERT INTO r VALUES (3, 'three')");
		run("UPDATE r SET b = 'uno' WHERE a = 1");
		run("DELETE FROM r WHERE a = 2");
		// Uncommitted inserts, updates and deletes are visible to the transaction that made them.
		assertEquals("3,three;1,uno", rows("SELECT * FROM r"));
		run("ROLLBACK");
		assertEquals("1,one;2,two", rows("SELECT * FROM r"));
		// The keyed lookup shows that the rollback also restored the deleted key in the primary
		// key index.
		assertEquals("two", rows("SELECT b FROM r WHERE a = 2"));
		run("INSERT INTO r VALUES (3, 'tres')"); // the rolled-back key is free again
		// trans.commit() and trans.rollback() act like the SQL statements. After reopen, the
		// committed row 3 'tres' remains and the rolled-back delete of row 1 has no effect.
		trans.commit();
		run("DELETE FROM r WHERE a = 1");
		trans.rollback();
		reopen();
		assertEquals("1,one;2,two;3,tres", rows("SELECT * FROM r"));
	}

	@Test
	public void aLockedTableMakesAnotherThreadWaitAndTheSameThreadFail() throws Exception {
		run("CREATE TABLE l (a INT)");
		run("INSERT INTO l VALUES (1)");
		// A second Transaction on the same database. Trans has changed l without committing, so a
		// write to l from this thread fails at once with a message naming trans's ID.
		final Transaction other = db.dbOpen(props, "user", "password");
		try {
			run("INSERT INTO l VALUES (2)", other);
			fail("the second transaction changed a locked table");
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("locked by transaction " + trans.ID) != -1);
		}
		// done[0] stays 0 while the other thread waits, is set to the time its insert finished, or
		// becomes -1 on an error.
		final long[] done = new long[1];
		Thread t = new Thread() {
			public void run() {
				try {
					new SQLProg(db, "INSERT INTO l VALUES (3)", false, other).execute();
					done[0] = System.currentTimeMillis();
					other.commit();
				} catch (SQLException e) {
					done[0] = -1;
				}
			}
		};
		t.start();
		// After 300 ms the insert must still be blocked. Committing trans releases the lock, so
		// the insert finishes no earlier than the time taken just before the commit.
		Thread.sleep(300);
		assertEquals(0, done[0]);
		long committed = System.currentTimeMillis();
		trans.commit();
		t.join(5000);
		assertTrue(done[0] >= committed);
		// Row 2 is absent because that attempt failed.
		assertEquals("1;3", rows("SELECT a FROM l"));
	}

	@Test
	public void aTransactionThatTakesNoLocksOnlyReads() throws Exception {
		run("CREATE TABLE ro (a INT)");
		run("INSERT INTO ro VALUES (1)");
		db.close();
		// With transLevel=0 in the properties, the transaction obeys no locks and every write is
		// refused, IMPORT included.
		writeProperties("transLevel=0\n");
		open();
		assertTrue(!trans.obeysLocks());
		assertEquals("1", rows("SELECT a FROM ro"));
		fails("INSERT INTO ro VALUES (2)", "has read only access");
		fails("UPDATE ro SET a = 2", "has read only access");
		fails("DELETE FROM ro", "has read only access");
		fails("IMPORT ro FROM \"x.txt\" USING \"x.sch\"", "has read only access");
	}

	@Test
	public void aDatabaseLeftOpenByItsProcessRecoversCommittedRowsOnly() throws Exception {
		db.close();
		// Runs db.CrashRun in a child JVM with the project's classes. It must exit with 0 and
		// leave the journal file tables/test.jnl behind.
		String cp = new File(BASE, "target/classes") + File.pathSeparator + new File(BASE, "target/test-classes");
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-cp", cp, "db.CrashRun", props).inheritIO().start();
		assertEquals(0, p.waitFor());
		assertTrue(new File(dir, "tables/test.jnl").exists());
		open();
		// Opening keeps only the committed rows 1000 and 1001 of table c, and the next insert
		// continues the key sequence at 1002.
		assertEquals("1000,a;1001,b", rows("SELECT * FROM c"));
		assertEquals("1001,b", rows("SELECT * FROM c WHERE name = 'b'"));
		run("INSERT INTO c (name) VALUES ('d')");
		assertEquals("1000,a;1001,b;1002,d", rows("SELECT * FROM c"));
		assertEquals("1002", rows("SELECT id FROM c WHERE name = 'd'"));
		// After a normal close and reopen the journal file is gone and the rows remain.
		reopen();
		assertTrue(!new File(dir, "tables/test.jnl").exists());
		assertEquals("1000,a;1001,b;1002,d", rows("SELECT * FROM c"));
	}

	@Test
	public void severalOpensShareTheDatabaseAndTheLastCloseCommitsAll() throws Exception {
		// Each dbOpen raises the open count. The database stays valid until the last close, which
		// also keeps the second transaction's uncommitted insert.
		Transaction second = db.dbOpen(props, "user", "password");
		assertEquals(2, db.getOpenCount());
		run("CREATE TABLE s (a INT)");
		run("INSERT INTO s VALUES (1)", second);
		db.close();
		assertEquals(1, db.getOpenCount());
		assertTrue(db.isValid());
		db.close();
		assertTrue(!db.isValid());
		open();
		assertEquals("1", rows("SELECT a FROM s"));
	}

	@Test
	public void dbExecSQLAndDbPrepareSQLRunBesideTheOpenTransaction() throws Exception {
		// dbExecSQL and dbPrepareSQL work without passing the test's transaction. Their rows
		// become visible through trans after an executed COMMIT.
		db.dbExecSQL("CREATE TABLE e (a INT, b CHAR(5))");
		db.dbExecSQL("INSERT INTO e VALUES (1, 'x')");
		db.dbExecSQL("INSERT INTO e VALUES (2, 'y')");
		SQLProg prog = db.dbPrepareSQL("SELECT b FROM e WHERE a = ?");
		// Parameters are numbered from 1 and given here as a string.
		prog.setParam(1, "2");
		prog.execute();
		assertEquals("y", text(prog.getResultSet()));
		db.dbExecSQL("COMMIT");
		run("INSERT INTO e VALUES (3, 'z')");
		assertEquals("x;y;z", rows("SELECT b FROM e"));
	}

	/**
	 * Trigger that logs each callback as text containing element 1 of the row vector and the
	 * transaction ID. onCommit also tries to create a query and logs the resulting error message.
	 */
	class Recorder extends idbTrigger {
		Vector events = new Vector();
		Recorder(String table, int events) throws SQLException {
			super(table, events);
		}
		public void onAdd(Vector v, long id) { events.addElement("add " + v.elementAt(1) + " " + id); }
		public void onUpdate(Vector v, long id) { events.addElement("update " + v.elementAt(1) + " " + id); }
		public void onDelete(Vector v, long id) { events.addElement("delete " + v.elementAt(1) + " " + id); }
		public void onCommit(long id) {
			events.addElement("commit " + id);
			try {
				// Creating an SQLProg during a commit callback throws, and its message is recorded
				// in the event list.
				new SQLProg(db, "SELECT * FROM g", false, trans);
			} catch (SQLException e) {
				events.addElement(e.getMessage());
			}
		}
		public void onRollback(long id) { events.addElement("rollback " + id); }
	}

	@Test
	public void triggersGetTheEventsTheyAskedFor() throws Exception {
		run("CREATE TABLE g (a INT)");
		// Recorder all receives adds, updates, deletes, commits and rollbacks, while adds receives
		// only inserts.
		Recorder all = new Recorder("g", 31);
		Recorder adds = new Recorder("g", idbTrigger.TRIGGER_ON_ADD);
		long id = trans.ID;
		run("INSERT INTO g VALUES (1)");
		// An UPDATE reaches the trigger as a delete of the old row followed by an update with the
		// new value, as the expected list shows.
		run("UPDATE g SET a = 2");
		run("DELETE FROM g");
		run("COMMIT");
		run("INSERT INTO g VALUES (5)");
		run("ROLLBACK");
		// After delete(), all gets no further events, while adds still sees the insert of 6.
		all.delete();
		run("INSERT INTO g VALUES (6)");
		assertEquals("[add 1 " + id + ", delete 1 " + id + ", update 2 " + id + ", delete 2 " + id + ", commit " + id
				+ ", Cannot access database during commit or rollback, add 5 " + id + ", rollback " + id + "]",
				all.events.toString());
		assertEquals("[add 1 " + id + ", add 5 " + id + ", add 6 " + id + "]", adds.events.toString());
		try {
			// The constructor rejects an unknown table and an empty event mask with
			// IllegalArgumentException, and a closed database with SQLException.
			new Recorder("nothere", 4);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Table not found: nothere", e.getMessage());
		}
		try {
			new Recorder("g", 0);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Must specify at least one event to trigger on", e.getMessage());
		}
		db.close();
		try {
			new Recorder("g", 4);
			fail();
		} catch (SQLException e) {
			assertEquals("Database is closed", e.getMessage());
		}
	}

	@Test
	public void setChangesTheDateAndCurrencyOfNewColumns() throws Exception {
		// SET changes the date format, currency symbol and decimal places of tables created
		// afterwards. The input '1999-12-31' is still accepted, and the columns keep these
		// settings across a reopen.
		run("SET DATE FORMAT 'dd/mm/yyyy'");
		run("SET CURRENCY SYMBOL '#'");
		run("SET CURRENCY DECIMAL 3");
		run("CREATE TABLE sd (d DATE, c CURRENCY)");
		run("INSERT INTO sd VALUES ('1999-12-31', '#1.250')");
		assertEquals("31/12/1999,#1.250", rows("SELECT * FROM sd"));
		reopen();
		assertEquals("31/12/1999,#1.250", rows("SELECT * FROM sd"));
	}
}
