package zephyr.kenkyusha.readers3;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

public class LogophileGaijiLoader {

    /**
     * Prints each gaiji record as a hex code and its UTF-8 replacement. A record is two zero
     * bytes, a length byte, that many UTF-8 bytes, then the code as low byte and high byte: 5 +
     * length bytes in all.
     */
    private void load(String filename) throws Exception {
        final File file = new File(filename);
        final byte[] buffer = new byte[(int)file.length()];
        final BufferedInputStream bin = new BufferedInputStream(new FileInputStream(new File(filename)));
        int len = buffer.length;
        int off = 0;
        int n;
        // read may return fewer bytes than asked, so it loops until the buffer is full or the
        // stream ends.
        while ((n=bin.read(buffer, off, len)) > 0) {
            off+=n;
            len-=n;
        }
        bin.close();
        
        final byte[] chData = new byte[100];
        int i = 0;
        // A record needs at least its two zero bytes and the length byte.
        while (i+2<buffer.length) {
            if (buffer[i]!=0 || buffer[i+1]!=0) {
                ++i;
                continue;
            }
            final int chLen = buffer[i+2];
            // Stops at the first record that would run past the end of the buffer.
            if (i+5+chLen> buffer.length) break;
            for (int k=0; k<chLen; ++k) chData[k] = buffer[i+3+k];
            final String replaceCh = new String(chData, 0, chLen, "UTF-8");
            // 次の2バイトは外字コード（下位, 上位）
            final byte bLow = buffer[i+3+chLen];
            final byte bHigh = buffer[i+4+chLen];
            // The masks drop the sign extension of both bytes. For example, low 0x21 and high 0xA1
            // give 0xA121.
            final int code = (bHigh << 8)+(bLow & 0xff) & 0xffff;
            System.out.printf("%04X\t%s\n", code, replaceCh);
            i = i+5+chLen;
        }
    }

    public static void main(String[] args) throws Exception {
        final LogophileGaijiLoader app = new LogophileGaijiLoader();
        app.load("r3.hgai");
        app.load("r3.zgai");
    }
}
