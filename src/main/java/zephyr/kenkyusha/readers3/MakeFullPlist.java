/*
 * Reads a gaiji plist and prints a full plist covering every code in two fixed ranges, using a
 * single space where the input has no mapping. `loadPlist` must run before `output`, since
 * `output` only reads the map. `nextEBCode` steps the codes so the low byte stays within
 * 0x21..0x7E.
 */
package zephyr.kenkyusha.readers3;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MakeFullPlist {

/**
 * Group 1 drops the h or z prefix, so both prefixes share one map and a later line with the same
 * code overwrites an earlier one.
 */
private static final Pattern PLIST = Pattern.compile("<key>[hz]([a-z0-9]+)</key><string>(.*?)</string>");
    private final HashMap<String, String> gaijiMap = new HashMap<String, String>();
            
    private void loadPlist(String filename) throws Exception {
        final InputStream in = new FileInputStream(new File(filename));
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line=br.readLine())!=null) {
            final Matcher m = PLIST.matcher(line);
            if (m.find()) gaijiMap.put(m.group(1), m.group(2));
        }
        br.close();
    }

    /**
     * At the row end the low byte is cleared and 0x121 is added, so 0xA17E steps to 0xA221.
     */
    private int nextEBCode(int ebCode) {
        if ((ebCode & 0xff)>=0x7e) {
            ebCode &= ~0xff;
            ebCode += 0x121;
        } else {
            ++ebCode;
        }
        return ebCode;
    }
    
    private void output(String zh, int start, int end) {
        // The loop runs until the code passes `end`; codes skipped by the stepping are never
        // printed.
        for (int code=start; code<=end; code=nextEBCode(code)) {
            // Lowercase, unpadded hex matches the stored keys, e.g. "a121".
            final String codeStr = String.format("%x", code);
            String str = gaijiMap.get(codeStr);
            if (str==null) str = " ";
            System.out.printf("<key>%s%s</key><string>%s</string>\n", zh, codeStr, str);
        }
    }

    private void output() {
        // 41249..43302 is 0xA121..0xA926, and 45380..47417 is 0xB144..0xB939.
        output("h", 41249, 43302);
        output("z", 45380, 47417);
    }

    public static void main(String[] args) throws Exception {
        final MakeFullPlist app = new MakeFullPlist();
        final String filename = (args.length>0)? args[0]: "READERS3.plist";
        app.loadPlist(filename);
        app.output();
    }

}
