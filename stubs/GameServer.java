/*
 * A plain stand-in for the game server that GameServerClient talks to; the real server is not
 * rebuilt. An HTTP server on 127.0.0.1 that takes the client's requests through the JVM proxy
 * settings (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, so the client's URLs stay as they
 * are), prints each request URL and answers every request with the reply text it was started
 * with, where {q} stands for the request's query. The default reply, 0|{q}`, gives result 0 and
 * the query back as an encrypted page, which the client reads as its own request, decrypted.
 *
 * Run: java stubs/GameServer.java PORT ['REPLY']
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class GameServer {
    public static final String DEFAULT_REPLY = "0|{q}`";

    public static HttpServer start(int port, String reply) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestURI());
            String query = exchange.getRequestURI().getRawQuery();
            byte body[] = reply.replace("{q}", query == null ? "" : query).getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String args[]) throws IOException {
        start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : DEFAULT_REPLY);
        System.out.println("Game server stand-in on 127.0.0.1:" + args[0]);
    }
}
