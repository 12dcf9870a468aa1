/*
 * Integration tests that start the stub dgraph and the filter Server as separate JVM processes,
 * then send XML requests by HTTP POST and check the replies. One dgraph and one server are shared
 * by the class. Tests that change or end a server start their own processes. Every process goes
 * into started, so the teardown kills them all. FILTER and GET_PROPS replies are read with
 * DataInputStream in the order they are written: booleans, unsigned 32-bit numbers and
 * modified-UTF-8 strings. Failures come back as HTTP 500 with a plain-text reason.
 */
package com.midadex.ene.externalfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the dgraph stand-in and the Server as the README starts them, and talks to them over HTTP. */
public class ServerTest {
  /**
   * Child processes run on the same runtime as the test JVM.
   */
  private static final String JAVA = System.getProperty("java.home") + "/bin/java";
  /**
   * The server child gets the test JVM's classpath, so it sees the compiled main classes; one test
   * swaps target/classes in it for a jar.
   */
  private static final String CLASSPATH = System.getProperty("java.class.path");
  private static final List<Process> started = new ArrayList<>();
  private static int dgraphPort;
  private static int port;

  @BeforeClass
  public static void startShared() throws Exception {
    // The dgraph starts first because the server is given its port and exits once the dgraph is
    // gone.
    dgraphPort = freePort();
    startDgraph(dgraphPort);
    port = freePort();
    startServer(CLASSPATH, port, dgraphPort);
  }

  @AfterClass
  public static void stopAll() {
    // Kills every launched process, including those a test already ended.
    started.forEach(Process::destroyForcibly);
  }

  @Test
  public void filterQueryWritesFlagsExpiryAndRecords() throws Exception {
    // Seconds, the unit of the expiry the server writes.
    long now = System.currentTimeMillis() / 1000;
    DataInputStream in = answer(port, "<FILTER FILTER_NAME=\"test\" QUERY_STRING=\"1-3:5/7\"/>");
    assertTrue(in.readBoolean()); // relranks assigned
    assertTrue(in.readBoolean()); // cachable
    assertTrue(in.readBoolean()); // expirable
    // Expiry should be 60 s after the request, with 5 s of slack for process lag: a now of 1000
    // accepts 1055 to 1065.
    assertTrue(Math.abs(readUInt(in) - (now + 60)) <= 5);
    // From "1-3:5/7" the records 1, 2 and 3 carry relrank 5 and record 7 carries 0.
    String[] specs = {"1", "2", "3", "7"};
    long[] relRanks = {5, 5, 5, 0};
    for(int i = 0; i < specs.length; i++) {
      assertEquals(specs[i], in.readUTF());
      assertEquals(relRanks[i], readUInt(in));
    }
    // -1 shows the stream ends right after the last record.
    assertEquals(-1, in.read());
  }

  @Test
  public void getPropsWritesEachRecordsPropertiesThenEmptyString() throws Exception {
    DataInputStream in = answer(port, "<GET_PROPS FILTER_NAME=\"test\" QUERY_STRING=\"q\">"
        + "<RECID ID=\"1\"/><RECID ID=\"2\"/></GET_PROPS>");
    for(String id : new String[] {"1", "2"}) {
      Map<String, String> props = new HashMap<>();
      // Each record is a run of key/value string pairs that ends with an empty key; the next
      // record starts right after that key.
      for(String key = in.readUTF(); !key.isEmpty(); key = in.readUTF())
        props.put(key, in.readUTF());
      assertEquals(Map.of("query", "q", "spec", id), props);
    }
    assertEquals(-1, in.read());
  }

  /* The server runs without TestFilter on its classpath, so only a CLASSPATH jar can give it. */
  @Test
  public void reconfigureReplacesRegistryAndLoadsFilterFromJar() throws Exception {
    // Absolute, because that is how the directory appears in CLASSPATH.
    String classes = new File("target/classes").getAbsolutePath();
    int own = freePort();
    // Without TestFilter, the configured "test" filter is absent but "null" still loads, as the
    // checks below expect.
    startServer(CLASSPATH.replace(classes, jar(false).getPath()), own, dgraphPort);
    assertError(own, "<FILTER FILTER_NAME=\"test\" QUERY_STRING=\"1\"/>", "Non-existent filter");
    // The first non-loopback IPv4 address of this host, so the request comes from an address other
    // than localhost; with none, that check is skipped.
    Optional<InetAddress> remote = NetworkInterface.networkInterfaces()
        .flatMap(NetworkInterface::inetAddresses)
        .filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).findFirst();
    if(remote.isPresent()) // only this machine may reconfigure: the registry stays
      assertEquals(500, post(remote.get().getHostAddress(), own, "<EXTERNAL_FILTER_CONFIG/>")
          .getResponseCode());
    assertError(own, "<FILTER FILTER_NAME=\"null\" QUERY_STRING=\"1\"/>", "returned null");

    // "plain" loads TestFilter from the jar named in its CLASSPATH attribute with relRanks off;
    // "broken" names a class that does not exist, yet the reply still reports success.
    HttpURLConnection c = post(own, "<EXTERNAL_FILTER_CONFIG>"
        + "<EXTERNAL_FILTER NAME=\"plain\" CLASS=\"com.midadex.ene.externalfilter.TestFilter\""
        + " CLASSPATH=\"" + jar(true).getPath() + "\"><CONFIG NAME=\"relRanks\" VALUE=\"false\"/>"
        + "</EXTERNAL_FILTER><EXTERNAL_FILTER NAME=\"broken\" CLASS=\"no.such.Filter\"/>"
        + "</EXTERNAL_FILTER_CONFIG>");
    assertEquals("Config processed succesfully!", text(c.getInputStream()).trim());
    // "null" is gone, so the new config replaced the registry rather than adding to it.
    assertError(own, "<FILTER FILTER_NAME=\"null\" QUERY_STRING=\"1\"/>", "Non-existent filter");
    DataInputStream in = answer(own, "<FILTER FILTER_NAME=\"plain\" QUERY_STRING=\"4:9\"/>");
    assertFalse(in.readBoolean()); // relranks assigned
    assertFalse(in.readBoolean()); // cachable
    // With relranks and caching off, no expiry and no relrank follow, so "4:9" yields only the
    // spec "4".
    assertEquals("4", in.readUTF());
    assertEquals(-1, in.read());
  }

  @Test
  public void exitEndsTheServerWithStatusZero() throws Exception {
    int own = freePort();
    Process server = startServer(CLASSPATH, own, dgraphPort);
    try {
      // getResponseCode sends the request and waits; the process ends before it replies, hence the
      // expected IOException.
      post(own, "<EXIT/>").getResponseCode();
    } catch (IOException expected) {
      // the process ends before it answers
    }
    // waitFor returns false if the 20 s pass first.
    assertTrue(server.waitFor(20, TimeUnit.SECONDS));
    assertEquals(0, server.exitValue());
  }

  @Test
  public void serverExitsWithStatusZeroOnceTheDgraphStops() throws Exception {
    int ownDgraphPort = freePort();
    Process dgraph = startDgraph(ownDgraphPort);
    Process server = startServer(CLASSPATH, freePort(), ownDgraphPort);
    // The server should notice the dgraph is gone and exit 0 within the 25 s wait.
    dgraph.destroy();
    assertTrue(server.waitFor(25, TimeUnit.SECONDS));
    assertEquals(0, server.exitValue());
  }

  @Test
  public void badRequestsAnswer500WithTheReason() throws Exception {
    assertError(port, "<NO_SUCH_REQUEST/>", "Unknown request type");
    assertError(port, "<FILTER FILTER_NAME=\"test\"/>", "missing filter query string");
    assertError(port, "<FILTER FILTER_NAME=\"test\" QUERY_STRING=\"1:-1\"/>",
        "Relrank out of bounds: -1");
    assertError(port, "<FILTER FILTER_NAME=\"null\" QUERY_STRING=\"1\"/>", "Filter null returned null.");
  }

  @Test
  public void badCommandLineExitsWithStatus255() throws Exception {
    // With no arguments the port check fails; a port alone lacks the other arguments. Both must
    // exit with 255.
    assertBadStart("Invalid/missing port argument on command line");
    assertBadStart("Missing command line argument!", "0");
  }

  private static void assertBadStart(String message, String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of(JAVA, "-cp", CLASSPATH, Server.class.getName()));
    command.addAll(List.of(args));
    // Merging stderr catches the message on either stream; reading all output before waitFor keeps
    // the child from blocking on a full pipe.
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = text(p.getInputStream());
    assertEquals(255, p.waitFor());
    assertTrue(output, output.contains(message));
  }

  private static void assertError(int port, String xml, String reason) throws IOException {
    HttpURLConnection c = post(port, xml);
    assertEquals(500, c.getResponseCode());
    // startsWith allows a charset parameter after the type.
    assertTrue(c.getContentType().startsWith("text/plain"));
    // For a 500 the body comes from the error stream, not getInputStream.
    String body = text(c.getErrorStream());
    assertTrue(body, body.startsWith("Error in Java external filter process: "));
    assertTrue(body, body.contains(reason));
  }

  private static Process startDgraph(int port) throws Exception {
    // The launcher compiles and runs the single source file directly.
    return start(port, JAVA, "stubs/Dgraph.java", Integer.toString(port));
  }

  private static Process startServer(String classpath, int port, int dgraphPort) throws Exception {
    // Arguments in order: server port, config directory, filter config file, dgraph port.
    return start(port, JAVA, "-cp", classpath, Server.class.getName(), Integer.toString(port),
        "conf", "conf/filters.xml", Integer.toString(dgraphPort));
  }

  /* Starts a process and waits until it listens on the port. */
  private static Process start(int port, String... command) throws Exception {
    Process p = new ProcessBuilder(command).inheritIO().start();
    started.add(p);
    // Polls every 200 ms for up to 30 s; a successful connect means the process listens.
    for(long end = System.currentTimeMillis() + 30000; ; Thread.sleep(200)) {
      try (Socket s = new Socket("localhost", port)) {
        return p;
      } catch (IOException notYet) {
        // Fails at once if the process died or the deadline passed, otherwise sleeps and retries.
        assertTrue("not listening on " + port, p.isAlive() && System.currentTimeMillis() < end);
      }
    }
  }

  private static int freePort() throws IOException {
    // Port 0 lets the OS choose; the socket closes on return so a child can bind the port.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  private static HttpURLConnection post(int port, String xml) throws IOException {
    return post("localhost", port, xml);
  }

  private static HttpURLConnection post(String host, int port, String xml) throws IOException {
    HttpURLConnection c = (HttpURLConnection)new URL("http://" + host + ":" + port + "/").openConnection();
    // Output enabled makes this a POST; the request goes out when the response is first read.
    c.setDoOutput(true);
    c.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
    return c;
  }

  private static DataInputStream answer(int port, String xml) throws IOException {
    HttpURLConnection c = post(port, xml);
    assertEquals(200, c.getResponseCode());
    return new DataInputStream(c.getInputStream());
  }

  private static long readUInt(DataInputStream in) throws IOException {
    // Masking reads the 32 bits as unsigned: the int -1 becomes 4294967295.
    return in.readInt() & 0xffffffffL;
  }

  private static String text(InputStream in) throws IOException {
    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
  }

  /* Jars the compiled main classes: TestFilter's alone, or all the others. */
  private static File jar(boolean testFilter) throws IOException {
    // Deleted when the test JVM exits.
    File out = File.createTempFile(testFilter ? "testfilter" : "server", ".jar");
    out.deleteOnExit();
    Path root = Paths.get("target/classes");
    try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(out));
        Stream<Path> files = Files.walk(root)) {
      // The cast turns the stream's iterator into an Iterable for the for-each loop.
      for(Path p : (Iterable<Path>)files.filter(Files::isRegularFile)::iterator) {
        String name = root.relativize(p).toString();
        // Matching on the name also takes in TestFilter's nested classes: true keeps only those,
        // false keeps all other classes.
        if(name.contains("TestFilter") == testFilter) {
          jar.putNextEntry(new JarEntry(name));
          Files.copy(p, jar);
        }
      }
    }
    return out;
  }
}
