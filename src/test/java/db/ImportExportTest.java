/*
 * Checks IMPORT, SET EXPORT and the trace through files on disk. The helper imp writes a data file
 * and its schema into the working directory and returns the FROM clause that names both. Imported
 * rows are read back with SELECT, while export and trace output is read as the whole text of the
 * file it went to. Tests that need other properties close the database, rewrite the properties
 * file and open the database again.
 */
package db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import org.junit.Test;

/**
 * IMPORT from text files in each format, SET EXPORT of results, and the trace. Data and schema
 * files go in the working directory, since a schema names its data file as IMPORT does.
 */
public class ImportExportTest extends DbTestCase {

	/**
	 * Used by importCommitsEveryTransImportsRows, where a ROLLBACK after importing four lines
	 * leaves the first three.
	 */
	String extraProperties() {
		return "transImports=2\n";
	}

	/**
	 * The files go in the working directory, not in the test's own directory that closeDatabase
	 * deletes, so they are marked for deletion when the JVM exits. For "fruit.txt" it returns
	 * "fruit.txt" USING "fruit.txt.sch".
	 */
	String imp(String data, String dataText, String schemaText) throws Exception {
		write(data, dataText);
		write(data + ".sch", schemaText);
		new File(data).deleteOnExit();
		new File(data + ".sch").deleteOnExit();
		return "\"" + data + "\" USING \"" + data + ".sch\"";
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void importEachFormatIntoNewAndExistingTables() throws Exception {
		// The schema has sections for other files too; only [fruit.txt] applies. Its header line
		// is skipped, the quoted comma stays in the name, the empty price becomes NULL and 0.55 is
		// read as a currency.
		String csv = imp("fruit.txt", "id,name,price\n1,\"apple, pie\",$1.25\n2,pear,0.55\n3,plum,\n",
				"[other.txt]\nFormat=TabDelimited\nCol1=z Integer\n\n[fruit.txt]\nColNameHeader=True\nFormat=CSVDelimited\n"
						+ "Col1=id Integer\nCol2=name Char Width 20\nCol3=price Currency\n\n[next.txt]\nCol1=y Integer\n");
		assertEquals(3, run("IMPORT fruit FROM " + csv).getRowCount());
		assertEquals("1,apple, pie,$1.25;2,pear,$0.55;3,plum,NULL", rows("SELECT * FROM fruit"));
		// Importing into a table that exists appends the rows, so the table then has six.
		assertEquals(3, run("IMPORT fruit FROM " + csv + " BUFFER 2").getRowCount());
		assertEquals(6, db.getTable("fruit").getRowCount());
		assertEquals("2,pear,$0.55;2,pear,$0.55", rows("SELECT * FROM fruit WHERE id = 2"));

		run("IMPORT tabs FROM " + imp("tabs.txt", "1\tone\n2\ttwo\n", "[tabs.txt]\nFormat=TabDelimited\nCol1=a Integer\nCol2=b Char Width 5\n"));
		assertEquals("1,one;2,two", rows("SELECT * FROM tabs"));
		// With Strict the quotes are kept as part of the value.
		run("IMPORT semi FROM " + imp("semi.txt", "1;\"x\"\n2;y\n", "[semi.txt]\nFormat=Delimited(;) Strict\nCol1=a Integer\nCol2=b Char Width 5\n"));
		assertEquals("1,\"x\";2,y", rows("SELECT * FROM semi"));
		// Widths 3 and 5 split each line: "  1" gives 1, and "abc  " keeps its padding.
		String fix = imp("fix.txt", "  1abc  \n 22de   \n", "[fix.txt]\nFormat=FixedLength\nCol1=a Integer Width 3\nCol2=b Char Width 5\n");
		run("IMPORT fix FROM " + fix);
		run("IMPORT fix FROM " + fix);
		assertEquals("1,abc  ;22,de   ;1,abc  ;22,de   ", rows("SELECT * FROM fix"));
		// The only line, "3", gives three generated rows numbered 0 to 2.
		run("IMPORT gen FROM " + imp("gen.txt", "3\n", "[gen.txt]\nFormat=Auto\nCol1=a Integer\nCol2=b Char Width 5\n"));
		assertEquals("0,0;1,1;2,2", rows("SELECT * FROM gen"));
	}

	@Test(timeout = 10000)
	public void importQuotedFieldsOverLinesWithAnEmptyLineOrNoEnd() throws Exception {
		// A quoted field may span lines and hold an empty line. The last quote never closes, so
		// that row ends at the end of the file with c NULL, and the timeout fails the test if
		// reading never stops.
		run("IMPORT ml FROM " + imp("ml.txt", "1,\"a\n\nb\",2\n3,\"c\nd\n",
				"[ml.txt]\nFormat=CSVDelimited\nCol1=a Integer\nCol2=b Char Width 5\nCol3=c Integer\n"));
		assertEquals("1,ab,2;3,cd,NULL", rows("SELECT * FROM ml"));
	}

	@Test
	public void importCommitsEveryTransImportsRows() throws Exception {
		String lines = imp("four.txt", "1\n2\n3\n4\n", "[four.txt]\nFormat=CSVDelimited\nCol1=a Integer\n");
		run("IMPORT four FROM " + lines);
		run("ROLLBACK");
		assertEquals("1;2;3", rows("SELECT a FROM four"));
	}

	@Test
	public void importMistakes() throws Exception {
		String bad = imp("bad.txt", "1,a\nx,b\n3,c\n", "[bad.txt]\nFormat=CSVDelimited\nCol1=a Integer\nCol2=b Char Width 5\n");
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			assertEquals(2, run("IMPORT bad FROM " + bad).getRowCount());
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString(), buf.toString().indexOf("Error importing line 2\nx,b\n") != -1);
		assertEquals("1,a;3,c", rows("SELECT * FROM bad"));
		// A missing schema or data file is named in the message.
		fails("IMPORT bad FROM \"bad.txt\" USING \"none.sch\"", "none.sch");
		fails("IMPORT bad FROM \"none.txt\" USING \"bad.txt.sch\"", "none.txt");
		write("none.txt", "1\n");
		new File("none.txt").deleteOnExit();
		// The data file exists, but the schema has no section for it.
		fails("IMPORT bad FROM \"none.txt\" USING \"bad.txt.sch\"", "No entry in schema");
	}

	@Test
	public void setExportWritesEveryLaterSelectInItsForm() throws Exception {
		db.close();
		// exportSQL=1 writes each statement's text before its result.
		writeProperties("exportSQL=1\n");
		open();
		run("CREATE TABLE e (id INT, name CHAR(8))");
		run("INSERT INTO e VALUES (1, 'ann')");
		run("INSERT INTO e VALUES (22, 'bo')");
		File csv = new File(dir, "e.csv");
		// COLNAMEHEADER writes quoted column names, ROWNUMBERS a leading Row column, and strings
		// are quoted.
		run("SET EXPORT \"" + csv + "\" COLNAMEHEADER ROWNUMBERS");
		run("SELECT * FROM e");
		run("SELECT id FROM e WHERE id = 22");
		assertEquals("SELECT * FROM e\nRow,\"id\",\"name\"\n1,1,\"ann\"\n2,22,\"bo\"\n"
				+ "SELECT id FROM e WHERE id = 22\nRow,\"id\"\n1,22\n", read(csv));
		File fixed = new File(dir, "e.txt");
		// The new file takes over from e.csv. CONTROLCOL adds a #Control column, and the summary
		// counts it among the 3 columns.
		run("SET EXPORT \"" + fixed + "\" FIXEDLENGTH CONTROLCOL SUMMARYHEADER COLNAMEHEADER");
		run("SELECT name, id FROM e");
		assertEquals("SELECT name, id FROM e\n2 rows, 3 columns\n#Control name id\n0        ann  1\n0        bo   22\n", read(fixed));
		File plain = new File(dir, "p.csv");
		// With no options, none of the earlier ones carry over: no header, no row numbers.
		run("SET EXPORT \"" + plain + "\"");
		run("SELECT id FROM e WHERE id = 22");
		assertEquals("SELECT id FROM e WHERE id = 22\n22\n", read(plain));
	}

	@Test
	public void theTraceWritesTheEventsOfItsLevel() throws Exception {
		db.close();
		File trace = new File(dir, "trace.txt");
		// Level 2 traces SQL text, and traceConsole echoes each line to System.out.
		writeProperties("traceFile=" + trace + "\ntraceLevel=2\ntraceConsole=1\n");
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			open();
			run("CREATE TABLE tr (a INT)");
			db.close();
			// Level 9 sets bits 1 and 8, open/close and index build, so SQL text is no longer
			// traced and nothing goes to the console.
			writeProperties("traceFile=" + trace + "\ntraceLevel=9\n");
			open();
			run("CREATE INDEX tra ON tr (a)");
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString().indexOf("CREATE TABLE tr (a INT)\n") != -1);
		// The file holds only the second run's lines: the open and the index build, not the SQL
		// text.
		assertEquals("Opening database " + props + " opens=0\nGenerating Index for tr, 0 rows\n", read(trace));
	}
}
