package db;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

/**
 * Holds text of up to a fixed number of characters. A field is the length as an int followed by
 * two bytes a character, padded to the full width, so it takes chars*2+4 bytes; type code 3.
 * NULL is Database.nullString.
 */
class StringColumn extends Column
{
  /**
   * The most characters a value may have.
   */
  int chars;

  StringColumn(Table ta, String na, int chars) throws SQLException
  { super(ta,na,chars*2+4);
    this.chars=chars;
    nullObj=Database.nullString;
    type=TYPE_STRING;
  }
  public boolean isAutoIncrement() { return false; }
  public boolean isNull(Object o) { return Database.nullString.equals(o); }

  void write(RandomAccessFile dos) throws IOException
  {
    // Nothing to write in addition to Column record
  }

  void close(RandomAccessFile dos) throws IOException
  {
    // Nothing to write in addition to Column record
  }

  void read(RandomAccessFile dis) throws IOException
  {
    // Nothing to read in addition to Column record
  }

  /**
   * Any value is taken as its text. NULL comes back as nullObj itself, which setRow tests by
   * identity. Text longer than the column gives null, which rejects the value.
   */
  Object toObject(Object value)
  { if(value==null) return nullObj;
    String s=value.toString();
    // Text equal to the NULL marker is NULL; it cannot be stored as ordinary text.
    if(s.equals(Database.nullString)) return nullObj;
    // Length is counted in characters, e.g. 21 characters in a CHAR(20) column are rejected.
    if(s.length()>chars) return null;
    return s;
  }

  void writeObject(idbDataOutputStream dos,Object value,Transaction transaction) throws IOException
  { dos.writeString((String)value,chars);
  }

  public String toString(Object o) { return o.toString(); }

  Object getByRow(int number) throws SQLException
  { Object value=super.getByRow(number);
    if(value!=null) return value;

    try
    { value=readText(cTable.dataIn);
    }
    catch(Exception e)
    { throw new SQLException("IO problem: "+e.toString()+e.getMessage());  }

    rowCache.add(value,number);
    return value;
  }

  /**
   * Reads the length and the characters that writeString wrote; the stored NULL comes back as
   * nullObj.
   */
  static String readText(java.io.DataInput in) throws IOException
  { String s=utils.readString(in);
    // Returns the shared Database.nullString, so identity tests against nullObj hold.
    if(s.equals(Database.nullString)) return Database.nullString;
    return s;
  }

  boolean numeric() { return false; }
  boolean hashPreservesOrder() { return false; }
  /**
   * String hash codes do not keep string order, matching hashPreservesOrder.
   */
  int getHash(Object value) { return value.toString().hashCode(); }

  static boolean compareVals(Object lop, Object rop,
                             int matchcode, boolean allowNulls
                            ) throws SQLException
  { String L=lop.toString();
    String R=rop.toString();
    // a NULL operand never matches, unless allowNulls asks for NULL-aware matching
    if(!allowNulls && (L.equals(Database.nullString) || R.equals(Database.nullString))) return false;
    // compareTo goes by character codes and is case-sensitive: "Z" sorts before "a".
    int c=L.compareTo(R);
    switch(matchcode)
    { case Search.OP_EQ: return c==0;
      case Search.OP_GT: return c>0;
      case Search.OP_GE: return c>=0;
      case Search.OP_LT: return c<0;
      case Search.OP_LE: return c<=0;
      case Search.OP_NE: return c!=0;
      // Any other matchcode is an error.
      default: throw
        new SQLException("Internal error: undefined operation: "+matchcode,"XOPEN?");
    }
  }

  boolean compare(int rowNumber,Object value,
          int matchcode, boolean allowNulls) throws SQLException
  { return compareVals(getByRow(rowNumber),value,matchcode,allowNulls);
  }
}
