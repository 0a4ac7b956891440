/*
 * Stores 4-byte float values for a table column, using NaN as the NULL marker. toObject converts
 * incoming values to Float, and writeObject writes them as 4 bytes. getByRow returns a cached
 * value from the base class or reads the next float from the table's data stream and caches it.
 * compareVals applies the search operators with NaN handling when both operands are Float, and
 * compare feeds it the row's value. No per-column metadata beyond the base Column record is
 * written or read.
 */
package db;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

//--------------------------------------------------------------------------------------------------------------------------------
//-----  FloatColumn  ------------------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------------------------------------
/**
 * Holds 32 bit float fields in the database.
 * 
 */
class FloatColumn extends Column
{
  /**
   * Value that marks a NULL field.
   */
  static final float NULL_VALUE=Float.NaN;

  FloatColumn(Table ta, String na) throws SQLException,NumberFormatException
  { super(ta,na,4); 
    nullObj=new Float(Float.NaN);
    type=TYPE_FLOAT;
  }
  public boolean isAutoIncrement() { return false; }
  /**
   * Float.equals compares bit patterns, so a NaN value matches nullObj although NaN==NaN is false
   * for primitives.
   */
  public boolean isNull(Object o) { return ((Float)o).equals(nullObj); }

  void setBooleanProperty(int property_type,boolean value)
  { switch(property_type)
    { // there are no float specific boolean properties at the moment
      // Every boolean property is forwarded unchanged to the base class.
      default: super.setBooleanProperty(property_type,value);
    }
  }
  
  void setProperty(int property_type,Object value)
  { switch(property_type)
    { case DEFAULT:
        super.setProperty(property_type,value);
        // Runs after the base has taken the default; a NaN default throws NumberFormatException,
        // so NULL cannot be a default.
        float d=((Float)value).floatValue();
        if (Float.isNaN(d)) throw 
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
    float nv;
    // Null or an empty string maps to nullObj, an unparsable string or a non-Number returns null,
    // and a Float is returned as is.
    if(value==null) return nullObj;
    if(value instanceof String) 
    { String sv=(String)value;
      if(sv.length()==0) return nullObj;
      try
      { nv=Float.valueOf(sv).floatValue();
      }
      catch(Exception e) { return null; }
    }
    else if(value instanceof Float) return value; 
    else if (!(value instanceof Number)) return null;
    else nv=((Number)value).floatValue();
    
    Float newValue=new Float(nv);
    if(newValue.floatValue()==Float.NaN && !allowAccidentalNulls) return null;
    return newValue; 
  }
  
  void writeObject(idbDataOutputStream dos,Object value,Transaction transaction) throws IOException
  { float f=((Float)value).floatValue();
    // Writes 4 bytes, matching the field width of 4 given to the base constructor.
    dos.writeFloat(f);
  }
  
  public String toString(Object o)
  { if(((Float)o).isNaN()) return "NULL";
    return o.toString();
  }
  
  static int time=0;
  
  Object getByRow(int number) throws SQLException
  { Object value=super.getByRow(number);
    if(value!=null) return value;
    
    try 
    { float v=cTable.dataIn.readFloat();
      value=new Float(v);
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
    float v=((Number)value).floatValue();
    // The 32-bit pattern is already int-sized, so no folding is needed; 1.0f gives 0x3F800000,
    // widened to long and cast back unchanged.
    long bits=Float.floatToIntBits(v);
    return (int)bits; 
  }
  
  /**
   * Both operands are read as float. When both are Float, caseInsensitive makes two NaNs equal for
   * OP_EQ and not unequal for OP_NE; without it, a NaN on either side yields false for every
   * operator.
   */
  static boolean compareVals(Object lop, Object rop,
                             int matchcode, boolean caseInsensitive
                            ) throws SQLException
  { 
    float L=((Number)lop).floatValue();
    float R=((Number)rop).floatValue();
    if(lop instanceof Float && rop instanceof Float)
    { if(caseInsensitive)
      { // two NaN (NULL) values count as equal
        if(matchcode==Search.OP_EQ)
        { if(((Float)lop).isNaN() && ((Float)rop).isNaN()) return true;
        }
        else if(matchcode==Search.OP_NE)
        { if(((Float)lop).isNaN() && ((Float)rop).isNaN()) return false;
        }
      }
      else
      { // a NaN (NULL) operand never matches
        if(((Float)lop).isNaN()) return false;
        if(((Float)rop).isNaN()) return false;
      }
      
    }
    
    // A matchcode outside the six operators throws SQLException.
    switch(matchcode)
    { case Search.OP_EQ: return L==R;
      case Search.OP_GT: return L>R;
      case Search.OP_GE: return L>=R;
      case Search.OP_LT: return L<R;
      case Search.OP_LE: return L<=R;
      case Search.OP_NE: return L!=R;
      default: throw 
        new SQLException("Internal error: undefined operation: "+matchcode,"XOPEN?");
    }  
  }
  
  boolean compare(int rowNumber,Object value,
          int matchcode, boolean caseInsensitive) throws SQLException
  { return compareVals(getByRow(rowNumber),value,matchcode, caseInsensitive); 
  }
}
