package db;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

/**
 * Holds text of any length (the BINARY, TEXT, IMAGE, OLE and LONG... types), type code 10. The
 * text goes to a file of its own beside the table file, as an int length and two bytes a
 * character; the row holds its position there (8 bytes). NULL is Database.nullString.
 */
class BlobColumn extends Column
{
  RandomAccessFile blobFile;

  BlobColumn(Table ta, String na) throws SQLException
  { super(ta,na,8);
    nullObj=Database.nullString;
    type=TYPE_BLOB;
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

  File getFile()
  { return new File(cTable.fileName()+"$"+colName);
  }

  RandomAccessFile getBlobFile() throws IOException
  { if(blobFile==null) blobFile=new RandomAccessFile(getFile(),"rw");
    return blobFile;
  }

  Object toObject(Object value)
  { if(value==null) return nullObj;
    String s=value.toString();
    if(s.equals(Database.nullString)) return nullObj;
    return s;
  }

  /**
   * The text is added at the end of the blob file; NULL is not stored and its position is -1.
   */
  void writeObject(idbDataOutputStream dos,Object value,Transaction transaction) throws IOException
  { long posn=-1;
    // This is an identity test, so value must be what toObject returned: nullObj for NULL.
    if(value!=nullObj)
    { RandomAccessFile f=getBlobFile();
      // Each text goes after the last one, so positions already stored in rows stay valid.
      posn=f.length();
      f.seek(posn);
      utils.writeString(f,(String)value);
    }
    dos.writeLong(posn);
  }

  public String toString(Object o) { return o.toString(); }

  Object getByRow(int number) throws SQLException
  { Object value=super.getByRow(number);
    // A value from super came from the row cache; only a miss reads the position from the table
    // file.
    if(value!=null) return value;

    try
    { long posn=cTable.dataIn.readLong();
      // -1 is the position writeObject stores for NULL.
      if(posn==-1) value=nullObj;
      else
      { RandomAccessFile f=getBlobFile();
        f.seek(posn);
        value=utils.readString(f);
      }
    }
    catch(Exception e)
    { throw new SQLException("IO problem: "+e.toString()+e.getMessage());  }

    rowCache.add(value,number);
    return value;
  }

  boolean numeric() { return false; }
  /**
   * String hash codes do not follow string order.
   */
  boolean hashPreservesOrder() { return false; }
  int getHash(Object value) { return value.toString().hashCode(); }

  static boolean compareVals(Object lop, Object rop,
                             int matchcode, boolean allowNulls
                            ) throws SQLException
  { return StringColumn.compareVals(lop,rop,matchcode,allowNulls);
  }

  boolean compare(int rowNumber,Object value,
          int matchcode, boolean allowNulls) throws SQLException
  { return compareVals(getByRow(rowNumber),value,matchcode,allowNulls);
  }

  void onClose()
  { try
    { if(blobFile!=null) blobFile.close();
    }
    catch(IOException e) {}
    // Cleared so that a later getBlobFile opens the file again.
    blobFile=null;
    super.onClose();
  }

  void onDrop()
  { onClose();
    // The file is closed first so the delete is not held up by an open handle.
    getFile().delete();
  }
}
