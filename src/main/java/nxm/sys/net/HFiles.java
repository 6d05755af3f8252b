package nxm.sys.net;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A source of an {@link HServer} serving the files of a folder: "/<name>/a/b.txt" is the file
 * a/b.txt of the folder, and a folder is listed (or its index.html served). Paths that lead out
 * of the folder are refused.
 */
public class HFiles extends HSource {

  /** The folder served. */
  private final File dir;

  /**
   * @param name the name of the source (the first part of the paths)
   * @param dir the folder served
   */
  public HFiles(String name, String dir) {
    super(name);
    this.dir = new File(dir);
  }

  @Override
  public void handleRequest(String source, HPage page) {
    String m = page.getMethod();
    if (!m.equals("GET") && !m.equals("HEAD")) {
      page.sendError(405, "Method Not Allowed");
      return;
    }
    File f;
    try {
      // Both paths are made canonical so ".." parts and links are resolved before the check. The
      // separator is appended so that a sibling such as "/data2" does not pass for the root
      // "/data"; the root itself is allowed.
      File root = dir.getCanonicalFile();
      f = new File(root, source).getCanonicalFile();
      if (!f.equals(root) && !f.getPath().startsWith(root.getPath() + File.separator)) {
        page.sendError(403, "Forbidden");
        return;
      }
    } catch (IOException e) {
      // A path that cannot be made canonical is answered as missing.
      page.sendError(404, "Not Found");
      return;
    }
    if (f.isDirectory()) {
      File index = new File(f, "index.html");
      if (index.isFile()) f = index;
      else {
        list(f, page);
        return;
      }
    }
    if (!f.isFile() || !f.canRead()) {
      page.sendError(404, "Not Found");
      return;
    }
    String type = URLConnection.guessContentTypeFromName(f.getName());
    page.sendFile(f, (type != null) ? type : "application/octet-stream");
  }

  /** Sends the list of the entries of a folder, as links. */
  private void list(File d, HPage page) {
    String path = page.getPath();
    // The redirect adds the trailing slash so the relative links of the list resolve inside the
    // folder.
    if (!path.endsWith("/")) {
      page.sendRedirect(path + "/");
      return;
    }
    String[] names = d.list();
    // list() returns null when the folder cannot be read; the folder is then listed as empty.
    if (names == null) names = new String[0];
    Arrays.sort(names);
    StringBuilder sb = new StringBuilder("<html><body><h1>").append(esc(path)).append("</h1><ul>\n");
    for (String n : names) {
      String s = new File(d, n).isDirectory() ? n + "/" : n;
      sb.append("<li><a href=\"").append(esc(s)).append("\">").append(esc(s)).append("</a></li>\n");
    }
    sb.append("</ul></body></html>\n");
    page.send(200, "text/html; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
