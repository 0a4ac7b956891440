/*
 * Holds the result of matching a token list against a grammar tree and answers lookups on it. The
 * constructor runs the match at once. The match fills a tree of Hashtables (named matches and one
 * per repeat iteration), Vectors (repeated items) and String leaves, and reports failures back
 * through syntaxError. Lookups search depth-first from a movable mark, which starts at the root
 * table. They are limited by searchDepth, where zero means no limit.
 */
package db;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class matchedTokens {

	Hashtable matchList;
	Object matchMark; // refers to current element of matchList
	tokenList originalTokens;
	/**
	 * Zero lets lookups descend without limit; a value n stops the search before level n, so 1
	 * searches only the marked table itself.
	 */
	int searchDepth;
	static long time;

	String expected; // if matching failed
	String found;
	/**
	 * Token position of the recorded syntax error; it starts at zero and only an error at a
	 * strictly greater position replaces it.
	 */
	int depth;
	boolean reservedWord;

	matchedTokens(tokenList tokens, sqltoken syntaxToken) {
		matchList = new Hashtable(3 * tokens.size(), 0.5F);
		matchMark = matchList;
		originalTokens = tokens;
		syntaxToken.matches(tokens, matchList, this);
		searchDepth = 0;
		}

	/**
	 * Keeps the error from the furthest position reached, so among failed alternatives the one
	 * that got furthest is reported; errors at positions 2, 5, then 3 leave the one from 5.
	 */
	void syntaxError(String expected, String found, boolean reservedWord) {
		if (originalTokens.mark() > depth) {
			this.expected = expected;
			this.found = found;
			this.reservedWord = reservedWord;
			depth = originalTokens.mark();
			}
		}

	/**
	 * Moves the search root and returns the previous one, which callers can pass back to restore
	 * it. A String is resolved with get from the current mark; if nothing is found it returns null
	 * and leaves the mark unchanged. A null mark resets to the root table.
	 */
	Object mark(Object newMark) {
		Object oldMark = matchMark;
		if (newMark instanceof String) {
			newMark = get((String)newMark);
			if (newMark == null) {
				return (null);
				}
			}
		matchMark = newMark;
		if (matchMark == null) {
			matchMark = matchList;
			}
		return (oldMark);
		}

	Object getMark() {
		return (matchMark);
		}

	int setSearchDepth(int depth) {
		int oldDepth = searchDepth;
		searchDepth = depth;
		return (oldDepth);
		}

	/**
	 * Collects, depth-first, every Hashtable at or below obj that has key, a table holding the key
	 * coming before tables found under it. String values are leaves; other values are Hashtables
	 * or Vectors and are descended. Returns null rather than an empty Vector.
	 */
	private Vector getHashtables(Object obj, String key, int level) {
		Hashtable table;
		Vector subList, list;
		Enumeration e;
		if ((level >= searchDepth) && (searchDepth > 0)) {
			return (null);
			}
		list = new Vector(20, 10);
		if (obj instanceof Hashtable) {
			table = (Hashtable)obj;
			if (table.get(key) != null) {
				list.addElement(table);
				}
			e = table.elements();
			}
		else {
			e = ((Vector)obj).elements();
			}
		while (e.hasMoreElements()) {
			obj = e.nextElement();
			if (!(obj instanceof String)) {
				subList = getHashtables(obj, key, level +1);
				if (subList != null) {
					for (int i = 0 ; i < subList.size() ; i++) {
						list.addElement(subList.elementAt(i));
						}
					}
				}
			}
		if (list.size() == 0) {
			return (null);
			}
		return (list);
		}
		
	/**
	 * Returns the first value for key, checking a table's own entry before its children; the order
	 * among children follows Hashtable enumeration, which is unspecified.
	 */
	private Object getObject(Object obj, String key, int level) {
		Hashtable table;
		Enumeration e;
		if ((level >= searchDepth) && (searchDepth > 0)) {
			return (null);
			}
		if (obj instanceof Hashtable) {
			table = (Hashtable)obj;
			obj = table.get(key);
			if (obj != null) {
				return (obj);
				}
			e = table.elements();
			}
		else {
			e = ((Vector)obj).elements();
			}
		while (e.hasMoreElements()) {
			obj = e.nextElement();
			if (!(obj instanceof String)) {
				obj = getObject(obj, key, level +1);
				if (obj != null) {
					return (obj);
					}
				}
			}
		return (null);
		}

	boolean containsKey(String key) {
		if (getObject(matchMark, key, 0) == null) {
			return (false);
			}
		return (true);
		}

	/**
	 * Values for key from every table holding it, in getHashtables order; an empty Vector when
	 * there are none.
	 */
	Vector getVector(String key) {
		Vector list = getHashtables(matchMark, key, 0);
		if (list == null) {
			return (new Vector());
			}
		Vector retList = new Vector(list.size());
		for (int i = 0 ; i < list.size() ; i++) {
			retList.addElement(((Hashtable)list.elementAt(i)).get(key));
			}
		return (retList);
		}

	Object get(String key) {
		return (getObject(matchMark, key, 0));
		}

	/**
	 * Returns the target entry of the first table whose key equals value ignoring case, or null.
	 * With tables {col=A, alias=x} and {col=B, alias=y}, getMatch("col", "b", "alias") gives y.
	 */
	String getMatch(String key, String value, String target) {
		Vector list = getHashtables(matchMark, key, 0);
		if (list == null) {
			return (null);
			}
		Hashtable table;
		for (int i = 0 ; i < list.size() ; i++) {
			table = (Hashtable)list.elementAt(i);
			if (((String)table.get(key)).equalsIgnoreCase(value)) {
				return ((String)table.get(target));
				}
			}
		return (null);
		}

	/**
	 * Rewrites in place each table's key entry that equals compareValue ignoring case, so later
	 * lookups see newValue.
	 */
	void replaceAll(String key, String compareValue, String newValue) {
		Hashtable table;
		Vector list = getHashtables(matchMark, key, 0);
		if (list == null) {
			return;
			}
		for (int i = 0 ; i < list.size() ; i++) {
			table = (Hashtable)list.elementAt(i);
			if (((String)table.get(key)).equalsIgnoreCase(compareValue)) {
				table.remove(key);
				table.put(key, newValue);
				}
			}
		}

	public String toString() {
		return (matchMark.toString());
		}

	}
