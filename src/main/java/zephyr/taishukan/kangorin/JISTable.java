/*
 * Diagnostic program with three outputs. It prints the available charset names, then shows how
 * several characters encode in ISO-2022-JP, and finally prints a grid of characters decoded from
 * row and cell pairs. dumpJIS expects eight encoded bytes: three escape bytes, two code bytes and
 * three more. It prints the code bytes shifted down by 0x20, so byte 0x30 shows as 16. The grid
 * reuses one eight-byte frame, writing each row from 16 to 83 and each cell from 1 to 94 into
 * indexes 3 and 4 before decoding.
 */
package zephyr.taishukan.kangorin;

import java.nio.charset.Charset;

public class JISTable {
    private static int byte2int(byte b) {
        return b & 0xFF;
    }
    
    private static void dumpJIS(String s) throws Exception {
        byte[] jis = s.getBytes("ISO-2022-JP");
        System.out.printf("%s\t%x.%x.%x.(%d:%d).%x.%x.%x\n",
                s, jis[0], jis[1], jis[2],
                byte2int(jis[3])-0x20,
                byte2int(jis[4])-0x20,
                jis[5], jis[6], jis[7]);
    }

    public static void main(String[] args) throws Exception {
        
        System.out.println(Charset.availableCharsets().keySet());
        dumpJIS("\u4ff1");
        dumpJIS("\ud840\udc0b");
        dumpJIS("\u3402");
        dumpJIS("\u4e28");
        dumpJIS("\ud840\udc89");
        dumpJIS("\u4e02");
        dumpJIS("\u4e0f");

        System.out.print("\t");
        byte[] jisdata = {0x1b, 0x24, 0x42, 0x0, 0x0, 0x1b, 0x28, 0x42};
        // The header lists cell numbers 01 to 94, wrapping after every 16 with a tab so the
        // columns line up with the grid rows.
        for (byte ten = 1; ten <= 94; ten++) {
            System.out.printf("%02d ", ten);
            if (ten % 16 == 0) {
                System.out.println();
                System.out.print("\t");
            }
        }
        System.out.println();
        for (byte ku = 16; ku <= 83; ku++) {
            // Adding 0x20 turns row 16 into the byte 0x30, the same offset dumpJIS removes.
            jisdata[3] = (byte)(ku + 0x20);
            System.out.print(""+ku+"\t");
            for (byte ten = 1; ten <= 94; ten++) {
                jisdata[4] = (byte)(ten + 0x20);
                String decoded = new String(jisdata, "ISO2022JP");
                System.out.print(decoded + " ");
                if (ten % 16 == 0) {
                    System.out.println();
                    System.out.print("\t");
                }
            }
            System.out.println();
        }
        

    }
}
