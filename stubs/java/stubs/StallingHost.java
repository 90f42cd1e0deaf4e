/*
 * Serves one body on a free port, sends its first half, then waits up to ten seconds for release
 * before sending the rest; release also stops the server, allowing one second for the exchange to
 * finish.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a remote host whose download is slow: it serves one audio file on a free local
 * port, sends the first half and holds the rest back until released, so that a test can act
 * while the download is running.
 */
public final class StallingHost {

    private final HttpServer server;
    private final String path;
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch released = new CountDownLatch(1);

    /** Starts serving the body as audio/mpeg at /name. */
    public StallingHost(String name, byte[] body) throws IOException {
        path = "/" + name;
        server = HttpServer.create(new InetSocketAddress(RemoteHost.ADDRESS, 0), 0);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                requested.countDown();
                released.await(10, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    /** The file's address. */
    public String url() {
        return "http://" + RemoteHost.ADDRESS + ":" + server.getAddress().getPort() + path;
    }

    /** Waits until the file has been asked for and its first half sent. */
    public void awaitRequest() throws InterruptedException {
        if (!requested.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("nobody asked for " + path);
        }
    }

    /** Sends the rest of the file, then stops serving. */
    public void release() {
        released.countDown();
        server.stop(1);
    }
}
