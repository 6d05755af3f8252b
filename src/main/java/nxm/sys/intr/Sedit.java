/*
 * Applies a chain of string functions to one input string and stores or prints the last result.
 * process reads ISTR and OSTR and hands the arguments from position 3 on to processCommandLine.
 * That method reads a function name, consumes that function's parameters, runs a static helper and
 * feeds the result, turned into text, into the next function. Most helpers delegate to StringUtil,
 * Parser or FileName and can also be called directly. Switches choose zero- or one-based indices
 * and old or new index rules, and a static counter shared by every call limits how many
 * deprecation warnings are issued.
 */
package nxm.sys.intr;

import java.util.Arrays;
import java.util.Vector;

import nxm.sys.lib.Args;
import nxm.sys.lib.Data;
import nxm.sys.lib.FileName;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Parser;
import nxm.sys.lib.StringUtil;

/**
 * Use SEDIT to change, re-organise or pick apart a string<br>
 * <ul>
 * <li>/FORCE = force storing of the output result
 * </ul>
 * 
 */
public class Sedit extends Intrinsic
{
  private String istr;
  private String ostr;
  private Object obj = null;
  /**
   * Shared by all instances and calls; counts every pass through the /LEGACY BETWEEN, RANGE and
   * SELECT branches, whether or not a warning is issued, and is never reset.
   */
  private static int seditWarnCount = 0;
  /**
   * Limit on deprecation warnings; each process call overwrites this static value with /NUMWARNS,
   * so the new limit also applies to later direct calls of processCommandLine.
   */
  private static int numSeditWarns = 3;

  @Override
  public int process()
  {
    numSeditWarns = MA.getL("/NUMWARNS", numSeditWarns);
    this.istr = MA.getCS("ISTR");
    this.ostr = MA.getU("OSTR");

    boolean debug = MA.getState("/DEBUG");
    // 16 is the mask MR.put receives when /FORCE is set; otherwise 0.
    int mainMask = MA.getState("/FORCE") ? 16 : 0;

    // Arguments 1 and 2 are ISTR and OSTR, so function names start at argument 3.
    obj = processCommandLine(this.istr, M, MA, 3, debug);

    // An empty OSTR means nothing is stored and the result is echoed to the terminal instead.
    if (!ostr.isEmpty())
      MR.put(ostr, obj, mainMask);
    else
      M.terminal.writeln("Output string ='" + obj + "'");
    return (9);
  }

  /**
   * Runs functions from argument index o until the arguments run out, and each function reads its
   * parameters from the positions after its name. Returns the result of the last function, whose
   * type depends on that function, or null when o is past the last argument.
   */
  public static Object processCommandLine(String istr, Midas M, nxm.sys.lib.Args args, int o, boolean debug)
  {
    Object obj = null;
    // Working string: each function reads it, and after each function it is replaced by the text
    // of that function's result.
    String offset = istr;
    // Fixed index: JOIN and NFORM read argument 1 itself rather than the working string, so they
    // ignore the results of earlier functions.
    int ai = 1;
    int argc = o;
    boolean clean = args.getState("/CLEAN", true);
    boolean strip = args.getState("/STRIP", false);
    // /LEGACY, falling back to /SEDITLEGACY and then to true, picks the old index rules for
    // BETWEEN, LEN, RANGE and SELECT. Each legacy branch must stay ahead of its new-rule branch
    // because both test the same name.
    boolean legacy = args.getState("/LEGACY", args.getState("/SEDITLEGACY", true));
    boolean ob = args.getState("/ONEBASE") || args.getState("/OB");
    // /BASE overrides the base; /ONEBASE or /OB only changes its default from 0 to 1.
    int base = args.getL("/BASE", (ob ? 1 : 0));

    while (argc <= args.getNArgs())
    {
      // Names are matched by prefix or exact text in the order below, so abbreviations like BETW
      // or UPCA work. An unknown name only warns and leaves the previous result in place.
      String fun = args.getU(argc++);

      if (debug)
        System.out.println("SEDIT: argc=" + argc + " str='" + offset + "' func=" + fun + " P1='" + args.getU(argc) + "' P2='" + args.getU(argc + 1) + "'");

      if (fun.startsWith("APPEND"))
      {
        String append = args.getCS(argc++);
        obj = offset + append;
      }
      else if (fun.startsWith("BETW") && legacy)
      {
        int start, end;

        start = args.getL(argc++);
        end = args.getL(argc++);

        // The counter advances on every pass here, so across all legacy branches at most
        // numSeditWarns of these checks can warn.
        if (seditWarnCount++ < numSeditWarns)
          if ((base == 1 && start <= 0) || start < 0 || (base == 1 && end <= 0) || end < 0)
            M.deprecate("SEDIT: As of NeXtMidas 3.1.2, the current default behaviour of SEDIT BETWEEN when using "
                + " negative numbers (and zero when one-based) will change in a future release. See the SEDIt explain file for details of new behaviour.");

        // Start values from 0 to length-1 and end values from 0 to length are shifted by the base.
        // Otherwise a one-based 0 becomes the length, and anything else, such as a negative, goes
        // to StringUtil.substring unchanged.
        if (start >= 0 && start < offset.length())
          start -= base;
        else if (base == 1 && start == 0)
          start = offset.length();

        if (end >= 0 && end <= offset.length())
          end -= base;
        else if (base == 1 && end == 0)
          end = offset.length();

        obj = getStringBetween(offset, start, end);
      }
      else if (fun.startsWith("BETW"))
      {
        int start, end;

        start = args.getL(argc++);
        end = args.getL(argc++);
        // New rules shift both values by the base, negatives included, before StringUtil.between.
        start -= base;
        end -= base;

        obj = getSubStringBetween(offset, start, end);
      }
      else if (fun.startsWith("BSEA"))
      {
        // Last occurrence; the base is added only on a hit so -1 still means not found, e.g. '.'
        // in 'a.b.c' gives 3, or 4 one-based.
        int pos = bsearch(offset, args.getU(argc++));

        if (pos >= 0)
          pos += base;

        obj = new Data(pos);
      }
      else if (fun.startsWith("CARETS"))
      {
        obj = carets(offset, args);
      }
      else if (fun.equals("CLEAN"))
      {
        obj = clean(offset);
      }
      else if (fun.startsWith("ELEM"))
      {
        int element = args.getL(argc++);
        String delim = args.getU(argc++);
        obj = getWordByElement(offset, element, delim);
      }
      else if (fun.startsWith("ENDS"))
      {
        obj = offset.endsWith(args.getCS(argc++));
      }
      else if (fun.equals("EXT"))
      {
        obj = ext(offset);
      }
      else if (fun.startsWith("GSUB"))
      {
        obj = subs(offset, args.getU(argc++), args.getU(argc++), true);
      }
      else if (fun.equals("HEAD") || fun.equals("PATH"))
      {
        obj = head(offset);
      }
      else if (fun.equals("JOIN"))
      {
        // Argument 1 must hold a String[]; the cast throws ClassCastException for any other
        // object.
        Object arrayObj = args.getO(ai);
        String dlm = args.getU(argc++);
        obj = join((String[]) arrayObj, dlm);
      }
      else if (fun.equals("KEY"))
      {
        String key = args.getU(argc++);
        String val = args.getU(argc++);
        obj = getKeyValue(offset, key, val);
      }
      else if (fun.startsWith("LEN") && legacy)
      {
        int elements = args.getL(argc++, -1);
        // when /BASE=1, NEL=0 means the whole string, hence -1 in the getL() above
        if (elements >= 0)
          elements -= base;
        // Example: with /BASE=1, a count of 2 becomes 1, so length counts through the second
        // element.
        obj = new Data(length(offset, elements));
      }
      else if (fun.startsWith("LEN"))
      {
        int elements = args.getL(argc++);
        // New rules take a one-based element count directly; 0 or less gives the whole length.
        obj = new Data(lengthElement(offset, elements));
      }
      else if (fun.startsWith("LOCA"))
      {
        obj = locase(offset);
      }
      else if (fun.startsWith("MASK"))
      {
        int p2 = mask(offset, args.getU(argc++));
        obj = new Data(p2);
      }
      else if (fun.startsWith("NEL"))
      {
        String delim = args.getU(argc++);
        // nelements needs at least one delimiter character, so an empty one becomes a comma;
        // 'a,b,c' then gives 3.
        if (delim.equals(""))
          delim = ",";
        obj = new Data(nelements(offset, delim));
      }
      else if (fun.equals("NFORM"))
      {
        double num = args.getD(ai);
        String format = args.getU(argc++);
        obj = nform(num, format);
      }
      else if (fun.startsWith("NSEA"))
      {
        String p1 = args.getU(argc++);
        int p2 = args.getL(argc++);
        // getOccurrenceOf returns -1 when the term is missing and the base is added regardless, so
        // a miss reads as base minus one.
        obj = new Data(getOccurrenceOf(offset, p1, p2) + base);
      }
      else if (fun.startsWith("PAD"))
      {
        // The same argument is read twice: as text to spot a '+N' form and as a number for an
        // absolute width; argc advances only after the second read.
        String padwith = args.getCS(argc);
        int padTo = args.getL(argc++);

        if (padwith != null && padwith.length() > 1 && padwith.charAt(0) == '+')
        {
          // padTo ends up being StringSize + numChars to add
          padTo = offset.length() + Integer.parseInt(padwith.substring(1));
        }

        // The next argument gives the pad character, and fun picks the side: PADL pads left, PADB
        // both, any other PAD name right; e.g. 'abc' with '+2' pads to width 5.
        obj = pad(offset, padTo, fun, args.getCS(argc++));
      }
      else if (fun.equals("PARSE"))
      {
        // PARSE is matched exactly so that PARSEALL, PARSEARGS and PARSEDI reach their own
        // branches.
        int p2 = args.getL(argc++);
        String p3 = args.getU(argc++);
        // make sure we are not truncating the parm if it is more than 1 char
        if (p3.length() > 1)
        {
          p3 = "";
          // Stepping back makes the multi-character argument the next function name, e.g.
          // PARSE,2,UPCASE takes element 2 with no explicit delimiter and then upcases it.
          --argc;
        }

        // The /CLEAN state, true by default, is passed as the helper's inclDelim flag.
        obj = parse(offset, p2, p3, clean);
      }
      else if (fun.startsWith("PARSEAL"))
      {
        int p2 = args.getL(argc++);
        String p3 = args.getU(argc++);
        obj = parseAll(offset, p2, p3, clean);
      }
      else if (fun.startsWith("PARSEAR"))
      {
        obj = parseArgs(offset, M);
      }
      else if (fun.startsWith("PARSEDI"))
      {
        int p2 = parsedIndex(offset, args.getU(argc++), clean);
        if (p2 >= 0)
          p2 += base;

        obj = new Data(p2);
      }
      else if (fun.startsWith("PREPEND"))
      {
        String prepend = args.getCS(argc++);
        obj = prepend + offset;
      }
      else if (fun.equals("RANGE") && legacy)
      {
        // last is read from the same position that the next test checks for an empty value, which
        // means the end of the string.
        int first = args.getL(argc++);
        int last = args.getL(argc);

        // If range and a null string then set last to the string length
        if (args.getU(argc++).equals(""))
          last = offset.length();

        // If we are in one-based mode then treat 0 as the end of the string
        if (base == 1 && (first == 0 || last == 0))
        {
          if (first == 0)
            first = offset.length();
          if (last == 0)
            last = offset.length();
        }

        // adjust for 0 or 1 based
        if (first >= 0 && first <= offset.length())
          first -= base;
        // last is last character inclusive
        if (last >= 0 && last < offset.length())
          last -= base;

        if (seditWarnCount++ < numSeditWarns)
          if (base == 0 && (first < 0 || last < 0))
            M.deprecate("SEDIT: As of NeXtMidas 3.1.2, behaviour of negative numbers "
                + "in RANGE function will change in a future release. " + "See SEDIT explain file for details.");

        obj = range(offset, first, last);
      }
      else if (fun.equals("RANGE"))
      {
        int start = args.getL(argc++);
        int end = args.getL(argc++);
        start -= base;
        end -= base;
        // getStringInRange counts negatives from the end with an inclusive end, e.g. zero-based
        // -3,-1 on 'abcdef' gives 'def'.
        obj = getStringInRange(offset, start, end);
      }
      else if (fun.equals("ROOT"))
      {
        obj = root(offset);
      }
      else if (fun.startsWith("SEAR"))
      {
        String p1 = args.getU(argc++);
        int p2 = search(offset, p1);
        if (p2 >= 0)
          p2 += base;

        obj = new Data(p2);
      }
      else if (fun.startsWith("SEL") && legacy)
      {
        String p1 = args.getU(argc++);
        int p2 = -1;

        if (seditWarnCount++ < numSeditWarns)
          if (base != 1)
            M.deprecate("SEDIT: As of NeXtMidas 3.1.2, the current behaviour of SEDIT SELECT is deprecated. "
                + "SEDIT SELECT will become 1-index based in a future release");

        // select lowers a positive Parser.find result by one before the base is added, so
        // one-based output equals the find result.
        p2 = select(offset, p1);
        if (p2 >= 0)
          p2 = p2 + base;
        obj = new Data(p2);
      }
      else if (fun.startsWith("SEL"))
      {
        String p1 = args.getU(argc++);
        // New rules return Parser.find unchanged, without the base.
        int p2 = selectElement(offset, p1);
        obj = new Data(p2);
      }
      else if (fun.startsWith("SPLIT"))
      {
        obj = split(offset, args.getU(argc++));
      }
      else if (fun.startsWith("STARTS"))
      {
        obj = offset.startsWith(args.getCS(argc++));
      }
      else if (fun.equals("STRIM"))
      {
        obj = strim(offset);
      }
      else if (fun.equals("STRIP"))
      {
        obj = strip(offset);
      }
      else if (fun.startsWith("SUB"))
      {
        String p1 = args.getU(argc++);
        String p2 = args.getU(argc++);
        obj = subs(offset, p1, p2, false);
      }
      else if (fun.equals("TAIL"))
      {
        obj = tail(offset);
      }
      else if (fun.equals("TRIM"))
      {
        String last = args.getU(argc++);
        String first = args.getU(argc++);
        obj = trim(offset, last, first);
      }
      else if (fun.startsWith("UPCA"))
      {
        obj = upcase(offset);
      }
      else if (fun.equals("WORD"))
      {
        String target = args.getU(argc++);
        obj = getWordByString(offset, target);
      }
      else
      {
        M.warning("Unsupported function: " + fun);
      }

      // /STRIP removes quotes after every function, not only the last.
      if (strip && obj != null)
        obj = strip(obj.toString());

      // This conversion comes before toString, which would throw on a null result such as ELEMENT
      // or WORD finding nothing.
      obj = convertNullsToEmpty(obj);

      // Non-text results such as Data, Boolean or String[] continue as their toString text.
      offset = obj.toString();

    }

    return obj;
  }

  public static Object convertNullsToEmpty(Object iObj)
  {
    return nxm.sys.lib.StringUtil.convertNullsToEmpty(iObj);
  }

  public static String getKeyValue(String istr, String key, String ifs)
  {
    return nxm.sys.lib.StringUtil.getKeyValue(istr, key, ifs);
  }

  public static String parse(String istr, int element, boolean inclDelim)
  {
    return parse(istr, element, null, inclDelim);
  }

  /**
   * Only the first character of ifs is used as the delimiter; null or empty ifs uses the
   * StringUtil overload that takes no delimiter.
   */
  public static String parse(String istr, int element, String ifs, boolean inclDelim)
  {

    if (ifs == null || ifs.length() == 0)
      return nxm.sys.lib.StringUtil.getParsedElement(istr, element, inclDelim);
    else
      return nxm.sys.lib.StringUtil.getParsedElement(istr, element, ifs.charAt(0), inclDelim);
  }

  public static String[] parseAll(String istr, int element, boolean inclDelim)
  {
    return nxm.sys.lib.StringUtil.parseString(istr, element, inclDelim);
  }

  public static String[] parseAll(String istr, int element, String ifs, boolean inclDelim)
  {
    if (ifs == null || ifs.length() == 0)
      return parseAll(istr, element, inclDelim);
    else
      return nxm.sys.lib.StringUtil.parseString(istr, element, ifs.charAt(0), inclDelim);
  }

  public static Args parseArgs(String istr, Midas M)
  {
    return Args.parseCommand(M, istr);
  }

  public static int parsedIndex(String istr, String term, boolean quotes)
  {
    return nxm.sys.lib.StringUtil.getParsedElementIndex(istr, term, quotes);
  }

  public static int mask(String istr, String mask)
  {
    return nxm.sys.lib.Parser.mask(istr, mask, 0);
  }

  public static String carets(String istr, nxm.sys.lib.Args args)
  {
    return args.evaluateCarets(istr);
  }

  public static String clean(String istr)
  {
    return nxm.sys.lib.StringUtil.cleanString(istr);
  }

  public static String subs(String istr, String search, String replace, boolean global)
  {
    if (global)
      return nxm.sys.lib.StringUtil.replaceAll(istr, search, replace);
    else
      return nxm.sys.lib.StringUtil.replaceFirst(istr, search, replace);
  }

  /**
   * Character count up to the end of zero-based element 'elements'. It starts with the first
   * element's length from Parser.lengthd, and each loop adds one for the delimiter and the length
   * reported from the next position. A negative count gives the whole string.
   */
  public static int length(String istr, int elements)
  {
    if (elements < 0)
      return istr.length();
    Parser p = new Parser(istr);
    int loc = p.lengthd(0);
    for (int i = 1; i < elements + 1; i++)
    {
      loc++;
      loc += p.lengthd(loc);
    }
    return loc;
  }

  /**
   * Same walk with a one-based count, so lengthElement(s, n) equals length(s, n - 1) for n of 1 or
   * more.
   */
  public static int lengthElement(String istr, int elements)
  {
    if (elements <= 0)
      return istr.length();
    Parser p = new Parser(istr);
    int loc = p.lengthd(0);
    for (int i = 1; i < elements; i++)
    {
      loc++;
      loc += p.lengthd(loc);
    }
    return loc;
  }

  /**
   * Returns '' rather than null when the bounds fall outside the string after negatives are
   * counted from the end and the end is made inclusive; start 3 with end 2 gives substring(3,3),
   * also ''.
   */
  public static String getStringInRange(String istr, int start, int end)
  {
    // Negative values count backwards from end
    if (start < 0)
      start = istr.length() + start;
    if (end < 0)
      end = istr.length() + end;

    // last char, 1 based
    end++;

    if (start >= 0 && end <= istr.length() && start <= end && end >= 0 && start <= istr.length())
      return istr.substring(start, end);
    else
      return "";
  }

  /**
   * Inclusive range with its own negative rules: a negative end becomes length+end as an exclusive
   * end, so -1 drops the last character, and a negative start becomes length+start-1. Example:
   * 'abcdef' with -2,-1 gives start 3 and last 5, so 'de'. The end is clamped to the length, and
   * null is returned when start falls outside the string or after last.
   */
  public static String range(String istr, int start, int end)
  {
    int last;

    if (end < 0)
    {
      // last counting from back
      last = istr.length() + end;
    }
    else
    {
      // last is last character inclusive
      last = end + 1;
    }

    if (start < 0)
    {
      // first counting from back
      start = istr.length() + start - 1;
    }
    else
    {
      // first is first character inclusive, first=0 is first character of string
      // assume already adjusted for 0 or 1 based by the caller
    }

    if (last >= start && start >= 0 && start <= istr.length())
    {
      return istr.substring(start, Math.max(start, Math.min(istr.length(), last)));
    }
    else
    {
      return null;
    }
  }

  public static String[] split(String istr, String delim)
  {
    return nxm.sys.lib.StringUtil.split(istr, delim);
  }

  public static String join(Object[] vArray, String delim)
  {
    return nxm.sys.lib.StringUtil.join(vArray, delim);
  }

  public static String join(Vector<?> vObj, String delim)
  {
    return nxm.sys.lib.StringUtil.join(vObj.toArray(), delim);
  }

  public static String strim(String istr)
  {
    return istr.trim();
  }

  public static String trim(String istr, String ifs1, String ifs2)
  {
    return nxm.sys.lib.StringUtil.trim(istr, ifs1, ifs2);
  }

  public static String nform(double data, String fmt)
  {
    Data d = new Data(data);
    return d.toString(fmt);
  }

  /**
   * A null or empty ifs1 pads with spaces; LEFT, BOTH and CENTER only matter to direct callers,
   * since processCommandLine always passes a name starting with PAD.
   */
  public static String pad(String istr, int ipad, String option, String ifs1)
  {
    char ch = (ifs1 == null || ifs1.length() == 0 ? ' ' : ifs1.charAt(0));
    String ostr = null;

    if (option.startsWith("PADL") || option.equals("LEFT"))
      ostr = nxm.sys.lib.StringUtil.padLeft(istr, ipad, ch);
    else if (option.startsWith("PADB") || option.equals("BOTH") || option.equals("CENTER"))
      ostr = nxm.sys.lib.StringUtil.padBoth(istr, ipad, ch);
    else
      ostr = nxm.sys.lib.StringUtil.padRight(istr, ipad, ch);

    return ostr;
  }

  public static String head(String istr)
  {
    FileName fn = new FileName(istr);
    return fn.getPath();
  }

  public static String tail(String istr)
  {
    FileName fn = new FileName(istr);
    // A dot is always inserted between root and extension.
    return fn.getRoot() + "." + fn.getExt();
  }

  public static String root(String istr)
  {
    FileName fn = new FileName(istr);
    return fn.getRoot();
  }

  public static String ext(String istr)
  {
    FileName fn = new FileName(istr);
    return fn.getExt();
  }

  public static String upcase(String istr)
  {
    return istr.toUpperCase();
  }

  public static String locase(String istr)
  {
    return istr.toLowerCase();
  }

  public static int nelements(String istr)
  {
    return nelements(istr, ",");
  }

  public static int nelements(String istr, char ifs)
  {
    return nelements(istr, String.valueOf(ifs));
  }

  /**
   * Counts matches of ifs in istr, overlapping ones included, plus one; e.g. ',,' in 'a,,,b'
   * matches at 1 and 2, giving 3. A null or empty istr, or 'NULL' in any case, gives 0, and ifs
   * must not be empty.
   */
  public static int nelements(String istr, String ifs)
  {
    if (istr == null || istr.length() == 0 || istr.equalsIgnoreCase("NULL"))
      return 0;

    int n = 0;

    char[] in = new char[istr.length()];
    char[] fs = new char[ifs.length()];
    char[] test = new char[ifs.length()];
    istr.getChars(0, istr.length(), in, 0);
    ifs.getChars(0, ifs.length(), fs, 0);

    for (int i = 0; i <= in.length - fs.length; i++)
    {
      if (in[i] == fs[0])
      {
        test = Arrays.copyOfRange(in, i, i + fs.length);
        if (Arrays.equals(test, fs))
          n++;
      }
    }

    return n + 1;
  }

  public static int search(String istr, String term)
  {
    return istr.indexOf(term);
  }

  public static int bsearch(String istr, String term)
  {
    return istr.lastIndexOf(term);
  }

  /**
   * Finds the nfind-th occurrence and resumes after each match, so overlaps are skipped: 'aa' in
   * 'aaaa' with nfind 2 gives 2. An nfind of 1 or less gives the first match, and a later search
   * that misses gives -1.
   */
  public static int getOccurrenceOf(String istr, String term, int nfind)
  {
    int pos = istr.indexOf(term);
    for (int i = 0; i < nfind - 1; i++)
    {
      pos = istr.indexOf(term, pos + term.length());
      if (pos > istr.length() || pos < 0)
      {
        pos = -1;
        break;
      }
    }
    return pos;
  }

  public static int selectElement(String istr, String term)
  {
    return nxm.sys.lib.Parser.find(istr, term, -1);
  }

  /**
   * Positive Parser.find results are lowered by one; 0 and negatives pass through.
   */
  public static int select(String istr, String term)
  {
    int pos = nxm.sys.lib.Parser.find(istr, term, -1);
    if (pos > 0)
      pos = pos - 1;
    return pos;
  }

  /**
   * element is one-based, and null comes back when it is out of range; String.split drops trailing
   * empty pieces, so element 3 of 'a,b,,' is null.
   */
  public static String getWordByElement(String istr, int element, String ifs)
  {
    String item = null;

    if (ifs == null || ifs.length() == 0)
      ifs = ",";

    // String.split takes a regular expression, so the delimiter text goes through
    // StringUtil.textToRegex first.
    String[] words = istr.split(nxm.sys.lib.StringUtil.textToRegex(ifs));

    if (element > 0 && element - 1 < words.length)
      item = words[element - 1];

    return item;
  }

  public static String getSubStringBetween(String istr, int start, int end)
  {
    return nxm.sys.lib.StringUtil.between(istr, start, end);
  }

  public static String getStringBetween(String istr, int start, int end)
  {
    return nxm.sys.lib.StringUtil.substring(istr, start, end);
  }

  /**
   * Returns the last of Parser's one-based elements that contains term, or null if none does.
   */
  public static String getWordByString(String istr, String term)
  {
    Parser p = new Parser(istr); // default parser parses on all delims
    String item = null;

    for (int i = 1; i <= p.elements(); i++)
    {
      String word = p.get(i);
      if (word.indexOf(term) >= 0)
        item = word;
    }
    return item;
  }

  public static String strip(String istr)
  {
    return nxm.sys.lib.StringUtil.stripQuotes(istr);
  }
}
