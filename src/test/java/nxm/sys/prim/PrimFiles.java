package nxm.sys.prim;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.KernelTest;
import nxm.sys.lib.Midas;
import nxm.sys.lib.NeXtMidas;
import nxm.sys.lib.Table;

/**
 * Input files for the primitive tests, written and read back through the DataFile API, and runs of
 * the launcher as a user runs the primitives.
 */
public final class PrimFiles {
  private static Midas midas;

  private PrimFiles() {
  }

  /** A context to write and read files in. */
  public static synchronized Midas midas() {
    // One context is made on first use and shared by every helper; synchronized so concurrent
    // callers never make a second.
    if (midas == null) midas = new NeXtMidas(new String[0]).getMidas();
    return midas;
  }

  /** The name (a path without extension) of a file in dir. */
  public static String name(File dir, String root) {
    return new File(dir, root).getPath();
  }

  /**
   * Writes a type 1000 file of the given format, X start and delta; complex formats take the
   * values as real, imaginary pairs.
   * @return its name
   */
  public static String write(File dir, String root, String format, double start, double delta,
      double... values) {
    String name = name(dir, root);
    DataFile df = new DataFile();
    df.init(midas(), name, "1000", format, 0);
    df.setXStart(start);
    df.setXDelta(delta);
    df.open(DataFile.OUTPUT);
    // Complex formats take two values per element, so "CF" with 6 values makes 3 elements.
    Data d = new Data(format, values.length / (format.charAt(0) == 'C' ? 2 : 1));
    double[] buf = d.castD(false);
    System.arraycopy(values, 0, buf, 0, values.length);
    d.uncast(buf, true);
    df.write(d);
    df.close();
    return name;
  }

  /** Writes a type 3000 file with subrecords given as NAME|FORMAT and its records. */
  public static String writeRecords(File dir, String root, String[] subrecs, Table... records) {
    String name = name(dir, root);
    DataFile df = new DataFile();
    df.init(midas(), name, "3000", "NH", 0);
    // split takes a regex, so the bar is escaped; every entry needs a bar or the [1] throws.
    for (String s : subrecs) df.addSubRec(s.split("\\|")[0], s.split("\\|")[1]);
    df.open(DataFile.OUTPUT);
    // Record i of the file is records[i], in the order given.
    for (int i = 0; i < records.length; i++) df.setData(i, records[i]);
    df.close();
    return name;
  }

  /** A record of NAME, value pairs. */
  public static Table record(Object... kv) {
    Table t = new Table();
    // Names and values alternate; an odd count throws at kv[i + 1], a name that isn't a String at
    // the cast.
    for (int i = 0; i < kv.length; i += 2) t.put((String)kv[i], kv[i + 1]);
    return t;
  }

  /** Opens a file for input (the caller closes it). */
  public static DataFile open(String name) {
    DataFile df = new DataFile();
    df.init(midas(), name);
    df.open();
    return df;
  }

  /** All scalars of a file as doubles (complex as real, imaginary pairs; frames one after another). */
  public static double[] values(String name) {
    DataFile df = open(name);
    try {
      // One buffer of doubles for the whole file, so a single read gets every element.
      Data d = df.getDataBuffer((int)df.getSize(), (byte)'D');
      int n = df.read(d);
      double[] all = d.castD(true);
      // all covers every element of the buffer; only the n read are kept: 4 complex elements give
      // 8 doubles, 3 read keep 6. Nothing read gives an empty array; the max guards a buffer of
      // size 0.
      int scalars = (n <= 0) ? 0 : all.length * n / Math.max(1, d.size);
      double[] v = new double[scalars];
      System.arraycopy(all, 0, v, 0, scalars);
      return v;
    } finally {
      df.close();
    }
  }

  /** The records of a type 3000 or 5000 file. */
  public static List<Table> records(String name) {
    DataFile df = open(name);
    try {
      List<Table> l = new ArrayList<Table>();
      for (int i = 0; i < df.getSize(); i++) l.add(df.getDataTable(i));
      return l;
    } finally {
      df.close();
    }
  }

  /** Runs commands as -command= options of the launcher; returns what it printed. */
  public static String run(String... commands) {
    String[] options = new String[commands.length];
    for (int i = 0; i < commands.length; i++) options[i] = "-command=" + commands[i];
    return KernelTest.start(options);
  }

  /** Writes a macro of the given lines (STARTMACRO and ENDMACRO added) and runs it with -script=. */
  public static String runMacro(File dir, String... lines) throws IOException {
    // A unique name in dir, so macros of one test never overwrite each other.
    File f = File.createTempFile("prim", ".mm", dir);
    List<String> all = new ArrayList<String>();
    all.add("startmacro");
    for (String l : lines) all.add("  " + l);
    all.add("endmacro");
    Files.write(f.toPath(), all);
    return KernelTest.start("-script=" + f.getPath());
  }
}
