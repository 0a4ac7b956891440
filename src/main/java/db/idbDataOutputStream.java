/*
 * Writes a row's column values big-endian into a byte array that is reused row after row. reset
 * rewinds the position and the column counter but keeps the bytes, so each write lands at the same
 * offset as in the previous row. cache holds the last int written per column slot, which lets
 * writeInt skip bytes already in place. Only writeVarBytes grows the array.
 */
package db;

/**
 * This class is similar to java.io.DataOutputStream and java.io.ByteArrayOutputStream combined.
 */

class idbDataOutputStream {

    byte[] buff;
    int count;
    int colCount;
    /**
     * Indexed by curCol, so the writes of each row must come in the same order. A long takes two
     * slots because it goes through writeInt twice.
     */
    int[] cache;
    int curCol;

    public idbDataOutputStream(byte[] output, int numColumns) {
        this.buff = output;
        colCount = numColumns;
        cache = new int[numColumns];
    }

    public idbDataOutputStream(int buffSize, int numColumns) {
        buff = new byte[buffSize];
        colCount = numColumns;
        cache = new int[numColumns];
    }

    void writeVarBytes(byte[] data) {
        // With 100 bytes, count 90 and 20 new bytes, newTotal is 174, so the array becomes
        // max(200, 174) = 200.
        int newTotal = count + data.length + 64;
        if (newTotal > buff.length) {
            byte[] newBuff = new byte[Math.max(buff.length << 1, newTotal)];
            System.arraycopy(buff, 0, newBuff, 0, count);
            buff = newBuff;
        }
        System.arraycopy(data, 0, buff, count, data.length);
        count += data.length;
        ++curCol;
    }

    /**
     * The bytes are kept because writeInt relies on them when it skips a cached value.
     */
    void reset() {
        count = 0;
        curCol = 0;
    }

    void write(int b) {
        buff[count++] = (byte)b;
        ++curCol;
    }

    void write(byte b[], int off, int len) {
        System.arraycopy(b, off, buff, count, len);
        count += len;
        ++curCol;
    }

    void writeBoolean(boolean v) {
        buff[count++] = (byte)(v? 1 : 0);
        ++curCol;
    }

    void writeByte(int v) {
        buff[count++] = (byte)v;
        ++curCol;
    }

    void writeShort(int v) {
        buff[count++] = (byte)((v >>> 8) & 0xFF);
        buff[count++] = (byte)((v >>> 0) & 0xFF);
        ++curCol;
    }

    void writeChar(int v) {
        buff[count++] = (byte)((v >>> 8) & 0xFF);
        buff[count++] = (byte)((v >>> 0) & 0xFF);
        ++curCol;
    }

    void writeInt(int v) {
        // If row 1 writes 5 in slot 2, then after reset row 2's 5 only advances count by 4 and
        // reuses the old bytes.
        if (v != cache[curCol]) {
            buff[count++] = (byte)((v >>> 24) & 0xFF);
            buff[count++] = (byte)((v >>> 16) & 0xFF);
            buff[count++] = (byte)((v >>>  8) & 0xFF);
            buff[count++] = (byte)((v >>>  0) & 0xFF);
            cache[curCol] = v;
        }
        else count += 4;
        ++curCol;
    }

    /**
     * This leaves curCol alone, so it takes no cache slot.
     */
    void writeVarInt(int v) {
        buff[count++] = (byte)((v >>> 24) & 0xFF);
        buff[count++] = (byte)((v >>> 16) & 0xFF);
        buff[count++] = (byte)((v >>>  8) & 0xFF);
        buff[count++] = (byte)((v >>>  0) & 0xFF);
    }

    // writeInt advances curCol itself
    void writeLong(long v) {
        writeInt((int)(v >>> 32) & 0xFFFFFFFF);
        writeInt((int)v & 0xFFFFFFFF);
    }

    void writeFloat(float v) {
        writeInt(Float.floatToIntBits(v));
    }

    void writeDouble(double v) {
        writeLong(Double.doubleToLongBits(v));
        ++curCol;
    }

    void writeBytes(String s) {
        int len = s.length();
        for (int i = 0 ; i < len ; i++) buff[count++] = (byte)s.charAt(i);
        ++curCol;
    }

    /**
     * The length goes through writeInt and takes a slot. "ab" with chars 5 writes 4 + 4 bytes,
     * then skips 6 to a fixed 14.
     */
    void writeString(String s, int chars) {
        char[] ca = s.toCharArray();
        int len = ca.length;
        writeInt(len);
        for (int i = 0 ; i < len ; i++) {
            char c = ca[i];
            if (c < 0x100) {
                buff[count++] = 0;
                buff[count++] = (byte)c;
            }
            else {
                buff[count++] = (byte)((c >>> 8) & 0xFF);
                buff[count++] = (byte)(c & 0xFF);
            }
        }
        count += (chars-len)*2;
    }

    int size() {
        return count;
    }
}
