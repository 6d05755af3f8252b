package nxm.sys.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nxm.sys.inc.Constants;
import nxm.sys.inc.Keyable;
import nxm.sys.inc.PlotFile;

/**
 * StateVector is a {@link Position} class with velocity and acceleration added.
 * Additionally, velocity, acceleration and position can be computed at all time
 * points if a file of data is associated with the StateVector. State vectors from
 * data files can additionally be interpolated to fit any {@link Time} following
 * the hermite interpolation scheme.
 */

public class StateVector extends Position implements Constants, Keyable {

	/** Reciprocal of the speed of light in seconds per meter */
	private static final double SPEED_OF_LIGHT_INV = 3.3356409519815204E-9;

	/** Reciprocal of 4pi */
	private static final double FOUR_PI_INV = 0.07957747154594767;

	/** xyz velocity vectors */
	public double vx, vy, vz;

	/** geographic velocity vectors */
	protected double vn, ve, vu;

	/** xyz acceleration vectors */
	protected double ax, ay, az;

	/** geographic acceleration vectors */
	protected double an, ae, au;

	/** indexes to velocity and acceleration record components */
	protected int iVel, iVelOff, iAcc, iAccOff;
	
	/**
	 * Enumeration of interpolation order to use when computing data at arbitrary
	 * time points. Linear order interpolates position, velocity and acceleration
	 * independently, so they will not be consistent with each other. Cubic and
	 * quintic hermite interpolation also use the derivatives at the end points.
	 */
	public enum InterpolationOrder { Linear, CubicHermite, QuinticHermite };
	
	/** Dynamic interpolation order of underlying data record */
	protected InterpolationOrder interpolationOrder = InterpolationOrder.CubicHermite;

	/** Creates a new StateVector with zero position */
	public StateVector() {

		super();

		// computeMeasurements calls geo2car on points with referenceFrame 1.
		referenceFrame = 1;

	}

	/** 
	 * Create a new StateVector based on the given source and transform.
	 *
	 * @param src Source from which to extract this StateVector.
	 * @param trans Transform of the source.
	 *
	 * @see nxm.sys.lib.Position#Position(Object,Object)
	 */

	public StateVector(Object src, Object trans) { super(src, trans); }

	/**
	 * Copy this StateVector.
	 *
	 * @return technical copy of this StateVectory.
	 */

	public StateVector copy() {

		StateVector s = new StateVector();

		return copyTo(s);

	}

	/**
	 * Copy this StateVector into specified StateVector.
	 *
	 * @param vec StateVector to copy this StateVector into.
	 *
	 * @return copy of the input StateVector.
	 */

	protected StateVector copyTo(StateVector vec) {

		super.copyTo(vec);

		vec.vx = vx;
		vec.vy = vy;
		vec.vz = vz;

		vec.ax = ax;
		vec.ay = ay;
		vec.az = az;

		vec.vn = vn;
		vec.ve = ve;
		vec.vu = vu;

		vec.an = an;
		vec.ae = ae;
		vec.au = au;

		return vec;

	}


	/* 
	 * Convert this StateVector state into a Table.
	 */

	public Table toTable() {

		Table table = super.toTable();

		table.put("VX", getVX());
		table.put("VY", getVY());
		table.put("VZ", getVZ());

		table.put("AX", getAX());
		table.put("AY", getAY());
		table.put("AZ", getAZ());

		table.put("SPEED", getSpeed());
		table.put("HEADING", getHeading());
		table.put("TIMECODE", getTimeCode());

		table.put("VU", getVU());
		table.put("VE", getVE());
		table.put("VN", getVN());

		table.put("AU", getAU());
		table.put("AE", getAE());
		table.put("AN", getAN());

		return table;

	}

	/*
	 * Set file data.  Returns false if the given DataFile does not contain enough
	 * information to populate a StateVector.
	 */

	protected boolean setFileT5Data(DataFile file) {

		/* Make sure we will be happy with the file content */

		if (!super.setFileT5Data(file)) return false;

		/* Get indexes of velocity and acceleration records, and their component offsets,
		 * or -1 if those records do not exist
		 */

		iVel = file.findRec("VEL");
		iAcc = file.findRec("ACC");

		// An offset of -1 marks an absent record, and unpack then skips it.
		iVelOff =  (iVel < 0) ? -1 : file.getCompOffset(iVel);
		iAccOff =  (iAcc < 0) ? -1 : file.getCompOffset(iAcc);

		return true;

	}

	public List<Table> getStateEntries() { return getStateEntries(true); }

	private List<Table> getStateEntries(boolean copy) {

		/* Table data takes priority */

		if (data != null) {

			// The uncopied list is the live data list; callers must not modify it.
			if (!copy) return data;

			List<Table> snapshot = new ArrayList();

			for (Table entry : data) snapshot.add(entry.copy());

			return snapshot;

		}

		/* If there is no data, then just give the one state that we have */

		if (db == null) return Arrays.asList(toTable());

		/* Loop through records */

		List<Table> list = new ArrayList();

		DataFile file = getDataFile();

		for (int i = 0; i < file.getSize(); i++) {

			int rec = i * db.bpe;

			Table table = new Table();

			table.put("TIME", file.getTimeAt(i));

			if (iPos >= 0) {

				double[] pos = unpack(rec, iPosOff, db, null);

				table.put("X", pos[0]);
				table.put("Y", pos[1]);
				table.put("Z", pos[2]);

			}

			if (iVel >= 0) {

				double[] vel = unpack(rec, iVelOff, db, null);

				table.put("VX", vel[0]);
				table.put("VY", vel[1]);
				table.put("VZ", vel[2]);

			}

			if (iAcc >= 0) {

				double[] acc = unpack(rec, iAccOff, db, null);

				table.put("AX", acc[0]);
				table.put("AY", acc[1]);
				table.put("AZ", acc[2]);

			}

			list.add(table);

		}

		return list;

	}
	private Data[] _toKeywords(Time epoch, double deltaTime) {

		/* Do this in ECR */

		Transform etrans = Transform.toTransform("ECR");

		/* Go through all state entries */

		List<Table> entries = getStateEntries(false);

		Time[] tArray = new Time[entries.size()];

		double[] ax = new double[entries.size()];
		double[] ay = new double[entries.size()];
		double[] az = new double[entries.size()];
	
		double[] vx = new double[entries.size()];
		double[] vy = new double[entries.size()];
		double[] vz = new double[entries.size()];
	
		double[] px = new double[entries.size()];
		double[] py = new double[entries.size()];
		double[] pz = new double[entries.size()];

		int i = 0;
		for (Table entry: entries) {

			double[] data = {
				entry.getD("X"), entry.getD("Y"), entry.getD("Z"),
				entry.getD("VX"), entry.getD("VY"), entry.getD("VZ"),
				entry.getD("AX"), entry.getD("AY"), entry.getD("AZ")
			};

			Time time = Time.toTime(entry.get("TIME"));

			/* Transform to ECR */

			Transform.fsu2fsu(data, 3, transform, etrans, time);

			tArray[i] = time;

			px[i] = data[0];
			py[i] = data[1];
			pz[i] = data[2];

			vx[i] = data[3];
			vy[i] = data[4];
			vz[i] = data[5];

			ax[i] = data[6];
			ay[i] = data[7];
			az[i] = data[8];

			i++;

		}

		/* Get time array */

		Object time;

		// The time column is absolute seconds with no epoch, seconds since the epoch with a zero
		// delta, or integer ticks of deltaTime.
		if (epoch == null) {

			double[] ttime = new double[tArray.length];
			for (i = 0; i < tArray.length; i++) ttime[i] = tArray[i].getSec();

			time = ttime;

		} else if (deltaTime == 0) {

			double[] ttime = new double[tArray.length];
			for (i = 0; i < tArray.length; i++) ttime[i] = tArray[i].diff(epoch);

			time = ttime;

		} else {

			long[] ttime = new long[tArray.length];
			for (i = 0; i < tArray.length; i++) ttime[i] = tArray[i].toTimeTicks(epoch, deltaTime);

			time = ttime;

		}

		/* Return it */

		return new Data[] { 
			new Data(time),
			new Data(px), new Data(py), new Data(pz),
			new Data(vx),new Data(vy),new Data(vz),
			new Data(ax), new Data(ay), new Data(az)
		};

	}

	/** Map the SV into numbered keywords */

	public Map<String,Object> toKeywordsEph() {

		Map<String,Object> map = new LinkedHashMap();

		Data[] data = _toKeywords(null, 0.0);

		/* Transfer data to keywords */

		for (int i = 0, j = 1; i < data[0].getSize(); i++, j++) {

			map.put("D:ETIM" + j, data[0].getNumber(i));
			map.put("D:POSX" + j, data[1].getNumber(i));
			map.put("D:POSY" + j, data[2].getNumber(i));
			map.put("D:POSZ" + j, data[3].getNumber(i));
			map.put("D:VELX" + j, data[4].getNumber(i));
			map.put("D:VELY" + j, data[5].getNumber(i));
			map.put("D:VELZ" + j, data[6].getNumber(i));
			map.put("D:ACCX" + j, data[7].getNumber(i));
			map.put("D:ACCY" + j, data[8].getNumber(i));
			map.put("D:ACCZ" + j, data[9].getNumber(i));

		}

		/* Flag that the state vector keywords are in use */

		map.put("D:USE_SV_KEYWORDS", 1.);

		return map;

	}

	/** Map DB keywords and the SV in vectorized format */

	public Map<String,Object> toKeywordsVec() {

		Map<String,Object> map = new LinkedHashMap();

		Data[] data = _toKeywords(null, 0.0);

		map.put("D:ETIM_VEC", data[0]);
		map.put("D:POSX_VEC", data[1]);
		map.put("D:POSY_VEC", data[2]);
		map.put("D:POSZ_VEC", data[3]);
		map.put("D:VELX_VEC", data[4]);
		map.put("D:VELY_VEC", data[5]);
		map.put("D:VELZ_VEC", data[6]);
		map.put("D:ACCX_VEC", data[7]);
		map.put("D:ACCY_VEC", data[8]);
		map.put("D:ACCZ_VEC", data[9]);

		return map;

	}

	/** Map DB keywords and the SV in Platform format */

	public Map<String,Object> toKeywordsPlat(Time epoch, double deltaTime, String prefix) {

		// A null prefix falls back to EPH.
		if (prefix == null) prefix = "EPH";

		Map<String,Object> map = new LinkedHashMap();

		Data[] data = _toKeywords(epoch, deltaTime);

		/* Fix time */

		int ftype, utype;
		// The field type and units follow the time form chosen in _toKeywords: double seconds or
		// integer ticks.
		if (deltaTime == 0.0) {

			ftype = 'D'; utype = 0x0001;

		} else {

			ftype = 'X'; utype = 0x0020;

		}

		putWithUnits(map, (char) ftype, prefix + ".TIME", data[0], utype);
		putWithUnits(map, 'D', prefix + "_POS.X", data[1], 0x0005);
		putWithUnits(map, 'D', prefix + "_POS.Y", data[2], 0x0005);
		putWithUnits(map, 'D', prefix + "_POS.Z", data[3], 0x0005);
		putWithUnits(map, 'D', prefix + "_VEL.X", data[4], 0x0006);
		putWithUnits(map, 'D', prefix + "_VEL.Y", data[5], 0x0006);
		putWithUnits(map, 'D', prefix + "_VEL.Z", data[6], 0x0006);
		putWithUnits(map, 'D', prefix + "_ACC.X", data[7], 0x0007);
		putWithUnits(map, 'D', prefix + "_ACC.Y", data[8], 0x0007);
		putWithUnits(map, 'D', prefix + "_ACC.Z", data[9], 0x0007);

		return map;

	}

	/** Platform format given a DataFile source */

	public Map<String,Object> toKeywordsPlat(DataFile file) {

		Keywords db = file.getKeywordsObject();

		Time epoch = Time.toTime(db.get("TIME_EPOCH"), 10);

		double time = db.getD("TIME_DELTA", 0);

		String prefix = file.getQualifiers().getS("SVPREFIX", "EPH");

		return toKeywordsPlat(epoch, time, prefix);

	}

	/** Map a position in LLA format */

	public Map<String,Object> toKeywordsLLA(String prefix) {

		if (prefix == null) throw new NullPointerException("Prefix can not be null.");

		Map<String,Object> map = new LinkedHashMap();

		putWithUnits(map, prefix + ".LON", getLon(), 0x0022);
		putWithUnits(map, prefix + ".LAT", getLat(), 0x0022);
		putWithUnits(map, prefix + ".ALT", getAlt(), 0x0005);

		return map;

	}

	public Map<String,Object> toKeywordsLLA(DataFile file) {

		String prefix = file.getQualifiers().getS("SVPREFIX", null);

		return toKeywordsLLA(prefix);

	}

	/** File records of the current state entries, converted to the given frame */

	public List<Table> toFileEntries(Object transform) {

		Transform newTransform = Transform.toTransform(transform);

		/* Copy current records and convert them to the new frame */

		List<Table> untList = new ArrayList();

		for (Table entry : getStateEntries(false)) {

			/* Time */

			Time time = Time.toTime(entry.get("TIME"));

			/* Create an array */

			Table table = new Table();

			double[] data = {
				entry.getD("X"), entry.getD("Y"), entry.getD("Z"),
				entry.getD("VX"), entry.getD("VY"), entry.getD("VZ"),
				entry.getD("AX"), entry.getD("AY"), entry.getD("AZ")
			};

			Transform.fsu2fsu(data, 3, this.transform, newTransform, time);

			Data realData = new Data(data);

			table.put("TIME", time);
			// Byte offsets 0, 24 and 48 select the three 3-double groups: position, velocity and
			// acceleration.
			table.put("POS", realData.getElementAt(0, "VD", 1));
			table.put("VEL", realData.getElementAt(24, "VD", 1));
			table.put("ACC", realData.getElementAt(48, "VD", 1));

			untList.add(table);

		}

		return untList;

	}

	/** Table of specific values */

	public List<Table> toFileEntries(Time startTime, Time stopTime, Double deltaT, Object transform) {

		// A non-positive step is treated as unset, so the time loop below always advances.
		if (deltaT != null && deltaT <= 0.0) deltaT = null;

		/* Size of table */

		int size = (data == null) ? -1 : data.size();

		/* If there is a db defined, then use it to determine default values */

		if (db != null) {

			if (startTime == null) startTime = getStartTime();
			if (deltaT == null) deltaT = getDataFile().getDelta();
			if (stopTime == null) stopTime = getEndTime();

		/* Otherwise use the span of the table entries */

		} else if (size > 1) {

			Time beg = getStartTime();
			Time end = getEndTime();

			double dt = (end.diff(beg) / (size - 1));

			if (startTime == null) startTime = beg;
			if (stopTime == null) stopTime = end;

			if (deltaT == null) {

				// The default step is the mean entry spacing. For spans over one second it is
				// rounded to whole seconds, at least 1. Otherwise it is rounded to microseconds,
				// at least 1E-6. For example, 11 entries over 100 s give a step of 10.
				deltaT = (stopTime.diff(startTime) > 1.0) ? Math.max(1.0, Math.rint(dt)) : Math.max(1E-6, Time.roundToMicro(dt));

			}

		} else if (size == 1) {

			if (startTime == null) startTime = getStartTime();
			// With a single entry or none there is no spacing to derive a step from, so a 60 s
			// step is used.
			if (deltaT == null) deltaT = 60.0;
			if (stopTime == null) stopTime = getEndTime();

		} else {

			if (startTime == null) startTime = getCurrentTime();
			if (deltaT == null) deltaT = 60.0;
			if (stopTime == null) stopTime = getCurrentTime();

		}

		/* Get list of times */

		List<Time> list = new ArrayList();

		int i = 0;

		// At least one time is always produced, and the last one is at or past stopTime. For
		// example, start 0, stop 25 and step 10 give 0, 10, 20, 30.
		while (true) {

			Time time = Time.add(startTime, deltaT * i);

			list.add(time);

			if (time.compareTo(stopTime) >= 0) break;

			i++;

		}

		/* A list of state vector records */

		return toFileEntries(list, transform);

	}

	public List<Table> toFileEntries(List<Time> list, Object transform) {

		if (list == null) return null;

		Transform newTransform = Transform.toTransform(transform);

		/* Copy current records and convert them to the new frame */

		List<Table> untList = new ArrayList();

		for (Time time : list) {

			/* Set time */

			setCurrentTime(time);

			/* Create an array */

			Table table = new Table();

			double[] data = {
				getX(), getY(), getZ(),
				getVX(), getVY(), getVZ(),
				getAX(), getAY(), getAZ()
			};

			Transform.fsu2fsu(data, 3, this.transform, newTransform, time);

			Data realData = new Data(data, 3);

			table.put("TIME", time);
			table.put("POS", realData.getElementAt(0, "VD", 1));
			table.put("VEL", realData.getElementAt(24, "VD", 1));
			table.put("ACC", realData.getElementAt(48, "VD", 1));

			untList.add(table);

		}

		return untList;

	}


	/** File records covering the span of the given plot file */

	public final List<Table> toFileEntries(PlotFile file) {

		// A DataFile supplies its own start Time and frame; other plot files are taken to be in
		// ECR.
		Time start = (file instanceof DataFile) ? ((DataFile) file).getTime() : new Time(file.getStart());

		double deltaT = file.getDelta();
		double size = file.getSize();

		Object transform = (file instanceof DataFile) ? (DataFile) file : "ECR";

		// The stop time is the time of the last sample. For example, size 5 and delta 2 give start
		// + 8 s.
		return toFileEntries(start, Time.add(start, deltaT * (size - 1)), deltaT, transform);

	}

	public final Table toFileRecDefs() {

		Table table = new Table();

		String system = transform.getCoordinateSystem();

		/* Determine what components we will output */

		boolean bPos = (db == null) || (iPos >= 0);
		// Without a file, all three components are written.
		boolean bVel = (db == null) || (iVel >= 0);
		boolean bAcc = (db == null) || (iAcc >= 0);

		/* Overrule if getting data from a list of items */

		if (data != null && !data.isEmpty()) {

			/* Take the first one */

			Table r = data.get(0);

			// The first table entry decides which components the output records carry.
			bPos = r.containsKey("X");
			bVel = r.containsKey("VX");
			bAcc = r.containsKey("AX");

		}

		if (bPos) table.put("POS", FileUtil.recDef("POS", "VD", null, system, transform.getPosUnits()));
		if (bVel) table.put("VEL", FileUtil.recDef("VEL", "VD", null, system, transform.getVelUnits()));
		if (bAcc) table.put("ACC", FileUtil.recDef("ACC", "VD", null, system, transform.getAccUnits()));

		table.put("TIME", FileUtil.recDef("TIME", "SD", null, "SCALAR", "TIME_S"));

		return table;

	}

	public DataFile getDataFile() { return (inFile instanceof DataFile) ? (DataFile) inFile : null; }

	/** Sets the interpolation order by name; a null or empty name clears it. */
	public final void setInterpolationOrder(String s) {

		if (StringUtil.isNull(s)) setInterpolationOrder((InterpolationOrder) null);

		else setInterpolationOrder(Util.valueOf(InterpolationOrder.class, s));

	}

	public void setInterpolationOrder(InterpolationOrder ord) {

		interpolationOrder = ord;

		// Changing the order recomputes the current state right away.
		process();

	}

	public InterpolationOrder getInterpolationOrder() { return interpolationOrder; }

	/*
	 * Apply the current time to the list of positions and velocities.
	 */

	public void process() {

		// With no table and no file, the state is reset to all zeros.
		if (data == null && db == null) {

			x = y = z = 0.0;
			vx = vy = vz = 0.0;
			ax = ay = az = 0.0;
			lon = lat = alt = 0.0;

			return;

		}

		double[] fvec;

		// File data is looked up with the double time t, and table data with the Time currentTime.
		if (db != null) fvec = getPosVelAccAtTime(getDataFile(), t, db, false, interpolationOrder);

		else fvec = getPosVelAccAtTime(data, currentTime, transform, false, interpolationOrder);

		setCar(
			new double[] {fvec[0], fvec[1], fvec[2]},
			new double[] {fvec[3], fvec[4], fvec[5]},
			new double[] {fvec[6], fvec[7], fvec[8]}
		);

	}

	public static double[] getPosVelAccAtTime(DataFile file, double t, Data db, boolean trim) {

		return getPosVelAccAtTime(file, t, db, trim, InterpolationOrder.CubicHermite);

	}

	public static double[] getPosVelAccAtTime(DataFile file, double t, Data db, boolean trim, InterpolationOrder order) {

		double pos[] = new double[3];
		double vel[] = new double[3];
		double acc[] = new double[3];

		double res[] = new double[9];

		/* get a data buffer if we don't have one */

		if (db == null) {

			// With no buffer given, the whole file is read into one buffer on every call.
			file.open();

			db = file.getDataBuffer((int) file.size);

			file.read(db, (int) file.avail());
			file.close();

		}

		/* Get a fractional point in the data file */

		double atta = (t - file.getXStart()) / file.getXDelta();

		/* Number of records */

		int size = (int) file.getSize();

		/* Get pos, vel and acc records */

		int posi = file.findRec("POS");
		int veli = file.findRec("VEL");
		int acci = file.findRec("ACC");

		short poso, velo, acco;

		poso = (posi < 0) ? -1 : (short) file.getCompOffset(posi);
		velo = (veli < 0) ? -1 : (short) file.getCompOffset(veli);
		acco = (acci < 0) ? -1 : (short) file.getCompOffset(acci);

		/* Check against the length of the table and get an appropriate
		 * interpolation
		 */

		if (atta < 0) atta = 0;
		// Clamps to the record range, so times outside the file return the first or last record.
		// For example, with xstart 100, xdelta 10 and t 125, atta is 2.5 and records 2 and 3 are
		// interpolated.
		if (atta > (size - 1)) atta = (size - 1);

		int a = (int) atta;

		// An integer index, including a clamped end, reads the record directly without
		// interpolating.
		if (a == atta) {

			// Byte offset of the record; bpe is the number of bytes per record.
			int rec = a * db.bpe;

			pos = unpack(rec, poso, db, pos);
			vel = unpack(rec, velo, db, vel);
			acc = unpack(rec, acco, db, acc);

		} else {

			int i0 = a;
			int i1 = a + 1;

			/* At the last record, step back so there is a following point */

			if (i1 == file.getSize()) {

				i0--;
				i1--;

			}

			int rec0 = i0 * db.bpe;
			int rec1 = i1 * db.bpe;

			/* Figure out several points to compute */

			double[] pos0 = unpack(rec0, poso, db, null);
			double[] vel0 = unpack(rec0, velo, db, null);
			double[] acc0 = unpack(rec0, acco, db, null);

			double[] pos1 = unpack(rec1, poso, db, null);
			double[] vel1 = unpack(rec1, velo, db, null);
			double[] acc1 = unpack(rec1, acco, db, null);

			double ta, tb;

			// Record times come from the file's start and delta, so they agree with the fractional
			// index above.
			ta = file.getXStart() + file.getXDelta() * i0;
			tb = file.getXStart() + file.getXDelta() * i1;

			interpolate(
				pos0, vel0, acc0, ta,
				pos1, vel1, acc1, tb, 
				pos, vel, acc, t, 3, order
			);

		}

		/* Convert position to lon/lat/alt if requested */

		if (trim) new Transform(file).toLonLatAlt(pos, 1);

		/* Build vector */

		res[0] = pos[0];
		res[1] = pos[1];
		res[2] = pos[2];
		res[3] = vel[0];
		res[4] = vel[1];
		res[5] = vel[2];
		res[6] = acc[0];
		res[7] = acc[1];
		res[8] = acc[2];

		return res;

	}

	private static double[] unpack(int rec, int offset, Data db, double[] vect) {

		// An absent record has offset -1 and leaves the caller's vector as passed, which may be
		// zeros or null.
		if (offset < 0) return vect;

		rec += offset;

		// The three components are consecutive doubles, 8 bytes apart, from the record offset.
		return new double[] { db.unpackD(rec + 0), db.unpackD(rec + 8), db.unpackD(rec + 16) };

	}

	private static double[] unpack(String sx, String sy, String sz, Table entry, double[] vect) {

		// An entry is taken to hold all three keys if it holds the first one.
		if (!entry.containsKey(sx)) return vect;

		return new double[] { entry.getD(sx), entry.getD(sy), entry.getD(sz) };

	}

	public static double[] getPosVelAccAtTime(
		List<Table> states,
		Time time, Transform trans, boolean trim,
		InterpolationOrder order
	) {

		double pos[] = new double[3];
		double vel[] = new double[3];
		double acc[] = new double[3];

		double res[] = new double[9];

		/* Check against the length of the table and get an appropriate
		 * interpolation
		 */

		int tloi, thii;
		tloi = thii = -1;

		// The states are searched in list order, so they must be sorted by ascending TIME.
		if (time.compareTo(getTimeAt(states, 0)) <= 0) {

			tloi = thii = 0;

		} else if (time.compareTo(getTimeAt(states, -1)) < 0) {

			/* Find two relative times that enclose the time of interest.
			 * If a perfect match is found, then the search ends there.
			 */

			for (int i = 1; i < states.size(); i++) {

				// Entry 0 was already handled above, so the search starts at 1. An exact match
				// reads that entry directly.
				int diff = time.compareTo(states.get(i).getD("TIME"));

				if (diff == 0) {

					tloi = thii = i;
					break;

				} else if (diff < 0) {

					tloi = i - 1;
					thii = i;
					break;

				}

			}

		/* or the end of the table */

		} else {

			// At or past the last entry, the last state is returned unchanged.
			tloi = thii = states.size() - 1;

		}

		/* Exact time is found */

		if (tloi == thii) {

			Table entry = states.get(tloi);

			pos = unpack("X", "Y", "Z", entry, pos);
			vel = unpack("VX", "VY", "VZ", entry, vel);
			acc = unpack("AX", "AY", "AZ", entry, acc);

		/* Figure out several points to compute */

		} else {

			Table entry0 = states.get(tloi);
			Table entry1 = states.get(thii);

			/* Get times */

			Time ta = Time.toTime(entry0.get("TIME"));
			Time tb = Time.toTime(entry1.get("TIME"));

			interpolate(
				unpack("X", "Y", "Z", entry0, null),
				unpack("VX", "VY", "VZ", entry0, null),
				unpack("AX", "AY", "AZ", entry0, null),
				ta,
				unpack("X", "Y", "Z", entry1, null),
				unpack("VX", "VY", "VZ", entry1, null),
				unpack("AX", "AY", "AZ", entry1, null),
				tb,
				pos, vel, acc, time, 3, order
			);

		}

		/* Convert position to lon/lat/alt if requested */

		if (trim) trans.toLonLatAlt(pos, 1);

		/* Build vector */

		res[0] = pos[0];
		res[1] = pos[1];
		res[2] = pos[2];
		res[3] = vel[0];
		res[4] = vel[1];
		res[5] = vel[2];
		res[6] = acc[0];
		res[7] = acc[1];
		res[8] = acc[2];

		return res;

	}

	/**
	 * Convert state vector to a String.
	 *
	 * @return State vector position information.
	 */

	public String toString() {

		return  "SVPos(" +
			"x " + x + "," +
			"y " + y + "," +
			"z " + z + "," +
			"vx " + vx + "," +
			"vy " + vy + "," +
			"vz " + vz + "," +
			"ax " + ax + "," +
			"ay " + ay + "," +
			"az " + az + "," +
			"vu " + vu + "," +
			"ve " + ve + "," +
			"vn " + vn + "," +
			"au " + au + "," +
			"ae " + ae + "," +
			"an " + an + "," +
			"t " + t + ", " +
			"lon " + lon + "," +
			"lat " + lat + "," +
			"alt " + alt + ")";
	}

	/**
	 * Set current time from a time code.
	 *
	 * @param timecode Time code in seconds.
	 *
	 * @return <b>true</b> if successful; <b>false</b> otherwise.
	 */

	public boolean setTimeCode(double timecode) {

		return setCurrentTime(new Time(timecode));

	}

	/**
	 * Get time code.
	 *
	 * @return current time in seconds.
	 */

	public double getTimeCode() {

		return getCurrentTime().getSec();

	}

	/**
	 * Set heading of current velocity in degrees.
	 *
	 * @param xhead Heading in degrees.
	 * @param speed New value for total velocity in m/sec.
	 */

	public void setHeadingSpeed(double xhead, double speed) {

		// Zero speed sets zero velocity directly, since a heading has no meaning then.
		if (speed == 0) { setVel(0., 0., 0.); return; }

		// Headings at or above 360 wrap; for example, 450 becomes 90. Negative headings take the
		// first branch, where the sine and cosine of the negative angle still point the right way.
		if (xhead >= 360.0) xhead = xhead % 360.0;

		// The angle within the quadrant; for example, 135 degrees gives 45, so ve = speed*cos45
		// and vn = -speed*sin45.
		double radi = (xhead % 90.0) * DEG2RAD;

		double tve, tvn;

		if (xhead < 90.0) {

			tve = speed * Math.sin(radi);
			tvn = speed * Math.cos(radi);

		} else if (xhead < 180) {

			tve = speed * Math.cos(radi);
			tvn = -speed * Math.sin(radi);

		} else if (xhead < 270) {

			tve = -speed * Math.sin(radi);
			tvn = -speed * Math.cos(radi);

		} else {

			tve = -speed * Math.cos(radi);
			tvn = speed * Math.sin(radi);

		}

		/* Degrees per meter */

		double factor = 8.983152841195214E-6;

		/* Create a position offset by the velocity components - no change in altitude -
		 * and take the difference between it and the current position
		 * to be the resultant velocity.
		 */

		Position epos = Position.fromGeo(
			getAlt(),
			getLat() + tvn * factor,
			getLon() + tve * factor
		);

		/* Set velocity */

		setVel(
			epos.getX() - getX(),
			epos.getY() - getY(),
			epos.getZ() - getZ()
		);

	}

	/**
	 * Set geographic velocity to specified heading (relative to geodetic north) and
	 * speed, with no vertical component.
	 *
	 * @param xhead New heading in degrees.
	 * @param speed New value for total velocity in m/sec.
	 */

	public void setHeadingSpeedGeodetic(double xhead, double speed) {

		if (speed == 0) { setVel(0., 0., 0.); return; }

		if (xhead >= 360.0) xhead = xhead % 360.0;

		double radi = xhead * DEG2RAD;

		setVelGeo(speed * Math.sin(radi), speed * Math.cos(radi), 0);

		/* Convert to car coordinates if need be */

		if (referenceFrame == 0) Transform.geo2car(this);

	}

	/**
	 * Set CAR data description.
	 */

	public void setCar(double[] pos, double[] vel, double[] acc) {

		// A null component is set to zero, not left unchanged.
		if (pos != null) setCar(pos);

		else setCar(0., 0., 0.);

		if (vel != null) setVel(vel);

		else setVel(0., 0., 0.);

		if (acc != null) setAcc(acc);

		else setAcc(0., 0., 0.);

	}

	/** Set CAR/GEO setXxx */

	public void setVel(double[] vel) { setVel(vel[0], vel[1], vel[2]); }

	public void setVelCar(double[] vel) { setVelCar(vel[0], vel[1], vel[2]); }

	public void setVelGeo(double[] vel) { setVelGeo(vel[0], vel[1], vel[2]); }

	/** Set velocity.
	 *
 	 * @see #getVX
 	 * @see #getVY
 	 * @see #getVZ
	 */

	public void setVel(double vx, double vy, double vz) {

		this.vx = vx;
		this.vy = vy;
		this.vz = vz;

	}

	/** Set velocity, in cartesian coordinates.
	*/

	public void setVelCar(double vx, double vy, double vz) {

		this.vx = vx;
		this.vy = vy;
		this.vz = vz;

	}

	/** Set velocity, in geographic (east, north, up) coordinates.
	 *
 	 * @see #getVE
 	 * @see #getVN
 	 * @see #getVU
	 */

	public void setVelGeo(double ve, double vn, double vu) {

		this.ve = ve;
		this.vn = vn;
		this.vu = vu;

	}

	public void setVX(double vx) { this.vx = vx; }
	public void setVY(double vy) { this.vy = vy; }
	public void setVZ(double vz) { this.vz = vz; }

	public void setAX(double ax) { this.ax = ax; }
	public void setAY(double ay) { this.ay = ay; }
	public void setAZ(double az) { this.az = az; }

	public void setVN(double vn) { this.vn = vn; }
	public void setVE(double ve) { this.ve = ve; }
	public void setVU(double vu) { this.vu = vu; }

	public void setAN(double an) { this.an = an; }
	public void setAE(double ae) { this.ae = ae; }
	public void setAU(double au) { this.au = au; }

	/**
	 * Returns velocity vector, X-component, given.
	 **/

	public double getVX() { return vx; }

	/**
	 * Returns velocity vector, Y-component, given.
	 **/

	public double getVY() { return vy; }

	/**
	 * Returns velocity vector, Z-component, given.
	 **/

	public double getVZ() { return vz; }

	/**
	 * Returns acceleration vector, X-component, given.
	 **/

	public double getAX() { return ax; }

	/**
	 * Returns acceleration vector, Y-component, given.
	 **/

	public double getAY() { return ay; }

	/**
	 * Returns acceleration vector, Z-component, given.
	 **/

	public double getAZ() { return az; }

	public double getVN() { return vn; }

 	public double getVE() { return ve; }

	public double getVU() { return vu; }

 	public double getAN() { return an; }
 	public double getAE() { return ae; }
	public double getAU() { return au; }

	public void setAcc(double[] acc) { setAcc(acc[0], acc[1], acc[2]); }

	public void setAcc(double ax, double ay, double az) {

		this.ax = ax;
		this.ay = ay;
		this.az = az;

	}

	public void setAccCar(double ax, double ay, double az) {

		this.ax = ax;
		this.ay = ay;
		this.az = az;

	}

	public void setAccCar(double[] acc) { setAccCar(acc[0], acc[1], acc[2]); }

	public void setAccGeo(double ae, double an, double au) {

		this.ae = ae;
		this.an = an;
		this.au = au;

	}

	public void setAccGeo(double[] acc) { setAccGeo(acc[0], acc[1], acc[2]); }

	private static String[] keys = {
		"X", "Y", "Z", "VX", "VY", "VZ", "AX", "AY", "AZ", "R", "T", "LAT", "LON", "ALT",
		"FRAME", "VE", "VN", "VU", "AE", "AN", "AU"
	};

	public String[] getKeys() { return keys; }

	public Object setKey(String k, Object v) {

		if (k.equals("VX")) setVX(Convert.o2d(v));
		else if (k.equals("VY")) setVY(Convert.o2d(v));
		else if (k.equals("VZ")) setVZ(Convert.o2d(v));

		else if (k.equals("VE")) setVE(Convert.o2d(v));
		else if (k.equals("VN")) setVN(Convert.o2d(v));
		else if (k.equals("VU")) setVU(Convert.o2d(v));

		else if (k.equals("AX")) setAX(Convert.o2d(v));
		else if (k.equals("AY")) setAY(Convert.o2d(v));
		else if (k.equals("AZ")) setAZ(Convert.o2d(v));

		else if (k.equals("AE")) setAE(Convert.o2d(v));
		else if (k.equals("AN")) setAN(Convert.o2d(v));
		else if (k.equals("AU")) setAU(Convert.o2d(v));

		else return super.setKey(k, v);

		return v;

	}

	public Object getKey(String k) {

		if (k.equals("VX")) return Convert.d2o(getVX());
		else if (k.equals("VY")) return Convert.d2o(getVY());
		else if (k.equals("VZ")) return Convert.d2o(getVZ());

		else if (k.equals("VE")) return Convert.d2o(getVE());
		else if (k.equals("VN")) return Convert.d2o(getVN());
		else if (k.equals("VU")) return Convert.d2o(getVU());

		else if (k.equals("AX")) return Convert.d2o(getAX());
		else if (k.equals("AY")) return Convert.d2o(getAY());
		else if (k.equals("AZ")) return Convert.d2o(getAZ());

		else if (k.equals("AE")) return Convert.d2o(getAE());
		else if (k.equals("AN")) return Convert.d2o(getAN());
		else if (k.equals("AU")) return Convert.d2o(getAU());

		else return super.getKey(k);

	}

	public static void interpolate(
		double[] pos0, double[] vel0, double[] acc0, double t0,
		double[] pos1, double[] vel1, double[] acc1, double t1,
		double[] pos, double[] vel, double[] acc, 
		double t, 
		int dim
	) {

		interpolate(pos0, vel0, acc0, t0, pos1, vel1, acc1, t1, pos, vel, acc, t, dim, InterpolationOrder.CubicHermite);

	}

	public static void interpolate(
		double[] pos0, double[] vel0, double[] acc0, double t0,
		double[] pos1, double[] vel1, double[] acc1, double t1,
		double[] pos, double[] vel, double[] acc, 
		double t, 
		int dim, InterpolationOrder order
	) {

		/* Error checks */

		if (t0 > t1) throw new IllegalArgumentException("Given value of t0=" + t0 + " exceeds t1=" + t1);

		if (pos0 == null || pos1 == null) throw new NullPointerException("Position vector can not be null");

		if ((vel0 == null) != (vel1 == null)) throw new NullPointerException("One of the velocity vectors was null");

		if ((acc0 == null) != (acc1 == null)) throw new NullPointerException("One of the velocity vectors was null");

		if (vel0 == null && acc0 != null) throw new NullPointerException("Velocity vector null, but acceleration given");

		/* Trivial cases */

		if (t <= t0) {

			// Outside the interval the result is clamped to the nearer endpoint state, with no
			// extrapolation.
			System.arraycopy(pos0, 0, pos, 0, dim);
			System.arraycopy(vel0, 0, vel, 0, dim);
			System.arraycopy(acc0, 0, acc, 0, dim);

			return;

		}

		if (t >= t1) {

			System.arraycopy(pos1, 0, pos, 0, dim);
			System.arraycopy(vel1, 0, vel, 0, dim);
			System.arraycopy(acc1, 0, acc, 0, dim);

			return;

		}

		// Here a null order means quintic, while the instance field defaults to cubic.
		if (order == null) order = InterpolationOrder.QuinticHermite;

		/* Say nt is a fraction of the time */

		double ts = t1 - t0;
		double tt = t - t0;
		// nt lies strictly between 0 and 1, because the t <= t0 and t >= t1 cases returned above.
		double nt = tt / ts;

		if (order == InterpolationOrder.Linear) {

			if (vel0 == null) {

				for (int i = 0; i < dim; i++) {

					pos[i] = pos0[i] + (pos1[i] - pos0[i]) * nt;

				}

			} else if (acc0 == null) {

				for (int i = 0; i < dim; i++) {

					vel[i] = vel0[i] + (vel1[i] - vel0[i]) * nt;
					pos[i] = pos0[i] + (pos1[i] - pos0[i]) * nt;

				}

			} else {

				for (int i = 0; i < dim; i++) {

					acc[i] = acc0[i] + (acc1[i] - acc0[i]) * nt;
					vel[i] = vel0[i] + (vel1[i] - vel0[i]) * nt;
					pos[i] = pos0[i] + (pos1[i] - pos0[i]) * nt;

				}

			}

		} else if (order == InterpolationOrder.CubicHermite) {

			double nt2 = nt * nt;
			double nt3 = nt * nt2;

			// These are the cubic Hermite basis functions. At nt=0 only h00 is 1, and at nt=1 only
			// h01 is 1, so the endpoints are reproduced exactly.
			double h00 = 2 * nt3 - 3 * nt2 + 1;
			double h01 = 3 * nt2 - 2 * nt3;
			double h10 = nt3 - 2 * nt2 + nt;
			double h11 = nt3 - nt2;

			if (vel0 == null) {

				for (int i = 0; i < dim; i++) {

					double dp = pos1[i] - pos0[i];

					pos[i] = h00 * pos0[i] + h10 * dp + h01 * pos1[i] + h11 * dp;

				}

			} else if (acc0 == null) {

				for (int i = 0; i < dim; i++) {

					double dv = vel1[i] - vel0[i];

					vel[i] = h00 * vel0[i] + h10 * dv + h01 * vel1[i] + h11 * dv;

					// The derivative terms are multiplied by ts because the basis works in
					// normalized time; nt spans one interval, not seconds.
					pos[i] = h00 * pos0[i] + h10 * vel0[i] * ts + h01 * pos1[i] + h11 * vel1[i] * ts;
	
				}

			} else {

				for (int i = 0; i < dim; i++) {

					double da = acc1[i] - acc0[i];

					acc[i] = h00 * acc0[i] + h10 * da + h01 * acc1[i] + h11 * da;

					// Velocity is interpolated with acceleration as its derivative, scaled by ts
					// for the same reason.
					vel[i] = h00 * vel0[i] + h10 * acc0[i] * ts + h01 * vel1[i] + h11 * acc1[i] * ts;

					pos[i] = h00 * pos0[i] + h10 * vel0[i] * ts + h01 * pos1[i] + h11 * vel1[i] * ts;
	
				}

			}
 
		/* Quintic Hermite interpolating polynomials */

		} else if (order == InterpolationOrder.QuinticHermite) {

			double nt2 = nt * nt;
			double nt3 = nt * nt2;
			double nt4 = nt * nt3;
			double nt5 = nt * nt4;

			// These are the quintic Hermite basis functions. They also match the second derivative
			// at each end, through h12 and h20.
			double h00 = -6 * nt5 + 15 * nt4 - 10 * nt3 + 1;
			double h01 = 0;
			double h10 = -3 * nt5 + 8 * nt4 - 6 * nt3 + nt;
			double h11 = 0;
			double h12 = -0.5 * nt5 + 1.5 * nt4 - 1.5 * nt3 + 0.5 * nt2;

			double h20 = 0.5 * nt5 - nt4 + 0.5 * nt3;
			double h21 = -3 * nt5 + 7 * nt4 - 4 * nt3;
			double h22 = 6 * nt5 - 15 * nt4 + 10 * nt3;

			if (vel0 == null) {

				for (int i = 0; i < dim; i++) {

					double dp = pos1[i] - pos0[i];

					pos[i] = h00 * pos0[i] + h10 * dp + h01 + h11 + h21 * dp + h22 * pos1[i];

				}

			} else if (acc0 == null) {

				for (int i = 0; i < dim; i++) {

					double dv = vel1[i] - vel0[i];

					vel[i] = h00 * vel0[i] + h10 * dv + h01 + h11 + h21 * dv + h22 * vel1[i];

					pos[i] = h00 * pos0[i] + h10 * vel0[i] * ts + h12 * dv + h20 * dv + h21 * vel1[i] * ts + h22 * pos1[i];

				}

			} else {

				for (int i = 0; i < dim; i++) {

					double da = acc1[i] - acc0[i];

					acc[i] = h00 * acc0[i] + h10 * da + h01 + h11 + h21 * da + h22 * acc1[i];

					vel[i] = h00 * vel0[i] + h10 * acc0[i] * ts + h12 * da + h20 * da + h21 * acc1[i] * ts + h22 * vel1[i];

					pos[i] = h00 * pos0[i] + h10 * vel0[i] * ts + h12 * acc0[i] * ts * ts +
						h20 * acc1[i] * ts * ts + 
						h21 * vel1[i] * ts + 
						h22 * pos1[i];

				}

			}

		} else throw new AssertionError("Unknown InterpolationOrder " + order);

	}

	/** This does the same thing but takes Time objects.  All times are taken relative to t0 */

	public static void interpolate(
		double[] pos0, double[] vel0, double[] acc0, Time t0,
		double[] pos1, double[] vel1, double[] acc1, Time t1,
		double[] pos, double[] vel, double[] acc, 
		Time t, 
		int dim, InterpolationOrder order
	) {

		// Times are made relative to t0 so the double arithmetic works on small offsets instead of
		// absolute times.
		interpolate(
			pos0, vel0, acc0, 0., 
			pos1, vel1, acc1, t1.diff(t0),
			pos, vel, acc, 
			t.diff(t0),
			dim, order
		);

	}

	/** Compute measurements from state vector source points.  Given two Position objects, compute the range,
	 * range rate, delta time, delta freq, spreading factor, azimuth angle and elevation angle from #1 to #2.
	 * <b>Note that the frame for velocity computation need to be the same for both points, else the resolutions really won't make sense!</b>
	 * @param src Position number 1 - the source.
	 * @param trg Position number 2 - the target.
	 * @param facq Frequency used for the delta frequency.
	 * @param table Table to fill, or null to create one.
	 * @param wantShortNames Also put the short names into the table.
	 * @return a Table filled with data:
	 * <ul><li>R - range in meters
	 * <li>RR - range rate in meters per second
	 * <li>DELT - delta time, assuming electromagnetic wave propogation in seconds
	 * <li>DELF - delta frequency, in Hz, assuming electromagnetic wave propogation
	 * <li>SPRF - spreading factor
	 * <li>AZ - angle in degrees of the range vector in the X-Y plane
	 * <li>EL - Elevation in degrees
	 * </ul>
	 */

	public static Table computeMeasurements(Position src, Position trg, double facq, Table table, boolean wantShortNames) {

		return computeMeasurements(src, trg, facq, table, wantShortNames, null, -1.0);

	}


	/** Compute measurements from state vector source points, at the given time.
	 * Given two Position objects, compute the range,
	 * range rate, delta time, delta freq, spreading factor, azimuth angle and elevation angle from #1 to #2.
	 * <b>Note that the frame for velocity computation need to be the same for both points, else the resolutions really won't make sense!</b>
	 * @param src Position number 1 - the source.
	 * @param trg Position number 2 - the target.
	 * @param facq Frequency used for the delta frequency.
	 * @param table Table to fill, or null to create one.
	 * @param wantShortNames Also put the short names into the table.
	 * @param tim Time of the target, or null to use the current times.
	 * @param feedback Time tolerance in seconds; negative for the default of 1E-6.
	 * @return a Table filled with data:
	 * <ul><li>R - range in meters
	 * <li>RR - range rate in meters per second
	 * <li>DELT - delta time, assuming electromagnetic wave propogation in seconds
	 * <li>DELF - delta frequency, in Hz, assuming electromagnetic wave propogation
	 * <li>SPRF - spreading factor
	 * <li>AZ - angle in degrees of the range vector in the X-Y plane
	 * <li>EL - Elevation in degrees
	 * </ul>
	 */

	public static Table computeMeasurements(Position src, Position trg, double facq, Table table, boolean wantShortNames, Time tim, double feedback) {

		if (table == null) table = new Table();

		/* Set up accurracy measures for converging on times */

		double tol = (feedback < 0) ? (1E-6) : Math.max(feedback, 1E-12);

		/* Work on a copy of the time for the source */

		Time stime = (tim == null) ? null : new Time(tim);
		Time ttime = (tim == null) ? null : tim;

		double lastCor = 0;

		double range, deltv;

		double distx, disty, distz;

		// Iterates on the source time so that the target time minus the source time matches the
		// light travel time over the range; without tim it runs once.
		while (true) {

			if (tim != null) {

				src.setCurrentTime(stime);
				trg.setCurrentTime(ttime);

			}

			/* Work in cartesian coordinates */

			if (src.referenceFrame == 1) src.geo2car();

			if (trg.referenceFrame == 1) trg.geo2car();

			distx = trg.getX() - src.getX();
			disty = trg.getY() - src.getY();
			distz = trg.getZ() - src.getZ();

			/* Compute value */

			range = Math.sqrt(distx * distx + disty * disty + distz * distz);

			// Travel time is range over the speed of light; for example, 3.0E8 m gives about
			// 1.0007 s.
			deltv = range * (SPEED_OF_LIGHT_INV);

			/* No time given, or no tolerance, then use what we've got */

			if (tim == null || tol == -2) break;

			/* Check the timing error against the tolerance */

			double delta = ttime.diff(stime) - deltv;

			if (delta >= -tol && delta <= tol) break;

			/* Otherwise move the source time towards the travel time */

			double ncor;

			if (delta > 0) {

				// Moves by half the timing error, but by at least half the tolerance, so small
				// errors still make progress.
				ncor = Math.max(delta / 2.0, tol / 2.0);

				// When the direction reverses, the step is capped at half the previous one to damp
				// oscillation around the solution.
				if (lastCor < 0 && ncor > -lastCor / 2.0) ncor = -lastCor / 2.0;

			} else {

				ncor = Math.min(delta / 2.0, -tol / 2.0);

				// Mirror of the cap above for negative corrections.
				if (lastCor > 0 && ncor < -lastCor / 2.0) ncor = -lastCor / 2.0;

			}

			lastCor = ncor;

			stime.addSec(ncor);

		}

		/* Relative velocity */

		double dvx = trg.getVX() - src.getVX();
		double dvy = trg.getVY() - src.getVY();
		double dvz = trg.getVZ() - src.getVZ();

		double rrate;

		// At zero range there is no line-of-sight direction, so the magnitude of the relative
		// velocity stands in for the range rate.
		if (range == 0.0) rrate = Math.sqrt(dvx * dvx + dvy * dvy + dvz * dvz);

		else rrate = (distx * dvx + disty * dvy + distz * dvz) / range;

		double delf = rrate * facq * (SPEED_OF_LIGHT_INV);
		double sprf = (FOUR_PI_INV) / (range * range);
		// Azimuth is measured in the X-Y plane from +X and spans -180 to 180 degrees.
		double azim = Math.atan2(disty, distx) * RAD2DEG;
		// Elevation is zero at zero range, which avoids 0/0 in asin.
		double elev = (range == 0.0) ? 0.0 : Math.asin(distz / range) * RAD2DEG;

		/* Long names */

		table.put("RANGE", range);
		table.put("RANGE_RATE", rrate);
		table.put("DELTA_T", deltv);
		table.put("DELTA_F", delf);
		table.put("SPREAD_FACTOR", sprf);
		table.put("AZIMUTH_ANGLE", azim);
		table.put("ELEVATION_ANGLE", elev);

		/* If old format, put in alternates */

		if (wantShortNames) {

			table.put("R", range);
			table.put("RR", rrate);
			table.put("DELT", deltv);
			table.put("DELF", delf);
			table.put("SPRF", sprf);
			table.put("AZ", azim);
			table.put("EL", elev);

		}

		/* Return what we have */

		return table;

	}


	/** Convenience method for single Data records.  Plops a value and its units into the map */

	private void putWithUnits(Map<String,Object> map, String key, double val, int units) {

		putWithUnits(map, 'D', key, new Data(val), units);

	}

	private void putWithUnits(Map<String,Object> map, char type, String key, Data val, int units) {

		/* Plop data */

		map.put(type + ":" + key, val);

		/* Plop units */

		map.put("B:" + key + ".UNITS", new Data(units));

	}

}
