package nxm.sys.lib;

import java.net.MalformedURLException;
import java.util.Vector;

import nxm.sys.inc.ListFile;
import nxm.sys.inc.MidasReference;

/**
  * The TextFile class supports reading and writing of
  * text files.
  * <p/>
  * Files can be opened for input, output, in-out, command, and debug
  *
  * The getName method returns the FileName
  * Methods for reading and writing include read, readProper, readAll,
  * readAllLines, write(String) and writeln(String)
  *
  * This class implements the ListFile Interface.
  *
  * @see ListFile
  */
public class TextFile extends BaseFile implements ListFile
{
	private static final int bufsize = 4096;
	private byte[] buffer=new byte[bufsize];
	private int bufin=0, bufout=0;

	/**
  	 * Construct a new TextFile without a file name.
  	 */
	public TextFile()
	{
	}

	/**
  	 * Creates a new TextFile
  	 * 
      * A TextFile can be opened for input, output, inout, or debug
  	 * 
  	 * @param path the name of the file
  	 */
	public TextFile(String path)
	{
		init(null,path);
	}

	/**
  	 * Creates a new TextFile
  	 * 
      * A TextFile can be opened for input, output, inout, or debug
  	 * 
  	 * @param path the name of the file
  	 */
	public TextFile(FileName path)
	{
		init(null,path);
	}

	/**
  	 * Creates a new TextFile
  	 * 
      * A TextFile can be opened for input, output, inout, or debug
  	 * 
  	 * @param ref The midas reference (to the filesystem) for this object
  	 * @param path the name of the file
  	 */
	@Deprecated
	public TextFile(Object ref, Object path)
	{
		if (ref instanceof MidasReference)
		{
			init((MidasReference)ref,path);
		}
		else
		{
         init(Convert.ref2Midas(ref),path);
		}
	}

	/**
  	 * Creates a new TextFile
  	 * 
      * A TextFile can be opened for input, output, inout, or debug
  	 * 
  	 * @param ref The midas reference (to the filesystem) for this object
  	 * @param path the name of the file
  	 */
	public TextFile(MidasReference ref, Object path)
	{
		init(ref,path);
	}


	/***
	  * Open the file with the given mode flags.
	  */
	public synchronized boolean open(int mode)
	{
		return super.open(mode);
	}



	public synchronized boolean open()
	{
		// The MidasException check below only applies when neither bit of 0x2020 is set; with
		// either bit set, open errors from the parent class are passed on unchanged.
		if ((flags & 0x2020) == 0)
		{
			try
			{
				// A file opened for INOUT that doesn't exist would end up
				// ONLY writeable, so warn and drop the input flag.

				if ((flags & 3) == 3 && !exists())
				{
					M.warning("TextFile: " + getName() + " does not exist " +
							"(flags=" + getFlagsString() + ") opening file " +
							"for OUTPUT only. " +
							"-- This behavior is deprecated and will be disabled in " +
							"in future releases.");
					// Bit 1 is the input flag; clearing it leaves only output when both low bits
					// were set.
					flags &= ~1;
				}

				return super.open();
			}
			catch (MidasException me)
			{
				// If we failed to find the file
				Throwable t = me.getCause();
				if (t instanceof CouldNotFindException)
				{
					M.warning("Could not find URL=" + getURL() +
								" -- This will be an ERROR rather than a WARNING " +
								"in future releases " +
								"(see TextFile.open(int) for more details).");

					// A file that cannot be found is reported as false, so callers have to check
					// the result.
					return false;
				}
				else
					throw me;
			}
		}
		else
			return super.open();
	}



	/***
	  * Close the file. Also flush the write buffer if necessary.
	  */
	public synchronized void close()
	{
		if ((M.debug & 1) != 0)
			M.info("CloseTF Path=" + getURL());

		if(!isOpen)
			return;

		if(isOutput)
		{
			// Bytes still held in the buffer are written before closing, because close() does not
			// call flush().
			if(bufin > 0)
				io.write(buffer,0,bufin);
		}
		bufin = 0;
		bufout = 0;

		io.close();
	}

 	/**
    * There may be better internal options to retrieve the size of a TextFile.
 	 * @return The size of this file in bytes
    */
 	public double getSize()
    {
        size = io.getLength();
        return size;
    }

 	 /***
    * Determines the mime type from the file extension.
    * Unknown extensions give text/plain.
 	 * @return The mime-type of this object
    */
	public String getMimeType()
 	{
    String extension = getName().getExt();
    if (extension != null)
    {
        extension = extension.toLowerCase();

 		if (extension.equals("xhtml")) { return "text/html"; }
 		if (extension.equals("html"))  { return "text/html"; }
 		if (extension.equals("htm"))   { return "text/html"; }
 		if (extension.equals("jnlp"))  { return "application/x-java-jnlp-file"; }
 		if (extension.equals("xml"))   { return "text/xml"; }
 		if (extension.equals("css"))   { return "text/css"; }
 		if (extension.equals("js"))    { return "application/x-javascript"; }
    }
 		return "text/plain";
 	}


   /***
     * Flush any unwritten write buffers.
     */
	public synchronized void flush()
	{
		if(!isOutput)
			return;

		if(bufin > 0)
		{
			io.write(buffer,0,bufin);
			bufin = 0;
		}
	}


	/***
	  * Write text.
	  *
	  * @param text The String to write. It won't have an \n appended to it.
	  */
	public synchronized void write(String text)
	{
		write(text, false);
	}

	/***
	  * Buffer the text, writing out the buffer when it fills up or, unless
	  * called from writeln, when the flush flag is set.
	  */
	private synchronized void write(String text, boolean isWriteLn)
	{
		if(!isOpen)
			return;

		int i,j,maxbytes,bytelen;

		maxbytes = bufsize - bufin;
		bytelen  = text.length();
		j        = 0;

		// Every full pass fills the rest of the buffer and writes it out; after the first pass
		// bufin starts at 0, yet maxbytes keeps the first pass's value, so later chunks can be
		// shorter than bufsize. Each char is cast to one byte, so only its low 8 bits are written.
		for(i=bytelen;i >= maxbytes;i -= maxbytes)
		{
			for(int k=0;k < maxbytes;k++)
				buffer[bufin++] = (byte)text.charAt(k + j);

			io.write(buffer,0,bufin);
			bufin  = 0;
			j     += maxbytes;
		}

		for(i=j;i < bytelen;i++)
		{
         buffer[bufin++] = (byte) text.charAt(i);
		}

		// A write() call with flag 0x10 set pushes out whatever is buffered, but writeln skips
		// that so the text and its newline go out together.
		if  ( (!isWriteLn && bufin > 0 && (flags & 0x10) != 0) ||
		      bufin == bufsize )
		{
			io.write(buffer,0,bufin);
			bufin = 0;
      }
	}


		/***
	  * Write a line.
	  *
	  * @param text The String to write. A \n is appended to it.
	  */
	public synchronized void writeln(String text)
	{
		if(!isOpen)
			return;

		write(text, true);
      // A full buffer was always written out by write(), so there is room for this newline byte.
      buffer[bufin++] = (byte)0x0A;

		if((bufin > 0 && (flags & 0x10) != 0) || bufin == bufsize)
		{
			io.write(buffer,0,bufin);
			bufin = 0;
      }
	}


	/***
	  * Read a line from the file.
	  *
	  * @return The next available line from the file. This line will NOT
	  *         have a newline on the end of it.
	  */
	public synchronized String read()
	{
		if(!isOpen)
			return null;

		if (inclFile != null)
		{
			String line = inclFile.read();
			if (line != null) return line;
			inclFile.close();
			inclFile = null;
		}

      String ret = null;
		int  i;

		if(bufout >= bufin)
		{
			bufin = io.read(buffer,0,bufsize);
			bufout = 0;
		}

      // Scan from bufout for the next newline byte; i stops at bufin when none is found in the
      // buffered bytes.
      for( i = bufout; i < bufin && buffer[i] != (byte)0x0A; i++);

		// A full buffer with no newline means the line carries on past it: keep what was read so
		// far and refill until a newline turns up or a short read ends the file.
		while(i == bufin && bufin == bufsize)
		{
			if(ret == null)
            ret = new String(buffer,bufout,bufin - bufout);
			else
				ret = ret + new String(buffer,bufout,bufin - bufout);

			bufin  = io.read(buffer,0,bufsize);
         bufout = 0;

			for(i=0; i < bufin && (buffer[i] != (byte)0x0A); i++)
				;
	  }

	  // Build the line from bufout up to, but not including, the newline. At end of file bufin is
	  // 0 or less and i equals bufout, so ret stays null (or holds only the text gathered above).
	  if(i != bufout || bufin > 0)
	  {
			if(ret == null)
				ret = new String(buffer,bufout,i - bufout);
			else
				ret = ret + new String(buffer,bufout,i - bufout);
	   }

		// Step past the newline so the next read starts on the following line.
		bufout=i+1;
		if((inclStr != null) && (ret != null))
		{
			// A line ending in '&' continues onto the next one, so the next line is never treated
			// as an include line.
			if (!midQuote)
			{
				FileName include = isIncludeLine(ret);
				if (include != null)
				{
					inclFile = new TextFile(include);
					inclFile.setIncludeString(inclStr);
					// The included file hands its lines back through read() until it runs out;
					// then it is closed and reading goes on in this file.
					inclFile.open(8192);

					// Return the first line of the included file with
					// comments stripped.
					ret = inclFile.readProper();
					if (ret == null)
					{
						inclFile.close();
						inclFile = null;
						return read();
					}
				}
			}
		}
		// midQuote carries over to the next read() call and records whether this line ended with
		// '&'.
		if ((ret == null) || ret.equals("") || !ret.endsWith("&"))
		{
			midQuote = false;
		}else
		{
         midQuote = true;
		}
	  return ret;
   }

	private String inclStr = null;
	private TextFile inclFile = null;		// Used to handle include files

	public void setIncludeString(String ins)
   {
		inclStr = ins;
   }

	/***
	  * If the given line is an include line, then return the FileName of
	  * the file it includes, otherwise return null
	  *
	  * @param line The complete line "include filename"
	  * @return The FileName of the file it includes or null if this line
	  *         doesn't follow the 'include' syntax.
	  */
	public final FileName isIncludeLine(String line)
	{
		if ((inclStr == null) || (line == null)) return null;

		try
		{
			String incl = inclStr;
			String upper = line.toUpperCase();
			incl = incl.toUpperCase();

			// Check if line just starts with the include string
			if (!upper.trim().startsWith(incl)) return null;

			// Strip the include string, keeping the case of the rest
			int index = upper.indexOf(incl);
			// The match is found on the upper-cased copy, but the cut is made on the original
			// line, so the file name keeps its case.
			if (index > -1) line = line.substring(index + inclStr.length());

			// Get the filename from the line but make sure to trim it
			FileName fn = getFileName();
			// The name is resolved relative to this file's own name.
			return fn.relativeTo(line.trim());
		}catch (MalformedURLException exc)
		{
			M.warning("Poorly formed url for " + line);
		}
		return null;
	}


    /***
	  * Read a line from the file and strip comments off of it.
	  *
	  * We strip anything after an ! (excluding ones inside of strings).
	  * We strip anything enclosed in /* * / (excluding ones inside strings
      *
	  * @return The next available line from the file.
	  *         If this was the last line then null returned
      */
    public String readProper()
    {
       String line = null;
       String saveLine = null;
       int blockComment = 0;
		 int bang;		// Comment sign
		 int bcb;		// Beginning of block comment
		 int bme;		// End of block comment
		 int j;
		 boolean quoted;
		 boolean inquotes = false;

       while ( (line=read()) != null)
       {
         readProperCount++;
         line = line.trim();

         bang = line.indexOf('!');
         // A line that starts with '!' is skipped entirely. Trimming comes first so that leading
         // spaces do not hide the comment sign.
         if (bang == 0) continue;		// Do this *after* we trim

			// If the bang char ('!') is in quotes then is ok, otherwise
			// we have a problem.
			if (bang > 0)
			{
				// Count the quotes before the '!' and start from the state left by any earlier
				// continued lines; an odd count means the '!' sits inside a string.
				quoted = inquotes;
				for(j = 0; j < bang; j++)
				{
					if(line.charAt(j) == '\"')
						quoted = !quoted;
				}

				if(quoted)         // we're inside quotes, so no comment
					bang = -1;
			}

			if (bang > 0) line = line.substring(0,bang);	// Remove to end

		  if (allowMultiLineComments ==  true)
          {
            bcb = checkForQuotes(line, "/*", inquotes);
            if (bcb >= 0) ++blockComment;
            bme = checkForQuotes(line, "*/", inquotes);
            if (bme >= 0) --blockComment;
            if ( (bcb == 0 && bme > 0) || blockComment > 0 ||
                 (blockComment == 0 && bme == 0)) continue;
            if (  bcb > 0 &&
                  line.endsWith("*/") ) line = line.substring(0,bcb);
          }


         // ignore blank lines
			if (line.length() == 0) continue;
			line = line.trim();

			// line wasn't blank so it may be a continued line
         if (saveLine == null || saveLine.length() == 0) saveLine = line;
			else saveLine += line;

         // If it is continued, then line will end with a '&' char
         if (!saveLine.endsWith("&"))
			{
				break;
			}

			// Remember if the continued text leaves a quote open
			quoted = inquotes;
			for(j=0; j < saveLine.length(); j++)
			{
				if(saveLine.charAt(j) == '\"')
					quoted = !quoted;
			}

			if(quoted)
				inquotes = true;

			// Drop the '&'; stop if the line still ends with another one
			saveLine = saveLine.substring(0,saveLine.length()-1);
			// If the line ended in "&&", only one '&' is removed and reading stops there.
			if (saveLine.endsWith("&"))
			{
				break;
			}
		}

       return saveLine;
    }

	private int checkForQuotes(String str, String ch, boolean inquotes)
	{
		int j,r;

		r = str.indexOf(ch);
		if(r < 0)
			return -1;

		for(j=0; j < r; j++)
		{
			if(str.charAt(j) == '\"')
				inquotes = !inquotes;
		}
		
		// Only matches outside quotes count. The quote state used is the one passed in, and the
		// caller's copy is not changed.
		return inquotes ? -1 : r;
	}

	int getReadProperCount()
	{
		return readProperCount;
	}

	private int readProperCount = 0;

    /***
	  * If set to true then allow readProper() to strip out lines between /*
	  * and * /.
	  */
    private boolean allowMultiLineComments = true;

		private boolean midQuote = false;
    /***
	  * Read the raw text of this file and return it as a String. NOTE: If the
	  * file's MIME type is "text/html" then we'll return the raw HTML of
	  * the file.
	  * @see #readAllLines()
	  * @return A String containing the entire raw contents of this file.
	  *         The entire file is NOT parsed into tags!
	  */
	public String readAll()
	{
		return StringUtil.join(readAllLines(), "\n");
	}


	/***
	  * Read all of the raw text of this file and return it. NOTE: If the
	  * file's MIME type is "text/html" then we'll return the raw HTML of
	  * the file.
	  * @see #readAll()
	  * @return A String[] of all of the file's lines
	  */
	public String[] readAllLines()
	{
		if(lines == null)
			readFile();

		return lines.toArray(StringUtil.EMPTY_STRING_ARRAY);
	}

	/**
	 * Returns a description of this file with its URL
	 */
	public String toString()
   {
      return "TextFile : " + getURL();
   }

	/**
	 * Returns a header with the URL and size of this file
	 */
  	public String listHeader()
   {
      return "TextFile : " + getURL() + "\n" + 
             "Size     : " + getSize()+ " bytes\n";
   }

	/**
	 * Copies this file to the given file
	 * 
	 * @param out The TextFile to copy to
	 * 
	 * @return The number of lines copied
	 */
  	public int copy(TextFile out)
   {
      if (out == null)
         throw new IllegalArgumentException("out file cannot be null");

		boolean closeIn = false;
      // The stream is only closed afterwards if this method opened it. It counts as opened here
      // even when the open fails, which is only reported as a warning.
      if (!isOpen())
		{
			if (!open(33))
				M.warning("Unable to open URL=" + getURL() + " for input");
			closeIn = true;
		}

		boolean closeOut = false;
      if (!out.isOpen())
		{
			if (!out.open(34))
				M.warning("Unable to open URL=" + out.getURL() + " for output");
			closeOut = true;
		}

		int lineCount = 0;
		String line = null;
		while ((line = read()) != null)
		{
			// Lines come from read(), which does not strip comments or join continued lines, and
			// each one gets its newline back.
			out.write(line + "\n");
			lineCount++;
		}

		if (closeIn) close();
		if (closeOut) out.close();

		return lineCount;
   }

	/**
	 * List the contents of this TextFile
	 * @param out The terminal output stream
	 * @param offset The starting line number
	 * @param range The number of lines to print
	 * @param printLineNumbers TRUE if line numbers desired
	 * 
	 * @return The last line number read
	 */
	public int list(Terminal out, long offset, long range, boolean printLineNumbers)
   {
		// Lines 1 to offset are read but not printed. With offset=2 and range=3, lines 3, 4 and 5
		// are printed.
		long endLine = range + offset;

		boolean done = false;
		int lineNumber = 0;
		String line = null;
		while (!done && lineNumber < endLine)
		{
         line = read();
      	lineNumber++;

      	if (line == null)
			{
				done = true;
			}else
      	if (lineNumber > offset)
      	{
        	   if (printLineNumbers)
					out.writeln("" + lineNumber + ": " + line);
				else
					out.writeln(line);
      	}
      }

		return lineNumber;
   }

	private int lineOffset = 0;

	/**
	 * @see nxm.sys.inc.ListFile
	 *
	 * @param offset
	 * @param size
	 * @param sep
	 * @param noOfElementsInLine
	 */
	public String listElements(double offset,int size,String sep,int noOfElementsInLine)
	{
		String line = "";
		// lineOffset persists between calls, so read() is only called again when a larger offset
		// is asked for; a smaller offset returns an empty line.
		while (lineOffset <= offset)
		{
			line = read();
			if (line == null) return null;
			lineOffset++;
		}

		return line + '\n';
	}

	/**
	 * @see nxm.sys.inc.ListFile
	 *
	 * @param size
	 * @param sep
	 * @param noOfElementsInLine
	 */
	public int listElementsPerLine(int size,String sep,int noOfElementsInLine)
	{
		return 1;
	}


   //----------------------------------------------------------------------
   // Beginning of the Data Interface implementation
   //----------------------------------------------------------------------

	private Vector<String> lines = null;

	private void readFile()
	{
		// This reads from the current position in the stream; later reads, edits and inserts then
		// use this in-memory list and never touch the file.
		lines = new Vector<String>();
		String line = null;
		while ((line = read()) != null) lines.add(line);
	}

	public double getNumberOfRows()
	{
		if (lines == null) readFile();
		return lines.size();
	}

	public boolean getProtected() { return true; }

	public Table getDataTable(double offset)
	{
		if (offset < 0) return null;

		if (lines == null) readFile();

		Table tab = null;
		// Offsets are truncated to int, so 2.7 selects line 2.
		if ((offset < lines.size()) && (offset >= 0))
		{
			tab = new Table();
			tab.setKey("TEXT", lines.get((int)offset));
		}

		return tab;
	}

	public int setData(double offset, Table tab)
	{
		setData(offset, "TEXT", tab.getS("TEXT", ""));
		return 1;
	}

	public void setData(double offset, String colName, Object data)
	{
		if (lines == null) readFile();

		if (colName.equals("TEXT")) lines.set((int)offset, data.toString());
	}

	public void insertData(double offset, Object data)
	{
		if (lines == null) readFile();
		if (data instanceof Table) data = ((Table)data).getKey("TEXT");

		if ((offset >= 0) && (offset < lines.size()))
		{
			lines.insertElementAt(data.toString(), (int)offset);
		}else
		if (offset >= 0)
		{
			// The offset is greater then the end of the file so fill in the
			// lines between the end and the offset with blank lines
			while (offset > lines.size()) lines.add("");
			lines.add(data.toString());
		}
	}

	public final void removeData(double offset)
	{
		removeData(offset, 1);
	}

	public void removeData(double offset, long numberOfRows)
	{
		if (lines == null) readFile();

		Util.removeListElements(lines, (int)offset, (int)numberOfRows);
	}

	public int getRecordDefCount()
	{
		return 1;
	}


	public void setRecordDefs(Table tab)
	{
		// Only a table holding just the TEXT column is accepted; any other table throws an
		// exception.
		if ((tab.size() == 1) && tab.getKeys()[0].equals("TEXT"))
			return;
		else
			throw new MidasException("TextFile: Can not alter record " +
										"definitions in a TextFile.");
	}

	public Table getRecordDefs()
	{
		Table recDefs = new Table();
		recDefs.setKey("TEXT", getRecordDef(0));
		return recDefs;
	}

	public Table getRecordDef(int offset)
	{
		Table recDef = new Table();
		recDef.setKey("NAME", "TEXT");
		return recDef;
	}
}
