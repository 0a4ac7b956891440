/*
 * Runs a short script against the db package. It opens a database from a properties file,
 * recreates a fruit table, inserts three rows through a parameterised statement, commits, then
 * selects the cheaper rows and prints them as name=value pairs. Every statement shares the one
 * Transaction that dbOpen returns.
 */
import db.Column;
import db.Database;
import db.SQLProg;
import db.Table;
import db.Transaction;
import java.util.Vector;

/**
 * Opens the database that examples/example.prp describes, makes a table, adds three rows with
 * ? parameters, selects them and prints each row, then closes the database.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		String props = args.length > 0 ? args[0] : "examples/example.prp";
		Database db = new Database();
		Transaction trans = db.dbOpen(props, "user", "password");

		new SQLProg(db, "DROP TABLE fruit", false, trans).execute();
		new SQLProg(db, "CREATE TABLE fruit (id INT PRIMARY KEY, name CHAR(20), price CURRENCY)", false, trans).execute();

		String[][] rows = { {"1", "'apple'", "'$0.40'"}, {"2", "'pear'", "'$0.55'"}, {"3", "'plum'", "'$0.25'"} };
		for (int i = 0; i < rows.length; i++) {
			SQLProg insert = new SQLProg(db, "INSERT INTO fruit VALUES (?, ?, ?)", true, trans);
			// Parameters are numbered from 1, so column j fills the (j+1)th "?".
			for (int j = 0; j < 3; j++) insert.setParam(j+1, rows[i][j]);
			insert.execute();
		}
		new SQLProg(db, "COMMIT", false, trans).execute();

		// Of the three rows, only apple ($0.40) and plum ($0.25) fall below $0.50.
		SQLProg select = new SQLProg(db, "SELECT id, name, price FROM fruit WHERE price < '$0.50'", false, trans);
		select.execute();
		Table rs = select.getResultSet();
		Vector cols = rs.getColList();
		Vector row = new Vector();
		// Result rows are numbered from 1 up to getRowCount inclusive.
		for (int r = 1; r <= rs.getRowCount(); r++) {
			// getRow clears the vector first, so reusing one vector for every row is fine.
			rs.getRow(r, row);
			StringBuffer line = new StringBuffer();
			// column 0 is the hidden control column
			for (int c = 1; c < cols.size(); c++) {
				line.append(((Column)cols.elementAt(c)).getName()).append('=');
				line.append(((Column)cols.elementAt(c)).toString(row.elementAt(c))).append(' ');
			}
			System.out.println(line.toString().trim());
		}
		db.close();
	}
}
