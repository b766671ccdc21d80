/*
 * Stand-in for the publisher's server, which can't be had here. It serves the files of a data
 * folder (the update check's updates/ and the promotions' updatesList/), and keeps what is POSTed
 * or PUT to any other path (the backups) in memory, to return it on a later GET; a path with
 * neither answers 404.
 *
 *   java stubs/server/publisher/PublisherServer.java PORT [DATA_FOLDER]
 *
 * DATA_FOLDER defaults to stubs/server/data. Point the app at it with -Dpublisher.url=http://127.0.0.1:PORT
 */
package publisher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PublisherServer {
    private final Map<String, byte[]> stored = new ConcurrentHashMap<>();
    private final File dataFolder;
    private final HttpServer server;

    public PublisherServer(int port, File dataFolder) throws IOException {
        this.dataFolder = dataFolder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try (InputStream in = exchange.getRequestBody()) {
            if (method.equals("POST") || method.equals("PUT")) {
                stored.put(path, in.readAllBytes());
                reply(exchange, 200, "text/plain", "stored\n".getBytes());
                return;
            }
        }
        byte[] body = stored.get(path);
        File file = new File(dataFolder, path);
        if (body == null && !path.contains("..") && file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        }
        if (body == null) {
            reply(exchange, 404, "text/plain", "not found\n".getBytes());
        } else {
            reply(exchange, 200, path.endsWith(".png") ? "image/png" : "application/json", body);
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        new PublisherServer(port, data);
        System.out.println("Publisher stand-in on http://127.0.0.1:" + port + " serving " + data);
    }
}
