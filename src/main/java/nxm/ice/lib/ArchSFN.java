/*
 * Turns a file name template into a numbered sequence: setSFN finds the trailing digit run,
 * replaces it with an integer pattern and records its value as the start index. nextSFN and
 * nextIndex then advance the shared index, wrapping back to the start after nsf names when nsf is
 * positive. A template without such a digit run is returned unchanged.
 */
package nxm.ice.lib;

import nxm.sys.lib.Convert;

public class ArchSFN {
	private String	format;
	private int		indx;
	private int		indx0;
	private int		nsf;
	private boolean legit;
	
public ArchSFN()
	{ super(); }

public ArchSFN(String sfn, int size)
	{
	setSFN(sfn);
	setSize(size);
	}
	
public boolean setSFN(String format)
	{
	int len = format.length();
	int start = -1;
	int end = -1;
	// Starting at '.' lets a digit run at the very end qualify; index 0 is never examined.
	char prev = '.';
	// scan backwards for the last run of digits that is followed by a delimiter
	for (int pos = len - 1; pos > 0; pos--) {
		char ch = format.charAt(pos);
		if (end < 0 && isDigit(ch) && isDelimit(prev))
			end = pos;
		if (end > 0 && isDigit(ch))
			start = pos;
		if (end > 0 && !isDigit(ch))
			break;
		prev = ch;
		}
	// For "data_007.tmp", end is 7 and start 5, giving width 3, format "data_%03d.tmp" and index
	// 7.
	int width = end >= 0 && start >= 0 ? end - start + 1 : 0;
	legit = (width > 0);
	if (legit) {
		boolean zinit = (width > 1 && format.charAt(start) == '0');
		String df0 = zinit ? ("%0" + width + "d") : "%d";
		this.format = format.substring(0,start) + df0 + format.substring(end+1) ;
		this.indx = this.indx0 = Convert.s2l(format.substring(start,end+1));
		} else {
		this.format = format;
		this.indx0 = this.indx = 0;
		}
	return legit;
	}

public int nextIndex() 
	{
	indx++;
	// With indx0 7 and nsf 3 the calls return 8, 9, then 7.
	if (nsf > 0 && indx - indx0 >= nsf)
		indx = indx0;
	return indx;
	}

public String nextSFN()
	{ 
	this.indx = nextIndex();
	return getSFN(); 
	} 

public String getSFN()
	{ return getSFN(this.indx); }

public String getSFN(int index)
	{ return (this.legit) ? String.format(this.format, index) : this.format; }

public int getIndex()
	{ return indx; }

public void setIndex(int indx)
	{ this.indx = indx; }

public int getSize()
	{ return nsf; }

/**
 * Uses the current indx0, so set it first; last 9 with indx0 7 gives size 3.
 */
public void setLast(int last)
	{ this.nsf = last - indx0 + 1; }

public int getLast()
	{ return nsf + indx0 - 1; }

public void setSize(int nsf)
	{ this.nsf = nsf; }

public int getIndex0()
	{ return indx0; }

public void setIndex0(int indx0)
	{ this.indx0 = indx0; }

public String getFormat()
	{ return format; }

public void setFormat(String format) 
	{ if (format != null) this.format = format; }

public boolean isLegit() 
	{ return legit; }

public int resetIndex() 
	{ 
	indx = indx0; 
	return indx; 
	}

public boolean isTop() 
	{ return indx == indx0; }

public int getOffset() 
	{ return indx - indx0; }

private boolean isAlpha(char c)
	{ return (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z'); }

private boolean isDigit(char c)
	{ return (c >= '0' && c <= '9'); }

private boolean isDelimit(char c)
	{ return (c == '.' || c == '-' || c == '_' || c == '/'); }

}
