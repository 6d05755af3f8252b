/*
 * Tests the command kernel's startup and parsing rules. It also provides start, which other test
 * classes use to run kernel commands and read what they print. The tests here cover caret
 * substitution of results, argument parsing with defaults and switches, abbreviation lookup in the
 * dictionary, and Table keys, flags and parent chains.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The start and the rules of the command kernel: arguments, dictionary, carets and tables. */
public class KernelTest {

  /** Runs the launcher as main does, with the given options, and returns what it printed. */
  public static String start(String... options) {
    // System.out is shared by the whole process. It is swapped for an autoflushing buffer and
    // restored in finally, even when run throws.
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      new NeXtMidas(options).run();
    } finally {
      System.setOut(out);
    }
    // The captured bytes are decoded with the platform's default charset.
    return buf.toString();
  }

  /**
   * A new context on each call, so no test sees another test's results or settings.
   */
  private static Midas context() {
    return new NeXtMidas(new String[0]).getMidas();
  }

  @Test
  public void startRunsCommandOption() {
    assertTrue(start("-command=say hello").contains("hello"));
  }

  @Test
  public void caretSubstitutionReadsResults() {
    // ^X becomes 5, giving "A5"; ^UNSET names no result, and the output then contains ERROR.
    String text = start("-command=set X 5", "-command=say A^X", "-command=say ^UNSET");
    assertTrue(text, text.contains("A5"));
    assertTrue(text, text.contains("ERROR"));
  }

  @Test
  public void argumentsTakeDefaultsAndSwitches() {
    Midas M = context();
    // The name is upper-cased and gets support letter I. FUNC takes "+C", and OPT falls back to
    // its default, SYS. /WARN=false reads as false, and the /no form turns /LOG off.
    Args a = Shell.parseCommand(M, "configure/warn=false/nolog +C");
    assertEquals("CONFIGURE", a.name);
    assertEquals('I', a.support);
    assertEquals("+C", a.getU("FUNC"));
    assertEquals("SYS", a.getU("OPT"));
    assertFalse(a.getState("/WARN", true));
    assertFalse(a.getNoState("/LOG", true));
    // A leading % gives support letter M, and getCS returns /MFN with its case kept.
    Args b = Shell.parseCommand(M, "%abc /MFN=dir/abc.mm");
    assertEquals('M', b.support);
    assertEquals("dir/abc.mm", b.getCS("/MFN"));
    // "/tmp/x" is taken as the TEXT argument, not as a switch.
    Args c = Shell.parseCommand(M, "say /tmp/x");
    assertEquals("/tmp/x", c.getCS("TEXT"));
  }

  @Test
  public void dictionaryFindsAbbreviations() {
    Dictionary d = context().dictionary;
    // "ST" resolves to STOP even though STARTMACRO also starts with ST, while "STA" reaches
    // STARTMACRO and "S" alone gives null.
    assertEquals("SYNTAX", d.findName("SY"));
    assertEquals("STARTMACRO", d.findName("STA"));
    assertEquals("STOP", d.findName("ST"));
    assertNull(d.findName("S"));
    assertNull(d.findName("NOSUCHCOMMAND"));
  }

  @Test
  public void unknownCommandIsReportedAndShellGoesOn() {
    String text = start("-command=nosuchcommand", "-command=say after");
    assertTrue(text, text.contains("nosuchcommand") || text.contains("NOSUCHCOMMAND"));
    assertTrue(text, text.contains("after"));
  }

  @Test
  public void tableKeysFlagsAndParentChain() {
    Table t = new Table();
    // A dotted key creates a nested table A. Looking up "a.b" finds it, so the match ignores case,
    // and the stored "1" is read back as the number 1.
    t.put("A.B", "1", 32);
    assertEquals(1, t.getL("a.b"));
    assertTrue(t.getTable("A") instanceof Table);
    // After setFlags(8) the two-argument put throws MidasException, yet the put with 16 as its
    // third argument is accepted.
    t.setFlags(8);
    try {
      t.put("C", "2");
      fail("read-only table took a key");
    } catch (MidasException expected) {
    }
    t.put("C", "2", 16);
    assertEquals(2, t.getL("C"));
    Table child = new Table();
    // The child reads C through its previous table, and its root is t. A put on the child does not
    // change t's value.
    child.setPrevious(t);
    assertEquals(2, child.getL("C"));
    assertSame(t, child.getRoot());
    child.put("C", "3");
    assertEquals(2, t.getL("C"));
  }
}
