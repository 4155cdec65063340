// Stand-in for the glyph server that GetSVG fetches from (http://glyphwiki.org/glyph/<name>.svg),
// which cannot be reached here. A small HTTP server on this machine: GET /glyph/<name>.svg answers
// with the file <name>.svg of the folder it is given, and 404 when there is none. Run it as
//   java -cp "target/classes:target/lib/*" glyphwiki.GlyphServer PORT SVG_FOLDER
// and point GetSVG at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
package glyphwiki;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GlyphServer {

    private static final String PREFIX = "/glyph/";

    /** Starts serving dir on the loopback address; port 0 takes a free port. */
    public static HttpServer start(int port, File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, exchange -> answer(exchange, dir));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File dir) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(PREFIX.length());
        File file = new File(dir, name);
        byte[] body;
        int status;
        if ("GET".equals(exchange.getRequestMethod()) && name.endsWith(".svg") && !name.contains("/") && file.isFile()) {
            body = Files.readAllBytes(file.toPath());
            status = 200;
            exchange.getResponseHeaders().set("Content-Type", "image/svg+xml");
        } else {
            body = ("not found: " + path).getBytes("UTF-8");
            status = 404;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: java glyphwiki.GlyphServer PORT SVG_FOLDER");
            return;
        }
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.err.println("serving " + args[1] + " at http://127.0.0.1:" + server.getAddress().getPort() + PREFIX);
    }
}
