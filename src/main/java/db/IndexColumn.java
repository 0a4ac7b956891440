/*
 * Presents the arrays of an indexTable as a read-only integer column, with col choosing which
 * array is shown: deleted flags, keys or row numbers. write and read store only col after the base
 * Column record, so reading restores the choice. Values are never converted or written, and
 * compare accepts every row.
 */
package db;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

class IndexColumn extends Column
{
  indexTable index;  
  int col;

  static final int INDEX_DELETED=1;
  static final int INDEX_KEYS=2;
  static final int INDEX_ROWS=3;

  IndexColumn(Table ta,String na,int co) throws SQLException,NumberFormatException
  { super(ta,na,0);
    type=TYPE_INDEX;
    // The cast requires the owning table to be an indexTable; any other Table throws
    // ClassCastException.
    index=(indexTable)ta;
    col=co;
  }
  public boolean isAutoIncrement() { return false; }
  public boolean isNull(Object o) { return false; }

  
  void write(RandomAccessFile dos) throws IOException
  { dos.writeInt(col);
  }
  
  void close(RandomAccessFile dos) throws IOException
  {
    // Nothing to write in addition to Column record
  }
  
  void read(RandomAccessFile dis) throws IOException
  { col=dis.readInt();
  }
  
  Object toObject(Object value) { return null; }
  
  void writeObject(idbDataOutputStream dos,Object value,Transaction transaction) throws IOException {}
  
  public String toString(Object o)  { return o.toString(); }
  
  static int time=0;
  
  Object getByRow(int number) throws SQLException
  { 
    // Row numbers are 1-based, so row 1 reads element 0. The deleted flag is shown as 1 or 0, and
    // any col other than INDEX_DELETED or INDEX_KEYS reads the rows array.
    if(col==INDEX_DELETED)
    { if (index.deleted[number-1]) return new Integer(1);
      return new Integer(0);
    }  
    if(col==INDEX_KEYS)    return new Integer(index.keys[number-1]);
    else  return new Integer(index.rows[number-1]);
  }

  boolean numeric() { return true; }
  boolean hashPreservesOrder() { return true; }
  int getHash(Object value) { return 0; }
  
  boolean compare(int rowNumber,Object value,
          int matchcode, boolean caseInsensitive) throws SQLException
  { return true;
  }
}
