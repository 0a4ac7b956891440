package db;

import java.sql.SQLException;
import java.util.Vector;

class expression {

    //----------------------------------------------------------------------------------
    // getMinTableIndex - get the table index for this expression. we must search all
    // sub expressions for the table with the minimum index.

    int getMinTableIndex() {
        int indx;
        // MAX_VALUE means that no table was found in this subtree. A column leaf supplies its own
        // index.
        int minIndex = Integer.MAX_VALUE;

        if (col != null) minIndex = tblIndex;
        if (subExpr1 != null) {
            indx = subExpr1.getMinTableIndex();
            if (indx < minIndex) minIndex = indx;
        }
        if (subExpr2 != null) {
            indx = subExpr2.getMinTableIndex();
            if (indx < minIndex) minIndex = indx;
        }

        return minIndex;
    }

    //----------------------------------------------------------------------------------
    // the following class members maintain information about
    //   this expression.

    Column col;           // a column for X_COL expr's
    int tblIndex;         // the table index of the column.
    Object value;         // a constant value for X_CONST expr's
    String name;          // the optional name for the expression
    String pseudoTblName; // the expressions base table name
    expression subExpr1;  // the first sub expression
    expression subExpr2;  // the second sub expression

    int exprType;        // the type of this expression
    int exprClass;       // the general expression class
    int exprSubtype;     // the specific expression sub-type
    int operation;       // the operation for this expression
    int colLen;          // the field length if a column
    int funcClass;       // the function type
    Object funcValue;    // current accumulation
    int funcCount;       // the current row count
    Vector valueList;    // optional list of unique values for DISTINCT


    // used if exprSubtype is currency
    char currencyChar;   // the currency char
    int  currencyDecimals; // the number of decimal places

    String dateFormat; // the date format if a date


    static final String[] ops = { "null", "+", "-", "*", "/" };
    static final String[] funcs = { "null", "COUNT", "MAX", "MIN", "SUM", "AVG" };

    static final int NUMERIC = 0;
    static final int STRING = 1;

    static final int OP_PLUS = 1;
    static final int OP_MINUS = 2;
    static final int OP_MUL = 3;
    static final int OP_DIV = 4;

    static final int X_EXPR = 1;    // an expression which results from + - * /
    static final int X_COL = 2;     // an expression which corresponds to a column
    static final int X_CONST = 3;   // an expression which corresponds to a constant
    static final int X_SUBEXPR = 4; // an expression within braces
    static final int X_FUNC = 5;    // row independent function (COUNT, MAX, MIN, SUM, AVG)

    // function classes for X_FUNC expressions
    static final int F_COUNT = 1;
    static final int F_MAX = 2;
    static final int F_MIN = 3;
    static final int F_SUM = 4;
    static final int F_AVG = 5;


    //-------------------------------------------------------------
    // this constructor is used to build an expression for a column
    // in a table.

    expression(Column col_obj, int table_index) {
	col = col_obj;
        tblIndex = table_index;

	pseudoTblName = col.getTable().getTableName();
	value = col.getName();

	if (!col.numeric()) {
	    exprType = STRING;
	    colLen = col.getLength();
	}
	else {
	    // An index column is widened to int so that it uses the int arithmetic and column paths.
	    exprSubtype = col.type;
            if (exprSubtype == Column.TYPE_CURRENCY) {
                CurrencyColumn col = (CurrencyColumn)this.col;
                currencyChar = col.unitChar;
                currencyDecimals = col.decimalPosn;
            }
            if (exprSubtype == Column.TYPE_DATE)
                dateFormat = ((DateColumn)this.col).formatStr;
            if (exprSubtype == Column.TYPE_INDEX) // index values are ints
                exprSubtype = Column.TYPE_INTEGER;
        }

	exprClass = X_COL;
    }

    expression(Object val) throws SQLException {
	value = val;
	exprClass = X_CONST;
	if (value instanceof String) exprType = STRING;
	else {
	    exprType = NUMERIC;
            if (value instanceof Integer)
                exprSubtype = Column.TYPE_INTEGER;
            else if (value instanceof Long)
                exprSubtype = Column.TYPE_LONG;
            else if (value instanceof Float)
                exprSubtype = Column.TYPE_FLOAT;
            else if (value instanceof Double)
                exprSubtype = Column.TYPE_DOUBLE;
            else if (value instanceof byte[])
                exprSubtype = Column.TYPE_BLOB;
            else throw(new SQLException("Unknown type for constant value: " + val));
	}
    }

    //---------------------------------------------------------------------------------
    // build an expression from the matched parse tokens. columns are looked up in the
    // tables of the query, a name that is no column becomes a constant.

    expression(matchedTokens mt, Vector table_list, Vector table_aliases)
	throws SQLException {

	Object mark;

	mt.setSearchDepth(2);
	mark = mt.get("expr_item2");
	if (mark != null) {
	    expression expr1, expr2;

	    mt.setSearchDepth(2);
            operation = Search.pickString(ops, mt);

	    mark = mt.mark("expr_item");
	    expr1 = new expression(mt, table_list, table_aliases);
	    subExpr1 = expr1;
            mt.mark(mark);
	    mt.mark("expr_item2");
	    mark = mt.mark("expr_item");

	    expr2 = new expression(mt, table_list, table_aliases);
	    subExpr2 = expr2;

	    // Strings and numbers cannot be mixed.
	    if (expr1.exprType != expr2.exprType) {
		throw(new SQLException("Expressions different types: " + expr1 + ops[operation] + expr2));
	    }
	    exprType = expr1.exprType;

            // The operand with the higher subtype number decides the result subtype and its
            // currency or date settings. For example, int (2) plus long (4) gives long.
            expression expr = expr1;
            if (expr2.exprSubtype > expr1.exprSubtype)
                expr = expr2;
            exprSubtype = expr.exprSubtype;
            colLen = expr1.colLen + expr2.colLen - 4; // room for both strings
            currencyChar = expr.currencyChar;
            currencyDecimals = expr.currencyDecimals;
            dateFormat = expr.dateFormat;

            if ((exprType == STRING) && (operation != OP_PLUS))
                throw(new SQLException("Operation: " + ops[operation] +
                                          ", undefined for strings"));

	    exprClass = X_EXPR;

            if ((expr1.exprClass == X_CONST) && (expr2.exprClass == X_CONST)) {
                // Both operands are constants, so the result is computed once now with a null row
                // array and the node becomes a constant leaf holding it.
                value = evaluate(null);
                exprClass = X_CONST;
                subExpr2 = null;
                subExpr1 = null;
            }
	    else value = subExpr1.toString() + ops[operation] + subExpr2.toString();
	}

	else {
	    mt.mark("expr_item");
            mt.setSearchDepth(2);
	    mark = mt.mark("function");
            if (mark != null) { // is a built-in function
                int fn_class;

                mt.setSearchDepth(3);
                exprClass = X_FUNC;
                fn_class = Search.pickString(funcs, mt);
                funcClass = fn_class;
                String distinct = "";
                if (mt.containsKey("DISTINCT")) {
                    valueList = new Vector(100, 100);
                    distinct = "DISTINCT ";
                }
                // The function argument is parsed as a new tree, so the search depth is reset
                // before marking it.
                mt.setSearchDepth(0); // start search new tree
                mt.mark("expr_item");
    	        expression expr1 = new expression(mt, table_list, table_aliases);
                subExpr1 = expr1;
                // pick up the properties from the sub expression
                exprType = expr1.exprType;
                exprSubtype = expr1.exprSubtype;
                colLen = expr1.colLen;
                currencyChar = expr1.currencyChar;
                currencyDecimals = expr1.currencyDecimals;
                dateFormat = expr1.dateFormat;
                // COUNT is always int, whatever its argument type is.
                if (funcClass == F_COUNT) {
                    exprType = NUMERIC;
                    exprSubtype = Column.TYPE_INTEGER;
                }
                if ((exprType == STRING) &&
                    ((funcClass == F_SUM) || (funcClass == F_AVG)))
                    throw(new SQLException("Function: " + funcs[funcClass] +
                                           ", undefined for strings"));

                value = funcs[fn_class] + "(" + distinct + expr1.toString() +
                    ")";
                return;
            }

	    mark = mt.mark("col_ref");
	    if (mark != null) {
		String col_name = (String) mt.get("colName");
		String tableName = (String) mt.get("tableName");
		exprClass = X_COL;
		boolean col_found = false;

		for (int tn = 0; tn < table_list.size(); ++tn) {
		    Table table = (Table) table_list.elementAt(tn);
		    String tbl_name = table.getTableName();
		    String alias_name = (String) table_aliases.elementAt(tn);
		    Column col_obj = table.getColByName(col_name);

		    if (col_obj != null) {
			if ((tableName == null) ||
			    tableName.equalsIgnoreCase(tbl_name) ||
			    tableName.equalsIgnoreCase(alias_name)) {
			    // If the same column name is found in a second table that the qualifier allows,
			    // the reference is ambiguous. A repeat of the same Column object is accepted.
			    if (col_found && (col_obj != col)) {
				throw(new SQLException("Column name is ambiguous: " + col_name));
			    }
			    pseudoTblName = alias_name;
			    col = col_obj;
			    col_found = true;
			    tblIndex = tn;
			}
		    }
		}

		// if a column name has not been found then assume it is a constant value.

		if (col_found == false) {

		    // A qualified name that matches no column is an error. An unqualified unknown name is
		    // treated as a literal: first tried as a date, otherwise kept as a string.
		    if (tableName != null)
			throw(new SQLException("Unknown table: " + tableName + "." + col_name));
		    exprClass = X_CONST;
		    Long ldt = DateColumn.toDate(col_name);
		    if (ldt != null) {
			exprSubtype = Column.TYPE_DATE;
			value = ldt;  // String conversion not needed here.
		    }
		    else {
			value = col_name;
			exprType = STRING;
			// String width is stored as chars * 2 + 4. For example, 5 chars give 14.
			// addToResultsSet reverses this as (14 - 4) / 2 = 5.
			colLen = col_name.length() * 2 + 4;
		    }
		}

		else {
		    value = col.getName();
		    if ((col instanceof StringColumn) ||
                        (col instanceof BlobColumn)) {
			exprType = STRING;
			exprSubtype = col.type;
			colLen = col.getLength();
		    }
		    else {
			exprSubtype = col.type;
                        if (exprSubtype == Column.TYPE_CURRENCY) {
                            CurrencyColumn col = (CurrencyColumn)this.col;
                            currencyChar = col.unitChar;
                            currencyDecimals = col.decimalPosn;
                        }
                        if (exprSubtype == Column.TYPE_DATE)
                            dateFormat = ((DateColumn)this.col).formatStr;
                        if (exprSubtype == Column.TYPE_INDEX) // index values are ints
                            exprSubtype = Column.TYPE_INTEGER;
		    }
		}
	    }
	    else {

		mark = mt.mark("expr");
		if (mark != null) {
		    exprClass = X_SUBEXPR;
		    mark = mt.mark("expr_item");
		    expression expr1 = new expression(mt, table_list, table_aliases);
		    subExpr1 = expr1;
		    // pick up the properties from the sub expression
		    exprType = expr1.exprType;
		    exprSubtype = expr1.exprSubtype;
		    colLen = expr1.colLen;
                    currencyChar = expr1.currencyChar;
                    currencyDecimals = expr1.currencyDecimals;
                    dateFormat = expr1.dateFormat;
		    if (expr1.exprClass == X_CONST) {
			// A braced constant becomes a constant leaf holding its value.
			value = evaluate(null);
			exprClass = X_CONST;
			subExpr1 = null;
		    }
		    else value = subExpr1.toString();
		}
		else {
		    
                    mark = mt.mark("COUNT");
                    if (mark != null) {
                        exprClass = X_FUNC;
                        exprSubtype = Column.TYPE_INTEGER;
                        funcClass = F_COUNT;
                        value = "COUNT(*)";
                        return;
                    }
                    
                    String lit = (String)mt.get("int_lit");
                    if (lit != null) {
                        exprClass = X_CONST;
                        
                        if ((lit.indexOf('.') > -1) || 
                            (lit.indexOf('e') > -1) || 
                            (lit.indexOf('E') > -1)) {
                            Double dval = new Double(lit);
                            double absval = Math.abs(dval.doubleValue());
                            // Literals with a decimal point or exponent become Float when their
                            // magnitude is below Float.MAX_VALUE, and Double otherwise. Precision
                            // is not considered, so a value like 0.1 loses digits as a Float.
                            if (absval < Float.MAX_VALUE) {
                                value = new Float(dval.floatValue());
                                exprSubtype = Column.TYPE_FLOAT;
                            }
                            else {
                                value = dval;
                                exprSubtype = Column.TYPE_DOUBLE;
                            }
                        }
                        else {
                            Long lval = new Long(lit);
                            long absval = Math.abs(lval.longValue());
                            // Literals whose magnitude is below Integer.MAX_VALUE become Integer,
                            // and anything else becomes Long. Integer.MAX_VALUE itself is
                            // therefore stored as a Long.
                            if (absval < Integer.MAX_VALUE) {
                                value = new Integer(lval.intValue());
                                exprSubtype = Column.TYPE_INTEGER;
                            }
                            else {
                                value = lval;
                                exprSubtype = Column.TYPE_LONG;
                            }
                        }
                    }
                    else {
                        lit = (String)mt.get("str_lit");
                        if (lit != null) {
                            exprClass = X_CONST;
                            Long ldt = DateColumn.toDate(lit);
                            if (ldt != null) {
                                exprSubtype = Column.TYPE_DATE;
                                value = ldt;  // String conversion not needed here.
                            }
                            else {
                                value = lit;
                                exprType = STRING;
                                colLen = lit.length() * 2 + 4;
                            }
                        }
                        else throw(new SQLException("Internal error: could not parse expression" + mt));
                    }
		}
            }
	}
    }

    //------------------------------------------------------------------------------------
    // evaluate a simple expression. the argument is the row array containing
    // the values to be evaluated. this array is dimensioned as 1 per
    // table in the current query. the elements contain the row index in
    // corresponding tables that must be evaluated.

    Object evaluate(int rows[]) throws SQLException {
        // A null row array marks the end of aggregation: the accumulated result is frozen into a
        // constant, and later calls return it without scanning rows.
        if ((rows == null) && (exprClass == X_FUNC)) {
            exprClass = X_CONST;
            subExpr1 = null;
            if (funcClass == F_COUNT)
                funcValue = new Integer(funcCount);
            // an int or long average holds the sum until here
            if ((funcClass == F_AVG) && (funcValue instanceof Integer))
                funcValue = new Integer(((Integer)funcValue).intValue() / funcCount);
            else if ((funcClass == F_AVG) && (funcValue instanceof Long))
                funcValue = new Long(((Long)funcValue).longValue() / funcCount);
            value = funcValue;
            return value;
        }

        Object val1 = null;
        Object val2 = null;
        boolean nullVal = false;

        if (subExpr1 != null) {
            val1 = subExpr1.evaluate(rows);
            if (val1 == null)
                nullVal = true;
        }

        if (subExpr2 != null) {
            val2 = subExpr2.evaluate(rows);
            if (val2 == null)
                nullVal = true;
        }

        if (nullVal) return null;

	switch (exprClass) {
	case X_EXPR : {
	    if (exprType == STRING)
		value = ((String)val1) + ((String)val2);
	    else {
                switch (exprSubtype) {

                // Subtypes with no case of their own, including int and byte, use 32-bit
                // arithmetic, which wraps on overflow. Dividing by an integer zero throws
                // ArithmeticException.
                default: {
                    int ival1 = ((Number)val1).intValue();
                    int ival2 = ((Number)val2).intValue();
                    switch (operation) {
                    case OP_PLUS : value = new Integer(ival1 + ival2); break;
                    case OP_MINUS : value = new Integer(ival1 - ival2); break;
                    case OP_MUL : value = new Integer(ival1 * ival2); break;
                    case OP_DIV : value = new Integer(ival1 / ival2); break;
                    }
                } break;

                case Column.TYPE_LONG:
                case Column.TYPE_DATE:
                case Column.TYPE_CURRENCY: {
                    long lval1 = ((Number)val1).longValue();
                    long lval2 = ((Number)val2).longValue();
                    switch (operation) {
                    case OP_PLUS : value = new Long(lval1 + lval2); break;
                    case OP_MINUS : value = new Long(lval1 - lval2); break;
                    case OP_MUL : value = new Long(lval1 * lval2); break;
                    case OP_DIV : value = new Long(lval1 / lval2); break;
                    }
                } break;

                case Column.TYPE_FLOAT: {
                    float fval1 = ((Number)val1).floatValue();
                    float fval2 = ((Number)val2).floatValue();
                    switch (operation) {
                    case OP_PLUS : value = new Float(fval1 + fval2); break;
                    case OP_MINUS : value = new Float(fval1 - fval2); break;
                    case OP_MUL : value = new Float(fval1 * fval2); break;
                    case OP_DIV : value = new Float(fval1 / fval2); break;
                    }
                } break;

                case Column.TYPE_DOUBLE: {
                    double dval1 = ((Number)val1).doubleValue();
                    double dval2 = ((Number)val2).doubleValue();
                    switch (operation) {
                    case OP_PLUS : value = new Double(dval1 + dval2); break;
                    case OP_MINUS : value = new Double(dval1 - dval2); break;
                    case OP_MUL : value = new Double(dval1 * dval2); break;
                    case OP_DIV : value = new Double(dval1 / dval2); break;
                    }
                } break;
                }
            }
            // A node whose operands are both constants turns into a constant after its first
            // evaluation, so later rows skip recomputing it.
            if ((subExpr1.exprClass == X_CONST) &&
                (subExpr2.exprClass == X_CONST)) {
                exprClass = X_CONST;
                subExpr2 = null;
                subExpr1 = null;
            }
            return value;
	}

	case X_COL : {
 	    if (rows == null)
 		return null;
	    
	    return col.getByRow(rows[tblIndex]);
	}

	case X_CONST : return value;

	case X_SUBEXPR : return val1; // ie. the value from subexpr1

        case X_FUNC : {
            // a column's NULL is no value, so no aggregate counts it
            if ((subExpr1 != null) && (subExpr1.col != null) && subExpr1.col.isNull(val1))
                return null;
            // DISTINCT compares values as strings ignoring case, so 'A' and 'a' count once. Each
            // value does a linear scan, so cost grows with the number of distinct values.
            if (valueList != null) {
                String svalue = val1.toString();
                for (int i = 0; i < valueList.size(); ++i) {
                    if (svalue.equalsIgnoreCase((String)valueList.elementAt(i)))
                        return null; // already exists
                }
                valueList.addElement(svalue); // add new value
            }

            // This is incremented before a float average is updated, so on the second row the
            // divisor is 2.
            ++funcCount; // first call is funcCount=1

            // avoid totals for COUNT
            if (funcClass == F_COUNT) return null;

            if (funcValue == null) {
                funcValue = val1; // first call
            }
            else { // always return null to avoid a returned result from this expression
                if (exprType == STRING) { // only MAX and MIN apply to strings
                    String strval = (String)val1;
                    String fstrval = (String)funcValue;
                    if (funcClass == F_MAX) {
                        if (strval.compareTo(fstrval) > 0)
                            funcValue = val1;
                    }
                    else {
                        if (strval.compareTo(fstrval) < 0)
                            funcValue = val1;
                    }
                    return null;
                }

                switch (exprSubtype) {

                default: {
                    int ival1 = ((Number)val1).intValue();
                    int ival2 = ((Number)funcValue).intValue();
                    switch (funcClass) {
                    case F_MAX : if (ival1 > ival2) funcValue = val1; break;
                    case F_MIN : if (ival1 < ival2) funcValue = val1; break;
                    case F_SUM :
                    case F_AVG : funcValue = new Integer(ival2 + ival1); break; // AVG divides at the end
                    }
                } break;

                case Column.TYPE_LONG:
                case Column.TYPE_DATE:
                case Column.TYPE_CURRENCY: {
                    long lval1 = ((Number)val1).longValue();
                    long lval2 = ((Number)funcValue).longValue();
                    switch (funcClass) {
                    case F_MAX : if (lval1 > lval2) funcValue = val1; break;
                    case F_MIN : if (lval1 < lval2) funcValue = val1; break;
                    case F_SUM :
                    case F_AVG : funcValue = new Long(lval2 + lval1); break; // AVG divides at the end
                    }
                } break;

                case Column.TYPE_FLOAT: {
                    float fval1 = ((Number)val1).floatValue();
                    float fval2 = ((Number)funcValue).floatValue();
                    switch (funcClass) {
                    case F_MAX : if (fval1 > fval2) funcValue = val1; break;
                    case F_MIN : if (fval1 < fval2) funcValue = val1; break;
                    case F_SUM : funcValue = new Float(fval2 + fval1); break;
                    case F_AVG : {
                        float fval = fval2 + ((fval1 - fval2) / funcCount);
                        funcValue = new Float(fval);
                    } break;
                    }
                } break;

                case Column.TYPE_DOUBLE: {
                    double dval1 = ((Number)val1).doubleValue();
                    double dval2 = ((Number)funcValue).doubleValue();
                    switch (funcClass) {
                    case F_MAX : if (dval1 > dval2) funcValue = val1; break;
                    case F_MIN : if (dval1 < dval2) funcValue = val1; break;
                    case F_SUM : funcValue = new Double(dval2 + dval1); break;
                    case F_AVG : {
                        double dval = dval2 + ((dval1 - dval2) / funcCount);
                        funcValue = new Double(dval);
                    } break;
                    }
                } break;

                }
            }
            return null;
        }
	}
	return null;
    }

    //----------------------------------------------------------------------
    void setName(String nm) {
	name = nm;
    }

    //------------------------------------------------------------------------------------
    // create an empty column in table 'tbl' to hold the expression as part of a result
    // set.

    void addToResultsSet(Table tbl) throws SQLException {
	Column col = null;

	String exprName = toString();
        Database dbase = tbl.dbase;
        
        // Every results-set column gets the cache settings from the database properties. The
        // defaults are CACHE_ROWS and 100.
        int cacheCondition = dbase.translateCacheCondition(dbase.getStringProperty("resultsSetCache",
                                                           "CACHE_ROWS"));
        int cacheAmount = Integer.parseInt(dbase.getStringProperty("resultsSetCacheAmount", "100"));
        
	if (exprType == STRING) {
            // A string made from a blob column keeps blob storage, as its length has no bound. Any
            // other string becomes a StringColumn, sized back from colLen.
            if ((this.col instanceof BlobColumn) || (exprSubtype == Column.TYPE_BLOB))
                col = new BlobColumn(tbl, exprName);
            if (col == null)
                col = new StringColumn(tbl, exprName, (colLen - 4) / 2);
        }
	else {
	    switch (exprSubtype) {

	    case Column.TYPE_BYTE : col = new ByteColumn(tbl, exprName); break;
            case Column.TYPE_CURRENCY : col = new CurrencyColumn(tbl, exprName, 
                                              currencyChar,
                                              currencyDecimals); 
                     break;
	    case Column.TYPE_INTEGER : col = new IntegerColumn(tbl, exprName); break;
	    case Column.TYPE_LONG : col = new LongColumn(tbl, exprName); break;
	    case Column.TYPE_DATE : col = new DateColumn(tbl, exprName, dateFormat);
                     break;
	    case Column.TYPE_FLOAT : col = new FloatColumn(tbl, exprName); break;
	    case Column.TYPE_DOUBLE : col = new DoubleColumn(tbl, exprName); break;
	    case Column.TYPE_BLOB : col = new BlobColumn(tbl, exprName); break;

	    default:
                throw(new SQLException("Internal error: can't create column of type: " +
                                          exprSubtype));
	    }
	}

        col.setCacheCondition(cacheCondition, cacheAmount);
	col.setBooleanProperty(Column.ALLOW_ACCIDENTAL_NULLS, true); // mark as a results set column
    }

    //------------------------------------------------------------------------
    public String toString() {
	if (name != null) return name;
	return value.toString();
    }

    //------------------------------------------------------------------------
    // getTableName - get the sole table name that this expression refers to.

    String getTableName() throws SQLException {
	String tn1, tn2;
	tn1 = tn2 = null;

	// A column leaf answers with its alias. Otherwise both branches must name the same table,
	// compared ignoring case, or this throws.
	if (pseudoTblName != null) return pseudoTblName;

	if (subExpr1 != null) tn1 = subExpr1.getTableName();
	if (subExpr2 != null) tn2 = subExpr2.getTableName();

	if (tn2 == null) return tn1;
	if (tn1 == null) return tn2;
	if (tn1.equalsIgnoreCase(tn2)) return tn1;

	throw(new SQLException("Expression uses 2 tables: " + tn1 + " and " + tn2));
    }

    //------------------------------------------------------------------------
    // getColumn - get the sole column that this expression refers to.

    Column getColumn() throws SQLException {
	Column c1, c2;
	c1 = c2 = null;

	if (col != null) return col;

	if (subExpr1 != null) c1 = subExpr1.getColumn();
	if (subExpr2 != null) c2 = subExpr2.getColumn();

	if (c2 == null) return c1;
	if (c1 == null) return c2;
	// Column identity is checked by reference, so two columns with the same name from different
	// tables conflict.
	if (c1 == c2) return c1;

	throw (new SQLException("Expression uses 2 columns: " + c1.getName() + " and " + c2.getName()));
    }

    //------------------------------------------------------------------------
    // is this expression a constant

    boolean isConstant() {
	if (exprClass == X_CONST)
	    return true;
	return false;
    }
}
