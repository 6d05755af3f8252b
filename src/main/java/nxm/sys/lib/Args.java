package nxm.sys.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nxm.sys.inc.MidasReference;

/**
 * A parsed command line: the command, its positional arguments and its switches.
 * <p>
 * A line is <code>NAME/SW1/SW2=value arg1 arg2 KEY=arg3 ...</code>, the arguments separated by
 * commas or white space. Switches are written right after the command name; each is kept under
 * its upper case name with the leading '/', so "/BG" is looked up as <code>getState("/BG")</code>.
 * A switch without a value has the value {@link #STATE_SWITCH_VAL}. The arguments are numbered
 * from 1 and named after the parameters of the command's dictionary entry (P1, P2, ... when the
 * entry gives no name); an argument written KEY=value takes the name KEY. An argument that is
 * not given, or given empty, takes its default from the dictionary entry; a switch listed there
 * as "/SW=value" also has a default.
 * <p>
 * Values are kept as typed and converted by the getters, after "^NAME" caret substitution from
 * the results: getQ gives the text as typed (case and quotes kept), getCS drops the quotes,
 * getUQ upper-cases the text outside quotes, and getS and getU also drop the quotes (quoted
 * text keeps its case). getD, getL, getO, getTable and the other typed getters convert the value.
 */
public class Args implements MidasReference {

  /** The value of a switch given without a value, e.g. "/BG". */
  public static final Object STATE_SWITCH_VAL = new String("TRUE");

  /**
   * Each list is wrapped in commas so the contains check matches whole words only: "EQ" does not
   * match inside ",EQS,".
   */
  private static final String UNARY_TESTS = ",DEFINED,UNDEFINED,TRUE,FALSE,EXISTS,EMPTY,";
  private static final String BINARY_TESTS = ",EQ,NE,GT,GE,LT,LE,EQS,NES,SUBS,";
  private static final String COMPOUND_TESTS = ",AND,OR,XOR,";

  /** The context the values are read from. */
  public Midas M;
  /** The command loaded for this line, if any. */
  public Command cmd;
  /** The line as given. */
  public String cmdline = "";
  /** The command name from the dictionary, "" when the command was not found. */
  public String name = "";
  /** The option tree of the command, e.g. "SYS". */
  public String option = "";
  /**
   * How the command is supported: from the dictionary I (intrinsic), P (primitive), M (macro),
   * O (foreign) and so on; M for a "%NAME" macro in HOMEPATH, '$' for a "$..." operating system
   * line, U when the command is unresolved (not in the dictionary, or named through a caret).
   */
  public char support = 'U';
  /** The number of positional arguments given. */
  public int nargs;

  /** Entry 0 the command, entries 1 to nargs the arguments, then the switches. */
  private final KeyVector<Object> kv = new KeyVector<Object>();
  /**
   * Keys are upper case: switch defaults with their '/', parameter defaults under the parameter
   * name.
   */
  private final Map<String,Object> defaults = new HashMap<String,Object>();
  /**
   * Entry i-1 names argument i.
   */
  private String[] pnames = new String[0];
  private String typedName = "";
  private String rawArgs = "";
  private int lineNumber;

  private Args(Midas M) {
    this.M = M;
  }

  /**
   * Takes every element of an already split line as a positional argument (there is no command
   * name and no switch), e.g. the arguments of a function such as SEDIT(...).
   */
  public Args(Midas M, Parser parser) {
    this(M);
    cmdline = parser.getAll();
    rawArgs = cmdline;
    support = ' ';
    // Entry 0 stands for the command so that arguments start at 1.
    kv.add("", "");
    // named is false, so "A=B" stays one value here.
    for (int i = 1, n = parser.elements(); i <= n; i++) addArg(parser.get(i), false);
  }

  /**
   * Parses one command line and looks its command up in the dictionary of M (by abbreviation).
   * A command that is not found is not an error here: the Args then has support 'U' and name ""
   * (getName() still gives the name as typed), so the caller decides.
   */
  public static Args parseCommand(Midas M, String cmdline) {
    Args a = new Args(M);
    // A null line is taken as empty.
    a.cmdline = (cmdline == null) ? "" : cmdline;
    String line = a.cmdline.trim();
    if (line.length() == 0) {
      // An empty line still gets entry 0, so it has no argument and no command name.
      a.kv.add("", "");
      return a;
    }
    // A "$" line is not split: the whole line is its single entry.
    if (line.charAt(0) == '$') {
      a.support = '$';
      a.typedName = "$";
      a.rawArgs = line.substring(1);
      a.kv.add("$", line);
      return a;
    }
    Parser p = new Parser(line, true, false);
    // The first element holds the command and its attached switches, e.g. "CMD/BG/X=2" gives
    // "CMD", "/BG", "/X=2".
    List<String> parts = split(p.get(1), '/');
    a.typedName = parts.get(0).trim();
    a.rawArgs = rawArgsOf(line);
    String word = a.typedName.toUpperCase();
    // A "%NAME" macro is not looked up in the dictionary.
    if (word.startsWith("%")) {
      a.name = word;
      a.support = 'M';
    }
    else if (word.indexOf('^') < 0 && M != null && M.dictionary != null) {
      Parser entry = M.dictionary.findParser(word);
      if (entry != null) a.setEntry(entry);
    }
    // Entry 0 is keyed by the dictionary name when found, else the typed word upper-cased; its
    // value is the name as typed.
    a.kv.add(a.name.length() > 0 ? a.name : word, a.typedName);
    for (int i = 2, n = p.elements(); i <= n; i++) {
      String t = p.get(i);
      if (isSwitch(t)) a.addSwitch(t);
      else a.addArg(t, true);
    }
    // Attached switches are set after those given as separate elements and replace them: "CMD/X=1
    // A /X=2" leaves /X at 1.
    for (int i = 1; i < parts.size(); i++) a.addSwitch(parts.get(i));
    return a;
  }

  /** Takes name, option, support and parameter defaults from a dictionary entry. */
  private void setEntry(Parser entry) {
    // "FOO;SYS:F" gives name FOO and option SYS; without ';' the whole element is the name and the
    // option is "".
    String s = entry.get(1); // NAME;OPT:abbreviation
    int semi = s.indexOf(';');
    // The ':' is searched only after the ';'.
    int colon = s.indexOf(':', semi + 1);
    name = (semi < 0) ? s : s.substring(0, semi);
    option = (semi < 0) ? "" : s.substring(semi + 1, (colon < 0) ? s.length() : colon);
    String sup = entry.get(2);
    // An empty support element gives 'U'.
    support = sup.length() > 0 ? sup.charAt(0) : 'U';
    List<String> names = new ArrayList<String>();
    // Parameters and switch defaults start at element 4.
    for (int j = 4, n = entry.elements(); j <= n; j++) {
      String f = entry.get(j);
      int eq = f.indexOf('=');
      if (f.startsWith("/")) {
        // "/SW=v" gives default "v" under "/SW"; "/SW" alone gives STATE_SWITCH_VAL.
        defaults.put((eq < 0 ? f : f.substring(0, eq)).toUpperCase(), (eq < 0) ? STATE_SWITCH_VAL : f.substring(eq + 1));
      }
      else {
        // A name needs eq > 0: as second parameter, "FILE=in.tmp" gives name FILE and default
        // "in.tmp", while "5" gives P2 and default "5". Switches do not take a P number.
        String pn = (eq > 0) ? f.substring(0, eq).toUpperCase() : "P" + (names.size() + 1);
        names.add(pn);
        defaults.put(pn, (eq > 0) ? f.substring(eq + 1) : f);
      }
    }
    pnames = names.toArray(new String[names.size()]);
  }

  /** Adds a positional argument; with named set, "KEY=value" gives the argument the name KEY. */
  private void addArg(String token, boolean named) {
    // nargs goes up first, so it is the index of this argument.
    nargs++;
    String key = null;
    String value = token;
    int eq = named ? namedLength(token) : -1;
    if (eq > 0) {
      key = token.substring(0, eq).toUpperCase();
      value = token.substring(eq + 1);
    }
    else if (nargs <= pnames.length) key = pnames[nargs - 1];
    else key = "P" + nargs;
    // Inserted, not added, so arguments stay before the switches that may already be in kv.
    kv.insert(nargs, key, value);
  }

  /** The length of the name in "NAME=value" or "NAME(x)=value", or -1 when the token is no such pair. */
  private static int namedLength(String token) {
    int i = 0;
    // A name is letters and '_', with digits after the first character.
    while (i < token.length() && (Character.isLetter(token.charAt(i)) || token.charAt(i) == '_'
        || (i > 0 && Character.isDigit(token.charAt(i))))) i++;
    // "NAME(x)=" skips past the ')'; without a ')' indexOf gives -1, i becomes 0 and the token is
    // no pair.
    if (i > 0 && i < token.length() && token.charAt(i) == '(') i = token.indexOf(')', i) + 1;
    // "A==B" is a comparison, not a pair; "A=" is a pair with an empty value.
    boolean pair = i > 0 && i < token.length() && token.charAt(i) == '='
        && (i + 1 == token.length() || token.charAt(i + 1) != '=');
    return pair ? i : -1;
  }

  /** True for an argument given as a switch on its own, "/NAME" or "/NAME=value" (not a path). */
  private static boolean isSwitch(String t) {
    if (t.length() < 2 || t.charAt(0) != '/' || !Character.isLetter(t.charAt(1))) return false;
    int eq = t.indexOf('='), sl = t.indexOf('/', 1);
    // "/BG" and "/X=a/b" are switches (no '/', or '=' before the next '/'); "/usr/lib" is a path.
    return sl < 0 || (eq > 0 && eq < sl);
  }

  /** Adds (or replaces) a switch from its text "/NAME" or "/NAME=value". */
  private void addSwitch(String text) {
    String body = text.substring(1);
    int eq = body.indexOf('=');
    String key = "/" + ((eq < 0) ? body : body.substring(0, eq)).trim().toUpperCase();
    // "/" alone or "/=v" has no name and is dropped.
    if (key.length() == 1) return;
    setValue(key, (eq < 0) ? STATE_SWITCH_VAL : body.substring(eq + 1));
  }

  /** Splits text at each sep outside quotes and brackets; each later part keeps its sep. */
  private static List<String> split(String text, char sep) {
    List<String> parts = new ArrayList<String>();
    int depth = 0, start = 0;
    boolean quoted = false;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // Brackets inside quotes do not count, and a closing bracket at depth 0 is ignored.
      if (c == '"') quoted = !quoted;
      else if (quoted) continue;
      else if (c == '(' || c == '[' || c == '{') depth++;
      else if ((c == ')' || c == ']' || c == '}') && depth > 0) depth--;
      else if (c == sep && depth == 0) {
        parts.add(text.substring(start, i));
        start = i;
      }
    }
    parts.add(text.substring(start));
    return parts;
  }

  /** The text of a line after its first element and the delimiter that ends it. */
  private static String rawArgsOf(String line) {
    int i = 0, depth = 0, n = line.length();
    boolean quoted = false;
    for (; i < n; i++) {
      char c = line.charAt(i);
      if (c == '"') quoted = !quoted;
      else if (quoted) continue;
      else if (c == '(' || c == '[' || c == '{') depth++;
      else if ((c == ')' || c == ']' || c == '}') && depth > 0) depth--;
      else if (depth == 0 && (c <= ' ' || c == ',')) break;
    }
    // Skips the white space after the first element, then one comma: "CMD a,b" gives "a,b" and
    // "CMD,a" gives "a".
    if (i < n && line.charAt(i) != ',') while (i < n && line.charAt(i) <= ' ') i++;
    if (i < n && line.charAt(i) == ',') i++;
    return line.substring(i);
  }

  //---------------------------------------------------------------- raw values

  /** The index of the argument or switch named key, or -1. */
  private int indexOf(String key) {
    if (key == null) return -1;
    // Entry 0, the command, never matches; case is ignored and the first match wins.
    for (int i = 1; i < kv.size(); i++)
      if (key.equalsIgnoreCase(kv.getKey(i))) return i;
    return -1;
  }

  /** The given value of key (empty arguments count as not given), else its default, else null. */
  private Object raw(String key) {
    int i = indexOf(key);
    Object v = (i < 0) ? null : kv.get(i);
    // An empty positional argument counts as not given, but a switch with an empty value counts as
    // given.
    if (v != null && !(i <= nargs && "".equals(v))) return v;
    // The macro's switches are used only for a key not on the line at all.
    if (i < 0 && (v = macroSwitch(key)) != null) return v;
    Object d = (key == null) ? null : defaults.get(key.toUpperCase());
    // An empty default counts as no default.
    return (d == null || "".equals(d)) ? null : d;
  }

  /**
   * For a SWITCH line, a switch that the line does not have is one of its macro: from the line
   * that ran the macro (lines[0]), else from the macro's STARTMACRO line (lines[1]). Null if none.
   */
  private Object macroSwitch(String key) {
    if (!name.equals("SWITCH") || key == null || !key.startsWith("/") || M == null || M.macro == null || M.macro.lines == null) return null;
    for (int l = 0; l <= 1; l++) {
      Args a = M.macro.lines[l];
      // Skips the SWITCH line itself when it is the invoking or STARTMACRO line.
      if (a == null || a == this) continue;
      int j = a.indexOf(key);
      // Only switches count (entries past the arguments); the invoking line is tried before
      // STARTMACRO, so its value wins.
      if (j > a.nargs) return a.kv.get(j);
    }
    return null;
  }

  /** The given value of argument i, else its default; "" for an empty argument without default. */
  private Object raw(int i) {
    Object v = (i >= 1 && i <= nargs) ? kv.get(i) : null;
    if (v != null && !"".equals(v)) return v;
    Object d = (i >= 1 && i <= pnames.length) ? defaults.get(pnames[i - 1]) : null;
    // Without a default the given value comes back as it is, "" or null.
    return (d == null || "".equals(d)) ? v : d;
  }

  /** The text of a raw value after caret substitution; "" for a switch without value. */
  private String text(Object raw) {
    if (raw == null) return null;
    // Compared by identity: STATE_SWITCH_VAL is its own String object, so "/X=TRUE" typed out is
    // not taken for a bare switch.
    if (raw == STATE_SWITCH_VAL) return "";
    return evaluateCarets(raw.toString());
  }

  private static String stripQuotes(String s) {
    // At least two characters, so a lone '"' is kept.
    return (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') ? s.substring(1, s.length() - 1) : s;
  }

  /** Upper case outside quotes, quotes dropped. */
  private static String str(String s) {
    return stripQuotes(Parser.toUpperCaseWithQuotes(s));
  }

  private MidasReference ref() {
    // Names resolve against the loaded command when there is one, else against the context.
    return (cmd != null) ? cmd : M;
  }

  public Midas getMidas() {
    return M;
  }

  //---------------------------------------------------------------- strings

  /** The value, upper case outside quotes, without quotes; "" if absent. */
  public String getS(String key) {
    return getS(key, "");
  }

  public String getS(String key, String def) {
    Object r = raw(key);
    return (r == null) ? def : str(text(r));
  }

  public String getS(int i) {
    Object r = raw(i);
    return (r == null) ? "" : str(text(r));
  }

  /** The value upper case outside quotes, without quotes; "" if absent. */
  public String getU(String key) {
    return getU(key, "");
  }

  public String getU(String key, String def) {
    Object r = raw(key);
    return (r == null) ? def : str(text(r));
  }

  public String getU(int i) {
    Object r = raw(i);
    return (r == null) ? "" : str(text(r));
  }

  /** The value as typed, without quotes; "" if absent. */
  public String getCS(String key) {
    return getCS(key, "");
  }

  public String getCS(String key, String def) {
    Object r = raw(key);
    return (r == null) ? def : stripQuotes(text(r));
  }

  /** As getCS, with def when absent and stateDef for a switch given without value. */
  public String getCS(String key, String def, String stateDef) {
    Object r = raw(key);
    // stateDef is used only for a switch given without value.
    return (r == STATE_SWITCH_VAL) ? stateDef : getCS(key, def);
  }

  public String getCS(int i) {
    Object r = raw(i);
    return (r == null) ? "" : stripQuotes(text(r));
  }

  /** The value upper case outside quotes, quotes kept; null if absent. */
  public String getUQ(String key) {
    return getUQ(key, null);
  }

  public String getUQ(String key, String def) {
    Object r = raw(key);
    return (r == null) ? def : Parser.toUpperCaseWithQuotes(text(r));
  }

  public String getUQ(int i) {
    Object r = raw(i);
    return (r == null) ? "" : Parser.toUpperCaseWithQuotes(text(r));
  }

  /** The value as typed, quotes kept; null if absent. */
  public String getQ(String key) {
    return getQ(key, null);
  }

  public String getQ(String key, String def) {
    Object r = raw(key);
    return (r == null) ? def : text(r);
  }

  public String getQ(int i) {
    Object r = raw(i);
    return (r == null) ? "" : text(r);
  }

  /** The value as typed (quotes kept), or null if absent. */
  public String getRaw(String key) {
    return getQ(key, null);
  }

  /** As getCS (flags 0) or getU (flags 1), with def when absent. */
  public String getString(String key, String def, int flags) {
    return ((flags & 1) != 0) ? getU(key, def) : getCS(key, def);
  }

  /** The value as typed without caret substitution ("" for a switch without value), or null. */
  public String get(String key) {
    Object r = raw(key);
    // No caret substitution here, unlike the other getters.
    return (r == null) ? null : (r == STATE_SWITCH_VAL) ? "" : r.toString();
  }

  /** The length of the value: -1 if absent, 0 for a switch given without value. */
  public int getLength(String key) {
    Object r = raw(key);
    // A bare switch gives "" and so length 0.
    return (r == null) ? -1 : stripQuotes(text(r)).length();
  }

  //---------------------------------------------------------------- numbers and states

  public double getD(String key) {
    return getD(key, 0.0);
  }

  /** The value as a number (or expression of results), def if absent or given without value. */
  public double getD(String key, double def) {
    Object r = raw(key);
    // A bare switch gives def, not a number.
    if (r == null || r == STATE_SWITCH_VAL) return def;
    double d = Convert.s2d(str(text(r)), this);
    return d;
  }

  public double getD(int i) {
    Object r = raw(i);
    // An empty argument without default gives 0.0.
    if (r == null || "".equals(r)) return 0.0;
    double d = Convert.s2d(str(text(r)), this);
    return d;
  }

  public float getF(String key, float def) {
    return (float) getD(key, def);
  }

  public int getL(String key) {
    return getL(key, 0);
  }

  public int getL(String key, int def) {
    Object r = raw(key);
    if (r == null || r == STATE_SWITCH_VAL) return def;
    int l = Convert.s2l(str(text(r)), this);
    return l;
  }

  public int getL(int i) {
    return getL(i, 0);
  }

  public int getL(int i, int def) {
    Object r = raw(i);
    if (r == null || "".equals(r)) return def;
    int l = Convert.s2l(str(text(r)), this);
    return l;
  }

  public short getI(String key) {
    // The cast wraps values outside the short range: 70000 gives 4464.
    return (short) getL(key, 0);
  }

  public short getI(String key, short def) {
    return (short) getL(key, def);
  }

  public byte getB(String key, byte def) {
    // The cast wraps values outside the byte range: 200 gives -56.
    return (byte) getL(key, def);
  }

  public boolean getState(String key) {
    return getState(key, false);
  }

  /**
   * The state of a switch or argument: true for a switch given without value, else the value as
   * a boolean (TRUE, FALSE, numbers ...); def when absent or empty.
   */
  public boolean getState(String key, boolean def) {
    Object r = raw(key);
    // A bare switch is always true, whatever def is.
    if (r == STATE_SWITCH_VAL) return true;
    String s = (r == null) ? "" : str(text(r));
    // An absent or empty value gives def.
    if (s.length() == 0) return def;
    boolean z = Convert.o2z(s);
    return z;
  }

  /** The same as {@link #getState(String)}. */
  public boolean getZ(String key) {
    return getState(key, false);
  }

  public boolean getZ(String key, boolean def) {
    return getState(key, def);
  }

  /** The state of switch /X, or the opposite of the state of /NOX, or def if neither is given. */
  public boolean getNoState(String key, boolean def) {
    if (find(key)) return getState(key, def);
    // "/BG" pairs with "/NOBG", "X" with "NOX"; a bare /NOBG makes the state false.
    String no = key.startsWith("/") ? "/NO" + key.substring(1) : "NO" + key;
    return find(no) ? !getState(no, true) : def;
  }

  //---------------------------------------------------------------- objects

  public Object getO(String key) {
    return getO(key, null, false);
  }

  public Object getO(String key, Object def) {
    return getO(key, def, false);
  }

  /**
   * The value as an object: a quoted value is a String, "{...}" a Table, a number a Data, and a
   * name of a result that result's value; else the text (upper case unless cs). def when absent,
   * {@link #STATE_SWITCH_VAL} for a switch given without value.
   */
  public Object getO(String key, Object def, boolean cs) {
    Object r = raw(key);
    if (r == null) return def;
    if (r == STATE_SWITCH_VAL) return r;
    return toObject(text(r), cs);
  }

  public Object getO(int i) {
    Object r = raw(i);
    return (r == null) ? null : toObject(text(r), false);
  }

  private Object toObject(String s, boolean cs) {
    // A quoted value keeps its case even when cs is false.
    if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') return s.substring(1, s.length() - 1);
    String u = Parser.toUpperCaseWithQuotes(s);
    // Table text keeps its case only with cs.
    if (s.startsWith("{")) return new Table(cs ? s : u);
    if (isNumber(s)) return new Data(Double.parseDouble(s));
    // The whole text must be a result name; a name with '(' is looked up as written. An unknown
    // result falls through to the text.
    if (s.length() > 0 && M != null && Results.validNameLength(s, 0) == s.length()) {
      Object v = M.results.get(s.indexOf('(') < 0 ? u : s);
      if (v != null) return v;
    }
    return cs ? s : u;
  }

  private static boolean isNumber(String s) {
    // The first-character check keeps words such as NaN and Infinity as text, which
    // Double.parseDouble would take as numbers.
    if (s.length() == 0 || "+-.0123456789".indexOf(s.charAt(0)) < 0) return false;
    try {
      Double.parseDouble(s);
      return true;
    }
    catch (NumberFormatException e) {
      return false;
    }
  }

  /** The value as a Message (a result holding one), or null. */
  public Message getMessage(String key) {
    Object o = getO(key);
    return (o instanceof Message) ? (Message) o : null;
  }

  /** Argument i as a Time: a result holding a time, a number of seconds or a time string. */
  public Time getTime(int i) {
    return Time.toTime(getO(i));
  }

  public Table getTable(String key) {
    return getTable(key, null, 0);
  }

  public Table getTable(String key, Table def) {
    return getTable(key, def, 0);
  }

  /**
   * The value as a table: a result holding a table, a "{...}" text or a table file.
   * @param def   given when absent or when the value is no table (with flags 32)
   * @param flags 32: a value that is no table gives def instead of an error
   */
  public Table getTable(String key, Table def, int flags) {
    // cs is true so table text keeps its case.
    Object o = getO(key, null, true);
    if (o == null || o == STATE_SWITCH_VAL) return def;
    if (o instanceof Table) return (Table) o;
    try {
      Table t = Convert.o2t(o, M);
      return (t == null) ? def : t;
    }
    catch (RuntimeException e) {
      // Without flag 32 the conversion error goes on to the caller.
      if ((flags & 32) != 0) return def;
      throw e;
    }
  }

  /** The internal key/value list: entry 0 the command, then the arguments, then the switches. */
  public KeyVector<Object> getKV() {
    return kv;
  }

  //---------------------------------------------------------------- choices

  /** The enum constant named (ignoring case, or by unique abbreviation) by the value, else def. */
  public <E extends Enum<E>> E getSelection(String key, E def) {
    String s = getU(key, "");
    if (s.length() == 0) return def;
    E found = null;
    // def must not be null: its class gives the constants to choose from.
    for (E e : def.getDeclaringClass().getEnumConstants()) {
      if (e.name().equalsIgnoreCase(s)) return e;
      // An exact name wins at once; an abbreviation matching two or more constants gives def
      // without a warning.
      if (e.name().toUpperCase().startsWith(s)) found = (found == null) ? e : def;
    }
    if (found == null) M.warning("Invalid " + key + "=" + s + ", using " + def);
    return (found == null) ? def : found;
  }

  /** The 1-based position of the value in the comma separated list, def if absent. */
  public int getSelectionIndex(String key, String list, int def) {
    return getSelectionIndex(key, list, def, 0);
  }

  /**
   * The position of the value in the comma separated list plus base (so the first item is
   * base+1); a number is taken as it is; def if absent.
   */
  public int getSelectionIndex(String key, String list, int def, int base) {
    String s = getS(key, "");
    if (s.length() == 0) return def;
    int i = Parser.find(list, s, def, base, Parser.E_NONE);
    // base-1 is what marks no match.
    if (i == base - 1) M.error("Invalid " + key + "=" + s + ", expected one of " + list);
    return i;
  }

  /** The same as {@link #getSelectionIndex(String, String, int)}. */
  public int getChoice(String key, String list, int def) {
    return getSelectionIndex(key, list, def);
  }

  /** A bit mask from the '|' separated item names of the value (see Parser.mask), def if absent. */
  public int getOptionMask(String key, String list, int def) {
    String s = getS(key, "");
    return (s.length() == 0) ? def : Parser.mask(list, s, def);
  }

  //---------------------------------------------------------------- files

  /** The value as a file name (results tags resolved); an empty name if absent. */
  public FileName getFileName(String key) {
    return getFileName(key, "", "");
  }

  public FileName getFileName(String key, String def) {
    return getFileName(key, def, def);
  }

  /** The value as a file name; def when absent, stateDef for a switch given without value. */
  public FileName getFileName(String key, String def, String stateDef) {
    Object r = raw(key);
    String s = (r == null) ? def : (r == STATE_SWITCH_VAL) ? stateDef : text(r);
    // A null def gives an empty file name.
    return BaseFile.getFileNameFor(ref(), (s == null) ? "" : s);
  }

  /** A file of the type its name gives (see BaseFile.getInstanceFor). */
  public BaseFile getFile(String key) {
    return BaseFile.getInstanceFor(ref(), getFileName(key));
  }

  /** A file of the type its name gives, which must be of the given class. */
  public <T> T getFile(String key, Class<T> type) {
    BaseFile f = getFile(key);
    if (!type.isInstance(f)) M.error("File " + f.getName() + " is not a " + type.getSimpleName());
    return type.cast(f);
  }

  /** The same as {@link #getFile(String)}. */
  public BaseFile getBaseFile(String key) {
    return getFile(key);
  }

  public TextFile getTextFile(String key) {
    return new TextFile(ref(), getFileName(key));
  }

  public DataFile getDataFile(String key) {
    return new DataFile(ref(), getFileName(key));
  }

  /** A data file whose type and format must be among the comma separated lists (see DataFile). */
  public DataFile getDataFile(String key, String types, String formats, int flags) {
    return new DataFile((Object) ref(), (Object) getFileName(key), types, formats, flags);
  }

  /**
   * As {@link #getDataFile(String, String, String, int)}; a non-zero xdelta is set as the X delta
   * and the keys of quals (if any) are set on the file.
   */
  public DataFile getDataFile(String key, String types, String formats, int flags, double xdelta, Table quals) {
    DataFile df = getDataFile(key, types, formats, flags);
    if (xdelta != 0) df.setXDelta(xdelta);
    if (quals != null) KeyObject.setKeys(df, quals, ref(), 0);
    return df;
  }

  /** A data file described like the template file (e.g. an output like its input). */
  public DataFile getDataFile(String key, DataFile template, int flags) {
    return new DataFile((Object) ref(), (Object) getFileName(key), template, flags);
  }

  /** Splits text at each sep outside quotes and brackets, e.g. a '|' separated file list. */
  public SplitArg getSplitArg(String text, char sep) {
    return new SplitArg(text, sep);
  }

  //---------------------------------------------------------------- the line

  /** The number of positional arguments given. */
  public int getNArgs() {
    return nargs;
  }

  /** The same as {@link #getNArgs()}. */
  public int numberOf() {
    return nargs;
  }

  /** The name of argument i: its KEY= name, its dictionary name or "P"+i. */
  public String getKey(int i) {
    if (i >= 1 && i <= nargs) return kv.getKey(i);
    // An argument not given still has its dictionary name, so getKey works for every parameter.
    return (i >= 1 && i <= pnames.length) ? pnames[i - 1] : "P" + i;
  }

  /** True if the argument (given non-empty) or switch is on the line. */
  public boolean find(String key) {
    int i = indexOf(key);
    if (i < 0) return false;
    Object v = kv.get(i);
    // A switch counts even with an empty value; an argument counts only when not empty.
    return i > nargs || (v != null && !"".equals(v));
  }

  /** The same as {@link #find(String)}. */
  public boolean isPresent(String key) {
    return find(key);
  }

  /** The command name as typed (without switches). */
  public String getName() {
    return typedName;
  }

  /** The whole line as given. */
  public String getRaw() {
    return cmdline;
  }

  /** The text of the line after the command name (and its switches), as given. */
  public String getRawArgs() {
    return rawArgs;
  }

  /** The names of the switches given, each with its leading '/'. */
  public String[] getAllSwitchNames() {
    List<String> names = new ArrayList<String>();
    // Switches are the entries after the arguments.
    for (int i = nargs + 1; i < kv.size(); i++)
      if (kv.getKey(i).startsWith("/")) names.add(kv.getKey(i));
    // A SWITCH line also sees the switches of its macro (see macroSwitch).
    if (name.equals("SWITCH") && M != null && M.macro != null && M.macro.lines != null) {
      for (int l = 0; l <= 1; l++) {
        Args a = M.macro.lines[l];
        if (a == null || a == this) continue;
        for (int i = a.nargs + 1; i < a.kv.size(); i++)
          if (a.kv.getKey(i).startsWith("/") && !names.contains(a.kv.getKey(i))) names.add(a.kv.getKey(i));
      }
    }
    return names.toArray(new String[names.size()]);
  }

  /**
   * Sets a switch (key with '/') or an argument; a new argument is added after the others under
   * its name.
   */
  public void put(String key, String value) {
    setValue(key, value);
  }

  private void setValue(String key, Object value) {
    int i = indexOf(key);
    // An existing entry keeps its key as spelled and its place.
    if (i >= 0) kv.set(i, kv.getKey(i), value);
    else if (key.startsWith("/")) kv.add(key.toUpperCase(), value);
    else kv.insert(++nargs, key.toUpperCase(), value);
  }

  /** Removes a switch or argument from the line. */
  public void remove(String key) {
    int i = indexOf(key);
    if (i < 0) return;
    kv.remove(i);
    // Removing an argument moves the later ones down one number.
    if (i <= nargs) nargs--;
  }

  /** Sets every switch of this line on the other line. */
  public void copySwitchesTo(Args other) {
    // Values of this line replace those the other line already has.
    for (int i = nargs + 1; i < kv.size(); i++) other.setValue(kv.getKey(i), kv.get(i));
  }

  /** Sets the switches of this line that the other line does not have on it. */
  public void propagateSwitchesTo(Args other) {
    for (int i = nargs + 1; i < kv.size(); i++)
      if (other.indexOf(kv.getKey(i)) < 0) other.setValue(kv.getKey(i), kv.get(i));
  }

  /** Records the line number of the line in its macro, for messages. */
  public void setLineNumber(int lineNumber) {
    this.lineNumber = lineNumber;
  }

  @Override
  public String toString() {
    return (lineNumber > 0) ? "line " + lineNumber + ": " + cmdline : cmdline;
  }

  /**
   * Replaces each "^NAME" with the string value of the result NAME ("^^" gives '^'). NAME is as
   * far as a result name goes, e.g. "^A.B", "^CALC(X+1)".
   * @throws MidasException if a result is not defined
   */
  public String evaluateCarets(String text) {
    if (text == null || text.indexOf('^') < 0) return text;
    StringBuilder sb = new StringBuilder(text.length() + 16);
    for (int i = 0; i < text.length(); ) {
      char c = text.charAt(i);
      // A caret not followed by a result name, or at the end of the text, is kept as it is.
      int n = (c == '^' && i + 1 < text.length() && text.charAt(i + 1) != '^') ? Results.validNameLength(text, i + 1) : 0;
      if (c == '^' && i + 1 < text.length() && text.charAt(i + 1) == '^') {
        sb.append('^');
        i += 2;
      }
      else if (n > 0) {
        String key = text.substring(i + 1, i + 1 + n);
        // A name without '(' is upper-cased, e.g. "^a.b" looks up "A.B"; "^calc(x)" is looked up
        // as written.
        Object v = M.results.get(key.indexOf('(') < 0 ? key.toUpperCase() : key);
        // An undefined result is an error, not left as text.
        if (v == null) throw new MidasException("Undefined result ^" + key + " in " + text);
        // String values go in as they are, others through Convert.o2s.
        sb.append((v instanceof String) ? (String) v : Convert.o2s(v));
        i += 1 + n;
      }
      else {
        sb.append(c);
        i++;
      }
    }
    return sb.toString();
  }

  //---------------------------------------------------------------- logical tests

  /** True for a test of one operand: DEFINED, UNDEFINED, TRUE, FALSE, EXISTS, EMPTY. */
  public static boolean isUnaryTest(String test) {
    return test.length() > 0 && UNARY_TESTS.contains("," + test.toUpperCase() + ",");
  }

  /** True for a word joining tests: AND, OR, XOR. */
  public static boolean isCompoundTest(String test) {
    return test.length() > 0 && COMPOUND_TESTS.contains("," + test.toUpperCase() + ",");
  }

  private static boolean isBinaryTest(String test) {
    // Case sensitive: callers pass the test upper-cased.
    return test.length() > 0 && BINARY_TESTS.contains("," + test + ",");
  }

  /**
   * Evaluates the test of an IF, ELSEIF, WHILE or ASSERT line: <code>A TEST B</code> or
   * <code>A UNARYTEST</code> (or just A for its truth), joined by AND, OR or XOR from left to
   * right, optionally ended by THEN. A test starting with an extra N is negated (e.g. NDEFINED).
   * Binary tests: EQ, NE, GT, GE, LT, LE (numeric when both sides are numbers), EQS, NES (as
   * strings), SUBS (A contains B). Operands are results, numbers or (quoted) strings. A line
   * without a test is true.
   */
  public boolean logicalTest() {
    Boolean result = null;
    String join = null;
    int i = 1;
    while (i <= nargs) {
      // THEN ends the list of tests.
      if (getU(i).equals("THEN")) break;
      String test = getU(i + 1);
      boolean negate = false;
      // An extra N negates a test only when the word is no test itself: "NEQS" is negated EQS,
      // while "NE" and "NES" stay tests.
      if (!isUnaryTest(test) && !isBinaryTest(test) && test.startsWith("N")
          && (isUnaryTest(test.substring(1)) || isBinaryTest(test.substring(1)))) {
        negate = true;
        test = test.substring(1);
      }
      boolean value;
      if (isUnaryTest(test)) {
        value = unaryTest(i, test);
        // A unary test uses the operand and the test word.
        i += 2;
      }
      else if (isBinaryTest(test)) {
        value = binaryTest(operand(i), test, operand(i + 2));
        i += 3;
      }
      else if (test.length() == 0 || test.equals("THEN") || isCompoundTest(test)) {
        value = Convert.o2z(operand(i));
        i += 1;
      }
      else throw new MidasException("Unknown logical test " + test + " in " + this);
      if (negate) value = !value;
      // Joined left to right without precedence: "A OR B AND C" is (A OR B) AND C.
      if (result == null) result = value;
      else if (join.equals("AND")) result = result && value;
      else if (join.equals("OR")) result = result || value;
      else result = result ^ value;
      if (i > nargs || getU(i).equals("THEN")) break;
      join = getU(i++);
      if (!isCompoundTest(join)) throw new MidasException("Expected AND, OR or XOR instead of " + join + " in " + this);
    }
    // A line without tests is true.
    return (result == null) ? true : result;
  }

  private Object operand(int i) {
    Object r = raw(i);
    // A missing operand is "".
    return (r == null) ? "" : toObject(text(r), false);
  }

  private boolean unaryTest(int i, String test) {
    // DEFINED and UNDEFINED take the operand's text as a result name, not its value.
    if (test.equals("DEFINED")) return M.results.get(getU(i)) != null;
    if (test.equals("UNDEFINED")) return M.results.get(getU(i)) == null;
    // EXISTS takes the operand as typed (quotes kept) as a file name.
    if (test.equals("EXISTS")) return new BaseFile(ref(), BaseFile.getFileNameFor(ref(), getQ(i))).exists();
    Object o = operand(i);
    if (test.equals("EMPTY")) return Convert.o2s(o).length() == 0;
    boolean z = Convert.o2z(o);
    return test.equals("TRUE") ? z : !z;
  }

  private static boolean binaryTest(Object a, String test, Object b) {
    String sa = Convert.o2s(a), sb = Convert.o2s(b);
    if (test.equals("EQS")) return sa.equals(sb);
    if (test.equals("NES")) return !sa.equals(sb);
    if (test.equals("SUBS")) return sa.contains(sb);
    Number na = Convert.o2n(a), nb = Convert.o2n(b);
    // Numbers compare as numbers, anything else as strings: 10 GT 9 is true, but A10 GT A9 is
    // false.
    int c = (na != null && nb != null) ? Double.compare(na.doubleValue(), nb.doubleValue()) : sa.compareTo(sb);
    if (test.equals("EQ")) return c == 0;
    if (test.equals("NE")) return c != 0;
    if (test.equals("GT")) return c > 0;
    if (test.equals("GE")) return c >= 0;
    if (test.equals("LT")) return c < 0;
    return c <= 0; // LE
  }

  //---------------------------------------------------------------- split arguments

  /** Text split at a separator outside quotes and brackets; empty text has no field. */
  public static class SplitArg {
    private final String[] fields;

    public SplitArg(String text, char sep) {
      // Null or empty text has no field; "A|" gives "A" and "".
      List<String> parts = (text == null || text.length() == 0) ? new ArrayList<String>() : split(text, sep);
      fields = new String[parts.size()];
      for (int i = 0; i < fields.length; i++) {
        String p = parts.get(i);
        // Each later part drops the separator it kept from split.
        fields[i] = (i > 0) ? p.substring(1) : p;
      }
    }

    /** The number of fields. */
    public int getFields() {
      return fields.length;
    }

    /** Field i, counted from 0. */
    public String getField(int i) {
      return fields[i];
    }
  }
}
