package db;

import java.io.DataInputStream;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.Vector;

// utility class to store a list of SQL tokens.
// offers basic iteration functions.
// can count parameters if requested.
class tokenList {
	/**
	 * tList and tTypes are parallel: tTypes holds the class of the token at the same index.
	 */
	Vector tList;
	Vector tTypes;
	String original;

	boolean inLiteral = false;
	boolean escapeActive = false;
	char literalTerminator;

	boolean paramsAllowed = false;
	int parameterCount;

	BitSet tokenIsParam;

	int offset;
	static String qMark = "?";
	String delimiters;
	DataInputStream dataIn;// needed to handle multiline literals
	char curChar;

	boolean strict;

	static long time;

	final static int
		SQL_NO_CLASS         = 0,
		SQL_NUMBER           = 1,
		SQL_STRING           = 2,
		SQL_SEPARATOR        = 3,
		SQL_WHITESPACE       = 4,
		SQL_STRING_LITERAL   = 5,
		SQL_OPERATOR         = 6,
    SQL_PUNCTUATION      = 7
		;

	tokenList(String in, String delimiters, DataInputStream dataIn) throws SQLException {// tokenize with arbitrary separators
		this.delimiters = delimiters;
		this.dataIn = dataIn;
		parseTokens(in);
		}

	tokenList(String in, boolean paramsAllowed) throws SQLException {// tokenize in the normal way with paramCount option
		this.paramsAllowed = paramsAllowed;
		parseTokens(in);
		}

	void reset(String in, String delimiters, DataInputStream dataIn, boolean strict) throws SQLException {
		tList.removeAllElements();
		tTypes.removeAllElements();
		inLiteral = false;
		escapeActive = false;
		paramsAllowed = false;
		this.strict = strict;
		parameterCount = 0;
		offset = 0;
		this.delimiters = delimiters;
		this.dataIn = dataIn;
		parseTokens(in);
		}

	void parseTokens(String in) throws SQLException {
		original = in;
		int tCount;
		int loop;
		int curClass;
		int prevClass = SQL_NO_CLASS;
		StringBuffer accumulator = null;
		inLiteral = false;
		escapeActive = false;
		tList = new Vector(30,10);
		tTypes = new Vector(30,10);

		offset = 0;

		tCount = in.length();
		char[] chars = in.toCharArray();
		boolean literalConcatenation = false;
		for (loop = 0 ; loop < tCount ; loop++) {
			curChar = chars[loop];
			curClass = classifyChar();

			if (escapeActive) {
				continue;
				}

			if (inLiteral) {
				literalConcatenation = true;
				}

			if (prevClass != curClass) {
				if ((prevClass == SQL_STRING) && (curClass == SQL_NUMBER)) {
					// Letters followed by digits stay one identifier, so col1 is a single token.
					curClass = SQL_STRING;// am handling "order by col1,2" syntax
					}

				if ((prevClass == SQL_NUMBER) && (curClass == SQL_STRING)) {
					// After a digit, a-f continue the number, so 1f stays one token, but 1g
					// splits.
					if (((curChar>='A')&&(curChar<='F'))||((curChar>='a')&&(curChar<='f'))) {// hex number
						curClass = SQL_NUMBER;
						}
					}

				if (prevClass == SQL_NUMBER) {
					if (curChar == '.') {// floating point
						curClass = SQL_NUMBER;
						}
					else if ((curChar == 'e') || (curChar == 'E')) {// scientific
						curClass = SQL_NUMBER;
						}
					else if ((curChar == '+') || (curChar == '-')) {
						// A + or - after e/E continues the exponent, so 1e-5 is one number.
						char prevChar = in.charAt(loop-1);
						if ((prevChar == 'e') || (prevChar == 'E')) {// exponential numeric constant
							curClass = SQL_NUMBER;
							}
						}
					}
				}

			if (curClass != prevClass || prevClass == SQL_SEPARATOR) {
				// Whitespace between two quoted parts of a literal becomes an empty string-literal
				// token, so adjacent literals stay separate tokens.
				if (!inLiteral && literalConcatenation && prevClass == SQL_WHITESPACE) {// combine "embedded" whitespace inside multiline literal
					prevClass = SQL_STRING_LITERAL;
					accumulator = new StringBuffer();
					}
				if (accumulator != null && prevClass != SQL_WHITESPACE) {
					addToken(accumulator, prevClass);
					literalConcatenation = false;
					if (inLiteral) {
						literalConcatenation = true;
						}
					}
				accumulator = new StringBuffer(32);
				prevClass = curClass;
				}
			accumulator.append(curChar);
			// An unterminated literal at the end of the line continues on the next line of dataIn;
			// the loop restarts at index 0, empty lines are passed over, and the end of dataIn ends it.
			while (loop == tCount - 1 && inLiteral && dataIn != null) {
				try {
					in = dataIn.readLine();
					tCount = in.length();
					loop = -1;
					chars = in.toCharArray();
					}
				catch (Exception e) {
					break;
					}
				}
			}
		if (!inLiteral && literalConcatenation && prevClass == SQL_WHITESPACE) {// combine "embedded" whitespace inside multiline
			prevClass = SQL_STRING_LITERAL;
			accumulator = new StringBuffer();
			}
		if (accumulator != null && prevClass != SQL_WHITESPACE) {
			addToken(accumulator, prevClass);
			}
		if (paramsAllowed) {
			tokenIsParam = new BitSet(tList.size());
			for (loop = 0 ; loop < tList.size() ; loop++) {
				if (((String) tList.elementAt(loop)).equals(qMark)) {
					tokenIsParam.set(loop);
					}
				}
			}
		}

	/**
	 * Adds the accumulated token, joining a sign or a point before a number to it.
	 */
	void addToken(StringBuffer accumulator, int prevClass) {
		// A leading minus joins the number when it starts the list or follows
		// something other than a number or name, so "= -1" gives "-1" but "a - 1"
		// keeps three tokens. A preceding "." also joins, so ".5" is one token.
		if (prevClass == SQL_NUMBER && tList.size() > 0) {
			int size = tList.size();
			String lastToken = (String)tList.lastElement();
			if (lastToken.equals("-")) {
				boolean isSign = false;
				if (size == 1) {// at start of expression
					isSign = true;
					}
				else if (((Integer)tTypes.elementAt(size - 2)).intValue() != SQL_NUMBER
						 && ((Integer)tTypes.elementAt(size - 2)).intValue() != SQL_STRING
						 && !tList.elementAt(size - 2).equals(")")) {// otherwise foo - 1 and (foo) - 1 are parsed okay :^/
					isSign = true;
				  }
				if (isSign) {
					tList.removeElementAt(size - 1);
					tTypes.removeElementAt(size - 1);
					accumulator.insert(0, '-');
					}
				}
			else if (lastToken.equals(".")) {
				tList.removeElementAt(size - 1);
				tTypes.removeElementAt(size - 1);
				accumulator.insert(0, '.');
				}
			}
		tList.addElement(accumulator.toString());
		tTypes.addElement(new Integer(prevClass));
		}

	/**
	 * Classifies curChar and updates the literal and escape state; it may also rewrite curChar to
	 * the character an escape stands for.
	 */
	int classifyChar() throws SQLException {
		if (escapeActive) {
			escapeActive = false;
			if (curChar == 'n') {
				curChar = '\n';
				}
			else if (curChar == 't') {
				curChar = '\t';
				}
			else if (curChar == '\\') {
				curChar = '\\';
				}
			else if (inLiteral) {
				if (curChar == literalTerminator) {
					return (SQL_STRING_LITERAL);
					}
				}
			}
		else {
			if (curChar == '\\') {// not usual ODBC behaviour ("" to represent ' within a literal)
				escapeActive = true;
				return (SQL_NO_CLASS);// don't treat escape char as regular string content
				}
			}
		if ((inLiteral) && (curChar == literalTerminator)) {
			inLiteral = false;
			return (SQL_WHITESPACE);
			}
		if (inLiteral) {
			return (SQL_STRING_LITERAL);
			}
		// In strict mode quote characters are not literal delimiters.
		if (((curChar == '"') || (curChar == '\'')) && !strict) {
			inLiteral = true;
			literalTerminator = curChar;
			return (SQL_WHITESPACE);
			}
		if (delimiters != null) {
			if (delimiters.indexOf(curChar) == -1) {
				return (SQL_STRING);
				}
			else
				return (SQL_SEPARATOR);
			}

		if (curChar >= 'a' && curChar <= 'z') {
			return (SQL_STRING);
			}
		if (curChar >= '0' && curChar <= '9') {
			return (SQL_NUMBER);
			}
		if (curChar >= 'A' && curChar <= 'Z') {
			return (SQL_STRING);
			}
		if (curChar == ' ' || curChar == '\t' || curChar == '\n') {
			return (SQL_WHITESPACE);
			}
		if (curChar == '\r') {
			return (SQL_WHITESPACE);
			}
		if (curChar == '_' || curChar == '$' || curChar == '%') {
			return (SQL_STRING);
			}
		if (curChar == '?') {
			if (!paramsAllowed) {
				// Each question mark is counted while tokenizing, so parameterCount is the number
				// of placeholders in the statement.
				throw new SQLException("'?' parameters not allowed");
			  }
			parameterCount++;
			return (SQL_STRING);
			}
		if (curChar == '>' || curChar == '<' || curChar == '=') {
			return (SQL_OPERATOR);
			}
		if (curChar == '.' || curChar == ',') {
			return (SQL_PUNCTUATION);
			}
		return (SQL_SEPARATOR);
		}

	/**
	 * Parameters are numbered from 1 in textual order. The value is retokenized to set its type; a
	 * quoted value is stored without quotes, and a multi-token value is typed as a string literal.
	 */
	public void setParam(int paramId, String value) throws SQLException {
		if (paramId > parameterCount) {
			throw new SQLException("No such parameter: " + paramId);
			}
		int elementCount = 0;// need to count parameters (they could be concatenated because whether they are literals is not known until now)
		tokenList pList;
		Integer pType;
		for (int loop = 0 ; loop < tList.size() ; loop++) {
			if (tokenIsParam.get(loop)) {
				elementCount++;
		    if (elementCount == paramId) {
					tList.setElementAt(value, loop);
					pList = new tokenList(value, true);
					if (pList.size() <= 1 && pList.size() != 0) {// set type correctly depending on what it parses to
						pType = ((Integer)pList.tTypes.elementAt(0));
						tTypes.setElementAt(pType, loop);
						if (pType.intValue() == SQL_STRING_LITERAL) {
							tList.setElementAt(pList.tList.elementAt(0), loop);// this removes quote marks
							}
						return;
						}
					tTypes.setElementAt(new Integer(SQL_STRING_LITERAL), loop);
					return;
					}
				}
			}
		}

	String get(int index) {
		String value = (String) tList.elementAt(index);
		// A placeholder never bound with setParam reads as NULL.
		if (paramsAllowed && tokenIsParam.get(index) && value.equals("?")) {// return NULL for unbound parameters
			value = "NULL";
			}
	  return (value);
		}

	String getNext() {
		if (offset >= tList.size()) {
			return (null);
			}
	  return (get(offset++));
		}

	/**
	 * Returns SQL_NO_CLASS (0) at the end of the list.
	 */
	int getType() {
		if (offset >= tList.size()) {
			return (SQL_NO_CLASS);
			}
	  return (((Integer)tTypes.elementAt(offset)).intValue());
		}

	int mark() {
	  return (offset);
	  }

	/**
	 * Only offset is set; the clamping changes a local copy and has no effect.
	 */
	void reset(int position) {
		offset = position;
		if (position<0) {
			position = 0;
			}
		if (position>=tList.size()) {
			position = tList.size()-1;
			}
	  }

	void putBack(int count) {
		offset -= count;
		if (count<0) {
			count = 0;
			}
	  }

	int size() {
	  return (tList.size());
	  }

  }
