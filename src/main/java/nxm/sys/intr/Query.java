package nxm.sys.intr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Keyable;
import nxm.sys.lib.Args;
import nxm.sys.lib.Command;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;

/**
 * QUERY Command
 */
public class Query extends Intrinsic {
	/**
	 * Option names for the /MASK, /M, /F and /C switches; their order fixes the bit values below,
	 * so Public is 1 and Docs is 32.
	 */
	public static final String filterList = "Public,Private,Inherited,Interface,FullSig,Docs";
	private static int F_NONE      = 0;
	private static int F_PUBLIC    = 1;
	private static int F_PRIVATE   = 2;
    private static int F_INHERIT   = 4;
    private static int F_INTER     = 8;
    private static int F_FULLSIG   = 16;
    private static int F_DOCS      = 32;
    /**
     * FULLSIG and DOCS are left out, so the JDK 7+ path never prints full signatures or Javadoc
     * text.
     */
    private static int F_ALL       = F_PUBLIC | F_PRIVATE | F_INHERIT | F_INTER;
    
    private int constMask;
    private int fieldMask;
    private int methodMask;
    private int numRows = 18;
    private int colWidth = 30;
    private String memberName = "*";
    private String listName = null;
    private String listValue = null;

	public Query()	{
	}

	public int process()
	{
		Class clas = null;
		Object object = null;
		// True when the running JVM is 1.7.0 or newer; that path ignores every filter switch and
		// shows all members.
		boolean jdk7 = StringUtil.compareVersions( "1.7.0", Shell.getJavaVersion() ) <= 0;

		String name = MA.getCS("NAME");
		String nameU = MA.getU("NAME");	// Uppercase
        listName = MA.getU("/LIST",  null);
        memberName = MA.getCS("METH");
        boolean all = MA.getState("/ALL");
		if (!jdk7)
		{
			int mask = F_PUBLIC | F_INHERIT;
			if ( all ) mask |= F_PRIVATE | F_INTER;
	        mask = MA.getOptionMask("/MASK", filterList, mask);

	        // Need to see if Full signature wanted - often this is the case when looking at specific methods
	        // and we need to print (but not save in the list) the full signature and javadoc comment to callout when there is an overloaded method
	        if ( MA.isPresent("METH") && !memberName.equals("*") ) mask |= F_FULLSIG | F_DOCS;

	        methodMask = mask;
	        constMask = mask;
	        fieldMask = mask;
        	// /GETS and /SETS hide constructors and fields and limit the listing to getters or
        	// setters; if both are given, SET* wins.
        	if ( MA.getState("/GETS") ) {
        		constMask = fieldMask = F_NONE;
        		memberName = "GET*";
        	}
        	
        	if ( MA.getState("/SETS") ) {
        		constMask = fieldMask = F_NONE;
        		memberName = "SET*";
        	}
        	
        	if ( MA.getState("/FIELDS") ) {
        		methodMask = constMask = F_NONE;
        	}
    		
    		// The per-kind switches come last so they override /ALL, /MASK, /GETS, /SETS and
    		// /FIELDS for their own kind.
    		methodMask = MA.getOptionMask("/M", filterList, methodMask);
    		fieldMask = MA.getOptionMask("/F", filterList, fieldMask);
    		constMask = MA.getOptionMask("/C", filterList, constMask);
		} else
		{ 
			// Don't do filters for methods, field, const for JDK 7 or higher
			int mask = F_ALL;
			methodMask = mask;
			constMask = mask;
			fieldMask = mask;
		}

        if (MA.getState("/DEBUG"))
            System.out.println("Query Name=" + name + " matche=" + memberName + " MethodMask=" + methodMask + " FieldMask=" + fieldMask + " all=" + all);

        // Lookup order is a results entry by uppercase name, then a class name, then a command
        // name; the first hit wins.
        if (name.length() == 0)
            M.error("No object specified");
        else if ((object = MR.get(nameU)) != null)
			clas = object.getClass();
		else
		{
			try {
				clas = Class.forName(name);
			} catch (Exception e) {
				// Error simply means name is not a class
				Args args  = Shell.parseCommand(M, name); // parse line
				Command command = Shell.loadCommand(M, args); // load command
				
				switch (command.support)
				{
					case 'U':
						// Commands with support 'U' or an unknown support code are looked up as a
						// class again, this time with the short package list tried in front.
						clas = getClass(name); // Attempt to load name as a java class
						break;
					case 'P':
						clas = command.getClass();
						object = command;
						break;
					case 'I':
						clas = command.getClass();
						object = command;
						break;
					default:
						clas = getClass(name); // Attempt to load name as a java class
				}
			}
		}
		
    	// Best to set terminal size before getting javadoc url
		colWidth = MA.getL("/NC", colWidth);
        // With no /NR the current terminal row count is kept; the terminal is only resized when
        // /NR is given.
        numRows = MA.getL("/NR", M.terminal.getRows());
        if (MA.find("/NR")) M.terminal.setRows(numRows);

        if (clas == null)
			M.error("Query Object " + name + " not found");
		else {
		    String apiLoc = getJavaDocsFilename(clas.getName().trim());
		    if ( apiLoc == null ) apiLoc = "API location.";
			M.info("For best viewing, view API in web browser at " + apiLoc);
			if ( jdk7 ) M.warning("Use of QUERY with JDK 7+ has limited functionality.");
		}

		// With /LIST the member names are saved as one comma-joined result instead of being
		// printed, and chained objects are not followed.
		if ( listName != null )
		{
			doQueryClass(clas, memberName);
			MR.put(listName, listValue);
		} else
			doQuery(clas, object);
			
		// Process returns 9 in every case, including after an error is reported.
		return 9;
	}

    /**
     * Try to find the Javadocs HTML file so it can be displayed in a web browser.
     * 
     * @param clasName - Name of the class, with or without a package
     * @return The HTML doc file name.  Null if it does not exist
     */
    private String getJavaDocsFilename ( String clasName )
    {
        // Only nxm classes get a path; the path is built whether or not the file exists.
        if ( clasName == null ) return null;

        String f = null;
        String cname = clasName;
        
        // IMPROVEMENT: For future if QUERY becomes for all libs, do not hard code this
        if ( cname.startsWith("nxm.") )
        {
            // The text between "nxm." and the next dot picks the package folder, e.g.
            // nxm.sys.lib.Table gives pkg "sys".
            String pkg = cname.substring("nxm.".length(), cname.indexOf('.', "nxm.".length()));
            
            f = Shell.getNmRoot() + "htdocs" + File.separator + "api" + File.separator + pkg + File.separator + cname.replace('.', File.separatorChar);
            // Dots in the class name become separators, so the class name ends up as nested folders under
            // htdocs/api/pkg.
            f = f + ".html";
        }
        
        return f;
    }

	/**
	 * Returns null when the object is null or not Chainable, which ends the chain walk.
	 */
	public Object nextChainedObject( Object object )	{
		Object next = null;

		if (object instanceof Chainable)
			next = ((Chainable)object).getNextLink();

		return next;
	}

	// doQuery is called recursively to navigate down Class Chains
	public void doQuery ( Class<?> clas, Object object )	{
		M.terminal.more(1);
		doQuery ( clas, object, "ClassName" );
		M.terminal.more(9);
	}

	// Query a specific Class
	// doQuery is called recursively to navigate down Class Chains
	private void doQuery ( Class<?> clas, Object object, String title )	{
		Object next = nextChainedObject( object );
		
		// IMPROVEMENT: Could check for Iterable too
		M.terminal.more(title + " -> " + clas.getName());
	    if ( Keyable.class.isAssignableFrom(clas) )
	        M.terminal.more(" *** Class implements Keyable, setKey and getKey may override methods ***");
		
		doQueryClass ( clas, memberName );
		
		M.terminal.more(2);

		if (next != null)	{
			M.terminal.more("");
			doQuery(next.getClass(), next, "Chained to Class");
		}
	}

	private void doQueryClass( Class<?> clas, String match )
	{

	 	String ctorSource = "Constructors - all declared with options " + Parser.mask2s(filterList, constMask);
		String methSource = "Methods - all declared with options " + Parser.mask2s(filterList, methodMask);
		String fieldSource = "Fields - all declared with options " + Parser.mask2s(filterList, fieldMask);

	 	List<Member> ctors = new ArrayList<Member>();
		List<Member> methods = new ArrayList<Member>();
		List<Member> fields = new ArrayList<Member>();
		// If the match string contains a wildcard, collect public and non-public members directly;
		// otherwise look the members up by name
		if ( match.replaceAll("\\*", "").length() != match.length() )
		{ 
			// parse match string and select items
			ctors.addAll(Arrays.<Constructor<?>>asList(clas.getConstructors()));
			methods.addAll(Arrays.<Method>asList(clas.getMethods()));
			fields.addAll(Arrays.<Field>asList(clas.getFields()));
			// Declared members give only this class's non-public ones; removing public ones avoids
			// listing a member twice.
			ctors.addAll(removePublic(clas.getDeclaredConstructors()));
			methods.addAll(removePublic(clas.getDeclaredMethods()));
			fields.addAll(removePublic(clas.getDeclaredFields()));
			String[] ctorsArray = sortNames(clas, ctors.toArray(new Member[0]), match, constMask);
			String[] methodsArray = sortNames(clas, methods.toArray(new Member[0]), match, methodMask);
			String[] fieldsArray = sortNames(clas, fields.toArray(new Member[0]), match, fieldMask);

			listInfo(ctorSource, ctorsArray, clas, constMask);
			listInfo(methSource, methodsArray, clas, methodMask);
			listInfo(fieldSource, fieldsArray, clas, fieldMask);

		} else if (clas.equals(Table.class) || clas.equals(KeyVector.class)) {
			M.terminal.more(" *** Only getKey and setKey can be used ***");
			M.terminal.more(2);
		} else if (clas.isArray()) {
			M.terminal.more(" *** Only getSize() and array access methods can be used ***");
			M.terminal.more(2);
		} else {
			// An exact match of "*" is passed as null; for any other name KeyObject does the
			// lookup.
			for (Member member : KeyObject.findMembers(clas, match.equals("*") ? null : match, null, false))	{
				if (member instanceof Constructor)
					ctors.add((Constructor<?>) member);
				else if (member instanceof Method)
					methods.add((Method) member);
				else if (member instanceof Field)
					fields.add((Field) member);
			}

			String[] ctorsArray = sortNames(clas, ctors.toArray(new Member[0]), match, constMask);
			String[] methodsArray = sortNames(clas, methods.toArray(new Member[0]), match, methodMask);
			String[] fieldsArray = sortNames(clas, fields.toArray(new Member[0]), match, fieldMask);

			listInfo(ctorSource, ctorsArray, clas, constMask);
			listInfo(methSource, methodsArray, clas, methodMask);
			listInfo(fieldSource, fieldsArray, clas, fieldMask);
		}
	}

	private static List<? extends Member> removePublic(Member[] currentMembers) {
		List<Member> newMembers = new ArrayList<>();

		for (Member m : currentMembers) {
			// Public members are already collected by getConstructors/getMethods/getFields
			if (!Modifier.isPublic(m.getModifiers())) {
				newMembers.add(m);
			}
		}

		return newMembers;
	}

	private void listInfo ( String source, String[] names, Class<?> clas, int mask )
	{
		// A mask of zero hides this member kind entirely, which is how /GETS, /SETS and /FIELDS
		// drop kinds.
		if ( mask == 0 ) return;

		if ( listName != null )
		{
			for ( int k = 0; k < names.length; ++k )
			{
				// The list keeps growing across all three kinds and across calls, with no
				// separator before the first name.
				if ( listValue == null )
					listValue = names[k];
				else
					listValue += "," + names[k];
			}

			return;
		}

		M.terminal.more(" " + source + " (" + names.length + ") -> ");
		for (int k = 0; k < names.length; ++k)
		{
			if ( (mask & F_DOCS) != 0 )
			{
				if ( k != 0 ) M.terminal.more("----------");
				String[] lines = getJavadocs(names[k], clas.getName());
				listDocs(lines);
			} else
				M.terminal.more("  " + names[k], colWidth);
		}
		M.terminal.more(2);
	}

	private void listDocs ( String[] lines )
	{
		for ( int ct = 0; ct < lines.length; ++ ct )
		{
			String line = lines[ct];
			// Doc lines wrap at the terminal width, capped at 100 columns; text is broken at the
			// last space before that point.
			int t = Math.min(100, M.terminal.getColumns()) - 1;

			int i = 0;
			while ( i < line.length() )
			{
				if ( line.length() < t )
				{
					M.terminal.more(line);
					line = "";
					i = line.length();
					continue;
				}

				int k = line.lastIndexOf(' ', t);
				
				// Move first lines before text, always viewed
				String setup = "      ";
				// If no space is found, or a later line would break inside its own indent, the
				// line is cut hard at the width.
				if ( (i < 1 && k < 1) ) 
					k = t;
				else if ( i >= 1 && k < setup.length() )
					k = t;

				M.terminal.more(line.substring(0, k));

				// Follow-on lines are indented six spaces, so a wrapped line never starts flush
				// left.
				line = setup + line.substring(k).trim();
				++i;
			}
		}
	}

	/**
	 * Returns the html text strings for the signature passed.  If there are no Javadocs, then
	 * the signature is returned.  If the Javadoc document is not available, a message is displayed
	 * and just the signature is returned.
	 * 
	 * @param mySig - Method signature in the format [return type] name [full parameter type list, no return type] 
	 * example: [double] getRadius [(int, nxm.sys.lib.Table)]   - return type and parameters are optional if there are no arguments 
	 * @param clasName - Name of the class
	 * @return text of documentation, or just the sig if not found
	 */
	private String[] getJavadocs ( String mySig, String clasName )
	{
		String sig = mySig.trim();
		String cname = clasName.trim();

		boolean noParen = sig.indexOf('(') < 0;
		int leftParenIndex = sig.indexOf('(');
		int rightParenIndex = sig.indexOf(')');
		String ptypes = noParen ?  "" : sig.substring(leftParenIndex + 1, rightParenIndex );
		String nameOnly = noParen ? sig : sig.substring(0, leftParenIndex );
		// Any return type before the name is dropped; a dotted name keeps only its last part, e.g.
		// nxm.a.B.foo gives foo.
		int spaceIndex = Math.max(0, nameOnly.lastIndexOf(' '));
		String name = nameOnly.substring(spaceIndex );
		int dotIndex = Math.max(0, name.lastIndexOf('.'));
		String memName = name.substring(dotIndex + 1);

		// In order to make sure all the spaces match the HTML, the params 
		// are distilled to have only one space between commas as well
		// also, if a method has [] as one of the parameter types, make sure
		// to escape them for the regex match in case a different one has the
		// same signature, but an object as a parameter instead of an array.
		// Foo [] and Foo are both distinct parameter lists in Java
		ptypes = ptypes.replaceAll(",", ",\\\\s*").replaceAll("\\[", "\\\\[").replaceAll("\\]", "\\\\]");

		String check = memName + (noParen ? "" : "[(]" + ptypes + "[)]");
		
		// Under certain circumstances, an inherited method will have a form A.B.C or A.B.C.foo
		// In this case, we strip off A.B.C or A.B
		if ( dotIndex > 0 && !cname.equals(name.trim()) )
			cname = name.substring(0, dotIndex).trim();

		File file = null;
		if ( cname.startsWith("nxm.") )
		{ // Right now, the only Java class that can be viewed here are those in nxm
			file = new File(getJavaDocsFilename(cname));
		}

		if ( file == null || !file.exists() )
		{
			String[] ret = { "  " + sig + "\n", "    Javadoc file not found"};
			return ret;
		}

		try
		{
			String rhs = " ";
			BufferedReader reader = new BufferedReader( new FileReader(file));
			// The anchor name may be in double quotes, single quotes or none, and tag case does
			// not matter.
			Pattern p = Pattern.compile(".*<[Aa]\\s+[Nn][Aa][Mm][Ee]=((\"" + check + "\")|('" + check + "')|(" + check + "))\\s*>.*");
			Pattern m = Pattern.compile(".*<[Hh][Rr]>.*");
			Matcher matcher = null;
				
			String line = null;
			while ((line = reader.readLine()) != null )
			{
				matcher = p.matcher(line);
				if ( matcher.matches() )
				{ // match found, go to next line for data then break
					// The text after the anchor line is read; if the anchor is the last line, this
					// gives null and is reported as not found.
					line = reader.readLine();
					break;
				}
			}

			if ( line == null )
			{ // There is no match for this sig
				reader.close();
				String[] ret = { "  " + sig + "\n", "    No Javadoc found"};
				return ret;
			}


			// Text is gathered until the next <hr>; dd, dt and br tags become line breaks, all
			// other tags are dropped, and a few entities are decoded.
			while ((line = reader.readLine()) != null )
			{
				matcher = m.matcher(line);

				if ( matcher.matches() )
					break;
				// using <> in the regexp strips out HTML tags
				rhs += line.replaceAll("<[Dd][Dd]>", "\n").replaceAll("<[Dd][Tt]>", "\n").replaceAll("<[Bb][Rr]>", "\n").replaceAll("<[^>]+>", "").replaceAll("&nbsp;", " ").replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&").replaceAll("[ \t]+", " ") + " ";
			}
			reader.close();

			rhs = rhs.replaceAll("\n\\s*", "\n");
			// split up line based feed and for each one that is not a Javadoc descriptor, indent the line
			String[] docLines = rhs.split("\n");

			// Index 0 is the leading blank segment and is left as is; section headings get four
			// spaces, body text six.
			for ( int ct = 1; ct < docLines.length; ++ct )
			{
				docLines[ct] = docLines[ct].trim();
				if ( docLines[ct].startsWith("Parameters:") || docLines[ct].startsWith("Returns:") ||
						docLines[ct].startsWith("Overrides:") || docLines[ct].startsWith("Specified By:") ||
						docLines[ct].startsWith("Deprecated:") || docLines[ct].startsWith("See Also:") ||
						docLines[ct].startsWith("Throws:") || docLines[ct].startsWith("Author:") ||
						docLines[ct].startsWith("Since:") || docLines[ct].startsWith("To Do:"))
				{
					docLines[ct] = "    " + docLines[ct];
				} else
					docLines[ct] = "      " + docLines[ct];
			}
			
			return docLines;

		} catch (IOException e) {
			String[] ret = { sig + "\n", "  Javadoc file not available" };
			return ret;
		}
	}

	private static String[] getNames(Vector<Member> rows, boolean full)
	{
		String[] nameArray = new String[rows.size()];
		if ( full )
			for (int k = 0; k < nameArray.length; ++k)  
				nameArray[k] = rows.get(k).toString();
		else
			for (int k = 0; k < nameArray.length; ++k)  
				nameArray[k] = rows.get(k).getName();

		return nameArray;
	}
	
	/*
	 * Parse the parameters from the match string
	 */
	private static Class<?>[] getTypes(String ptypes)
	{
		String[] tarray = null;
	  	String match = ptypes.trim();

		// Outer parentheses are optional; empty or blank input gives no types, while one unknown
		// type makes the whole result null.
		if (match.startsWith("(") && match.endsWith(")")) // Remove parens
			match = match.substring(1, match.length() - 1);
		tarray = match.split(",");
	
		if ( tarray.length != 1 || tarray[0].trim().length() != 0 )
		{
			Class<?>[] types = new Class[tarray.length];
	
			for (int k = 0; k < types.length; ++k)  
			{
				types[k] = getClass(tarray[k].trim());
				if ( types[k] == null )
				{
					Shell.warning("Unknown type '" + tarray[k] + "'.");
					return null;
				}
			}
	
			return types;
		} else
			return new Class[0]; // No parameters for a constructor, for example
	}
	private static String[] sortNames(Class<?> topClas, Member[] members, String match, int mask)
	{
		ArrayList<String> list = new ArrayList<String>();
		boolean all = match.equals("*");
		boolean paren = match.indexOf('(') >= 0;
		boolean full = (mask & F_FULLSIG) != 0;
		
		// Text before a * is used as a prefix to match
		int starInd = match.indexOf("*");
		// Only a star after the first character makes a prefix; "*" alone or a leading star leaves
		// the match text unchanged.
		if (starInd > 0)
			match = match.substring(0,starInd);

		Class<?>[] ptypes = null;
		if (paren)	{
			int leftParenIndex = match.indexOf('(');
			int rightParenIndex = match.indexOf(')');
			if (rightParenIndex > 0)
				ptypes = getTypes(match.substring(leftParenIndex + 1, rightParenIndex) );
			
			// Strip out the parameters if present
			match = match.substring(0, leftParenIndex).trim();
		}
		
		String testString = match.toUpperCase();

		try { 
			for (int ct = 0; ct < members.length; ++ct)	{
				Member member = members[ct];
				String name2 = member.toString();
				String name = member.getName();
				int modifiers = member.getModifiers();
				String out = full ? name2: name;
	
				// Members declared in an interface count as interface, not inherited, so they are
				// shown only under the Interface option.
				boolean inherited = member.getDeclaringClass() != topClas;
				boolean inter = inherited && member.getDeclaringClass().isInterface();
	
				if (inter)
					inherited = false;
				
				if (member instanceof Constructor)
	                name = "<init>";
				
				// Each access or origin a member has must be allowed by the mask; members that are
				// neither public nor private only need their origin to be allowed.
				if ((!Modifier.isPrivate(modifiers) || (mask & F_PRIVATE) != 0) && (!Modifier.isPublic(modifiers) || (mask & F_PUBLIC) != 0) && (!inherited || (mask & F_INHERIT) != 0) && (!inter || (mask & F_INTER) != 0))
				{
					if ( all )
						list.add(out);
					else if (member instanceof Field && name.equals(match) )
					{ // We have a match
						list.add(out);
					} else if ( paren && name.equals(match) )
					{ // we need to compare the parameters
						// If a parameter type could not be resolved, every member with that name
						// is listed.
						if ( ptypes != null )
						{
	                        Class<?>[] ptypes2 = null;
	                        if ( member instanceof Method )
	                            ptypes2 = ((Method)member).getParameterTypes();
	                        else if ( member instanceof Constructor )
	                            ptypes2 = ((Constructor<?>)member).getParameterTypes();
	                        else
	                        {   // Misc Objects don't have parameter types
						    	list.add(name2);
						    	// This ends the scan over all members, not just this one.
						    	break;
	                        }
	
	                        boolean aok = ptypes2.length == ptypes.length;
	                        if ( aok )
	                        {  // Check every parameter
	                        	for ( int k = 0; k < ptypes.length; ++k )
	                        		aok = aok && ptypes[k].equals(ptypes2[k]);
	                        	
	                        	if ( aok )
	                        		list.add(out);
	                        }
						} else
							list.add(out);
					} else if ( !paren && name.toUpperCase().startsWith(testString) )
					{ // no parameters to consider
						list.add(out);
					}
				}
			}
		} catch (IllegalArgumentException ill) {
			Shell.warning("Can not load an array of " + members.getClass());
		}

		String[] listArray = list.toArray(new String[0]);
		Arrays.sort(listArray);
		return listArray;
	}

	/**
	 * Primitive names come first; other names are tried bare and then with each package prefix,
	 * and the first class that loads wins. Null if none loads.
	 */
	private static Class<?> getClass(String className)	{
		String[] packages = { "", "java.lang.", "java.util.", "nxm.sys.inc.",
				"nxm.sys.lib.", "nxm.sys.libg.", "nxm.sys.libm.", "nxm.sys.net." };

		Class<?> clas = null;

		if (className.equals("long"))
			clas = long.class;
		if (className.equals("int"))
			clas = int.class;
		if (className.equals("short"))
			clas = short.class;
		if (className.equals("char"))
			clas = char.class;
		if (className.equals("byte"))
			clas = byte.class;
		if (className.equals("double"))
			clas = double.class;
		if (className.equals("float"))
			clas = float.class;
		if (className.equals("boolean"))
			clas = boolean.class;

		for (int k = 0; clas == null && k < packages.length; ++k)	{
			try {
				clas = Class.forName(packages[k] + className);
				break;
			} catch (Exception e)	{
			}
		}

		return clas;
	}
}
