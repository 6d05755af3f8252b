package nxm.sys.lib;

import java.io.File;
import java.io.FilenameFilter;

/** A class to visit files in a file tree. */

public abstract class FileVisitor {
  private FilenameFilter filter;
  /**
   * Ignored names are joined with '|' and matched as substrings, so a name is skipped if it
   * appears anywhere in this string.
   */
  private String ignore = "CVS";

  public FileVisitor (FilenameFilter nf) {
    filter = nf;
  }

  public void execute (String name) {
    execute(new File(name));
  }
  
  public void addIgnore (String name) {
    // A name already contained in the list, even as part of another entry, is not added again.
    if (ignore.indexOf(name) == -1)
      ignore += "|" + name;
  }

  public boolean isValidArea(File f) {
    if (f.isFile()) return true;

    // Skip an NXM directory nested two levels below another NXM directory
    FileName fn = new FileName(f.getAbsolutePath());
    String [] pn = fn.getPathElements();
    if (pn.length > 2) {
      // pn.length > 2 is needed so that the element two levels above exists.
      String direct = pn[pn.length - 1].toUpperCase();
      String parent = pn[pn.length - 3].toUpperCase();
      if (direct.equals("NXM") && (parent.equals("NXM"))) return false;
    }
    return true;
  }

  /** Recursively visit a directory. */
  public void execute(File file) {
    if (file == null || !file.exists()) {
      return;
    }
    // Substring test: any file whose whole name occurs inside the ignore list is skipped,
    // including short names such as "V".
    if (ignore.indexOf(file.getName()) >= 0) return; // skip CVS and ignores
    if (file.isDirectory()) {
      if (!isValidArea(file)) return;
      // The filter is applied to directory listings as well, so a filter that rejects directory
      // names stops the walk from going down into them.
      String [] files = file.list(filter);
      for (int i = 0; files != null && i < files.length; i++) {
        File f = new File(file, files[i]);
        execute (f);
      }
    } else {
      // Files reached directly (not through a listing) are checked against the filter here before
      // they are visited.
      if (filter.accept(file.getParentFile(),file.getName()))
        visit(file.getAbsolutePath());
    }
  }

  /** The main visit routine. */
  public abstract void visit(String absPath);

}
