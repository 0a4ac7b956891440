package db;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.Date;

/**
 * The trace of the open database. An event is written when its level bits are set in the trace
 * level: to the trace file (the traceFile property, or the file of SET EXPORT) and, with
 * traceConsole, to the console. Level bits: 1 open/close, 2 SQL text, 8 index build, 32
 * progress, 64 cache sizes, 128 memory, 256 index dump, 512 parse tree, 2048 export of results,
 * 4096 cursor progress.
 */
class Trace
{
	static Trace threadTrace;	// the trace of the open database
	Database dbase;
	PrintStream export;
	int level;
	int traceConsole;

	// how Table.exportText writes a result, set by SET EXPORT
	boolean colHeaders;
	boolean csvDelimited = true;
	boolean printRowNumbers;
	boolean printDelRows;
	boolean printControlCol;
	boolean includeTime;
	boolean printSummaryHeader;

	Trace(Database dbase) {
		this.dbase = dbase;
		traceConsole = dbase.traceConsole;
		// Only one trace is live per process, so a new one first closes the file the previous
		// trace was writing.
		if (threadTrace != null) threadTrace.closeExport();
		threadTrace = this;
	}

	static Trace getTrace() {
		return threadTrace;
	}

	/**
	 * This is false when no trace exists. Any shared bit counts: level 9 traces events of level 1
	 * and of level 8.
	 */
	static boolean traceIt(int level) {
		return threadTrace != null && (threadTrace.level & level) != 0;
	}

	/**
	 * Sets the level, and with a file name writes the trace to that file from now on, in place of
	 * the file before it.
	 */
	void setExport(String file, int level) throws SQLException {
		this.level = level;
		// With no file name only the level changes, and the current file stays open.
		if (file == null) return;
		closeExport();
		try {
			// The stream flushes on each println, so the file holds every event written so far
			// even if the process ends abruptly. The file is truncated, not appended to.
			export = new PrintStream(new FileOutputStream(file), true);
		} catch (IOException e) {
			throw new SQLException("Cannot open trace file: " + file + " " + e.toString());
		}
		// The database is handed the same stream.
		dbase.export = export;
	}

	void traceOutput(String msg) {
		if (includeTime) msg = new Date().toString() + " " + msg;
		if (export != null) export.println(msg);
		if (traceConsole != 0) System.out.println(msg);
	}

	void closeExport() {
		if (export != null) export.close();
		export = null;
	}

	/**
	 * Flushes the trace; once the database is closed the trace file is closed too.
	 */
	static void close() {
		if (threadTrace == null) return;
		if (threadTrace.export != null) threadTrace.export.flush();
		// While the database is still valid, the trace and its file stay open.
		if (!threadTrace.dbase.isValid()) {
			threadTrace.closeExport();
			threadTrace = null;
		}
	}
}
