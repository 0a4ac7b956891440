package db;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A unit of work on the open database. Its changes are kept in order until commit writes them to
 * the journal, or rollback undoes them; commit and rollback also free the tables it locked. The
 * journal lives until the database is closed, so that a database whose process ended without
 * closing replays it when it is opened again.
 */
public class Transaction
{
	static long nextID = 1;
	static Vector openTrans = new Vector(10,10);
	static DataOutputStream log;
	static File logFile;
	static Vector loadedTables;	// the tables open when the first recovery pass ran
	static boolean replayed;

	public long ID;
	Database dbase;
	String dateFormat;
	char currencySymbol;
	int currencyDecimal;
	boolean inTriggers;	// commit or rollback triggers are running
	int transLevel;
	Vector changes = new Vector(20,20);	// {table, row, bytes of an added row or null for a delete}
	Vector locks = new Vector(5,5);

	public Transaction(Database dbase) {
		this.dbase = dbase;
		// The class lock keeps IDs unique across threads and guards the shared openTrans list.
		synchronized (Transaction.class) {
			ID = nextID++;
			openTrans.addElement(this);
		}
		dateFormat = dbase.defDateFormat;
		currencySymbol = dbase.defCurrencySymbol;
		currencyDecimal = dbase.defCurrencyDecimal;
		transLevel = dbase.transLevel;
	}

	/** transLevel 0 gives transactions that take no locks and only read */
	public boolean obeysLocks() {
		return transLevel > 0;
	}

	void addChange(Table t, int row, byte[] data) {
		changes.addElement(new Object[] {t, new Integer(row), data});
	}

	void addLock(Table t) {
		locks.addElement(t);
	}

	/**
	 * Writes the changes to the journal, then the deletes and the row counts to the tables.
	 */
	public synchronized void commit() throws SQLException {
		Vector touched = touchedTables();
		try {
			// The journal is written before the deletes are marked in the tables. If the process
			// ends in between, the records are still there to replay.
			if (changes.size() > 0) {
				writeLog();
				for (int i = 0; i < changes.size(); i++) {
					Object[] c = (Object[])changes.elementAt(i);
					// Only deletes carry null bytes, so only their rows get control value 1 here.
					if (c[2] == null) ((Table)c[0]).writeControl(((Integer)c[1]).intValue(), 1);
				}
				for (int i = 0; i < touched.size(); i++) ((Table)touched.elementAt(i)).writeHeader();
			}
		} catch (IOException e) {
			throw new SQLException("IO problem writing the journal: "+e.toString());
		}
		// If writing fails, the exception leaves before this point, so the changes and locks stay
		// in place.
		changes.removeAllElements();
		unlockAll();
		fireTriggers(touched, idbTrigger.TRIGGER_ON_COMMIT);
	}

	/**
	 * Undoes the changes, the last first.
	 */
	public synchronized void rollback() throws SQLException {
		Vector touched = touchedTables();
		// Undoing last first means a row added and then deleted in the same transaction is
		// restored and then removed.
		for (int i = changes.size()-1; i >= 0; i--) {
			Object[] c = (Object[])changes.elementAt(i);
			Table t = (Table)c[0];
			int row = ((Integer)c[1]).intValue();
			if (c[2] == null) t.undoDelete(row);
			else t.undoAdd(row);
		}
		changes.removeAllElements();
		unlockAll();
		fireTriggers(touched, idbTrigger.TRIGGER_ON_ROLLBACK);
	}

	/**
	 * Writes each change as the table's ID, the row, and the bytes of an added row (length -1
	 * for a delete).
	 */
	void writeLog() throws IOException {
		// All transactions share one journal stream. The class lock keeps each transaction's
		// records together in the file.
		synchronized (Transaction.class) {
			DataOutputStream out = openLog(dbase);
			for (int i = 0; i < changes.size(); i++) {
				Object[] c = (Object[])changes.elementAt(i);
				byte[] data = (byte[])c[2];
				out.writeInt(((Table)c[0]).getTableID());
				out.writeInt(((Integer)c[1]).intValue());
				// -1 marks a delete, while an added row with no bytes writes 0. For example, a
				// 12-byte row adds 4+4+4+12 = 24 bytes.
				out.writeInt(data == null ? -1 : data.length);
				if (data != null) out.write(data);
			}
			out.flush();
		}
	}

	Vector touchedTables() {
		Vector v = new Vector(5,5);
		for (int i = 0; i < changes.size(); i++) {
			Object t = ((Object[])changes.elementAt(i))[0];
			// Each table appears once, in the order first changed, so its header is written and
			// its triggers fire only once.
			if (!v.contains(t)) v.addElement(t);
		}
		return v;
	}

	void unlockAll() {
		for (int i = 0; i < locks.size(); i++) ((Table)locks.elementAt(i)).unlock(this);
		locks.removeAllElements();
	}

	void fireTriggers(Vector tables, int event) {
		inTriggers = true;
		try {
			for (int i = 0; i < tables.size(); i++) ((Table)tables.elementAt(i)).fireTransTriggers(event, this);
		} finally {
			// The flag is cleared even when a trigger throws.
			inTriggers = false;
		}
	}

	static File journalFile(Database d) {
		return new File(d.systemPath != null ? d.systemPath : d.tablePath, d.filename+".jnl");
	}

	static synchronized DataOutputStream openLog(Database d) throws IOException {
		if (log == null) {
			logFile = journalFile(d);
			// Opened in append mode, so records already in the file are kept.
			log = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(logFile, true)));
		}
		return log;
	}

	/**
	 * Replays the journal left by a database that was not closed. The first pass, once the
	 * system tables are open, replays their records; the second, after all tables are open, the
	 * rest, and has every index rebuilt when anything was replayed. A record that the end of the
	 * process cut short is dropped.
	 */
	void doRecovery(boolean first) throws IOException, SQLException {
		if (first) {
			loadedTables = dbase.getTables();
			replayed = false;
		}
		File f = journalFile(dbase);
		logFile = f;
		if (f.exists()) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
			try {
				while (true) {
					int id = in.readInt();
					int row = in.readInt();
					// A record cut short makes readInt or readFully throw EOFException, which ends
					// the loop and drops that record.
					int len = in.readInt();
					byte[] data = null;
					if (len >= 0) {
						data = new byte[len];
						in.readFully(data);
					}
					Table t = dbase.getTable(id);
					// Unknown table IDs are skipped. The first pass replays only tables loaded
					// then, and the second only the others. With loadedTables null, the first pass
					// replays nothing and the second replays everything.
					if (t == null || (loadedTables != null && loadedTables.contains(t)) != first) continue;
					t.replay(row, data);
					replayed = true;
				}
			} catch (EOFException e) {
				// end of the journal
			} finally {
				in.close();
			}
		}
		// replayed is reset only by the first pass, so a record replayed in either pass triggers
		// the index rebuild.
		if (first || !replayed) return;
		Enumeration e = dbase.tblList.elements();
		while (e.hasMoreElements()) {
			Table t = (Table)e.nextElement();
			if (t instanceof indexTable) {
				t.recovered = true;
				t.recover();
			}
		}
		loadedTables = null;
	}

	/**
	 * Commits every open transaction.
	 */
	static void commitAll() throws SQLException {
		// A copy is walked. If one commit throws, openTrans is left uncleared.
		Vector v = (Vector)openTrans.clone();
		for (int i = 0; i < v.size(); i++) ((Transaction)v.elementAt(i)).commit();
		openTrans.removeAllElements();
	}

	/**
	 * Closes the journal of a database that has been closed; its tables hold everything now.
	 */
	static synchronized void closeLog() {
		try {
			if (log != null) log.close();
		} catch (IOException e) {
			// the file goes anyway
		}
		// The journal is deleted even when closing it failed.
		if (logFile != null) logFile.delete();
		log = null;
		logFile = null;
	}
}
