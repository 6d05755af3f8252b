package nxm.sys.intr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import nxm.sys.lib.Midas;
import nxm.sys.lib.NeXtMidas;

/**
 * A shell opened as the launcher opens it, whose commands are run one by one (files can be written
 * between them) and whose printed text is returned; for the tests of option trees and of the
 * general and messaging intrinsics.
 */
final class TreeSession {
  /**
   * Autoflush makes each println reach the buffer at once.
   */
  private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
  private final PrintStream out = new PrintStream(buf, true);
  final NeXtMidas nm;

  /**
   * System.out is put back in finally even if start-up throws. The start-up text is then dropped,
   * so the first run returns only its own output.
   */
  TreeSession() {
    PrintStream old = System.out;
    System.setOut(out);
    try {
      nm = new NeXtMidas(new String[0]);
    } finally {
      System.setOut(old);
    }
    buf.reset();
  }

  Midas M() {
    return nm.getMidas();
  }

  /** Runs the commands in turn and returns what they printed. */
  String run(String... commands) {
    // While System.out is swapped, printing from any thread goes into this buffer.
    PrintStream old = System.out;
    System.setOut(out);
    try {
      for (String c : commands) nm.getShell().runCommand(c);
    } finally {
      System.setOut(old);
    }
    return printed();
  }

  /** What was printed since the last call (also by commands in the background). */
  String printed() {
    synchronized (buf) { // a write from another thread must not fall between the read and the reset
      String s = buf.toString().replace("\r", "");
      buf.reset();
      return s;
    }
  }

  /** Makes option tree NAME under folder root with OPTION /CREATE; returns the tree folder. */
  File create(File root, String name) {
    // The root ends with a slash, as OPTION expects for a folder.
    run("option " + name + " " + root.getPath() + "/ /create");
    // A tree MINE under root lives in root/nxm/mine.
    return new File(root, "nxm/" + name.toLowerCase());
  }

  /** Writes a file of a tree (folders made as needed). */
  static File write(File tree, String path, String... lines) throws IOException {
    File f = new File(tree, path);
    // The parent is never null, since the path is joined to the tree.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes());
    return f;
  }

  /** Adds lines to the commands.cnf of a tree. */
  static void addCommands(File tree, String... lines) throws IOException {
    // APPEND without CREATE throws if commands.cnf is missing, so the tree must already exist.
    Files.write(new File(tree, "cfg/commands.cnf").toPath(), (String.join("\n", lines) + "\n").getBytes(),
        StandardOpenOption.APPEND);
  }

  /** The source of intrinsic HELLO of tree OPT: says hello to NAME, in capitals with /LOUD. */
  static String[] hello(String opt) {
    // The package comes from the lower-cased tree name, matching the tree folder.
    return new String[] {
        "package nxm." + opt.toLowerCase() + ".intr;",
        "",
        "import nxm.sys.lib.Intrinsic;",
        "",
        "/**",
        " * Says hello to a name. The greeting is written to the terminal,",
        " * in capitals with <b>/LOUD</b>.",
        " */",
        "public class Hello extends Intrinsic {",
        "  @Override",
        "  public int process() {",
        "    String name = MA.getCS(\"NAME\"); // who to greet",
        "    // say it in capitals",
        "    boolean loud = MA.getState(\"/LOUD\", false);",
        "    String text = \"Hello, \" + name + \"!\";",
        "    M.terminal.writeln(loud ? text.toUpperCase() : text);",
        "    return 9;",
        "  }",
        "}"};
  }
}
