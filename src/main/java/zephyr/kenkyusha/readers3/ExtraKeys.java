/*
 * Loads a UTF-8 tab-separated table of extra index keys and answers lookups by a dt and post pair.
 * Each non-comment line holds dt, post and then any number of keys, which are stored tab-joined
 * under one composite string. `keys` splits them back out.
 */
package zephyr.kenkyusha.readers3;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class ExtraKeys {

    private final HashMap<String, String> keyMap = new HashMap<>();

    public ExtraKeys(String filename) throws Exception {
        load(filename);
    }

    /**
     * Joins the pair into one map key, e.g. ("run", "v") gives "run###v".
     */
    private String key(String dt, String post) {
        return dt + "###" + post;
    }

    private void load(String filename) throws Exception {
        final InputStream in = new FileInputStream(new File(filename));
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line=br.readLine())!=null) {
            line = line.trim();
            if (line.isEmpty() || line.charAt(0)=='#') continue;
            String[] v = line.split("\t");
            // Every non-comment line needs at least two columns, because `v[1]` is read here; a
            // two-column line stores "".
            if (v.length<3) {
                keyMap.put(key(v[0], v[1]), "");
                continue;
            }
            // Rejoins columns 3 onward into `v[2]`, so "a\tn\tk1\tk2" stores "k1\tk2".
            if (v.length>3) {
                for (int i=3; i<v.length; ++i) {
                    v[2] += "\t" + v[i];
                }
            }
            keyMap.put(key(v[0], v[1]), v[2]);
        }
        br.close();
        System.err.println("load " + keyMap.size() + " extra keys from " + filename);
    }

    public String[] keys(String dt, String post) {
        final String v = keyMap.get(key(dt, post));
        // An entry stored as "" yields a one-element array holding "", while an unknown pair
        // yields null.
        if (v!=null) return v.split("\t");
        return null;
    }

}
