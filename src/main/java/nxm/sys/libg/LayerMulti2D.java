package nxm.sys.libg;

import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Table;

/**
 * LayerMulti2D plots the frames of a Type 2000 BLUE file one at a time, each frame
 * in its own color. Record names are taken from the LEGEND keyword.
 */

public class LayerMulti2D extends LayerMulti
{
	// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
	// >>>>>>>>>>>>>>>>>>>>>>>>> INITIALIZATION <<<<<<<<<<<<<<<<<<<<
	// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

	protected float[] fbuf;   // This is the file storage buffer fp version

	protected boolean rescale;


	public LayerMulti2D()
	{
		super();
		name = "Multi2D";
	}

	@Override
	public boolean setFile(PlotFile pf, Table config, Args args)
	{
		setFile(pf);

		// Only type 2000 files (typeClass 2) are accepted.
		if (!(pf instanceof DataFile) || ((DataFile)pf).typeClass != 2)
		{
			throw new MidasException("Only Type 2000 BLUE files are supported in "+name+".");
		}

		DataFile dfh = (DataFile) pf;

		// Sizes are kept in int, so larger files are rejected.
		if (dfh.getSize() > Integer.MAX_VALUE)
		{
			throw new MidasException(
				"Currently, "+name+" is limited to a max size of "+Integer.MAX_VALUE+", given file of size "+dfh.getSize()+"."
				);
		}

		int psize = dfh.getFrameSize();
		int n = (int)dfh.getSize();

		setXAxis(pf.getXStart(), pf.getXDelta()); setXUnits(pf.getXUnits()); setYAxis(0, 1); setYUnits(0);

		setColorMap(6, n);

		recData = null;
		recNames = new String[n];
		recIndex = 0;

		String legend = (String)dfh.getKeywordsObject().get("LEGEND");
		if (legend == null)
		{
			recNames = new String[0];
		}
		else
		{
			Parser p = new Parser(legend);
			// Parser elements are 1-based, hence get(i+1); without LEGEND, frames match only "*"
			// or "_i_".
			recNames = new String[p.elements()];
			for (int i=0; i<recNames.length; i++)
			{
				recNames[i] = p.get(i+1);
			}
		}

		showColsChanged = true;

		if (dfh.isPipe())
		{
			throw new MidasException("Pipes not supported in "+getClass());
		}


		// One frame per buffer; paging is on whenever the file has more than one frame.
		int lpb = 1;

		setSize(lpb);
		setFrame(psize);
		setData(pf.getDataBuffer(lpb));

		realtime = false;
		isPaged = lpb < n;

		frameReady = frameDrawn = false;
		lastRow = 0;
		return true;
	}


	/**
	 * getData fills the data buffer from the file and processes the data.
	 */
	@Override
	public int getData(int dir3)
	{
		int err = 0;

		if (pf != null && pf.isOpen()		// This layer and file MUST exist
				&& !isDone						// isDone indicates that done has bee set by user; ignore getData();
				&& !getDrawFrame())				// The frame has not been drawn
		{
			if (!lock())
			{
				return err;
			}
			try
			{
				// ALL LayerMultis must Initialize these
				frameReady = frameDrawn = false;

				if (rereadFile)
				{
					pf.seek(0);
					ndata = 0;
					rereadFile = false;
				}

				double n = pf.avail();

				fseek = pf.seek();

				// Reading from the start reseeds the y range in process().
				rescale = fseek == 0;

				// Skip the frames that are not shown
				while (n > 0 && !show((int)fseek))
				{
					n--; fseek++; pf.seek(fseek);
				}

				// Read up to the next frame that is shown, limited by the buffer size
				int r = (int)n;
				if (n > 0)
				{
					// r counts the shown frame plus any hidden frames after it, bounded by the
					// data buffer size; r is 0 when nothing is left.
					for (r=1; n>r && !show((int)fseek+r) && r < data.getSize(); r++)
					{
					}
				}

				if (r > 0)
				{
					process(pf.read(data, r));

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

	/**
	 * process converts the ndata frames read into fbuf and updates the
	 * y range from their values.
	 */
	@Override
	public void process(int ndata)
	{
		if (data == null)
		{
			this.ndata = 0;
			return;
		}

		this.ndata = ndata;

		// Do the conversion from data etc to Java
		fbuf = data2fa(data, this.ndata*data.ape, fbuf, 0, MP.mode);

		// Seed from the first value so the previous range does not carry into the new pass.
		if (rescale)
		{
			minY = fbuf[0];
			maxY = fbuf[0];

			rescale = false;
		}

		for (int i=0; i<this.ndata*data.ape; i++)
		{
			float y = fbuf[i];
			if (y > maxY) maxY = y;
			if (y < minY) minY = y;
		}

		frameReady = true;
	}


	/**
	 * draw resets the refresh flags and then plots each of the ndata frames
	 * from the data array in its own color.
	 */
	@Override
	public void draw(int dir)
	{
		if (fbuf == null) return; // Don't try to draw if nothing is here
		if (!lock()) return;

		try
		{
			// Refresh and reset flags are cleared even when no frame is drawn.
			clearNeedRefresh();
			isReset = false;

			if (dir != 0 && !getDrawFrame()) return;

			Line l = line.copy();

			for (int i=0; i<ndata; i++)
			{
				// Color follows the frame number in the file, so a frame keeps its color from page
				// to page.
				int fi = (int)fseek+i;
				l.setColor(colors[fi%(colors.length-1)+1]);
				MP.drawLine(fbuf, i*data.ape, 1, data.ape, l, xstart, xdelta);
			}

			frameDrawn = true;
		}
		finally
		{
			unlock();
		}
	}

}
