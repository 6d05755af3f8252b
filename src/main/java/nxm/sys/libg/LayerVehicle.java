package nxm.sys.libg;

import java.awt.Color;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.Transform;
import nxm.sys.lib.Vehicle;

/**
 * The {@link LayerVehicle} is responsible for displaying {@link Vehicle}s on the globe, and
 * allowing the selection and/or pointing of each vehicle. 
 * 
 * <p>
 * The layer can store one or more vehicles, which are indexed by an associated unique identifier.
 * The layer allows one to visualize the vehicles by drawing user-configurable markers at their
 * {@link Position} and/or {@link Site}, as well as other projections from their {@link Vehicle}
 * pointing {@link Positions}s, according to user preferences. It also allows one to highlight,
 * or select a current vehicle or site.
 */
@SuppressWarnings("serial")
public class LayerVehicle extends Layer implements ChangeListener {
	
	/*
	 * Possible Vehicle display mode flags:
	 * 
	 * 		Markers		Draw vehicle location and site markers.
	 *  	Horizon		Draw a horizon circle around the current vehicle position.
	 *  	FootPrint	Draw a footprint of the vehicles estimated view of the sky (if any).
	 *  	ReadOut		Show location readout labels
	 * 
	 * */

	/**
	 * A comma-separated list of expected {@link LayerVehicle} flags.
	 */
	public static final String flagsList = "Markers,Horizon,FootPrint,ReadOut";
	
	/**
	 * flag to draw the vehicle marker (position, site, vector/beam(s)).
	 */
	public static final int MARKERS = 0x01;
	/**
	 * flag to draw a horizon circle.
	 */
	public static final int HORIZON = 0x02;
	/**
	 * flag to draw the estimated FOV (footprint), or cone marker for one or more pointing
	 * vectors (usually the beam).
	 */
	public static final int FOOTPRINT = 0x04;
	/**
	 * flag to draw readout labels
	 */
	public static final int READOUT = 0x08;
	/**
	 * the max flag bitmask value
	 */
	public static final int LAST_FLAG = READOUT;
	
	/**
	 * the default flag bitmask, where all flags are set, except for the {@link #READOUT}.
	 */
	public static final int DEF_FLAGS = MARKERS | HORIZON | FOOTPRINT;

	public static final Vehicle.Location[] EMPTY_LOCATION_ARRAY = new Vehicle.Location[0];

	protected final Table vehicles = new Table(2, 8);

	protected int coneMode = 1;

	protected boolean coneFill = false;

	protected Vehicle.Location selected = null;

	protected Color selectColor = Color.red, deselectColor = Color.blue;

	protected int conic = 1;

	protected int cdiv = 60;

	protected double cangle = Double.NaN;
	
	protected double crange = 0.0;

	/**
	 * What elements of the vehicle to show with the marker. Defaults to {@link #DEF_FLAGS}.
	 */
	protected int flags = DEF_FLAGS;
	
	/**
	 * The footprint fill color alpha value (0--255).
	 */
	protected int fillAlpha = 112;
	
	/**
	 * Create a new {@link LayerVehicle} object with default parameters.
	 */
	public LayerVehicle() {
		this("VEHICLE");
	}
	
	/**
	 * Create a new {@link LayerVehicle} with the desired name.
	 * 
	 * @param name		The layer name.
	 */
	protected LayerVehicle(String name) {
		super();
		this.name = name;
		xstart = -180.0;
		xdelta = 15.0;
		frame = 25;
		ystart = -90.0;
		ydelta = 15.0;
		size = 13;
		line.setColor(Color.PINK);
		// Clearing bit 4 of the inherited enable mask disables that layer feature by default.
		enable &= ~4;
	}

	
	/**
	 * Returns the current layer flags in string format. For more on the individual flags
	 * see also {@link #setFlags(String)}.
	 * 
	 * @return	The flags string.
	 */
	public String getFlags() {
		return Parser.mask2s(flagsList, getFlagsMask());
	}

	/**
	 * Sets the layer's operation flags from a comma separated list of values,
	 * or masks (e.g. "MARKERS|HORIZON").
	 * 
	 * @param csv	comma-separated list of flag names or masks.
	 */
	public void setFlags(String csv) {
		// The current flags are passed as the default for Parser.mask, so they are used as the
		// base the string is applied against.
		setFlagsMask(Parser.mask(flagsList, csv, flags));
	}
	
	/**
	 * Returns a bitmask with the vehicle's layer display flags.
	 * 
	 * @return	bitmask with current layer display flags.
	 */
	public int getFlagsMask() {
		return flags;
	}
	
	/**
	 * Sets the flags bitmask of the layer.
	 * 
	 * @param mask		The layer display flags.
	 */
	public void setFlagsMask(int mask) {
		// The value is stored and a repaint triggered only when it actually changes.
		if(mask != flags) {
			flags = mask;
			refresh();
		}
	}
	
	@Override
	/**
	 * Returns true, since this layer does not use vehicle files.
	 */
	public boolean setFile(PlotFile file, Table fileRef, Args args) {
		return true;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// Only expect vehicle change events
		Object e_src = e.getSource();
		// Events from objects not stored in the table are only logged, and they cause no repaint.
		if(vehicles.containsValue(e_src)) {
			refresh();
		}
		else {
			System.err.println("LayerVehicle: Got change event from unknown source, event=" + e);
		}
	}

	/**
	 * Gets an existing or creates a new {@link Vehicle} under the given id. 
	 * The new vehicle reference will be added to this layer as a change listener, 
	 * and will be configured to use the layer's current time.
	 * 
	 * @param id		the {@link Vehicle} identifier
	 * @return			an existing or new {@link Vehicle} reference under the given id. 
	 * 
	 * @see #getVehicle(String)
	 * @see #addVehicle(String, Vehicle)
	 */
	public Vehicle useVehicle(String id) {
		Vehicle vehicle = getVehicle(id);
		if(vehicle == null) {
			// New vehicles are built from this layer's ref and registered through addVehicle,
			// which sets the time and adds the listener.
			vehicle = new Vehicle(ref);
			addVehicle(id, vehicle);
		}

		return vehicle;
	}
	
	@Override
	public double getTime() {
		return time;
	}

	@Override
	public void setTime(double t) {
		// Keys are read before time is updated. Each stored vehicle then gets the same time value
		// that setVehicle gives to later additions.
		String[] keys = getVehicleNames();
		time = t;
		for(int i=0; i<keys.length; i++) getVehicle(keys[i]).setTime(time);	
	}

	/**
	 * Returns a reference to the internal list of vehicles. The contents of the list
	 * should as a general rule not be modified directly. 
	 * 
	 * @return		The internal table of vehicles in the layer. 
	 * 
	 * @see #getVehicle(String)
	 */
	public Table getVehicles() {
		return vehicles;
	}
	
	/**
	 * Returns the list of names for the vehicles in the layer.
	 * 
	 * @return		The array of vehicle names.
	 */
	public String[] getVehicleNames() {
		return vehicles.getKeys();
	}
	
	/**
	 * Sets/adds a {@link Vehicle} with the given identifier key. It will store the vehicle
	 * in the layer using a reference, and assign the layer as a {@link ChangeListener} to 
	 * it. It will also update the vehicles time in the layer, like {@link #setTime(double)}.
	 * 
	 * @param key		The vehicle reference identifier.
	 * @param vehicle	The vehicle reference.
	 */
	public void setVehicle(String key, Vehicle vehicle) {	
		final Vehicle oldVehicle = getVehicle(key);
		
		// Identity comparison means re-adding the same object does nothing, so no second listener
		// is registered.
		if(oldVehicle != vehicle) {
			if(oldVehicle != null) {
				// The old vehicle is detached as a listener, so it can no longer trigger repaints
				// of this layer.
				vehicles.remove(key, 16);
				oldVehicle.removeChangeListener(this);
			}
			
			if(vehicle != null) {
				// A new vehicle takes the layer time before it is stored, so it draws at the same
				// time as the others.
				vehicle.setTime(getTime());
				vehicle.addChangeListener(this);
				vehicles.put(key, vehicle, 16);
			}
			
			// Subclasses are notified before refresh, and refresh clears any selection that
			// belonged to a removed vehicle.
			vehiclesUpdated();
			
			refresh();
		}
	}

	/**
	 * (Re)creates and adds a {@link Vehicle} from the given table description, with the given 
	 * identifier key. It is equivalent to obtaining the {@link Vehicle} table reference from
	 * {@link #useVehicle(String)} and then assigning it a new table, but without messing with
	 * a reference to the vehicle.
	 * 
	 * @param key		The vehicle identifier.
	 * @param table		The table description for the vehicle.
	 */
	public final void setVehicle(String key, Table table) {
		if(table != null) {
			final Vehicle vehicle = useVehicle(key);
			vehicle.setValues(table);
		}
	}
	
	/**
	 * (Re)creates and adds a {@link PointingPos} for the {@link Vehicle} with the given
	 * identifier key. The pointing position will be added to the {@link Vehicle}s entries
	 * with the given point key. 
	 * 
	 * @param vehicleKey	The vehicle identifier.
	 * @param key			The pointing position identifier.
	 * @param table			The table to configure the pointing from in KEY_VALUE format.
	 */
	public final void setVehiclePoint(String vehicleKey, String key, Table table) {
		if(table != null) {
			final Vehicle vehicle = useVehicle(vehicleKey);
			final Vehicle.PointingPos point = vehicle.usePointingPos(key);
			point.setValues(table);
		}
	}
	
	/**
	 * Returns the {@link PointingPos} in a vehicle whose identifier is the given key. The method
	 * returns the pointing position in a table format. 
	 * 
	 * @param vehicleKey	The vehicle identifier.
	 * @param pointKey		The pointing position identifier.
	 * @return				Table KEY_VALUE and format for the {@link PointingPos} or <code>null</code> 
	 * 						if no such pointing position exists in the specified vehicle entry. 
	 * 
	 * @see #setVehiclePoint(String, String, Table)
	 * @see nxm.sys.lib.Vehicle.PointingPos#toTable()
	 */
	public final Table getVehiclePoint(String vehicleKey, String pointKey) {
		Vehicle vehicle = getVehicle(vehicleKey);
		Vehicle.PointingPos point = vehicle == null ? null : vehicle.getPointingPos(pointKey);
		return point == null ? null : point.toTable();
	}
	
	/**
	 * Returns the current layer's data for a given vehicle entry. Note, that the method
	 * returns a direct internal reference of the layer's data. You should not modify that
	 * directly...
	 * 
	 * @param key		The identifier of the vehicle entry.
	 * @return			The current layer's vehicle entry, or <code>null</code> if no such entry.
	 */
	public Vehicle getVehicle(String key) {
		return (Vehicle) vehicles.get(key);
	}
	
	/**
	 * Returns the vehicle corresponding to the given identifier as a table.
	 * 
	 * @param key	The vehicle identifier.
	 * @return		the vehicle as a table in KEY_VALUE format, or <code>null</code>
	 * 				if a vehicle with the given id was not found. 
	 * 
	 * @see #setVehicleTable(String, Table)
	 */
	public final Table getVehicleTable(String key) {
		Vehicle vehicle = getVehicle(key);
		return vehicle == null ? null : vehicle.toTable();
	}
	
	/**
	 * Sets the data of the given vehicle entry from the given table. It is the same
	 * as simply calling {@link #setVehicle(String, Table)}
	 * 
	 * @param key		The vehicle identifier.
	 * @param snap		The table to make the vehicle description from.
	 */
	public final void setVehicleTable(String key, Table snap) {
		setVehicle(key, snap);
	}
	
	/**
	 * Adds a new vehicle with the given identifier key. Same as {@link #setVehicle(String, Vehicle)}
	 * 
	 * @param key		The vehicle identifier.
	 * @param vehicle	The vehicle reference to add.
	 * 
	 */
	public final void addVehicle(String key, Vehicle vehicle) {
		setVehicle(key, vehicle);
	}
	
	/**
	 * removes a vehicle with the given identifier key. Same as calling
	 * {@link #setVehicle(String, Vehicle)} with a <code>null</code> vehicle.
	 * 
	 * @param key		The vehicle identifier.		
	 * 
	 */
	public final void removeVehicle(String key) {
		setVehicle(key, (Vehicle) null);
	}

	
	/**
	 * Removes all current vehicles from the layer.
	 */
	public void removeAllVehicles() {
		if(!vehicles.isEmpty()) {
			// Vehicles removed here stay registered with this layer as change listeners, unlike
			// when removed through setVehicle.
			vehicles.clear(16);
			vehiclesUpdated();
			refresh();
		}
	}
	
	/**
	 * Triggered when the vehicles have changed. Derivative classes should override
	 * it if they need to take specific actions when the vehicles change.
	 */
	protected void vehiclesUpdated() {
		// by default do nothing.
	}

	
	/**
	 * The possible cone drawing modes. See the {@link MX} for more details.
	 */
	public static final String coneModeList = "Both,Vertical,Horizon";

	/**
	 * Sets the cone drawing mode. Applicable modes: "Both, Vertical, Horizon".
	 * These specify if to draw only the vertical sides of the cone ("Vertical"),
	 * it's base ("Horizon"), or both ("Both"). By default it's set to "Both".
	 * 
	 * @param mode the drawing mode, one of {@link #coneModeList}.
	 */
	public void setConeMode(String mode) {
		// An unknown mode name keeps the current mode, so nothing changes and no repaint happens.
		int m = Parser.find(coneModeList, mode, coneMode, -2, 1);
		if (m != coneMode) {
			coneMode = m;
			refresh();
		}
	}

	/**
	 * Gets the cone drawing mode. Possible values: "Both, Vertical, Horizon".
	 * These specify if to draw only the vertical sides of the cone ("Vertical"),
	 * it's base ("Horizon"), or both ("Both"). By default it's set to "Both".
	 * 
	 * @return the current cone drawing mode, one of {@link #coneModeList}.
	 */
	public String getConeMode() {
		return Parser.get(coneModeList, coneMode, -2);
	}

	/**
	 * Sets the cones (beam markers) to be drawing as filled or unfilled.
	 * 
	 * @param fill <code>true</code> if the cones should be filled.
	 */
	public void setConeFill(boolean fill) {
		if(fill != coneFill) {
			coneFill = fill;
			refresh();
		}
	}

	/**
	 * Checks if the cones (beam markers) are set to be drawing as filled or unfilled.
	 * 
	 * @return <code>true</code> if the cones are set to be filled, or <code>false</code>
	 * if they are set to drawing unfilled.
	 */
	public boolean getConeFill() {
		return coneFill;
	}

	@Override
	/**
	 * Resets the internal coordinate range to the maximum 3D cartesian extents
	 * of the layer to a zero range (x = [-180, 180] degrees, y = [-90, 90] degrees, z = [0,0]).
	 * 
	 * @see #findFullRange()
	 */
	public void findRange() {
		x1 = -180.0; x2 = 180.0;
		y1 = -90.0; y2 = 90.0;
		z1 = 0.0; z2 = 0.0;
	}

	@Override
	public void findFullRange() {
		findFullRange(pf);
	}
	
	/**
	 * Checks if the layer includes the given flag either directly or as part of a chain of flags
	 * within the same mask.
	 * 
	 * @param mask	The flags bitmask value to check.
	 * @return `true` if the flags are set, or else `false`.
	 * 
	 * @see #getFlagsMask()
	 */
	protected boolean is(int mask) {
		return (flags & mask) != 0;
	}
	
	
	
	// ---------------------------------------------------------------------------------
	// Utilities for handling hiding vehicle items (sites/markers) during drawing
	// ---------------------------------------------------------------------------------
	
	/**
	 * Checks if the given vehicle is set to be visible or not. 
	 * 
	 * @param v		the vehicle to check
	 * @return 		`true` if the vehicle is set to be visible, or else <code>false</code>
	 * 
	 * @see #isVisible(nxm.sys.lib.Vehicle.Location)
	 */
	private boolean isVisible(Vehicle v) {
		Object attr = v.getAttribute("VISIBLE");
		// A missing VISIBLE attribute means visible, and any other value is tested with
		// StringUtil.isTrue.
		return attr == null ? true : StringUtil.isTrue(attr.toString());
	}
	
	/**
	 * Checks if the given vehicle location (marker or site) is set to be visible or not. 
	 * 
	 * @param loc		the vehicle location to check
	 * @return 			<code>true</code> if the vehicle is set to be visible, or else <code>false</code>
	 * 
	 * @see #isVisible(Vehicle)
	 */
	private boolean isVisible(Vehicle.Location loc) {
		Object attr = loc.getAttribute("VISIBLE");
		return attr == null ? true : StringUtil.isTrue(attr.toString());
	}
	
	
	
	// ---------------------------------------------------------------------------------
	// Utilities for footprint opaqueness
	// ---------------------------------------------------------------------------------
	
	/**
	 * Sets the opaqueness of footprints, as a percent scale range 0%-100%. Adjust
	 * the value if the footprint is hiding all the layers below it...
	 * 
	 * @param alpha		The percent value of the footprint fill color opaqueness. 
	 */
	public void setOpaqueness(int alpha) {
		// The percent value is converted to an 8-bit alpha, and setAlpha repaints only if it
		// changed.
		setAlpha(MColor.pct2alpha(alpha));
	}
	
	/**
	 * Gets the opaqueness of the footprint fill color, on a 0%-100% scale range.
	 * 
	 * @return		The opaqueness as a percent scale value between 0% and 100%. 
	 * 
	 * @see #setOpaqueness(int)
	 * @see #getAlpha()
	 * @see #setAlpha(int)
	 */
	public int getOpaqueness() {
		return MColor.alpha2pct(fillAlpha);
	}
	
	/**
	 * Sets the alpha transparency level for footprint markers.
	 * 
	 * @param alpha		The 8-bit alpha transparency value (0--255)
	 * 
	 * @see #getAlpha()
	 * @see #setOpaqueness(int)
	 */
	public void setAlpha(int alpha) {
		if(alpha == fillAlpha) return;
		fillAlpha = alpha;
		refresh();
	}
	
	/**
	 * Returns the current alpha transparency value for footprint markers.
	 * 
	 * @return		The 8-bit alpha transparency value (0--255)
	 * 
	 * @see #setAlpha(int)
	 * @see #getOpaqueness()
	 */
	public int getAlpha() {
		return fillAlpha;
	}
	
	
	// ---------------------------------------------------------------------------------
	// Vehicle Drawing Routines
	// ---------------------------------------------------------------------------------
	

	@Override
	public void draw(int mode) {
		draw(mode, true);
	}
	
	/**
	 * Draws the vehicle layer
	 * 
	 * @param mode				the layer alteration mode, defined by {@link Alter}
	 * @param drawVehicles		Whether to draw the vehicle symbols.
	 */
	protected void draw(int mode, boolean drawVehicles) {
		super.draw(mode);
	
		// With drawVehicles false only the inherited layer drawing runs, which lets subclasses
		// draw just the base.
		if(!drawVehicles) return;
		
		// Get keys for vehicles
		String[] vk = getVehicleNames();

		for(int i=0; i<vk.length; i++) {
			Vehicle vehicle = getVehicle(vk[i]);
			// Hidden vehicles are skipped, including their cones, footprints and horizon.
			if(isVisible(vehicle)) drawVehicle(vehicle);
		}
	}

	/**
	 * Draws a single vehicle considering to current time. It draws both 
	 * the location and site of the vehicle, as well as the ground footprint
	 * (if available) and a horizon circle, as configurem, and it also displays 
	 * one or more pointing areas.
	 * 
	 * @param vehicle		The vehicle to draw.
	 */
	protected void drawVehicle(Vehicle vehicle) {
		drawVehicle(vehicle, null, cangle, crange, Double.NaN);
	}
	
	/**
	 * Draws a single vehicle considering to current time. It draws both 
	 * the location and site of the vehicle, as well as the ground footprint
	 * (if available) and a horizon circle, as configurem, and it also displays 
	 * one or more pointing areas.
	 *  
	 * @param vehicle		The vehicle to draw.
	 * @param point			the pointing position, or <code>null</code> to apply individually
	 * 						to each of the vehicle's {@link PointingPos} entries as defined in 
	 * 						{@link Vehicle#getPointingPos(String)}.
	 * @param coneAngle		the cone opening angle (deg), or <code>NaN</code> to apply individually
	 * 						as defined for each pointing position.
	 * @param coneRange		the cone range (m), starting from the vehicle site, or <code>NaN</code> 
	 * 						to use a zero range.
	 * @param ellipseRadius	The opening angle to draw as an ellipse, dependent on the scale of the projection.
	 * 						or <code>NaN</code> to apply individually as defined for each pointing position.

	 * @see #drawLabel(Position, String, Line)
	 */
	protected void drawVehicle(Vehicle vehicle, Position point, 
			double coneAngle, double coneRange, double ellipseRadius) {
		
		final Vehicle.Location loc = vehicle.getLocation();
		final Vehicle.Location site = vehicle.getSite();
		final Position pos = loc.getPos();

		
		// Cone pointings
		
		String[] points = vehicle.getPointingPosNames();
		if(is(FOOTPRINT)) {
			for(int i=0; i<points.length; i++) {
				Vehicle.PointingPos ptable = vehicle.getPointingPos(points[i]);
				if(isVisible(ptable)) {
					Position p = point != null ? point : ptable.getPos();
					// x == x is false only for NaN, so a NaN argument falls back to the pointing
					// position's own cone angle.
					double a = coneAngle == coneAngle ? coneAngle : ptable.getConeAngle();
					// A NaN range draws the cone with zero range, not with a per-pointing value.
					double r = coneRange == coneRange ? coneRange : 0.0;
					
					// A NaN ellipse radius falls back to the pointing position's own radius.
					final double re = ellipseRadius == ellipseRadius ? ellipseRadius : ptable.getRadius();
					final double[][] fp = ptable.getFootprint();
					// A pointing with no positive angle, no positive radius and no footprint is
					// skipped entirely, including its label.
					if (a > 0.0 || re > 0.0 || fp != null) {	
						final Line cl = line.copy();
						setLineColor(cl, "COLOR", vehicle, ptable);
						if(coneFill) {
							// Bit 8 is OR-ed into the line type on a copy of the layer line, so
							// the layer's own line is left unchanged.
							cl.setType(cl.getTypeInt() | 8);
							cl.setFillColor(MColor.getColor(cl.getColor(), fillAlpha));
						}
						// Drawing precedence is footprint polygons first, then the ellipse, then
						// the cone. Each footprint row is read as flat triples, so its length / 3
						// gives the point count.
						if (fp != null) {
							for(int k=0; k<fp.length; k++)
								MP.drawLineLonLat(fp[k], 0, 3, fp[k].length / 3, cl);
						}	
						else if(re > 0.0)
							MP.drawEllipse(p.getLon(), p.getLat(), 0, re, re, 0, -1, cl);	
						else
							MP.drawCone(pos, p, conic, cdiv, a, r, cl, coneMode);	
						drawLabel(vehicle, ptable, cl, p);
					}
				}
			}
		}
		
		// A fresh copy is used here because cl above is scoped to each pointing and already has
		// per-pointing colors and fill.
		final Line cl = line.copy();

		// Deal with horizon display here	
				
		setLineColor(cl, "HORIZONCOLOR", vehicle, null);
		
		if(is(MARKERS)) { 
			drawLabel(vehicle, loc, cl, null); 
			drawLabel(vehicle, site, cl, null);
		}

		if(is(HORIZON)) {
			double ce = loc.getRadius();
			// A positive location radius replaces the computed altitude-based horizon circle with
			// a fixed ellipse.
			if(ce > 0.0) MP.drawEllipse(pos.getLon(), pos.getLat(), 0, ce, ce, 0, -1, cl);
			else drawHorizon(pos, cl);	
		}
	}
	
	/**
	 * Helper method to draw a vehicle location marker. If the vehicle or location is hidden, then doesn't
	 * do anything. See also {@link #isVisible(Vehicle)} and {@link #isVisible(nxm.sys.lib.Vehicle.Location)};
	 * 
	 * @param vehicle	The vehicle maker belongs to.
	 * @param marker	The drawing description object.
	 * @param line		The drawing properties.
	 * @param position	The screen position to draw it (optional). If not specified
	 * 					the method will use the marker's current position.
	 */
	private void drawLabel(Vehicle vehicle, Vehicle.Location marker, Line line, Position position) {
		// Hidden vehicles and hidden locations both draw nothing, neither symbol nor text.
		if(!isVisible(vehicle)) return;
		if(!isVisible(marker)) return;
		
		// Deal with labels here...
		String lab = marker.getLabel();
		Position p = position != null ? position : marker.getPos();
		Line myLine = line.copy();
		// A null label becomes empty, so the symbol is still drawn with no text.
		if(lab == null) lab = "";
		setLineColor(myLine, "COLOR", vehicle, marker);
		setLineSymbol(myLine, vehicle, marker);
		// The heading is set from the position after setLineSymbol, so it overrides any
		// SYMBOLHEADING attribute.
		myLine.setSymbolHeading((float) p.getHeading());
		drawLabel(p, lab, myLine);
	}

	/**
	 * Draws a line label...
	 * 
	 * @param pos		The screen position to draw the line.
	 * @param label		The label text to draw.
	 * @param line		The line description.
	 */
	protected void drawLabel(Position pos, String label, Line line) {
		// There is nothing to draw on without a graphics context, for example before the plot is
		// painted.
		if (MP.gc == null) return;
		final MPoint xy = MP.getPoint(pos);
		
		// Clip and exit if outside
		if (xy.x < MP.ix1 || xy.x > MP.ix2) return;
		if (xy.y < MP.iy1 || xy.y > MP.iy2) return;
		
		int symbolHalfsize = 0;
		MP.gc.setColor(line.getColor());
		if(line.getSymbol() != null) {
			symbolHalfsize = line.getSymbol().getSize() / 2;
			line.getSymbol().draw(xy.x, xy.y, MP.gc);
		}
		
		if(label != null) {
			// The layer name is passed as the width string, but with rightAlign false that string
			// is never measured.
			int xoff = getLabelxoffset(symbolHalfsize, false, name);
			if(label.indexOf('\n') < 0) MP.gc.drawString(label, xy.x + xoff, xy.y + line.getRadius());
			else {
				final String[] lines = label.split("\n");
				// Multi-line labels are stacked one font height apart below the first line.
				final int h = MP.gc.getFontMetrics().getHeight();
				for(int i=0; i<lines.length; i++) MP.gc.drawString(lines[i], xy.x + xoff, xy.y + line.getRadius() + i * h);
			}
		}		
	}
	
	
	/**
	 * Computes the horizontal label offset from the symbol; right aligned labels
	 * are placed to the left of the symbol using the text width of the given string.
	 */
	private int getLabelxoffset(int symbolSize, boolean rightAlign, String s) {
		if (MP.gc == null) return -1;
		int xoff = 2 + symbolSize;
		// Text width is measured on the default-encoded bytes but with s.length() as the count, so
		// multibyte characters may be cut off.
		if(rightAlign) xoff = -1 * (2 + MP.gc.getFontMetrics().bytesWidth(s.getBytes(), 0, s.length()) + symbolSize);
		return xoff;
	}
	
	/**
	 * Draws a point location as a cross with a label.
	 * 
	 * @param cl		The line description.
	 * @param xy		The screen point to draw at.
	 * @param lab		The label text to draw.
	 */
	protected void drawPoint(Line cl, MPoint xy, String lab) {
		if (MP.gc == null) return;
		// Screen clip here...
		if (xy.x < MP.ix1 || xy.x > MP.ix2) return;
		if (xy.y < MP.iy1 || xy.y > MP.iy2) return;
		int r = cl.getRadius();
		// These two diagonals of half-size r form an X centred on xy, and the label is placed at
		// the lower-right corner.
		MP.gc.drawLine(xy.x - r, xy.y - r, xy.x + r, xy.y + r);
		MP.gc.drawLine(xy.x - r, xy.y + r, xy.x + r, xy.y - r);
		MP.gc.drawString(lab, xy.x + r, xy.y + r);
	}
	
	private void drawHorizon(Position pos, Line line) {
		MP.drawCircleLonLat(pos.lon, pos.lat, computeHorizonDistance(pos.alt), -1, line);
	}
	
	/**
	 * Computes the horizon distance at given altitude.
	 * 
	 * @param alt		Altitude in meters.
	 * @return			Horizon distance in degrees.
	 */
	public double computeHorizonDistance(double alt) {
		double r = 6378137.0;		// Radius of the Earth
		// The Earth radius is r, and asin(r / (alt + r)) is the angle between the local vertical
		// and the tangent line to the horizon. The horizon arc is 90 degrees minus that angle. At
		// alt = 0 the result is 0 degrees. At alt = r the ratio is 0.5, asin gives 30, and the
		// result is 60 degrees. For alt below -r the ratio leaves [-1, 1] and asin returns NaN.
		return 90.0 - Math.toDegrees(Math.asin(r / (alt + r)));	
	}

	/**
	 * Gets all vehicle markes (locations and pointings) in an array.
	 * 
	 * @return			the array of all vehicle points
	 */
	protected final Vehicle.Location[] getAllLocations() {
		final Vector<Vehicle.Location> vm = doGetAllLocations();
		// The shared empty array lets toArray allocate one array of the right size.
		return vm.toArray(EMPTY_LOCATION_ARRAY);	
	}
	
	/**
	 * Gets all vehicle locations (locations and pointings) in a vector.
	 * 
	 * @return			the array of all vehicle points
	 */
	protected Vector<Vehicle.Location> doGetAllLocations() {
		// The capacity of 8 per vehicle is only a sizing hint. Each vehicle adds its location, its
		// site and every pointing position.
		final Vector<Vehicle.Location> vv = new Vector<Vehicle.Location>(vehicles.size() * 8);

		String[] vk = getVehicleNames();

		// Get current vehicle markers here...
		for(int i=0; i<vk.length; i++) {
			Vehicle v = getVehicle(vk[i]);
			vv.add(v.getLocation());
			vv.add(v.getSite());
			String[] pk = v.getPointingPosNames();
			for(int j=0; j<pk.length; j++) {
				Vehicle.PointingPos p = v.getPointingPos(pk[j]);
				vv.add(p);
			}
		}
		
		return vv;
	}

	@Override 
	/**
	 * Repaints the vehicle layer and checks if the selected site or location 
	 * has become invalid (e.g. missing from the vehicles list). If that is the
	 * case cancel the selection of that location.
	 */
	public void refresh() {
		checkSelection();
		super.refresh();
	}
	
	/**
	 * Checks and fixes a current location selection that might have become invalid, 
	 * e.g. after removing a vehicle that the selected location may have belonged to.
	 */
	private void checkSelection() {
		if(selected == null) return;
		// Membership is rebuilt from all current vehicles, so a selection whose vehicle or
		// pointing was removed is cleared before repainting.
		if(!doGetAllLocations().contains(selected)) selected = null;
	}

	/**
	 * Gets the currently selected vehicle location. 
	 * 
	 * @return 		The currently selected vehicle location.
	 * 
	 * @see #setSelected(nxm.sys.lib.Vehicle.Location)
	 */
	public Vehicle.Location getSelected() {
		return selected;
	}

	
	/**
	 * Sets the layer's highlighted to the given vehicle. Specifying <code>null</code> 
	 * clearse (deselects) any currently selected vehicle. 
	 * 
	 * @param location	The vehicle location to select.
	 * @see #getSelected()
	 * 
	 * @see #selectNearest2D(Position)
	 * @see #selectNearest3D(Position)
	 * @see #clearSelected()
	 */
	public void setSelected(Vehicle.Location location) {
		// Repeating the same selection returns early and avoids a repaint.
		if(selected == location) return;
		// Only a location that belongs to a vehicle in this layer may be selected; anything else
		// throws. null always clears the selection.
		if(location != null) {
			if(!doGetAllLocations().contains(location)) throw new MidasException(getName() + ": Invalid location setSelected(" + location + "), location "
					+ "does not match any of the vehicles in this layer.");
		}
		selected = location;
		refresh();
	}
	
	/**
	 * Resets or clears the currently selected vehicle to none. 
	 * 
	 * @see #setSelected(nxm.sys.lib.Vehicle.Location)
	 */
	public final void clearSelected() {
		setSelected(null);
	}
	
	/**
	 * Finds (selects) the vehicle nearest to the current screen position.
	 * Returns a reference to the new selected vehicle. 
	 * 
	 * @param refpos	Reference position withing 2D screen coordinates (same units as [P,T])
	 * @return			Reference to the new selected vehicle.
	 * 
	 * @see #selectNearest3D(Position)
	 * @see #getNearest2D(Position)
	 * @see #selectNearestPoint(Position)
	 * @see #clearSelected()
	 */
	public final Vehicle.Location selectNearest2D(Position refpos) {
		return selectNearest2D(refpos, -1.0);
	}

	/**
	 * Finds (selects) the vehicle nearest to the current real coordinate position.
	 * Returns a reference to the new selected vehicle. 
	 * 
	 * @param refpos	Reference position withing 3D real coordinates
	 * @return			Reference to the new selected vehicle.
	 * 
	 * @see #selectNearest2D(Position)
	 * @see #getNearest3D(Position)
	 * @see #selectNearestPoint(Position)
	 * @see #clearSelected()
	 */
	public final Vehicle.Location selectNearest3D(Position refpos) {
		return selectNearest3D(refpos, -1.0);
	}
	
	/**
	 * Finds (selects) the vehicle nearest to the current screen position.
	 * Returns a reference to the new selected vehicle. 
	 * 
	 * @param refpos	Reference position withing 2D screen coordinates (same units as [P,T])
	 * @return			Reference to the new selected vehicle.
	 * 
	 * @see #selectNearest3D(Position)
	 * @see #getNearest2D(Position)	
	 * @see #selectNearestPoint(Position)
	 * @see #clearSelected()
	 */
	public final Vehicle.Location selectNearestPoint(Position refpos) {
		return selectNearestPoint(refpos, -1);
	}
	
	/**
	 * Returns the {@link Vehicle.Location} nearest to the current screen position.
	 * 
	 * @param refpos	Reference position withing 2D screen coordinates (same units as [P,T])
	 * @return			Reference to nearest vehicle location or null if not within range.
	 * 
	 * @see #getNearest3D(Position)	
	 * @see #selectNearest2D(Position)
	 * @see #getNearestPoint(Position)
	 */
	public final Vehicle.Location getNearest2D(Position refpos) {
		return getNearest2D(refpos, -1.0);
	}
	
	/**
	 * Returns the {@link Vehicle.Location} nearest to the current real coordinate position.
	 * 
	 * @param refpos	Reference position withing 3D real coordinates
	 * @return			Reference to nearest vehicle location or null if not within range.
	 * 
	 * @see #getNearest2D(Position)	
	 * @see #selectNearest3D(Position)
	 * @see #getNearestPoint(Position)
	 */
	public final Vehicle.Location getNearest3D(Position refpos) {
		return getNearest3D(refpos, -1.0);
	}
	
	/**
	 * Returns the {@link Vehicle.Location} nearest to the current screen position.
	 * 
	 * @param refpos	Reference position withing 2D screen coordinates (same units as [P,T])
	 * @return			Reference to nearest vehicle location or null if not within range.
	 * 
	 * @see #getNearest2D(Position)	
	 * @see #selectNearestPoint(Position)
	 * @see #getNearest3D(Position)
	 */
	public final Vehicle.Location getNearestPoint(Position refpos) {
		return getNearestPoint(refpos, -1);
	}
	
	/**
	 * Finds (selects) the vehicle nearest to the current screen position.
	 * Returns a reference to the new selected vehicle. 
	 * 
	 * @param refpos	Reference position withing 2D screen coordinates (same units as [P,T])
	 * @param range		Maximum search range. If negative, no range.
	 * @return			Reference to the new selected vehicle.
	 * 
	 * @see #selectNearest2D(Position)
	 * @see #getNearest2D(Position, double)
	 * @see #selectNearestPoint(Position, int)
	 * @see #clearSelected()
	 */
	public final Vehicle.Location selectNearest2D(Position refpos, double range) {
		setSelected(getNearest2D(refpos, range));
		return getSelected();
	}
	
	/**
	 * Finds (selects) the vehicle nearest to the given real coordinate position.
	 * Returns a reference to the new selected vehicle. 
	 * 
	 * @param to	The position withing 3D real coordinates
	 * @param r_max	Maximum search range. If negative, no range.
	 * @return			Reference to the new selected vehicle.
	 * 
	 * @see #selectNearest3D(Position)
	 * @see #getNearest3D(Position,double)
	 * @see #selectNearest2D(Position, double)
	 * @see #clearSelected()
	 */
	public final Vehicle.Location selectNearest3D(Position to, double r_max) {
		setSelected(getNearest3D(to, r_max));
		return getSelected();
	}
	
	/**
	 * Finds (selects) the vehicle nearest to the given screen position.
	 * Returns a reference to the new selected vehicle. 
	 * 
	 * @param refpos	The position withing 3D real coordinates
	 * @param ds	Maximum search range. If negative, no range.
	 * @return			Reference to the new selected vehicle.
	 * 
	 * @see #selectNearest3D(Position)
	 * @see #getNearest3D(Position,double)
	 * @see #selectNearest2D(Position, double)
	 * @see #clearSelected()
	 */
	public final Vehicle.Location selectNearestPoint(Position refpos, int ds) {
		setSelected(getNearestPoint(refpos, ds));
		return getSelected();
	}
	
	/**
	 * Finds the vehicle nearest to the current screen position.
	 * 
	 * @param refpos	Reference position withing 2D screen coordinates (same units as [P,T])
	 * @param range		Maximum search range (deg)
	 * @return			Reference to nearest vehicle location or null if not within range.
	 * 
	 * @see #getNearest2D(Position)	
	 * @see #selectNearest2D(Position, double)
	 * @see #getNearest3D(Position, double)
	 */
	public final Vehicle.Location getNearest2D(Position refpos, double range) {
		return getNearest(refpos, range, true);
	}
	
	/**
	 * Finds the vehicle nearest to the given real position.
	 * 
	 * @param to	The position withing 3D real coordinates
	 * @param r_max		Maximum search range. If negative, no range.
	 * @return			Reference to nearest vehicle location or null if not within range.
	 * 
	 * @see #getNearest3D(Position)	
	 * @see #selectNearest3D(Position, double)
	 * @see #getNearest2D(Position, double)
	 */
	public final Vehicle.Location getNearest3D(Position to, final double r_max) {
		return getNearest(to, r_max, false);
	}
	
	/**
	 * Finds the vehicle nearest to the given screen position.
	 * 
	 * @param refpos	Reference position withing 2D screen coordinates (same units as [P,T])
	 * @param ds		Maximum Pixel search range. If negative, no range.
	 * @return			Reference to nearest vehicle location or null if not within range.
	 * 
	 * @see #getNearest2D(Position, double)	
	 * @see #selectNearestPoint(Position)
	 * @see #getNearest3D(Position,double)
	 */
	public Vehicle.Location getNearestPoint(Position refpos, int ds) {
		// A position with reference frame 0 is converted in place, so the caller's refpos is
		// changed by this lookup.
		if(refpos.referenceFrame == 0) refpos.car2geo();		
		Vehicle.Location[] pts = getAllLocations();
		Vehicle.Location sp = null;
		// ds is compared against squared pixel distances, so it is squared here. With no range
		// given the limit is 25 pixels, i.e. 625 squared. For example, ds = 10 allows matches
		// under 100.
		if(ds < 0) ds = 25*25;
		else ds *= ds;
		MPoint mr = MP.getPoint(refpos);
		int ax = mr.x, ay = mr.y;
		
		for(int i=0; i<pts.length; i++) {
			MPoint mp = MP.getPoint(pts[i].getPos());
			int bx = mp.x, by = mp.y;
			// Points projecting outside the plot area are skipped even when they are closer than
			// the current best.
			if(MP.isInRange(bx, by)) {
				int dx = ax - bx, dy = ay - by;
				int d = dx*dx + dy*dy;
				// The strict "<" keeps the first of two equally near points, and lowering ds to d
				// makes the limit tighten as nearer points are found.
				if(d < ds) {
					sp = pts[i];
					ds = d;
				}
			}
		}
		
		return sp;
	}
	
	/**
	 * Finds the vehicle nearest to the given position.
	 * 
	 * @param refpos	Reference position withing 3D real coordinates
	 * @param r			Maximum search range. If negative, no range.
	 * @param flat		Whether to find nearest in vertical projection over horizon 
	 * 					surface, or in real 3D space.
	 * @return			Reference to nearest vehicle location or null if not within range.
	 * 
	 * @see #getNearest2D(Position, double)
	 * @see #getNearest3D(Position, double)
	 * 
	 */
	protected Vehicle.Location getNearest(Position refpos, double r, boolean flat) {
		// A position with reference frame 0 is converted in place, so the caller's refpos is
		// changed by this search.
		if(refpos.referenceFrame == 0) refpos.car2geo();
		
		Vehicle.Location[] locs = getAllLocations();
		Vehicle.Location sp = null;
		// A negative range means no limit; r then shrinks to the best distance found so far, so
		// each later match must be at least as close.
		if(r < 0.0) r = Double.MAX_VALUE;

		Position pa, pb;
		pa = newPos(refpos, flat);
		
		for(int i=0; i<locs.length; i++) {
			pb = newPos(locs[i].getPos(), flat);
			// Distance is measured from refpos itself, not from the flattened pa, so with flat
			// true only the candidate's altitude is dropped. The "<=" test means a later location
			// at an equal distance replaces an earlier one.
			double d = Transform.greatArc(refpos, pb);
			// This runs on pa on every pass and its result is not used by the distance test above.
			pa.car2geo();
			if (d <= r) {
				r = d;
				sp = locs[i];
			}
		}
		
		return sp;
	}
	
	
	private Position newPos(Position refpos, boolean flat) {
		// The flat variant puts the point at altitude 0, so only latitude and longitude affect the
		// arc distance.
		if(flat) return Position.fromGeo(0.0, refpos.lat, refpos.lon); 
		else return Position.fromGeo(refpos.alt, refpos.lat, refpos.lon);
	}
	  
	
	private Object getAttr(String name, Vehicle vehicle, Vehicle.Location loc, Object def) {
		// The location attribute takes priority, then the vehicle attribute, then def. A null loc
		// goes straight to the vehicle.
		Object value = loc == null ? null : loc.getAttributes().getO(name);
		if(value == null) value = vehicle.getAttributes().getO(name);
		if(value == null) value = def;	
	
		return value;
	}
	
	
	private void setLineColor(Line line, String colorKey, Vehicle vehicle, Vehicle.Location point) {
		final Vehicle.Location selected = getSelected();

		// Per-item colors apply only while nothing is selected. Once anything is selected, every
		// item is drawn in either the select color or the deselect color.
		if (selected == null) {
			Object color = getAttr(colorKey, vehicle,  point, null);
			// if no horizon color check location color.
			if (color == null)
				color = getAttr("COLOR", vehicle,  null, null);
			if (color != null)
				line.setColor(color);
		} 
		else {
			// The test is by identity. With a null point, as used for the horizon line, the
			// deselect color is always used while a selection exists.
			if (selected == point)
				line.setColor(selectColor);
			else
				line.setColor(deselectColor);
		}
	}
	
	private void setLineSymbol(Line line, Vehicle vehicle, Vehicle.Location point) {
		Object symbol = getAttr("SYMBOL", vehicle,  point, null);
		Object symbolSize = getAttr("SYMBOLSIZE", vehicle,  point, null);
		Object symbolFill = getAttr("SYMBOLFILL", vehicle,  point, null);
		Object symbolAngle = getAttr("SYMBOLHEADING", vehicle,  point, null);
		// Each attribute is applied only when it is present, so unset attributes keep whatever the
		// copied line already had.
		if (symbol != null)
			line.setSymbol(symbol); 	// TOFIX: sh/could be a MSymbol, or a Symbols.EId
		if(symbolSize != null)
			line.setSymbolSize(Convert.o2l(symbolSize));
		if(symbolFill != null)
			line.setSymbolFill(Convert.o2z(symbolFill));
		if(symbolAngle != null)
			line.setSymbolHeading(Convert.o2f(symbolAngle));	
	}

	/**
	 * Gets the footprint/cone cross-sectional profile.
	 * 
	 * @return		The current profile.
	 */
	public int getConic() {
		return conic;
	}

	/**
	 * Sets the footprint/cone cross-sectional profile
	 * 
	 * @param conic	The desired profile {@link MCurve#LINEAR}, {@link MCurve#CIRCULAR}
	 * 				{@link MCurve#SQUARE_CIRCULAR} or other curve supported by {@link MX}
	 * 				dereived classes. 
	 */
	public void setConic(int conic) {
		// Setters from here on store the value and repaint unconditionally; they do no range or
		// NaN check.
		this.conic = conic;
		refresh();
	}

	/**
	 * Returns the footprint/cone polygon ray count. Source Name is ConDiv.
	 *
	 * @return 		the number of sides of the footprint/cone markers.
	 */
	public int getConeDiv() {
		return cdiv;
	}

	/**
	 *
	 * Sets the footprint/cone polygon ray count. Source Name is ConDiv.
	 *
	 * @param n		the number of sides of the footprint/cone markers
	 */
	public void setConeDiv(int n) {
		this.cdiv = n;
		refresh();
	}

	/**
	 * Returns the cone opening angle, in deg. If unspecified, NaN
	 * is returned.
	 *
	 * @return 		the cone opening angle (deg), or NaN.
	 */
	public double getConeAngle() {
		return cangle;
	}

	/**
	 * Sets the cone opening angle, in deg. If set to NaN (default), it uses
	 * the cone angle of each pointing position.
	 *
	 * @param angle		The opening angle (deg).
	 */
	public void setConeAngle(double angle) {
		this.cangle = angle;
		refresh();
	}
	
	/**
	 * Returns the nominal range of the footprint from the vehicle.
	 * 
	 * @return		Distance to the footprint, or NaN if unsepcified.
	 * 
	 * @see #setConeRange(double)
	 * 
	 */
	public double getConeRange() {
		return crange; 
	}
	
	/**
	 * Sets the range from the vehicle site that the footrint should be
	 * projected to. See {@link #getConeRange()} for more details.
	 * 
	 * @param range		The footprint range, or NaN to use default (sky).
	 */
	public void setConeRange(double range) {
		crange = range;
		refresh();
	}
}
