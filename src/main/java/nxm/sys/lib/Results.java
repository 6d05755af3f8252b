package nxm.sys.lib;

import java.util.Hashtable;

import nxm.sys.intr.Sedit;

/**
 * Extends Table to construct a Results table that handles dotted key hierarchy.
 * If the key contains a dot, the part before the dot names an inner table or object
 * and the rest of the key is resolved within it. If the key does not contain a dot
 * or a closing parenthesis, the object named by key is simply put in the Table.
 * A key may start with a single letter type code and a colon (e.g. "S:key") to convert
 * the value. Besides FILE(...), get() also supports CALC(...), TEST(...) and SEDIT(...).
 *<p>
 * Functions may be added to the table. When such a key is retrieved during get, the
 * Function's get() value is returned. During put, set(Object) is called on the Function
 * with the value being put into the table.
 */
public class Results extends Table {
	private static final long serialVersionUID = 2011040100292L;
	private Object ref = this;
	private Hashtable<String, Function> fht;

	public Results() {
		super();
	}

	public Results(Object userdata) {
		this();
		ref = userdata;
	}

	public Object put(String key, Object object) {
		return putResult(key, object, 0, ref);
	}

	public Object put(String key, Object object, int flags) {
		return putResult(key, object, flags, ref);
	}

	public Object put(String key, Object object, Object userdata) {
		return putResult(key, object, 0, userdata);
	}

	public Object put(String key, Object object, int flags, Object userdata) {
		return putResult(key, object, flags, userdata);
	}

	/**
	 * This method is called by KeyObject to put a key in an object
	 * referenced by a KeyObject type reference.
	 * 
	 * This method puts the {value} at {key} in this Results and returns
	 * the value now stored at {key}.
	 * 
	 * @return Object  The value stored in the Results.
	 * @see nxm.sys.lib.KeyObject
	 */
	public Object setKey(String key, Object value){
		putResult(key, value, 0, ref);
		return get(key);
	}
  
	private Object putResult(String key, Object object, int flags, Object userdata) {
		Object oo = object;
		if (key == null || key.length() == 0)
			return null;
		if (key.length() > 2 && key.charAt(1) == ':') { // code preceding colon
			char c = key.charAt(0);
			key = key.substring(2);
			if (c == 'A') {
				Shell.deprecate("Since NeXtMidas 2.5.2: Change use of A:"+key+" to S:"+key+". The behavior of of A: will change in future releases.");
				c = 'S';
			}
			// The value is converted before any key lookup, so an inner table or Function receives
			// the converted object.
			oo = Convert.o2o(object, c, userdata);
		}
		int ii = key.indexOf('.');
		int jj = key.indexOf(')');
		if (ii >= 0 || jj >= 0) {
			if (jj > 0 && key.startsWith("FILE(")) { // FILE(<filename>).field
				// kk is the index of the parenthesis closing "FILE(", so the file name is
				// key[5,kk) and the field starts at kk+2, past the ")." separator.
				int kk = closingParen(key, 4);
				DataFile df = inLineFile(userdata,key.substring(5, kk),true);
				// The file is opened for writing, the field is set on it, and it is closed before
				// returning, so each FILE put reopens the file.
				oo = KeyObject.setKey(df, key.substring(kk + 2), oo, userdata);
				df.close();
			} else if (jj < 0) { // "field.key"
				Object value = getx(key.substring(0, ii));
				String field = key.substring(ii + 1);
				if (value == null) {
					// Flag bit 0x20 suppresses the error; either way an empty inner Table is
					// stored under the prefix and the value is then put into it.
					if( (flags & 0x20) == 0)
						Convert.ref2Midas(userdata).error("Unable to create inner table "+key);
					Table t = new Table();
					putx(key.substring(0, ii), t, 0);
					oo = t.put(field, oo, flags, userdata);
				} else if (value instanceof Table) {
					// The rest of the key is handed to the inner table's put, which resolves any
					// further dots recursively.
					oo = ((Table) value).put(field, oo, flags, userdata);
				} else { // put an object inside this object
					Object oo2 = KeyObject.setKey(value, field, oo, userdata);
					// A null result means the field could not be set; the warning is logged and
					// null is returned.
					if(oo2 == null)
						Convert.ref2Midas(userdata).warning("Unable to set "+key+" to value "+oo);
					oo = oo2;
				}
			} else if (KeyObject.topIndex(key, '(') > 0 && key.endsWith(")")) { // treat entire key as method
				oo = KeyObject.setKey(this, key, oo, userdata);
			} else {
				Convert.ref2Midas(userdata).error("Bad result name "+key);
			}
		} else if (fht != null && (fht.get(key) != null)) {
			Function f = fht.get(key);
			f.set(oo);
		} else { // normal Table put
			oo = putx(key, oo, flags);
		}
		return oo;
	}

	public Object get(String key) {
		Object oo = null;
		if (key == null || key.length() == 0) {
			return null;
		}
		char prefix = ' ';
		if (key.length() > 2 && key.charAt(1) == ':') { // code preceding colon
			prefix = key.charAt(0);
			key = key.substring(2);
		}
		int ii = key.indexOf('.');
		int jj = key.indexOf(')');
		if (ii >= 0 || jj >= 0) {
			if (jj < 0) { // "field.key"
				Object value = getx(key.substring(0, ii));
				String field = key.substring(ii + 1);
				oo = KeyObject.getKey(value, field, null, ref);
			} else if (key.startsWith("FILE(")) { // "FILE(<filename>).field"
				int kk = closingParen(key, 4);
				DataFile df = inLineFile(ref,key.substring(5, kk),false);
				// "FILE(name)" with nothing after the parenthesis returns the DataFile itself,
				// already closed below.
				if( kk == key.length()-1 ) oo=df;
				else oo = KeyObject.getKey(df, key.substring(kk + 2), null, ref);
				df.close();
			} else if (key.startsWith("CALC(")) {
				oo = Convert.d2o(Convert.s2d(key, ref));
			} else if (key.startsWith("TEST(")) {
				oo = Convert.d2o(Convert.s2l(key, ref));
			} else if (key.startsWith("SEDIT(")) {
			    Midas midas = Convert.ref2Midas(ref);
			    // Drops "SEDIT(" and the final character, assumed to be the matching ")".
			    String ca = key.substring(6,key.length()-1);
			    Parser pp = new Parser(ca,true);
			    Args args = new Args(midas,pp);
			    if(ref instanceof Args)
			        ((Args)ref).copySwitchesTo(args);
			    oo = Sedit.processCommandLine(args.getCS(1),midas,args,2,false);
			} else {
				oo = KeyObject.getKey(this, key, null, ref);
			}
		} else if (fht != null && fht.get(key) != null) {
			oo = fht.get(key).get();
		} else {
			oo = getx(key);
		}
		// The type prefix is applied after lookup, so "S:x" converts whatever x resolves to.
		if (prefix != ' ')
			oo = Convert.o2o(oo, prefix, ref);
		return oo;
	}

	/**
	 * Scanning starts at the opening parenthesis, so nest reaches 0 at its match; with no match,
	 * key.length() is returned.
	 */
	private int closingParen(String key, int indx) {
		int i;
		int nest = 0;
		for (i = indx; i < key.length(); i++) {
			char c = key.charAt(i);
			if (c == '(') {
				nest++;
			} else if (c == ')') {
				nest--;
			}
			if (nest == 0)
				break;
		}
		return i;
	}

	public static int validNameLength(String name, int starti) {
		return validNameLength(name, null, starti, name.length());
	}

	public static int validNameLength(byte[] buf,int starti, int endi) {
		return validNameLength(null, buf, starti, endi);
	}
	
	/**
	 * Returns how many characters from starti form a result name: letters, digits, underscores,
	 * dots and balanced parentheses, with quotes allowed only inside parentheses. A first
	 * character that is not a letter gives 0.
	 */
	public static int validNameLength(String name, byte[] buf,
			int starti, int endi) {
		char cc = ' ';
		char cp = ' ';
		int iq = 0, nest = 0;
		int start = starti, end = endi;
		int lps = start;
		boolean hasdot = false, hascolon = false;
		int i;
		for (i = start; i < end; i++) {
			cc = (name != null) ? name.charAt(i) : (char) buf[i];
			if (cc >= 'A' && cc <= 'Z'){
			    // we got a valid letter do nothing.
			} else if (cc >= 'a' && cc <= 'z') {
				cc -= 'a' - 'A';
			} else if (i == start) {
				return 0;  // if first character is not alpha then stop here.
			} else if (cc >= '0' && cc <= '9') {
			    // we got a valid 0-9 digit
			} else if (cc == '_') {
			    // we got the underscore
			} else if (cc == '"' && nest > 0) {
				iq = 1 - iq;  // then quotes are allowed in parens
			} else if (iq > 0){
			    // we are still inside quotes, so O.K.
			} else if (cp == '.' && nest<=0) {
				// A dot followed by a character that ends the name is excluded from the length,
				// e.g. "AB.+" gives 2.
				return i - 1 - start;
			} else if (cc == '.') {
				hasdot = true;
				if (nest == 0) hascolon = false;
			} else if (cc == '(') {
				if(nest==0 && !hascolon) lps=i;
				nest++;
			} else if (cc == ')' && nest > 0) {
				nest--;
			} else if (cc == ':' && i-lps==1 && "DFXLIBNPASOTZVCKH_UQ".indexOf(cp)>=0) {
				// single letter before colon indicates class
			} else if (cc == ':' && nest==1) {
				hascolon = true;
			} else if (nest<=0) {
				break;
			}
			cp = cc;
		}
		if (cp == '.')
			i--; // trailing dot eliminate
		// A colon at nesting level 1 after the last top-level "(" cuts the name back to just
		// before that parenthesis.
		if(hascolon && lps>0) i=lps; 
		return i - start;  // return length valid by default.
	}

	public static int validNameLength_old(String name, byte[] buf,
			int starti, int endi) {
		char cc = ' ';
		char cp = ' ';
		int nest = 0;
		for (int i = starti; i < endi; i++) {
			cp = cc;
			cc = (name != null) ? name.charAt(i) : (char) buf[i];
			if (cc >= 'A' && cc <= 'Z');
			else if (cc >= 'a' && cc <= 'z') {
				cc -= 'a' - 'A';
			} else if (i == starti) {
				return 0;
			} else if (cc >= '0' && cc <= '9');
			else if (cc == '_');
			else if (cp == '.' && nest <= 0) {
				return i - 1 - starti;
			} else if (cc == '.');
			else if (cc == '(') {
				nest++;
			} else if (cc == ')' && nest > 0) {
				nest--;
			} else if ((cc == ':') && i - starti == 1);
			else if (nest > 0);
			else if (cp == '.') {
				return i - 1 - starti;
			} else {
				return i - starti;
			}
		}
		return endi - starti;
	}

	private DataFile inLineFile(Object ref, String fname, boolean create) {
		String xtra = "", fconfig = "";
		int fmode = 0;
		Midas mx = Convert.ref2Midas(ref);
		FileName fn = BaseFile.getFileNameFor(mx, fname);
		BaseFile bf = BaseFile.getInstanceFor(mx,fn);
		DataFile df = (bf instanceof DataFile) ? (DataFile) bf : new DataFile();
		// Mode 11 is used for puts, mode 1 for gets.
		if (create)
			fmode = 11;
		else
			fmode = 1;
		df.init(mx, fn, xtra, fconfig, 0);
		df.open(fmode);
		return df;
	}

	public void addFunction(String name, Function func) {
		if(fht==null) fht = new Hashtable<String,Function>();
		fht.put(name, func);
	}

	/* Gets Hashtable with functions */
	public Hashtable<String, Function> getFunctions(){
		return fht;
	}
	
	/**
	 * The signature for a Function to use with Results.
	 */
	public static interface Function {
		public void set(Object object);
		public Object exec(Object ref);
		public Object get();
	}
}
