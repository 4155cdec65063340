// Stand-in for the Java binding of the Estraier full-text search engine (package estraier), which
// is native and served by no registry here. It reads the documents of an index directory, one
// file "<id>.est" a document, in the engine's document-draft layout (see Document).
package estraier;

import java.io.File;
import java.io.IOException;

public class Database {

    /** Open mode: reader. */
    public static final int DBREADER = 1 << 0;

    /** Error codes. */
    public static final int ERRNOERR = 0;
    public static final int ERRIO = 1;
    public static final int ERRNOITEM = 2;

    private File dir;
    private int ecode = ERRNOERR;

    public boolean open(String name, int omode) {
        File d = new File(name);
        if (!d.isDirectory() || !d.canRead()) {
            ecode = ERRIO;
            return false;
        }
        dir = d;
        ecode = ERRNOERR;
        return true;
    }

    public int error() {
        return ecode;
    }

    public String err_msg(int ecode) {
        switch (ecode) {
        case ERRNOERR:
            return "no error";
        case ERRIO:
            return "I/O error";
        case ERRNOITEM:
            return "no item found";
        default:
            return "miscellaneous error";
        }
    }

    /** The number of documents: the .est files of the directory. */
    public int doc_num() {
        String[] names = dir.list((d, n) -> n.endsWith(".est"));
        return names == null ? 0 : names.length;
    }

    /** The document of the id, or null (error ERRNOITEM) when there is none. */
    public Document get_doc(int id, int options) {
        File f = new File(dir, id + ".est");
        try {
            return new Document(f);
        } catch (IOException e) {
            ecode = f.exists() ? ERRIO : ERRNOITEM;
            return null;
        }
    }

    public boolean close() {
        dir = null;
        return true;
    }
}
