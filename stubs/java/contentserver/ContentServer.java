// Stand-in for the app's content server, which cannot be had here: a small HTTP server on this
// machine's loopback. It serves the files of a folder under /saxophonesongmaster/ (GET, with
// Content-Type from the file's name, Content-Length and Range: 206 for a part, 416 past the end,
// 404 for a missing file) and answers the app server's two form POSTs (token registration, trial
// event history) with 200, keeping what it received.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer {
    public static final String ROOT = "/saxophonesongmaster/";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private final HttpServer server;
    private final File folder;
    /** Each POST as "path?body", in the order received. */
    public final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
    /** Each GET as "path" or "path bytes=N-", in the order received. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public ContentServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(ROOT, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                ContentServer.this.handle(exchange);
            }
        });
        server.start();
    }

    /** The host:port that the app's server hosts are pointed at. */
    public String host() {
        return "localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(ROOT.length());
        try {
            if (exchange.getRequestMethod().equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                posts.add(path + "?" + body);
                boolean known = path.equals("gcm/fcm-reg-registration-id.php") || path.equals("event/event_history.php");
                send(exchange, known ? 200 : 404, new byte[0]);
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(range == null ? path : path + " " + range);
            File file = new File(folder, path);
            if (path.contains("..") || !file.isFile()) {
                send(exchange, 404, new byte[0]);
                return;
            }
            long length = file.length();
            long start = 0, end = length - 1;
            int status = 200;
            if (range != null) {
                Matcher m = RANGE.matcher(range);
                // A suffix range such as bytes=-500, or a list of ranges, fails this pattern and
                // gets 416 here, whereas HTTP range rules let a server send the last bytes or
                // ignore the header and answer 200.
                if (!m.matches() || Long.parseLong(m.group(1)) >= length) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    send(exchange, 416, new byte[0]);
                    return;
                }
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty())
                    end = Math.min(end, Long.parseLong(m.group(2)));
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
            byte[] data = new byte[(int) (end - start + 1)];
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                in.seek(start);
                in.readFully(data);
            }
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            String type = URLConnection.guessContentTypeFromName(file.getName());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            send(exchange, status, data);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }
}
