/*
 * Runs table operations chosen by FUNC (default LIST) on the table given in TAB. The operations
 * cover listing, copying, merging, comparing, key, mode and flag access, key listing, sorting, and
 * loading or saving text, XML, config and OPAL-style files. Results are stored in the results
 * table under a name taken from TAB, P3 or P4. loadOpalTable first breaks brace-nested key=value
 * text into a flat element list, then walks that list with a stack to build nested tables.
 */
package nxm.sys.intr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.TextFile;
import nxm.sys.lib.Util;
import nxm.sys.lib.XmlFile;

public class Table extends Intrinsic
{
	/**
	 * These functions create a table or act on defaults, so TAB is not read as an input table;
	 * modifier orders must be listed exactly, which is why both LOAD/O/C and LOAD/C/O appear.
	 */
	private static final TreeSet<String> FUNCS_TABLE_NOT_INPUT = new TreeSet<String>(
			Arrays.asList(new String[]{"CREATE","GETDEFAULTFLAGS","GETDEFAULTMODE",
					"LOAD","LOAD/O","LOAD/O/C","LOAD/C/O","LOAD/T","LOAD/X","LOADCFG","LOADCFG/C","LOADCFG/D","LOADCFG/C/D","LOADCFG/D/C",
					"MERGE", "MERGE/L", "MERGE/R", "SETDEFAULTFLAGS","SETDEFAULTMODE"}));
	
	public int process()
	{
		nxm.sys.lib.Table tab = null;
		
		String func = MA.getUQ("FUNC", "LIST");
		
		if (!FUNCS_TABLE_NOT_INPUT.contains(func)) {
			tab = MA.getTable("TAB");
			// EQUALS is exempt because it handles a null table itself.
			if (tab == null && !func.equals("EQUALS")) {
				M.error("TABLE: TAB= is required for FUNC="+func);
			}
		}
		
		// LIST
		if (func.equals("LIST")) 
		{
			Results.listMultipleResult(M, tab, "*", 0, true);
		}

		// COPY
		else if (func.equals("COPY")) 
		{
			String name = MA.getUQ("P3");
			// Builds a new table from the string form, so the copy is a separate object rather
			// than a second reference.
			nxm.sys.lib.Table tab2 = new nxm.sys.lib.Table(tab.toString());
			MR.put(name, tab2);
		}
		
		//CREATE
		else if (func.equals("CREATE")) 
		{
			String name = MA.getUQ("TAB");
			nxm.sys.lib.Table tab2 = MA.isPresent("P3") ? MA.getTable("P3") : new nxm.sys.lib.Table();
			MR.put(name, tab2);
		}
		
		//MERGE
		else if (func.startsWith("MERGE")) 
		{
			nxm.sys.lib.Table tab2 = MA.getTable("P3");
			if (tab2 == null) M.warning("Missing table1 -> Usage: 'TABLE <out> MERGE <table1> <table2>'");
			
			nxm.sys.lib.Table tab3 = MA.getTable("P4");
			if (tab3 == null) M.warning("Missing table2 -> Usage: 'TABLE <out> MERGE <table1> <table2>'");

			boolean first = false;
			// Only MERGE/R passes true; MERGE and MERGE/L pass false.
			if (func.indexOf("/R") > 0) first = true;
	
			nxm.sys.lib.Table out = nxm.sys.lib.Table.merge(tab2, tab3, first);
			String name = MA.getUQ("TAB");
			MR.put(name, out);
		}
		
		//EQUALS
		else if (func.equals("EQUALS")) {
			nxm.sys.lib.Table tab2 = MA.getTable("P3");
			String name = MA.getU("P4");
			boolean equal = true;
			
			// Identical references, including two nulls, count as equal; otherwise sizes must
			// match, then each key of tab must map to equal values in tab2, and the check stops at
			// the first mismatch.
			if (tab != tab2) { // Not the same object
				if (tab==null || tab2==null) equal = false;
				else if (tab.size() != tab2.size()) equal = false;
				else {
					String keys[] = tab.getKeys();
					for (int i=0; equal && i<keys.length; i++) {
						Object o1 = tab.getO(keys[i]);
						Object o2 = tab2.getO(keys[i]);
						if (!Util.equals(o1, o2)) equal = false;
					}
				}
			}
			
			// With no P4 the result is printed instead of stored.
			if (name == null || name.length() == 0) M.terminal.writeln("Table: Equal="+equal);
			else MR.put(name, equal);
		}

		// GETKEY
		else if (func.equals("GETKEY")) 
		{
			String key = MA.getU("P3");
			String name = MA.getU("P4",null);
			Object o = tab.getx(key);
			if (name != null) MR.put(name, o);
			else Results.listSingleResult(M, tab, key, 0, true);
		}

		// SETKEY
		else if (func.equals("SETKEY")) 
		{
			String key = MA.getU("P3");
			Object o = MA.getO("P4",null);
			tab.putx(key, o);
		}

		// SETMODE 
		else if (func.equals("SETMODE")) 
		{
			String s = MA.getS("P3");
			tab.setMode(s);
		}

		// GETMODE 
		else if (func.equals("GETMODE")) 
		{
			String modeName = tab.getModeName();
			MR.setKey(MA.getU("P3"), modeName);
			if (verbose) M.info("Table mode = "+modeName);
		}

		// SETFLAGS
		else if (func.equals("SETFLAGS")) 
		{
			String s = MA.getS("P3");
			tab.setFlags(s);
		}

		// GETFLAGS
		else if (func.equals("GETFLAGS")) 
		{
			String flagsString = tab.getFlags();
			MR.setKey(MA.getU("P3"), flagsString);
			if (verbose) M.info("Table flags = "+flagsString);
		}
		
		// SETDEFAULTMODE 
		else if (func.equals("SETDEFAULTMODE")) 
		{
			String s = MA.getS("P3");
			nxm.sys.lib.Table.setDefaultMode(s);
		}

		// GETDEFAULTMODE 
		else if (func.equals("GETDEFAULTMODE")) 
		{
			String modeName = nxm.sys.lib.Table.getDefaultModeName();
			MR.setKey(MA.getU("P3"), modeName);
			if (verbose) M.info("Default table mode = "+modeName);
		}

		// SETDEFAULTFLAGS
		else if (func.equals("SETDEFAULTFLAGS")) 
		{
			String s = MA.getS("P3");
			nxm.sys.lib.Table.setDefaultFlags(s);
		}

		// GETDEFAULTFLAGS
		else if (func.equals("GETDEFAULTFLAGS")) 
		{
			String flagsString = nxm.sys.lib.Table.getDefaultFlags();
			MR.setKey(MA.getU("P3"), flagsString);
			if (verbose) M.info("Default table flags = "+flagsString);
		}

		// GETSIZE
		else if (func.equals("GETSIZE")) 
		{
			int size = tab.getSize();
			MR.setKey(MA.getU("P3"), Convert.l2o(size));
			if (verbose) M.info("Table size = "+size);
		}
		
		// GETESCAPEDSTRING
		else if (func.equals("GETESCAPEDSTRING")) 
		{
			MR.setKey(MA.getU("P3"), tab.getEscapedString());
		}
		
		else if (func.startsWith("GETKEYS")) 
		{
			String keys[] = tab.getKeys();

			// /R swaps ends toward the middle, so keys A,B,C become C,B,A; /S then joins them into
			// the string "C,B,A".
			if (func.indexOf("/R") > 0) {
				for (int i=0; i<keys.length/2; i++) {
					String s = keys[i];
					keys[i] = keys[keys.length - i - 1];
					keys[keys.length - i - 1] = s;
				}
			}
			
			Object o = ((func.indexOf("/S") > 0)) ? (Object) StringUtil.join(keys, ",") : keys;
			MR.setKey(MA.getU("P3"), o);
		}
		
		else if (func.startsWith("SORT")) 
		{
			// /R reverses the key sort; SORT without /K or /V is an error.
			boolean reverse = (func.indexOf("/R") > 0);
			if      (func.indexOf("/K") > 0) tab.sortByKey(reverse);
			else if (func.indexOf("/V") > 0) M.warning("TABLE: Function SORT/V not implemented yet.");
			else M.error("TABLE: The SORT function requires either the /K or /V modifier.");
		}
		
		else if (func.startsWith("LOADCFG")) 
		{
			TextFile file = MA.getTextFile("P3");
			// /C and /D become the indexed and detect-index arguments of fromConfigFile.
			boolean indexed = func.contains("/C");
			boolean detectIndex = func.contains("/D");
			file.open(8192);
			String lines[] = file.readAllLines();
			file.close();
			nxm.sys.lib.Table out = nxm.sys.lib.Table.fromConfigFile(lines, indexed, detectIndex);
			MR.put(MA.getUQ("TAB"), out);
		}
		else if (func.equals("SAVECFG")) 
		{
			nxm.sys.lib.Table table = MA.getTable("TAB");
			TextFile file = MA.getTextFile("P3");
			file.open(2);
			for (String s : table.toConfigFile()){
				file.writeln(s);
			}
			file.close();
		}
		else if (func.startsWith("LOAD")) 
		{
			nxm.sys.lib.Table tt;
			boolean hasFlags = MA.isPresent("/FLAGS");
			// The mask is built from /FLAGS names checked against flagsList and falls back to the
			// default flags; it is applied to the loaded table only when /FLAGS was given.
			int flags = MA.getOptionMask("/FLAGS", flagsList, nxm.sys.lib.Table.getDefaultFlagsInt());
			if (func.indexOf("/T") > 0) {
				if (hasFlags) tt = new nxm.sys.lib.Table(MA.getTextFile("P3"),flags);
				else tt = new nxm.sys.lib.Table(MA.getTextFile("P3"));
			}
			else if (func.indexOf("/X") > 0) {
				tt = XmlFile.fastXmlFileToTable(MA.getTextFile("P3"));
			}
			else if (func.indexOf("/O") > 0) {
				// /C keeps key case for OPAL input; without it, keys are uppercased.
				tt = loadOpalTable(MA.getTextFile("P3"),func.contains("/C"));
			}
			else tt = MA.getTable("P3");
			if (hasFlags) tt.setFlags(flags);
			String name = MA.getUQ("TAB");
			MR.put(name, tt);
		}
		else if (func.equals("SAVE")) 
		{
			tab.toTextFile(MA.getTextFile("P3"));
		}
		else M.error("Unsupported table function: "+func);
		
		return 9;
	}
	
	/**
	 * Option names that getOptionMask accepts for /FLAGS.
	 */
	private final static String flagsList = "AutoReadPrev,AutoWritePrev,Add,ReadOnly,Force,AddRoot,CaseSensitive,ExceptionOnNull,DisableEscapeSequences,OnlyDotIntoSubTables,CheckMalformed";
	
	@InternalUseOnly
	public static nxm.sys.lib.Table loadOpalTable(TextFile tf, boolean caseSensitive) {
		tf.open(1);
		String[] lines = tf.readAllLines();
		List<String> elements = new ArrayList<String>();
		tf.close();
		for (int i=0; i<lines.length; i++) {
			lines[i] = lines[i].trim();
			// Each trimmed line is split into tokens: a leading { becomes its own element, a //
			// token ends the rest of the line, and a leading = becomes its own element.
			Parser p = new Parser(lines[i],true);
			for (int n=1; n<=p.elements(); n++) {
				String s = p.get(n);
				if (s.startsWith("{") && s.length() > 1) {
					elements.add("{");
					s = s.substring(1).trim();
				}
				if (s.startsWith("//")) break;
				if (s.startsWith("=")) {
					elements.add("=");
					s = s.substring(1);
				}
				// The rest is split on '=', so a=b gives elements a, =, b; a token without '=' is
				// added unchanged.
				Parser sub = new Parser(s);
				sub.setDelimiter('=');
				sub.clean();
				if (sub.elements() == 1) {
					elements.add(s);
				} else {
					for (int m=1; m<=sub.elements(); m++) {
						if (m > 1) elements.add("=");
						elements.add(sub.get(m));
					}
				}
			}
		}
		int i=0;
		int e=elements.size();
		// A brace pair around the whole file is skipped, so { a=1 } parses the same as a=1.
		if (elements.get(i).equals("{") && elements.get(e-1).equals("}")) {
			i++;
			e--;
		}
		nxm.sys.lib.Table top = new nxm.sys.lib.Table();
		// Stack of open tables: a value of { pushes a new child under its key, and a } in key
		// position pops back to the parent.
		LinkedList<nxm.sys.lib.Table> tables = new LinkedList<nxm.sys.lib.Table>();
		tables.push(top);
		while (i < e) {
			String key = elements.get(i++);
			if (key.equals("}")) {
				tables.pop();
				continue;
			}
			key = StringUtil.stripQuotes(key);
			// Each entry uses three elements in order: key, '=', value.
			String eq  = elements.get(i++);
			String value=elements.get(i++);
			nxm.sys.lib.Table current = tables.peek();
			// Keys are uppercased so that later @ references, which are uppercased too, still
			// match.
			if (!caseSensitive) key = key.toUpperCase();
			if (!eq.equals("=")) {
				throw new MidasException("Invalid OPAL table, missing '=' near "+key);
			} else if (value.equals("{")) {
				nxm.sys.lib.Table newChild = new nxm.sys.lib.Table();
				tables.push(newChild);
				current.put(key,newChild);
			} else if (value.startsWith("@")) {
				String refKey = StringUtil.stripQuotes(value.substring(1));
				if (!caseSensitive) refKey = refKey.toUpperCase();
				current.put(key,current.get(refKey));
			} else if (value.startsWith("\"") && value.endsWith("\"")) {
				current.put(key, StringUtil.stripQuotes(value));
			} else if (value.length() > 2 && value.charAt(1) == ':') {
				char t = value.charAt(0);
				current.put(key, Convert.o2o(value.substring(2), t, null));
			} else {
				current.put(key, value);
			}
		}
		return top;
	}
}
