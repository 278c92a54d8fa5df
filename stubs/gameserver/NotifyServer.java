/*
 * Stand-in for the game's notification server, which is not part of this library. A tiny HTTP
 * server on the loopback address that answers every request to its path with the JSON it was
 * handed. Its address, with the port it got, comes from url(). It is not part of the library's jar.
 */
package gameserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class NotifyServer {
    private final HttpServer server;
    private final String path;

    public NotifyServer(String path, String json) throws IOException {
        this.path = path;
        final byte[] body = json.getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }
}
