/*
 * Converts currency text, made of an optional unit character and digits with the decimal point at
 * a fixed place, into a long count of the smallest unit, and formats such longs back into that
 * text. Input that is not a string goes to the parent conversion, as do writing values and most of
 * the definition handling. The column definition appends the unit character and decimal position
 * after the parent's definition.
 */
package db;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

/*
Column holding currency values as a long count of the smallest unit, shown with a unit
character and a fixed number of decimal places.
*/

public class CurrencyColumn extends LongColumn
{
    char unitChar;
    int decimalPosn;
    static long time;

    public boolean isAutoIncrement()
        { return false; }

    CurrencyColumn(Table cTable, String colName, char unitChar, int decimalPosn) throws SQLException, NumberFormatException
    {
    super(cTable, colName);
    type = TYPE_CURRENCY;
    this.unitChar = unitChar;
    this.decimalPosn = decimalPosn;
    }

    Object toObject(Object obj)
        {
        if (obj == null)
            return nullObj;
        if (obj instanceof String)
            {
            String s1 = (String) obj;
            if (s1.length() == 0)  // Converted up to Null
                return nullObj;
            // The text must hold the decimal places, the point and at least one more character,
            // and the point must sit exactly decimalPosn characters from the end: "$12.34" with
            // two places has length 6 and its point at index 3, which is 6-2-1.
            if (s1.length() < decimalPosn + 2)
                return null;
            if (s1.indexOf('.') != s1.length() - decimalPosn - 1)
                return null; // force correct position

            int curch = 0;
            if (s1.charAt(curch) == unitChar)
                curch++;

            long lng = 0; // initial
            boolean foundDP = false;

            // Digits on both sides of the point build one number, so "$12.34" gives 1234; a second
            // point or any other character returns null.
            for (int i = curch; i < s1.length(); i++)
                {
                char ch = s1.charAt(i);
                if (ch == '.')
                    {
                    if (foundDP)
                        return null;

                    foundDP = true;
                    continue;
                    }

                if (!Character.isDigit(ch))
                    return null;

                lng *= 10;
                lng += (ch - '0');
                }

            return new Long(lng);
            }

        return super.toObject(obj);
        }

    void writeObject(idbDataOutputStream stream, Object obj, Transaction trans) throws IOException
        {
        super.writeObject(stream, obj, trans);
        }

    public String toString(Object value)
        {
        long lng = ((Long) value).longValue();
        if (lng == Long.MIN_VALUE)
            return "NULL";


        String s = value.toString();
        StringBuffer sb = new StringBuffer(32);
        sb.append(unitChar);
        // For value 5 with '$' and two places, padding gives "$00", appending gives "$005", and
        // inserting the point two places from the end gives "$0.05".
        while (s.length() + sb.length() < decimalPosn + 2)
            sb.append('0'); // 'left pad'
        sb.append(s);
        sb.insert(sb.length() - decimalPosn, '.');
        return sb.toString();
        }

    boolean isUnitChar(String s)
    {
    char[] chs = new char[1];
    chs[0] = unitChar;
    return s.equals(new String(chs));
    }

    void write(RandomAccessFile rf) throws IOException
        {
        super.write(rf);
        // the currency symbol and the decimal position follow the long column definition
		rf.writeChar(unitChar);
		rf.writeInt(decimalPosn);
        }

    void close(RandomAccessFile rf) throws IOException
        {
        super.close(rf);
		rf.writeChar(unitChar);
		rf.writeInt(decimalPosn);
        }

    void read(RandomAccessFile rf) throws IOException
        {
        super.read(rf);
		unitChar = rf.readChar();
		decimalPosn = rf.readInt();
        }
}
