package db;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

/**
 * Holds 8 bit values in the database, handed out as Integer. Each field takes 1 byte, type code
 * 1, and Byte.MIN_VALUE stands for NULL.
 */
class ByteColumn extends Column
{
  /**
   * -128 is kept for NULL, so stored values lie in -127..127.
   */
  static final int NULL_VALUE=Byte.MIN_VALUE;

  ByteColumn(Table ta, String na) throws SQLException
  { super(ta,na,1);
    nullObj=new Integer(NULL_VALUE);
    type=TYPE_BYTE;
  }
  public boolean isAutoIncrement() { return false; }
  public boolean isNull(Object o) { return nullObj.equals(o); }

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
   * A null or empty string, or the NULL marker itself (as an UPDATE hands a row back), gives NULL.
   * An unparsable string, a non-Number or another value outside -127..127 gives null, which
   * rejects the value.
   */
  Object toObject(Object value)
  { int v;
    // The NULL marker is Integer(-128), so any Integer -128 also matches here.
    if(value==null || nullObj.equals(value)) return nullObj;
    if(value instanceof String)
    { String sv=(String)value;
      if(sv.length()==0) return nullObj;
      try
      { v=Integer.valueOf(sv).intValue();
      }
      catch(Exception e) { return null; }
    }
    else if (!(value instanceof Number)) return null;
    else v=((Number)value).intValue();

    // With allowAccidentalNulls, a plain -128 is taken as NULL; otherwise the next test rejects
    // it.
    if(v==NULL_VALUE && allowAccidentalNulls) return nullObj;
    // e.g. 127 is kept, while 128 and -128 give null.
    if(v<=NULL_VALUE || v>Byte.MAX_VALUE) return null;
    return new Integer(v);
  }

  void writeObject(idbDataOutputStream dos,Object value,Transaction transaction) throws IOException
  { dos.writeByte(((Integer)value).intValue());
  }

  public String toString(Object o)
  { if(isNull(o)) return "NULL";
    return o.toString();
  }

  Object getByRow(int number) throws SQLException
  { Object value=super.getByRow(number);
    if(value!=null) return value;

    try
    { value=new Integer(cTable.dataIn.readByte());
    }
    catch(Exception e)
    { throw new SQLException("IO problem: "+e.toString()+e.getMessage());  }

    rowCache.add(value,number);
    return value;
  }

  boolean numeric() { return true; }
  boolean hashPreservesOrder() { return true; }
  /**
   * The hash is the value itself, so it keeps the order of the values.
   */
  int getHash(Object value) { return ((Number)value).intValue(); }

  boolean compare(int rowNumber,Object value,
          int matchcode, boolean allowNulls) throws SQLException
  { Object v=getByRow(rowNumber);
    // a NULL operand never matches, unless allowNulls asks for NULL-aware matching
    if(!allowNulls && (isNull(v) || isNull(value))) return false;
    // NULL operands were dealt with above, so the comparison is told to allow them.
    return IntegerColumn.compareVals(v,value,matchcode,true);
  }
}
