/*
 * Keeps one main location, one site, a set of named pointing positions and an attribute table for
 * a vehicle, and tells registered ChangeListeners when any of them changes. Values are read from
 * and written to a Table under the keys LOCATION, SITE, POINTINGPOS (or POINTS on input),
 * ATTRIBUTES and TIME. Each nested location holds a reference back to its vehicle and calls the
 * vehicle's refresh and update when it changes. The vehicle's own time is the time of its main
 * location's position, and setTime copies that time to every other location through updateAll.
 */
package nxm.sys.lib;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class Vehicle {

    private final EventListenerList listeners = new EventListenerList();
    /**
     * One listener instance is shared by the vehicle's attribute table and by every LocationImpl's
     * attribute table, so a put into any of them fires a change event.
     */
    private final TableListener tblListener = new TableListener();
    /**
     * Context handed to StateVector when a state vector string is parsed; it is never null,
     * because a null argument is replaced with the shared Midas context.
     */
    protected final Object ref;
    protected final String className;
    protected final Location location;
    protected final Site site;
    protected final Table pointPosTbl;
    protected final Table attributes;

    public Vehicle(Object ref) {
        this("Vehicle", ref);
    }

    protected Vehicle(String className, Object ref) {
        this.className = className;
        this.ref = ref == null ? Shell.getSharedMidasContext() : ref;

        // These overridable factories run inside the constructor, so an override runs before any
        // subclass fields are set. tblListener is already set by its field initializer, and
        // LocationImpl's constructor depends on that.
        this.location = createLocation();
        this.site = createSite();
        this.pointPosTbl = new Table();
        this.attributes = new Table();

        // pointPosTbl gets no listener, so usePointingPos and the remove methods must call refresh
        // themselves.
        this.attributes.addListener(tblListener);
    }

    protected Location createLocation() {
        return new LocationImpl(this);
    }

    protected Site createSite() {
        return new SiteImpl(this);
    }

    public Vehicle(Object ref, Table tbl) {
        this(ref);
        setValues(tbl);
    }

    protected PointingPos createPointingPos(String name) {
        return new PointingPosImpl(this, name);
    }

    public void setValues(Table tbl) {
        if ( tbl != null ) {
            // A POINTS entry takes precedence; POINTINGPOS is used only when POINTS is absent,
            // which lets the output of toTable be read back in.
            Table points = tbl.containsKey("POINTS") ? tbl.getTable("POINTS") : tbl.getTable("POINTINGPOS");
            Table attributes = tbl.getTable("ATTRIBUTES");

            // Location and site are applied before TIME, and pointing positions after it. So
            // setTime's updateAll reaches only positions that already exist, and a newly created
            // pointing position takes the vehicle time only if its table sets POS.
            if ( tbl.containsKey("LOCATION") )
                getLocation().setValues(tbl.getTable("LOCATION"));
            if ( tbl.containsKey("SITE") )
                getSite().setValues(tbl.getTable("SITE"));
            if ( tbl.containsKey("TIME") )
                setTime(tbl.getD("TIME"));
            if ( points != null ) {
                String[] keys = points.getKeys();
                for(int i=0; i<keys.length; i++)
                    usePointingPos(keys[i]).setValues(points.getTable(keys[i]));
            }
            if ( attributes != null )
                this.attributes.merge(attributes);
        }
    }

    /**
     * Always writes POINTINGPOS and never POINTS, and TIME is read from the main location.
     */
    public Table toTable() {
        Table tbl = new Table();
        Table pts = new Table();

        tbl.put("LOCATION", location.toTable());
        tbl.put("SITE", site.toTable());
        tbl.put("POINTINGPOS", pts);
        tbl.put("ATTRIBUTES", getAttributes());
        tbl.put("TIME", getTime());

        String[] names = getPointingPosNames();
        for(int i=0; i<names.length; i++)
            pts.put(names[i], getPointingPos(names[i]).toTable());

        return tbl;
    }

    @Override
    public String toString() {
        return className + ": " + toTable();
    }

    public double getTime() {
        return getLocation().getTime();
    }

    public void setTime(double time) {
        // If the location has no position, getTime is NaN, and NaN != time is always true, so the
        // update always runs. The main location is set first because updateAll reads the new time
        // back from it.
        if ( time != getTime() ) {
            getLocation().setTime(time);
            updateAll();
            refresh();
        }
    }

    public Table getAttributes() {
        return attributes;
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, Object val) {
        // A null value removes the key instead of storing null, which matches
        // LocationImpl.setAttribute.
        if ( val == null )
            attributes.remove(key);
        else
            attributes.put(key, val);
    }

    public Location getLocation() {
        return location;
    }

    public Site getSite() {
        return site;
    }

    public String[] getPointingPosNames() {
        return pointPosTbl.getKeys();
    }

    public PointingPos getPointingPos(String name) {
        return (PointingPos) pointPosTbl.get(name);
    }

    /**
     * Returns the pointing position with the given name, creating it
     * if it does not exist yet.
     */
    public PointingPos usePointingPos(String name) {
        PointingPos kp = getPointingPos(name);
        if ( kp == null ) {
            kp = createPointingPos(name);
            pointPosTbl.put(name, kp);
            // Fires an event only when a position is created; fetching an existing one is silent.
            refresh();
        }
        return kp;
    }

    public void removePointingPos(String name) {
        if ( getPointingPos(name) != null ) {
            pointPosTbl.remove(name);
            refresh();
        }
    }

    public void removeAllPointingPos() {
        // Clearing an already empty set fires no event.
        if ( ! pointPosTbl.isEmpty() ) {
            pointPosTbl.clear();
            refresh();
        }
    }

    /**
     * Registers a change listener to receive change events
     * when the locations are added or changed.
     *
     * @param l change listener
     */
    public void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }

    /**
     * Removes the specified change listener so that it no longer
     * receives change events when the vehicle changes.
     *
     * @param l change listener
     */
    public void removeChangeListener(ChangeListener l) {
        listeners.remove(ChangeListener.class, l);
    }

    /**
     * Returns an array of all the change listeners
     * registered on this <b>Vehicle</b>.
     *
     * @return all of the <code>ChangeListener</code>s
     *          added or an empty
     *          array if no listeners have been added
     */
    public ChangeListener[] getChangeListeners() {
        return listeners.getListeners(ChangeListener.class);
    }

    /**
     * Notify all listeners that have registered interest for
     * notification on this event type.  The event instance
     * is lazily created.
     */
    protected void fireChangeEvent() {
        // The listener list holds pairs of the form class then listener. Walking down from
        // length-2 in steps of two visits the last-added listener first. With two listeners the
        // length is 4, so it checks index 2 and then index 0, calling t[3] and then t[1].
        Object[] t = listeners.getListenerList();
        ChangeEvent e = null;
        for (int i = t.length-2; i>=0; i-=2)
            if (t[i]==ChangeListener.class) {
                // Lazily create the event:
                if (e == null)
                    e = new ChangeEvent(this);
                ((ChangeListener)t[i+1]).stateChanged(e);
            }
    }

    /**
     * Notify listeners of a change.
     */
    protected void refresh() {
        fireChangeEvent();
    }

    private class TableListener implements Table.Listener {
        /**
         * Each put into a watched attribute table triggers refresh; reads cause nothing.
         */
        public boolean putAction(String key, Object t) {
            refresh();
            return false;
        }

        public boolean getAction(String key, Object t) {
            return false;
        }
    }

    /**
     * Copies the vehicle's time onto loc. When loc is the main location, the vehicle time is that
     * location's own time, so the call has no effect. Assigning a new position to the main
     * location therefore moves the vehicle time to that position's time without updating the
     * others.
     */
    protected void update(Location loc) {
        loc.setTime(getTime());
    }

    protected void updateAll() {
        update(getLocation());
        update(getSite());

        String[] pointingPosNames = getPointingPosNames();
        for(int i=0; i<pointingPosNames.length; i++)
            update(getPointingPos(pointingPosNames[i]));
    }

    /**
     * A Position is used as given; any other value is converted with Convert.o2t and then
     * Position.fromGeo.
     */
    private static Position toPosition(Object o) {
        return  o instanceof Position
                ?  (Position) o
                :  Position.fromGeo(Convert.o2t(o));
    }

    protected static void put(Table tbl, String n, Object o) {
        if ( o != null )
            tbl.put(n, o);
    }

    /**
     * Returns null for a null position so that the caller can skip the entry.
     */
    private static String toString(Position p) {
        return p == null ? null
                 : "{ALT=" + p.getAlt() +
                   ",LAT=" + p.getLat() +
                   ",LON=" + p.getLon() + "}";
    }

    /**
     * One serializer for every location kind: instanceof checks add FLINK for sites, and CANGLE
     * and RADIUS for pointing positions. RADIUS is written only for pointing positions, though
     * setValues reads it for any location.
     */
    static Table toTable(Location loc) {
        Table tbl = new Table();
        String lb = loc.getLabel();
        Position p = loc.getPos();

        if ( lb != null )
            tbl.put("LABEL", lb);
        if ( p != null )
            tbl.put("POS", toString(p));

        tbl.put("ATTRIBUTES", loc.getAttributes());

        if ( loc instanceof Site )
            tbl.put("FLINK", ((Site) loc).getLinkFreq());
        if ( loc instanceof PointingPos) {
            PointingPos ppos = (PointingPos) loc;
            tbl.put("CANGLE", ppos.getConeAngle());
            tbl.put("RADIUS", ppos.getRadius());
        }

        return tbl;
    }

    /**
     * Keys that are absent leave the matching value unchanged. POS is applied before SV, so when
     * both are present the state vector wins.
     */
    static void setValues(Location loc, Table tbl) {
        if ( tbl != null ) {
            Table attributes = tbl.getTable("ATTRIBUTES");

            if ( tbl.containsKey("POS") )
                loc.setPos(toPosition(tbl.getO("POS")));
            if ( tbl.containsKey("SV") )
                loc.setStateVector(tbl.getS("SV"));
            if ( tbl.containsKey("LABEL") )
                loc.setLabel(tbl.getS("LABEL"));
            if ( tbl.containsKey("RADIUS") )
                loc.setRadius(tbl.getD("RADIUS"));
            if ( attributes != null )
                loc.getAttributes().merge(attributes);

            if ( loc instanceof Site ) {
                Site site = (Site) loc;
                if ( tbl.containsKey("FLINK") )
                    site.setLinkFreq(tbl.getD("FLINK"));
            }
            if ( loc instanceof PointingPos ) {
                PointingPos kp = (PointingPos) loc;
                if ( tbl.containsKey("CANGLE") )
                    kp.setConeAngle(tbl.getD("CANGLE"));
            }
        }
    }

    public static interface Location {
        Table toTable();
        void setValues(Table tbl);
        Position getPos();
        void setPos(Position p);
        void setPos(Table tbl);
        void setPos(double lat, double lon, double alt);
        void setStateVector(StateVector sv);
        void setStateVector(String sv);
        double getTime();
        void setTime(double sec);
        Table getAttributes();
        Object getAttribute(String n);
        void setAttribute(String n, Object o);
        String getLabel();
        void setLabel(String label);
        double getRadius();
        void setRadius(double r);
    }

    public static class LocationImpl implements Location {

        protected final String className;
        protected final Vehicle vehicle;
        protected final Table attributes;
        protected String label;
        protected Position pos;
        protected double radius;

        LocationImpl(Vehicle vehicle) {
            this("Location", vehicle, "LOCATION");
        }

        protected LocationImpl(Vehicle vehicle, String label) {
            this("Location", vehicle, label);
        }

        protected LocationImpl(String className, Vehicle vehicle, String label) {
            this.className = className;
            this.vehicle = vehicle;
            this.label = label;
            this.attributes = new Table();
            // Because setPos ignores null, pos stays non-null here after construction unless a
            // subclass assigns it directly.
            this.pos = new Position(1);
            // Registers the vehicle's shared listener so that attribute puts on this location
            // notify the vehicle's listeners.
            this.attributes.addListener(vehicle.tblListener);
        }

        protected final Vehicle getVehicle() {
            return vehicle;
        }

        protected void refresh() {
            getVehicle().refresh();
        }

        public String toString() {
            return className + ": " + toTable();
        }

        public void setValues(Table tbl) {
            Vehicle.setValues(this, tbl);
        }

        public Object getAttribute(String n) {
            return attributes.get(n);
        }

        public Table toTable() {
            return Vehicle.toTable(this);
        }

        public double getTime() {
            return pos == null ? Double.NaN : pos.getTime();
        }

        public Position getPos() {
            return pos;
        }

        public Table getAttributes() {
            return attributes;
        }

        public String getLabel() {
            return label;
        }

        public double getRadius() {
            return radius;
        }

        public void setAttribute(String n, Object o) {
            if ( o == null )
                attributes.remove(n);
            else
                attributes.put(n, o);
        }

        public final void setPos(Table tbl) {
            setPos(Position.fromGeo(tbl));
        }

        public final void setStateVector(StateVector sv) {
            // The StateVector is passed straight to setPos as a Position.
            setPos(sv);
        }

        public final void setStateVector(String sv) {
            setStateVector(new StateVector(getVehicle().ref, sv));
        }

        public final void setPos(double lat, double lon, double alt) {
            setPos(Position.fromGeo(lat, lon, alt));
        }

        public void setPos(Position p) {
            // A null position is ignored and fires no event.
            if ( p == null )
                ;
            else if ( ! equal(p, this.pos) ) {
                this.pos = p;
                // update runs before refresh so that listeners see the position already carrying
                // the vehicle time.
                getVehicle().update(this);
                refresh();
            }
        }

        public void setRadius(double r) {
            if ( r != this.radius ) {
                this.radius = r;
                refresh();
            }
        }

        public void setTime(double sec) {
            // Without a position, the time cannot be stored and the call does nothing.
            if ( pos != null )
                if ( sec != getTime() ) {
                    pos.setTime(sec);
                    refresh();
                }
        }

        public void setLabel(String label) {
            if ( ! equal(this.label, label) ) {
                this.label = label;
                refresh();
            }
        }

        /**
         * Null-safe equality: two nulls are equal, and otherwise equals decides.
         */
        protected boolean equal(Object o1, Object o2) {
            return o1 == o2 || (o1 != null && o2 != null && o1.equals(o2));
        }
    }

    public static interface Site extends Location {
        Table toTable();
        double getLinkFreq();
        void setLinkFreq(double freq);
    }

    public static class SiteImpl extends LocationImpl implements Site {
        protected double linkFreq;

        SiteImpl(Vehicle vehicle) {
            super("Site", vehicle, "SITE");
        }

        protected SiteImpl(String className, Vehicle vehicle) {
            super(className, vehicle, "SITE");
        }

        public double getLinkFreq() {
            return linkFreq;
        }

        public void setLinkFreq(double x) {
            if ( x != linkFreq ) {
                this.linkFreq = x;
                refresh();
            }
        }
    }

    public static interface PointingPos extends Location {
        Table toTable();
        void setValues(Table tbl);
        double getConeAngle();
        void setConeAngle(double deg);
        double[][] getFootprint();
        void setFootprint(double[][] footprint);
    }

    public static class PointingPosImpl extends LocationImpl implements PointingPos {
        protected double cangle;
        protected double[][] footprint;

        PointingPosImpl(Vehicle vehicle, String name) {
            this("PointingPos", vehicle, name);
        }

        protected PointingPosImpl(String className, Vehicle vehicle, String name) {
            super(className, vehicle, name);
        }

        public double getConeAngle() {
            return cangle;
        }

        public void setConeAngle(double x) {
            // A plain != test: the same value fires nothing, while NaN always differs and always
            // fires.
            if ( x != cangle ) {
                this.cangle = x;
                refresh();
            }
        }

        public double[][] getFootprint() {
            return footprint;
        }

        public void setFootprint(double[][] footprint) {
            // Compared by reference, so changing the same array in place and passing it again
            // fires no event.
            if ( footprint != this.footprint ) {
                this.footprint = footprint;
                refresh();
            }
        }
    }
}
