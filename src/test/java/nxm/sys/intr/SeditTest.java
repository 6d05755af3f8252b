/*
 * Runs SEDIT and PARSE command lines through a fresh launcher session from KernelTest.start and
 * checks what they print. The sedit helper pulls one result out of that printed text, so each
 * assertion compares only the function's output and not the surrounding log. The other tests read
 * the whole output, because their commands share results across one session.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import nxm.sys.lib.KernelTest;

/** SEDIT and PARSE, run from the launcher as a user runs them. */
public class SeditTest {

  /** Runs one SEDIT line that prints its result, and returns that result. */
  private static String sedit(String line) {
    // The line is appended straight after "sedit", so it begins with a space or with a modifier
    // such as "/ob", giving "sedit/ob ...". Carriage returns are dropped so the text compares the
    // same on either line-ending style.
    String out = KernelTest.start("-command=sedit" + line).replace("\r", "");
    // The marker "Output string ='" is 16 characters long, which is where the i + 16 offsets below
    // come from.
    int i = out.indexOf("Output string ='");
    int j = out.lastIndexOf("'");
    // If the marker is missing, or no quote follows it, the whole output is returned, so a failing
    // assertEquals shows everything that was printed.
    if (i < 0 || j < i + 16) return out;
    // For "Output string ='HELLO'", i + 16 points at H and j at the closing quote, giving HELLO.
    // Using lastIndexOf keeps any quotes inside the result.
    return out.substring(i + 16, j);
  }

  @Test
  public void eachFunctionByItsName() {
    // The input text comes first, then an empty second slot, then the function and its arguments.
    // The second slot is the one ArgsTest reads as OSTR.
    String s = " \"Hello World\" \"\" ";
    assertEquals("Hello World!", sedit(s + "APPEND \"!\""));
    assertEquals(">Hello World", sedit(s + "PREPEND \">\""));
    assertEquals("HELLO WORLD", sedit(s + "UPCASE"));
    assertEquals("hello world", sedit(s + "LOCASE"));
    // Indexes are 0-based. BETWEEN excludes its end, so 2 5 takes indexes 2..4 ("llo"), while
    // RANGE 2 4 includes its end and gives the same text.
    assertEquals("llo", sedit(s + "BETWEEN 2 5"));
    // With /legacy=false, negative indexes count back from the length 11: -5 becomes 6 and -1
    // becomes 10. Indexes 6..9 are "Worl".
    assertEquals("Worl", sedit("/legacy=false" + s + "BETWEEN -5 -1"));
    assertEquals("llo", sedit(s + "RANGE 2 4"));
    // The first "o" is at 0-based index 4 and the last at 7. /ob reports the same first match as
    // 5.
    assertEquals("4", sedit(s + "SEARCH \"o\""));
    assertEquals("7", sedit(s + "BSEARCH \"o\""));
    assertEquals("5", sedit("/ob" + s + "SEARCH \"o\""));
    assertEquals("true", sedit(s + "ENDSWITH \"rld\""));
    assertEquals("true", sedit(s + "STARTSWITH \"He\""));
    assertEquals("11", sedit(s + "LENGTH"));
    assertEquals("Hello", sedit(s + "WORD \"ell\""));
    // GSUB replaces every match, while SUB below replaces only the first.
    assertEquals("HeLLo WorLd", sedit(s + "GSUB \"l\" \"L\""));
    assertEquals("HeLlo World", sedit(s + "SUB \"l\" \"L\""));
    // PADR and PADL pad to a total length: 14 - 11 adds three stars and 13 - 11 adds two. PAD +2
    // instead adds two characters to the right.
    assertEquals("Hello World***", sedit(s + "PADR 14 \"*\""));
    assertEquals("**Hello World", sedit(s + "PADL 13 \"*\""));
    assertEquals("Hello World--", sedit(s + "PAD +2 \"-\""));
    // Functions chain left to right, so SUB must match the already upper-cased "WORLD".
    assertEquals("HELLO THERE", sedit(s + "UPCASE SUB \"WORLD\" \"THERE\""));
    assertEquals("Hello", sedit(" \"xxHelloyy\" \"\" TRIM \"y\" \"x\""));
    assertEquals("Hello", sedit(" \"  Hello  \" \"\" STRIM"));
    assertEquals("quoted", sedit(" \"'quoted'\" \"\" STRIP"));
    // ELEMENT counts from 1 (the 3rd element is c), but PARSEDINDEX counts from 0 (C is at 2).
    // NSEARCH finds the second comma of "aa,bb,cc" at index 5.
    assertEquals("c", sedit(" \"a,b,c,d\" \"\" ELEMENT 3 \",\""));
    assertEquals("3", sedit(" \"a,b,c\" \"\" NELEMENTS \",\""));
    assertEquals("b", sedit(" \"a b c\" \"\" PARSE 2"));
    assertEquals("2", sedit(" \"A,B,C\" \"\" PARSEDINDEX \"C\""));
    assertEquals("5", sedit(" \"aa,bb,cc\" \"\" NSEARCH \",\" 2"));
    assertEquals("2", sedit(" \"A=1,B=2,C=3\" \"\" KEY \"B\" \",\""));
    assertEquals("2", sedit("/legacy=false \"A,B,C\" \"\" SELECT \"B\""));
    // Each element is one bit: A=1, B=2, C=4. B|C sets bits 2 + 4 = 6.
    assertEquals("6", sedit(" \"A,B,C\" \"\" MASK \"B|C\""));
    assertEquals("3.14", sedit(" 3.14159 \"\" NFORM \"(F6.2)\""));
    assertEquals("txt", sedit(" \"/a/b/file.txt\" \"\" EXT"));
    // HEAD keeps the trailing slash, and ROOT is TAIL without its extension.
    assertEquals("/a/b/", sedit(" \"/a/b/file.txt\" \"\" HEAD"));
    assertEquals("file.txt", sedit(" \"/a/b/file.txt\" \"\" TAIL"));
    assertEquals("file", sedit(" \"/a/b/file.txt\" \"\" ROOT"));
  }

  @Test
  public void resultsCaretsArraysAndMistakes() {
    // All these commands share one session, so ARR, J, C and Q made by earlier commands are read
    // by later ones. The ^SEDIT(...) in the say line calls the function inside a caret
    // substitution.
    String out = KernelTest.start("-command=set Q 5", "-command=sedit \"a b c\" ARR SPLIT \" \"",
        "-command=sedit ARR J JOIN \"-\"", "-command=sedit \"Q is ^^Q\" C CARETS",
        "-command=say \"^J ^C ^SEDIT(\"x\",UPCASE)\"", "-command=sedit \"x\" \"\" NOSUCH").replace("\r", "");
    // The traced result: J is "a-b-c", CARETS turns the text holding ^^Q into "Q is 5", and the
    // inline SEDIT upper-cases x to X.
    assertTrue(out, out.contains("a-b-c Q is 5 X"));
    // An unknown function is reported by name in the printed output.
    assertTrue(out, out.contains("Unsupported function: NOSUCH"));
  }

  @Test
  public void parseSplitsACommandLine() {
    // PARSE stores three results from the command line it is given. The second PARSE uses a
    // command name that does not exist.
    String out = KernelTest.start("-command=parse \"say/bg hello\" PN PS PO", "-command=say \"^PN ^PS ^PO\"",
        "-command=parse \"nosuch x\" PN PS PO", "-command=say \"[^PN] ^PS\"").replace("\r", "");
    assertTrue(out, out.contains("SAY I SYS"));
    // For an unknown command the first result is empty and the second is U.
    assertTrue(out, out.contains("[] U"));
  }
}
