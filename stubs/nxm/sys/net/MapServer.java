package nxm.sys.net;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import nxm.sys.libg.LayerMap;
import nxm.sys.libg.MColor;

/**
 * Stands in for the map server that {@link nxm.sys.libg.LayerNMS} asks for map tiles, which can't
 * be had here: a small HTTP server on the loopback address that makes the tiles on this machine.
 * A tile is a 256 by 256 PNG of the area its name gives (see {@link LayerMap}), drawn in the
 * equirectangular projection: the background (the sea), rough outlines of the continents (made up
 * here, not survey data) and a grid of longitude and latitude lines.
 * <p>
 * It answers GET /nms (or any path) ?ver=NMS_1&amp;background=B&amp;options=O&amp;v=3&amp;t=TILE, with B NONE
 * (the default sea blue), a colour name or RRGGBB in hex, and O the options joined by '+': GRID
 * (the default) or NOGRID, NOLAND, ADDLABELS (the tile name in its corner); DEF is the defaults.
 * A bad version or tile name gets HTTP 400 with the reason as text.
 * <pre>
 *   java -cp target/nxm.jar nxm.sys.net.MapServer 8765      # prints its URL, runs until ended
 * </pre>
 * Then the result ENV.MAPSERVER (or the URL key of the layer) set to that URL points LayerNMS at it.
 */
public class MapServer {

  /** the protocol version asked for */
  public static final String VERSION = "NMS_1";
  /** the size of a tile (pixels) */
  public static final int TILE = 256;

  private static final Color SEA = new Color(0x1d3f6e), LAND = new Color(0x8a9a5b), GRID = new Color(0xc8c8c8);

  /** rough outlines of the land, longitude,latitude pairs */
  private static final double[][] LAND_OUTLINES = {
    { -168,66, -140,70, -95,72, -80,63, -60,55, -66,45, -80,25, -97,18, -105,20, -117,32, -125,48, -140,60, -165,60 },
    { -80,10, -60,10, -35,-7, -40,-22, -58,-38, -68,-55, -75,-45, -72,-18, -81,-5 },
    { -17,15, -10,35, 10,37, 32,31, 43,12, 51,11, 40,-15, 33,-27, 20,-35, 12,-17, 9,4, -8,5 },
    { -10,36, -10,44, -5,48, 5,53, 10,57, 25,70, 60,70, 100,78, 140,72, 180,68, 170,60, 140,45, 120,30,
      108,20, 105,10, 95,15, 80,10, 72,20, 57,25, 50,30, 35,36, 27,37, 20,40, 12,44, 3,43 },
    { 113,-22, 130,-12, 142,-11, 153,-27, 146,-39, 135,-34, 115,-34 },
    { -55,60, -20,70, -20,82, -60,82, -72,78 },
    { -180,-72, 180,-72, 180,-90, -180,-90 },
  };

  private final HttpServer server;

  private MapServer (HttpServer s) {
    server = s;
  }

// ------------------------------------------------------------
/**
 * Starts a server on the loopback address.
 *@param port the port (0 for any free one).
 *@return the server.
 *@throws IOException if it can not listen there.
 */
  public static MapServer start (int port) throws IOException {
    HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    MapServer m = new MapServer(s);
    s.createContext("/", m::handle);
    s.start();
    return m;
  }

  /** @return the port it listens on */
  public int getPort () {
    return server.getAddress().getPort();
  }

  /** @return the URL of its tiles, for ENV.MAPSERVER */
  public String getURL () {
    return "http://127.0.0.1:" + getPort() + "/nms";
  }

  /** Stops the server. */
  public void stop () {
    server.stop(0);
  }

  private void handle (HttpExchange x) throws IOException {
    try {
      Map<String, String> q = query(x.getRequestURI().getRawQuery());
      String ver = q.getOrDefault("ver", "");
      String tile = q.getOrDefault("t", "");
      double[] area = LayerMap.tileArea(tile);
      if (!ver.equals(VERSION)) reply(x, 400, "text/plain", ("unknown version '" + ver + "', this is " + VERSION).getBytes(StandardCharsets.UTF_8));
      else if (area == null) reply(x, 400, "text/plain", ("not a tile: '" + tile + "'").getBytes(StandardCharsets.UTF_8));
      else {
        BufferedImage img = makeTile(tile, q.getOrDefault("background", "NONE"), q.getOrDefault("options", "DEF"), TILE, TILE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        reply(x, 200, "image/png", out.toByteArray());
      }
    }
    finally {
      x.close();
    }
  }

  private static void reply (HttpExchange x, int code, String type, byte[] b) throws IOException {
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(code, b.length);
    try (OutputStream o = x.getResponseBody()) {
      o.write(b);
    }
  }

  private static Map<String, String> query (String raw) {
    Map<String, String> m = new HashMap<String, String>();
    if (raw == null) return m;
    for (String kv : raw.split("&")) {
      int i = kv.indexOf('=');
      if (i <= 0) continue;
      m.put(kv.substring(0, i).toLowerCase(), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
    }
    return m;
  }

// ------------------------------------------------------------
/**
 * Draws a tile.
 *@param tile the tile name.
 *@param background NONE, a colour name or RRGGBB.
 *@param options the options joined by '+' (see the class description).
 *@param w the width.
 *@param h the height.
 *@return the image.
 */
  static BufferedImage makeTile (String tile, String background, String options, int w, int h) {
    double[] a = LayerMap.tileArea(tile);
    double west = a[0], south = a[1], east = a[2], north = a[3];
    String opts = "+" + options.toUpperCase() + "+";
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    try {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      Color bg = SEA;
      if (!background.equalsIgnoreCase("NONE")) {
        bg = background.matches("[0-9A-Fa-f]{6}") ? new Color(Integer.parseInt(background, 16)) : MColor.getColor(background);
      }
      g.setColor(bg);
      g.fillRect(0, 0, w, h);
      double sx = w / (east - west), sy = h / (north - south);
      if (!opts.contains("+NOLAND+")) {
        g.setColor(LAND);
        for (double[] o : LAND_OUTLINES) {
          Path2D.Double p = new Path2D.Double();
          for (int i = 0; i < o.length; i += 2) {
            double px = (o[i] - west) * sx, py = (north - o[i + 1]) * sy;
            if (i == 0) p.moveTo(px, py); else p.lineTo(px, py);
          }
          p.closePath();
          g.fill(p);
        }
      }
      if (!opts.contains("+NOGRID+")) {
        // The largest step that puts at least two lines across the tile.
        double step = 0.01;
        for (double s : new double[] { 30, 10, 5, 2, 1, 0.5, 0.2, 0.1, 0.05, 0.02 }) {
          if (s <= (east - west) / 2) { step = s; break; }
        }
        g.setColor(GRID);
        g.setStroke(new BasicStroke(1f));
        for (double v = Math.ceil(west / step) * step; v <= east; v += step) {
          int px = (int)Math.round((v - west) * sx);
          g.drawLine(px, 0, px, h);
        }
        for (double v = Math.ceil(south / step) * step; v <= north; v += step) {
          int py = (int)Math.round((north - v) * sy);
          g.drawLine(0, py, w, py);
        }
      }
      if (opts.contains("+ADDLABELS+")) {
        g.setColor(Color.WHITE);
        g.drawString(tile, 4, 14);
      }
    }
    finally {
      g.dispose();
    }
    return img;
  }

  public static void main (String[] args) throws Exception {
    MapServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println(s.getURL());
  }
}
