package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the remote hosts that the sample playlists name (audio files, feeds, a stream
 * server's status page): serves the files of the folder it is given, on one local address and
 * port, with the JDK's HTTP server. Tests and the start command start it.
 */
public final class RemoteHost {

    /** The address and port that the sample data's remote URLs name. */
    public static final String ADDRESS = "127.0.0.1";
    public static final int PORT = 8717;

    private static HttpServer server;

    private RemoteHost() {
    }

    /**
     * Starts serving the folder, once per process; a later call leaves the running server as it is,
     * also when it comes from another copy of this class (Robolectric loads one in each sandbox).
     */
    public static synchronized void start(File folder) throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(ADDRESS, PORT), 0);
        } catch (java.net.BindException servedAlready) {
            return;
        }
        server.createContext("/", exchange -> serve(folder, exchange));
        server.start();
    }

    private static void serve(File folder, HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        boolean found = file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath());
        byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
        if (found) {
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        }
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(found ? 200 : 404, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (extension) {
            case "mp3":
                return "audio/mpeg";
            case "ogg":
                return "audio/ogg";
            case "m3u":
                return "audio/x-mpegurl";
            case "pls":
                return "audio/x-scpls";
            case "xml":
            case "rss":
                return "application/rss+xml";
            case "html":
                return "text/html";
            default:
                return "application/octet-stream";
        }
    }
}
