/*
 * Stores 8-byte double values for a table column, using NaN as the NULL marker both in memory and
 * in the data file. Incoming values pass through toObject to become Double before writeObject
 * stores them. getByRow takes a cached value from the base class when there is one, and otherwise
 * reads the next double from the table's data stream and caches it. compareVals applies the search
 * operators and handles NaN specially when both operands are Double; compare supplies the row's
 * value as the left operand.
 */
package db;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

//--------------------------------------------------------------------------------------------------------------------------------
//-----  DoubleColumn  -----------------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------------------------------------
/**
 * Holds 64 bit double fields in the database.
 */
class DoubleColumn extends Column
{
  /**
   * Value that marks a NULL field.
   */
  static final double NULL_VALUE=Double.NaN;

  DoubleColumn(Table ta, String na) throws SQLException,NumberFormatException
  { super(ta,na,8);
    nullObj=new Double(Double.NaN);
    type=TYPE_DOUBLE;
  }

  public boolean isAutoIncrement() { return false; }
  /**
   * Double.equals compares bit patterns, so a NaN value equals nullObj even though NaN==NaN is
   * false for primitives.
   */
  public boolean isNull(Object o) { return ((Double)o).equals(nullObj); }

  void setProperty(int property_type,Object value)
  { switch(property_type)
    { case DEFAULT:
        super.setProperty(property_type,value);
        // The base class receives the default first, and a NaN default is then rejected with
        // NumberFormatException, so a column default cannot be NULL.
        double d=((Double)value).doubleValue();
        if (Double.isNaN(d)) throw
                   new NumberFormatException(value.toString()); 
        break;
      default: super.setProperty(property_type,value);
    }
  }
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

  Object toObject(Object value)
  {
    double nv;
    // A null or empty-string input maps to nullObj (NaN), while an unparsable string or a
    // non-Number returns null instead of a value.
    if(value==null) return nullObj;
    if(value instanceof String) 
    { String sv=(String)value;
      if(sv.length()==0) return nullObj;
      try
      { nv=Double.valueOf(sv).doubleValue();
      }
      catch(Exception e) { return null; }
    }
    else if(value instanceof Double) return value; 
    else if (!(value instanceof Number)) return null;
    else nv=((Number)value).doubleValue();
    
    Double newValue=new Double(nv);
    if(newValue.doubleValue()==Double.NaN && !allowAccidentalNulls) return null;
    return newValue; 
  }
  
  void writeObject(idbDataOutputStream dos,Object value,Transaction transaction) throws IOException
  { double d=((Double)value).doubleValue();
    // Writes 8 bytes, matching the field width of 8 passed to the base constructor.
    dos.writeDouble(d);
  }
  
  public String toString(Object o)
  { if(((Double)o).isNaN()) return "NULL";
    return o.toString();
  }
  
  static int time=0;
  
  Object getByRow(int number) throws SQLException
  { Object value=super.getByRow(number);
    if(value!=null) return value;
    
    try 
    { double v=cTable.dataIn.readDouble();
      value=new Double(v);
    }
    catch(Exception e)
    { throw new SQLException("IO problem: "+e.toString()+e.getMessage());  }
    
    // Caches the value under its row number so later lookups skip the read; any read failure above
    // is rethrown as SQLException.
    rowCache.add(value,number);
    return value;
  }

  boolean numeric() { return true; }
  boolean hashPreservesOrder() { return false; }
  int getHash(Object value)
  { 
    double v=((Number)value).doubleValue();
    long bits=Double.doubleToLongBits(v);
    // XORs the high and low 32 bits of the IEEE pattern; for 1.0 the bits are 0x3FF0000000000000,
    // giving 0x3FF00000 ^ 0 = 0x3FF00000.
    bits=(int)(bits>>32) ^ (int)bits;
    return (int)bits; 
  }
  
  /**
   * Both operands are converted to double first, so any Number is accepted. The NaN rules apply
   * only when both operands are Double: with caseInsensitive set, NaN=NaN is true and NaN<>NaN is
   * false; without it, any NaN operand gives false for every operator. Otherwise the primitive
   * comparison below decides.
   */
  static boolean compareVals(Object lop, Object rop,
                      int matchcode, boolean caseInsensitive
                     ) throws SQLException
  { 
    double L=((Number)lop).doubleValue();
    double R=((Number)rop).doubleValue();
    if(lop instanceof Double && rop instanceof Double)
    { if(caseInsensitive)
      { // two NaN (NULL) values count as equal
        if(matchcode==Search.OP_EQ)
        { if(((Double)lop).isNaN() && ((Double)rop).isNaN()) return true;
        }
        else if(matchcode==Search.OP_NE)
        { if(((Double)lop).isNaN() && ((Double)rop).isNaN()) return false;
        }
      }
      else
      { // a NaN (NULL) operand never matches
        if(((Double)lop).isNaN()) return false;
        if(((Double)rop).isNaN()) return false;
      }
      
    }
    
    // An unknown matchcode raises SQLException rather than returning a result.
    switch(matchcode)
    { case Search.OP_EQ: return L==R;
      case Search.OP_GT: return L>R;
      case Search.OP_GE: return L>=R;
      case Search.OP_LT: return L<R;
      case Search.OP_LE: return L<=R;
      case Search.OP_NE: return L!=R;
      default: throw new 
        SQLException("Internal error: undefined operation: "+matchcode,"XOPEN?");
    }  
  }
  
  boolean compare(int rowNumber,Object value,
          int matchcode, boolean caseInsensitive) throws SQLException
  { return compareVals(getByRow(rowNumber),value,matchcode, caseInsensitive); 
  }
}
