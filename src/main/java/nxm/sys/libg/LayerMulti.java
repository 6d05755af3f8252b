package nxm.sys.libg;

import java.awt.Color;

import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;

/**
 * LayerMulti plots each record field of a PlotFileNH file as a separate trace.
 */
public class LayerMulti extends Layer
{
	/**
	 * One extra row slot, so the last row of one page can be carried into slot 0 of the next and
	 * the traces join across pages.
	 */
	protected static final int OVERLAP = 1; // vectors in rowBuf are allowed to overlap

	protected double[][] recData; // plot data(column major) plots rows
	protected String[] recNames; // Array of record names (same size as recData)
	protected String showColumns = "*"; // Columns to show (default is *)
	protected boolean showColsChanged; // Set true when showColumns changes or recData changes
	protected Table[] rowBuf; // Table objects, one per record read
	protected int lastRow, recIndex, recSize; // recIndex current row, recSize num of records in recData
	protected boolean frameReady, frameDrawn; // Frame has been read, and data has been drawn
	protected double minY=0, maxY=1; // init the y-axis range
	protected boolean rereadFile; //reset was called, need to reread data at process

	public LayerMulti()
	{
		this("Multi");
	}

	protected LayerMulti(String name)
	{
		super(name);
	}

	@Deprecated
	public LayerMulti(int cSize)
	{
		this();
		setColorMap(6, cSize);
	}

	@Override
	public boolean setFile(PlotFile pf, Table config, Args args)
	{
		setFile(pf);

		if (pfnh == null)
		{
			Shell.warning("LayerMulti requires file to implement the PlotFileNH interface");
			return false;
		}

		int n = (int)pf.getSize();
		int nDef = pfnh.getRecordDefCount();
		setXAxis(pf.getXStart(), pf.getXDelta());
		setColorMap(6, nDef);

		recData = new double[nDef][];
		recIndex = 0;

		String[] recNames = new String[nDef];
		for (int i=0;i<nDef;i++)
		{
			recNames[i] = pfnh.getRecordDef(i).getS("NAME");
		}
		setRecNames(recNames);
		showColsChanged = true;

		// Limit the size to what the pipe can hold
		if (pfnh instanceof DataFile)
		{
			DataFile dfh = (DataFile)pf;
			if (dfh.isPipe())
			{
				// Pipe capacity in records is bytes over bytes per element, e.g. 65536 / 8 = 8192.
				int size = (int)(dfh.getPipeSize()/dfh.getBPE());
				if (n > size || n == 0) n = size;
			}
		}

		// Get the current Page size or the default
		int lps = args.getL("/LPS", n);

		// Get the pagesize or set to default
		int lpb = args.getL("/LPB", -1);
		// If real time get ready to write real time data
		if (realtime)
		{
			lpb = lps; /* for now the buffers must be the same size */
		}
		else if (lpb < 0)
		{
			lpb = Math.min(lps,1024); // Size the smallest of these two values
		}

		rowBuf = new Table[lpb+OVERLAP]; // Create a vector of TABLE pointers to accompany the buffer

		setSize(lpb);    // size is lpb
		setFrame(lps);   // frame is lps

		// Paging applies only to file playback whose buffer is shorter than the frame.
		isPaged = !realtime && lpb < lps;

		frameReady = frameDrawn = false;
		lastRow = 0;
		return true;
	}

	protected boolean getDrawFrame()
	{
		return frameReady && !frameDrawn;
	}

	@Override
	public boolean getNeedRefresh()
	{
		return super.getNeedRefresh();
	}

	/**
	 * Sets the colors of the records from a Table of record names and colors.
	 * The "_GLOBAL_" entry, if present, is used for every record that has no
	 * entry of its own.
	 * @see #draw
	 */
	public void setColorTable(Table table)
	{
		/* Check for valid hash table before using it */
		if (table == null || table.isEmpty()) return;

		Color globalColor = null;
		Object o = table.getKey("_GLOBAL_");
		if (o != null)
		{
			globalColor = MColor.getColor(o);
		}

		// colors[0] is the background, so record i uses colors[i+1] and at most colors.length-1
		// records get a color.
		for (int i=0; i < recNames.length && i < colors.length-1; i++)
		{
			String key = recNames[i];
			Color c = globalColor;
			// Placeholder names "_i_" are never looked up; those records get only the global
			// color.
			if (!key.equals("_"+i+"_") && table.containsKey(key))
			{
				c =  MColor.getColor(table.get(key));
			}

			if (c != null)
			{
				colors[i+1] = c; // First color is background
			}
		}
		refresh();
	}

	public Table getColorTable()
	{
		Table t = new Table();

		for (int i=0; i<recNames.length && i<colors.length-1; i++)
		{
			String key = recNames[i];

			// Placeholder names are left out, so the table holds only real record names.
			if (!key.equals("_"+i+"_"))
			{
				t.setKey(key, MColor.toString(colors[i+1]));
			}
		}
		return t;
	}

	/* Added in an effort to make the columns consistent across all layers */
	public final void setColumns(String s)
	{
		setTraces(s);
	}

	/* Added in an effort to make the columns consistent across all layers */
	public final String getColumns()
	{
		return this.getTraces();
	}

	/**
	 * setTraces This method will tell the file which traces to plot out of the
	 * collection
	 *
	 * @param traces  string of '|' delimited traces to plot, or "*" for all
	 */
	public void setTraces(String traces)
	{
		if (traces == null) traces = "*";
		// Wrap in '|' so show() matches whole names only, e.g. "a|b" becomes "|a|b|".
		if (!traces.equals("*"))
		{
			if (!traces.startsWith("|")) traces = "|"+traces;
			if (!traces.endsWith("|")) traces += "|";
		}
		if (!traces.equals(showColumns))
		{
			showColumns = traces;
			showColsChanged = true;
			refresh();
		}
	}

	public String getTraces()
	{
		return showColumns;
	}

	protected void setRecNames(String[] s)
	{
		if (s == null) s = new String[0];
		recNames = new String[s.length];
		for (int i=0; i<s.length; i++)
		{
			if (s[i] == null)
			{
				// Null or empty names become "_i_", so a trace can still be picked by index in
				// setTraces.
				recNames[i] = "_"+i+"_";
			}
			else if (s[i].length() == 0)
			{
				recNames[i] = "_"+i+"_";
			}
			else
			{
				recNames[i] = s[i];
			}
		}
	}

	protected boolean show(int index)
	{
		if (showColumns.equals("*")) return true;
		// A trace is shown if its name or its "_i_" index appears in showColumns.
		if (index < recNames.length && showColumns.indexOf("|"+recNames[index]+"|") >= 0) return true;
		return showColumns.indexOf("|_"+index+"_|") >= 0;
	}

	/**
	 * Hidden traces are dropped to null; shown traces keep their array, and its values, only if
	 * the length already matches.
	 */
	protected void updateRecData(double[][] s, int size)
	{
		for  (int i=0; i<s.length; i++)
		{
			if (!show(i))
			{
				s[i] = null;
			}
			else if (s[i] == null)
			{
				s[i] = new double[size];
			}
			else if (s[i].length != size)
			{
				s[i] = new double[size];
			}
		}
	}

	/**
	 * getData fills the data buffer from the file and processes the data.
	 */
	@Override
	public int getData(int dir3)
	{
		int err = 0;

		if (pf != null && pf.isOpen()		// This layer and file MUST exist
			&& rowBuf != null				// The rowBuf MUST exist
			&& !isDone						// isDone indicates that done has bee set by user; ignore getData();
			&& !getDrawFrame())				// The frame has not been drawn
		{
			// lock() does not wait; while draw() holds it, this call reads nothing and returns 0.
			if (!lock()) return err;

			try
			{
				// ALL LayerMultis must Initialize these
				frameReady = frameDrawn = false;

				if (rereadFile && !realtime)
				{
					pf.seek(0);
					ndata = 0;
					rereadFile = false;
				}

				// At most rowBuf.length-OVERLAP rows, so with the carried row in slot 0 the index
				// never passes the end of rowBuf.
				int n = (int)Math.min(pf.avail(), rowBuf.length-OVERLAP);

				fseek = pf.seek();

				if (n > 0)		// There is something to read
				{
					int i=0;
					// Carry the last row of the previous page into slot 0 and start one sample
					// earlier, so the new page begins where the old one ended.
					if (fseek > 0 && rowBuf[lastRow] != null && !realtime)
					{
						rowBuf[i++].merge(rowBuf[lastRow]); fseek--;
					}

					for (int j=0; j<n; j++)
					{
						if (rowBuf[i] == null) rowBuf[i] = new Table(3,0);
						rowBuf[i].clear();
						pfnh.readDataTable(rowBuf[i++]);
					}

					// Slot of the last row filled, carried over on the next read.
					lastRow = i-1;

					process(i);

					// Return code priority: refresh or reset gives 1, paging 2, otherwise defmode.
					if (getNeedRefresh())
					{
						err = 1;
					}
					else if (isReset)
					{
						err = 1;
					}
					else if (isPaged)
					{
						err = 2;
					}
					else
					{
						err = defmode;
					}

					frameReady = true;
				}
				else if (isPaged)   	// If paging and no more events are left
				{
					pf.seek(pf.getSize());
					setXStart(pf.getStart());
					ndata = 0;
				}
				else if (!realtime)  // And not a real time data flow
				{
					err = 0;                    // Tell MP to stop asking for data
				}
				else if (pf.isStream() && !pf.isStreaming())	// Streaming has ended
				{
					err = -1;
				}
			}
			finally
			{
				unlock();
			}
		}
		return err;
	}

	/* Keeps getData() and draw() from running at the same time from different threads. */
	private volatile boolean lock = false;
	/**
	 * Test-and-set under the monitor; a caller that finds it taken gives up instead of blocking.
	 */
	protected synchronized boolean lock()
	{
		if (lock) return false;
		lock = true;
		return lock;
	}
	protected synchronized void unlock()
	{
		lock = false;
	}

	/**
	 * process This function fills recData pointers with new values depending on
	 * which values are being shown. It looks at the previous ndata values, and
	 * using the showColumns array decides what values get placed in the pointer arrays.
	 */
	@Override
	public void process(int ndata)
	{
		// This is where we check to see if the showCols array was actually changed
		if (showColsChanged)
		{
			showColsChanged = false;

			updateRecData(recData, size+OVERLAP);

			// Playback restarts the count; in realtime the ring keeps its points.
			if (!realtime) this.ndata = 0; // for ringbuffer, don't reset the count
		}
		// Ringbuffer stuff here
		if (realtime)
		{
			// table2da returns the next write position in the ring.
			recIndex = table2da(rowBuf, recIndex, ndata, recData);
			// Fill count saturates at the array length, e.g. size 100, recSize 95, 10 new gives
			// 101.
			recSize = Math.min(size+OVERLAP, recSize+ndata); // limit to the buffer length
			this.ndata = recSize; // set global
		}
		else			// No need for ring buffer
		{
			table2da(rowBuf, 0, ndata, recData);
			this.ndata = ndata; // set global
			recSize = ndata;
		}
		frameReady = true;
	}

	// ------------------------------------------ CONVERSION ROUTINE ----------------------------------------

	private int table2da(Table[] list, int index, int size, double[][] da)
	{
		// At file start the first value seeds minY/maxY, so the 0..1 default does not widen the
		// range.
		boolean init = fseek == 0.;
		int a = index;
		for (int i=0; i<da.length; i++)
		{
			double[] d = da[i];

			/* Keep this in so it will convert individual fields if necessary */
			if (d != null)
			{
				int j = index;
				// Realtime wraps one slot short, at size; playback can use all size+OVERLAP slots.
				int len = d.length - (realtime ? OVERLAP : 0);

				for (int k=0; k<size; k++)
				{
					double e = convertData(list[k], recNames[i], MP.mode);
					d[j++] = e;
					if (init)
					{
						minY= maxY = e;
						init = false;
					}
					if (e < minY) minY = e;
					if (e > maxY) maxY = e;
					if (j >= len) j = 0;
				}
				// All shown arrays have the same length and take the same count, so they all end
				// at the same index.
				a = j;
			}
		}
		return a;
	}

	/**
	 *  take in a raw data number and return a double that we can plot using the mode in MP.
	 * @param dp   the record holding the value
	 * @param v    the name of the field to convert
	 * @param mode the plot mode
	 * @return the value to plot
	 */
	private double convertData(Table dp, String v, int mode)
	{
		double re, im, sf, qu;
		int t;

		Data d = dp.getData(v);

		if (d == null)
		{
			// A field without Data is read as a plain double and treated as a scalar.
			re = dp.getD(v); t = 1;
		}
		else
		{
			Number num = d.getNumber(0);
			if (num == null) {
				re = dp.getD(v);
				t = 1;
			} else {
				re = num.doubleValue();
				t = d.spa;
			}
		}

		sf = getScaleFactor(t, mode);

		if (t==1) // scalar
		{
			switch (mode)
			{
				case 7:
				case 8:
					// Modes 7 and 8 floor |re| at 1E-10 so a zero gives a finite log, not
					// -Infinity.
					return sf*Math.log(Math.max(1E-10, Math.abs(re)));

				default:
					return re;
			}
		}
		else if (t==2) // complex
		{
			im = d.getNumber(1).doubleValue();
			switch (mode)
			{
				case 1:
					return Math.sqrt(re*re+im*im);

				case 2:
					return sf*Math.atan2(im, re);

				case 3:
					return re;

				case 4:
					return im;

				case 7:
				case 8:
					// Complex values take the log of re*re+im*im, floored at 1E-20.
					return sf*Math.log(Math.max(1E-20, re*re+im*im));

				case 9:
					return re;

				case 10:
					return im;

				default:
					return re;
			}
		}
		else if (t==3) // three components
		{
			im = d.getNumber(1).doubleValue();
			qu = d.getNumber(2).doubleValue();
			switch (mode)
			{
				case 1:
					return Math.sqrt(re*re+im*im+qu*qu);

				case 3:
					return re;

				case 4:
					return im;

				case 9:
					return re;

				case 10:
					return im;

				case 11:
					return qu;

				default:
					return re;
			}
		}
		// Any other element count plots only the first component.
		return re;
	}

	/**
	 * findRange sets the x range from the frame and the y range from the
	 * minimum and maximum of the data read so far.
	 */
	@Override
	public void findRange()
	{
		super.findRange();
		double s = xstart;
		// A negative xdelta puts the frame start on the right, e.g. xstart 10, frame 5, xdelta -1
		// gives 6..10.
		if (xdelta < 0)
		{
			x1 = s+(frame-1)*xdelta; x2 = s;
		}
		else
		{
			x1 = s; x2 = s+(frame-1)*xdelta;
		}
		y1 = minY; y2 = maxY;
		// A zero-width range is widened by one xdelta in x and by 0.5 each way in y.
		if (x1 == x2) x2 = x1+xdelta;
		if (y1 == y2)
		{
			y1 -= 0.5; y2 += 0.5;
		}

		a1 = y1; a2 = y2;
	}

	/**
	 * draw performs the call to the super class (to draw axis, labels et.c.) and
	 * then plots ndata values from the data array.
	 */
	@Override
	public void draw(int dir)
	{
		if (!lock()) return;
		try
		{
			super.draw(dir);

			// With nothing new to draw, only the base layer is painted.
			if (dir != 0 && !getDrawFrame()) return;

			Line l = line.copy();
			double s = xstart;
			// In realtime the ring may hold size+OVERLAP points; only size are drawn.
			int n = ndata > size && realtime ? size : ndata;

			if (realtime)
			{
				s = xstart;
				MP.setColor(MP.theme.cfg);
				if (MP.xvy)
				{
					double dy = (maxY-minY)/size;
					// Marker at the last written point, one step before the next write position.
					double y = ystart+dy*recIndex;
					if (recIndex > 0) y -= dy;
					MP.drawHorizontal(maxY-y-minY);
				}
				else
				{
					double x = s+xdelta*recIndex;
					if (recIndex > 0) x -= xdelta;
					MP.drawVertical(x);
				}
			}
			else     // Paged or Frame
			{
				if (fseek >= frame)   // Paged run
				{
					// At the end of paging, the last page is drawn again and ends at the current
					// file position.
					if (isPaged && n<=0) // No more points to show
					{
						n = recSize;
						s += xdelta*(fseek-n);
					}
				}
				else	// Not paged
				{
					s += xdelta*fseek;
				}
			}

			for (int i=0; i<recData.length; i++)
			{
				if (recData[i] != null)
				{
					// Colors cycle over entries 1..length-1, skipping the background.
					l.setColor(colors[i%(colors.length-1)+1]);
					MP.drawLine(recData[i], 0, 1, n, l, s, xdelta);
				}
			}

			frameDrawn = true;
		}
		finally
		{
			unlock();
		}
	}

	@Override
	public boolean reset()
	{
		// The next getData() seeks back to the start of the file.
		rereadFile = true;
		// Playback restarts from the default y range; realtime keeps the range it has built up.
		if (!realtime) { minY = 0; maxY = 1; }
		return super.reset();
	}

	@Override
	public void refresh()
	{
		rereadFile = true;
		super.refresh();
	}
}
