/*
 * Stand-in for the purchase lock's licence server, which can't be had. It prints each lock code
 * the phone sends and always refuses: the body of every answer is "false", never "true".
 * Start it with: java stubs/licence-server/LicenceServer.java [port, 8090 by default]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/lock", exchange -> {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            System.out.println("lock code: " + query.substring(query.indexOf('=') + 1));
            byte[] body = "false".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("licence server stand-in refusing on port " + port);
    }
}
