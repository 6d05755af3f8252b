/*
 * Runs the operator code generator on a copy of the project's Operators.cnf in a temporary folder.
 * Chosen generated sources are compiled with the system Java compiler against the build output and
 * loaded through a class loader that looks in its own folder first. A generated operator is
 * checked by computing with it. The generated OpId and Operators are compared field by field and
 * lookup by lookup with the built classes, so the generator must reproduce what the build holds.
 * The compile step needs a JDK, because ToolProvider.getSystemJavaCompiler returns null on a
 * runtime without a compiler.
 */
package nxm.sys.libm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The operator generator run on the shipped Operators.cnf, its output in a folder of its own. */
public class GenerateTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Loads the classes of its folder before those of the build, so generated classes replace built ones. */
  private static final class OwnFirst extends URLClassLoader {
    OwnFirst(File dir) throws Exception {
      // The parent is the test's loader, so classes outside the folder, such as Operator, come
      // from the build and are shared, which lets the cast to Operator succeed.
      super(new URL[] { dir.toURI().toURL() }, GenerateTest.class.getClassLoader());
    }

    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      Class<?> c = findLoadedClass(name);
      if (c != null) return c;
      try {
        return findClass(name);
      } catch (ClassNotFoundException e) {
        return super.loadClass(name, resolve);
      }
    }
  }

  /** Copies Operators.cnf to a new folder, generates func there and returns the folder. */
  private File generate(String func) throws Exception {
    File dir = tmp.newFolder();
    Files.copy(new File("src/main/java/nxm/sys/libm/Operators.cnf").toPath(), new File(dir, "Operators.cnf").toPath());
    // The folder path is passed with a trailing separator together with the name to generate.
    Generate.doOpers(dir.getPath() + File.separator, func, false);
    return dir;
  }

  /** Compiles the given sources of dir against the build and loads them before the built classes. */
  private static ClassLoader compile(File dir, String... names) throws Exception {
    File out = new File(dir, "classes");
    out.mkdirs();
    // The folder or jar that the built Operator class came from is the classpath, so generated
    // code links against the build.
    String built = new File(Operator.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    // -implicit:none keeps javac from writing class files for sources it reads only to resolve
    // references, so the output folder holds just the named classes.
    List<String> args = new ArrayList<String>(List.of("-nowarn", "-implicit:none", "-cp", built, "-d", out.getPath()));
    for (String n : names) args.add(new File(dir, n).getPath());
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    // javac returns 0 only when compilation succeeded.
    assertEquals(0, javac.run(null, null, null, args.toArray(new String[0])));
    return new OwnFirst(out);
  }

  @Test
  public void writesWorkingCodeForANamedOperator() throws Exception {
    File dir = generate("MUL");
    assertTrue(new File(dir, "Multiply.java").isFile());
    assertFalse(new File(dir, "OpId.java").exists());               // only for ALL
    Operator mul = (Operator) compile(dir, "Multiply.java").loadClass("nxm.sys.libm.Multiply")
        .getDeclaredConstructor().newInstance();
    // Confirms that the loaded class is the generated one, not the built Multiply.
    assertTrue(mul.getClass() != Multiply.class);
    assertEquals(2, mul.getInputs());
    // (1+2i)(3+4i) = -5+10i and (3+4i)(3+4i) = -7+24i: the second input holds one complex value,
    // and the expected result applies it to both points.
    double[][] v = { { 1, 2, 3, 4 }, { 3, 4 }, new double[4] };     // (1+2i)(3+4i), (3+4i)(3+4i)
    assertEquals(2, mul.process(v, 2, Operator.CCC));
    assertArrayEquals(new double[] { -5, 10, -7, 24 }, v[2], 0);
    int[][] l = { { 2, 3, 4 }, { 5 }, new int[3] };
    // The single int 5 multiplies each of 2, 3 and 4.
    assertEquals(3, mul.process(l, 3, Operator.SSS));
    assertArrayEquals(new int[] { 10, 15, 20 }, l[2]);
    // Multiply must refuse complex input with scalar output.
    assertEquals(Operator.NOSUPPORT, mul.validate('D', 3, Operator.CS));
  }

  @Test
  public void allGivesTheIdsAndNamesOfOpIdAndOperators() throws Exception {
    File dir = generate("ALL");
    assertFalse(new File(dir, "Fft.java").exists());                // NOGEN: written by hand
    // GeneratedFiles.lst names what was written, so it must list Add.java and omit Fft.java.
    String list = new String(Files.readAllBytes(new File(dir, "GeneratedFiles.lst").toPath()));
    assertTrue(list.contains("Add.java") && !list.contains("Fft.java"));
    ClassLoader cl = compile(dir, "OpId.java", "Operators.java");
    Class<?> id = cl.loadClass("nxm.sys.libm.OpId");
    assertTrue(id != OpId.class);
    // Every public field of the built OpId must have the same value in the generated one, and
    // equal counts rule out extra fields.
    for (Field f : OpId.class.getFields()) assertEquals(f.getName(), f.get(null), id.getField(f.getName()).get(null));
    assertEquals(OpId.class.getFields().length, id.getFields().length);
    Class<?> ops = cl.loadClass("nxm.sys.libm.Operators");
    // Every id from 0 to one past MAXOPS must map to the same class, flags and scale, with null on
    // both sides counting as equal.
    for (int i = 0; i <= OpId.MAXOPS + 1; i++) {
      assertEquals("id " + i, describe(Operators.get(i)), describe(ops.getMethod("get", int.class).invoke(null, i)));
    }
    String generated = new String(Files.readAllBytes(new File(dir, "Operators.java").toPath()));
    List<String> names = new ArrayList<String>();
    // Names are taken from the id.equals("...") tests in the generated Operators.java; exactly 115
    // are expected, so a change in how many names Operators.cnf yields shows up here.
    Matcher m = Pattern.compile("id\\.equals\\(\"([^\"]+)\"\\)").matcher(generated);
    while (m.find()) names.add(m.group(1));
    assertEquals(115, names.size());
    for (String n : names) {
      assertEquals(n, describe(Operators.get(n)), describe(ops.getMethod("get", String.class).invoke(null, n)));
    }
  }

  /** Class, flags and scale of an operator. */
  private static String describe(Object op) throws Exception {
    // Null becomes "null" so absent operators compare equal; setAccessible is never called, so
    // flags and scale must be readable from this package.
    if (op == null) return "null";
    Field flags = Operator.class.getDeclaredField("flags"), scale = Operator.class.getDeclaredField("scale");
    return op.getClass().getName() + "(" + flags.getInt(op) + "," + scale.getDouble(op) + ")";
  }
}
