package nxm.sys.libg;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;

/**
 * The base of the layers that show a map made by a map server: the images of the part of the earth
 * in view, asked for by URL. A subclass says how to ask its server for an area
 * ({@link #drawArea(double, double, double, double, int, int, boolean, String)}, usually through
 * {@link #requestImage(String, int, boolean, int, int)} and {@link #drawImage(BufferedImage,
 * double, double, double, double)}).
 * <p>
 * <b>The server</b> is the URL set with {@link #setURL(String)} (the key URL of a layer table),
 * else the result ENV.MAPSERVER.
 * <p>
 * <b>Tiles.</b> With tiles on, the earth (longitude -180 to 180, latitude -90 to 90) is cut into
 * 2^L by 2^L tiles at level L, each of the tile width and height in pixels; the level drawn is the
 * first whose tiles have at least as many pixels a degree as the plot (and below the number of
 * levels). A tile is named "t" and one quadrant digit a level from the whole earth down: 0 the
 * north-west quarter, 1 north-east, 2 south-west, 3 south-east; "t" is the earth, "t3" its
 * south-east quarter, "t30" the north-west quarter of that. Without tiles one image of the area in
 * view, of the size of the plot, is asked for.
 * <p>
 * <b>Fetching.</b> Images are fetched on the download threads and kept (the last
 * {@link #CACHE_SIZE}) by URL; a plot that is shown draws what it has and again when more arrive.
 * A plot that is not shown (headless, as for an exported image) waits for them.
 */
public abstract class LayerMap extends Layer {

  /** the number of images kept */
  public static final int CACHE_SIZE = 256;
  /** the longest wait (seconds) for an image by a plot that is not shown */
  public static final double WAIT = 20;

  /** the URL of the map server in use (see {@link #getURL()}), set before each draw */
  protected String mapServer;
  private String url;

  private boolean useTiles;
  private int tileLevels, tileWidth, tileHeight;
  private int downloadThreads = 1;
  private ExecutorService pool;
  /**
   * Access order (true) makes get move an entry to the end, so removeEldestEntry drops the least
   * recently used image once there are more than 256. Even a get changes the map, so every access
   * holds the lock.
   */
  private final Map<String, BufferedImage> cache = new LinkedHashMap<String, BufferedImage>(64, 0.75f, true) {
    private static final long serialVersionUID = 1L;
    @Override protected boolean removeEldestEntry (Map.Entry<String, BufferedImage> e) { return size() > CACHE_SIZE; }
  };
  /**
   * One future per URL, so a tile asked for again while it is still coming is not fetched twice.
   */
  private final HashMap<String, Future<BufferedImage>> pending = new HashMap<String, Future<BufferedImage>>();
  /**
   * Written by the download threads and read by the drawing thread.
   */
  private volatile boolean lastOk;
  private volatile String lastError;

// ------------------------------------------------------------
/**
 * Makes a map layer.
 *@param name the layer name.
 */
  protected LayerMap (String name) {
    super(name);
    useTiles = getDefUseTile();
    tileLevels = getDefTileLevels();
    tileWidth = getDefTileWidth();
    tileHeight = getDefTileHeight();
    isBlank = false;
  }

  /** @return true if tiles are used unless set otherwise */
  protected boolean getDefUseTile () { return false; }
  /** @return the number of tile levels unless set otherwise */
  protected int getDefTileLevels () { return 16; }
  /** @return the tile width (pixels) unless set otherwise */
  protected int getDefTileWidth () { return 256; }
  /** @return the tile height (pixels) unless set otherwise */
  protected int getDefTileHeight () { return 256; }

// ------------------------------------------------------------
/**
 * Asks the server for an area and draws it.
 *@param x the west longitude.
 *@param y the south latitude.
 *@param w the width (degrees of longitude).
 *@param h the height (degrees of latitude).
 *@param width the width of the image (pixels).
 *@param height the height of the image (pixels).
 *@param tiled true if the area is a tile.
 *@param tile the tile name (see the class description), or null without tiles.
 *@return 0 on success, else an error code of the subclass.
 */
  protected abstract int drawArea (double x, double y, double w, double h, int width, int height,
                                   boolean tiled, String tile);

  /** Maps show longitude and latitude. */
  @Override
  public int getDefaultView () {
    return 11;
  }

  /** The whole earth. */
  @Override
  public void findRange () {
    x1 = -180; x2 = 180;
    y1 = -90; y2 = 90;
    z1 = 0; z2 = 1;
    a1 = y1; a2 = y2;
  }

// ------------------------------------------------------------
/**
 * Sets the URL of the map server.
 *@param url the URL (null or empty for the result ENV.MAPSERVER).
 */
  public void setURL (String url) {
    // A blank URL falls back to the result ENV.MAPSERVER.
    this.url = (url == null || url.trim().length() == 0) ? null : url.trim();
    mapServer = getURL();
    // Drops the images and pending fetches of the former server.
    clearCache();
    refresh();
  }

// ------------------------------------------------------------
/**
 * Gets the URL of the map server.
 *@return the URL set, else the result ENV.MAPSERVER, else null.
 */
  public String getURL () {
    if (url != null) return url;
    Midas m = (ref instanceof Midas) ? (Midas)ref : Shell.getSharedMidasContext();
    String u = (m != null && m.results != null) ? m.results.getString("ENV.MAPSERVER") : null;
    return (u == null || u.trim().length() == 0) ? null : u.trim();
  }

// ------------------------------------------------------------
/**
 * Tells if the map server answered the last request with an image.
 *@return true if so.
 */
  public boolean isConnected () {
    return lastOk;
  }

  public void setUseTiles (boolean useTiles) {
    if (useTiles == this.useTiles) return;
    this.useTiles = useTiles;
    refresh();
  }
  public boolean getUseTiles () { return useTiles; }

  public void setTileLevels (int n) { tileLevels = Math.max(1, n); refresh(); }
  public int getTileLevels () { return tileLevels; }

// ------------------------------------------------------------
/**
 * Sets the number of threads that fetch images.
 *@param n the number (at least 1).
 */
  public synchronized void setDownloadThreads (int n) {
    n = Math.max(1, n);
    if (n == downloadThreads && pool != null) return;
    downloadThreads = n;
    // Fetches already running finish; the next request makes a pool with the new count.
    if (pool != null) pool.shutdown();
    pool = null;
  }
  public int getDownloadThreads () { return downloadThreads; }

// ------------------------------------------------------------
/**
 * Shows a warning of this layer.
 *@param s the text.
 */
  protected void warn (String s) {
    Shell.warning("Layer" + getName() + ": " + s);
  }

// ------------------------------------------------------------
/**
 * Gets the settings of the layer.
 *@return URL, USETILES, TILELEVELS, DOWNLOADTHREADS.
 *@deprecated the settings are the keys of the layer (URL, UseTiles ...): use their getters.
 */
  @Deprecated
  public Table getConfig () {
    Table t = new Table();
    t.put("URL", (getURL() == null) ? "" : getURL());
    t.put("USETILES", useTiles);
    t.put("TILELEVELS", tileLevels);
    t.put("DOWNLOADTHREADS", downloadThreads);
    return t;
  }

  /** Drops the images kept and those still coming. */
  private synchronized void clearCache () {
    cache.clear();
    for (Future<BufferedImage> f : pending.values()) f.cancel(true);
    pending.clear();
  }

  @Override
  public void close () {
    clearCache();
    synchronized (this) {
      // The threads are daemons, so any left running do not keep the program alive.
      if (pool != null) pool.shutdownNow();
      pool = null;
    }
    super.close();
  }

  private synchronized ExecutorService pool () {
    if (pool == null) {
      pool = Executors.newFixedThreadPool(downloadThreads, new ThreadFactory() {
        @Override public Thread newThread (Runnable r) {
          Thread t = new Thread(r, "Layer" + getName() + "-download");
          t.setDaemon(true);
          return t;
        }
      });
    }
    return pool;
  }

// ------------------------------------------------------------
/**
 * Gets an image from the map server: at once if kept, else fetched on a download thread (a plot
 * that is not shown waits for it; one that is gets null now and is drawn again when it comes).
 *@param url the URL.
 *@param tries the number of tries.
 *@param checkLength true to take an answer only if as long as its Content-Length says.
 *@param width the width the image should have (0 for any).
 *@param height the height the image should have (0 for any).
 *@return the image, or null if it is not (yet) there.
 */
  protected BufferedImage requestImage (final String url, final int tries, final boolean checkLength,
                                        final int width, final int height) {
    Future<BufferedImage> f;
    // Lookup and submit share one lock, so two callers asking for the same URL share one future.
    synchronized (this) {
      BufferedImage img = cache.get(url);
      if (img != null) return img;
      f = pending.get(url);
      if (f == null) {
        f = pool().submit(() -> {
          BufferedImage got = fetch(url, tries, checkLength, width, height);
          synchronized (LayerMap.this) {
            pending.remove(url);
            if (got != null) cache.put(url, got);
          }
          // Refresh runs outside the lock; a plot that is not shown gets the image from its wait
          // instead.
          if (got != null && MP != null && MP.getPanel() != null) {
            refresh();
          }
          return got;
        });
        pending.put(url, f);
      }
    }
    // A shown plot never blocks its draw: it gets null now and is drawn again by the refresh when
    // the image arrives.
    if (MP != null && MP.getPanel() != null && !MP.headless) return null;
    try {
      // Waits at most 20000 ms. A timeout does not stop the fetch; a later image is still cached.
      return f.get((long)(WAIT * 1000), TimeUnit.MILLISECONDS);
    }
    catch (Exception e) {
      warn("no image from " + url + " within " + WAIT + " s");
      return null;
    }
  }

  /** Fetches and decodes an image, trying up to tries times; null if it can not be had. */
  private BufferedImage fetch (String url, int tries, boolean checkLength, int width, int height) {
    String why = null;
    // Always makes at least one try, even when tries is 0 or less.
    for (int k = 0; k < Math.max(1, tries); k++) {
      HttpURLConnection c = null;
      try {
        c = (HttpURLConnection)new URL(url).openConnection();
        // Each try can take up to 15 s, so three tries can outlast WAIT.
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        int code = c.getResponseCode();
        if (code != 200) { why = "HTTP " + code; continue; }
        long len = c.getContentLengthLong();
        byte[] b;
        try (InputStream in = c.getInputStream()) {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          byte[] buf = new byte[8192];
          for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
          b = out.toByteArray();
        }
        // Content-Length is -1 when unknown, and the check is then skipped.
        if (checkLength && len >= 0 && b.length != len) { why = "got " + b.length + " of " + len + " bytes"; continue; }
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(b));
        // ImageIO.read gives null when no reader knows the bytes.
        if (img == null) { why = "not an image (" + c.getContentType() + ")"; continue; }
        if ((width > 0 && img.getWidth() != width) || (height > 0 && img.getHeight() != height)) {
          why = "image of " + img.getWidth() + "x" + img.getHeight() + ", not " + width + "x" + height;
          continue;
        }
        lastOk = true;
        lastError = null;
        return img;
      }
      catch (Exception e) {
        why = e.toString();
      }
      finally {
        // finally runs on every continue too, so each try disconnects.
        if (c != null) c.disconnect();
      }
    }
    lastOk = false;
    // Each different failure is told once, not for every tile.
    if (why != null && !why.equals(lastError)) warn("can not get " + url + ": " + why);
    lastError = why;
    return null;
  }

// ------------------------------------------------------------
/**
 * Draws an image over an area of the earth.
 *@param img the image (row 0 at the north).
 *@param x the west longitude.
 *@param y the south latitude.
 *@param w the width (degrees of longitude).
 *@param h the height (degrees of latitude).
 */
  protected void drawImage (BufferedImage img, double x, double y, double w, double h) {
    if (MP != null) MP.drawImage(img, y + h, y, x + w, x);
  }

  @Override
  public void draw (int mode) {
    super.draw(mode);
    if (MP == null || MP.gc == null || !isVisible()) return;
    mapServer = getURL();
    if (mapServer == null) {
      // Warns once until another error is recorded.
      if (lastError == null || !lastError.equals("no URL")) warn("no map server: set URL of the layer or the result ENV.MAPSERVER");
      lastError = "no URL";
      return;
    }
    double xa, xb, ya, yb;
    if (MP.view == 13) { xa = -180; xb = 180; ya = -90; yb = 90; }
    else {
      xa = Math.max(-180, Math.min(MP.rx1, MP.rx2)); xb = Math.min(180, Math.max(MP.rx1, MP.rx2));
      ya = Math.max(-90, Math.min(MP.ry1, MP.ry2)); yb = Math.min(90, Math.max(MP.ry1, MP.ry2));
    }
    // The negated tests also stop on NaN bounds.
    if (!(xb > xa) || !(yb > ya)) return;
    if (!useTiles) {
      int w = Math.max(1, MP.xvy ? MP.iy21 : MP.ix21), h = Math.max(1, MP.xvy ? MP.ix21 : MP.iy21);
      drawArea(xa, ya, xb - xa, yb - ya, w, h, false, null);
      return;
    }
    int level = tileLevel(xb - xa, yb - ya);
    int n = 1 << level;
    double tw = 360.0 / n, th = 180.0 / n;
    // E.g. level 3: 8 tiles of 45 by 22.5 degrees; west edge -10 gives column floor(170/45) = 3.
    // An edge at 180 or -90 would give index n, hence the min.
    int i1 = (int)Math.floor((xa + 180) / tw), i2 = Math.min(n - 1, (int)Math.floor((xb + 180) / tw));
    // Rows count down from latitude 90.
    int j1 = (int)Math.floor((90 - yb) / th), j2 = Math.min(n - 1, (int)Math.floor((90 - ya) / th));
    // Stops asking for tiles when the plot cancels its draw.
    for (int j = Math.max(0, j1); j <= j2 && !MP.cancel; j++) {
      for (int i = Math.max(0, i1); i <= i2 && !MP.cancel; i++) {
        drawArea(-180 + i * tw, 90 - (j + 1) * th, tw, th, tileWidth, tileHeight, true, tileName(level, i, j));
      }
    }
  }

  /** The level of tiles with as many pixels a degree as the plot shows. */
  int tileLevel (double dx, double dy) {
    // Both rates use the larger pixel size. E.g. 1000 px over 90 degrees is 11.1 px a degree;
    // 256-px tiles give 5.7 at level 3 and 11.4 at level 4, so level 4 is used.
    double ppdx = Math.max(MP.ix21, MP.iy21) / Math.max(1e-9, dx), ppdy = Math.max(MP.ix21, MP.iy21) / Math.max(1e-9, dy);
    int level = 0;
    // level < 30 keeps 1 << level and its products within int range.
    while (level < tileLevels - 1 && level < 30
           && ((1 << level) * tileWidth / 360.0 < ppdx || (1 << level) * tileHeight / 180.0 < ppdy)) level++;
    return level;
  }

// ------------------------------------------------------------
/**
 * Gets the name of a tile (see the class description).
 *@param level the level (0 the whole earth).
 *@param i the column, from 0 at longitude -180.
 *@param j the row, from 0 at latitude 90.
 *@return the name, "t" and a quadrant digit a level.
 */
  public static String tileName (int level, int i, int j) {
    StringBuilder sb = new StringBuilder("t");
    for (int k = level - 1; k >= 0; k--) {
      // Bit k of the row gives 2, bit k of the column gives 1, highest level first: level 2,
      // column 3, row 2 is "t31", longitude 90..180, latitude -45..0.
      int q = (((j >> k) & 1) << 1) | ((i >> k) & 1);
      sb.append((char)('0' + q));
    }
    return sb.toString();
  }

// ------------------------------------------------------------
/**
 * Gets the area of a tile.
 *@param tile the tile name (see the class description).
 *@return {west, south, east, north} in degrees, or null for a name that is not a tile.
 */
  public static double[] tileArea (String tile) {
    if (tile == null || !tile.startsWith("t")) return null;
    double w = -180, e = 180, s = -90, n = 90;
    for (int k = 1; k < tile.length(); k++) {
      int q = tile.charAt(k) - '0';
      if (q < 0 || q > 3) return null;
      double mx = (w + e) / 2, my = (s + n) / 2;
      // The reverse of tileName: bit 0 picks the east half, bit 1 the south half. "t" alone is the
      // whole earth.
      if ((q & 1) == 0) e = mx; else w = mx;
      if ((q & 2) == 0) s = my; else n = my;
    }
    return new double[] { w, s, e, n };
  }
}
