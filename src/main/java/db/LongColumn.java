/*
 * Stores 8-byte long values with Long.MIN_VALUE as NULL, and can generate auto-increment values
 * starting at 10000000000. write records the position of a 9-byte block holding the flag and
 * counter, close rewrites that block, and read restores it and flags recovery. recover raises the
 * counter past existing values only when auto-increment is on. toObject returns the next counter
 * value when auto-incrementing, and otherwise converts the input to Long. getByRow serves cached
 * values or reads 8 bytes from the table's data stream.
 */
package db;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

/**
 * Holds 64 bit long fields in the database.
 */

class LongColumn extends Column
{
  /**
   * Value that marks a NULL field.
   */
  static final long NULL_VALUE=Long.MIN_VALUE;
    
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
   *  When automatic field generation is being used, holds the next available value. Starts at 10000000000.
   */
  long nextIncrement=10000000000L;
  
  LongColumn(Table ta, String na) throws SQLException,NumberFormatException
  { super(ta,na,8); 
    nullObj=new Long(Long.MIN_VALUE);
    type=TYPE_LONG;
  }
  public boolean isAutoIncrement() { return autoIncrement; }
  public boolean isNull(Object o) { return ((Long)o).equals(nullObj); }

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
        long i=((Long)value).longValue();
        // Runs after the base has stored the default; MIN_VALUE is the NULL marker, so it cannot
        // be a default.
        if (i==Long.MIN_VALUE) throw 
                   new NumberFormatException(value.toString()); 
        break;
      default: super.setProperty(property_type,value);
    }
  }
  void write(RandomAccessFile dos) throws IOException
  { 
    // The saved offset lets close overwrite the boolean and 8-byte counter in place; close depends
    // on a prior write or read.
    autoIncPosn=dos.getFilePointer();
    dos.writeBoolean(autoIncrement);
    dos.writeLong(nextIncrement);
  }
  
  void close(RandomAccessFile dos) throws IOException
  {
    dos.seek(autoIncPosn);
    dos.writeBoolean(autoIncrement);
    dos.writeLong(nextIncrement);
  }
  
  void read(RandomAccessFile dis) throws IOException
  { 
    autoIncPosn=dis.getFilePointer();
    autoIncrement=dis.readBoolean();
    nextIncrement=dis.readLong();
    // Unlike the int column, the stored counter is not range-checked here.
    if(autoIncrement) requiresRecovery=true;
  }
  
  void recover(Object value)
  {
    // Non-auto-increment columns leave the counter unchanged; otherwise a value of 10000000005
    // moves the counter to 10000000006 if it was lower.
    if(!autoIncrement) return;
    long i=((Long)value).longValue();
    if(i>=nextIncrement) nextIncrement=i+1;
  }

  Object toObject(Object value)
  { 
    long v;
    // Unless the table sets noAutoInc, the input is ignored and the counter is returned and then
    // incremented.
    if(autoIncrement && !cTable.noAutoInc)
    { return new Long(nextIncrement++);
    }
    if(value==null) return nullObj;
    if(value instanceof String) 
    { String sv=(String)value;
      // An empty string maps to NULL, an unparsable string or a non-Number returns null, and other
      // Numbers go through longValue.
      if(sv.length()==0) return nullObj;
      try
      { v=Long.valueOf(sv).longValue();
      }
      catch(Exception e) { return null; }
    }
    else if(value instanceof Long) return value; 
    else if (!(value instanceof Number)) return null;
    else v=((Number)value).longValue();
    
    Long newValue=new Long(v);
    if(newValue.longValue()==Long.MIN_VALUE && !allowAccidentalNulls) return null;
    return newValue; 
  }
  
  void writeObject(idbDataOutputStream dos,Object value,Transaction transaction) throws IOException
  { 
    long l=((Long)value).longValue();
    dos.writeLong(l);
  }
  
  public String toString(Object o)
  { if(((Long)o).longValue()==Long.MIN_VALUE) return "NULL";
    return o.toString();
  }
  
  static int time=0;
  
  Object getByRow(int number) throws SQLException
  { Object value=super.getByRow(number);
    if(value!=null) return value;

    try 
    { long v=cTable.dataIn.readLong();
      value=new Long(v);
    }
    catch(Exception e)
    { throw new SQLException("IO problem: "+e.toString()+e.getMessage());  }
    
    rowCache.add(value,number);
    return value;
  }

  boolean numeric() { return true; }
  boolean hashPreservesOrder() { return false; }
  int getHash(Object value)
  { 
    long v=((Number)value).longValue();
    // XORs the high and low 32-bit halves; for 2^32+1 this gives 1 ^ 1 = 0, so hashPreservesOrder
    // is false.
    v=(int)(v>>32) ^ (int)v;
    return (int)v; 
  }
  
  static boolean compareVals(Object lop, Object rop,
                             int matchcode, boolean caseInsensitive
                            ) throws SQLException
  { 
    long L=((Number)lop).longValue();
    long R=((Number)rop).longValue();
    // Any NULL operand gives false before the operator is checked, even for OP_NE, unless
    // caseInsensitive is set; with caseInsensitive set, NULLs compare as ordinary MIN_VALUE
    // numbers.
    if(!caseInsensitive && (L==NULL_VALUE || R==NULL_VALUE)) return false;
    
    switch(matchcode)
    { case Search.OP_EQ: return L==R;
      case Search.OP_GT: return L>R;
      case Search.OP_GE: return L>=R;
      case Search.OP_LT: return L<R;
      case Search.OP_LE: return L<=R;
      case Search.OP_NE: return L!=R;
      // Reached only for non-NULL operands or with caseInsensitive set, and throws for an unknown
      // matchcode.
      default: throw 
        new SQLException("Internal error: undefined operation: "+matchcode,"XOPEN?");
    }  
  }
  
  boolean compare(int rowNumber,Object value,
          int matchcode, boolean caseInsensitive) throws SQLException
  { return compareVals(getByRow(rowNumber),value,matchcode, caseInsensitive); 
  }
}
