package db;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;

/**
 * Opens a new database in a directory of its own for each test, and reads results as text.
 */
public abstract class DbTestCase {
	/** the project, where the grammar and the classes are; tests run in target/test-work */
	static final File BASE = new File(System.getProperty("basedir", ".")).getAbsoluteFile();
	File dir;
	String props;
	Database db;
	Transaction trans;

	/** extra lines for the properties file */
	String extraProperties() {
		return "";
	}

	@Before
	public void openDatabase() throws Exception {
		// Each test gets a directory of its own, so tables and journals never carry over between
		// tests.
		dir = Files.createTempDirectory("dbtest").toFile();
		props = new File(dir, "test.prp").getPath();
		writeProperties(extraProperties());
		open();
	}

	void writeProperties(String extra) throws IOException {
		// Tables live inside the test directory, while the SQL grammar is read from the project.
		write(props, "tablePath=" + new File(dir, "tables").getPath() + "\nsyntaxPath="
				+ new File(BASE, "SQLsyntax.txt").getPath() + "\n" + extra);
	}

	void open() throws SQLException {
		db = new Database();
		trans = db.dbOpen(props, "user", "password");
	}

	void reopen() throws SQLException {
		db.close();
		open();
	}

	@After
	public void closeDatabase() throws Exception {
		// A test may already have closed the database itself.
		if (db.isValid()) db.close();
		delete(dir);
	}

	static void delete(File f) {
		File[] files = f.listFiles();
		// Children are deleted first, because a directory must be empty before it can be deleted.
		if (files != null) for (int i = 0; i < files.length; i++) delete(files[i]);
		f.delete();
	}

	static void write(String file, String text) throws IOException {
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
	}

	SQLProg run(String sql) throws SQLException {
		return run(sql, trans);
	}

	SQLProg run(String sql, Transaction t) throws SQLException {
		SQLProg prog = new SQLProg(db, sql, true, t);
		prog.execute();
		return prog;
	}

	/** the rows of a SELECT, columns joined by ',' and rows by ';', each by Column.toString */
	String rows(String sql) throws SQLException {
		return text(run(sql).getResultSet());
	}

	static String text(Table rs) throws SQLException {
		Vector cols = rs.getColList();
		Vector row = new Vector();
		StringBuffer sb = new StringBuffer();
		// Rows count from 1. Column 0 is skipped, so only the declared columns appear.
		for (int r = 1; r <= rs.getRowCount(); r++) {
			rs.getRow(r, row);
			if (r > 1) sb.append(';');
			for (int c = 1; c < cols.size(); c++) {
				if (c > 1) sb.append(',');
				sb.append(((Column)cols.elementAt(c)).toString(row.elementAt(c)));
			}
		}
		return sb.toString();
	}

	/** runs the SQL and checks that it fails with a message holding the given text */
	void fails(String sql, String message) {
		try {
			run(sql);
		} catch (SQLException e) {
			// The actual message is the assertion text, so a mismatch shows what came back.
			assertTrue(e.getMessage(), e.getMessage().indexOf(message) != -1);
			return;
		}
		// Reaching this line means the statement did not fail.
		fail("no error from " + sql);
	}
}
