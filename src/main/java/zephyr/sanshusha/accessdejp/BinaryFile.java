/*
 * Reads a file front to back through one buffered stream, in exact amounts: byte blocks, four-byte
 * integers decoded by Util.bytes2int, and skips. Each read or skip that completes in full adds to
 * a byte count, which offset() reports.
 */
package zephyr.sanshusha.accessdejp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class BinaryFile {
  private final InputStream in;
  private final BufferedInputStream bin;
  /**
   * Advanced only after a read or skip completes in full.
   */
  private int offset;

  BinaryFile(String filepath) throws Exception{
    in = new FileInputStream(new File(filepath));
    bin = new BufferedInputStream(in);
    offset = 0;
  }

  void read(byte[] buf, int nread) throws Exception{
    int len = bin.read(buf, 0, nread);
    // A short read, or -1 at end of file, throws.
    if(len != nread){
      throw new Exception("read requested: "+nread+"byte, "
			  +"read actually "+len+" byte");
    }
    offset += len;
  }

  int readInt() throws Exception{
    byte[] buf = new byte[4];
    read(buf, 4);
    return Util.bytes2int(buf);
  }

  void skip(int n) throws Exception{
    long read = 0;
    // Loops because skip may move fewer bytes than asked, for example 10 as 6 and then 4.
    for(int remain = n; remain > 0; remain -= read){
      read = bin.skip(remain);
      // A skip that moves nothing is an error, as a short read is.
      if(read <= 0){
        throw new Exception("skip requested: "+n+"byte, "
			  +"skipped actually "+(n-remain)+" byte");
      }
    }
    offset += n;
  }

  void close() throws Exception{
    bin.close();
  }

  int offset(){
    return offset;
  }
}
