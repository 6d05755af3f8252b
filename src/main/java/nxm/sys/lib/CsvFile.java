package nxm.sys.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import nxm.sys.inc.ListFile;
import nxm.sys.inc.MidasReference;
import nxm.sys.inc.PlotFile;
import nxm.sys.inc.PlotFileNH;
import nxm.sys.libg.Layer;
import nxm.sys.libg.LayerMulti;

/**
 * I/O file attached to comma separated value [CSV] files. A comma separated variable file 
 * consists of a header line that defines the names of the columns and a series of lines where 
 * each line represents a single entity [row]. Each element of the file is delimited by a comma, 
 * hence the name. The CsvFile class represents the dynamic, open/read/write file aspects of the 
 * CSV file as well as the individual CSV data elements as objects in the MIDAS tables. The 
 * individual fields can be examined and changed. Each line is represented by a 
 * table in the Java heap. Thus, it is completely accessible to all MIDAS methods.
 * 
 * <p style="font-size:small; font-style: italic;">
 * The CsvFile class implements the ListFile and PlotFile interfaces for the case that individual 
 * CSV elements are numeric and can be plotted or examined as numeric tables. The elements can 
 * also be read as String values.
 */
public class CsvFile extends BaseFile implements ListFile, PlotFileNH
{
	/** Zero column definitions as a constant */
	private static final ColumnDef[] NO_COLUMNS=new ColumnDef[0];

	/** The data lines [represented as Tables] */
	private final Vector rows=new Vector();

	/** The header data, if present */
	private final Vector head=new Vector();

	/** true after the file is up to date */
	private boolean upToDate=false;

	/** The number of header rows, or -1 if unknown */
	private int headerRows=-1;

	/** The column padding used when writing */
	private int pad=16;

	/** The current seek position */
	private double seek=0;

	/** Start of the X-axis */
	private double xStart=0;

	/** Interval of the X-axis */
	private double xDelta=1;

	/** Units as a numeric code matching plot files */
	private int xUnits=0;

	/** Start of the Y-axis */
	private double yStart=0;

	/** Interval of the Y-axis */
	private double yDelta=1;

	/** Units as a numeric code matching plot files */
	private int yUnits=0;

	/** The column definitions */
	private ColumnDef[] cols=NO_COLUMNS;

	/**
	 * Default constructor.
	 */
	public CsvFile()
	{
	}

	/**
	 * Opens the designated file. 
	 */
	public CsvFile(final String in)
	{
		this.init(null,in);
	}

	/**
	 * Opens the designated file. 
	 */
	public CsvFile(final FileName in)
	{
		this.init(null,in);
	}

	/**
	 * Opens the designated file. 
	 * @deprecated Use the MidasReference constructor instead
	 */
	@Deprecated
	public CsvFile(final Object o, final Object i)
	{
		if (o instanceof MidasReference)
		{
			this.init((MidasReference)o,i);
		}
		else
		{
			this.init(nxm.sys.lib.Convert.ref2Midas(o),i);
		}
	}

	/**
	 * Opens the designated file. 
	 */
	public CsvFile(final MidasReference m, final Object i)
	{
		this.init(m,i);
	}

	/**
	 * Removes any quotes that surround the element.
	 */
	private static String removeQuotes(String ret)
	{
		if (ret != null)
		{
			ret=ret.trim();
			if (ret.startsWith("\"") && ret.endsWith("\"") )
			{
				ret=ret.substring(1, ret.length()-1);
			}
		}

		return ret;
	}

	/**
	 * Set the starting seek position of the file for reading.
	 * @return Always 1
	 */
	public int seek(final double in)
	{
		seek=in;
		return 1;
	}

	/**
	 * Return the current Seek position of the file.
	 * The default MIDAS format is just sequential elements [line].
	 */
	public double seek()
	{
		return seek;
	}

	/**
	 * The seek version of number of available elements.
	 */
	public double avail()
	{
		return getSize() - seek();
	}

	/**
	 * Return the size of the file.
	 * @return The number of lines
	 */
	public double getSize()
	{
		return rows.size();
	}

	/**
	 * Returns the MIME type for this file.
	 * 
	 * @return The string <kbd>text/csv</kbd>.
	 */
	public String getMimeType()
	{
		return "text/csv";
	}

	/**
	 * Open the file.
	 */
	public boolean open()
	{
		// Rows are only loaded when the file opens for input. For output, the file starts empty
		// and keeps any columns already set.
		if ( super.open() )
		{
			if ( isInput )
			{
				this.readFile();
			}
			setInternals();
		}
		return isOpen;
	}

	/**
	 * Closes the file.
	 */
	public void close()
	{
		super.close();

		//  eliminate references
		cols=NO_COLUMNS;
		rows.clear();
		head.clear();
	}

	/**
	 * Updates the file.  If the file is opened for read only then this does nothing. Otherwise, it 
	 * behaves exactly like flush().
	 * 
	 * @see #flush
	 */
	public void update()
	{
		this.flush();
	}

	/**
	 * Writes the header and the rows to the file.
	 */
	public void flush()
	{
		// upToDate is only cleared by putData and removeData. Header or column changes alone do
		// not make a flush write anything.
		if ( isOutput && !upToDate && isOpen)
		{
			// Each flush writes the whole header and all rows again to the output stream. The
			// PrintStream is not flushed or closed here.
			final PrintStream p=new PrintStream(io.getOutputStream());

			// Header rows are 0-based here, so the last one written is the column name row built
			// from cols.
			for(int i=0; i<this.getHeaderRows(); i++)
			{
				p.println(this.getHeaderData(i));
			}

			Table row;
			for(final Enumeration e=rows.elements(); e.hasMoreElements(); )
			{
				row=(Table)e.nextElement();
				p.println( colValuesToString(cols, pad, row) );
			}
			upToDate = true;
		}
	}

	/**
	 * Generates an ordered table of column names and values from a CSV line.
	 * @param M      The Midas context used for warnings, or null for none
	 * @param n      The line number, used in warnings
	 * @param header The column definitions
	 * @param p      The parsed line
	 * @return A table of column names with value elements.
	 */
	private static Table colValuesFromString(final Midas M, final int n, final ColumnDef[] header, final Parser p)
	{
		final Table tab = new Table(2, 4);
		
		for(int i=0; i<header.length; i++)
		{
			final String key = header[i].name;
			// Parser elements are 1-based, so column i is read with get(i+1).
			if (i < p.elements())
			{
				final String value = p.get( i+1 );
				tab.put(key, removeQuotes( value ) );
			}
			else
			{
				// Log message if missing column value in table
				if (M != null)
					M.warning("CsvFile: Missing value on line "+n+": " + key);
			}
		}
		
		//  remove Parser garbage
		tab.setFlags(0);
		return tab;
	}

	/**
	 * Generates a single line CSV string with a list of attribute names from a 'column' name/type 
	 * table.
	 * 
	 * @param cols The column names for the CSV
	 * @param pad  The padding length
	 * @return A single line CSV string with all of the names
	 */
	private static String colHeadersToString(final ColumnDef[] cols, final int pad)
	{
		final StringBuilder s = new StringBuilder();
		for(int i=0; i<cols.length; i++)
		{
			String key = cols[i].name;
			final String fm = cols[i].format;
			if (fm != null)
			{
				key = fm + ":" + key;
			}
			key = "\""+key+"\"";
			// The separator is appended before padding, so the pad width includes the comma. With
			// pad 16, "\"A\"," is padded out to 16 characters.
			if (i != cols.length - 1)
			{
				key += ",";
			}
			s.append( StringUtil.padRight(key, pad) );
		}
		return s.toString();
	}

	/**
	 * Generates a single line CSV string with a list attribute values from an attribute name/value 
	 * pair table.
	 * 
	 * @param cols The columns to use [could be all of the columns in tab]
	 * @param pad  The padding length
	 * @param tab  The table with all of the attribute values
	 * @return A single line CSV string with all of the elements
	 */
	private static String colValuesToString(ColumnDef[] cols, final int pad, final Table tab)
	{
		final StringBuilder s = new StringBuilder();
		for(int i=0; i<cols.length; i++)
		{
			String key = cols[i].name;
			key = tab.getS( key );
			// Numeric strings are written bare and all other values in double quotes. Embedded
			// quotes and commas are not escaped.
			if ( ! StringUtil.isNumber(key) )
			{
				key = "\""+key+"\"";
			}
			if (i != cols.length - 1)
			{
				key += ",";
			}
			s.append( StringUtil.padRight(key, pad) );
		}
		return s.toString();
	}

	/**
	 * Convert a table of names and data tables to CSV String.
	 * 
	 * @param cols The columns to include
	 * @param tab  The table of attribute tables
	 * @return The a CSV string representing the conversion
	 */
	public static String tableToCsv(final Table cols, final Table tab)
	{
		return tableToCsv(cols, tab, 0);
	}

	/**
	 * Convert a table of names and data tables to a padded CSV String.
	 * 
	 * @param cols The columns to include
	 * @param tab  The table of attribute tables
	 * @param pad  The padding
	 * @return The a CSV string representing the conversion
	 */
	public static String tableToCsv(final Table cols, final Table tab, final int pad)
	{
		return tableToCsv(cols, tab, pad, "\n");
	}

	/**
	 * Convert a table of names and data tables to a padded CSV String.
	 * 
	 * @param cols The columns to include
	 * @param tab  The table of attribute tables
	 * @param pad  The padding
	 * @param eol  The string to use as the end of a line
	 * @return The a CSV string representing the conversion
	 */
	public static String tableToCsv(final Table cols, final Table tab, final int pad, final String eol)
	{
		final String[] key = tab.getKeys();
		final Table[] row = new Table[key.length];
		for(int i = 0; i < row.length; i++)
		{
			row[i] = tab.getTable(key[i]);
		}
		return tablesToCsv(cols, row, pad, eol);
	}

	/**
	 * Convert a table of data tables to CSV String.
	 * 
	 * @param cols The columns to include in this CSV
	 * @param row  An array of Tables of attribute values
	 * @return The a CSV string representing the conversion
	 */
	public static String tablesToCsv(final Table cols, final Table[] row)
	{
		return tablesToCsv(cols, row, 0);
	}

	/**
	 * Convert a table of data tables to a padded CSV String.
	 * 
	 * @param cols The columns to include in this CSV
	 * @param row  An array of Tables of attribute values
	 * @param pad  The padding
	 * @return The a CSV string representing the conversion
	 */
	public static String tablesToCsv(final Table cols, final Table[] row, final int pad)
	{
		return tablesToCsv(cols, row, pad, "\n");
	}

	/**
	 * Convert a table of data tables to a padded CSV String.
	 * 
	 * @param cols The columns to include in this CSV
	 * @param row  An array of Tables of attribute values
	 * @param pad  The padding
	 * @param eol  The string to use as the end of a line
	 * @return The a CSV string representing the conversion
	 */
	public static String tablesToCsv(final Table cols, final Table[] row, final int pad, final String eol)
	{
		final ColumnDef[] fm = toColsList(cols);

		final StringBuilder s = new StringBuilder();

		//  print the column names now
		s.append( colHeadersToString(fm, pad) ).append( eol );

		//  each row
		for(int i=0; i<row.length; i++)
		{
			s.append( colValuesToString(fm, pad, row[i]) ).append( eol );
		}

		return s.toString();
	}

	/**
	 * Generates a list of tables from a CSV text string.
	 * 
	 * @param cols The columns to include in this CSV, null if the columns should be taken from line <kbd>brow</kbd>
	 * @param csv  The comma separated variable string
	 * @param brow The index of the beginning row
	 * @return An array of tables of attribute values
	 */
	public static Table[] csvToTables(Table cols, final String csv, final int brow)
	{
		// Runs of CR and LF are split as one break, so blank lines are dropped and do not become
		// empty rows.
		final String[] s = csv==null ? new String[0] : csv.split("[\n\r]+");
		// When brow is 0 the array is sized for every line, and when brow is past the end it is
		// sized 0. For example, 5 lines with brow 1 give 4 tables.
		final Table[] fm = new Table[ Math.max(0, s.length - brow ) ];
		int j=0;

		//  get the column names from the first line, using as names
		if ((cols == null) && (brow != 0) && (s.length > brow))
		{
			final Parser p = new Parser( s[brow-1] );
			cols = new Table();
			for(int k=1; k<=p.elements(); k++)
			{
				final ColumnDef cd = getColumnDef( p.get(k) );
				cols.put( cd.name, cd.toTable() );
			}
		}

		// If cols is still null here, for example brow 0 with no columns given, toColsList
		// dereferences it and throws.
		final ColumnDef[] header = toColsList(cols);
		
		//  each line
		for(int i=brow; i<s.length; i++)
		{
			final Parser p = new Parser(s[i], ',');
			p.setUseSpaceDelimiter( false );
			
			fm[j++] = colValuesFromString(null, i, header, p);
		}

		return fm;
	}

	/**
	 * Converts a table of column tables into column definitions.
	 */
	private static ColumnDef[] toColsList(final Table cols)
	{
		final String[] column = cols.getKeys();
		final ArrayList fm = new ArrayList(column.length);
		for (final String element : column)
		{
			fm.add( new ColumnDef( cols.getTable(element) ) );
		}
		return (ColumnDef[])fm.toArray(NO_COLUMNS);
	}

	////////////////
	//  ListFile  //
	////////////////
	/**
	 * Returns a short description of the file.
	 */
	public String toString()
	{
		return "CsvFile : " + this.getURL();
	}

	/**
	 * Format the header for listing
	 */
	public String listHeader()
	{
		final StringBuilder s = new StringBuilder(256);
		s.append("CsvFile     : ").append( this.getURL() ).append("\n");
		s.append("Rows        : ").append( rows.size() ).append("\n");
		s.append("Columns     : ").append( cols.length ).append("\n");
		s.append("Header      : ");
		final int hr = this.getHeaderRows();
		if (hr == 0)
		{
			s.append("None\n");
		}
		else if (hr == 1)
		{
			s.append("First Row\n");
		}
		else
		{
			s.append("First ").append(hr).append(" Rows\n");
		}
		s.append("User Header : ");
		// hr-1 excludes the column name row. With one header row or none, nothing is listed after
		// "User Header".
		for(int i=0; i<hr-1; i++)
		{
			if (i > 0)
			{
				s.append("\n              ");	// align
			}
			s.append( this.getHeaderData(i) );
		}
		s.append("\n");
		for(int i=0; i<cols.length; i++)
		{
			String name = cols[i].name;
			String fm = cols[i].format;
			if (fm == null)
			{
				fm = "??";
			}
			s.append("Column Name=").append( StringUtil.padRight(name,12) );
			s.append("    Format=").append(fm).append("\n");
		}

		return s.toString();
	}

	/**
	 * Lists the row at the given index, or null if there is none.
	 */
	public String listElements(final double index, final int max, final String sep, final int beg)
	{
		String s = null;

		// The index is not checked against 0. A negative index is passed on to getDataTable.
		if (index < rows.size() )
		{
			final Table t = this.getDataTable( index );
			s = t.toString() + "\n";
		}

		return s;
	}

	public int listElementsPerLine(final int max, final String sep, final int beg)
	{
		return 1;
	}

	//////////////////
	//  DataFile  //
	//////////////////
	public double getNumberOfRows()
	{
		return this.getSize();
	}

	public boolean getProtected()
	{
		return true;
	}

	public int getRecordDefCount()
	{
		return cols.length;
	}

	/**
	 * Reads the row at the seek position into a table and moves on to the next row.
	 * @return 1 if a row was read, 0 at the end of the file
	 */
	public int readDataTable(final Table t)
	{
		if (this.avail() <= 0) return 0;
		t.merge((Table)rows.elementAt( (int)this.seek() ));
		this.seek(this.seek()+1);
		return 1;
	}

	public Table getDataTable(final double index)
	{
		if (index >= rows.size() )
		{
			return null;
		}

		final Table row=(Table)rows.elementAt( (int)index );
		// A copy is returned, so changes to it do not reach the file until they are written back
		// with setData.
		return row.copy();
	}

	public int setData(final double index, final Table in)
	{
		putData( (int)index, in, false);
		return 1;
	}

	public void setData(final double index, final String key, final Object value)
	{
		//  update the value in the existing row and store it again
		final Table row=(Table)rows.elementAt( (int)index );
		row.put(key, value);
		this.setData(index, row);
	}

	public void insertData(final double row, final Object in)
	{
		putData( (int)row, nxm.sys.lib.Convert.o2t(in), true);
	}

	public final void removeData(final double row)
	{
		this.removeData(row,1L);
	}

	public void removeData(final double row, final long len)
	{
		// upToDate changes only when removeListElements reports that something was removed.
		if (Util.removeListElements(rows, (int)row, (int)len))
		{
			upToDate = false;
		}
	}

	public void setRecordDefs(final Table in)
	{
		final String[] e=in.getKeys();

		// The first time record definitions are set, one header row is assumed, so the column name
		// row is written on flush. Any explicit value, including 0, is kept.
		if (headerRows < 0)
		{
			this.setHeaderRows(1);
		}
		final ArrayList fm = new ArrayList();

		for(int i=0; i<e.length; i++)
		{
			final Table d = in.getTable(e[i]);
			// The NAME entry wins over the table key, and the name is then sanitized by
			// getColumnDef.
			fm.add(getColumnDef(d.getS("NAME",e[i]), d.getS("FORMAT",null) ) );
		}

		cols = (ColumnDef[])fm.toArray(NO_COLUMNS);
	}

	public Table getRecordDefs()
	{
		final Table j=new Table();
		Table d;
		for(int i=0; i<this.getRecordDefCount(); i++)
		{
			d=this.getRecordDef(i);
			j.put( d.getS("NAME"), d );
		}
		return j;
	}


	/**
	 * Return individual record defs.
	 */
	public Table getRecordDef(final int index)
	{
		//  convert to a MIDAS table
		return cols[index].toTable();
	}

	//////////////////
	//  PlotFile  //
	//////////////////
	public double getStart()
	{
		return getXStart();
	}

	public double getDelta()
	{
		return getXDelta();
	}

	public int getUnits()
	{
		return getXUnits();
	}

	public double getXStart()
	{
		return this.xStart;
	}

	public double getXDelta()
	{
		return this.xDelta;
	}

	public int getXUnits()
	{
		return this.xUnits;
	}

	public int getXFrame()
	{
		return (int)getNumberOfRows();
	}

	public double getYStart()
	{
		return this.yStart;
	}

	public double getYDelta()
	{
		return this.yDelta;
	}

	public int getYUnits()
	{
		return this.yUnits;
	}

	public int getYFrame()
	{
		return 1;
	}

	public String getFormat()
	{
		return "NH";
	}

	public int getMode()
	{
		return getFormat().charAt(0);
	}

	public int getType()
	{
		return getFormat().charAt(1);
	}


	public Layer getLayer()
	{
		return new LayerMulti();
	}

	public void connect(final int type)
	{
	}

	public Data getDataBuffer(final int mx)
	{
		final Data d=new Data();

		int len=0;
		for (final ColumnDef element : this.cols)
		{
			// The record length is the sum of bytes per column. Columns with no format count as
			// XA.
			len+=Data.getBPA(element.getFormat());
		}

		d.setFormat("NH");
		d.setRecLength(len);
		d.setSize(mx);

		return d;
	}

	public double getTimeAt(final double row)
	{
		return ( this.getXStart() + this.getXDelta()*row );
	}

	/**
	 * Reads rows from the current seek position into the data buffer, packing each column 
	 * according to its format.
	 */
	public int read(final Data d, int elements)
	{
		int offset = 0;
		int elms=0;

		// Reading is limited by the buffer size as well as by the rows left after the seek
		// position.
		elements = Math.min(elements, d.size);

		// Each row read moves seek forward by one, so the next read continues where this one
		// stopped.
		for(elms=0; (elms< elements) && (this.avail() > 0); elms++)
		{
			final Table tab=this.getDataTable( this.seek() );
			this.seek(this.seek()+1);

			for (final ColumnDef element : this.cols)
			{
				final String name = element.name;
				final String type = element.getFormat();
				final int bpa = Data.getBPA(type);

				// The second format character selects the packing. Types not listed write nothing
				// but still move the offset by bpa, which keeps later columns aligned.
				switch(type.charAt(1))
				{
					case 'D': d.packD(offset, tab.getD(name)); break;
					case 'F': d.packF(offset, tab.getF(name)); break;
					case 'I': d.packI(offset, tab.getI(name)); break;
					case 'L': d.packL(offset, tab.getL(name)); break;
					case 'X': d.packX(offset, tab.getX(name)); break;
					case 'B': d.packB(offset, tab.getB(name)); break;
					case 'A': d.packS(offset, bpa, tab.getS(name)); break;
				}
				offset+=bpa;
			}
		}

		return elms;
	}

	// set methods //
	public void setXStart(final double t)
	{
		this.xStart = t;
	}
	public void setXDelta(final double t)
	{
		this.xDelta = t;
	}
	public void setXUnits(final int i)
	{
		this.xUnits = i;
	}
	public void setYStart(final double t)
	{
		this.yStart = t;
	}
	public void setYDelta(final double t)
	{
		this.yDelta = t;
	}
	public void setYUnits(final int i)
	{
		this.yUnits = i;
	}

	public void setXUnits(final String name)
	{
		this.setXUnits( DataFile.getUnitsID(name) );
	}
	public void setYUnits(final String name)
	{
		this.setYUnits( DataFile.getUnitsID(name) );
	}

	/////////////////
	//  UTILITIES  //
	/////////////////
	private String defRowName = "ROW";

	/**
	 * Converts the rows of the CSV file into a table of rows. By default the keys are <kbd>ROW_{row number}</kbd> 
	 * where the {row number} is a 1-based index to each CSV row. Thus "ROW_1".. "ROW_n".
	 * 
	 * @return A Table of the rows in the CSV.
	 */
	public Table toTable()
	{
		return toTable(null);
	}

	/**
	 * Converts the rows of the CSV file into a table of rows. The keys are <kbd>{name}{row number}</kbd> 
	 * where the {row number} is a 1-based index to each CSV row. Thus "<i>n</i>1".."<i>n</i>i".
	 * 
	 * @param name The string name to use for each row.
	 * @return A Table of the rows in the CSV.
	 */
	public Table toTable(String name)
	{
		if (name == null)
		{
			name = defRowName + "_";
		}
		final Table tab = new Table();
		for(int i=0; i<this.getNumberOfRows(); i++)
		{
			final Table row = this.getDataTable(i);
			tab.put(name +(i+1) , row );
		}
		return tab;
	}

	/**
	 * Returns an XML representation of the rows in this CSV. The XML returned by this method 
	 * surrounds all of the rows with an XML block delimiter.
	 *
	 * @return The XML representation of the CSV
	 */
	public String toXml()
	{
		return "<XML>\n" + toXmlBrief(2) + "</XML>";
	}

	/**
	 * Returns an XML representation of the rows in this CSV, using the row name as the tag name. 
	 * A newline follows each row unless the padding is -1. In otherwords, this is the most 
	 * bare-bones form of an XML line.
	 * 
	 * @param pad The padding to us for this brief report.
	 * @return The XML representation for the table
	 */
	public String toXmlBrief(final int pad)
	{
		return toXmlBrief(null, pad);
	}

	/**
	 * Returns an XML representation of the rows in this CSV. A newline follows each row unless 
	 * the padding is -1. In otherwords, this is the most bare-bones form of an XML line.
	 * 
	 * @param name The tag name to use for each row.
	 * @param pad The padding to us for this brief report.
	 * @return The XML representation for the table
	 */
	public String toXmlBrief(String name, final int pad)
	{
		if (name == null)
		{
			name = defRowName;
		}
		final StringBuilder sb = new StringBuilder();
		// A pad of -1 gives no indentation and no newline between rows.
		final String padding = StringUtil.padLeft("", pad);
		for(int i=0; i<this.getNumberOfRows(); i++)
		{
			final Table row = this.getDataTable(i);

			sb.append(padding).append( "<" ).append( name );
			for (final ColumnDef element : cols)
			{
				final String col = element.name;
				final String val = row.getS( col );
				// Values go into attributes as they are, with no XML escaping of quotes or '<'.
				sb.append( ' ' ).append(col).append("=\"").append(val).append("\"");
			}
			sb.append("/>");
			if (pad != -1)
			{
				sb.append( "\n" );
			}
		}
		return sb.toString();
	}

	/**
	 * The number of header rows [including the row of table names]. For example use header rows that will be 
	 * written out by this object or to read in from an existing file. It may be necessary to set 
	 * this method to a different value than the number of header lines that exist. <b>Set this 
	 * value before reading or writing to prevent errors due to header line confusion.</b>
	 * 
	 * @return The number of header rows.
	 */
	public int getHeaderRows()
	{
		// A value of -1, meaning unknown, and 0 both report no header rows.
		return headerRows < 1 ? 0 : headerRows;
	}
	/**
	 * Sets the number of header rows [including the row of table names]. For example use header rows that 
	 * will be written out by this object or to read in from an existing file. It may be necessary to set 
	 * this method to a different value than the number of header lines that exist. Set this value 
	 * before reading or writing to prevent errors due to header line confusion.
	 * 
	 * @param num The number of header rows
	 */
	public void setHeaderRows(final int num)
	{
		headerRows = num;
	}

	/**
	 * Retrieves a single header data String, including the column name header. The column header 
	 * may not be the row number required.
	 * 
	 * @param row The 0 based index of the header row. The default column name header is row <kbd>N - 1</kbd>
	 * @return The String at the specified row, or null if the row or header specification is not correct.
	 */
	public String getHeaderData(final int row)
	{
		// no header? then can't use it
		if (headerRows <= 0)
		{
			return null;
		}
		// outside range? then can't use it
		if (row < 0)
		{
			return null;
		}
		// This uses '>' and not '>=', so row == headerRows passes this check. It then returns ""
		// or a stored line rather than null.
		if (row > headerRows)
		{
			return null;
		}

		// the column names row is built from the column definitions
		if (row == headerRows - 1)
		{
			return colHeadersToString(cols, pad);
		}

		if ( row >= head.size() )
		{
			return "";
		}

		final Object r = head.get(row);
		return r == null ? "" : r.toString();
	}

	/**
	 * Sets a single header data String. The column header row cannot be set using this call and 
	 * must be set using setColumnNames.
	 * 
	 * @param row The 0 based index of the header row. The default column name header is row <kbd>N - 1</kbd>
	 * @param str The String to set at the requested location.
	 * @return true if the row and header specification is correct.
	 */
	public boolean setHeaderData(final int row, final String str)
	{
		// Writing file?
		if ( ! this.isOutput )
		{
			return false;
		}
		// no header? then can't use it
		if (headerRows <= 0)
		{
			return false;
		}

		// outside range? then can't use it
		if (row < 0)
		{
			return false;
		}
		if (row > headerRows)
		{
			return false;
		}
		// ignore the column names row (allow setColumnNames to handle that)
		if (row == headerRows - 1)
		{
			return false;
		}

		// no newlines
		if ( str != null && str.indexOf('\n')>=0)
		{
			return false;
		}

		// grow the header list up to the requested row
		while (head.size() <= row)
		{
			head.add(null);
		}
		head.set(row, str);
		return true;
	}

	/**
	 * The column names to use for writing and reading to the CSV. The column names may or may not 
	 * be part of the header line.
	 * 
	 * @return A Table with each of the column names included as a key. The values are instances of Tables. Each inner 
	 * Table contains the following keys:<ul>
	 * <li><kbd>FORMAT</kbd> - the MIDAS format, if one is defined
	 * <li><kbd>NAME</kbd> - the name of the MIDAS column
	 * </ul>
	 */
	public Table getColumnNamesTable()
	{
		final Table tab = new Table();
		for (final ColumnDef f : cols)
		{
			tab.put(f.name,  f.toTable() );
		}
		return tab;
	}

	/**
	 * Retrieves the column names as a single CSV string. String formats may be included using the 
	 * format:<kbd>[XX</kbd>:<kbd>]&lt;NAME&gt;</kbd> pattern. The formats are defined by the {@link nxm.sys.lib.Data Data} 
	 * class. If the format is not specified, it is left out of the name and XA is used when 
	 * reading data.
	 * 
	 * @return The CSV column header expressed as a single string
	 * @see nxm.sys.lib.Data
	 */
	public String getColumnNames()
	{
		final StringBuilder sb = new StringBuilder();
		for(int i=0; i<cols.length; i++)
		{
			final String name = cols[i].name;
			final String fm = cols[i].format;
			if (i != 0)
			{
				sb.append(",");
			}
			if (fm != null)
			{
				sb.append(fm).append(":");
			}
			sb.append( name );
		}
		return sb.toString();
	}

	/**
	 * Sets the column names using a single CSV string. String formats may be included using the 
	 * format: <kbd>[XX</kbd>:<kbd>]&lt;NAME&gt;</kbd> pattern. The formats are defined by the {@link nxm.sys.lib.Data Data} 
	 * class. Please see the getColumnNames() method for more details.
	 * 
	 * @param str The CSV column header expressed as a single string
	 * @see #getColumnNames
	 * @see nxm.sys.lib.Data
	 */
	public void setColumnNames(final String str)
	{
		final ArrayList fm = new ArrayList();

		if (str != null)
		{
			// '|' is treated like ',' so a pipe-separated name line parses the same way.
			final String trans = str.replaceAll("[|]",","); // allow "| " line

			final Parser p = new Parser(trans);
			for(int i=1; i<=p.elements(); i++)
			{
				final String elem = p.get(i);
				final ColumnDef def = getColumnDef( elem );
				fm.add( def );
			}
		}

		cols = (ColumnDef[])fm.toArray(NO_COLUMNS);
	}

	/**
	 * Retrieves the row name. This is the string used in front of the row number to represent a unique
	 * identifier for the row. In other words for an unnamed row such as a basic CSV, the row names are
	 * defined as ROW_1:ROW_i, but for named rows such as XML, Map, etc. the row name
	 * could be for example cNODE_1:cNODE_i, where 'cNODE' is the row_name. The row name is used for toXML, 
	 * toTable, etc. for accessing rows.
	 * 
	 * @return The row name. The default is 'ROW'.
	 */
	public String getRowName()
	{
		return defRowName;
	}

	/**
	 * Sets the row name. This is the string used in front 
	 * of the row number to represent a unique identifier for the row. In other words for an unnamed 
	 * row such as a basic CSV, the row names are defined as ROW_1:ROW_i, but for named 
	 * rows such as XML, Map, etc. the row name could be for example cNODE_1:cNODE_i, where 'cNODE' is 
	 * the row_name. The row name is used for toXML, toTable, etc. for accessing rows. Null or empty 
	 * names are ignored.
	 * 
	 * @param str The row name. The default is 'ROW'.
	 */
	public void setRowName(final String str)
	{
		// Null and empty names are ignored, so the prefix used for row keys and XML tags is never
		// empty.
		if ( str == null || str.length() <= 0 )
		{
			return;
		}
		this.defRowName = str;
	}

	/**
	 * Creates a default column def object named <kbd>COL_</kbd><kbd>n</kbd>.
	 * 
	 * @param n The 1-based column number
	 */
	private static ColumnDef getColumnDef(final int n)
	{
		return getColumnDef("COL_"+n, null);
	}

	/**
	 * Creates a column def object from a String definition of the form <kbd>format</kbd>:<kbd>name</kbd>
	 * or <kbd>name</kbd>. A single character format <kbd>F</kbd> becomes <kbd>SF</kbd>.
	 * 
	 * @param d Column definition <kbd>XX</kbd>:<kbd>name</kbd>, <kbd>X</kbd>:<kbd>name</kbd> or <kbd>name</kbd>
	 */
	private static ColumnDef getColumnDef(final String d)
	{
		Table t = new Table();
		String retVal = removeQuotes(d);
		String fm = null;

		// Upper-casing here makes the format prefix upper case as well as the name, so "sd:freq"
		// and "SD:FREQ" define the same column.
		retVal = retVal.toUpperCase();

		// CHECK FOR TWO OR ONE CHARACTER FORMAT PREFIX //
		if ( (retVal.length() > 2) && (retVal.charAt(2) == ':') )
		{
			fm = retVal.substring(0, 2);
			retVal = retVal.substring(3);	//	'[FF]: <name>'
		}
		else if ( (retVal.length() > 1) && (retVal.charAt(1) == ':') )
		{
			fm = 'S'+retVal.substring(0, 1).toUpperCase();
			retVal = retVal.substring(2);	//	'[F]: <name>'
		}
		return getColumnDef( retVal, fm );
	}

	/**
	 * Creates a column def object from a variable name and String format.
	 * 
	 * @param fm The format of the column, or null
	 * @param name The name, upper cased, with every character outside "[A-Z0-9_-]" replaced with '_'
	 */
	private static ColumnDef getColumnDef(String name, final String fm)
	{
		// Every character outside A-Z, 0-9, '_' and '-' becomes '_'. For example "my col.1"
		// becomes "MY_COL_1", so two different headers can collapse into the same key.
		name = name.toUpperCase().replaceAll("[^A-Z0-9_-]","_");
		return new ColumnDef(name,fm);
	}

	/**
	 * Sets the row of the CSV using values in a table. The table should be formatted with the MIDAS names
	 * of the columns. The column names are those determined by the setColumnNames and/or getColumnNames
	 * calls.
	 * 
	 * @param row The row to update, -1 is add, where 0 is the first row. Using a row that does not exist will insert all of the rows up to that spot.
	 * @param newValues The table containing the row information.
	 * @param insert true if the row should be inserted or false if it should be replaced
	 * @see #setColumnNames
	 * @see #getColumnNames
	 */
	private void putData(final int row, final Table newValues, boolean insert)
	{
		//  need to convert the input
		final Table def = new Table(2, 4);

		if (newValues == null)
		{
			// This check runs after def is created but before any row is touched, so a null table
			// leaves rows unchanged.
			throw new MidasException("CsvFile: Attempting to set values using a null table.");
		}

		for (final ColumnDef col : cols)
		{
			final String name = col.name;
			final String form = col.format;

			// check and format
			Object dat = newValues.getS( name );
			dat = removeQuotes( (String)dat );
			// Only two-character formats are converted. Columns with no format keep the string as
			// read, with null becoming "".
			if ( (form != null) && (form.length() == 2) )
			{
				//  missing value
				if (dat == null)
				{
					// A missing numeric value becomes "0" before conversion, so numeric columns
					// never hold null. S and A columns get "".
					dat = switch (form.charAt(1)) {
						case 'S' ->
							//  ASCII String
							"";
						case 'A' ->
							//  UTF LString
							"";
						default ->
							"0";
					};		//  numeric, force value
				}

				//  do the conversion
				dat = nxm.sys.lib.Convert.o2o(dat, form.charAt(1), null);
			}
			else
			{
				//  keep as is
				if (dat == null)
				{
					dat = "";
				}
			}

			if (dat != null)
			{
				// putx with flag 0 is used so the stored key is the column name as given.
				def.putx(name, dat, 0);
			}
		}

		//  remove parser garbage
		def.setFlags(0);

		//  now put in array
		while (row > rows.size() )
		{
			// An empty table still yields a full row, because every column gets "" or a "0"
			// placeholder converted to its format.
			this.putData(-1, new Table(), false);
		}

		// Writing at the position just past the last row always appends, even when insert is
		// false, because rows.set on that index would be out of range.
		insert |= (row == rows.size() );
		if (row < 0)
		{
			rows.add(def);
		}
		else if (insert)
		{
			rows.add(row, def);
		}
		else
		{
			rows.set(row, def);
		}
		upToDate = false;
	}

	/**
	 * Reads the whole file into memory. Lines before the column name row are kept as the user 
	 * header, the column name row defines the columns if none are defined yet, and the remaining 
	 * lines are stored as rows. Columns that are still undefined when the first data line is read 
	 * are named COL_1..COL_n.
	 */
	private void readFile()
	{
		if (isOpen)
		{
			try
			{
				int n=0;
				String line=null;

				final BufferedReader s = new BufferedReader( new InputStreamReader( io.getInputStream() ) );

				//  read the first line
				line = s.readLine();
				
				String saveLine=null;
				Parser p;
				while (line != null)
				{
					p = new Parser(line, ',' );
					p.setUseSpaceDelimiter(false);
					
					n++;

					// This test never passes, because n is incremented before it, so the first
					// line is checked with n equal to 1.
					if ( (n == 0) && (this.headerRows == -1) )
					{
					}

					// n is 1-based here, so with getHeaderRows() equal to 3, lines 1 and 2 go to
					// the user header, line 3 is the column name row and line 4 onward are data.
					// With no header rows set, getHeaderRows() is 0, so every line is data.
					if ( n < this.getHeaderRows() )
					{
						//  header
						this.head.add(line);
					}
					else
					{
						// When the file already has columns, for example from setColumnNames
						// before open, the name row in the file is skipped rather than parsed.
						if ( n == this.getHeaderRows() )
						{
							//  column names defined here
							if (cols.length == 0)
							{
								final ArrayList fm = new ArrayList();
								for(int i=1; i<=p.elements(); i++)
								{
									final String elem = p.get(i);
									final ColumnDef def = getColumnDef( elem );
									fm.add( def );
								}
								cols = (ColumnDef[])fm.toArray(NO_COLUMNS);
							}
						}
						else
						{
							//  if undefined get them here
							if (cols.length == 0)
							{
								// Column count is taken from the first data line only. A later
								// line with more fields has its extra values dropped, and a line
								// with fewer fields logs a warning for each missing column.
								final ArrayList fm = new ArrayList();
								for(int j=1; j<=p.elements(); j++)
								{
									ColumnDef cd = getColumnDef(j);
									fm.add(cd);
								}
								cols = (ColumnDef[])fm.toArray(NO_COLUMNS);
							}

							//  set the value
							putData( -1, colValuesFromString(M, n, cols, p), false );
						}
					}

					// saveLine is never set inside the loop, so each pass reads the next line from
					// the stream.
					if (saveLine != null)
					{
						line = saveLine;
						saveLine = null;
					}
					else
					{
						line = s.readLine();
					}
				}
			}
			catch (final IOException ee)
			{
				// Both read and write errors are rethrown as MidasException carrying the original
				// IOException as the cause.
				throw new MidasException("Error writing "+this+": "+ee, ee);
			}
		}
		//  mark us as up to date
		upToDate = true;
	}

	private final static class ColumnDef
	{
		/** The name of the column */
		final String name;
		/** The format of the column */
		final String format;

		ColumnDef(final String name, final String format)
		{
			this.name=name;
			this.format=format;
		}

		ColumnDef(final Table tab)
		{
			this(tab.getS("NAME"), tab.getS("FORMAT"));
		}

		String getName()
		{
			return name;
		}

		String getFormat()
		{
			// A column with no format is reported as XA for packing, while NAME/FORMAT tables and
			// headers still leave the format out.
			return format==null ? "XA" : format;
		}

		Table toTable()
		{
			final Table tab=new Table(2, 4);
			tab.put("NAME", name);
			if (format != null)
			{
				tab.put("FORMAT", format);
			}
			tab.setFlags(0);
			return tab;
		}
	}
}
