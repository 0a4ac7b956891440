/*
 * Stores 4-byte int values with Integer.MIN_VALUE as NULL, and can generate auto-increment values
 * starting at 1000. write records the file position of the flag and counter, close seeks back
 * there to rewrite the current counter, and read restores both values and flags the column for
 * recovery. recover raises the counter past existing values. When auto-increment is active,
 * toObject hands out the counter instead of the supplied value. compare screens equality matches
 * with an uncached read before it fetches the row's value.
 */
package db;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

//--------------------------------------------------------------------------------------------------------------------------------
//-----  IntegerColumn  ----------------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------------------------------------
/**
 * Holds 32 bit integer fields in the database.
 */
class IntegerColumn extends Column
{
  /**
   * Null value is Integer.MIN_VALUE
   */
  static final int NULL_VALUE=Integer.MIN_VALUE;
  
  /** 
   * Location of the autoIncrement variables in the file.
   */
  long autoIncPosn;
  
  /** 
   * Set true if this column should automatically generate a unique field. For example, a customer table might have
   * a customer_id column which is an automatically generated primary key. Defaults to FALSE.
   */
  boolean autoIncrement;
  
  /**
   *  When automatic field generation is being used, holds the next available value.
   */
  int nextIncrement=1000;
  
  IntegerColumn(Table ta, String na) throws SQLException,NumberFormatException
  { super(ta,na,4);
    nullObj=new Integer(Integer.MIN_VALUE);
    type=TYPE_INTEGER;
  }
  public boolean isAutoIncrement() { return autoIncrement; }
  public boolean isNull(Object o) { return ((Integer)o).equals(nullObj); }

  void setBooleanProperty(int property_type,boolean value)
  { switch(property_type)
    { case AUTOINCREMENT:
        autoIncrement=value;
        break;
      default: super.setBooleanProperty(property_type,value);
    }
  }
  
  void setProperty(int property_type,Object value)
  { switch(property_type)
    { case DEFAULT:
        super.setProperty(property_type,value);
        int i=((Integer)value).intValue();
        // Runs after the base stores the default; MIN_VALUE is the NULL marker, so it is rejected
        // as a default.
        if (i==Integer.MIN_VALUE) throw new NumberFormatException(value.toString()); 
        break;
      default: super.setProperty(property_type,value);
    }
  }
  void write(RandomAccessFile dos) throws IOException
  { 
    // Saves the offset of the 5-byte block (1-byte boolean plus 4-byte int) so close can overwrite
    // it in place with the final counter.
    autoIncPosn=dos.getFilePointer();
    dos.writeBoolean(autoIncrement);
    dos.writeInt(nextIncrement);
  }
  
  void close(RandomAccessFile dos) throws IOException
  {
    // Relies on autoIncPosn having been set by an earlier write or read of this file.
    dos.seek(autoIncPosn);
    dos.writeBoolean(autoIncrement);
    dos.writeInt(nextIncrement);
  }
  
  void read(RandomAccessFile dis) throws IOException
  { 
    autoIncPosn=dis.getFilePointer();
    autoIncrement=dis.readBoolean();
    nextIncrement=dis.readInt();
    // With auto-increment on, the column is marked as needing recovery so the stored counter can
    // be advanced past existing values through recover.
    if(autoIncrement) requiresRecovery=true;
    // 1000 is the counter's starting value, so a smaller stored counter is treated as an error.
    if(nextIncrement<1000) throw
       new IOException("Internal error - value "+nextIncrement+" is too small for auto-inc value, Column "+colName);
  }
  
  void recover(Object value)
  {
    int i=((Integer)value).intValue();
    // Keeps the counter above every value seen; with nextIncrement 1000, a value of 1500 moves it
    // to 1501, while 900 leaves it unchanged.
    if(i>=nextIncrement) nextIncrement=i+1;
  }

  Object toObject(Object value)
  { 
    
    int v;
    // The supplied value is ignored unless the table sets noAutoInc; with the counter at 1000, the
    // call returns 1000 and leaves 1001.
    if(autoIncrement && !cTable.noAutoInc)
    { return new Integer(nextIncrement++);
    }
    if(value==null) return nullObj;
    if(value instanceof Integer) return value;
    else if(value instanceof String) 
    { String sv=(String)value;
      // An empty string maps to NULL, while an unparsable string or a non-Number returns null.
      if(sv.length()==0) return nullObj;
      try
      { v=Integer.valueOf(sv).intValue();
      }
      catch(Exception e) { return null; }
    }
    else if (!(value instanceof Number)) return null;
    else v=((Number)value).intValue();
    
    Integer newValue=new Integer(v);
    if(newValue.intValue()==Integer.MIN_VALUE && !allowAccidentalNulls) return null;
    return newValue; 
  }
  
  void writeObject(idbDataOutputStream dos,Object value,Transaction transaction) throws IOException
  { dos.writeInt(((Integer)value).intValue());
  }
  
  public String toString(Object o)
  { if(((Integer)o).intValue()==Integer.MIN_VALUE) return "NULL";
    return o.toString();
  }

  static int time=0;
  
  Object getByRow(int number) throws SQLException
  { Object value=super.getByRow(number);
    if(value!=null) return value;
    
    try 
    { int v=cTable.dataIn.readInt();
      value=new Integer(v);
    }
    catch(Exception e)
    { throw new SQLException("IO problem: "+e.toString()+e.getMessage());  }
    
    rowCache.add(value,number);
    return value;
  }

  // checks the row's value without adding it to the row cache
  private boolean equalToRow(int row,Number n) throws SQLException
  { int i=n.intValue();
    // On a cache miss, 4 bytes are read straight from cTable.dataIn and not cached; on a hit, the
    // cached Integer is compared instead.
    Object rowValue=super.getByRow(row);
    if(rowValue==null)
    { try
      { if(cTable.dataIn.readInt()!=i) return false;
        return true; 
      }
      catch(Exception e)
      { throw new SQLException("IO problem: "+e.toString()+e.getMessage());  }
    }
    else if(((Integer)rowValue).intValue()!=i) return false;
    return true;
  }
  
  boolean numeric() { return true; }
  /**
   * The hash is the int itself, so hash order matches value order.
   */
  boolean hashPreservesOrder() { return true; }
  int getHash(Object value) { return ((Number)value).intValue(); }
  
  /**
   * The operator result is computed first; a true result then becomes false if either side is
   * NULL_VALUE and caseInsensitive is off. For example, L=MIN_VALUE, R=5 with OP_LT gives true,
   * then false. NULL=NULL stays true only when caseInsensitive is set.
   */
  static boolean compareVals(Object lop, Object rop,
                             int matchcode, boolean caseInsensitive
                            ) throws SQLException
  { 
    int L=((Number)lop).intValue();
    int R=((Number)rop).intValue();
    boolean res;
    
    switch(matchcode)
    { case Search.OP_EQ: res=L==R; break;
      case Search.OP_GT: res=L>R; break;
      case Search.OP_GE: res=L>=R; break;
      case Search.OP_LT: res=L<R; break;
      case Search.OP_LE: res=L<=R; break;
      case Search.OP_NE: res=L!=R; break;
      default: throw new 
        SQLException("Internal error: undefined operation: "+matchcode,"XOPEN?");
    }  
    if(res && !caseInsensitive &&
      (L==NULL_VALUE || R==NULL_VALUE)) return false;
    return res;
  }
  
  boolean compare(int rowNumber,Object value,
                  int matchcode, boolean caseInsensitive) throws SQLException
  { if(matchcode==Search.OP_EQ) 
    { if(equalToRow(rowNumber,(Number)value)) return compareVals(getByRow(rowNumber),value,matchcode, caseInsensitive);
      return false;
    }
    else return compareVals(getByRow(rowNumber),value,matchcode, caseInsensitive);
  }
}
