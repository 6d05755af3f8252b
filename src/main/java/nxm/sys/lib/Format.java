/*
 * Formats numbers for on-screen display by extending DecimalFormat. A value can be scaled by a
 * power-of-ten multiplier, and a '?' placeholder in the pattern becomes the matching prefix
 * letter; the HH:MM:SS and DMS formats instead use time or degrees-minutes-seconds text. setFormat
 * must run before form, and setExp picks the multiplier. form records where the integer field
 * ends, and the digit-selection methods use that to map between character positions and decimal
 * place values.
 */
package nxm.sys.lib;

import java.text.DecimalFormat;
import java.text.FieldPosition;

import nxm.sys.inc.Units;

/** Format subclasses the DecimalFormat class to represent
    quantities such as Table values and variables on Midas screens.
    It has methods for exponent adjustment
    and can provide for digit rotate capabilities.
   */
  
public class Format extends DecimalFormat {
    
    /**The serial version ID for Serializable. */
    private static final long serialVersionUID = 5256251046960840573L;
    
    private String pattern;
    private String units = "";

    private FieldPosition fp = new FieldPosition(0);
    /**
     * ones is the end index of the integer field in the last string form produced; digitSel is the
     * selected digit's power of ten, counted with the exponent included.
     */
    private int fones, ones, exp, imult, digitSel;
    private double mult = 1, digitInc;
    private char cmult = ' ';
    private boolean hms, isSelected, dms;
    
    /** The constructor. Requires a subsequent setFormat() call. */
    public Format () {}
    
    /** The constructor. Calls the setFormat() method. */
    public Format (String fmt) {
      this();
      setFormat(fmt);
    }
    
    /** Setting the format. There are "HH:MM:SS" and "DMS" special provisions.<br>
        Also the '?' is accepted as a placeholder for the exponent multiplier character.
     */
    public void setFormat(String fmt) {
      pattern = fmt;
      
      hms = fmt.equals("HH:MM:SS");
      dms = fmt.equals("DMS");
        
      // fones is the index of '.' or, failing that, the index just past the last '#' or '0'; for
      // example, "##0" gives 3.
      fones = fmt.indexOf('.');
      if (fones < 0) fones = fmt.lastIndexOf('#') + 1;
      if (fones <= 0) fones = fmt.lastIndexOf('0') + 1;
      // The '?' becomes a space so applyPattern treats it as literal suffix text, and imult keeps
      // its index for form; imult of 0 means no placeholder.
      imult = fmt.indexOf('?');
      if (imult >= 0) fmt = fmt.replace('?', ' ');
      if (imult < 0) imult = 0;
      if (!(hms || dms)) {
        applyPattern(fmt);
      }
      // Units are the text after the last space, so "0.0?V" becomes "0.0 V" with units "V".
      int sp = fmt.lastIndexOf(' ');
      if (sp >= 0) units = fmt.substring(sp+1);    
    }
    
    public String getFormat() { return pattern; }
    
    /**
     * Data must hold a multiple of 3 between -12 and 12. A String of two or more characters is
     * matched against the unit exponent names, and a single character against the abbreviations.
     * Invalid input only warns, and the exponent stays unchanged.
     */
    public void  setExp(Object exp) {
      int e = 0;
      if (exp instanceof Data) {
        int ei = ((Data)exp).toL();
        if (ei < -12  || ei > 12 || ei % 3 > 0) {
          Shell.warning("Invalid argument for Format.setExp: " + exp);
          return;
        }
        e = ei;
      }
      else if (exp instanceof String) {
        int idx = -1;
        String es = ((String)exp).trim();
        if (es.length() > 1) {
          for (int i = 0; i<Units.expNames.length; i++) {
            if (Units.expNames[i].equalsIgnoreCase(es)) {
              idx = i;
              e = Units.expValues[i];
              break;
            }
          }
        }
        else if (es.length() == 1) {
          char ce = es.charAt(0);
          for (int i=0; i<Units.expAbbr.length; i++) {
            if (Units.expAbbr[i] == ce) {
              idx = i;
              e = Units.expValues[i];
              break;
            }
          }
        }
        if (idx == -1) {
          Shell.warning("Invalid argument for Format.setExp: " + es);
          return;
        }
      }
      setExp(e);
    }
    
    public int getExp() { return exp; }

    public void setExp(double a, double b) {
      double ab = Math.max(Math.abs(a), Math.abs(b));  
      // 0.1447648 is 1/(3 ln 10), so this is log10(ab/2)/3 truncated toward zero. For example,
      // ab=5000 gives 1.13, which becomes 1, giving exponent 3 ('k').
      int e = (ab == 0) ? 0 : (int) ( .1447648 * Math.log(ab * .5));
      setExp(e*3);
    }

    public void setExp(int e) {
      // Without a '?' placeholder there is nowhere to show a prefix, so the scale stays at 1.
      if (imult == 0) e = 0;
      exp = e;
      mult = Math.pow(10d, -e);
      switch (e) {
        case -12: cmult = 'p'; break;
        case -9:  cmult = 'n'; break;
        case -6:  cmult = 'u'; break;
        case -3:  cmult = 'm'; break;
        case  0:  cmult = ' '; break;
        case  3:  cmult = 'k'; break;
        case  6:  cmult = 'M'; break;
        case  9:  cmult = 'G'; break;
        case  12: cmult = 'T'; break;
        default:  cmult = '?'; break;
      }
    }

    public String getCmult() {
      return (cmult == ' ') ? "" : (""+cmult);
    }
    
    public String getUnits() {
      return units;
    }

    public String form(double number) {

      String res;
      if (hms) {
        res = Time.toString(number, 1, 0);
        ones = res.length();
      }
      else if (dms) {
        res = Convert.deg2dmsUnicode(number);
        ones = 2;
      }
      else {
        StringBuffer sb = new StringBuffer(pattern.length());
        sb = super.format(number*mult, sb, fp);
        ones = fp.getEndIndex();
        // icm shifts the placeholder index by any extra integer digits. For example, pattern "0.0
        // V" with 12.34 yields "12.3 V", so icm is 3+6-5=4, the space, which is dropped at
        // exponent 0 or replaced by the prefix letter.
        int icm = imult + sb.length() - pattern.length();
        if (imult != 0) {
          if (exp == 0) sb.deleteCharAt(icm);
          else sb.setCharAt(icm, cmult);
        }
        res = sb.toString();
        int x = res.indexOf('E');
        // In scientific patterns without a placeholder, the printed exponent becomes exp so that
        // digit increments follow it, and a zero exponent "E0" is trimmed.
        if (imult == 0 && x >= 0) {
          exp = Integer.parseInt(res.substring(x+1));
          if (res.endsWith("E0")) {
            res = res.substring(0, x);
          }
        }
      }
      return res;
    }

  /** Digit selection and manipulation methods. */
    
    public void incDigitPos() {digitSel++;} 
    public void decDigitPos() {digitSel--;}

    /**
     * Set the position of the selected digit.
     * @param pos the character position in the formatted string
     */
    public void setDigitPos(int pos) {
      // For example, with "123.45", ones is 3 and exp is 0: position 4 gives -1 (tenths), and
      // position 1 gives 3-1=2, then 1 (tens). Picking the same digit again, or the decimal point,
      // clears the selection.
      int np = ones - pos + exp;
      if (pos < ones) np--;
      isSelected = (pos >= 0 && pos != ones) && ! (isSelected && np == digitSel);
      digitSel = np;
    }

    /**
     * Return the character position of the selected digit.
     * @return the position, or -1 if no digit is selected.
     */
    public int getDigitPos() {
      if (!isSelected) return -1;
      
      // This is the inverse of setDigitPos: digitSel -1 with exp 0 gives pos -1, so idx is 3+1=4.
      int pos = digitSel - exp;
      int idx = ones - pos;
      if (pos >= 0) idx--;
      return idx;
    }

    public double getDigitInc() {
      return isSelected ? getDigitInc(digitSel - exp) : 0;
    }
    
    public boolean isDigitSel() {return isSelected;}

    public int getDigitPos(int digit) {
      return ones - digit;
    }
    
    public int getDigitIndex(int digit) {
      return ones - digit;
    }
    
    public double getDigitInc(int digit) {
      double di = 0.;
      if (hms) {
        // Digits count from the right of the HH:MM:SS text, skipping the colons: 0-1 are seconds,
        // 3-4 minutes, and 6-7 hours; 10-11 step by days.
        switch (digit) {
          case 0: di = 1d; break;
          case 1: di = 10d; break;
          case 3: di = 60d; break;
          case 4: di = 600d; break;
          case 6: di = 3600d; break;
          case 7: di = 36000d; break;
          case 10: di = 86400d; break;
          case 11: di = 864000d; break;
        }
      }
      else if (dms) {
        switch (digit) {
          case 1: di = 10d; break;
          case 0: di = 1d; break;
          case -1: di = 1/6.; break;
          case -2: di = 1/60.; break;
          case -4: di = 1/360.; break;
          case -5: di = 1/3600.; break;
          default: di = 0.0;
        }
      }
      else {
        // The place value includes the display exponent, so digit 1 at exponent 3 steps by 10^4.
        di = Math.pow(10, exp + digit);
      }
      return di;  
    }

    /**
     * Obsolete but still used. Gives a default format for a data format and units.
     * @return a default format, or null for ASCII data.
     * @deprecated
     */
    @Deprecated
    public static Format getDefaultFormatFor(String astro, int units) {
      Format fmt = null;
      // The character at index 1 selects the type: 'A' gives null, 'D' or 'F' get the decimal
      // pattern, and others get the integer pattern. The units name is quoted so DecimalFormat
      // prints it literally.
      char   c1 = astro.charAt(1);
      if (c1 != 'A') {
        char   ft = astro.charAt(1);
        String df = null, ef = null, u = DataFile.getUnitsNameShort(units);
        switch (units) {
          case 60: case 61:
            df = "##0.0000"; ef = "###";
            u = "";
            break;
          default:
            df = "##0.#####E000"; ef = "0";
        }
        if (u.length() > 0) u = "'"+u+"'";
        fmt = (ft == 'D' || ft == 'F') ? new Format(df+u) : new Format(ef+u);
      }
      return fmt;
    }
  
}
