/*
 * Static helpers: a length-prefixed string format for DataOutput and DataInput, the upper-case
 * test the grammar parser uses, and two array printers.
 */
package db;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

class utils {

	/**
	 * Writes the char count as an int, then each char as two bytes; readString reads back exactly
	 * this layout.
	 */
	static void writeString(DataOutput dataOut, String s) throws IOException {
		dataOut.writeInt(s.length());
		dataOut.writeChars(s);
		}

	static String readString(DataInput dataIn) throws IOException {
		int len = dataIn.readInt();
		char[] temp = new char[len];
		for (int loop = 0 ; loop < len ; loop++) {
			temp[loop] = dataIn.readChar();
			}
		return (new String(temp));
		}

	static int untimed;
	static int totalTimed;

	/**
	 * True when no character is lower case, so an empty string, "[" or "123" also pass.
	 */
	static boolean isUpperCase(String s) {
		for (int loop = 0 ; loop < s.length() ; loop++) {
			if (Character.isLowerCase(s.charAt(loop))) {
				return (false);
				}
			}
		return (true);
		}

	static void printIntArray(int iArray[]) {
		Vector temp = new Vector(iArray.length);
		for (int loop = 0 ; loop < iArray.length ; loop++) {
			temp.addElement(new Integer(iArray[loop]));
			}
		System.out.println(temp);
		}

	/**
	 * Comma-joins the elements' toString with no spaces; an empty array gives an empty string.
	 */
	static String getArrayString(Object array[]) {
		StringBuffer list = new StringBuffer();
		for (int loop = 0 ; loop < array.length ; loop++) {
			if (loop != 0) {
				list.append(',');
				}
			list.append(array[loop].toString());
			}
		return (list.toString());
		}
  }
