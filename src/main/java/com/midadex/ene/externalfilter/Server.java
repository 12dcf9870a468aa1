/*
 * Starts an embedded Jetty HTTP server that serves the external filter Servlet at the root path.
 * The command-line arguments are read in order: port, DTD location, config file and dgraph port.
 * The last three become the init parameters the Servlet reads in init. Any bad or missing
 * argument, or a failure during start, prints a message and exits with status -1.
 */
package com.midadex.ene.externalfilter;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpServer;
import org.mortbay.http.SocketListener;
import org.mortbay.jetty.servlet.ServletHandler;
import org.mortbay.jetty.servlet.ServletHolder;

/**
 * The basic webserver, using Jetty internals to set up the Servlet.
 */

public class Server {
  public static void main(String[] argv) {

    /* Arguments: port, DTD location, config file, dgraph port. */
    HttpServer server = new HttpServer();
    SocketListener listener = new SocketListener();
    try {
      // An empty argv also lands in this catch, since argv[0] throws
      // ArrayIndexOutOfBoundsException and is handled like a bad number.
      listener.setPort(Integer.parseInt(argv[0]));
    } catch (Exception e) {
      System.err.println("Invalid/missing port argument on command line");
      System.exit(-1);
    }

    server.addListener(listener);
    HttpContext context = server.getContext("/");
    ServletHandler handler = new ServletHandler();
    ServletHolder holder =
        handler.addServlet("External Filter Server", "/", "com.midadex.ene.externalfilter.Servlet");
    holder.setInitOrder(0); // initialize the servlet on startup
    try {
      holder.put("dtdloc", argv[1]);
      holder.put("configFile", argv[2]);
      holder.put("dgraphPort", argv[3]);
    } catch (Exception e) {
      System.err.println("Missing command line argument!");
      System.exit(-1);
    }
    context.addHandler(handler);
    server.addContext(context);

    try {
      server.start();
    } catch (Throwable e) {
      System.err.println("Failed to initialize external filter plugin manager: " + e.toString());
      System.exit(-1);
    }
  }
}
