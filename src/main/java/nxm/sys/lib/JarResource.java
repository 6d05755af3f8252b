package nxm.sys.lib;

import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * IO resource for an entry of a JAR (or ZIP) archive, addressed by a URL of
 * the form jar:&lt;archive&gt;!/&lt;entry&gt;, e.g. jar:file:/opt/nxm.jar!/nxm/sys/cfg/commands.cnf.
 * The archive part is found through the resource search, so it may also be
 * a plain or relative name (see {@link IOResource#setURL(String,String,String[],String)}).
 * An entry that is a directory, or the archive root "!/", is a container
 * whose entries can be listed.
 * <p>
 * Archive entries can only be read.
 */
public class JarResource extends IOResource {

  /** The connector between archive and entry. */
  private static final String[] ROOTS = { "!/" };

  private JarFile jar;
  private JarEntry entry;
  /** The entry name within the archive, without leading '/', "" for the root. */
  private String entryName = "";
  private InputStream in;
  private long pos = 0;

  public JarResource() {
  }

  /** Sets the URL, resolving the archive part of the name. */
  @Override
  public void setURL(String url) {
    // The prefix is added when missing, ignoring case, so plain archive names work too.
    if (!url.regionMatches(true, 0, "jar:", 0, 4)) url = "jar:" + url;
    setURL("jar:", ".jar", ROOTS, url);
    int i = urlstr.indexOf("!/");
    // Everything after "!/" is the entry name; without "!/" the root is meant.
    entryName = (i < 0) ? "" : urlstr.substring(i + 2);
    // Drop the loaded archive so load() opens the one named by the new URL.
    jar = null;
    entry = null;
  }

  /** Loads the archive and the entry, if not yet done. Returns false if the
   * archive can not be read. */
  private boolean load() {
    if (jar != null) return true;
    try {
      int i = urlstr.indexOf("!/");
      URL u = new URL(urlstr.substring(0, i + 2));
      JarURLConnection c = (JarURLConnection) u.openConnection();
      jar = c.getJarFile();
      entry = (entryName.length() == 0) ? null : jar.getJarEntry(entryName);
      // Directory entries are stored with a trailing '/'; "nxm/sys" finds the entry "nxm/sys/".
      if (entry == null && entryName.length() > 0 && !entryName.endsWith("/")) {
        JarEntry d = jar.getJarEntry(entryName + "/");
        if (d != null) entry = d;
      }
      return true;
    } catch (IOException e) {
      jar = null;
      entry = null;
      return false;
    }
  }

  /** The entry name as a directory prefix ("" for the root). */
  private String dirPrefix() {
    // "a/b" and "a/b/" both give "a/b/"; the root gives "".
    if (entryName.length() == 0 || entryName.endsWith("/")) return entryName;
    return entryName + "/";
  }

  /** True if the entry is a directory: a directory entry, the root, or a
   * name that other entries lie below. */
  @Override
  public boolean isContainer() {
    if (!load()) return false;
    if (entryName.length() == 0) return true;
    // Without an entry of its own, a name is still a directory when some entry lies below it; this
    // scans the whole archive.
    if (entry != null) return entry.isDirectory();
    String p = dirPrefix();
    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
      if (e.nextElement().getName().startsWith(p)) return true;
    }
    return false;
  }

  @Override
  public boolean exists() {
    if (!load()) return false;
    return entryName.length() == 0 || entry != null || isContainer();
  }

  @Override
  public boolean open() {
    isOpen = false;
    offset = 0;
    if (dir > 0) {
      if (M != null) M.warning("JarResource: can not write to " + urlstr);
      return false;
    }
    // Only file entries can be read; directories, including those without an entry of their own,
    // can not be opened.
    if (!load() || entry == null || entry.isDirectory()) return false;
    try {
      openInput(0);
      isOpen = true;
    } catch (IOException e) {
      if (M != null && M.debug(256)) M.warning("JarResource: can not open " + urlstr + ": " + e);
    }
    return isOpen;
  }

  private void openInput(long off) throws IOException {
    // An entry stream can not go back, so each call starts a new one at byte 0 and skips forward.
    if (in != null) closeIO(in);
    in = jar.getInputStream(entry);
    pos = 0;
    while (pos < off) {
      long k = in.skip(off - pos);
      // skip may return 0 before the end; reading one byte tells the end (-1) from a stall. At the
      // end pos stays below off.
      if (k <= 0) {
        if (in.read() < 0) break;
        k = 1;
      }
      pos += k;
    }
  }

  @Override
  public boolean close() {
    boolean ok = true;
    if (in != null) ok = closeIO(in);
    in = null;
    isOpen = false;
    return ok;
  }

  @Override
  public long getLength() {
    if (!load() || entry == null) return 0;
    // getSize gives -1 when the size is unknown; that is reported as 0.
    return Math.max(entry.getSize(), 0);
  }

  @Override
  public long lastModified() {
    if (!load()) return 0;
    if (entry != null && entry.getTime() > 0) return entry.getTime();
    // An entry without a time takes the time of the archive file.
    return new java.io.File(jar.getName()).lastModified();
  }

  @Override
  public boolean seek(long off) {
    if (off == offset && (in == null || pos == off)) return true;
    // While closed, only the offset is recorded.
    if (!isOpen) {
      offset = off;
      return true;
    }
    try {
      // Going back needs a new stream from the start of the entry.
      if (off < pos) openInput(off);
      else {
        while (pos < off) {
          long k = in.skip(off - pos);
          if (k <= 0) {
            if (in.read() < 0) break;
            k = 1;
          }
          pos += k;
        }
      }
    } catch (IOException e) {
      return false;
    }
    offset = off;
    // False when the entry ended before off; offset is set to off anyway.
    return pos == off;
  }

  @Override
  public int read(byte[] buf, int off, int len) {
    if (in == null) return -1;
    int cnt = readFully(in, buf, off, len);
    if (cnt < 0) return -1;
    pos += cnt;
    offset += cnt;
    return cnt;
  }

  /** Lists the names directly below this directory entry (directories
   * without a trailing '/'), after the filter (which may be null). */
  @Override
  public String[] getEntryList(FilenameFilter filter) {
    if (!load()) return null;
    if (!isContainer()) return null;
    String p = dirPrefix();
    LinkedHashSet<String> names = new LinkedHashSet<String>();
    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
      String n = e.nextElement().getName();
      // Entries outside this directory and the directory's own entry are skipped.
      if (!n.startsWith(p) || n.length() == p.length()) continue;
      n = n.substring(p.length());
      int k = n.indexOf('/');
      // A name right after the prefix that starts with '/' names nothing and is skipped.
      if (k == 0) continue;
      // Deeper entries give only their first level; the set removes repeats and keeps archive
      // order.
      if (k > 0) n = n.substring(0, k);
      names.add(n);
    }
    return filterEntries(filter, names.toArray(EMPTY_STRING_ARRAY));
  }

  /** Returns the resource of an entry of this directory, or null if this is
   * no directory or there is no such entry. */
  @Override
  public IOResource getEntry(String name) {
    if (name == null || !isContainer()) return null;
    int i = urlstr.indexOf("!/");
    String url = urlstr.substring(0, i + 2) + dirPrefix() + name;
    JarResource r = new JarResource();
    r.setContext(M);
    r.setDir(dir);
    r.setType(type);
    // The fields are set directly so the archive name is not searched for again.
    r.urlstr = url;
    r.entryName = dirPrefix() + name;
    r.setQualifiers(qualTable);
    return r.exists() ? r : null;
  }

  public String toString() {
    return "JarResource : " + getURL();
  }
}
