/*
 * Runs SQL queries against a test database through the inherited run, rows, text and fails
 * helpers, and compares the rendered results: rows are separated by ';' and columns by ','. Most
 * tests start from people(), which creates and commits two small tables, a and b, so each test
 * reads the same three people and three child rows, with b joined to a through aid. The range
 * tests build their own indexed tables, and the last test checks the error messages for malformed
 * queries.
 */
package db;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Queries: joins, expressions, aggregates, DISTINCT, ORDER BY, conditions, sub-selects, dates and
 * currency, row limits and INSERT ... SELECT.
 */
public class QueryTest extends DbTestCase {

	/**
	 * Builds table a with one column of each type (INT, CHAR, LONG, FLOAT, DOUBLE, CURRENCY, DATE)
	 * and table b, whose aid matches a.id. Id 1 has two b rows, id 2 has none and id 3 has one,
	 * which the join, EXISTS and COUNT(DISTINCT) expectations rely on.
	 */
	void people() throws Exception {
		run("CREATE TABLE a (id INT, name CHAR(10), n LONG, f FLOAT, d DOUBLE, c CURRENCY, dt DATE)");
		run("CREATE TABLE b (aid INT, v CHAR(10))");
		run("INSERT INTO a VALUES (1, 'ann', 10, 1.5, 2.5, '$1.25', '2000-01-02')");
		run("INSERT INTO a VALUES (2, 'bob', 20, 2.5, 3.5, '$2.50', '2001-02-03')");
		run("INSERT INTO a VALUES (3, 'cy', 30, 3.5, 4.5, '$3.75', '2002-03-04')");
		run("INSERT INTO b VALUES (1, 'x')");
		run("INSERT INTO b VALUES (1, 'y')");
		run("INSERT INTO b VALUES (3, 'z')");
		run("COMMIT"); // a failed statement rolls the transaction back
	}

	@Test
	public void joinsWithAndWithoutIndexesAndQualifiedNames() throws Exception {
		people();
		// A join gives one row per matching pair, so id 1 appears twice (x and y) and id 2 not at
		// all.
		String join = "1,x;1,y;3,z";
		assertEquals(join, rows("SELECT id, v FROM a, b WHERE a.id = b.aid"));
		assertEquals(join, rows("SELECT p.id, q.v FROM a p, b q WHERE p.id = q.aid"));
		// The same join is repeated after indexing b.aid and then a.id, with the FROM order
		// reversed, so the indexed paths must give the same pairs. ORDER BY id, v keeps the
		// comparison independent of which table drives the scan.
		run("CREATE INDEX bi ON b (aid)");
		assertEquals(join, rows("SELECT a.id, v FROM a, b WHERE a.id = b.aid ORDER BY id, v"));
		run("CREATE INDEX ai ON a (id)");
		assertEquals(join, rows("SELECT id, v FROM b, a WHERE b.aid = a.id ORDER BY id, v"));
		SQLProg prog = run("SELECT * FROM a, b WHERE a.id = b.aid AND v = 'z'");
		assertEquals("3,cy,30,3.5,4.5,$3.75,2002-03-04,3,z", text(prog.getResultSet()));
		// Result columns are counted from 1, and SELECT * names them table.column. Table a's seven
		// columns take positions 1 to 7, so b.v, the second column of b, is at 9.
		assertEquals("a.id", ((Column)prog.getResultSet().getColList().elementAt(1)).getName());
		assertEquals("b.v", ((Column)prog.getResultSet().getColList().elementAt(9)).getName());
		// An expression built directly from a's third column reports the name of the table that
		// owns it.
		assertEquals("a", new expression((Column)db.getTable("a").getColList().elementAt(2), 0).getTableName());
	}

	@Test
	public void expressionsOnEveryNumberTypeStringsAndConstants() throws Exception {
		people();
		// With id = 1+2 = 3: n gives 30*2 = 60, f gives 3.5/2 = 1.75, d gives 4.5-1 = 3.5, c gives
		// $3.75+$3.75 = $7.50, dt+0 is unchanged, name + 'x' concatenates to cyx, and (3+1)*2 = 8.
		assertEquals("3,60,1.75,3.5,$7.50,2002-03-04,cyx,8,3",
				rows("SELECT id + 0, n * 2, f / 2, d - 1, c + c, dt + 0, name + 'x', (id + 1) * 2, 1+2 FROM a WHERE id = 1+2"));
		assertEquals("2", rows("SELECT id FROM a WHERE id = (2)"));
		// Stores a negative LONG so the WHERE clause matches a unary minus constant.
		run("UPDATE a SET n = -1 WHERE id = 1");
		assertEquals("1,1", rows("SELECT id, (id + 1) - 1 FROM a WHERE n = -1"));
		// AS renames the result column, which is checked through the result set's column list.
		SQLProg prog = run("SELECT id * 10 AS ten FROM a WHERE id = 1");
		assertEquals("10", text(prog.getResultSet()));
		assertEquals("ten", ((Column)prog.getResultSet().getColList().elementAt(1)).getName());
	}

	@Test
	public void aggregatesOverNumbersStringsAndDates() throws Exception {
		people();
		// Table b has aid values 1, 1 and 3: three rows, three non-null aids and two distinct
		// values.
		assertEquals("3,3,2", rows("SELECT COUNT(*), COUNT(aid), COUNT(DISTINCT aid) FROM b"));
		// SUM(f) = 1.5+2.5+3.5 = 7.5, AVG(d) = (2.5+3.5+4.5)/3 = 3.5, and SUM(c) =
		// $1.25+$2.50+$3.75 = $7.50. AVG over the INT ids 1, 2 and 3 gives 2.
		assertEquals("3,10,7.5,3.5,$7.50,2", rows("SELECT MAX(id), MIN(n), SUM(f), AVG(d), SUM(c), AVG(id) FROM a"));
		assertEquals("cy,ann,2002-03-04,2000-01-02", rows("SELECT MAX(name), MIN(name), MAX(dt), MIN(dt) FROM a"));
		// TEXT columns also accept MAX and MIN, and an aggregate result can be concatenated with a
		// string.
		run("CREATE TABLE txt (t TEXT)");
		run("INSERT INTO txt VALUES ('a long text')");
		run("INSERT INTO txt VALUES ('b long text')");
		assertEquals("b long text,a long text!", rows("SELECT MAX(t), MIN(t) + '!' FROM txt"));
	}

	@Test
	public void aggregatesSkipNullsAndGiveOneRowOverNoRows() throws Exception {
		people();
		run("INSERT INTO b VALUES (NULL, 'w')");
		// The NULL aid is skipped: COUNT gives 3 of 4 rows, the distinct values are 1 and 3, SUM
		// is 1+1+3 = 5, and AVG 5/3 shows as 1.
		assertEquals("3,2,1,5,1", rows("SELECT COUNT(aid), COUNT(DISTINCT aid), MIN(aid), SUM(aid), AVG(aid) FROM b"));
		// Aggregates over an empty selection still return one row, with COUNT(*) 0 and MAX and SUM
		// NULL. A plain select over the same selection returns no rows.
		assertEquals("0,NULL,NULL", rows("SELECT COUNT(*), MAX(id), SUM(c) FROM a WHERE id > 100"));
		assertEquals("", rows("SELECT id FROM a WHERE id > 100"));
	}

	@Test
	public void distinctAndOrderBy() throws Exception {
		people();
		assertEquals("1;3", rows("SELECT DISTINCT aid FROM b"));
		// DISTINCT inside the IN sub-select does not remove duplicates from the outer query, so
		// both aid 1 rows remain.
		assertEquals("1;1;3", rows("SELECT aid FROM b WHERE aid IN (SELECT DISTINCT id FROM a)"));
		assertEquals("cy;bob;ann", rows("SELECT name FROM a ORDER BY name DESC"));
		assertEquals("3,z;1,x;1,y", rows("SELECT aid, v FROM b ORDER BY aid DESC, v ASC"));
		// ORDER BY 2 refers by position to the second select-list column, name.
		assertEquals("3,cy;2,bob;1,ann", rows("SELECT id, name FROM a ORDER BY 2 DESC"));
		assertEquals("3;2;1", rows("SELECT a.id FROM a ORDER BY a.id DESC"));
		// An ORDER BY name must be a result column; fails expects the statement to be rejected
		// with this message.
		fails("SELECT id FROM a ORDER BY nothere", "ORDER BY column not in the result: nothere");
	}

	@Test
	public void conditionsAndSubSelects() throws Exception {
		people();
		assertEquals("1;3", rows("SELECT id FROM a WHERE NOT id = 2"));
		assertEquals("2;3", rows("SELECT id FROM a WHERE id BETWEEN 2 AND 3"));
		assertEquals("1", rows("SELECT id FROM a WHERE id NOT BETWEEN 2 AND 3"));
		assertEquals("bob", rows("SELECT name FROM a WHERE name LIKE 'b%'"));
		// IGNORE CASE lets 'C_' match cy, and _ matches exactly one character.
		assertEquals("cy", rows("SELECT name FROM a WHERE name LIKE 'C_' IGNORE CASE"));
		// The pattern '%n_' needs an n in the next-to-last place, which only ann has.
		assertEquals("ann", rows("SELECT name FROM a WHERE name LIKE '%n_'"));
		assertEquals("ann;cy", rows("SELECT name FROM a WHERE name NOT LIKE 'b%'"));
		run("INSERT INTO b VALUES (4, '5%')");
		run("INSERT INTO b VALUES (5, NULL)");
		// With ESCAPE '!', '!%' is a literal percent sign, so '_!%' matches one character followed
		// by %, which only '5%' does.
		assertEquals("5%", rows("SELECT v FROM b WHERE v LIKE '_!%' ESCAPE '!'"));
		// No v starts with N, and the empty pattern matches none of the stored values, the NULL v
		// included.
		assertEquals("", rows("SELECT v FROM b WHERE v LIKE 'N%' OR v LIKE ''"));
		assertEquals("5", rows("SELECT aid FROM b WHERE v IS NULL"));
		assertEquals("1;1;3;4", rows("SELECT aid FROM b WHERE v IS NOT NULL"));
		assertEquals("1;3", rows("SELECT id FROM a WHERE name IN ('ann', 'cy')"));
		assertEquals("2", rows("SELECT id FROM a WHERE id IN (2, 7)"));
		assertEquals("1;3", rows("SELECT id FROM a WHERE id IN (SELECT aid FROM b)"));
		// A scalar sub-select on the right of = supplies one value. The condition aid < 4 excludes
		// the new aid 4, so the maximum is 3.
		assertEquals("3", rows("SELECT id FROM a WHERE id = (SELECT MAX(aid) FROM b WHERE aid < 4)"));
		// Correlated sub-select: a.id refers to the current outer row, so EXISTS holds for ids 1
		// and 3.
		assertEquals("1;3", rows("SELECT id FROM a WHERE EXISTS (SELECT v FROM b WHERE aid = a.id)"));
		assertEquals("2", rows("SELECT id FROM a WHERE NOT EXISTS (SELECT v FROM b WHERE aid = a.id)"));
		// Adds a row with a NULL aid. A sub-select that finds no row makes both = and <> false for
		// every row, so neither query returns anything.
		run("INSERT INTO b VALUES (NULL, 'w')");
		assertEquals("", rows("SELECT v FROM b WHERE aid = (SELECT id FROM a WHERE name = 'nobody')"));
		assertEquals("", rows("SELECT v FROM b WHERE aid <> (SELECT id FROM a WHERE name = 'nobody')"));
		// The sub-select yields the CHAR value '2', which compares equal to the INT id 2.
		run("INSERT INTO b VALUES (6, '2')");
		assertEquals("2", rows("SELECT id FROM a WHERE id = (SELECT v FROM b WHERE aid = 6)"));
	}

	@Test
	public void rangesOnAnIndexedIntegerColumn() throws Exception {
		run("CREATE TABLE r (k INT)");
		// The indexed keys are 1, 3, 5 and 7, so the bounds 4 and 5 test a value between keys and
		// a value on a key, for both strict and inclusive comparisons.
		for (int i = 1; i <= 7; i += 2) run("INSERT INTO r VALUES (" + i + ")");
		run("CREATE INDEX rk ON r (k)");
		assertEquals("5;7", rows("SELECT k FROM r WHERE k > 4"));
		assertEquals("7", rows("SELECT k FROM r WHERE k > 5"));
		assertEquals("5;7", rows("SELECT k FROM r WHERE k >= 5"));
		assertEquals("1;3", rows("SELECT k FROM r WHERE k < 4"));
		assertEquals("1;3", rows("SELECT k FROM r WHERE k < 5"));
		assertEquals("1;3;5", rows("SELECT k FROM r WHERE k <= 5"));
		assertEquals("1;3", rows("SELECT k FROM r WHERE k <= 4"));
		// A bound beyond the largest key, or an equality on a value between keys, finds nothing.
		assertEquals("", rows("SELECT k FROM r WHERE k > 9"));
		assertEquals("", rows("SELECT k FROM r WHERE k = 4"));
	}

	@Test
	public void rangesOnAnIndexWithRepeatsDisorderAndNull() throws Exception {
		run("CREATE TABLE t (k INT)");
		run("CREATE INDEX ik ON t (k)");
		// The index exists before the inserts, which arrive unsorted with a repeated 8 and a NULL.
		// The results keep both 8s and place the NULL in no range.
		String[] ks = { "12", "4", "20", "8", "16", "8", "NULL" };
		for (int i = 0; i < ks.length; i++) run("INSERT INTO t VALUES (" + ks[i] + ")");
		run("COMMIT");
		assertEquals("4;8;8", rows("SELECT k FROM t WHERE k < 10 ORDER BY k"));
		assertEquals("4;8;8", rows("SELECT k FROM t WHERE k <= 10 ORDER BY k"));
		assertEquals("12;16;20", rows("SELECT k FROM t WHERE k > 10 ORDER BY k"));
		assertEquals("4;8;8;12;16;20", rows("SELECT k FROM t WHERE k > 1 ORDER BY k"));
		assertEquals("", rows("SELECT k FROM t WHERE k <= 1 ORDER BY k"));
	}

	@Test
	public void datesAndCurrencyInInsertAndWhere() throws Exception {
		people();
		assertEquals("2;3", rows("SELECT id FROM a WHERE dt > '2000-06-01'"));
		// 'NOW' is accepted in a date comparison, and every fixture date is earlier than it.
		assertEquals("1;2;3", rows("SELECT id FROM a WHERE dt < 'NOW'"));
		assertEquals("3", rows("SELECT id FROM a WHERE c > '$2.50'"));
		assertEquals("$2.50", rows("SELECT c FROM a WHERE c = '$2.50'"));
		// Unlisted columns are left unset, 'NOW' stores the current date, and a currency string
		// without the symbol is accepted and shown as $12.00.
		run("INSERT INTO a (id, dt, c) VALUES (4, 'NOW', '12.00')");
		// Relies on the current date being after 2020-01-01, so that only the new row matches.
		assertEquals("4,$12.00", rows("SELECT id, c FROM a WHERE dt > '2020-01-01'"));
		assertEquals("1;3", rows("SELECT id FROM a WHERE dt IN ('2000-01-02', '2002-03-04')"));
		assertEquals("2", rows("SELECT id FROM a WHERE c IN ('$2.50')"));
		assertEquals("1;2", rows("SELECT id FROM a WHERE c BETWEEN '$1.25' AND '$2.50'"));
	}

	@Test
	public void maxRowsInsertSelectAndTheTypeTable() throws Exception {
		people();
		// setMaxRows before execute keeps only the first two rows. With ORDER BY DESC the limit
		// applies after sorting, giving 3 and 2.
		SQLProg prog = new SQLProg(db, "SELECT id FROM a", false, trans);
		prog.setMaxRows(2);
		prog.execute();
		assertEquals("1;2", text(prog.getResultSet()));
		prog = new SQLProg(db, "SELECT id FROM a ORDER BY id DESC", false, trans);
		prog.setMaxRows(2);
		prog.execute();
		assertEquals("3;2", text(prog.getResultSet()));
		// INSERT ... SELECT reports the number of copied rows as its row count, which is zero when
		// the select is empty.
		assertEquals(0, run("INSERT INTO b SELECT id, name FROM a WHERE id > 100").getRowCount());
		assertEquals(2, run("INSERT INTO b SELECT id, name FROM a WHERE id > 1").getRowCount());
		assertEquals("1,x;1,y;3,z;2,bob;3,cy", rows("SELECT * FROM b"));
		// The test$db$Types table maps type codes to names and SQL types. Code 2 is INTEGER with
		// SQL type 4, the value of java.sql.Types.INTEGER.
		assertEquals("INTEGER,4", rows("SELECT TypeName, SQLType FROM test$db$Types WHERE TypeCode = 2"));
	}

	@Test
	public void queryMistakes() throws Exception {
		people();
		// Table a2 shares the column name id with a, which the ambiguity check needs.
		run("CREATE TABLE a2 (id INT, w CHAR(3))");
		run("INSERT INTO a2 VALUES (1, 'q')");
		run("COMMIT");
		fails("SELECT id FROM a WHERE name = 5", "Illegal mixture of string/numeric");
		fails("SELECT id + 'x' FROM a", "Expressions different types: id+x");
		fails("SELECT id FROM a WHERE id LIKE '1%'", "LIKE in non-string expression");
		fails("SELECT id FROM a, a2", "Column name is ambiguous: id");
		fails("SELECT a.id FROM a WHERE zz.id = 1", "Unknown table: zz.id");
		// A sub-query compared with = must give a single value, but b holds three rows here.
		fails("SELECT id FROM a WHERE id = (SELECT aid FROM b)", "Row count=3 col count=2 in comparison sub-query");
		// a repeat keeps only the items that matched
		assertEquals("[{CONSOLE=}]", new matchedTokens(new tokenList("SET EXPORT \"x\" CONSOLE", false), db.SQLsyntax).get("export_option").toString());
	}
}
