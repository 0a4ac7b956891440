package db;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

class Search {	
	Vector tables, pseudonyms;
	Search search1, search2;
	int op, op2, op3;
	boolean not;
	expression expr1, expr2, expr3;
	static String[] ops = {"null", "=", "AND", "OR", "<>", ">", ">=", "<", "<=" };
	Cursor[] rows;
	Cursor[] rows2;
	int[] rowNums;
	int[] incOrder;
	Column col1, col2;
	boolean done, firstRow, active;
	int comparisonType;
	int comparisonSubtype;
	boolean allowNulls;
	Vector valueList;
	String wildcard;
	SQLProg subSelect;
	Object selectMark;
	Database dbase;
	int searchType;
	boolean existResult;
	boolean ignoreCase;
	Transaction trans;

	final static char MATCHALL = '\u0000';
	final static char MATCHSINGLE = '\u0001';

	static final int OP_EQ = 1;
	static final int OP_AND = 2;
	static final int OP_OR = 3;
	static final int OP_NE =4 ;
	static final int OP_GT = 5;
	static final int OP_GE = 6;
	static final int OP_LT = 7;
	static final int OP_LE = 8;
	
	static final int[] complimentaryOp = {
		0,OP_EQ, 0, 0, OP_NE, OP_LT, OP_LE, OP_GT, OP_GE };
	static final int[] negativeOp = {
		0,OP_NE, 0, 0, OP_EQ, OP_LE, OP_LT, OP_GE, OP_GT };
	
	private static final int COMPARISON_TEST = 1;
	private static final int BETWEEN_TEST = 2;
	private static final int LIKE_TEST = 3;
	private static final int NULL_TEST = 4;
	private static final int SET_TEST = 5;
	private static final int EXIST_TEST = 6;
	private static final int SEARCH_CONDITION = 7;

	int getMinTableIndex()
	{
		int ret = Integer.MAX_VALUE;
		if (expr1 != null) ret = expr1.getMinTableIndex();
		if (expr2 != null) {
			int indx = expr2.getMinTableIndex();
			if (indx < ret) ret = indx;
		}
		if (expr3 != null) {
			int indx = expr3.getMinTableIndex();
			if (indx < ret) ret= indx;
		}
		if (search1 != null) {
			int indx = search1.getMinTableIndex();
			if (indx < ret) ret = indx;
		}
		if (search2 != null) {
			int indx = search2.getMinTableIndex();
			if (indx < ret) ret = indx;
		}
		return ret;
	}

	Cursor getTableCursor(String name) throws SQLException
	{
		for (int i = pseudonyms.size()-1; i >= 0; --i) {
			if (((String)pseudonyms.elementAt(i)).equalsIgnoreCase(name))
				return rows[i];
		}
		throw new SQLException(
			"Internal error: cursor not found for table: " + name,
			"XOPEN?");
	}

	void addExprCursor(Vector vect, expression expr)
		throws SQLException
	{
		if (expr == null) return;
		String name = expr.getTableName();
		if (name != null) vect.addElement(getTableCursor(name));
	}

	void addSearchCursor(Vector vect, Search search)
		throws SQLException
	{
		if (search == null) return;
		Vector v2 = search.getCursorsReferenced();
		for (int i = 0; i < v2.size(); ++i)
			vect.addElement(v2.elementAt(i));
	}

	Vector getCursorsReferenced()
		throws SQLException
	{
		Vector ret = new Vector(10,10);
		addExprCursor(ret, expr1);
		addExprCursor(ret, expr2);
		addExprCursor(ret, expr3);
		addSearchCursor(ret, search1);
		addSearchCursor(ret, search2);
		return ret;
	}

	static int pickString(String[] strings, matchedTokens matched)
	{
		for (int i = 1; i < strings.length; ++i) {
			if (matched.containsKey(strings[i]))
				return i;
		}
		return 0;
	}

	//Set up a filter on a cursor, if possible.
	//Should be a lot smarter about picking indices:
	//   (makes pretty successful guesses, but gets horribly wrong
	//    in lots of cases also)
	//Only uses the rows in a cursor if it cheats and seeks inside the cursor
	//for the rows.

	void analyzeSearch()
		throws SQLException
	{
		if (expr1.exprType != expr2.exprType)
			throw new SQLException(
						"Illegal mixture of string/numeric.",
						"XOPEN?");

		//If expr1 or expr2 is an arithmetic expression, then no possibility to
		//get anywhere with a good simple search, so return
		if (expr1.exprClass == expression.X_EXPR) return;
		if (expr2.exprClass == expression.X_EXPR) return;

		//Two constants leave no column to filter.
		if (expr1.exprClass == expression.X_CONST 
		 && expr2.exprClass == expression.X_CONST) return;

		//Can't come up with any clever search for <> anyway, so bail
		if (op == OP_NE) return;

		String left  = expr1.getTableName();
		String right = expr2.getTableName();

		if (left != null 
		 && right != null) {
			if (!left.equalsIgnoreCase(right)) {
				Cursor leftCursor = getTableCursor(left);
				Cursor rightCursor = getTableCursor(right);
				col1 = expr1.getColumn();
				col2 = expr2.getColumn();
				int lenLeft = col1.getRowCount();
				int lenRight = col2.getRowCount();

				if (col1.hasOwnIndex() && col2.hasOwnIndex()) {
					if (lenLeft > lenRight) 
						leftCursor.setFilter(col1, rightCursor, op, col2, this);
					else	
						rightCursor.setFilter(col2, leftCursor, op, col1, this);
				} else {
					if (col1.hasOwnIndex())
						leftCursor.setFilter(col1, rightCursor, op, col2, this);
					if (col2.hasOwnIndex())
						rightCursor.setFilter(col2, leftCursor, op, col1, this);
				}
			}
			return;
		}

		Column column;	
		Object constant;
		Cursor cursor;

		if (right == null) {
			column = expr1.getColumn();
			constant = expr2.evaluate(null);
			cursor = getTableCursor(left);
		} else {
			column = expr2.getColumn();
			constant = expr1.evaluate(null);
			cursor = getTableCursor(right);
			op = complimentaryOp[op];
		}

		cursor.setFilter(column, constant, op, null, this);
	}

	//For situations where quick answer desired, and we guessed that the
	//condition was indexed out;
	void setRows(int[] rows1)
		throws SQLException
	{
		for (int i = 0; i < rows1.length; ++i)
			rows[i].fixRow(rows1[i]);
	}

	Search(Database dbase, matchedTokens matched, Vector tables, Vector pseudonyms, Transaction trans,
			Cursor[] rows, boolean not) 
		throws SQLException
	{
		this.dbase = dbase;
		this.tables = tables;
		this.pseudonyms = pseudonyms;
		this.trans = trans;
		done = false;
		active = false;
		Object mark = matched.getMark();
		this.not = not;
		if (matched.containsKey("NOT")) this.not = !this.not;
		this.rows = rows;
		if (rows == null) {
			this.rows = new Cursor[tables.size()];
			rowNums = new int[this.rows.length];
			for (int i = 0; i < this.rows.length; ++i) 
				this.rows[i] = new Cursor(
					(Table)tables.elementAt(i),
					rowNums, i);
			if (matched.containsKey("WHERE")) {
				matched.mark("search_condition");
				search1 = new Search(dbase, matched, tables, pseudonyms, trans, this.rows, this.not);
			}
			if (matched.containsKey("join_spec")) {
				matched.mark("join_spec");
				search2 = new Search(dbase, matched, tables, pseudonyms, trans, this.rows, this.not);
			}
			if (search2 != null) op = OP_AND;


			for (int i = 0; i < this.rows.length; ++i)
				if (this.rows[i].empty()) {
					done = true;
					break;
				}

			incOrder = new int[this.rows.length];
			int j = this.rows.length-1;
			for (int i = 0; i < this.rows.length; ++i) {
				j = this.rows[i].setPosn(j, incOrder);
				if (j == 0) break;
				--j;
			}

			for (int i = 0; i < this.rows.length; ++i) {
				while(rowNums[i] == 0 && !done)
					incrementCursor(0);
				if (done) break;
			}

			firstRow = true;
		} else if (matched.containsKey("search_item")) {
			matched.mark("search_item");
			search1 = new Search(dbase, matched, tables, pseudonyms, trans, this.rows, false);
			matched.mark(mark);
			if (matched.containsKey("search_item2")) {
				op = pickString(ops, matched);
				matched.mark("search_item2");
				matched.mark("search_condition");
				if (this.not) op = (op == OP_AND) ? OP_OR : OP_AND;
				search2 = new Search(dbase, matched, tables, pseudonyms, trans, this.rows, false);
				//Bounding all possible cursors so that OR won't be done
				//too much.
				if (op == OP_OR) {
					Vector rowsToClip = getCursorsReferenced();
					for (int z = 0; z < rowsToClip.size(); ++z)
						((Cursor)rowsToClip.elementAt(z)).freeForever();
				}
			}
		} else if (matched.containsKey("comparison_test")) {
			searchType = COMPARISON_TEST;
			matched.setSearchDepth(2);
			op = pickString(ops, matched);
			if (this.not) op = negativeOp[op];
			matched.mark("expr");
			expr1 = new expression(matched, tables, pseudonyms);
			matched.mark(mark);
			if (matched.containsKey("select_statement")) {
				selectMark = matched.getMark();
				subSelect = new SQLProg(dbase, matched, trans);
			} else {
				matched.mark("expr2");
				matched.mark("expr");
				expr2 = new expression(matched, tables, pseudonyms);
				expr1 = currencyConstant(expr1, expr2);
				expr2 = currencyConstant(expr2, expr1);
				setComparisonType();
				analyzeSearch();
			}
		} else if (matched.containsKey("between_test")) {
			searchType = BETWEEN_TEST;
			matched.mark("expr");
			expr1 = new expression(matched, tables, pseudonyms);
			matched.mark(mark);
			matched.mark("expr2");
			matched.mark("expr");
			expr2 = new expression(matched, tables, pseudonyms);
			matched.mark(mark);
			matched.mark("expr3");
			matched.mark("expr");
			expr3 = new expression(matched, tables, pseudonyms);
			expr2 = currencyConstant(expr2, expr1);
			expr3 = currencyConstant(expr3, expr1);
			op = OP_GE;
			op2 = OP_LE;
			op3 = OP_AND;
			if (this.not) {
				op = OP_LT;
				op2 = OP_GT;
				op3 = OP_OR;
			}
			setComparisonType();
		} else if (matched.containsKey("like_test")) {
			searchType = LIKE_TEST;
			if (matched.containsKey("IGNORE")) ignoreCase = true;
			expr1 = new expression(matched, tables, pseudonyms);
			comparisonType = expr1.exprType;
			if (comparisonType != expression.STRING) throw
				new SQLException(
					"LIKE in non-string expression",
					"XOPEN?");
					matched.mark(mark);
					matched.setSearchDepth(2);
					wildcard =(String)matched.get("value");
					char escape = '\\';
					String esc = (String)matched.get("escape");
					if (esc != null) escape = esc.charAt(0);
					StringBuffer newWild = 
						new StringBuffer(wildcard.length());
					boolean noTransform = false;
					for (int i = 0; i < wildcard.length(); ++i) {
						char ch = wildcard.charAt(i);
						if (ch == escape && !noTransform) {
							noTransform = true;
							continue;
						}
						if (!noTransform) {
							if (ch == '%') {
								newWild.append(MATCHALL);
								continue;
							}
							if (ch == '_') {
								newWild.append(MATCHSINGLE);
								continue;
							}
						}
						newWild.append(ch);
						noTransform = false;
					}
					wildcard = newWild.toString();
					if (ignoreCase) 
						wildcard = wildcard.toLowerCase();
		} else if (matched.containsKey("null_test")) {
			searchType = NULL_TEST;
			expr1 = new expression(matched, tables, pseudonyms);
			Column column = expr1.getColumn();
			Object constant = column.getNull();
			Cursor cursor = getTableCursor(expr1.getTableName());
			op = OP_EQ;
			expr2 = new expression(constant);
			if (this.not) op = OP_NE;
			setComparisonType();
			cursor.setFilter(column, constant, op, null, this);
			allowNulls = true;
		} else if (matched.containsKey("set_test")) {
			searchType = SET_TEST;
			expr1 = new expression(matched, tables, pseudonyms);
			comparisonType = expr1.exprType;
			comparisonSubtype = expr1.exprSubtype;
			matched.mark(mark);
			matched.setSearchDepth(2);
			if (!matched.containsKey("select_statement")) {
				Vector values = (Vector)matched.get("value");
				valueList = new Vector(values.size());
				for (int i = 0; i < values.size(); ++i)
					addToValueList(
						(String)((Hashtable)values.elementAt(i)).
							get("value"));
			} else {
				selectMark = matched.getMark();
				subSelect = new SQLProg(dbase, matched, trans);
			}
			op = OP_EQ;
		} else if (matched.containsKey("exist_test")) {
			searchType = EXIST_TEST;
			selectMark = matched.getMark();
			subSelect = new SQLProg(dbase, matched, trans);
		} else if (matched.containsKey("search_condition")) {
			throw new SQLException("not supported yet");
		}
		matched.mark(mark);
	}

	//A string constant compared with a currency column is a currency
	//value such as '$12.34'
	static expression currencyConstant(expression constant, expression other)
		throws SQLException
	{
		if (constant.exprClass != expression.X_CONST || constant.exprType != expression.STRING
		 || other.col == null || other.col.type != Column.TYPE_CURRENCY) return constant;
		Object value = other.col.toObject(constant.value);
		if (value == null) return constant;
		return new expression(value);
	}

	void addToValueList(String st)
		throws SQLException
	{
		if (comparisonType == expression.STRING) {
			valueList.addElement(st);
			return;
		}
		switch(comparisonSubtype) {
			case Column.TYPE_INTEGER:
				valueList.addElement(new Integer(st));
				break;
			case Column.TYPE_FLOAT:
				valueList.addElement(new Float(st));
				break;
			case Column.TYPE_DOUBLE:
				valueList.addElement(new Double(st));
				break;
			default:
				try {
					valueList.addElement(new Long(st));
				} catch (NumberFormatException e) {
					//A date or currency such as '1999-12-31' or '$1.25' is read
					//as its column reads it
					Column c = expr1.getColumn();
					Object value = c == null ? null : c.toObject(st);
					if (value == null) throw e;
					valueList.addElement(value);
				}
		}
	}

	void setComparisonType()
	{
		//If string involved in any way, then really more like
		//two strings being compared: "12" vs "25"
		if (expr1.exprType == expression.STRING
		 || expr2.exprType == expression.STRING) {
			comparisonType = expression.STRING;
			comparisonSubtype = 
				Math.max(expr1.exprSubtype, expr2.exprSubtype);
			return;
		}
		comparisonSubtype = 
			Math.max(expr1.exprSubtype, expr2.exprSubtype);
		if (expr3 == null) return;
		if (expr3.exprType == expression.STRING) {
			comparisonType = expression.STRING;
			return;
		}
		comparisonSubtype = 
			Math.max(expr3.exprSubtype, comparisonSubtype);
	}

	void incrementCursor(int elem)
		throws SQLException
	{
		int elem2 = incOrder[elem];
		rows[elem2].next();
		while (rows[elem2].current() == 0 && !done) {
			if (elem < rows.length-1) {
				incrementCursor(elem+1);
				if (rows[elem2].current() == 0)
					rows[elem2].next();
			} else done = true;
		}
	}

	//Recursive LIKE matcher: MATCHALL stands for any run of characters,
	//MATCHSINGLE for exactly one character
	boolean matchString(String string, String pattern, int indxS, int indxP)
	{
		if (string.equals("") || pattern.equals("")) return pattern.replace(String.valueOf(MATCHALL), "").equals(string);
		char chS = string.charAt(indxS++);
		char chP = pattern.charAt(indxP++);
		int lenS = string.length();
		int lenP = pattern.length();
		//Invariant: 
		//pattern so far from 0 - indxP-2 matching string 0 - indxS-2
		while(true) {
			if (chP == MATCHALL) {
				if (indxP == lenP) return true; /* match any string to end */
				if (matchString(string, pattern, indxS-1, indxP))
					return true; /* match all of current string */
				if (indxS == lenS) return false; /* out of string, so done */
				chS = string.charAt(indxS++);
				continue;
			} else if (chP == chS || chP == MATCHSINGLE) {
				//If both at end, then match and done
				if (indxS == lenS && indxP == lenP) return true;
				//If either one run out of string, then done
				if (indxS == lenS || indxP == lenP) break;
				chS = string.charAt(indxS++);
				chP = pattern.charAt(indxP++);
				continue;
			} else return false;
		}
		if ((lenP == indxP+1) && (pattern.charAt(lenP-1) == MATCHALL))
			return true;
		return false;
	}

	boolean evaluate(int[] rows1)
		throws SQLException
	{
		if (active) return true;
		if (subSelect != null) {
			subSelect.matched.mark(selectMark);
			subSelect.compile_select(tables, pseudonyms, rows1);
			Table ret = subSelect.rsTable;
			if (subSelect.minTableIndex >= rows1.length)
				subSelect = null;
			Vector colList = ret.getColList();
			Column col = null;
			if (colList.size() > 1) col = (Column)colList.elementAt(1);
			Object value;
			switch (searchType) {
				//If a single value is returned by the subselect, then
				//replace expr2 with this value.  Should be an error
				//if the sub-select returns more than one value.
				case COMPARISON_TEST:
					if (ret.getRowCount() == 0) {
						expr2 = new expression(col.getNull());
						setComparisonType();
					} else if (ret.getColCount() == 2
					 && ret.getRowCount() == 1) {
						value = col.getByRow(1);
						expr2 = new expression(value);
						setComparisonType();
					} else {
						throw 
							new SQLException(
							"Row count=" + 
							ret.getRowCount()+
							" col count=" +
							ret.getColCount()+
							" in comparison " + 
							"sub-query");
					}
					break;
				case SET_TEST:
					if (ret.getColCount() != 2)
						throw new SQLException(
							"More than one column in "+
							"'IN' sub-query");
					valueList = new Vector(col.getRowCount());
					for (int i = 1; 
					     i <= col.getRowCount();
					     ++i) {
						addToValueList(
						col.getByRow(i).toString());
					}
					break;
				case EXIST_TEST:
					if (ret.getRowCount() > 0)
						existResult = true;
					else
						existResult = false;
					break;
				default:
			}
		}
		if (searchType == EXIST_TEST) return existResult != not;
		if (search2 != null) {
			if (op == OP_AND) {
				if ((search1 == null || search1.evaluate(rows1)) && search2.evaluate(rows1))
					return true;
				return false;
			} else {
				if (search1.evaluate(rows1) || search2.evaluate(rows1))
					return true;
				return false;
			}
		} else if (search1 != null) {
			return search1.evaluate(rows1);
		} else if (expr3 != null) {
			boolean result1 = false;
			boolean result2 = false;
			Object value = expr1.evaluate(rows1);
			Object value1 = expr2.evaluate(rows1);
			Object value2 = expr3.evaluate(rows1);
			if (comparisonType == expression.STRING) {
				result1 = StringColumn.compareVals(value, value1, op, false);
				result2 = StringColumn.compareVals(value, value2, op2, false);
			} else {
				switch (comparisonSubtype) {
					case Column.TYPE_INTEGER:
						result1 = 
							IntegerColumn.compareVals(
								value, value1, op, false);
						result2 = 
							IntegerColumn.compareVals(
								value, value2, op2, false);
						break;
					case Column.TYPE_FLOAT:
						result1 = 
							FloatColumn.compareVals(
								value, value1, op, false);
						result2 = 
							FloatColumn.compareVals(
								value, value2, op2, false);
						break;
					case Column.TYPE_DOUBLE:
						result1 = 
							DoubleColumn.compareVals(
								value, value1, op, false);
						result2 = 
							DoubleColumn.compareVals(
								value, value2, op2, false);
						break;
					default:
						result1 = 
							LongColumn.compareVals(
								value, value1, op, false);
						result2 = 
							LongColumn.compareVals(
								value, value2, op2, false);
				}
			}
			if (op3 == OP_AND) 
				if (result1 && result2) return true;
				else return false;
			else
				if (result1 || result2) return true;
				else return false;
		} else if (wildcard != null) {
			String value = (String)expr1.evaluate(rows1);
			if (value.equals(Database.nullString)) return false; // a NULL matches no pattern
			if (ignoreCase) value = value.toLowerCase();
			return matchString(value, wildcard, 0,0) != not;
		} else if (expr2 != null) {
			Object value1 = expr1.evaluate(rows1);
			Object value2 = expr2.evaluate(rows1);
			if (comparisonType == expression.STRING) {
				if (comparisonSubtype == Column.TYPE_BLOB)
					return BlobColumn.compareVals(
								value1, 
								value2, 
								op, allowNulls);
				else
					return StringColumn.compareVals(
								value1, 
								value2, 
								op, allowNulls);
			} else {
				switch (comparisonSubtype) {
					case Column.TYPE_INTEGER:
						return IntegerColumn.compareVals(
								value1, 
								value2, 
								op, allowNulls);
					case Column.TYPE_FLOAT:
						return FloatColumn.compareVals(
								value1, 
								value2, 
								op, allowNulls);
					case Column.TYPE_DOUBLE:
						return DoubleColumn.compareVals(
								value1, 
								value2, 
								op, allowNulls);
					case Column.TYPE_BLOB:
						return BlobColumn.compareVals(
								value1, 
								value2, 
								op, allowNulls);
					default:
						return LongColumn.compareVals(
								value1, 
								value2, 
								op, allowNulls);
				}
			}
		} else if (valueList != null) {
			boolean result = false;
			Object val = expr1.evaluate(rows1);
			for (int i = 0; i < valueList.size(); ++i) {
				Object val2 = valueList.elementAt(i);
				if (comparisonType == expression.STRING) {
					if (comparisonSubtype == Column.TYPE_BLOB)
						result = 
							BlobColumn.compareVals(
								val,
								val2, op, false);
					else
						result = 
							StringColumn.compareVals(
								val,
								val2, op, false);
				} else {
					switch (comparisonSubtype) {
						case Column.TYPE_INTEGER:
							result = 
								IntegerColumn.compareVals(
									val,
									val2, op, false);
							break;
						case Column.TYPE_FLOAT:
							result = 
								FloatColumn.compareVals(
									val,
									val2, op, false);
							break;
						case Column.TYPE_DOUBLE:
							result = 
								DoubleColumn.compareVals(
									val,
									val2, op, false);
							break;
						default:
							result = 
								LongColumn.compareVals(
									val,
									val2, op, false);
					}
				}
				if (result) {
					if (not) return false;
					else return true;
				}
			}
			if (not) return true;
			else return false;
		}
		return true;
	}
	
	int[] getRows()
		throws SQLException
	{
		if (done) return null;
		boolean quitNow = false;
		while (!quitNow) {
			if (!firstRow)
				incrementCursor(0);
			if (!done) 
				quitNow = evaluate(rowNums);
			firstRow = false;
			if (done) break;
		}
		if (done) return null;
		return rowNums;
	}
	

	void reset()
	{
		done = false;
	}

	void setActive(boolean value)
	{
		active = value;
	}
}
