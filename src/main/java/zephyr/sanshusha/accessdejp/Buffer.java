/*
 * Fixed-size byte array with a fill count, appended to byte by byte and decoded as Windows-31J by
 * default or as UTF-8.
 */
package zephyr.sanshusha.accessdejp;

import java.io.UnsupportedEncodingException;

/**
 * byte配列の操作。
 */
class Buffer {
  final byte[] data;
  private int len = 0;
  static final int BUFSIZE = 32768;

  Buffer(int size){
    data = new byte[size];
  }

  Buffer(){
    this(BUFSIZE);
  }

  /**
   * There is no bounds check, so adding past data.length throws ArrayIndexOutOfBoundsException.
   */
  void add(byte b){
    data[len] = b;
    len ++;
  }

  void add(String s){
    // Encodes with the platform default charset.
    byte[] sB = s.getBytes();
    for(byte b : sB) add(b);
  }

  void deleteLast(){
    if(len > 0) len--;
  }

  /**
   * left counts back from the end, with 1 being the last byte, so it must be from 1 to len; addInt
   * is added and the sum is cut to a byte.
   */
  byte getLeftByte(int left, int addInt){
    return (byte)(Util.sbyte2int(data[len-left]) + addInt);
  }

  int length(){
    return len;
  }

  void clear(){
    len = 0;
  }

  @Override
  public String toString(){
    return toString(true);
  }

  public String toString(boolean windows31j){
    try {
      String charCode = windows31j ? "Windows-31J" : "UTF-8";
      return new String(data, 0, len, charCode);
    } catch (UnsupportedEncodingException e) {
    }
    return data.toString();
  }
}
