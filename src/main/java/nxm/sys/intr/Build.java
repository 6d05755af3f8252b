package nxm.sys.intr;

import java.io.File;
import java.util.ArrayList;

import nxm.sys.lib.Args;
import nxm.sys.lib.Foreign;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;

/**
 * Compile intrinsics, primitives, and other available supporting classes
 */
public class Build extends Intrinsic
{
	public static final String MACRO_AREA 	= "mcr";
	  public static final String INTR_AREA 	= "intr";
	  public static final String PRIM_AREA 	= "prim";
	  public static final String HOST_AREA 	= "host";
	  public static final String TEST_AREA 	= "test";

	  public static final String LIBC_AREA 	= "libc";
	  public static final String LIBF_AREA 	= "libf";
	  public static final String LIBM_AREA 	= "libm";

	  @Deprecated
	  public static final String AREA_LIST = "inc,lib,libg,libm,net,intr,prim,host,test,mcr";

	  // valid source extensions
	  private static final String[] ALL_SOURCE_EXTENSIONS = (".java|.c|.cc|.for|.flib|.clib|.cpplib").split("[|]");

		private boolean noNative;
		private boolean noHost;
		private boolean debug;
		private boolean generate;
		private boolean keepFiles;
		private nxm.sys.lib.Table bldFlags;
		private int typesToBuild;
		private boolean warn;

		@SuppressWarnings("deprecation")
		public int process()
		  {
		    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		    // define the required arguments and parse the command line
		    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		    String paths = "," + (String) M.results.get("OPT.PATH") + ",";
		    // The path list is wrapped in commas so a lookup for ",XBC," matches only a whole
		    // entry, including the first or last one.
		    String name = MA.getCS("NAME");
		    String area = MA.getCS("AREA");
		    String opt  = MA.getU("OPT","SYS");
		    // A "*" name or area is treated as ALL, so both spellings select the same build below.
		    if (name.equals("*")) name ="ALL";
		    if (area.equals("*")) area ="ALL";
		    
		    // Host builds are on by default only for the host area, or when XBC is on the option
		    // path.
		    boolean hostArea = area.equalsIgnoreCase(HOST_AREA) || paths.indexOf(",XBC,")>=0;

		    noNative 	= !getArgs().getState("/DONATIVE",true);
		    noHost   	= !getArgs().getState("/DOHOST"  ,hostArea);
		    generate 	= getArgs().getState("/DOGENERATE", true);
		    bldFlags   	= getArgs().getTable("/BLDFLAGS", null);
			debug 		= MA.getState("/DEBUG");
			keepFiles 	= MA.getState("/KEEP");
			
			// build type mask: 1=Java, 2=Native, 4=Host
			int tdefFlags = 1| (noNative?0:2) | (noHost?0:4);
			typesToBuild = MA.getOptionMask("/BLDTYPES","Java,Native,Host", tdefFlags); 
			
			boolean java=((typesToBuild&1)!=0);
			// Warnings about empty builds default on only when Java is among the selected types.
			warn = MA.getState("/WARN", java);
				
			// BUILD THE SELECTED OPT/AREA/NAME COMBO!
			int updates = findAndBuild(opt,area,name);

		    // - - - - - - - - - - - - - - - - - - - - - - - -
		    // update of code has happened .. we might need
		    // to exit the shell to restart ...
		    if (updates > 0)  /** true if => new class files compiled **/
		    {
		     // The shell is not restarted when running in a macro, when the terminal cannot run
		     // external commands, or in one-shot mode.
		     if ( MA.getState("/NOEXIT", (M.macro != null) ) ||	 !M.terminal.isExtCmdSupported() || Shell.isOneShot() )
		     {
		       // A one-shot shell that can run external commands returns quietly, with no reload
		       // warning.
		       if (M.terminal.isExtCmdSupported() && Shell.isOneShot())
		         return 9;
		       M.warning("You must exit the shell to reload newly compiled files");
		     }

		     else Foreign.runExternal(M  ,"");
		    }
			// The same status is returned whether or not anything compiled; the build count is
			// reported through /COUNT.
			return 9;
		  } // end process

		
		public int findAndBuild(String opt,String area,String name)
		{
		    int updates = 0;

		    // - - - - - - - - - - - - - - - - - - -
		    // can continue using area=*, or specified area
		    // if we haven't been given a name
		    if (area.length() == 0 && !name.equalsIgnoreCase("ALL"))
		    { // - - - - - - - - - - - - - - -
		      // get name and area as well
		      // - - - - - - - - - - - - - - -
		      String tname = name;
		      // A leading dot is not treated as an extension, so a name such as ".x" is looked up
		      // unchanged.
		      if (name.indexOf('.') > 0) // remove .java or .c
				tname = name.substring( 0, name.indexOf('.') );
		      Args args = Shell.parseCommand( getContext(), tname  );
		      switch (args.support)
		      {
		      case 'H': area = HOST_AREA; name = args.name; break;
		      case 'I': area = INTR_AREA; name = args.name; break;
		      case 'M': area = MACRO_AREA; name = args.name; break;
		      // For support codes O and U, name and area stay as given and only the option is
		      // taken from the lookup.
		      case 'O': case 'U': break; // do nothing
		      case 'P': area = PRIM_AREA; name = args.name; break;
		      default: name = args.name;
		      } // end switch
		      opt = args.option;
		    }

		    // - - - - - - - - - - - - - - - - - - - - - - -
		    // convert case of name appropriatly depending on area
		    // - - - - - - - - - - - - - - - - - - - - - - -
		    if (name.equalsIgnoreCase("ALL") == false) 
		    {
		    	 // Macro, primitive and host names are lower case; intrinsic names are
		    	 // capitalised, so "BUILD" becomes "Build".
		    	 if (area.equals(MACRO_AREA) || area.equals(PRIM_AREA) || area.equals(HOST_AREA))
					name =  name.toLowerCase();
		    	 else if ( area.equals(INTR_AREA) ) 
                    name = name.substring(0,1).toUpperCase() + name.substring(1).toLowerCase();
		    }
		    
		    // - - - - - - - - - - - - - - - - - - - - - - -
		    // go ahead and perform the build..
		    // - - - - - - - - - - - - - - - - - - - - - - -
		    // .. if the name is a macro, compile it..
		    if ( name.endsWith(".mm") )
		    {
		      nxm.sys.lib.Build.compileMacro( opt,name  );
		      updates++;
		    }
    		else if (area.equalsIgnoreCase("ALL"))
    		{
    			// With all areas selected, the library areas are compiled before the other areas,
    			// and both counts are added.
    			nxm.sys.lib.Build auto=nxm.sys.lib.Build.newInstance( M,verbose,debug,keepFiles,bldFlags );
    			String to_build = nxm.sys.lib.Build.getPropertyStatic(opt,"build.codeareas.libs");
    			updates = auto.compile(opt, to_build,typesToBuild);
    			
    			String rest = nxm.sys.lib.Build.getPropertyStatic(opt,"build.codeareas.other");
       			updates +=auto.compile(opt, rest,typesToBuild);
       			
      		}
			else if (name.equalsIgnoreCase("ALL"))
			{

				updates = nxm.sys.lib.Build.newInstance( M,verbose, debug,keepFiles,bldFlags).compile( opt,area,typesToBuild);
			}
			else if (nxm.sys.lib.Build.ALL_SOURCE_FILTER.accept(null, name) ) {
				File f= new File(M.io.name(area, name, "", opt));
				updates = nxm.sys.lib.Build.newInstance( M,verbose, debug,keepFiles,bldFlags).compile( f, opt);
			}
			else
			{
			  String dir = M.io.name(area,"","",opt);
			  nxm.sys.lib.Build auto=nxm.sys.lib.Build.newInstance( M,verbose, debug,keepFiles,bldFlags);
			  // Otherwise the name is matched against files with each source extension in turn,
			  // and the counts are summed.
			  for (int i = 0; i < Build.ALL_SOURCE_EXTENSIONS.length; i++)
			  { // build with each source extension for each name
				String ext = Build.ALL_SOURCE_EXTENSIONS[i].substring(1);
		        String[] names = M.io.listFiles(dir,name,ext);
		        File [] filenames=null;
		        if (names != null && names.length>0)
		        { // build array of file objects
		        	ArrayList<File> tempF=new ArrayList<File>(names.length);
		          for (int p=0 ; p<names.length; p++)
		          {
		            String filename = names[p];
		            // special check for native C/C++ code -- skip it if a fortran (or, for .c, a C++) analog exists
		            boolean is_ctype = ".c".equals(Build.ALL_SOURCE_EXTENSIONS[i]);
		            boolean is_cc = ".cc".equals(Build.ALL_SOURCE_EXTENSIONS[i]);

		            if (is_ctype||is_cc)
		            {
		              int dotindex = filename.lastIndexOf('.');
		              String noext=(dotindex>0)?filename.substring(0,dotindex):filename;
		              // A C file is skipped when a Fortran or C++ file of the same base name
		              // exists, and a C++ file when a Fortran one exists, so each routine is built
		              // once.
		              if ( (new File(dir, noext+".for")).exists() || ( is_ctype && (new File(dir, noext+".cc")).exists())) {
		            	  continue; // skip 
		              }
		            } // otherwise keep it
		             tempF.add(new File(dir,filename));
		          }//for p
		          // The empty array only gives toArray its element type.
		          filenames=new File[0];
		          updates += auto.compile(tempF.toArray(filenames),opt,area);
		        } //if names !=null
			  }//for i
			  }
		  
		    // A positive count means files compiled, zero means nothing was found, and a negative
		    // count means the build failed.
		    if (updates > 0)
		    { // report current build selection in info message
		      String nargs = "Build "+updates+" files for opt="+opt;
		      if ( !area.equalsIgnoreCase("ALL") )
		        nargs += " area="+area;
		      if ( !name.equalsIgnoreCase("ALL") )
		        nargs += " name="+name;
		      M.info(nargs);
		    }
		    else if (updates == 0)
		    { String typestring = Parser.mask2s("Java,Native,Host", typesToBuild);
		      // The text is padded to 51 characters so the closing "**" lines up with the
		      // 53-character star rows.
		      name = StringUtil.padRight("** BUILD: No " + typestring + " files found.",51);
		      name += "**";
		      if (warn) {
		    	  M.warning("*****************************************************");
			      M.warning(name);
			      M.warning("*****************************************************");
		      }
		      else if (verbose)
		      {
		    	  M.info("*****************************************************");
			      M.info(name);
			      M.info("*****************************************************");
		      }
				
		    }
		    else // updates was < 0 => build error
		    { // return error
		      M.warning("*****************************************************");
		      M.warning("** BUILD FAILED: See error messages listed above.  **");
		      M.warning("*****************************************************");
		    }
		    // optional count variable
		    String countName = MA.getU("/COUNT");
		    // When /COUNT is given, the count is stored under that result name, including zero or
		    // a negative failure value.
		    if (countName.length() > 0)
		      MR.put(countName,updates);

		    return updates;

		  } // end findAndBuild
	
} // end Build class
