/*
 * Stand-in for the dgraph, the search engine server that calls the external filter server.
 * It is not the real dgraph: it only answers the server's liveness check,
 * GET /admin?op=stats, with HTTP 200 on localhost, until it is stopped.
 * Run: java stubs/Dgraph.java <port>
 */

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class Dgraph {
  public static void main(String[] argv) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost",
        Integer.parseInt(argv[0])), 0);
    server.createContext("/admin", exchange -> {
      byte[] body = "stats: up\n".getBytes("UTF-8");
      exchange.getResponseHeaders().set("Content-Type", "text/plain");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }
}
