/*
 * Parses a SEDIT line without running it and checks how each Args getter returns the same
 * arguments, by name or by position: upper-casing or keeping case, and keeping or dropping quotes.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** How the getters of a command line treat case and quotes. */
public class ArgsTest {

  @Test
  public void quotedTextKeepsItsCase() {
    Midas M = new NeXtMidas(new String[0]).getMidas();
    // Positions count from 1: ISTR is 1, OSTR is 2, SUB is 3, "a b" is 4 and c is 5.
    Args a = Shell.parseCommand(M, "sedit \"Mixed Case\" out SUB \"a b\" c");
    // getU upper-cases unquoted text (out becomes OUT) but leaves quoted text as typed, without
    // its quotes.
    assertEquals("Mixed Case", a.getU("ISTR"));
    assertEquals("OUT", a.getU("OSTR"));
    assertEquals("a b", a.getU(4));
    assertEquals("C", a.getU(5));
    // getUQ and getQ keep the quotes; getCS keeps the case of unquoted text, and getS upper-cases
    // it.
    assertEquals("\"a b\"", a.getUQ(4));
    assertEquals("\"a b\"", a.getQ(4));
    assertEquals("a b", a.getCS(4));
    assertEquals("c", a.getCS(5));
    assertEquals("C", a.getS(5));
  }
}
