/*
 * Holds a sorted list of command entries, each a comma-separated string whose first element has
 * the form NAME;OPT:N, where N is the shortest accepted abbreviation. The alpha index, rebuilt by
 * genAlpha, maps each first letter A to Z to its range of entries, so lookups scan only one
 * letter's block. findMatch accepts a typed prefix at least N characters long. findParser caches
 * the parsed entry in hotlist under the name as typed. append and insert do not rebuild alpha, so
 * genAlpha must run after edits for lookups to see them.
 */
package nxm.sys.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Dictionary {
    public String[] entry;
    public int size;
    public Table hotlist;
    /**
     * alpha[k] is the first entry index for letter k, and alpha[k+1] ends that block. The entries
     * must be sorted for these blocks to be contiguous.
     */
    private int[] alpha;
    private int inc = 128;
    
    public Dictionary() {
		entry           = new String[1024];
	    alpha			= new int[27];
	    hotlist			= new Table();
	    size            = 0;
    }
    
    public void append (String key) {
    	if (size >= entry.length)
    		expand(inc);
    	
    	entry[size++] = key;
    }
   
    /**
     * Linear scan for the first entry whose name before ';' sorts at or after the new name, which
     * keeps the list sorted. Every entry and the line itself need a ';', or substring throws.
     */
    public int place (String line) {
    	String key = line.substring(0, line.indexOf(';'));
    	
	    for (int i=0; i<size; i++) {
    		String s = entry[i];
			String e = s.substring(0, s.indexOf(';'));
	    	if (e.compareTo (key) >= 0)
	    		return i;
	    }
	    return size;
    }
    
    /**
     * An entry at i with the same NAME;OPT: prefix is overwritten in place. Otherwise the entries
     * from i upward shift one slot up, growing the array by inc when full, and size grows by one.
     */
    public void insert (String key, int i) {
		String s       = key.substring(0, key.indexOf(':')+1);
 
 		if (entry != null  &&  i < entry.length  &&  entry[i] != null  &&
 			entry[i].startsWith (s)) {
 		} else {							// New entry, so expand
 	    	if (size >= entry.length)
 	    		expand(inc);
 	    	for (int j=size; j>i; j--)
    			entry[j] = entry[j-1];
 	    	size++;
		}
		
    	if (i == size)
    		size++;
    	entry[i] = key;
    }
    
    public void insert (String key) {
    	int i = place(key);
    	insert (key, i);
    }
    
    /**
     * Only the first size entries are copied into the larger array.
     */
    public void expand (int n) {
    	String tmp[] = new String[entry.length + n];
    	
    	for (int i=0; i<size; i++)
    		tmp[i] = entry[i];
    	
    	entry = tmp;
    }
    
    public void clear () {
    	hotlist.clear();
    	size = 0;
    	genAlpha();
    }
	
	/**
	 * Each name.mm file in HOMEPATH becomes %NAME, and the results are sorted. A failed listing
	 * warns and yields an empty array.
	 */
	public static String[] findPercentMacros(Midas midas){
		String path = midas.getResults().getS("AUX.HOMEPATH"); // Percent macros are always looked up in HOMEPATH
		String[] arr = midas.io.listFiles(path,"*","mm");
		if(arr != null) {
			for(int i = 0; i < arr.length; i++) {
				arr[i] = "%" + arr[i].substring(0,arr[i].indexOf(".mm")).toUpperCase();
			}
			Arrays.sort(arr);
		}
		else{
			midas.warning("Unable to find percent macros at invalid HOMEPATH: " + path);
			arr = StringUtil.EMPTY_STRING_ARRAY;
		}
		return arr;
	}

	/**
	 * Returns the NAME;OPT part of every entry in the key's letter block that starts with the key.
	 */
	List<String> findMatches (Midas midas, String key) {
		final ArrayList<String> myList = new ArrayList<String>();

		// -- special code to handle percent macros ------
		if (key.startsWith("%")) {
			String[] arr = findPercentMacros(midas);
			for(int i = 0; i < arr.length; i++) {    // linear search through percent macros to find matches.
				if (arr[i].startsWith(key)) myList.add(arr[i]);
			}
			return myList;
		}
		// -- end special code ---------------------------

		int klen = key.length();
		if (klen <= 0)
			return myList;

		int k    = key.charAt(0) - 'A';
		if (k < 0  ||  k > 25)
			return myList;

		int i1 = alpha[k];		// Start at first match for First letter
		int i2 = alpha[k+1];		// ..but limit search to within that letter
		for (int i=i1; i<i2; i++) {
			int i3 = entry[i].indexOf(':');
			if (entry[i].startsWith (key)  &&  i3 > 0)
				myList.add(entry[i].substring(0, i3));
		}
		return myList;
	}
    
    /**
     * The number between ':' and ',' is the minimum abbreviation length. For an entry starting
     * LIST;X:2, the key LI matches because 2 >= 2. Keys not starting with an upper-case letter
     * return -1.
     */
    public int findMatch (String key) {
    	int klen = key.length();
    	if (klen <= 0)
    		return -1;
    	
    	int k    = key.charAt(0) - 'A';
     	if (k < 0  ||  k > 25)
    		return -1;

    	int i1 = alpha[k];		// Start at first match for First letter
    	int i2 = alpha[k+1];	// ..but limit search to within that letter
    	
    	for (int i=i1; i<i2; i++) {
    	    if (entry[i].startsWith (key)) {
    	    	int i3 = entry[i].indexOf(',');
    		    int i4 = entry[i].indexOf(':');
				if (klen >= new Integer(entry[i].substring(i4+1, i3)).intValue())
    				return i;
    	    }
    	}

    	return -1;
    }
    
    /**
     * The cache key is the name as typed, so different abbreviations of one command are cached and
     * parsed separately until clear.
     */
    public Parser findParser(String name) {
		Object p = hotlist.get(name);

		if (p != null)
			return (Parser)p;

    	int i = findMatch(name);
    	if (i < 0)
    		return null;

    	p = new Parser(entry[i]);
		hotlist.put(name, p);
    	return (Parser)p;
    }
    
    public String findName(String key) {
    	Parser p = findParser(key);
    	if (p == null)
    		return null;

		String s = p.get(1);// get (2) as second element
		return s.substring(0, s.indexOf(';'));
    }
    
    public final String get (int i) {
    	return entry[i];
    }
    
    /**
     * For name LIST with N = 2, ABBR is LI and CMD is LI*ST. Elements four onward become DEF1,
     * DEF2, and so on.
     */
    public final Table getEntry (int i) {
    	Table tbl = new Table();
    	String entry = get(i);
    	Parser p = new Parser(entry);
     	String s = p.get(1);// get (2) as second element
    	int i1 = s.indexOf(':');
    	int i2 = s.indexOf(';');
    	int n  = Convert.s2l (s.substring(i1+1));
    	
    	String name = s.substring(0, i2);
    	String abbr = s.substring(0, n);
    	tbl.put("NAME",  name);
    	tbl.put("OPT",   s.substring(i2+1, i1));
    	tbl.put("ABBR",  abbr);
    	tbl.put("CMD",   abbr + "*" + name.substring(n));
    	tbl.put("SUP",   p.get(2));
    	tbl.put("NARGS", p.get(3));
    	for (int j=1; j+3<=p.elements();j++)
        	tbl.put("DEF" + j, p.get(j+3));
    	
    	return tbl;
    }
    
    /**
     * Starts from NAME;OPT and appends one placeholder per default: the text before '=' if
     * present, otherwise P and its position. ... is added when the argument-count element holds
     * '+' after its first character.
     */
    public final String getSyntax (String cmd) {
    	int i = findMatch (cmd);
    	if (i < 0)
    		return null;
    	
    	String entry = get(i);
    	Parser p = new Parser(entry);
    	String s = p.get(1);// get (2) as second element
    	int i1 = s.indexOf(':');
    	String s0 = p.get(3);
    	
    	s = s.substring(0, i1);
    	for (int j=1; j+3<=p.elements();j++) {
        	String s2 = p.get(j+3);
        	int j2 = s2.indexOf("=");
        	if (j2 < 0)
        		s += " <P" + j + ">";
        	else
            	s += " <" + s2.substring(0, j2) + ">";
        }
    	
    	if (s0.indexOf ("+") > 0)
    		s += " ...";
    	
   	    return s;
    }
    
    public final int getSize() {
    	return size;
    }
    
    /**
     * alpha[26] stays size. For entries starting A, A, C, C, D, the first pass sets alpha[0]=0,
     * alpha[2]=2 and alpha[3]=4. The backward pass then gives the empty letter B alpha[2], and E
     * through Z keep size, so the empty blocks have zero length.
     */
    public void genAlpha() {
    	int ltr;
	
    	for (int i=0; i<27; i++) 
    	    alpha[i] = size;
	
    	for (int i=0; i<size; i++) {
    		ltr = entry[i].charAt(0) - 'A';
    		if (ltr < 0 || ltr > 26)	// Make sure valid Character
    			continue;
    		if (i < alpha[ltr])
    			alpha[ltr] = i;
    	}

    	for (int i=25; i>=0; i--)
    		if (alpha[i] == size)
    			alpha[i] = alpha[i + 1];
    }
    
    /**
     * Adopts the given array itself and counts entries up to the first null.
     */
    public void fromArray (String table[]) {
    	size = 0;
    	entry = table;
		while (size < table.length  &&  table[size] != null)
			size++;
		genAlpha ();
    }
	
	public String getList()
	{
		StringBuilder list = new StringBuilder(1024);
		for (int i=0; i<size; i++){
			list.append(entry[i]);
			list.append("\n");
		}
		return list.toString();
	}
}
