package db;

/**
 * Run in a process of its own by TransactionTest: commits two rows, leaves a third uncommitted
 * and ends without closing the database.
 */
public class CrashRun {
	public static void main(String[] args) throws Exception {
		Database db = new Database();
		Transaction trans = db.dbOpen(args[0], "user", "password");
		String[] sql = { "CREATE TABLE c (id INT AUTO, name CHAR(5))", "CREATE INDEX cn ON c (name)",
				"INSERT INTO c (name) VALUES ('a')", "INSERT INTO c (name) VALUES ('b')", "COMMIT",
				"INSERT INTO c (name) VALUES ('c')" };
		// The third insert runs after the COMMIT, so it is never committed.
		for (int i = 0; i < sql.length; i++) new SQLProg(db, sql[i], false, trans).execute();
		// halt ends the process without shutdown hooks, so the database is never closed and its
		// journal is left for the next open.
		Runtime.getRuntime().halt(0);
	}
}
