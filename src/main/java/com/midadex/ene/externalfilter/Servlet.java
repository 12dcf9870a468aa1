/*
 * Serves filter requests over HTTP by parsing each POST body as XML and dispatching on its root
 * tag to a filter query, a property lookup, a config reload or a process exit. Filters are created
 * by reflection from EXTERNAL_FILTER tags and kept in a name-to-instance map. handleConfig
 * rebuilds that map and getFilter reads it, both synchronized on the servlet. init loads the
 * startup config, then starts a daemon timer whose task exits the process once the dgraph stops
 * answering. Query and property replies are binary DataOutputStream streams, and failures become
 * plain-text 500 replies.
 */
package com.midadex.ene.externalfilter;

import com.midadex.util.Util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This HttpServlet implementation works as a proxy for secondary Java filters.
 *
 * Any non-localhost external filter servlet should be protected by standard servlet security
 * measures!
 */

public class Servlet extends HttpServlet {
  /**
   * File URL form of the DTD location, passed to parseXML as the system ID so that references in
   * each request resolve against it.
   */
  protected String dtdloc;
  protected static final long shutdownTimeout = 10000;
  protected Timer shutdownTimer;
  protected int dgraphPort = 0;

  /** Maps filter names to their instances. */
  private Map filters;

  /**
   * The filter map must exist before handleConfig runs. Any failure reading the startup config,
   * including a missing configFile parameter, ends the process with status -1.
   */
  @Override
  public void init(ServletConfig conf) throws ServletException {
    super.init(conf);

    try {
      /* Create the filter registry. */
      filters = new HashMap();

      /* Read relevant servlet stuff. */
      String dirname = conf.getInitParameter("dtdloc");
      if(dirname != null) {
        dtdloc = new File(dirname).toURL().toString();
      } else {
        System.err.println("Error: dtd location not specified!");
        System.exit(-1);
      }

      final String configFile = conf.getInitParameter("configFile");
      InputStream in = new FileInputStream(configFile);
      Element configTag = parseXML(in);
      in.close();
      handleConfig(configTag, null);

    } catch (Throwable e) {
      System.err.println("Error in servlet initialization:");
      System.err.println(e.toString());
      System.exit(-1);
    }

    dgraphPort = Integer.parseInt(conf.getInitParameter("dgraphPort"));
    // Daemon mode keeps the timer thread from holding the JVM open; the first check runs 10
    // seconds after init and then every 10 seconds.
    shutdownTimer = new Timer(true); // timer runs in daemon mode
    shutdownTimer.schedule(new DgraphMonitorTask(this), shutdownTimeout, shutdownTimeout);
  }

  /**
   * Requests the dgraph stats page on localhost. Any IOException, such as a refused connection or
   * an HTTP error status, counts as not alive.
   */
  protected boolean dgraphIsAlive() {
    try {
      URL url = new URL("http", "localhost", dgraphPort, "/admin?op=stats");
      url.getContent();
    } catch (java.io.IOException e) {
      return false;
    }
    return true;
  }

  public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
      IOException {
    try {
      resp.setContentType("application/octet-stream");

      Element xml = parseXML(req.getInputStream());

      if(xml.getTagName().equals("FILTER")) {
        Filter myFilter = parseFilterAttr(xml);
        String queryString = parseQueryStrAttr(xml);
        handleFilterQuery(myFilter, queryString, resp);

      } else if(xml.getTagName().equals("GET_PROPS")) {
        Filter myFilter = parseFilterAttr(xml);
        String queryString = parseQueryStrAttr(xml);

        List recList = new LinkedList();
        // getElementsByTagName matches RECID elements at any depth and in document order, so the
        // IDs reach the filter in request order.
        NodeList tags = xml.getElementsByTagName("RECID");
        for(int i = 0; i < tags.getLength(); i++) {
          Element recTag = (Element)tags.item(i);
          String id = recTag.getAttribute("ID");
          recList.add(id);
        }
        handlePropertyQuery(Util.listToStrArray(recList), queryString, myFilter, resp);

      } else if(xml.getTagName().equals("EXTERNAL_FILTER_CONFIG")) {
        /* A config request loads classes from the paths it names: take it from this machine only. */
        if(!InetAddress.getByName(req.getRemoteAddr()).isLoopbackAddress())
          throw new ServletException("Config requests are only accepted from localhost");
        handleConfig(xml, resp);
      } else if(xml.getTagName().equals("EXIT")) {
        // Ends the JVM at once with status 0; no reply is written.
        System.exit(0);
      } else {
        /* Unknown request type. */
        throw new ServletException("Unknown request type");
      }
    } catch (Throwable e) {
      // Every failure, including the ServletExceptions thrown by the helpers, becomes a 500 reply
      // through handleError.
      handleError(e, resp);
    }
  }

  /**
   * External general entities are turned off before the builder is made. dtdloc is passed as the
   * system ID for resolving the document's relative references, such as its DTD.
   */
  protected Element parseXML(InputStream is) throws ParserConfigurationException,
      SAXException, IOException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    DocumentBuilder builder = factory.newDocumentBuilder();
    factory.setIgnoringComments(true);
    factory.setValidating(true);
    org.w3c.dom.Document d = builder.parse(is, dtdloc);
    return d.getDocumentElement();
  }

  private Filter parseFilterAttr(Element xml) throws ServletException {
    Filter myFilter = getFilter(xml.getAttribute("FILTER_NAME"));
    if(myFilter == null)
      throw new ServletException("Malformed request: filter does not exist");
    else
      return myFilter;
  }

  /**
   * hasAttribute separates a missing QUERY_STRING, which is rejected, from an empty one, which is
   * passed on as an empty query.
   */
  private String parseQueryStrAttr(Element xml) throws ServletException {
    if(!xml.hasAttribute("QUERY_STRING"))
      throw new ServletException("Malformed request: missing filter query string");
    else
      return xml.getAttribute("QUERY_STRING");
  }


  /* Handle generic errors by passing message back to dgraph. */
  protected void handleError(Throwable e, HttpServletResponse resp) throws IOException {
    resp.setContentType("text/plain");
    resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    PrintWriter pout = resp.getWriter();
    pout.print("Error in Java external filter process: " + e.toString());
    pout.close();
  }

  /**
   * For each record in array order, the reply holds its keys and values as UTF string pairs, then
   * an empty UTF string that ends that record. Example: {color=red} is written as "color", "red",
   * "".
   */
  protected void handlePropertyQuery(String[] recs, String queryString, Filter myFilter,
      HttpServletResponse resp) throws IOException {
    Map[] recArr = myFilter.getProperties(recs, queryString);
    resp.setStatus(HttpServletResponse.SC_OK);

    DataOutputStream os = new DataOutputStream(resp.getOutputStream());
    for(int i = 0; i < recArr.length; i++) {
      writeRecordProperties(recArr[i], os);
      os.writeUTF("");
    }

    os.close();
  }

  /**
   * Keys and values must be Strings or the casts throw ClassCastException; the pairs come out in
   * the map's own iteration order.
   */
  protected void writeRecordProperties(Map m, DataOutputStream os) throws IOException {
    for(Iterator i = m.entrySet().iterator(); i.hasNext();) {
      Map.Entry me = (Map.Entry)i.next();
      os.writeUTF((String)me.getKey());
      os.writeUTF((String)me.getValue());
    }
  }


  /**
   * Handles FILTER query by writing the cache flags and the RecordSpecs to the output stream.
   * Each record spec is written as its spec string, followed by a 4 byte relrank if relranks are
   * assigned.
   */
  protected void handleFilterQuery(Filter myFilter, String queryString, HttpServletResponse resp)
      throws IOException, ServletException {
    // Relranks are always requested; whether they are written depends on isRelRanksAssigned on the
    // result.
    QueryResult qrez = myFilter.query(queryString, true);
    resp.setStatus(HttpServletResponse.SC_OK);
    if(qrez == null)
      throw new ServletException("Filter " + myFilter.getName() + " returned null.");

    DataOutputStream os = new DataOutputStream(resp.getOutputStream());
    boolean relRank = qrez.isRelRanksAssigned(); // must use same relrank for all records
    // Header order: the relrank flag, then the cachable flag, then the expirable flag only when
    // cachable, then the expiry time only when expirable. Example: relranks off, cachable and not
    // expirable writes false, true, false and no time.
    os.writeBoolean(relRank);
    boolean cachable = qrez.isCachable();
    os.writeBoolean(cachable);
    if(cachable) {
      boolean expirable = qrez.isExpirable();
      os.writeBoolean(expirable);
      if(expirable) {
        Date expireDate = qrez.getCacheExpirationTime();
        Util.writeUInt(os, Util.dateToTimeT(expireDate));
      }
    }
    // No count comes before the records; the reader finds their end where the stream closes.
    Iterator i = qrez.iterator();
    while(i.hasNext()) {
      Object o = i.next();
      if(!(o instanceof RecordSpec))
        throw new ServletException("Internal Error");
      RecordSpec recSpec = (RecordSpec)o;
      os.writeUTF(recSpec.getSpec());
      if(relRank) {
        Util.writeUInt(os, recSpec.getRelRank());
      }
    }
    os.close();
  }

  /**
   * Synchronized with getFilter, so a query waits for a reload to finish instead of seeing the
   * cleared map. A filter tag that fails is logged and skipped while the rest still load. Tags
   * that share a NAME leave only the last one registered.
   */
  protected synchronized void handleConfig(Element xml, HttpServletResponse resp) throws Exception {
    clearFilters();
    NodeList tags = xml.getElementsByTagName("EXTERNAL_FILTER");

    for(int i = 0; i < tags.getLength(); i++) {
      Element filterTag = (Element)tags.item(i);
      try {
        configFilter(filterTag);
      } catch (Exception e) {
        /* We won't fail the whole filter config if one fails to initialize. */
        System.err.println("Error initializing an external filter:" + e.toString());
      }
    }

    if(resp != null) {
      resp.setStatus(HttpServletResponse.SC_OK);
      PrintWriter pout = resp.getWriter();
      pout.println("Config processed succesfully!");
      pout.close();
    }
  }

  protected void configFilter(Element filterTag) throws Exception {
    // Missing attributes come back from getAttribute as empty strings, and an empty CLASSPATH
    // makes loadFilter fall back to Class.forName.
    loadFilter(filterTag.getAttribute("NAME"), filterTag.getAttribute("CLASS"), filterTag
        .getAttribute("CLASSPATH"), loadConfig(filterTag));
  }

  /**
   * CONFIG tags are matched at any depth under the filter tag; a repeated NAME keeps the last
   * VALUE.
   */
  Map loadConfig(Element filterTag) {
    Map result = new HashMap();
    NodeList tags = filterTag.getElementsByTagName("CONFIG");
    for(int i = 0; i < tags.getLength(); i++) {
      Element confTag = (Element)tags.item(i);
      result.put(confTag.getAttribute("NAME"), confTag.getAttribute("VALUE"));
    }
    return result;
  }

  protected void clearFilters() {
    filters.clear();
  }

  /**
   * An unregistered name gives null from the map, which fails the instanceof test and throws.
   */
  protected synchronized Filter getFilter(String name) throws ServletException {
    Object filter = filters.get(name);
    if(filter instanceof Filter)
      return (Filter)filter;
    else
      throw new ServletException("Non-existent filter: `" + name + "'");
  }

  /**
   * Given a string of paths delimited by the platform path separator, constructs and returns a
   * URLClassLoader object representing the path
   *
   * @param cp A path-separator-delimited string representing a classpath
   * @throws ServletException
   */
  public static ClassLoader makeClasspathLoader(String cp) throws ServletException {
    // File.pathSeparator is ':' on Unix and ';' on Windows, so on Unix "lib/a.jar:classes/" yields
    // two file URLs. URLClassLoader reads a URL ending in '/' as a directory and any other URL as
    // a jar.
    String[] paths = cp.split(File.pathSeparator);
    URL[] urls = new URL[paths.length];

    for(int i = 0; i < paths.length; i++) {
      try {
        urls[i] = new URL("file", "", paths[i]);
      } catch (MalformedURLException e) {
        throw new ServletException("Invalid classpath element: " + paths[i]);
      }
    }

    // The one-argument constructor makes the system class loader the parent, so classes such as
    // Filter resolve through it.
    return new URLClassLoader(urls);
  }

  private void addFilter(String name, Filter filt) {
    filters.put(name, filt);
  }

  /**
   * Each filter that has a classpath gets its own new loader. newInstance needs an accessible
   * no-argument constructor, and the cast throws ClassCastException if the class is not a Filter.
   * The instance is registered only after initialize returns normally.
   */
  protected void loadFilter(String name, String classname, String classpath, Map config)
      throws Exception {
    Class fclass = null;
    if(classpath != null && !classpath.equals(""))
      fclass = makeClasspathLoader(classpath).loadClass(classname);
    else
      fclass = Class.forName(classname);
    Filter filter = (Filter)fclass.newInstance();
    filter.initialize(name, config);
    addFilter(name, filter);
  }
}
