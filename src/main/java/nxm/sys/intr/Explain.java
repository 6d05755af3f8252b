package nxm.sys.intr;

import java.util.ArrayList;

import nxm.sys.inc.AsciiMap;
import nxm.sys.lib.Args;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Macro;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.TextFile;

/**  ^
 * The runtime name for the Explain intrinsic.
 */
public class Explain extends Intrinsic implements AsciiMap {
    private static final String[] RESERVED_SECTIONS = new String[]
	{"FUNCTIONS", "FUNCTION", "SEEALSO", "SEE ALSO", "MESSAGES", "EXAMPLES", "SWITCHES" };

    @Override
    public int process() {
	// Debug defaults to on when bit 0x20 of M.debug is set.
	boolean debug = MA.getState("/DEBUG", (M.debug & 0x20) !=0);
	verbose = MA.getState("/VERBOSE",false); 
	String name = MA.getU("NAME");
	String section = MA.getU("SECTION");
	int nr = MA.getL("/NR",-1); // get no of rows
	boolean gen = MA.getState("/GEN", false);
	boolean overwrite = MA.getState("/NEW", false);
	boolean check = MA.getState("/CHECK", false);
	boolean warn = MA.getState("/WARN", true);
	String outName = MA.getU("/OUT", null);

	// get any site-specific command name and support options
	Args args = Shell.parseCommand(M,name);
	String output = "";

	// An empty resolved name means the command is not in the dictionary, so there is nothing to
	// explain.
	if (args.name.equals("")) {
	    output = "'"+name+"' is not in the command dictionary. No explain file is available.";
	    M.warning(output);
	    return 9;
	}

	// If the name begins with %, look for it in HOMEPATH
	String explainFile;
	// A leading % selects an explain file in HOMEPATH with the AUX option, and the % is dropped
	// from the name.
	if (args.name.startsWith("%")) {
	    explainFile = M.io.name("HOMEPATH", args.name.substring(1), 
				  "EXP", "AUX");
	}
	else {
	    explainFile = M.io.name("EXP", args.name, "EXP", args.option);
	}

	// Generation takes precedence over /CHECK and over display; a status of -2 means the file
	// exists without /NEW, and -1 means it could not be overwritten.
	if (gen) { // generate from definitive source
	    int status = nxm.sys.lib.Generate.genExplainFromSource(getFullSourceName(args),
						       args.name, explainFile,
						       overwrite, warn); 
	    if (status == -2) {
		M.warning(explainFile +" already exists, use /NEW to overwrite");
	    }
	    else if (status == -1) {
		M.warning("Unable to overwrite existing file "+explainFile +
			  " check permissions.");
	    }
	}
	else if (check) { // check against source
	    String input =  getFullSourceName(args); // "nat/sockClose.c" etc
	    int status = checkExplainFile(args.name, explainFile, input, 
					  (warn | (outName == null)), debug);
	    if (outName != null) {
		MR.put(outName, status); 
	    }
	}
	else if (M.browserIF.isViewer()) {
	    String viewFile = M.io.name("HTML", args.name+"_EXP", "HTM",
				      args.option);
	    M.browserIF.showPage(viewFile);
	}
	else {
	    // Maps "SeeAlso" to the "SEE ALSO:" header, which contains a space.
	    if ((section != null) && section.equalsIgnoreCase("SeeAlso")) {
		section = "See Also";
	    }
	
	    // The name as typed, not args.name, is used for the dictionary syntax lookup.
	    showExplainFile(name, explainFile, section, nr);
	}
	return 9;
    } // process()

    private void showExplainFile(String command, String fileName, 
				 String section, int rows) {
	// copy to lines buffer, read into string array and display.

	 int first=0, last=0;
	 String syntax = M.dictionary.getSyntax(command);
	 TextFile file = new TextFile(M, fileName);
	 
	 if (!file.open(33)) {
	     M.terminal.writeln("No Explain file found for command: '"
				+command+"'");
	     return;
	 }
	 
	 String line;
	 ArrayList<String> list = new ArrayList<String>();
	 while ((line = file.read()) != null) {
	     list.add(line);
	 }
	 
	 // The dictionary syntax is appended after the file text, so a whole-file view always ends
	 // with it. The list is therefore never empty and its last entry is blank.
	 list.add("");
	 list.add("Syntax: "); // add the syntax line from the dictionary
	 list.add("  "+syntax);
	 list.add("");
	 
	 file.close(); // close explain file
	 
	 // convert array list to string array for terminal
	 String[] lines = list.toArray(StringUtil.EMPTY_STRING_ARRAY);
	 
	 // if no section name is given
	 if ((section == null) || (section.length() == 0)) {
	     // start at line 0
	     first = 0;
	     // last is an inclusive index into lines.
	     last = lines.length-1;
	 }
	 else { // section name requested, search for it in the lines.
	     boolean inFunSec = false;
	     String secName = section.trim().toUpperCase();
	     String matchSec = secName;
	     // make sure it ends with :
	     if (!matchSec.endsWith(":") ) {
		 matchSec += ":";
	     }
	     // handle reserved sections.
	     for (String reserv : RESERVED_SECTIONS ) {
		 if (secName.equals(reserv)) {
		     // Reserved names are still matched as plain headers through matchSec. Clearing
		     // secName only stops FUNCTION: blocks from being searched for a function of that
		     // name.
		     secName = null; // switch sections OFF for reserved words
		     break;
		 }
	     }
	     
	     // always start at top of file in case section is in function.
	     for (first = 0; first < lines.length; first++) {
		 String check = lines[first].toUpperCase();
		 if (inFunSec) {
		     // Inside a FUNCTION(S): block, any non-blank line that does not start with a space or
		     // tab ends the block.
		     if (!check.startsWith(" ") 
			 && !check.startsWith("\t")
			 && !check.equals("")) {
			 inFunSec = false;
		     } else {
			 // see if this is a function name line
			 String lineName;
			 // Only space-indented lines are candidates, not tab-indented ones. The name is cut at
			 // '<', then ':', then '-', so "  FFT<N>: compute" yields "FFT".
			 if (check.startsWith(" ")) {
			     lineName = check.trim();
			     int idx = lineName.indexOf("<");
			     if (idx > 0) {
				 lineName = lineName.substring(0,idx).trim();
			     }
			     idx = lineName.indexOf(":");
			     if ( idx > 0) {
				 lineName = lineName.substring(0,idx).trim();
			     } 
			     idx = lineName.indexOf("-");
			     if ( idx > 0) {
				 lineName = lineName.substring(0,idx).trim();
			     }
			     if (lineName.equals(secName)) {
				 break;
			     }
			 } 
		     }
		 } else if (check.startsWith(matchSec)) {
		     break;
		 } else if (check.startsWith("FUNCTION:") ||
			    check.startsWith("FUNCTIONS:")) {
		     // A reserved section name leaves function-name matching off.
		     inFunSec = (secName == null) ? false : true;
		 }
	     } // search for section
	     
	     // Indented lines, blank lines and repeats of the same header extend the section. The
	     // first other line ends it and is stepped back over. If the loop reaches the end, last
	     // equals lines.length and is clamped below.
	     for (last = first+1; last <lines.length; last++) {
		 String check = lines[last].toUpperCase();
		 if (check.startsWith(" ") 
		     || check.startsWith("\t")
		     || check.equals("") ) {
		 } 
		 else if (check.startsWith(matchSec)) { 
		     // already found start of next section
		 } else {
		     last--; // step back to include all of this one
		     break;
		 }
	     }
	     // A match on the final line counts as not found. That line is always the appended blank,
	     // so this only rejects the case where the search ran off the end.
	     boolean found = (first < lines.length -1 ) ? true : false;
	     // A header with text after the colon, such as "SECTION: text", is worth showing on its
	     // own even when no indented lines follow it.
	     boolean textOnFirst = (found &&
				    (lines[first].trim().length() 
				     > matchSec.length())) ? true : false; 
	     if (!found || ((last <= first) && !textOnFirst)) {
		 // Search is empty, show the entire file
		 first = 0;
		 last = lines.length-1;
	     } else { last = Math.min(last,lines.length-1); }
	 } // section specified
	     
	 // set rows for display
	 int saveRows = M.terminal.getRows();
	 // The row count is overridden only for this display and restored afterwards. It is -1 when
	 // /NR is not given.
	 M.terminal.setRows(rows); 
	 
	 // display it with more and prompting
	 M.terminal.moreString(lines, first, last);

	 // restore saved setting
	 M.terminal.setRows(saveRows);
	 
     } // showExplainFile()
     
    /*************************************************
     * Check consistency between the explain file and definitive source
     * @param command is the name as known to NXM
     * @param explainFile is the name of the explain file
     * @param sourceFile is the name of the source file (includes relative path)
     * @param warn is T/F to warn about missing references in the explain file
     * @param debug is a boolean to enable debug messages
     * @return the number of discrepancies between the files.
     ************************************************/
    public int checkExplainFile(final String command, 
				final String explainFile, 
				final String sourceFile,
				boolean warn, boolean debug) {
	if (debug) {
	    System.out.println("EXPLAIN: Checking explain file "+explainFile
			       +" in source file "+sourceFile
			       +" warn? " + warn);
	}
	SourceParser sp = new SourceParser(sourceFile,warn,debug); // parse source

	// read the explain file into a list
	TextFile file = new TextFile(explainFile);
	ArrayList<String> expFileAL= new ArrayList<String>();
	 
	// If the explain file cannot be opened the list stays empty, so every item found in the source
	// counts as a discrepancy.
	if (file.open(33)) {
	    String line = file.read();
	    while (line != null) {
	        expFileAL.add(line);
 		line = file.read();
	    }
	}
	else { M.warning("could not open file: "+explainFile); }
	file.close(); // close explain file
	if (debug) {
	    System.out.println("EXPLAIN CHECK: Number of lines in explain file = "
			   + expFileAL.size());
	}

	int nParaDiffs = 0; // parameter differences found
	// Parameters must appear as <NAME>, [NAME] or inside a bracketed comma range at the start of a
	// trimmed line.
	String[] params = sp.getParameters();
	if (params != null) {
	    for (int i = 0; i < params.length; i++) {
		if (debug) {
		    System.out.println("EXPLAIN CHECK: PARAMETER["+i+"] "
				       +params[i]);
		}
		boolean found = false;
		int refLine = 0;
		for (refLine = 0; refLine < expFileAL.size(); refLine++) {
		    String line = "" + expFileAL.get(refLine);
		    found = lineStartsWithParam(line,params[i]);
		    if (found) break; // drop out of loop
		} // for j
		
		if (found) {
		    if (debug) System.out.println("EXPLAIN CHECK: "+
						  "found reference to "
						  + params[i] + " at line "
						  +refLine+" in file");
		} else {
		    if (warn) M.warning("Did not find reference to parameter "
					+params[i]);
		    nParaDiffs++;
		} // didn't find this parameter in expLines AL.
	    }
	}
	else {
	    if (verbose) M.info("No command line parameters found in source");
	}

	int nRecDiffs = 0; // receive message differences found
	params = sp.getReceiveMessages();
	if (params != null) { // are there any Rx messages?
	    for (int i = 0; i < params.length; i++) {
		if (debug) System.out.println("EXPLAIN CHECK: PARAMETER["+i+"] "
					      + params[i]);
		boolean found = false;
		int refLine = 0;
		for (refLine = 0; refLine < expFileAL.size(); refLine ++) {
		    String line = "" + expFileAL.get(refLine);
		    // Messages and switches only need to be a case-insensitive prefix of a trimmed line,
		    // so "FOO" also matches a line starting with "FOOBAR".
		    found = line.trim().toUpperCase().startsWith(
		                                   params[i].toUpperCase());
		    if (found) break; // drop out of loop
		} // for j
		
		if (found) {
		    if (debug) System.out.println("EXPLAIN CHECK: found reference to "
						  + params[i]+ " at line "
						  +refLine+" in file");
		} else {
		    if (warn) M.warning("Did not find reference to RX message "
					+params[i]);
		    nRecDiffs++;
		} // didn't find this parameter in expLines AL.
	    }
	} else if (verbose) M.info("No receive messages found in source");

	int nSndDiffs = 0; // send message differences found
	params = sp.getSendMessages();
	if (params != null) { // are there any Tx messages?
	    for (int i = 0; i < params.length; i++) {
		if (debug) System.out.println("EXPLAIN CHECK: PARAMETER["+i+"] "
					      + params[i]);
		boolean found = false;
		int refLine = 0;
		for (refLine = 0; refLine < expFileAL.size(); refLine ++) {
		    String line = "" + expFileAL.get(refLine);
		    found = line.trim().toUpperCase().startsWith(
			                    (params[i].toUpperCase()));
		    if (found) break; // drop out of loop
		} // for j
		
		if (found) {
		    if (debug) System.out.println("EXPLAIN CHECK: found reference to "
						  + params[i]+ " at line "
						  +refLine+" in file");
		} else {
		    if (warn) M.warning("Did not find reference to TX message "
					+params[i]);
		    nSndDiffs++;
		} // didn't find this parameter in expLines AL.
	    }
	} else if (verbose) M.info("No send messages found in source");

	int nSwitchDiffs = 0;
	params = sp.getSwitches();
	if (params != null) {
	    for (int i = 0; i < params.length; i++) {
		if (debug) System.out.println("EXPLAIN CHECK: Switch["+i+"] "
					      + params[i]);
		boolean found = false;
		int refLine = 0;
		for (refLine = 0; refLine < expFileAL.size(); refLine ++) {
		    String line = "" + expFileAL.get(refLine);
		    found = line.trim().toUpperCase().startsWith(
			                    (params[i].toUpperCase()));
		    if (found) break; // drop out of loop
		} // for j
		
		if (found) {
		    if (debug) System.out.println("EXPLAIN CHECK: found reference to "
						  + params[i]+ " at line "
						  +refLine+" in file");
		} else {
		    if (warn) M.warning("Did not find reference to switch "
					+params[i]);
		    nSwitchDiffs++;
		} // didn't find this parameter in expLines AL.
	    }
	} else if (verbose) M.info("No SWITCHES found in source");

	// The total counts every source item with no matching explain line; 0 means the two are
	// consistent.
	return nParaDiffs + nRecDiffs + nSndDiffs + nSwitchDiffs;
    }
    
    private static boolean lineStartsWithParam(String line, String name) {
	boolean found = false;
	line = cleanExpLine(line); // clear blanks and upper case
	
	// look for <PARAM> or [PARAM]
	String target = ("<"+name+">").toUpperCase();
	found = line.startsWith(target);
	
	// if not found, try [PARAM]
	if (!found) {
	    target = ("["+name+"]").toUpperCase();
	    found = line.startsWith(target);
	}
	
	// if still not found, decode the range into start / end params
	if (!found && line.startsWith("[")) {
	    int commaIdx = line.indexOf(',');
	    int lastIdx =line.indexOf(']');
	    if ((lastIdx > 0) && (commaIdx > 0) 
		&& (commaIdx < lastIdx)) {
		// line contains [PARAM1,PARAM2]
		// extract comma separated line in middle (without brackets)
		String commaLine = line.substring(1,lastIdx).trim();
		Parser p = new Parser(commaLine);
		int index = 1;
		found = false;
		while ( !found && (index <= p.elements())) {
		    found = name.equalsIgnoreCase(p.get(index));
		    index++;
		} // loop through elements in line
	    } // parse a comma separated line
	} // not found, but is a comma separated line
	return found;
    } // lineStartsWithParam()

    private static String cleanExpLine(String line) {
	String retVal = line.trim();
	return retVal.toUpperCase();
    }


    private String getFullSourceName(Args args) {
	String fullName = null;
	char support = args.support;
	String name = args.name;
	String options = args.option;
	if (support == 'M') { // macro
	    String macName = name.toLowerCase(); // make lowercase file name
	    fullName = Macro.getFileName(M, macName, options);
	}
	else if (support == 'P') { // primitive
	    String primName = name.toLowerCase(); // make lowercase file name
	    fullName = M.io.name("prim", primName, "java", options);
	}
	else if (support == 'I') { 
	    // Intrinsic source files keep the first character and lowercase the rest, so "EXPLAIN"
	    // maps to "Explain".
	    String intrName = name.substring(0,1)+name.substring(1).toLowerCase();
	    fullName = M.io.name("intr", intrName, "java", options);
	}
	else if (support == 'N') { // native
	    String primName = name.toLowerCase(); // make lowercase file name
	    fullName = M.io.name("nat", primName, "c", options);
	} else {
	    M.warning("Command support "+support+" not supported");
	}
	return fullName;
    }

    /**
     * Parse source files to find the lists of command parameters,
     * switches and received / sent messages.
     */
    private class SourceParser {
	private String[] tags = StringUtil.EMPTY_STRING_ARRAY;
	private String[] rxMsgs = StringUtil.EMPTY_STRING_ARRAY;
	private String[] sendMsgs = StringUtil.EMPTY_STRING_ARRAY;
	private String[] switches = StringUtil.EMPTY_STRING_ARRAY;
	private boolean warn = true;
	private boolean dbg = false;

	public SourceParser(String sourceFile) {
	    this(sourceFile, true, false); // warnings ON and no debug
	}

	public SourceParser(String source, boolean warn, boolean sp_debug) {
	    this.dbg = sp_debug;
	    this.warn = warn;
	    load(source);
	}

	public String[] getParameters() { return tags; }

	public String[] getReceiveMessages() { return rxMsgs;}

	public String[] getSendMessages() { return sendMsgs;}

	public String[] getSwitches() { return switches; }

	// Parse file; returns 1 if it was loaded, -1 if it could not be opened.
	private int load(String fileName) {
	    String allTags = null;
	    String allRxMsgs = null;
	    String allSendMsgs = null;
	    String allSwitches = null;
	    // The arrays stay empty when the file cannot be opened.
	    int nTags = -1; // code for file could not be loaded.
	    String tag;
	    int lineNo = 0;

	    TextFile file = new TextFile(fileName);

	    if (file.open(33)) {
		String line = file.read();
		while (line != null) {
		    lineNo++;
		    tag = null;
		    int paramIdx = -1;
		    int rxIdx = -1;
		    int sndIdx = -1;

		    // don't parse a commented line.
		    if (!(line.trim().startsWith("//")
			  || line.trim().startsWith("/*"))) {
			// Each index is the first occurrence, so at most one item of each kind is taken per
			// line.
			paramIdx = paramIndex(line); // where is MA.?
			rxIdx = rxMsgIndex(line); // where is msg.name.?
			sndIdx = sendMsgIndex(line); // where is MQ.put?
		    }
		    
		    // where is MA. ?
		    if (paramIdx >= 0) { // found at least one param
			String tagStr = line.substring(paramIdx);
			tag = nxm.sys.lib.Generate.getTagNameFromString(tagStr);
			if (tag == null) {
			    if (warn) {
				M.warning("could not find param tag in string '"
					  + tagStr+ "'");
				M.warning("Line "+lineNo+": "+line);
			    }
			} else if (tag.startsWith("/")) {
			    if (dbg) System.out.println("SP: Found switch '"
							+tag+"'");
			    if (allSwitches == null) {
				allSwitches = tag;
			    } else if (allSwitches.indexOf(tag) < 0) {
				allSwitches += ( ","+ tag);
			    }
			} else {
			    if (dbg) System.out.println("SP: Found param '"
							+tag+"'");
			    if (allTags == null) {
				allTags = tag;
			    } else if (allTags.indexOf(tag) < 0) {
				allTags += ( ","+ tag);
			    }
			} // handle params and switches.
		    } // found an instance of MA.

		    // where is msg.name. ?
		    if (rxIdx >= 0) { // found at least one message
			String tagStr = line.substring(rxIdx);
			tag = nxm.sys.lib.Generate.getTagNameFromString(tagStr);
			if (tag == null) {
			    if (warn) {
				M.warning("WARN: could not find msg tag in string '"
					  + tagStr+ "'");
				M.warning("Line "+lineNo+": "+line);
			    }
			} else if (allRxMsgs == null) {
			    if (dbg) System.out.println("SP: Found RX msg '"
							+tag+"'");
			    allRxMsgs = tag;
			} else {
			    if (dbg) System.out.println("SP: Found RX msg '"
							+tag+"'");
			    if (!(allRxMsgs.indexOf(tag+",") >= 0) ) {
				allRxMsgs += ( ","+ tag);
			    }
			}
		    } // found an instance of msg.name.
		    // where is MQ.put instance? ?
		    if (sndIdx >= 0) { // found at least one message
			String tagStr = line.substring(sndIdx);
			tag = nxm.sys.lib.Generate.getTagNameFromString(tagStr);
			if (tag == null) {
			    if (warn) {
				M.warning("could not find msg tag in string '"
					  + tagStr+ "'");
				M.warning("Line "+lineNo+": "+line);
			    }
			} else if (allSendMsgs == null) {
			    if (dbg) System.out.println("SP: Found TX msg '"
							+tag+"'");
			    allSendMsgs = tag;
			} else {
			    if (!(allSendMsgs.indexOf(tag+",") >= 0) ) {
				if (dbg) System.out.println("SP: Found TX msg '"
							    +tag+"'");
				allSendMsgs += ( ","+ tag);
			    }
			}
		    } // found an instance of MQ.put
		    line = file.read();
		} // read the file to end
		
		// Fill arrays from delimited listings
		tags = StringUtil.cleanSplit(allTags, ",");
		rxMsgs = StringUtil.cleanSplit(allRxMsgs, ",");
		sendMsgs = StringUtil.cleanSplit(allSendMsgs, ",");
		switches = StringUtil.cleanSplit(allSwitches, ",");
		nTags = 1;
		file.close();
	    }
	    return nTags;
	} // load()

	public int paramIndex(String line) {
	    return line.indexOf("MA.");
	} // paramIndex()

	public int rxMsgIndex(String line) {
	    // Both spacings before "(" are accepted.
	    int index = line.indexOf("msg.name.equals(");
	    if (index >= 0) {
		return index;
	    } else {
		index = line.indexOf("msg.name.equals (");
		if (index >= 0) {
		    return index;
		} else {
		    index = line.indexOf("msg.name.startsWith(");
		    if (index >= 0) {
			return index;
		    } else {
			return line.indexOf("msg.name.startsWith (");
		    }
		}
	    } 
	} // rxMsgIndex()

	public int sendMsgIndex(String line) {
	    int index = line.indexOf("MQ.put(");
	    if (index >= 0) {
		return index;
	    } else {
		return line.indexOf("MQ.put (");
	    }
	} // sendMsgIndex()
    } // class SourceParser.

} // class Explain
