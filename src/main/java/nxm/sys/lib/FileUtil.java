package nxm.sys.lib;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import nxm.sys.inc.ListFile;
import nxm.sys.inc.PlotFile;
import nxm.sys.inc.PlotFileNH;

/**
 * Static helpers for file names and for copying files.
 */
public class FileUtil {

  /** Option for {@link #copyListFile}: carry the input file's header over to the output. */
  public static final String PROPAGATE = "PROPAGATE";

  private FileUtil() {}

  // ---------------------------------------------------------------- names

  /** True if the string starts with a URL protocol of two or more letters
   * (a single letter before ':' is a drive). */
  private static boolean hasProtocol(String s) {
    // indexOf gives -1 for no colon, and a colon at 0 or 1 means an empty or one-letter prefix. So
    // "C:\x" and "C:/x" count as drive paths, not URLs.
    int i = s.indexOf(':');
    if (i < 2 || !Character.isLetter(s.charAt(0))) return false;
    for (int j = 0; j < i; j++) {
      char c = s.charAt(j);
      if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.') return false;
    }
    return true;
  }

  /** Is this a name in the local file system, i.e. a plain path or a
   * "file:" URL (not some other URL). */
  public static boolean isLocalFileName(String name) {
    if (name == null) return false;
    if (name.regionMatches(true, 0, "file:", 0, 5)) return true;
    return !hasProtocol(name);
  }

  /** Converts a "file:" URL to a local file name; a plain path is returned
   * as it is and any other URL gives null. Percent escapes are decoded, e.g.
   * "file:/C:/my%20dir/a.txt" gives "C:/my dir/a.txt" and "file:///tmp/a" gives "/tmp/a".
   */
  public static String toLocalFileName(String url) {
    if (url == null) return null;
    if (!url.regionMatches(true, 0, "file:", 0, 5)) {
      return hasProtocol(url) ? null : url;
    }
    String s = url.substring(5);
    if (s.startsWith("///")) s = s.substring(2);
    else if (s.regionMatches(true, 0, "//localhost/", 0, 12)) s = s.substring(11);
    // "/C:/dir" is a drive path written as a URL path
    if (s.length() > 2 && s.charAt(0) == '/' && Character.isLetter(s.charAt(1)) && s.charAt(2) == ':') {
      // "/C:/dir" becomes "C:/dir". Without this, the leading slash would make a Windows path
      // unusable.
      s = s.substring(1);
    }
    return decodePercent(s);
  }

  /** Decodes %XX escapes (as UTF-8 bytes); a '+' is left as it is. */
  private static String decodePercent(String s) {
    if (s.indexOf('%') < 0) return s;
    // Each decoded byte uses three chars, so a buffer as long as the string always holds one run
    // of escapes.
    byte[] buf = new byte[s.length()];
    StringBuilder sb = new StringBuilder(s.length());
    int i = 0;
    while (i < s.length()) {
      int n = 0;
      // A run of escapes in a row is collected before decoding, so a character written as several
      // UTF-8 escapes decodes whole. A '%' without two hex digits after it, e.g. a trailing "%4",
      // is kept as text.
      while (i + 2 < s.length() && s.charAt(i) == '%' && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
        buf[n++] = (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16);
        i += 3;
      }
      if (n > 0) sb.append(new String(buf, 0, n, java.nio.charset.StandardCharsets.UTF_8));
      else sb.append(s.charAt(i++));
    }
    return sb.toString();
  }

  private static boolean isHex(char c) {
    return Character.digit(c, 16) >= 0;
  }

  /** Does the name start at a root directory, i.e. "/x", "\x" or "C:\x" / "C:/x". */
  public static boolean startsWithRootDir(String name) {
    if (name == null || name.length() == 0) return false;
    char c = name.charAt(0);
    if (c == '/' || c == '\\') return true;
    return name.length() > 2 && Character.isLetter(c) && name.charAt(1) == ':'
        && (name.charAt(2) == '/' || name.charAt(2) == '\\');
  }

  /** Adds a path delimiter to the end of a path that has none.
   * @see FileName#terminatePath(String) */
  public static String terminatePath(String path) {
    return FileName.terminatePath(path);
  }

  /** Returns the canonical local path of a name ("file:" URLs are converted
   * first); other URLs are returned as they are. */
  public static String getCanonicalPath(String name) {
    if (name == null || !isLocalFileName(name)) return name;
    // isLocalFileName was true, so the name is a "file:" URL or has no protocol, and
    // toLocalFileName gives a path, not null.
    File f = new File(toLocalFileName(name));
    try {
      return f.getCanonicalPath();
    } catch (IOException e) {
      // If canonical resolution fails, the absolute path is the fallback, so callers always get a
      // path for a local name.
      return f.getAbsolutePath();
    }
  }

  /** Returns the last modified time of a URL in ms since 1970, or 0 if unknown. */
  public static long lastModified(URL url) {
    if (url == null) return 0;
    if ("file".equalsIgnoreCase(url.getProtocol())) {
      String s = toLocalFileName(url.toString());
      // File.lastModified also gives 0 for a missing file, which matches "0 if unknown".
      return (s == null) ? 0 : new File(s).lastModified();
    }
    URLConnection conn = null;
    try {
      conn = url.openConnection();
      return conn.getLastModified();
    } catch (IOException e) {
      return 0;
    } finally {
      // Only HTTP connections are disconnected; other connection types have no disconnect.
      if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
    }
  }

  // ---------------------------------------------------------------- records

  /** Returns a record definition table with NAME, FORMAT, OFFSET (only when
   * given), SYSTEM and UNITS.
   * @param name the record name, e.g. "POS"
   * @param format the record format, e.g. "VD"
   * @param offset the byte offset in the record, or null for none
   * @param system the coordinate system, e.g. "CARTESIAN"
   * @param units the units name, e.g. "DISTANCE_M"
   */
  public static Table recDef(String name, String format, Integer offset, String system, String units) {
    Table t = new Table();
    t.put("NAME", name);
    t.put("FORMAT", format);
    if (offset != null) t.put("OFFSET", offset);
    if (system != null) t.put("SYSTEM", system);
    if (units != null) t.put("UNITS", units);
    return t;
  }

  /** Returns the file as a PlotFileNH, or null if it is none. */
  public static PlotFileNH asPlotFileNH(PlotFile file) {
    return (file instanceof PlotFileNH) ? (PlotFileNH) file : null;
  }

  // ---------------------------------------------------------------- copies

  /** Copies a file byte for byte.
   * @param M the Midas context
   * @param in the input file name (see {@link #dataFileName})
   * @param out the output file name (a FLAGS=MKDIR qualifier makes its directories)
   * @param bufsize the transfer buffer size in bytes
   * @return the number of bytes copied
   */
  public static long copyBaseFile(Midas M, FileName in, FileName out, int bufsize) {
    return copyBaseFile(M, new BaseFile(M, dataFileName(M, in)), new BaseFile(M, out), bufsize);
  }

  /** The file name itself, or for a name without extension that is not there as it is, the
   * data file of that name (extension "tmp"). */
  public static FileName dataFileName(Midas M, FileName fn) {
    // The name is kept as given when it has an extension, has an empty root, or exists as it is.
    // Only then is "tmp" tried.
    if (fn.getExt().length() > 0 || fn.getRoot().length() == 0 || new BaseFile(M, fn).exists()) return fn;
    // The name is cloned so the caller's FileName keeps its own extension.
    fn = fn.cloneOf();
    fn.setExt("tmp");
    return fn;
  }

  /** Copies a local file byte for byte.
   * @return the number of bytes copied
   */
  public static long copyBaseFile(Midas M, File in, File out) {
    return copyBaseFile(M, new FileName(in.getPath(), true), new FileName(out.getPath(), true),
        BaseFile.BUFFER_SIZE);
  }

  /** Copies a file to another. For a DataFile only its data part (from its
   * data start, for its data size) is copied, e.g. to make a detached copy.
   * @return the number of bytes copied
   */
  public static long copyBaseFile(Midas M, BaseFile in, BaseFile out) {
    return copyBaseFile(M, in, out, BaseFile.BUFFER_SIZE);
  }

  /** Copies a file to another with the given buffer size. The files are
   * opened if they are not open yet; those opened here are closed again.
   * @return the number of bytes copied
   */
  public static long copyBaseFile(Midas M, BaseFile in, BaseFile out, int bufsize) {
    if (bufsize <= 0) bufsize = BaseFile.BUFFER_SIZE;
    boolean openedIn = false, openedOut = false;
    long total = 0;
    try {
      if (!in.isOpen()) {
        // The opens are inside try, so if opening the output fails, an input opened here is still
        // closed.
        if (!in.open(BaseFile.INPUT)) throw new MidasException("Could not open " + in.getURL());
        openedIn = true;
      }
      if (!out.isOpen()) {
        if (!out.open(BaseFile.OUTPUT)) throw new MidasException("Could not open " + out.getURL());
        openedOut = true;
      }
      byte[] buf = new byte[bufsize];
      if (in instanceof DataFile) {
        DataFile df = (DataFile) in;
        long start = (long) df.getDataStart();
        long size = (long) df.getDataSize();
        IOResource io = df.io;
        while (total < size) {
          int n = (int) Math.min(buf.length, size - total);
          // The data part is read at absolute offsets from the data start, so a header before it
          // is never copied. A read of 0 waits and retries until size bytes are copied or the end
          // is reached.
          n = io.read(buf, 0, n, start + total);
          if (n < 0) break;
          if (n == 0) {
            Time.sleep(M.pause);
            continue;
          }
          // A short write is an error, not a partial copy.
          if (out.write(buf, 0, n) != n) throw new MidasException("Error writing " + out.getURL());
          total += n;
        }
      } else {
        while (true) {
          int n = in.read(buf, 0, buf.length);
          if (n < 0) break;
          // A zero-byte read ends the copy, except on a piped input, where more data may still
          // come.
          if (n == 0) {
            // a pipe with no data yet
            if (M.isPiped()) {
              Time.sleep(M.pause);
              continue;
            }
            break;
          }
          if (out.write(buf, 0, n) != n) throw new MidasException("Error writing " + out.getURL());
          total += n;
        }
      }
    } finally {
      // Only files opened here are closed; files the caller opened stay open.
      if (openedOut) out.close();
      if (openedIn) in.close();
    }
    return total;
  }

  /** Copies the records of a list file (e.g. a type 3000 data file or a
   * text file) to another list file.
   * @param M the Midas context
   * @param in the input file name
   * @param out the output file name
   * @param propagate {@link #PROPAGATE} to carry the input header (type, format, axes and
   *        record layout) over to the output (both data files), or null to copy the record
   *        definitions only
   * @param mask what else to propagate with the header (see DataFile.propagate), e.g.
   *        "KEYWORDS|TIMECODE", or "NONE"
   * @return the number of records copied
   */
  public static int copyListFile(Midas M, FileName in, FileName out, String propagate, String mask) {
    BaseFile bi = BaseFile.getInstanceFor(M, in);
    BaseFile bo = BaseFile.getInstanceFor(M, out);
    if (!(bi instanceof ListFile)) throw new MidasException("Not a list file: " + in);
    if (!(bo instanceof ListFile)) throw new MidasException("Not a list file: " + out);
    ListFile li = (ListFile) bi;
    ListFile lo = (ListFile) bo;
    int count = 0;
    if (!bi.open(BaseFile.INPUT)) throw new MidasException("Could not open " + in);
    try {
      if (propagate != null && bi instanceof DataFile && bo instanceof DataFile) {
        ((DataFile) bo).propagate((DataFile) bi, "HEADER|" + mask);
      } else if (!(bo instanceof TextFile)) {
        // A text output takes no record definitions; only its TEXT lines are written.
        lo.setRecordDefs(li.getRecordDefs());
      }
      int rows = (int) li.getNumberOfRows();
      // the size before the open, as some outputs (MAT files) write their header only there
      if (bo instanceof DataFile) ((DataFile) bo).setSize(rows);
      if (!bo.open(BaseFile.OUTPUT)) throw new MidasException("Could not open " + out);
      try {
        for (int i = 0; i < rows; i++) {
          Table t = li.getDataTable(i);
          // A missing row ends the copy early, so the count can be less than rows.
          if (t == null) break;
          if (bo instanceof TextFile) ((TextFile) bo).writeln(t.getS("TEXT"));
          else lo.setData(i, t);
          count++;
        }
      } finally {
        // The output is closed before the input, including on an error.
        bo.close();
      }
    } finally {
      bi.close();
    }
    return count;
  }
}
