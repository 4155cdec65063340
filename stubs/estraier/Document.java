// Stand-in for the Java binding of the Estraier full-text search engine (package estraier): a
// document read from its draft, UTF-8 "@name=value" attribute lines, a blank line, then one text a
// line.
package estraier;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Document {

    private final List<String> texts = new ArrayList<String>();

    Document(File draft) throws IOException {
        boolean inBody = false;
        for (String line : Files.readAllLines(draft.toPath(), StandardCharsets.UTF_8)) {
            if (inBody) {
                if (!line.isEmpty()) {
                    texts.add(line);
                }
            } else if (line.isEmpty()) {
                inBody = true;
            }
        }
    }

    /** The texts of the body, a line each. */
    public List<String> texts() {
        return texts;
    }
}
