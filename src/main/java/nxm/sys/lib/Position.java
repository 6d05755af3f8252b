package nxm.sys.lib;

import java.util.ArrayList;
import java.util.List;

import nxm.sys.inc.Constants;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.Keyable;
import nxm.sys.inc.ListFile;
import nxm.sys.inc.MidasReference;
import nxm.sys.inc.PlotFile;
import nxm.sys.inc.Tablizable;

/**
 * Position spatial-temporal representation in Cartesian or Geodetic space. This class represents instantaneous position,
 * e.g. a lat/lon/time or x/y/z/time. To set data from files, use the {@link #setFile(MidasReference, Object, int, SVMode)}.
 */
public class Position implements Constants, Keyable, Cloneable, Tablizable {

	public enum SVMode {
		/** Set mode for T5 <I>position</I> files with a <TT>POS</TT> record and no <TT>TIME</TT> record. */
		T5Data,
		/** Set mode for T5 <I>position</I> files read through their entries. */
		T5Entries,
		/** Set mode for generic MIDAS files, containing <TT>POS</TT> entries and <TT>TIME</TT> entries or a time axis. */
		Entries,
		/** Set mode for files containing position/etc as keywords ETIMi/POSXi/POSYi/POSZi/VELXi/VELYi/VELZi/ACCXi/ACCYi/ACCZi. */
		KeywordsEph,
		/** Set mode for files containing position/etc as keywords ETIM_VEC/POSX_VEC/POSY_VEC/POSZ_VEC/VELX_VEC/.../ACCZ_VEC. */
		KeywordsVec,
		/** Set mode for KeywordsLLA files (LAT/LON/etc). */
		KeywordsLLA,
		/** Set mode for KeywordsPlat files (TIME/POS/VEL/etc). */
		KeywordsPlat,
	}

	private static String [] keys  = {"X", "Y", "Z", "R", "T", "LAT", "LON", "ALT", "FRAME"};

	public static final int NORMAL   = 0;
	public static final int GEODETIC = 1;
	@InternalUseOnly public  int referenceFrame = NORMAL;

	@InternalUseOnly public  double x;
	@InternalUseOnly public  double y;
	@InternalUseOnly public  double z;
	@InternalUseOnly public  double r;
	@InternalUseOnly public  double t;
	@InternalUseOnly public  double lat;
	@InternalUseOnly public  double lon;
	@InternalUseOnly public  double alt;

	protected BaseFile inFile;
	protected Data db;
	protected int iPos;
	protected int iPosOff;
	protected List<Table> data;
	protected Transform transform;
	protected SVMode svMode;	
	protected Time currentTime = new Time();

	/**
	 ** Construct a default, empty Position.
	 **/
	public Position () { this(NORMAL); }
	/**
	 ** Construct a default Position with a specific reference frame.
	 **/
	public Position (int refFrame) { 
		// setGeo also fills x/y/z through geo2car, so a geodetic default starts at the origin of
		// lat/lon/alt with matching Cartesian values.
		if (refFrame == Position.GEODETIC) setGeo(0.0, 0.0, 0.0);
		referenceFrame = refFrame;
	}

	/**
	 ** Construct a default Position with specific mapping to a position or state vector file.
	 ** @param ref MIDAS reference for the file
	 ** @param dataSource is either the diskfile name or a previously opened MIDAS file.
	 **/
	public Position (Object ref, Object dataSource) {
		setFile(ref, dataSource);
	}
	                  
	public Position copy () {
		return copyTo(new Position());
	}
	
	protected Position copyTo (Position that) {
		// The transform and the current time are shared with the copy rather than duplicated, so
		// changing one object's Time in place affects the other.
		that.x = this.x;    that.lon = this.lon;
		that.y = this.y;    that.lat = this.lat;
		that.z = this.z;    that.alt = this.alt;
		that.r = this.r;
		that.t = this.t;
		that.referenceFrame = this.referenceFrame;

		that.transform = this.transform;
		that.currentTime = this.currentTime;
		return that;
	}
	
	public Table toTable () {
		Table tab = new Table();
		tab.put("LON", getLon());
		tab.put("LAT", getLat());
		tab.put("ALT", getAlt());
		tab.put("X", getX());
		tab.put("Y", getY());
		tab.put("Z", getZ());
		tab.put("R", getR());
		tab.put("TIME", getTime());
		tab.put("CURRENTTIME", getCurrentTime());
		return tab;
	}

	/**
	 ** Set the transformation to be used with the position vector.
	 **/
	public void setTransform (Transform mtx)  { transform = mtx;                                             }
	/**
	 ** Get the current transformation matrix (or null) to be used with the position vector.
	 **/
	public Transform getTransform ()          { return transform;                                            }

	/** location in Geodetic */
	public void setGeoALL (double[]locALL) { setGeo(locALL[0],locALL[1],locALL[2]);           }
	/** location in Geodetic */
	public void setGeoLLA (double[]locLLA) { setGeo(locLLA[2],locLLA[1],locLLA[0]);           }
	/** location in Geodetic, units of DEG and M */
	public void setGeo    (double altitude, double latitude, double longitude) {
		alt            = altitude;
		lat            = latitude;
		lon            = longitude;
		// Geodetic values are the source here; the Cartesian fields are recomputed from them.
		referenceFrame = GEODETIC;
		geo2car                ();
	}
	public double getAlt ()                   { return alt;                                                  }
	/**
	 ** Latitude [Deg], geodetic
	 **/
	public double getLat ()                   { return lat;                                                  }
	public double getLon ()                   { return lon;                                                  }
	/**
	 * The single-coordinate setters do not recompute the other coordinate system. Call geo2car or
	 * car2geo afterwards to keep both in step.
	 */
	public void   setAlt (double altitude)    { alt       = altitude;                                        }
	public void   setLat (double latitude)    { lat       = latitude;                                        }
	public void   setLon (double longitude)   { lon       = longitude;                                       }

	public double getR ()                     { return r;                                                   }
	public void   setR (double rr)            { r = rr;                                                    }

	/** position in Cartesian with units of M in ECR (Earth-Centered Rotating) 
	 ** This automatically performs a car2geo call to update the Geo coordinates.
	 **/
	public void setCar (double[]locCAR) 	  { setCar(locCAR[0],locCAR[1],locCAR[2]);                       }
	/** position in Cartesian with units of M in ECR (Earth-Centered Rotating) 
	 ** This automatically performs a car2geo call to update the Geo coordinates.
	 **/
	public void setCar (double x, double y,double z)
	{ this.x = x; this.y = y; this.z = z;
	  // Cartesian values are the source here; lat/lon/alt are recomputed from them.
	  referenceFrame = NORMAL; car2geo(); }
	
	/** position in Cartesian with units of M in ECR (Earth-Centered Rotating) 
	 **/
	public void setX (double x) { this.x = x;                                                            }
	/** position in Cartesian with units of M in ECR (Earth-Centered Rotating) 
	**/
	public void setY (double y) { this.y = y;                                                            }
	/** position in Cartesian with units of M in ECR (Earth-Centered Rotating) 
	 **/
	public void setZ (double z) { this.z = z;                                                            }
	public double getX ()                     { return x;                                                    }
	public double getY ()                     { return y;                                                    }
	public double getZ ()                     { return z;                                                    }

	/* Velocity always 0 for class Position */
	/** velocity in Cartesian with units of M/S in ECR (Earth-Centered Rotating) 
	 */
	public double getVX() { return 0.0;                                                                   }
	/** velocity in Cartesian with units of M/S in ECR (Earth-Centered Rotating) 
	 */
	public double getVY() { return 0.0;                                                                   }
	/** velocity in Cartesian with units of M/S in ECR (Earth-Centered Rotating) 
	 */
	public double getVZ() { return 0.0;                                                                   }

	/* Acceleration also always 0 for class Position */
	/** accelerationX in Cartesian with units of M/S^2 in ECR (Earth-Centered Rotating) 
	 */	
	public double getAX() { return 0.0;                                                                   }
	public double getAY() { return 0.0;                                                                   }
	public double getAZ() { return 0.0;                                                                   }
	
	/* Velocity always 0 for class Position */
	/** velocityN in Geodetic with units of M/S 
	 */
	public double getVN() { return 0.0;                                                                   }
	/** velocityE in Geodetic with units of M/S 
	 */
	public double getVE() { return 0.0;                                                                   }
	/** velocityU in Geodetic with units of M/S 
	 */
	public double getVU() { return 0.0;                                                                   }

	/* Acceleration also always 0 for class Position */
	/** accelerationN in Geodetic with units of M/S^2 
	 */
	public double getAN() { return 0.0;                                                                   }
	/** accelerationE in Geodetic with units of M/S^2 
	 */
	public double getAE() { return 0.0;                                                                   }
	/** accelerationU in Geodetic with units of M/S^2 
	 */
	public double getAU() { return 0.0;                                                                   }
	
	/** Convenience method which calls Transform.greatArc           */
	public double greatArc (Position finishP)                 { return Transform.greatArc(this,finishP); }
	/** Geo (Lat, Lon, Alt) -> ECR Cartesian earth-centered rotating
	 ** A short-cut to the Transform.geo2car() method.
	 **/
	public  void geo2car () 				          { Transform.geo2car(this);                                 }
	/** Geo (Lat, Lon, Alt) -> Cartesian earth-centered rotating
	 ** @deprecated As of NeXtMidas version 2.3.0, use {@link #geo2car()} instead
	 */
	@Deprecated
	public  void geo2ecr () 				          { 
		Shell.getSharedMidasContext().deprecate("geo2ecr: Since NeXtMidas 2.3.0 use the geo2car method"); geo2car(); 
	}
	/** ECR Cartesian earth-centered rotating ->  Geo (Lat, Lon, Alt)
	 ** A short-cut to the Transform.car2geo() method.
	 **/
	public  void   car2geo () 				          { Transform.car2geo(this); }
	/**  Cartesian earth-centered rotating ->  Geo (Lat, Lon, Alt)
	 ** @deprecated As of NeXtMidas version 2.3.0, use {@link #car2geo()} instead
	 */
	@Deprecated
	public  void   ecr2geo () 				          { 
		Shell.getSharedMidasContext().deprecate("ecr2geo: Since NeXtMidas 2.3.0 use the car2geo method"); car2geo(); 
	}

	public String toString (int refFrame) 
	{ if (refFrame == GEODETIC) return "PosLonLatAlt("+lon+","+lat+","+alt+")";
	  return "PosXYZT(" + x + "," + y + "," + z + "," + t + ")";
	}


	/**
	 ** To String method.
	 **/
	public String toString ()
	{ return toString(referenceFrame);
	}

	public void   setTime (double time)       {
		// With no file data loaded, the value is stored directly as both the current time and t.
		if (db == null && data == null) 
		{ 	currentTime  = new Time(time);
			t = time;
		}
		else if (time <= 366 * 86400) { 			// Interpreted as relative time.
			setCurrentTime(getStartTime().addSec(time));
		}
		else {
			setCurrentTime(new Time(time));
		}
	}
	
	public double getTime()      { return t;                                          }
	
	/**
	 * Set current position or state vector time. The current time is the time stamp
	 * for position/velocity/acceleration - i.e. for all coordinates and state vector data.
	 * 
	 * @param time Time in UTC
	 * @return true if a file is set and the time lies within its time limits
	 */
	public boolean setCurrentTime (Time time) {
		boolean within;
		if (db == null && data == null) {
			// If we have no file set, then just use this input time.
			currentTime  = time;
			t            = currentTime.getSec();
			within       = false;
		} else {
			currentTime  = time;
			// Inside a file, t holds seconds since the file start time, not an absolute time.
			// process() depends on this when it looks up a record.
			t 			 = currentTime.diff(getStartTime());
			within       = time.compareTo(getStartTime()) >= 0 && time.compareTo(getEndTime()) <= 0;
		}
		// Only refresh the coordinates when a file is bound; otherwise the stored x/y/z and
		// lat/lon/alt are left untouched.
		if (inFile != null) process();

		return within;
	}
	
	/**
	 * Get current position or state vector time. If this does not currently lie within
	 * the file time limits, then the returned Position data may be nearest end of the
	 * file.
	 * 
	 * @return Time in UTC
	 */
	public Time getCurrentTime ()      { return currentTime;                    }
	public Time getStartTime() 
	{	if (db != null)   return ((DataFile)inFile).getTime();        
		if (data != null) return getTimeAt(data,0);
		else              return getCurrentTime();
	}
	public Time getEndTime() 
	{	if (db != null)   return ((DataFile)inFile).
				                  getTimeAt(db.getSize() - 1, null); 
		if (data != null) return getTimeAt(data,-1);
		else              return getCurrentTime();
	}
	static Time getTimeAt (List<Table> data, int i) {
		if (i < 0) i = data.size() + i;
		// A negative index counts from the end, so -1 returns the last row's time.
		return new Time (Time.toTime(data.get(i).getO("TIME")));
	}

	public final boolean setFile (Object ref, Object dataSource)
	{ return setFile(ref, dataSource, 0, null) != null; }
	
	/**
	 * @deprecated
	 */
	@Deprecated
	public final SVMode setFile (Object ref, Object dataSource, int option , SVMode svMode) {
		if (ref instanceof MidasReference) return setFile((MidasReference) ref, dataSource, option, svMode);
		else return setFile(Convert.ref2Midas(ref), dataSource, option, svMode);
	}
	public final SVMode setFile (MidasReference ref, Object dataSource, int flags, SVMode svMode)
	{
		// All previous file state is cleared before the open. A failed open therefore returns null
		// and leaves no stale buffer or table behind.
		inFile = BaseFile.getInstanceFor(ref, dataSource);
		db = null; data = null; this.svMode = null;
		if (!inFile.open(1|flags)) return null;
		if (inFile instanceof DataFile) {
			DataFile df = (DataFile) inFile;
			// With no mode requested, each layout is tried in a fixed order and the first match
			// wins. T5Data must be tried before T5Entries, and T5Entries before Entries, because a
			// T5 file with POS entries would also satisfy the more general checks.
			if (svMode == null) {
				if         (setFileT5Data(df)) {
					this.svMode = SVMode.T5Data;
				} else if  (setFileT5Entries(df)) {
					this.svMode = SVMode.T5Entries;
				} else if  (setFileEntries(df)) {
					this.svMode = SVMode.Entries;
				} else if  (setFileKeywordsEph(df,false)) {
					this.svMode = SVMode.KeywordsEph;
				} else if  (setFileKeywordsVec(df)) {
					this.svMode = SVMode.KeywordsVec;
				} else if  (setFileKeywordsPlat(df)) {
					this.svMode = SVMode.KeywordsPlat;
				} else if  (setFileKeywordsLLA(df)) {
					this.svMode = SVMode.KeywordsLLA;
				} else if  (setFileKeywordsEph(df,true)) {
					// Try KeywordsEph again but with USE_SV_KEYWORDS and/or ETIM1 missing.
					this.svMode = SVMode.KeywordsEph;
				}
			} else {
				switch (svMode) {				
				case T5Data:      if (setFileT5Data(df)) this.svMode = svMode; break;
				case T5Entries:   if (setFileT5Entries(df)) this.svMode = svMode; break;
				case Entries:     if (setFileEntries(df)) this.svMode = svMode; break;
				// An explicitly requested KeywordsEph skips the USE_SV_KEYWORDS requirement. The
				// automatic search only does that after every other layout has failed.
				case KeywordsEph: if (setFileKeywordsEph(df,true)) this.svMode = svMode; break;
				case KeywordsVec: if (setFileKeywordsVec(df)) this.svMode = svMode; break;
				case KeywordsPlat:if (setFileKeywordsPlat(df)) this.svMode = svMode; break;
				case KeywordsLLA: if (setFileKeywordsLLA(df)) this.svMode = svMode; break;
				default: break;
				}	
			}
		} else if (inFile instanceof ListFile) {
			ListFile lf = (ListFile) inFile;
			if (svMode == null) {
				if         (setFileEntries(lf)) {
					this.svMode = SVMode.Entries;
				}	
			} else {
				switch (svMode) {				
				case Entries:     if (setFileEntries(lf)) this.svMode = svMode; break;
				default: break;
				}					
			}		
		}
		// The file is closed here because all needed data has already been copied into db or data.
		// Reading is never done lazily from the open file.
		inFile.close();
		// When no layout matches, this throws unless bit 0x20 of the file flags is set. With the
		// bit set, it falls through and processes with no data source.
		if (this.svMode == null
				&& (inFile.getFlags() & 0x20) == 0) {
			String msg = "Could not find Position/StateVector data in " + inFile.getName();
			if (svMode == null) throw new MidasException (msg);
			else                throw new MidasException (msg + " matching " + svMode);
		}
		process();
		return this.svMode;
	}

	protected boolean setFileT5Data (DataFile df) {				// Position using 'T5' data records.
		if (df.getTypeCodeClass() != 5) return false;
		// A TIME record means the file is a timed-entry layout, which belongs to T5Entries or
		// Entries, not to this mode.
		if (df.findRec("TIME") >= 0)    return false;		// Check for Time and Position
		iPos    = df.findRec("POS");
		iPosOff = iPos < 0 ? -1 : df.getCompOffset(iPos);
		if (iPos < 0 || iPosOff < 0)	return false;
		else {
			String format = df.getRecFormat(iPos);
			// Only a VD-format POS record is accepted. process() unpacks exactly three 8-byte
			// doubles.
			if (!format.equals("VD")) 
				return false;
		}

		// The whole file is read into memory once, so that later time changes are served from the
		// buffer.
		db = df.getDataBuffer((int)df.getSize());
		df.read(db);
		this.referenceFrame = GEODETIC;
		this.transform      = new Transform(df);
		return true;
	}

	protected boolean setFileT5Entries (DataFile df) {			// Position using 'Entry' structures for 'T5' files.
		if (!setFileEntries(df)) return false;
		if (df.getTypeCodeClass() == 5) {
			referenceFrame = GEODETIC;
			transform      = new Transform(df);
		}
		return true;
	}

	protected boolean setFileEntries (ListFile df) {			// Position using 'Entry' structures.
		Table entries = df.getRecordDefs();
		if (!entries.containsKey("POS"))                        // Check for required position.
			return false;
		// With a TIME entry, each row carries its own time stamp.
		if (entries.containsKey("TIME")) {
			this.data    = new ArrayList<Table>();
			// TIME is defined, so just take entries with labels X/Y/Z & LON/LAT/ALT, etc.
			for (int i = 0; i < df.getNumberOfRows(); i++)
				this.data.add (normalizeRow(df.getDataTable(i), null));
		} else {
			// TIME is not defined, so use a start time and delta time to compute the time steps.
			if (!(df instanceof PlotFile))							// Only a PlotFile provides the time axis.
				return false;
			this.data    = new ArrayList<Table>();
			PlotFile pf = (PlotFile)df;
			for (int i = 0; i < df.getNumberOfRows(); i++)
				this.data.add(normalizeRow(df.getDataTable(i), pf.getTimeAt(i)));
		}
		this.referenceFrame = GEODETIC;
		this.transform      = Transform.toTransform("ECR");
		return true;
	}

	protected boolean setFileKeywordsEph (DataFile df, boolean ignoreUseSvKeywords) {					// Position using ETIMi/POSXi/... keywords.
		Keywords kw = df.getKeywordsObject();
		Double useSvKeywords = kw.getD("USE_SV_KEYWORDS", null);
		boolean etim1Missing = kw.find("ETIM1") == null;
		// Accepted without a warning only when USE_SV_KEYWORDS is 1 and ETIM1 exists. A missing or
		// different flag is tolerated only when ignoreUseSvKeywords is true and ETIM1 exists.
		if (useSvKeywords == null) {
			if (!ignoreUseSvKeywords || etim1Missing)
				return false;
		} else if (useSvKeywords != 1.0) {
			if (!ignoreUseSvKeywords || etim1Missing)
				return false;
			Shell.warning("Reading KeywordsEph from "+df.getName()+" even though "
						+"USE_SV_KEYWORDS="+useSvKeywords+".");
		} else if (etim1Missing) {
			Shell.warning(""+df.getName()+" has USE_SV_KEYWORDS="+useSvKeywords+" "
						+"but ETIM1=null.");
			return false;
		}
		this.data    = new ArrayList<Table>();
		int i = 1;
		// Reads ETIM1, ETIM2, ... until the first missing index, so numbering must be contiguous.
		// Any gap ends the list.
		while (true) {
			if (kw.get("ETIM"+i)==null) break;
			Table tab = new Table(); data.add(tab);
			tab.put("TIME"   , Time.toTime(kw.get("ETIM"+i)));
			tab.put("X"      , kw.get("POSX"+i));
			tab.put("Y"      , kw.get("POSY"+i));
			tab.put("Z"      , kw.get("POSZ"+i));
			tab.put("VX"     , kw.get("VELX"+i));
			tab.put("VY"     , kw.get("VELY"+i));
			tab.put("VZ"     , kw.get("VELZ"+i));
			tab.put("AX"     , kw.get("ACCX"+i));
			tab.put("AY"     , kw.get("ACCY"+i));
			tab.put("AZ"     , kw.get("ACCZ"+i));
			i++;
		}
		this.transform = new Transform();
		this.transform.setECR();
		referenceFrame = NORMAL;
		return true;
	}

	/**
	 * Raise an error or warning, now that it's been determined that the
	 * given file should contain position state vector data, as opposed
	 * to quietly returning false.
	 */
	private static void _error(DataFile df, String msg) {
		// Bit 0x20 of the file flags downgrades a content error to a warning, so reading can
		// continue.
		if ((df.getFlags() & 0x20) == 0) {
			throw new MidasException(msg);
		} else {
			_warn(df, msg);
		}
	}
	
	/* Put a warning message regarding the contents of the given file.*/
	private static void _warn(DataFile df, String msg) {
		if (df.M != null) df.M.warning(msg);
		else Shell.warning(msg);
	}
	
	private void _checkUnit(DataFile df, Keywords kw, String name, int eu) {
		_checkUnit(df, kw, name, eu, eu);
	}
	
	/**
	 * Check that the the given keyword has the expected EXTERNAL_UNITS
	 * (or an alternate expected EXTERNAL_UNITS), if the units value was
	 * previously set.  If the value was set but the wrong units are
	 * present, raise an error.
	 * @param df The DataFile to check
	 * @param kw The Keywords object in the DataFile
	 * @param name The name of the keyword to check
	 * @param eu The expected units
	 * @param alternateEU An allowed alternate expected units
	 */
	private void _checkUnit(
				DataFile df, Keywords kw, String name, int eu, int alternateEU) {
		// The default passed here is eu, so a keyword with no units set is treated as matching.
		int foundEU = kw.getUnitsFor(name, eu);
		if (foundEU == eu) return;
		if (foundEU == alternateEU) return;
		_error(df, "Found "+name+".UNIT(S)="+foundEU
					+" ("+DataFile.getUnitsVarName(foundEU)+") "
					+"but expected "+eu
					+" ("+DataFile.getUnitsVarName(eu)+").");
	}
	
	/**
	 * For a non-null value of the given keyword, convert it to Data of
	 * the given type and add each of its values as the named entry of
	 * the matching row.  Throw an exception if the number of values does
	 * not match the number of rows.
	 * @param entryName The name of the entry column
	 * @param kw The Keywords in the datafile
	 * @param name The name of the keyword (*with* all qualifiers)
	 * @param tc The type code to convert the keyword value to
	 */
	private void _addDataEntries (String entryName, Keywords kw, String name, char tc) {
		Object kwValue = kw.get(name);
		if (kwValue != null) {
			Data kwData = (Data)Convert.o2o(kwValue, tc, null);
			// Every vector keyword must have one value per row already created from the time
			// keyword. A shorter or longer vector aborts the load.
			if (kwData.getSize() != data.size())
				throw new MidasException("Invalid value for "+name+" keyword,"
									+" expected "+data.size()+" entries"
									+" but found "+kwData.getSize());
			for (int i = 0 ; i < kwData.getSize() ; i++ )
				data.get(i).put(entryName, kwData.getNumber(i));
		}
	}

	protected boolean setFileKeywordsVec (DataFile df) {												// Position using *_VEC keywords.
		Keywords kw = df.getKeywordsObject();
		if (kw.find("ETIM_VEC") == null) return false;
		Data etimVec  = (Data) Convert.o2o(kw.get("ETIM_VEC"), 'D', null);
		this.data    = new ArrayList<Table>();
		for (int i = 0 ; i < etimVec.getSize(); i ++)
		{
			Table tab = new Table(); data.add(tab);
			tab.put("TIME"   , Time.toTime(etimVec.getNumber(i)));
		}
		_addDataEntries("X",kw,"POSX_VEC",'D');
		_addDataEntries("Y",kw,"POSY_VEC",'D');
		_addDataEntries("Z",kw,"POSZ_VEC",'D');
		_addDataEntries("VX",kw,"VELX_VEC",'D');
		_addDataEntries("VY",kw,"VELY_VEC",'D');
		_addDataEntries("VZ",kw,"VELZ_VEC",'D');
		_addDataEntries("AX",kw,"ACCX_VEC",'D');
		_addDataEntries("AY",kw,"ACCY_VEC",'D');
		_addDataEntries("AZ",kw,"ACCZ_VEC",'D');
		this.transform = new Transform();
		this.transform.setECR();
		referenceFrame = NORMAL;
		return true;
	}

	protected boolean setFileKeywordsPlat (DataFile df) {		// Position using <prefix>.TIME / <prefix>_POS / _VEL / _ACC keywords.
		Keywords kw = df.getKeywordsObject();
		String prefix = df.getQualifiers().getS("SVPREFIX", "EPH");
		if (kw.find(prefix+".TIME") == null) return false;
		
		// Units of the time keyword choose the time format. Unit code 1 means offsets from
		// TIME_EPOCH; anything else is treated as tick counts scaled by TIME_DELTA.
		int timeEU    = kw.getUnitsFor(prefix+".TIME", 32);
		Time   epoch     = Time.toTime(kw.get("TIME_EPOCH"), 10);
		double delta     = Convert.o2d(kw.get("TIME_DELTA"), 0.0);
		
		if (epoch == null) return false;
		// A zero or missing TIME_DELTA would collapse every tick count onto the epoch, so the file
		// is rejected.
		if (delta == 0) return false;
		this.data    = new ArrayList<Table>();
		_checkUnit(df,kw,prefix+".TIME"  ,32, 1);
		_checkUnit(df,kw,prefix+"_POS.X",5);
		_checkUnit(df,kw,prefix+"_POS.Y",5);
		_checkUnit(df,kw,prefix+"_POS.Z",5);
		_checkUnit(df,kw,prefix+"_VEL.X",6);
		_checkUnit(df,kw,prefix+"_VEL.Y",6);
		_checkUnit(df,kw,prefix+"_VEL.Z",6);
		_checkUnit(df,kw,prefix+"_ACC.X",7);
		_checkUnit(df,kw,prefix+"_ACC.Y",7);
		_checkUnit(df,kw,prefix+"_ACC.Z",7);
		
		if (timeEU == 1) {
			// Times are offsets added to the epoch.
			Data etimVec  = (Data) Convert.o2o(kw.get(prefix+".TIME"),'D', null);
			for (int i = 0 ; i < etimVec.getSize(); i ++)
			{
				Time time = Time.toTime(etimVec.getNumber(i)).addTime(epoch);
				Table tab = new Table(); data.add(tab);
				tab.put("TIME"   , time );
			}
		}
		else {
			// Times are tick counts from the epoch, scaled by TIME_DELTA.
			Data etimVec  = (Data) Convert.o2o(kw.get(prefix+".TIME"),'X', null);
			for (int i = 0 ; i < etimVec.getSize(); i ++)
			{
				Time time = new Time(etimVec.getNumber(i).longValue(), epoch, delta);
				Table tab = new Table(); data.add(tab);
				tab.put("TIME"   , time);
			}
		}
		_addDataEntries("X" ,kw,prefix+"_POS.X",'D');
		_addDataEntries("Y" ,kw,prefix+"_POS.Y",'D');
		_addDataEntries("Z" ,kw,prefix+"_POS.Z",'D');
		_addDataEntries("VX",kw,prefix+"_VEL.X",'D');
		_addDataEntries("VY",kw,prefix+"_VEL.Y",'D');
		_addDataEntries("VZ",kw,prefix+"_VEL.Z",'D');
		_addDataEntries("AX",kw,prefix+"_ACC.X",'D');
		_addDataEntries("AY",kw,prefix+"_ACC.Y",'D');
		_addDataEntries("AZ",kw,prefix+"_ACC.Z",'D');
		this.transform = new Transform();
		this.transform.setECR();
		referenceFrame = NORMAL;
		return true;
	}
	
	protected boolean setFileKeywordsLLA (DataFile df) {		// Position using keywords defined in LAT, LON, ALT.
		Keywords kw = df.getKeywordsObject();
		String prefix = df.getQualifiers().getS("SVPREFIX", null);
		if (prefix == null) return false;
		if (kw.find(prefix+".LON") == null) return false;
		// This layout holds a single fixed point. Its time is the file start time, and no data
		// list or buffer is kept.
		t = df.getTime().getSec();
		setGeo(Convert.o2d(kw.get(prefix+".ALT"))
				,Convert.o2d(kw.get(prefix+".LAT"))
				,Convert.o2d(kw.get(prefix+".LON")));
		// Units are checked only after the values are stored, so an error raised here still leaves
		// the position set.
		_checkUnit(df,kw,prefix+".ALT",5,63);
		_checkUnit(df,kw,prefix+".LAT",34,60);
		_checkUnit(df,kw,prefix+".LON",34,61);
		return true;
	}
	
	/** Normalize a row into a Table containing TIME and &lt;XXX&gt;, &lt;YYY&gt;, 
	 ** and &lt;ZZZ&gt; which contains the same data from the given row. */
	private Table normalizeRow(Tablizable row, Double checkTime) {
		Table data = row.toTable();
		Table ret = new Table();
		// A row's own TIME takes precedence over checkTime. checkTime is used only when the row
		// has none.
		ret.put("TIME", Time.toTime(data.get("TIME", checkTime)));
		normalizeEntry(ret, data, "POS", "X", "Y", "Z");
		normalizeEntry(ret, data, "VEL", "VX", "VY", "VZ");
		normalizeEntry(ret, data, "ACC", "AX", "AY", "AZ");
		if (data.containsKey("LON")) {
			// When only lon/lat/alt are given, X/Y/Z are derived through the transform, which is
			// why setFileEntries must set one before rows are normalized.
			if (!data.containsKey("POS")) {
				double[] car = { data.getD("LON"), data.getD("LAT"), data.getD("ALT") };
				transform.fromLonLatAlt(car,GEODETIC);
				ret.put("X", car[0]);
				ret.put("Y", car[1]);
				ret.put("Z", car[2]);
			}
			ret.put("LON", data.getD("LON"));
			ret.put("LAT", data.getD("LAT"));
			ret.put("ALT", data.getD("ALT"));
		}
		return ret;
	}

	private void normalizeEntry(Table ret, Table data, String entry, String xKey, String yKey, String zKey) {
		// An entry may be a structured table with X/Y/Z fields or a plain array. An array is read
		// as its first three elements.
		Table pos = data.getTable(entry, true);
		if (pos != null) {
			ret.put(xKey, pos.getD("X"));
			ret.put(yKey, pos.getD("Y"));
			ret.put(zKey, pos.getD("Z"));
		} else {
			double[] value = Convert.o2da(data.getO(entry));
			if (value != null) {
				ret.put(xKey, value[0]);
				ret.put(yKey, value[1]);
				ret.put(zKey, value[2]);
			}
		}
	}

	public void process () {
		int frame  = NORMAL;
		// A position set once from keywords (LAT, LON, ALT) has no records to read at a time.
		if (db == null && data == null) return;
		
		double[] data_arr = new double[3];
		if (db != null) {
			DataFile df = (DataFile) inFile;
			// Converts the time offset into a record index along the file's X axis. Example: with
			// start 0, delta 0.5 and t = 3.2, rec is 6.4, which truncates to record 6.
			double   rec   = (t - df.getXStart())/df.getXDelta();
			// Clamps the index to [0, size-1], so a time before the first record or after the last
			// one reuses the nearest end record instead of reading outside the buffer.
			int      irec  = Math.max(0,Math.min(db.size-1, (int) rec));

			// Each record is bpe bytes long, and the POS component starts iPosOff bytes into it.
			// Its three doubles are read at +0, +8 and +16.
			int  off  = irec*db.bpe+iPosOff;

			x = db.unpackD(off+0);
			y = db.unpackD(off+8);
			z = db.unpackD(off+16);

			data_arr[0] = x;
			data_arr[1] = y;
			data_arr[2] = z;
		} else if (data != null) {
			int ix;
			// Advances to the last row whose TIME is at or before t. It stays on row 0 when t
			// precedes every row and stops on the final row when t is past the end. This relies on
			// the rows being in ascending TIME order.
			for (ix = 0; ix+1 < this.data.size() && getTimeAt(data, ix+1).diff(getStartTime()) <= t; ix++) {}
			data_arr[0] = data.get(ix).getD("X");
			data_arr[1] = data.get(ix).getD("Y");
			data_arr[2] = data.get(ix).getD("Z");
			x = data_arr[0];
			y = data_arr[1];
			z = data_arr[2];
		}
		if (frame != GEODETIC) 
		{	transform.toLonLatAlt(data_arr,GEODETIC);
		}
		lon = data_arr[0];
		lat = data_arr[1];
		alt = data_arr[2];
	}

	public Position cloneOf () { 
		Position p = null;
		// Object.clone makes a shallow copy, so the file buffer, data list, transform and time are
		// shared with the clone.
		try       { p = (Position) this.clone(); } 
		catch (CloneNotSupportedException cnse) {} ;
		return p; 
	}

	/**
	 ** Get the keys
	 **/
	public String [] getKeys ()  { return keys; }
	public Object   setKey (String key, Object value) { 
		if      (key.equals("X"))      setX(Convert.o2d(value));
		else if (key.equals("Y"))      setY(Convert.o2d(value));
		else if (key.equals("Z"))      setZ(Convert.o2d(value));
		else if (key.equals("R"))      setR(Convert.o2d(value));
		else if (key.equals("T"))      setTime(Convert.o2d(value));
		else if (key.equals("LAT"))    setLat(Convert.o2d(value));
		else if (key.equals("LON"))    setLon(Convert.o2d(value));
		else if (key.equals("ALT"))    setAlt(Convert.o2d(value));
		else if (key.equals("FRAME"))  referenceFrame = Convert.o2l(value);
		else return null;
		return value; 
	}
	public Object   getKey (String key) { 
		if      (key.equals("X"))      return Convert.d2o(getX());
		else if (key.equals("Y"))      return Convert.d2o(getY());
		else if (key.equals("Z"))      return Convert.d2o(getZ());
		else if (key.equals("R"))      return Convert.d2o(getR());
		else if (key.equals("T"))      return Convert.d2o(getTime());
		else if (key.equals("LAT"))    return Convert.d2o(getLat());
		else if (key.equals("LON"))    return Convert.d2o(getLon());
		else if (key.equals("ALT"))    return Convert.d2o(getAlt());
		else if (key.equals("FRAME"))  return Convert.l2o(referenceFrame);
		return null;
	}
	
	public static Position fromGeo (Table t) { 
		return fromGeo(t.getD("ALT", 0.0), t.getD("LAT", 0.0), t.getD("LON", 0.0)); 
	}
	public static Position fromGeo (double alt, double lat, double lon) {
		Position ret = new Position();
		ret.setGeo(alt, lat, lon);
		return ret;
	}
	public double[] toLonLatAlt () { 
		return new double[] {getLon(), getLat(), getAlt()}; 
	}
	public double[] toAltLatLon () { 
		return new double[] {getAlt(), getLat(), getLon()}; 
	}
	public static Position fromLonLatAlt (final double[] lonLatAlt) { 
		return fromGeo(lonLatAlt[2], lonLatAlt[1], lonLatAlt[0]); 
	}
	public static Position fromAltLatLon (final double[] altLatLon) { 
		return fromGeo(altLatLon[0], altLatLon[1], altLatLon[2]); 
	}
	
	// Simplified flat lat/lon bearing toward the position one second along the velocity vector.
	public double getHeading () {
		// Velocity is always 0 in this class, so this returns 0 unless a subclass supplies
		// velocity.
		if (getVX() == 0 && getVY() == 0 && getVZ() == 0) {
			return 0;
		}
		Position p = new Position();
		// The comparison point is the position one second along the velocity vector, in metres.
		p.setCar(getX() + getVX(), getY() + getVY(), getZ() + getVZ());
		Transform.car2geo(p);
		return computeHeading(getLon(), getLat(), p.getLon(), p.getLat(), 0);
	}
	
	public double getHeadingGeodetic() {
		if (referenceFrame == GEODETIC) {
			if (getVU() == 0 && getVE() == 0 && getVN() == 0) {
				return 0;
			}
		} else {
			if (getVX() == 0 && getVY() == 0 && getVZ() == 0) {
				return 0;
			}
			Transform.car2geo(this);
		}
		// These are not the correct GEO coordinates, VN & VE are instantaneous rates
		// so this is only an approximation of the great-arc heading.
		return computeHeadingPrecise(getLon(), getLat(), getLon() + getVE(), getLat() + getVN(), 0);
	}
	
	/** Unlike getHeading() and getHeadingGeodetic() which return the heading
	 * from this position to a position +1 second along the track, this
	 * method returns the initial heading from this position to the given
	 * position.
	 */
	public static double getGreatArcInitialBearing(Position p0, Position p1) {
		if (p0.getLat() == p1.getLat() && p0.getLon() == p1.getLon())
			return 0;
		return computeHeadingPrecise(p0.getLon(), p0.getLat(), p1.getLon(), p1.getLat(), 0);
	}
	
	public double getSpeed () {
		if (getVX() == 0 && getVY() == 0 && getVZ() == 0) {
			return 0;
		}
		Position p = new Position();
		p.setCar(getX() + getVX(), getY() + getVY(), getZ() + getVZ());
		Transform.car2geo(p);
		double dLon = p.getLon() - getLon();
		double dLat = p.getLat() - getLat();
		// 2 * Math.PI * 6378137 / 360	
		double dELon = dLon * 111319.49079327358;
		double dELat = dLat * 111319.49079327358;
		double dElev = p.getAlt() - getAlt();
		return Math.sqrt(dELon * dELon + dELat * dELat + dElev * dElev);
	}
	
	public double getGroundSpeed() { return getSpeed(0); }

	public double getHorizontalSpeed() { return getSpeed(1); }

	// refalt 0 scales the speed down to the earth's surface, any other value leaves it unscaled.
	private double getSpeed(int refalt) {
		if (referenceFrame == GEODETIC) {
			if (getVU() == 0 && getVE() == 0 && getVN() == 0) {
				return 0;
			}
		} else {
			if (getVX() == 0 && getVY() == 0 && getVZ() == 0) {
				return 0;
			}
			Transform.car2geo(this);
		}
		double m_per_degree = 1.0;
		if (refalt == 0) {
			// Scales the speed to the surface radius. Example: at 6,378,137 m altitude, the factor
			// is 0.5.
			m_per_degree *= 6.378137E06 / (6.378137E06 + getAlt());
		}
		return m_per_degree * Math.sqrt(Math.pow(getVE(), 2) + Math.pow(getVN(), 2));
	}

	
	// This is assuming simple WGS-84 lat/lon.
	public static double computeHeading (Position origin, Position target, double defaultValue)
	{ return computeHeading(origin.getLon(), origin.getLat(), target.getLon(), target.getLat(), defaultValue); }
	
	// This is assuming simple WGS-84 lat/lon.
	public static double computeHeading (double startLon, double startLat, double finishLon, double finishLat, double defaultValue) {
		
		// Identical points have no direction, so the caller's default is returned.
		if (startLat == finishLat && startLon == finishLon) return defaultValue;

		// Note that the get methods return degrees which we parrot here.
		
		double longtudinalChange = finishLon - startLon;
		double latitudinalChange = finishLat - startLat;
		
		// atan gives the angle only in -90..90; the quadrant checks below map it onto 0..360
		// degrees clockwise from north.
		double heading = Math.toDegrees(Math.atan(longtudinalChange / latitudinalChange));
		
		if (latitudinalChange < 0 && longtudinalChange < 0) {		//South-west
			heading = 180 + heading;
		}
		else if (latitudinalChange < 0) {							//South-east
			heading = 180 + heading;
		}
		else if (longtudinalChange < 0) {							//North-west
			heading = 360 + heading;
		}
		
		return heading;
	}

	// This is a bearing from one position to another along a great arc (ignoring elevation).
	public static double computeHeadingPrecise(Position origin, Position target, double defaultValue) 
	{ return computeHeadingPrecise(origin.getLon(), origin.getLat(), target.getLon(), target.getLat(), defaultValue); }
	
	// This is a bearing from one position to another along a great arc (ignoring elevation).
	public static double computeHeadingPrecise(double startLon, double startLat, double finishLon, double finishLat, double defaultValue) {
        if (startLat == finishLat && startLon == finishLon) return defaultValue;

        double lat1 = startLat * (Math.PI/180.0), lat2 = finishLat * (Math.PI/180.0);
        double lon1 = startLon * (Math.PI/180.0), lon2 = finishLon * (Math.PI/180.0);
        double sinDiffLon = Math.sin(lon2 - lon1);
        double cosDiffLon = Math.cos(lon2 - lon1);

        double num = sinDiffLon * Math.cos(lat2);
        // Standard initial great-circle bearing from the start point, using lat/lon in radians.
        double den = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * cosDiffLon;

        // Convert back to degrees and normalize.
        double heading = Math.toDegrees(Math.atan2(num, den));
        // atan2 yields -180..180; adding 360 and taking the remainder maps it to 0..360, so -90
        // becomes 270.
        return (heading + 360) % 360;
	}
	
}
