/*
 * Tests BUILD and BLD on option trees that TreeSession makes in a temporary folder. The first test
 * compiles a tree's command, then starts a separate JVM with the folder on its class path to run
 * it. The second checks that a Java syntax error and an unclosed macro block are reported, and
 * that a failed build sets the count to -1. The third checks that a tree's build.props inherit and
 * extend the SYS properties.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.Build;

/** BUILD and BLD: compiling an option tree's code, and the build properties it rests on. */
public class BuildTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void buildCompilesTreeCodeAndTheCommandRunsOnRestart() throws Exception {
    TreeSession s = new TreeSession();
    File tree = s.create(tmp.getRoot(), "BLT");
    TreeSession.write(tree, "intr/Hello.java", TreeSession.hello("BLT"));
    TreeSession.addCommands(tree, "HEL*LO,I,1,NAME=World");
    String out = s.run("build * * blt /count=N");
    assertTrue(out, out.contains("INFO: Build 1 files for opt=BLT"));
    // /count=N leaves the number of files built in result N.
    assertEquals(1, s.M().results.getL("N"));
    assertTrue(new File(tree, "intr/Hello.class").isFile());
    out = s.run("configure +C blt", "bld hello /count=N");
    // BLD names one command, so the message also gives its area and class name.
    assertTrue(out, out.contains("INFO: Build 1 files for opt=BLT area=intr name=Hello"));

    // the shell loads a tree's classes from the class path it starts with
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // The test's own class path plus the temporary root lets the new JVM load the compiled tree
    // classes named by -path=BLT.
    String cp = System.getProperty("java.class.path") + File.pathSeparator + tmp.getRoot().getPath();
    File log = tmp.newFile("run.log");
    Process p = new ProcessBuilder(java, "-cp", cp, "nxm.sys.lib.NeXtMidas", "-path=BLT", "-command=hello",
        "-command=hel Bob /loud").redirectErrorStream(true).redirectOutput(log).start();
    // Closing the child's stdin gives it end of input. The 30-second wait with a forced kill keeps
    // a hung child from stalling the test.
    p.getOutputStream().close();
    boolean done = p.waitFor(30, TimeUnit.SECONDS);
    if (!done) p.destroyForcibly();
    assertTrue("timed out", done);
    String text = new String(Files.readAllBytes(log.toPath())).replace("\r", "");
    // The first call uses the NAME default World, and the second passes Bob with /loud; both names
    // come out upper case.
    assertTrue(text, text.contains("Hello, WORLD!\nHELLO, BOB!"));
  }

  @Test
  public void compileErrorsFailTheBuild() throws IOException {
    TreeSession s = new TreeSession();
    File tree = s.create(tmp.getRoot(), "BLF");
    TreeSession.write(tree, "prim/broken.java", "package nxm.blf.prim;", "public class broken { int x = ; }");
    TreeSession.write(tree, "mcr/open.mm", "startmacro", "  if 1 eq 1", "    say x", "endmacro");
    String out = s.run("build * prim blf /count=N");
    assertTrue(out, out.contains("broken.java:2: error"));
    assertTrue(out, out.contains("** BUILD FAILED: See error messages listed above.  **"));
    assertEquals(-1, s.M().results.getL("N"));
    out = s.run("build open.mm mcr blf");
    assertTrue(out, out.contains("Unclosed IF/ELSEIF/ELSE/ENDIF block"));
  }

  @Test
  public void treePropertiesInheritFromSys() throws IOException {
    TreeSession s = new TreeSession();
    File tree = s.create(tmp.getRoot(), "BLP");
    TreeSession.write(tree, "intr/Hello.java", TreeSession.hello("BLP"));
    // build.codeareas.other is set to prim alone. my.flags builds on the inherited
    // build.java.flags, which resolves to the SYS value.
    TreeSession.write(tree, "cfg/build.props", "build.codeareas.other=prim", "my.flags=${build.java.flags} -parameters");
    String sysFlags = Build.getPropertyStatic("SYS", "build.java.flags");
    assertEquals("-g -nowarn -encoding UTF-8", sysFlags);
    assertEquals(Build.getPropertyStatic("SYS", "build.codeareas.libs"), Build.getPropertyStatic("BLP", "build.codeareas.libs"));
    assertEquals("prim", Build.getPropertyStatic("BLP", "build.codeareas.other"));
    assertEquals(sysFlags + " -parameters", Build.getPropertyStatic("BLP", "my.flags"));
    assertEquals(System.getProperty("java.class.path"), Build.getPropertyStatic("BLP", "build.java.classpath"));
    // the tree's areas leave out intr, so BUILD * finds no code
    String out = s.run("build * * blp /count=N");
    assertTrue(out, out.contains("** BUILD: No |Java|Native| files found."));
    assertEquals(0, s.M().results.getL("N"));
  }
}
