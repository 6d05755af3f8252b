package nxm.sys.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import nxm.sys.lib.Command;

/**
 * A small web server (used by HTTPSERV). Its pages come from sources ({@link HSource}): a request
 * for "/<name>/rest" goes to the source of that name, with "rest" as the path within it; the
 * root source (if any) takes the requests no other source takes. "/" is sent to the home page
 * when one is given. Each request is answered on a thread of its own.
 */
public class HServer {

  /** The name of the server, used in messages and thread names. */
  private final String name;
  /** The port the server listens on. */
  private final int port;
  /** The web server, null if none could be started. */
  private final HttpServer server;
  /** The threads answering requests. */
  private final ExecutorService pool;
  /** The sources by name. */
  private final Map<String,HSource> sources = new LinkedHashMap<String,HSource>();
  /** The root source, null for none. */
  private HSource root;
  /** The path "/" is sent to, null for none. */
  private final String homepage;
  /** The pages being answered, closed when the server stops. */
  private final Set<HPage> open = ConcurrentHashMap.newKeySet();
  /** The command this server works for. */
  private Command parent;
  private volatile boolean running;

  private HServer(String name, int port, HttpServer server, String homepage) {
    this.name = name;
    this.port = port;
    this.server = server;
    // An empty home page counts as none, so "/" is then routed like any other path.
    this.homepage = (homepage != null && homepage.length() > 0) ? homepage : null;
    // Without a server there is no pool and running stays false, so stopThread returns at once.
    if (server == null) {
      pool = null;
      return;
    }
    // Daemon threads do not keep the JVM alive once the program ends.
    pool = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, name + " " + port);
      t.setDaemon(true);
      return t;
    });
    server.setExecutor(pool);
    // One context for "/" receives every path; routing to the sources is done in handle.
    server.createContext("/", this::handle);
    server.start();
    running = true;
  }

  /**
   * Starts a server on the first free port of port .. port+portRange-1. When none is free, the
   * server returned is not running (see {@link #isRunning()}) and the reason is reported.
   * @param cmd the command the server works for (its context gets the messages)
   * @param name the name of the server
   * @param port the first port to try
   * @param portRange the number of ports to try (at least 1)
   * @param homepage the path "/" is sent to, null or "" for none
   * @param auxList AUX names (separated by ',') whose folders are served too, each as the
   *        source of its (lower case) name; null or "" for none
   */
  public static HServer launch(Command cmd, String name, int port, int portRange, String homepage,
      String auxList) {
    HttpServer hs = null;
    int p = port;
    String reason = null;
    // At least one port is tried, even for a range of 0 or less; port 8080 with range 3 tries
    // 8080, 8081 and 8082. The loop stops at the first port that binds, which leaves p at that
    // port, or else at the last one tried.
    for (int i = 0; i < Math.max(1, portRange) && hs == null; i++) {
      p = port + i;
      try {
        hs = HttpServer.create(new InetSocketAddress(p), 0);
      } catch (IOException e) {
        reason = e.getMessage();
        if (cmd != null && cmd.M != null) cmd.M.warning(name + ": port " + p + ": " + reason);
      }
    }
    if (hs == null && cmd != null && cmd.M != null) {
      cmd.M.warning(name + ": no port free in " + port + ".." + (port + Math.max(1, portRange) - 1));
    }
    // A server is returned even when no port bound, so the caller can test isRunning.
    HServer s = new HServer(name, p, hs, homepage);
    s.parent = cmd;
    if (auxList != null && cmd != null && cmd.M != null) {
      for (String aux : auxList.split(",")) {
        aux = aux.trim();
        if (aux.length() == 0) continue;
        String path = cmd.M.io.getAuxPath(aux);
        if (path == null) cmd.M.warning(name + ": unknown AUX " + aux);
        else s.addSource(new HFiles(aux.toLowerCase(), path));
      }
    }
    if (s.running && cmd != null && cmd.M != null && cmd.verbose) {
      cmd.M.info(name + " listening on port " + p);
    }
    return s;
  }

  /** Sets the command this server works for. */
  public void setParent(Command cmd) {
    parent = cmd;
  }

  /** Adds a source, known by its name. */
  public void addSource(HSource src) {
    addSource(src, false);
  }

  /**
   * Adds a source, known by its name.
   * @param isRoot true to make it the root source, which takes the requests no other source takes
   */
  public synchronized void addSource(HSource src, boolean isRoot) {
    if (isRoot) root = src;
    else sources.put(src.getName(), src);
  }

  /** True while the server runs. */
  public boolean isRunning() {
    return running;
  }

  /** Stops the server; the pages still open are closed. */
  public void stopThread() {
    if (!running) return;
    // running is cleared first so requests that still arrive get 503. The open pages are closed
    // before the pool threads are interrupted.
    running = false;
    server.stop(0);
    for (HPage pg : open) pg.close();
    pool.shutdownNow();
  }

  /** Answers one request: finds its source and lets it answer. */
  private void handle(HttpExchange ex) {
    HPage page = new HPage(ex);
    // The page is registered so that stopThread can close it.
    open.add(page);
    try {
      if (!running) {
        page.sendError(503, "Service Unavailable");
        return;
      }
      // A literal '+' is escaped first because URLDecoder would turn it into a space, while in a
      // path it stands for itself.
      String path = URLDecoder.decode(ex.getRequestURI().getRawPath().replace("+", "%2B"),
          StandardCharsets.UTF_8);
      if (path.equals("/") && homepage != null) {
        page.sendRedirect(homepage);
        return;
      }
      String first = path.substring(1);
      String rest = "";
      int i = first.indexOf('/');
      if (i >= 0) {
        rest = first.substring(i + 1);
        first = first.substring(0, i);
      }
      HSource src;
      synchronized (this) {
        src = sources.get(first);
        // The root source gets the whole path without the leading '/', first part included.
        if (src == null) {
          src = root;
          rest = path.substring(1);
        }
      }
      if (src == null) {
        page.sendError(404, "Not Found");
        return;
      }
      try {
        src.handleRequest(rest, page);
      } catch (RuntimeException e) {
        if (parent != null && parent.M != null) parent.M.warning(name + ": " + e);
        page.sendError(500, "Internal Server Error");
      }
    } finally {
      // Sends the written text as a 200 page if the source sent no answer; otherwise this does
      // nothing.
      page.close();
      open.remove(page);
    }
  }

  public String toString() {
    return "HServer " + name + " port=" + port + (running ? " running" : " stopped");
  }
}
