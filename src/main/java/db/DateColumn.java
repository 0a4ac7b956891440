/*
 * Stores date-time values as longs through LongColumn and renders them with a format string.
 * setFormatArray turns the format into field codes that toString replays, copying literal
 * characters from the format between fields. Strings are converted by toDate, which accepts "NOW",
 * the Date(String) parser and the java.sql.Date yyyy-mm-dd form. toString prints Long.MIN_VALUE as
 * NULL. The format string is stored after the superclass data by write and close and restored by
 * read.
 */
package db;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.util.Date;

class DateColumn extends LongColumn {
	String formatStr;
	int [] formatArray;
	int formatStrLen;
	char [] pad;
	Date dateVal;
	
	static final String[] months = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};

	static final int DD=1;
	static final int MM=2;
	static final int MMM=3;
	static final int YY=4;
	static final int YYYY=5;
	static final int HH=7;
	static final int NN=8;
	static final int SS=9;
	static final int LLL=10;
	
	public boolean isAutoIncrement() {
		return false;
	}
	
	DateColumn(Table table, String name,String fmtStr) throws SQLException, NumberFormatException { 
		// Create a new date-time column
		// The default format specifies the format that will be applied when toString is called
		// Format items are:
		// DD  day of month
		// MM  month of year (01 - 12)
		// MMM month of year (Jan,Feb etc)
		// YY  two digit year
		// YYYY four digit year
		// HH,NN,SS hours,minutes,seconds
		// LLL milliseconds
		// The rest of the format is taken literally.
		super(table,name);
		type = TYPE_DATE;
		formatStr = fmtStr;
		setFormatArray();
		dateVal = new Date();
	}
	
	/**
	 * Token matching is exact and lower case; tokens that match no field add no code, so trailing
	 * entries of formatArray stay 0, and toString's switch ignores them.
	 */
	void setFormatArray() {
		formatStrLen = formatStr.length();
		pad = new char[formatStrLen];
		for (int i = 0;i<formatStrLen;i++) pad[i]=' ';
		tokenList tl = null;
		try {
			 tl = new tokenList(formatStr,false);
		} catch  (Exception e) {
		}
		 
		formatArray = new int[tl.size()];
		int e=0;
		for (int i=0;i<tl.size();i++) {
			String tk=tl.getNext();
			if (tk.equals("dd"))  {
				formatArray[e++]=DD;
			} else if (tk.equals("mm")) {
				formatArray[e++]=MM;
			} else if (tk.equals("mmm")) {
				formatArray[e++]=MMM;
			} else if (tk.equals("yy")) {
				formatArray[e++]=YY;
			} else if (tk.equals("yyyy")) {
				formatArray[e++]=YYYY;
			} else if (tk.equals("hh")) {
				formatArray[e++]=HH;
			} else if (tk.equals("nn")) {
				formatArray[e++]=NN;
			} else if (tk.equals("ss")) {
				formatArray[e++]=SS;
			} else if (tk.equals("lll")) {
				formatArray[e++]=LLL;
			} 
		}
	}
	
	static long time;
	/**
	 * An empty string gives null and "NOW" in any case gives the current time. Otherwise the
	 * Date(String) parser is tried, then java.sql.Date.valueOf, and null is returned if both fail.
	 */
	static Long toDate(String c) {
		if (c.length()==0) {
			return null;
		} else if (c.equalsIgnoreCase("NOW")) {
			Date now = new Date();
			return new Long(now.getTime());
		} else {
			try {
				Date d = new Date(c);
				return new Long(d.getTime());
			} catch (Exception e) {
			}
			try {
				Date dt = java.sql.Date.valueOf(c);
				return new Long(dt.getTime());
			} catch (Exception e) {
				// drop out
			}
			return null;
		}
	}
	
	/**
	 * A null input or an unparsable string gives nullObj; a string parsing to Long.MIN_VALUE gives
	 * null; other types go to LongColumn.
	 */
	Object toObject(Object o) {
		if (o==null) {
			return nullObj;
		} else if (o instanceof String) {
			Long ret = toDate((String)o);
			if (ret==null) return nullObj;
			return ret.longValue()==Long.MIN_VALUE ? null : ret;
		}
		return super.toObject(o);
	}
	
	void writeObject(idbDataOutputStream out, Object o,Transaction trans) throws IOException {
		super.writeObject(out,o,trans);
	}
	
	/**
	 * Left-pads with zeros to len digits, so pad0(7,2) gives "07"; longer numbers are not
	 * truncated, so pad0(2024,2) gives "2024".
	 */
	String pad0(int i,int len) {
		String str = new Integer(i).toString();
		if (str.length()>=len) return str;
		int zLen=len-str.length();
		StringBuffer sb = new StringBuffer(len);
		for (int j=0;j<zLen;j++) sb.append('0');
		sb.append(str);
		return sb.toString();
	}
	
	/**
	 * After each field, if the buffer is still shorter than the format, the format character at
	 * the buffer's current length is appended. With "yyyy-mm-dd", "1999" has length 4, so format
	 * char 4, '-', follows; "1999-12" then gets '-' too, and "1999-12-31" gets nothing.
	 */
	public String toString(Object arg) {		
		long o = ((Long)arg).longValue();
		StringBuffer sb = new StringBuffer(formatStrLen+5);
		if (o != Long.MIN_VALUE) {
			dateVal.setTime(o);
			int day = dateVal.getDate();
			int month = dateVal.getMonth();
			int year = dateVal.getYear();
			int hour = dateVal.getHours();
			int minute = dateVal.getMinutes();
			int second = dateVal.getSeconds();
			// floorMod keeps the milliseconds of a time before 1970 positive.
			int milli = (int)Math.floorMod(dateVal.getTime(), 1000L);

			for (int i = 0;i<formatArray.length;i++) {
				switch(formatArray[i]) {
					case DD:
						sb.append(pad0(day,2));
						break;
					case MM:
						// getMonth counts from 0, so December (11) prints as "12"; MMM indexes
						// months with the same 0-based value.
						sb.append(pad0(month+1,2));
						break;
					case MMM:
						sb.append(months[month]);
						break;
					case YY:
						// The last two digits of the year: 1999 gives "99", 2024 "24" and 1905 "05".
						sb.append(pad0((year+1900)%100,2));
						break;
					case YYYY:
						sb.append(year+1900);
						break;
					case HH:
						sb.append(pad0(hour,2));
						break;
					case NN:
						sb.append(pad0(minute,2));
						break;
					case SS:
						sb.append(pad0(second,2));
						break;
					case LLL:
						sb.append(pad0(milli,3));
						break;
				}
				if (sb.length() < formatStr.length()) 
					sb.append(formatStr.charAt(sb.length()));
			}
		} else {
			sb.append(Database.nullString);
		}
		
		return sb.toString();
	}
	
	void write(RandomAccessFile file) throws IOException {
		super.write(file);
		// The format string's length is written before its characters, using two bytes per char;
		// read restores the string with utils.readString and rebuilds the field codes.
		file.writeInt(formatStr.length());
		file.writeChars(formatStr);
	}
	
	void close(RandomAccessFile file) throws IOException {
		super.close(file);
		file.writeInt(formatStr.length());
		file.writeChars(formatStr);
	}
	
	void read(RandomAccessFile file) throws IOException { 
		super.read(file);
		formatStr=utils.readString(file);
		setFormatArray();
	}
}
