package nxm.sys.lib;

import nxm.sys.inc.MessageHandler;

/**
 * Helpers for names given the X-Midas way. X-Midas refers to an AUX by its number: n (1, 2 ...)
 * is the n-th AUX of the AUX.READ list and 0 is the AUX.WRITE one. Message handlers of X-Midas
 * commands are named "XM.name".
 */
public class XmUtil {

  private XmUtil() {
  }

  /**
   * Turns an AUX list (names separated by '|', each with an optional leading '-' or '+' or
   * trailing '+') given with X-Midas AUX numbers into one with AUX names, in upper case.
   * @param name the list, e.g. "1|+HOME"
   * @return the list with names, e.g. "DAT|+HOME"; unknown numbers are kept
   */
  public static String checkAuxName(String name) {
    if (name == null) return null;
    StringBuilder sb = new StringBuilder();
    // A limit of -1 keeps empty parts, so "1|" stays "DAT|" with its trailing bar. Case is changed
    // before numbers are mapped.
    String[] parts = name.trim().toUpperCase().split("\\|", -1);
    for (int i = 0; i < parts.length; i++) {
      String p = parts[i].trim();
      String pre = "", post = "";
      // Only one leading sign is taken, and a trailing '+' is taken separately. For example, "+1+"
      // gives pre "+", p "1" and post "+".
      if (p.startsWith("-") || p.startsWith("+")) {
        pre = p.substring(0, 1);
        p = p.substring(1);
      }
      if (p.endsWith("+")) {
        post = "+";
        p = p.substring(0, p.length() - 1);
      }
      // allMatch is true for an empty string, hence the length check. Only an all-digit part is
      // mapped to a name.
      if (p.length() > 0 && p.chars().allMatch(Character::isDigit)) {
        String n = auxForNumber(Integer.parseInt(p));
        if (n != null) p = n;
      }
      if (i > 0) sb.append('|');
      sb.append(pre).append(p).append(post);
    }
    return sb.toString();
  }

  private static String auxForNumber(int n) {
    Midas M = Shell.getSharedMidasContext();
    Object aux = M.results.get("AUX");
    if (!(aux instanceof Table)) return null;
    Table t = (Table) aux;
    if (n == 0) {
      Object w = t.get("WRITE");
      if (w == null) return null;
      String s = w.toString().trim();
      // A leading '-' on the AUX.WRITE entry is not part of its name.
      return s.startsWith("-") ? s.substring(1) : s;
    }
    String[] read = M.io.getReadAux();
    // Numbers count from 1. A number past the end of AUX.READ gives null, so the caller keeps the
    // number.
    return (n <= read.length) ? read[n - 1] : null;
  }

  /**
   * Returns the X-Midas alias (AUX number) of an AUX: its place in the AUX.READ list, 0 for the
   * AUX.WRITE one when not on that list.
   * @return the number as text, or null if the AUX has none
   */
  public static String getAuxAlias(String name) {
    if (name == null) return null;
    String n = name.trim().toUpperCase();
    Midas M = Shell.getSharedMidasContext();
    String[] read = M.io.getReadAux();
    for (int i = 0; i < read.length; i++) {
      // The AUX.READ list is tried first, so an AUX on both lists gets its READ number, never 0.
      if (read[i].equals(n)) return Integer.toString(i + 1);
    }
    String w = auxForNumber(0);
    return (w != null && w.equalsIgnoreCase(n)) ? "0" : null;
  }

  /**
   * Returns the message handler for an X-Midas name "XM.name": the handler registered for
   * "XM.name" in the global registry, else the one for "XM" (a bridge to X-Midas) if that is a
   * message handler.
   * @return the handler, or null if there is none
   */
  public static MessageHandler getXmMessageHandler(String name) {
    if (name == null) return null;
    Object o = Registry.stable.get(name);
    if (o instanceof MessageHandler) return (MessageHandler) o;
    o = Registry.stable.get("XM");
    if (o instanceof MessageHandler) return (MessageHandler) o;
    return null;
  }

  /** the X-Midas plot symbols by number, from 0 */
  private static final String[] XM_SYMBOLS = { "NONE", "PIXELS", "CIRCLES", "SQUARES", "+", "X", "TRIANGLES", "ITRIANGLES" };

  /**
   * Returns the name of an X-Midas plot symbol number: 0 NONE, 1 PIXELS, 2 CIRCLES, 3 SQUARES,
   * 4 +, 5 X, 6 TRIANGLES, 7 ITRIANGLES; a printable character code (33 to 126) is that character
   * as a symbol, "ASCII:c"; a negative number is the same symbol as its positive one.
   * @return the name, or NONE for a number with no symbol
   */
  public static String getXmSymbolName(int id) {
    int n = Math.abs(id);
    if (n < XM_SYMBOLS.length) return XM_SYMBOLS[n];
    // Codes 8 to 32 and 127 and above give NONE.
    if (n > 32 && n < 127) return "ASCII:" + (char)n;
    return "NONE";
  }
}
