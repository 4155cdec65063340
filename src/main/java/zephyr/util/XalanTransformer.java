/*
 * Applies the XSLT stylesheet named by the first argument to an XML input and writes the result.
 * main requires the stylesheet argument and otherwise prints usage. transform reads from a file or
 * standard input and writes to a file or standard output.
 */
package zephyr.util;

import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * XSLT変換プロセッサ
 */
public class XalanTransformer {

    private static void transform(String[] args) throws Exception {
        TransformerFactory f = TransformerFactory.newInstance();
        StreamSource in;
        // A missing second argument or "-" reads from standard input instead.
        if (args.length >= 2 && !args[1].equals("-")) {
            in = new StreamSource(args[1]);
        } else {
            in = new StreamSource(System.in);
        }
        StreamResult out;
        // A missing third argument or "-" writes to standard output.
        if (args.length >= 3 && !args[2].equals("-")) {
            OutputStream os = new FileOutputStream(args[2]);
            out = new StreamResult(os);
        } else {
            out = new StreamResult(System.out);
        }
        // The output file is opened before the stylesheet is compiled, so it is created even when
        // compiling throws.
        Transformer trans = f.newTransformer(new StreamSource(args[0]));
        trans.transform(in, out);
    }

    public static void main(String[] args) {
        if (args.length >= 1) {
            try {
                transform(args);
            } catch (Exception exp) {
                exp.printStackTrace();
                System.err.println(exp.getMessage());
            }
        } else {
            System.err.println("Usage: java XalanTransformer trans.xsl [in.xml|-] [out.xml|-]");
        }
    }
}
