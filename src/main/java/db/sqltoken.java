/*
 * Builds a grammar tree from a syntax file and matches tokenized SQL against it. setupSyntax reads
 * rules of the form name = ... ; and setupToken turns each rule body into nodes. Upper-case words
 * become literals and reserved words. <name>, <#name> and <$name> become value slots. [ ] makes an
 * optional group, { } a plain group and | alternatives. ... and ,... repeat the preceding element,
 * and lower-case words refer to other rules. Rules, reserved words and the print indent are
 * static, so constructing a root resets them for all nodes. matches walks the tree over a
 * tokenList, writing what matched into nested Hashtables for matchedTokens.
 */
package db;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class sqltoken {

	/**
	 * LITERAL matches one fixed word, VALUE captures one token, SUBEXPR matches its children in
	 * sequence, and ALTERNATIVES matches the first child that succeeds.
	 */
	final static int
		LITERAL      = 1,
		VALUE        = 2,
		SUBEXPR      = 3,
		ALTERNATIVES = 4;

	int type;
	/**
	 * For VALUE nodes: VALUE accepts any token type, otherwise the tokenList type constant the
	 * token must have.
	 */
	int subType;
	boolean repeat;
	boolean comma_repeat;
	boolean optional;
	String value;
	/**
	 * Key under which matches are stored in the result; null for unnamed groups, which write
	 * straight into their parent's table.
	 */
	String name;
	/**
	 * Set while toString prints this node, so a rule that refers to itself prints only its name on
	 * the nested visit.
	 */
	boolean dumped = false;
	Vector tokenList;
	static Database dbase;

	/**
	 * Rules by name, shared by all nodes; lower-case words in rule bodies resolve here.
	 */
	static Hashtable syntaxList;

	/**
	 * Fixed capacity of 400; upper-case literals are added during setupToken, and value slots
	 * refuse these words.
	 */
	static String[] reservedWords;
	static int resCount;

	static StringBuffer indent;

	static String nothing = "";

	/**
	 * Root node: it resets the static grammar state, so it comes before setupSyntax. The comma is
	 * reserved from the start so a value slot does not take a list separator.
	 */
	sqltoken(Database dbaseArg) {
		dbase = dbaseArg;
		type = SUBEXPR;
		optional = false;
		comma_repeat = false;
		repeat = false;
		indent = new StringBuffer("");
		tokenList = new Vector(10,5);

		syntaxList = new Hashtable(100, 0.5F);

		reservedWords = new String[400];
		resCount = 0;
		addReservedWord(",");
		}

	/**
	 * Duplicates, compared ignoring case, are skipped so each word takes one slot.
	 */
	void addReservedWord(String value) {
		if (isReservedWord(value)) {
			return;
			}
		reservedWords[resCount++] = value;
		}

	boolean isReservedWord(String value) {
		for (int i = 0 ; i < resCount ; i++) {
			if (value.equalsIgnoreCase(reservedWords[i])) {
				return (true);
				}
			}
		return (false);
		}

	/**
	 * comma_repeat is only switched on here, never off.
	 */
	void setRepeat(boolean repeat, boolean comma_repeat) {
		this.repeat = repeat;
		if (comma_repeat) {
			this.comma_repeat = true;
			}
		}

	/**
	 * Placeholder for a rule referenced before its definition; setupSyntax later calls setupToken
	 * on this same object, so earlier references see the full rule.
	 */
	sqltoken(String name) {
		this.name = name;
		type = LITERAL;
		}

	/**
	 * Parses grammar tokens from tList until one contained in stopToken, building children
	 * recursively. Nested groups consume their own closing token, so this loop sees only its own
	 * stop.
	 */
	void setupToken(int type, tokenList tList, String stopToken) throws SQLException {
		sqltoken newToken = null;
		int start;
		String s;
		boolean isBackSlash = false;
		this.type = type;
		if (this.type == LITERAL) {
			value = stopToken;
			addReservedWord(value);
			return;
			}

		if (this.type == VALUE) {
			value = tList.getNext();
			subType = VALUE;// matches any token type
			// <#name> requires SQL_NUMBER and <$name> a string literal.
			if (value.equals("#")) {
				value = tList.getNext();
				subType = db.tokenList.SQL_NUMBER;
				}
			else if (value.equals("$")) {
				value = tList.getNext();
				subType = db.tokenList.SQL_STRING_LITERAL;
				}
			s = tList.getNext();
			if (!s.equals(">")) {
				throw new SQLException("Expected '>' in SQL syntax, found: " + s, "XOPEN?");
				}
			return;
			}

		// Only square brackets make a group optional; braces just group.
		if (stopToken.equals("]")) {
			optional = true;
			}

		start = tList.mark();
		tokenList = new Vector(10,5);

		while (true) {
			s = tList.getNext();
			// The stop test is a substring check on stopToken, which lets an alternative branch
			// stop on either its parent's stop or "|". A branch ending on the parent's stop puts
			// that token back so the ALTERNATIVES loop sees it and returns too. A consumed "|"
			// starts the next branch.
			if (stopToken.lastIndexOf(s) > -1 && !isBackSlash) {
				if (stopToken.lastIndexOf("|") > -1) {
					if (!s.equals("|")) {
						tList.putBack(1);
						}
					}
				return;
				}
			// Once alternatives, each pass builds one branch as a SUBEXPR ending at the next "|"
			// or the outer stop.
			if (this.type == ALTERNATIVES) {
				tList.putBack(1);
				newToken = new sqltoken(SUBEXPR, tList, stopToken +"|", null);
				tokenList.addElement(newToken);
				continue;
				}
			if (s.equals("[") && !isBackSlash) {
				newToken = new sqltoken(SUBEXPR, tList, "]", null);
				tokenList.addElement(newToken);
				continue;
				}
			if (s.equals("{") && !isBackSlash) {
				newToken = new sqltoken(SUBEXPR, tList, "}", null);
				tokenList.addElement(newToken);
				continue;
				}
			// The first "|" shows the body is a choice: children parsed so far are dropped and
			// parsing restarts from the body's start, this time building branches.
			if (s.equals("|") && !isBackSlash) {
				if (this.type != ALTERNATIVES) {
					tokenList.removeAllElements();
					tList.reset(start);
					this.type = ALTERNATIVES;
					comma_repeat = false;
					repeat = false;
					}
				continue;
				}
			if (s.equals("<") && !isBackSlash) {
				newToken = new sqltoken(VALUE, tList, null, null);
				tokenList.addElement(newToken);
				continue;
				}
			// Repetition marks the child added just before it.
			if (s.equals(",...") && !isBackSlash) {
				newToken.setRepeat(true, true);
				continue;
				}
			if (s.equals("...") && !isBackSlash) {
				newToken.setRepeat(true, false);
				continue;
				}
			// A backslash removes the special meaning of the next token; an escaped symbol such as
			// [ has no lower-case letters, so it becomes a literal below.
			if (s.equals("\\") && !isBackSlash) {
				isBackSlash = true;
				continue;
				}
			// utils.isUpperCase holds for any token without lower-case letters, so keywords and
			// punctuation both become literals.
			if (utils.isUpperCase(s)) {
				newToken = new sqltoken(LITERAL, tList, s, null);
				tokenList.addElement(newToken);
				isBackSlash = false;
				continue;
				}
			newToken = (sqltoken) syntaxList.get(s);
			if (newToken == null) {
				newToken = new sqltoken(s);
				syntaxList.put(s, newToken);
				}
			tokenList.addElement(newToken);
			isBackSlash = false;
			}
		}

	sqltoken(int type, tokenList tList, String stopToken, String name) throws SQLException {
		if (name != null) {
			this.name = name;
			}
		setupToken(type, tList, stopToken);
		}

	/**
	 * Tries to match this node at tList's position, adding results to parentList, and returns
	 * whether it matched; on failure the position is restored. A repeated node stores a Vector
	 * under its name or value, with one Hashtable per iteration. A named node stores its own
	 * Hashtable, and an unnamed one writes into parentList.
	 */
	boolean matches(tokenList tList, Hashtable parentList, matchedTokens result) {
		String label;// key under which the matches of this token are stored
		Vector vList = null;
		Hashtable tableElement;
		tableElement = parentList;
		sqltoken tempToken = null;
		boolean match = false;
		boolean aTokenMatched = false;
		label = name;
		if (repeat) {
			if (label == null) {
				label = value;
				}
			vList = new Vector(10,5);
			parentList.put(label, vList);
			}
		else
			if (name != null) {
				tableElement = new Hashtable(10, 0.5F);
				parentList.put(name, tableElement);
				}
		Hashtable subMatches = null;
		int startPos;
		int type;
		while (true) {
			if (repeat) {
				tableElement = new Hashtable(10, 0.5F);
				vList.addElement(tableElement);
				}
			startPos = tList.mark();

			// The type is read before getNext advances past the token.
			type = tList.getType();
			String nextToken = tList.getNext();

			match = false;
			// End of input fails this iteration.
			if (nextToken == null) {
				break;
				}
			switch (this.type) {
				case LITERAL:
					if (nextToken.equalsIgnoreCase(value)) {
						tableElement.put(value, nothing);
						match = true;
						}
					else {
						result.syntaxError(value, nextToken, false);
						match = false;
						}
					break;
				case VALUE:
						match = false;
					// Reserved words cannot fill a value slot unless quoted, so a keyword ends a
					// run of values instead of being taken as one.
					if (isReservedWord(nextToken) && type != db.tokenList.SQL_STRING_LITERAL) {
						result.syntaxError(value, nextToken, isReservedWord(nextToken));
						match = false;
						}
					else
				  	if ((subType == type) || (subType == VALUE)) {
						tableElement.put(value, nextToken);
						match = true;
						}
					else {
						result.syntaxError(value, nextToken, isReservedWord(nextToken));
						match = false;
						}
					break;
				// Each branch starts from the same position, and a failed branch's partial entries
				// are cleared before the next try.
				case ALTERNATIVES:
					subMatches = new Hashtable(10, 0.5F);
					for (int i = 0 ; i < tokenList.size() ; i++) {
						tList.reset(startPos);
						tempToken = (sqltoken) tokenList.elementAt(i);
						if (tempToken.matches(tList, subMatches, result)) {
							match = true;
							break;
							}
						subMatches.clear();
						}
					break;

				default:
					match = true;
					// Groups undo the token read above, since their children read their own
					// tokens.
					tList.reset(startPos);
					subMatches = new Hashtable(10, 0.5F);
					for (int i = 0 ; i < tokenList.size() ; i++) {
						if (!((sqltoken) tokenList.elementAt(i)).matches(tList, subMatches, result)) {
							match = false;
							break;
							}
						}
				}
			// Child results reach this node's table only when the whole group or branch matched.
			if (subMatches != null) {
				if (match) {
					Enumeration subFields = subMatches.keys();
					while (subFields.hasMoreElements()) {
						Object subField = subFields.nextElement();
						tableElement.put(subField, subMatches.get(subField));
						}
					}
				}

			// After each item a comma continues the list; any other token is put back and ends it.
			// For "a , b c", a and b match and c is left unread.
			if (comma_repeat) {
				String comma = tList.getNext();
				if (comma == null) {
					break;
					}
				if (!comma.equals(",")) {
					tList.putBack(1);
					break;
					}
				}

			if (match)
				aTokenMatched = true;

			if (!repeat || !match) {
				break;
				}
			}

		// For repeats, the failing final iteration is rewound, with the comma before it, and
		// dropped, but earlier successful iterations still count as a match.
		if (!match) {
			// In "a , b" where b fails, startPos is 2 and the position goes back to 1, leaving the
			// comma for the caller.
			tList.reset(comma_repeat && aTokenMatched ? startPos - 1 : startPos);
			if (repeat) {
				vList.removeElementAt(vList.size() - 1);
				}
			if (aTokenMatched) {
				match = true;
				}
			}
		// A failed named or repeated node leaves no key behind, and an optional node then reports
		// success having consumed nothing.
		if (!match && label != null)
			parentList.remove(label);
		if (optional) {
			match = true;
			}
		return (match);
		}

	/**
	 * Joins file lines directly until one ends in ";", then defines that rule or fills in its
	 * placeholder. Afterwards this node gets the rule named statement as a child, so matching it
	 * matches a statement.
	 */
	void setupSyntax(String fileName) throws IOException, SQLException {
		FileInputStream inFile = new FileInputStream(fileName);
		DataInputStream reader = new DataInputStream(inFile);
		tokenList tList;
		String name;
		sqltoken statementSyntax;
		StringBuffer syntaxStr = new StringBuffer();
		try {
			while (inFile.available() > 0) {
				String line = reader.readLine();
				syntaxStr = syntaxStr.append(line);
				if (line.endsWith(";")) {
					tList = new tokenList(syntaxStr.toString(), false);
					name = tList.getNext();
					String next = tList.getNext();
					if (!next.equals("=")) {
						throw new SQLException("Expected '=' in SQL syntax, found: "+next, "XOPEN?");
						}
					statementSyntax = (sqltoken) syntaxList.get(name);
					if (statementSyntax == null) {
						statementSyntax = new sqltoken(SUBEXPR, tList, ";", name);
						syntaxList.put(name, statementSyntax);
						}
					else {
						statementSyntax.setupToken(SUBEXPR, tList, ";");
						}
					syntaxStr.setLength(0);
					}
				}
			}
		finally {
			reader.close();
			}
		tokenList.addElement(syntaxList.get("statement"));
		}

	/**
	 * Prints the tree, indenting one space per level through the shared indent buffer; a node
	 * already on the print path prints only its name, which ends recursion on recursive rules.
	 */
	public String toString() {
		String result;
		if (dumped) {
			return (new String(indent.toString() + name +"\n"));
			}
		dumped = true;
		result = indent.toString();
		if (optional) {
			result += "optional ";
			}
		if (repeat) {
			result += "repeat ";
			}
		if (comma_repeat) {
			result += "(comma) ";
			}
		if (type == LITERAL) {
			result += "LITERAL: "+value+"\n";
			}
		else
			if (type == VALUE) {
				result += "VALUE:   "+value+"\n";
				}
			else {
				if (type == ALTERNATIVES) {
					result += "ALTERNATIVES:\n";
					}
				else {
					result += "EXPRESSION:\n";
					}
				indent.append(" ");
				for (int i = 0 ; i < tokenList.size() ; i++) {
					result += tokenList.elementAt(i);
					}
				indent.setLength(indent.length()-1);
				}
		dumped = false;
		return (result);
		}

	}
