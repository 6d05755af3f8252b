package nxm.sys.lib;

import static java.lang.Math.*;

import nxm.sys.inc.Constants;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.Tablizable;

/**
 * <p>
 *   A class to define the reference frame and coordinate system of a signal.
 * </p>
 *
 *
 *
 **/

public class Transform implements Constants {

  // Fixed parameters

  private static final double KNOTS2MS = 1852.0 / 3600.0;
  private static final double GFORCE2MS2 = 9.80665;

  // Supported reference frames

  public static final String referenceFrameList = "None,ECR,ECI,TOP,TOPO";

  public static final int NONE = 1;
  public static final int ECR = 2;
  public static final int ECI = 3;
  public static final int TOP = 4;
  public static final int TOPO = 5;

  // Supported file data modes

  public static final String dataModeList = "Pos,PosVel,PosVelAcc";

  public static final int POS = 1;
  public static final int POSVEL = 2;
  public static final int POSVELACC = 3;

  // Predefined ECR transforms (Cartesian and geodetic)

  private static final Transform Transform_ECR_CARTESIAN = new Transform(ECR, 2);
  /**
   * Geodetic ECR, used as the source in fromLonLatAlt.
   */
  private static final Transform Transform_ECR_GEODETIC = new Transform(ECR, 6);

  // The instance variables

  private int referenceFrame = NONE;
  private int coordinateSystem = 2;
  private int unitsPos = 5;
  private int unitsVel = 6;
  private int unitsAcc = 7;

  private final Time epoch = new Time();         // epoch of time

  private double lat;
  private double lon;
  private double alt;

  private double azim;
  private double elev;
  private double roll;

  // The methods

  private Transform(
    int referenceFrame,
    int coordinateSystem) {

    this.referenceFrame = referenceFrame;
    this.coordinateSystem = coordinateSystem;
  }

  /**
   * Constructs a <code>Transform</code> in the NONE reference frame with the
   * scalar coordinate system.
   *
   **/

  public Transform() { this(NONE, 1); }

  /**
   * Constructs a <code>Transform</code> from a data file.
   *
   **/

  public Transform(DataFile df) {

    this();
    fromDataFile(df);
  }

  // This method returns true if the specified objects has the same contents
  // as this Transform.

  public boolean equals(Object obj) {

    if(!(obj instanceof Transform)) return false;

    final Transform transform = (Transform)obj;

    return (referenceFrame == transform.referenceFrame) &&
           (coordinateSystem == transform.coordinateSystem) &&
           (unitsPos == transform.unitsPos) &&
           (unitsVel == transform.unitsVel) &&
           (unitsAcc == transform.unitsAcc) &&
           epoch.equals(transform.epoch) &&
           (lat == transform.lat) &&
           (lon == transform.lon) &&
           (alt == transform.alt) &&
           (azim == transform.azim) &&
           (elev == transform.elev) &&
           (roll == transform.roll);
  }

  // This method returns a hash code value for this Transform.

  public int hashCode() {

    // Combines the shifted integer settings with the hash codes of the
    // epoch and the six position and orientation values.

    return referenceFrame ^
           (coordinateSystem << 4) ^
           (unitsPos << 8) ^
           (unitsVel << 16) ^
           (unitsAcc << 24) ^
           epoch.hashCode() ^
           Double.valueOf(lat).hashCode() ^
           Double.valueOf(lon).hashCode() ^
           Double.valueOf(alt).hashCode() ^
           Double.valueOf(azim).hashCode() ^
           Double.valueOf(elev).hashCode() ^
           Double.valueOf(roll).hashCode();
  }

  /**
   * Returns a <code>String</code> representing this <code>Transform</code>.
   * @return the String
   **/

  public String toString() {

    String string = "Transform Ref=" + getReferenceFrame() + " CoordSys=" +
      getCoordinateSystem() + " PosUnits=" + getPosUnits() + " VelUnits=" +
      getVelUnits() + " AccUnits=" + getAccUnits();

    // Only the TOP frame adds the site to the text. TOPO does not.
    switch(referenceFrame) {

      case TOP:

        string = string + " alt=" + alt + " lat=" + lat + " lon=" + lon;

      default:
    }

    return string;
  }

  public String getReferenceFrame() {

    return Parser.get(referenceFrameList, referenceFrame);
  }

  public String getCoordinateSystem() {

    return Parser.get("Scalar,Cartesian,Spherical,Cylindric,Ellipsoid,Geodetic,,,,Matrix", coordinateSystem);
  }

  public String getPosUnits() { return DataFile.getUnitsVarName(unitsPos); }

  public String getVelUnits() { return DataFile.getUnitsVarName(unitsVel); }

  public String getAccUnits() { return DataFile.getUnitsVarName(unitsAcc); }

  // Gets the reference frame from a Type 5000 file

  public boolean fromDataFile(DataFile df) {

    String refFrame = df.getReferenceFrame();

    // TOPO is tested before TOP because every name starting with TOPO also starts with TOP.
    if(refFrame.startsWith("ECR")) referenceFrame = ECR;
    else if(refFrame.startsWith("ECI")) referenceFrame = ECI;
    else if(refFrame.startsWith("TOPO")) referenceFrame = TOPO;
    else if(refFrame.startsWith("TOP")) referenceFrame = TOP;
    else referenceFrame = NONE;

    // Quadwords 1 to 6 hold the site altitude, latitude and longitude and then azimuth, elevation
    // and roll, the same slots toDataFile writes for TOP.
    alt = df.getQuadword(1);
    lat = df.getQuadword(2);
    lon = df.getQuadword(3);

    azim = df.getQuadword(4);
    elev = df.getQuadword(5);
    roll = df.getQuadword(6);

    epoch.fromQuadwords(df);

    // The default units come from the file header, with 5 used when the header gives 0. Any POS,
    // VEL or ACC record found below overrides them.
    unitsPos = df.getUnits() != 0 ? df.getUnits() : 5;
    unitsVel = 6;
    unitsAcc = 7;

    int posRecord = df.findRec("POS");
    int velRecord = df.findRec("VEL");
    int accRecord = df.findRec("ACC");

    if(posRecord >= 0) {

      coordinateSystem = df.getCompType(posRecord);
      unitsPos = df.getCompUnits(posRecord);
    }

    if(velRecord >= 0) {

      unitsVel = df.getCompUnits(velRecord);
    }

    if(accRecord >= 0) {

      unitsAcc = df.getCompUnits(accRecord);
    }

    // A geodetic POS-only file without a reference frame is taken to be
    // in the ECR reference frame

    if((referenceFrame == NONE) && refFrame.isEmpty() && (coordinateSystem == 6) &&
       (posRecord >= 0) && (velRecord < 0) && (accRecord < 0)) {

      referenceFrame = ECR;
    }

    // True only when a frame was found or inferred.
    return referenceFrame != NONE;
  }

  public void toDataFile(DataFile df) {

    // Only type 5000 files carry the frame quadwords.
    if(df.getTypeCodeClass() != 5) {

      throw new MidasException("Expected a Type 5000 file.");
    }

    if(referenceFrame == ECI) {

      df.setReferenceFrame("ECI");

      df.setQuadword(1, 0.0);
      df.setQuadword(2, 0.0);
      df.setQuadword(3, 0.0);
      df.setQuadword(4, 0.0);
      df.setQuadword(5, 0.0);
      df.setQuadword(6, 0.0);
      df.setQuadword(7, 0.0);
      df.setQuadword(8, 0.0);

      // ECI also writes the epoch year, seconds of year and GHA into quadwords 9 to 11. The other
      // frames zero those slots.
      df.setQuadword(9, epoch.getYear());
      df.setQuadword(10, epoch.getSoY());
      df.setQuadword(11, epoch.getGHA());

    } else if(referenceFrame == ECR) {

      df.setReferenceFrame("ECR");

      df.setQuadword(1, 0.0);
      df.setQuadword(2, 0.0);
      df.setQuadword(3, 0.0);
      df.setQuadword(4, 0.0);
      df.setQuadword(5, 0.0);
      df.setQuadword(6, 0.0);
      df.setQuadword(7, 0.0);
      df.setQuadword(8, 0.0);
      df.setQuadword(9, 0.0);
      df.setQuadword(10, 0.0);
      df.setQuadword(11, 0.0);

    } else if((referenceFrame == TOP) || (referenceFrame == TOPO)) {

      if(referenceFrame == TOP) {

        df.setReferenceFrame("TOP");

      } else {

        // TOPO is written as "TOPOCENT". fromDataFile and toTransform both read that name back as
        // TOPO.
        df.setReferenceFrame("TOPOCENT");
      }

      df.setQuadword(1, alt);
      df.setQuadword(2, lat);
      df.setQuadword(3, lon);

      df.setQuadword(4, azim);
      df.setQuadword(5, elev);
      df.setQuadword(6, roll);

      df.setQuadword(7, 0.0);
      df.setQuadword(8, 0.0);
      df.setQuadword(9, 0.0);
      df.setQuadword(10, 0.0);
      df.setQuadword(11, 0.0);

    } else {

      // NONE cannot be written to a file and throws.
      throw new MidasException("Unknown reference frame: " + referenceFrame);
    }
  }

  public static Transform toTransform(Object obj) {

    if(obj == null) return null;
    else if(obj instanceof Transform) return (Transform)obj;
    else if(obj instanceof DataFile) return new Transform((DataFile)obj);
    else if(obj instanceof Number) {

      // Integers outside NONE..TOPO leave the switch and reach the IllegalArgumentException below.
      // Every transform made here is Cartesian.
      switch(((Number)obj).intValue()) {

        case NONE:

          return new Transform(NONE, 2);

        case ECR:

          return new Transform(ECR, 2);

        case ECI:

          return new Transform(ECI, 2);

        case TOP:

          return new Transform(TOP, 2);

        case TOPO:

          return new Transform(TOPO, 2);
      }

    } else if(!(obj instanceof Tablizable)) {

      obj = obj.toString();

      // The string must match exactly. TOPO is only accepted as "TOPOCENT".
      if("NONE".equals(obj)) return new Transform(NONE, 2);
      if("ECR".equals(obj)) return new Transform(ECR, 2);
      if("ECI".equals(obj)) return new Transform(ECI, 2);
      if("TOP".equals(obj)) return new Transform(TOP, 2);
      if("TOPOCENT".equals(obj)) return new Transform(TOPO, 2);
    }

    throw new IllegalArgumentException("Could not convert " + obj + " to Transform");
  }

  public final void setTOP(double alt, double lat, double lon) {

    this.setTOP(alt, lat, lon, 0, 0, 0);
  }

  public void setTOP(
    double alt,
    double lat,
    double lon,
    double azim,
    double elev,
    double roll) {

    referenceFrame = TOP;
    coordinateSystem = 2;

    this.alt = alt;
    this.lat = lat;
    this.lon = lon;

    this.azim = azim;
    this.elev = elev;
    this.roll = roll;
  }

  public void setECR() {

    referenceFrame = ECR;
    coordinateSystem = 2;
  }

  public void setECI(Time epoch) {

    referenceFrame = ECI;
    coordinateSystem = 2;

    setEpoch(epoch);
  }

  public void setEpoch(Time epoch) { this.epoch.fromTime(epoch); }

  /**
   * Converts a geodetic position to Cartesian coordinates using the WGS-84
   * reference ellipsoid.
   * @param position a position in geodetic coordinates to be converted and
   *                 updated in place.  The position may be a
   *                 <code>StateVector</code> in which case the velocity
   *                 and acceleration fields will also be converted.
   **/

  public static void geo2car(Position position) {

    final double a = 6378137;
    final double ba = 0.99664718933526;          // b/a
    final double e2 = 0.006694379990126406;

    // The geodetic latitude is turned into a geocentric one through tan(phi') = (b/a)^2 tan(phi).
    // The radius is the ellipsoid radius at that angle plus the altitude, which treats the
    // altitude as if it lay along the radius.
    double phid = atan(tan(position.lat*(PI/180))*ba*ba);
    double lam = position.lon*(PI/180);

    double sa = sin(phid);
    double ca = cos(phid);

    double so = sin(lam);
    double co = cos(lam);

    position.r = a*ba/sqrt(1 - e2*ca*ca) + position.alt;

    position.x = position.r * ca * co;
    position.y = position.r * ca * so;
    position.z = position.r * sa;

    if(position instanceof StateVector) {

      StateVector vector = (StateVector)position;

      // Velocity and acceleration in east/north/up are rotated into ECR. The position slots are
      // filled too, because top2ecr with order 3 adds the site offset to slot 0 only.
      double[] fsu = new double[9];

      fsu[0] = vector.x;
      fsu[1] = vector.y;
      fsu[2] = vector.z;

      fsu[3] = vector.ve;
      fsu[4] = vector.vn;
      fsu[5] = vector.vu;

      fsu[6] = vector.ae;
      fsu[7] = vector.an;
      fsu[8] = vector.au;

      // The TOP frame is built at the position's own site with no orientation angles, so
      // east/north/up line up with the local axes.
      Transform transform = new Transform();
      transform.setTOP(position.alt, position.lat, position.lon);

      top2ecr(fsu, 3, 1, transform);

      vector.vx = fsu[3];
      vector.vy = fsu[4];
      vector.vz = fsu[5];

      vector.ax = fsu[6];
      vector.ay = fsu[7];
      vector.az = fsu[8];
    }
  }

  /**
   * Converts a Cartesian position to geodetic coordinates using the WGS-84
   * reference ellipsoid. This method updates the parameter in place.
   * @param position a position in Cartesian coordinates to be converted and
   *                 updated in place.  The position may be a
   *                 <code>StateVector</code> in which case the velocity
   *                 and acceleration fields will also be converted.
   **/

  public static void car2geo(Position position) {

    final double a = 6378137;
    final double ba = 0.99664718933526;          // b/a
    final double e2 = 0.006694379990126406;

    position.r = sqrt(position.x * position.x + position.y * position.y + position.z * position.z);

    // The geocentric angle is turned into geodetic latitude by dividing its tangent by (b/a)^2.
    // This is a closed form, so it is approximate away from the surface. position.r must be
    // non-zero, otherwise the division gives NaN.
    double phi = asin(position.z / position.r);
    double cp = cos(phi);

    position.alt = position.r - a*ba/sqrt(1 - e2*cp*cp);
    position.lat = atan(tan(phi)/(ba*ba))*(180/PI);
    position.lon = atan2(position.y, position.x)*(180/PI);

    if(position instanceof StateVector) {

      StateVector vector = (StateVector)position;

      double[] fsu = new double[9];

      fsu[0] = vector.x;
      fsu[1] = vector.y;
      fsu[2] = vector.z;

      fsu[3] = vector.vx;
      fsu[4] = vector.vy;
      fsu[5] = vector.vz;

      fsu[6] = vector.ax;
      fsu[7] = vector.ay;
      fsu[8] = vector.az;

      // ECR velocity and acceleration are rotated into the local east/north/up frame at the
      // position's own site.
      Transform transform = new Transform();
      transform.setTOP(position.alt, position.lat, position.lon);

      ecr2top(fsu, 3, 1, transform);

      vector.ve = fsu[3];
      vector.vn = fsu[4];
      vector.vu = fsu[5];

      vector.ae = fsu[6];
      vector.an = fsu[7];
      vector.au = fsu[8];
    }
  }

  /**
   * Returns the great arc distance, in meters, between two geodetic positions
   * taken to be on a spherical surface with the radius of the WGS-84 reference
   * ellipsoid.
   * @param p1 the first position
   * @param p2 the second position
   * @return the great arc distance between the positions
   **/

  public static double greatArc(Position p1, Position p2) {

    final double a = 6378137;

    // Both positions are converted to Cartesian in place first, which overwrites their x, y, z and
    // r fields. cosphi stays 0 when either radius is close to 0, which gives a quarter circle,
    // a*PI/2.
    geo2car(p1);
    geo2car(p2);

    double cosphi = 0.0;

    double prod = p1.r * p2.r;

    if(prod > 1e-20) {

      cosphi = (p1.x * p2.x + p1.y * p2.y + p1.z * p2.z) / prod;
    }

    // The clamp keeps acos inside its domain when rounding pushes the cosine slightly past plus or
    // minus 1.
    return a * acos(min(1, max(-1, cosphi)));
  }

  /**
   * Converts spherical coordinates to Cartesian coordinates in place. The FSU
   * array can consist of one or more sets of each signal.
   *
   * @param fsu The values to convert.
   *
   * @param s The number of components per set (1=pos, 2=pos/vel, 3=pos/vel/acc)
   *
   * @param d The number of sets
   *
   **/

  public static void sph2car(double[] fsu, int s, int d) {

    int k = 0;

    for(int i = 0; i < d; i ++) {

      double r = fsu[k + 0];
      double u1 = fsu[k + 1]*(PI/180);
      double u2 = fsu[k + 2]*(PI/180);

      double cu1 = cos(u1);
      double su1 = sin(u1);
      double cu2 = cos(u2);
      double su2 = sin(u2);

      fsu[k + 0] = r*cu2*cu1;
      fsu[k + 1] = r*cu2*su1;
      fsu[k + 2] = r*su2;

      if(s > 1) {

        double dr = fsu[k + 3];
        double du1 = fsu[k + 4]*(PI/180);
        double du2 = fsu[k + 5]*(PI/180);
        // Velocity comes from the product rule applied to the Cartesian position just written. drr
        // is the relative rate of change of r, so r must be non-zero.
        double drr = dr/r;

        fsu[k + 3] = fsu[k + 0]*drr
                               - fsu[k + 2]*du2*cu1
                               - fsu[k + 1]*du1;
        fsu[k + 4] = fsu[k + 1]*drr
                               - fsu[k + 2]*du2*su1
                               + fsu[k + 0]*du1;
        fsu[k + 5] = fsu[k + 2]*drr
                               + r*du2*cu2;

        if(s > 2) {

          double d2r = fsu[k + 6];
          double d2u1 = fsu[k + 7]*(PI/180);
          double d2u2 = fsu[k + 8]*(PI/180);
          double d2rr = d2r/r;

          fsu[k + 6] = (fsu[k + 3] - fsu[k + 0]*drr)*drr
                                 + fsu[k + 0]*d2rr
                                 - (fsu[k + 5]*du2 + fsu[k + 2]*d2u2)*cu1
                                 + fsu[k + 2]*du2*du1*su1
                                 - fsu[k + 1]*d2u1
                                 - fsu[k + 4]*du1;
          fsu[k + 7] = (fsu[k + 4] - fsu[k + 1]*drr)*drr
                                 + fsu[k + 1]*d2rr
                                 - (fsu[k + 5]*du2 + fsu[k + 2]*d2u2)*su1
                                 - fsu[k + 2]*du2*du1*cu1
                                 - fsu[k + 0]*d2u1
                                 + fsu[k + 3]*du1;
          fsu[k + 8] = (fsu[k + 5] - fsu[k + 2]*drr)*drr
                                 + fsu[k + 2]*d2rr
                                 + (dr*du2 + r*d2u2)*cu2
                                 + fsu[k + 2]*du2*du2;
        }
      }

      // Each set takes s*3 values, so with s=2 the second set starts at 6.
      k += s*3;
    }
  }

  /**
   * Converts geodetic coordinates to Cartesian coordinated directly.
   * The FSU array can consist of one or more sets of each signal.
   *
   * @param fsu The geodetic values (altitude, latitude, longitude).
   *
   * @param s The number of components per set (1=pos, 2=pos/vel, 3=pos/vel/acc)
   *
   * @param d The number of sets
   *
   **/

  public static void geo2car(double[] fsu, int s, int d) {

    final double a = 6378137;
    final double e2 = 0.0066943799901414;

    int k = 0;

    for(int i = 0; i < d; i ++) {

      double alt = fsu[k + 0];
      double lat = fsu[k + 1]*(PI/180);
      double lon = fsu[k + 2]*(PI/180);

      double cosLat = cos(lat);
      double sinLat = sin(lat);

      double cosLon = cos(lon);
      double sinLon = sin(lon);

      // N is the prime-vertical radius of curvature. On the equator (lat 0) N = a, and x = alt +
      // 6378137 when lon = 0. Only position is converted; velocity and acceleration are left as
      // they are.
      double N = a/sqrt(1 - e2*sinLat*sinLat);

      fsu[k + 0] = (alt + N)*cosLon*cosLat;
      fsu[k + 1] = (alt + N)*cosLat*sinLon;
      fsu[k + 2] = (alt + (1 - e2)*N)*sinLat;

      k += s*3;
    }
  }

  /**
   * <p>
   *  PLACEHOLDER -- Converts cylindrical coordinates to Cartesian
   *  coordinates. The FSU array can consist of one or more sets of
   *  each signal.
   * </p>
   *
   * @param fsu The values to convert.
   *
   * @param s The number of components per set
   *
   * @param d The number of sets
   *
   **/

  public static void cyl2car(double[] fsu, int s, int d) {

    Shell.warning("Transform.cyl2car is not yet coded");
  }

  /**
   * <p>
   *  PLACEHOLDER -- Converts ellipsoid coordinates to Cartesian
   *  coordinates. The FSU array can consist of one or more sets of
   *  each signal.
   * </p>
   *
   * @param fsu The values to convert.
   *
   * @param s The number of components per set
   *
   * @param d The number of sets
   *
   **/

  public static void ell2car(double[] fsu, int s, int d) {

    Shell.warning("Transform.ell2car is not yet coded");
  }

  /**
   * <p>
   * Converts a Cartesian vector from the ECR reference frame to the ECI
   * reference frame. The single parameter (angle) is GHA (Greenwich Hour
   * Angle), in radians, at the epoch time; <code>Time.getGHA()</code>
   * returns it for a given time.
   * </p>
   * <p>
   * The GHA array holds one angle per set. The FSU array can consist of
   * one or more sets of each signal.
   * </p>
   *
   * @param fsu The Cartesian values.
   *
   * @param s The number of components per set (1=pos, 2=pos/vel, 3=pos/vel/acc)
   *
   * @param d The number of sets
   *
   * @param gha The GHA values
   *
   **/

  public static void ecr2eci(double[] fsu, int s, int d, double[] gha) {

    eci2ecr(fsu, s, d, gha, false);
  }

  /**
   * <p>
   * Converts a Cartesian vector from the ECEF reference frame to the ECI
   * reference frame. The single parameter (angle) is GHA (Greenwich Hour
   * Angle), in radians, at the epoch time; <code>Time.getGHA()</code>
   * returns it for a given time.
   * </p>
   * <p>
   * The GHA array holds one angle per set. The FSU array can consist of
   * one or more sets of each signal.
   * </p>
   *
   * @param fsu The Cartesian values.
   *
   * @param s The number of components per set (1=pos, 2=pos/vel, 3=pos/vel/acc)
   *
   * @param d The number of sets
   *
   * @param gha The GHA values
   *
   **/

  public static void ecef2eci(double[] fsu, int s, int d, double[] gha) {

    eci2ecr(fsu, s, d, gha, false);
  }

  /**
   * <p>
   * Converts a Cartesian vector from the ECI reference frame to the
   * TOP reference frame. The GHA (Greenwich Hour Angle), in radians, at
   * the epoch time is used for the ECI to ECR step;
   * <code>Time.getGHA()</code> returns it for a given time.
   * </p>
   * <p>
   * The GHA array holds one angle per set. The FSU array can consist of
   * one or more sets of each signal.
   * </p>
   *
   * @param fsu The Cartesian values.
   *
   * @param s The number of components per set (1=pos, 2=pos/vel, 3=pos/vel/acc)
   *
   * @param d The number of sets
   *
   * @param eci The ECI frame definition
   *
   * @param top The TOP defining the new frame
   *
   * @param gha The GHA values
   *
   **/

  public static void eci2top(double[] fsu, int s, int d, Transform eci, Transform top, double[] gha) {

    eci2ecr(fsu, s, d, gha);
    ecr2top(fsu, s, d, top);
  }

  /**
   * <p>
   * Converts a Cartesian vector from the ECI reference frame to the ECR
   * reference frame. The single parameter is the GHA (Greenwich Hour Angle),
   * in radians, at the epoch time; <code>Time.getGHA()</code> returns it
   * for a given time.
   * </p>
   * <p>
   * The GHA array holds one angle per set. The FSU array can consist of
   * one or more sets of each signal.
   * </p>
   *
   * @param fsu The Cartesian values.
   *
   * @param s The number of components per set (1=pos, 2=pos/vel, 3=pos/vel/acc)
   *
   * @param d The number of sets
   *
   * @param gha The GHA values
   *
   **/

  public static void eci2ecr(double[] fsu, int s, int d, double[] gha) {

    eci2ecr(fsu, s, d, gha, true);
  }

  /**
   * <p>
   * Converts a Cartesian vector from the ECI reference frame to the ECEF
   * reference frame. The single parameter is the GHA (Greenwich Hour Angle),
   * in radians, at the epoch time; <code>Time.getGHA()</code> returns it
   * for a given time.
   * </p>
   * <p>
   * The GHA array holds one angle per set. The FSU array can consist of
   * one or more sets of each signal.
   * </p>
   *
   * @param fsu The Cartesian values.
   *
   * @param s The number of components per set (1=pos, 2=pos/vel, 3=pos/vel/acc)
   *
   * @param d The number of sets
   *
   * @param gha The GHA values
   *
   **/

  public static void eci2ecef(double[] fsu, int s, int d, double[] gha) {

    eci2ecr(fsu, s, d, gha, true);
  }

  /**
   * <p>
   * Converts a Cartesian vector between the ECI and ECR reference frames.
   * The GHA (Greenwich Hour Angle), in radians, at the epoch time gives
   * the rotation angle; <code>Time.getGHA()</code> returns it for a given
   * time.
   * </p>
   * <p>
   * The GHA array holds one angle per set. The FSU array can consist of
   * one or more sets of each signal.
   * </p>
   *
   * @param fsu The Cartesian values.
   *
   * @param s The number of components per set (1=pos, 2=pos/vel, 3=pos/vel/acc)
   *
   * @param d The number of sets
   *
   * @param gha The GHA values
   *
   * @param ecr Set true to convert to ECEF/ECR and false to convert to ECI
   *
   **/

  static void eci2ecr(double[] fsu, int s, int d, double[] gha, boolean ecr) {

    int k = 0;
    // The sign of the earth rotation rate and of the sine picks the direction: +1 rotates ECI into
    // ECR, -1 applies the inverse rotation. Only x and y change, because the rotation is about the
    // z axis.
    int inv = ecr ? 1 : -1;
    double w = inv*EARTH_ANGULAR_VELOCITY;
    double w2 = w + w;
    double w3 = w*w;

    for(int i = 0; i < d; i ++) {

      double so = sin(gha[i]);
      double co = cos(gha[i]);

      if(inv < 0) {

        so = -so;
      }

      double x = fsu[k + 0];
      double y = fsu[k + 1];

      fsu[k + 0] = co*x + so*y;
      fsu[k + 1] = -so*x + co*y;

      if(s > 1) {

        double vx = fsu[k + 3];
        double vy = fsu[k + 4];

        // Velocity gets the rotated vector plus a term from the rotating frame, w times the
        // rotated position. Acceleration adds 2w times the rotated velocity and w squared times
        // the position (w2 and w3).
        fsu[k + 3] = co*vx + so*vy + w*(-so*x + co*y);
        fsu[k + 4] = -so*vx + co*vy + w*(-co*x - so*y);

        if(s > 2) {

          double ax = fsu[k + 6];
          double ay = fsu[k + 7];

          fsu[k + 6] = co*ax + so*ay + w2*(-so*vx + co*vy) + w3*(-co*x - so*y);
          fsu[k + 7] = -so*ax + co*ay + w2*(-co*vx - so*vy) + w3*(so*x - co*y);
        }
      }

      k += s*3;
    }
  }

  // Converts a Cartesian vector from the TOP to ECI reference frame.
  // The single parameter is the GHA (Greenwich Hour Angle) at the
  // epoch time.

  public static void top2eci(double[] fsu, int s, int d, Transform top, Transform eci, double[] gha) {

    top2ecr(fsu, s, d, top);
    ecr2eci(fsu, s, d, gha);
  }

  // Converts a Cartesian vector from the TOP to ECR reference frame.

  public static void top2ecr(double[] fsu, int s, int d, Transform top) {

    matrixVectorMultiply(top2ecrTMatrix(top), fsu, s, d);
  }

  // Converts a Cartesian vector from the TOP to TOP reference frame.

  public static void top2top(double[] fsu, int s, int d, Transform fromTOP, Transform toTOP) {

    TMatrix tmFrom = top2ecrTMatrix(fromTOP);
    TMatrix tmTo = top2ecrTMatrix(toTOP);

    // Transposing the target matrix inverts its rotation part. Multiplying it by the source matrix
    // then maps the source TOP frame into the target TOP frame.
    tmTo.transpose();
    tmTo.multiply(tmFrom);

    matrixVectorMultiply(tmTo, fsu, s, d);
  }

  // Converts a Cartesian vector from the ECR to TOP reference frame.

  public static void ecr2top(double[] fsu, int s, int d, Transform top) {

    TMatrix tm = top2ecrTMatrix(top);

    // Only the rotation part is transposed, so whether the site offset is removed correctly
    // depends on how TMatrix handles the offset.
    tm.transpose();
    matrixVectorMultiply(tm, fsu, s, d);
  }
  /**
   * <p>
   * Converts Cartesian coordinates to spherical coordinates. The FSU
   * array can consist of one or more sets of each signal.
   * </p>
   *
   * @param fsu The Cartesian values.
   *
   * @param s The number of components per set (1=pos, 2=pos/vel, 3=pos/vel/acc)
   *
   * @param d The number of sets
   *
   **/
 
  public static void car2sph(double[] fsu, int s, int d) {

    int k = 0;

    for(int i = 0; i < d; i ++) {

      double x = fsu[k + 0];
      double y = fsu[k + 1];
      double z = fsu[k + 2];

      // The angles are in degrees. Slot 1 is azimuth from atan2 and slot 2 is elevation from asin.
      // A point at the origin gives r=0 and a non-finite r1.
      double r = sqrt(x*x + y*y + z*z);
      double r1 = 1.0/r;

      fsu[k + 0] = r;
      fsu[k + 1] = atan2(y, x)*(180/PI);
      fsu[k + 2] = asin(z*r1)*(180/PI);

      if(s > 1) {

        double vx = fsu[k + 3];
        double vy = fsu[k + 4];
        double vz = fsu[k + 5];

        double r2 = 1.0/(x*x + y*y);
        double r3 = sqrt(r2);

        fsu[k + 3] = (x*vx + y*vy + z*vz)*r1;
        fsu[k + 4] = (x*vy - vx*y)*r2*(180/PI);
        fsu[k + 5] = (vz - z*fsu[k + 3]*r1)*r3*(180/PI);

        if(s > 2) {

          double ax = fsu[k + 6];
          double ay = fsu[k + 7];
          double az = fsu[k + 8];

          fsu[k + 6] = (vx*vx + vy*vy + vz*vz + x*ax + y*ay + z*az - fsu[k + 3]*fsu[k + 3])*r1;
          fsu[k + 7] = ((x*ay - ax*y)*(180/PI) - 2*fsu[k + 4]*(x*vx + y*vy))*r2;
          fsu[k + 8] = (az - vz*fsu[k + 3]*r1 - z*(fsu[k + 6]*r1 - fsu[k + 3]*r1*(fsu[k + 3]*r1)))*r3*(180/PI) - fsu[k + 5]*(x*vx + y*vy)*r2;
        }
      }

      k += s*3;
    }
  }

  // Converts a Cartesian vector from one FSU reference frame to another.

  /**
   * @deprecated converting from one coordinate system to another without
   * the ability to set the coordinate system is no longer supported.  Use
   * the other <code>fsu2fsu()</code> methods insead.
   **/

  @Deprecated
  public static void fsu2fsu(double[] fsu, int s, int d, Transform from, Transform to) {

    Shell.warning("Transform.fsu2fsu is not yet coded");
  }

  /**
   * Converts a Cartesian position state vector from one FSU reference frame to
   * another. The time must be set if an ECI frame is used. The FSU array can
   * consist of only a single set of each signal.
   *
   * @param fsu The Cartesian values.
   *
   * @param s The number of components per set (1=pos, 2=pos/vel, 3=pos/vel/acc)
   *
   * @param from The current reference frame definition
   *
   * @param to The new reference frame definition
   *
   * @param time The TIME object
   *
   **/

  public static void fsu2fsu(double[] fsu, int s, Transform from, Transform to, Time time) {

    fsu2fsu(fsu, s, 1, from, to, null, time);
  }

  /**
   * Converts Cartesian coordinates from one reference frame to another. This
   * method will also convert more than one set, but the GHA array must then
   * contain a GHA for each set. The FSU array can consist of one or
   * more sets of each signal.
   *
   * @param fsu The Cartesian values.
   *
   * @param s The number of components per set (1=pos, 2=pos/vel, 3=pos/vel/acc)
   *
   * @param d The number of sets
   *
   * @param from The current reference frame definition
   *
   * @param to The new reference frame definition
   *
   * @param gha The GHA values
   *
   **/

  public static void fsu2fsu(double[] fsu, int s, int d, Transform from, Transform to, double[] gha) {

    fsu2fsu(fsu, s, d, from, to, gha, null);
  }

  /**
   * Order of work: scale the input to SI, turn it into Cartesian, change the frame, turn it into
   * the target coordinate system, then scale it out of SI. A null transform or two equal
   * transforms leaves the array untouched. This also skips the unit scaling, so equal transforms
   * never rescale anything.
   */
  private static void fsu2fsu(double[] fsu, int s, int d, Transform from, Transform to, double[] gha, Time time) {

    if((from == null) || (to == null) || from.equals(to)) return;

    int refFrameFrom = from.referenceFrame;
    int refFrameTo = to.referenceFrame;

    // The cases fall through on purpose. With s=3 the acceleration, velocity and position blocks
    // are all scaled, with s=2 only velocity and position, with s=1 only position.
    switch(s) {

      case 3:

        fixUnits(fsu, s, d, 6, from.unitsAcc, true);

      case 2:

        fixUnits(fsu, s, d, 3, from.unitsVel, true);

      case 1:

        fixUnits(fsu, s, d, 0, from.unitsPos, true);
    }

    // First convert the from coordinates to Cartesian

    switch(from.coordinateSystem) {

      case 2:     // Cartesian

        break;

      // Spherical and geodetic input are taken to be earth-centred, so the source frame is forced
      // to ECR whatever the transform says.
      case 3:     // Spherical

        sph2car(fsu, s, d);
        refFrameFrom = ECR;
        break;

      case 6:     // Geodetic

        geo2car(fsu, s, d);
        refFrameFrom = ECR;
        break;

      default: throw new MidasException("Unsupported conversion " + from.getCoordinateSystem() +
          " to CARTESIAN to " + to.getCoordinateSystem());
    }

    // Set the to reference frame

    switch(to.coordinateSystem) {

      case 2:     // Cartesian

        break;

      // Spherical and geodetic output are produced from ECR Cartesian values, so the target frame
      // is forced to ECR before the frame change.
      case 3:     // Spherical

        refFrameTo = ECR;
        break;

      case 6:     // Geodetic

        refFrameTo = ECR;
        break;

      default: throw new MidasException("Unsupported conversion " + from.getCoordinateSystem() +
          " to CARTESIAN to " + to.getCoordinateSystem());
    }

    // At this point, the Cartesian coordinates are correct for both references

    if((refFrameFrom != refFrameTo) || (refFrameFrom == TOP) || (refFrameFrom == TOPO)) {

      // Convert from one reference frame to another

      if((gha == null) && (time != null)) {

        gha = new double[1];
        gha[0] = time.getGHA();
      }

      // The switch key packs both frames into one int, from + to*100. The frame constants are
      // below 100, so every pair gets its own key; ECI to ECR, for example, is 3 + 200 = 203.
      switch(refFrameFrom + refFrameTo*100) {

        case ECI + ECR*100:

          eci2ecr(fsu, s, d, gha);
          break;

        case TOP + ECR*100:

          top2ecr(fsu, s, d, from);
          break;

        case TOPO + ECR*100:

          top2ecr(fsu, s, d, from);
          break;

        case ECR + ECI*100:

          ecr2eci(fsu, s, d, gha);
          break;

        case TOP + ECI*100:

          top2eci(fsu, s, d, from, to, gha);
          break;

        case TOPO + ECI*100:

          top2eci(fsu, s, d, from, to, gha);
          break;

        case ECR + TOP*100:

          ecr2top(fsu, s, d, to);
          break;

        case ECI + TOP*100:

          eci2top(fsu, s, d, from, to, gha);
          break;

        case TOP + TOP*100:

          top2top(fsu, s, d, from, to);
          break;

        case TOPO + TOP*100:

          top2top(fsu, s, d, from, to);
          break;

        case ECR + TOPO*100:

          ecr2top(fsu, s, d, to);
          break;

        case ECI + TOPO*100:

          eci2top(fsu, s, d, from, to, gha);
          break;

        case TOP + TOPO*100:

          top2top(fsu, s, d, from, to);
          break;

        case TOPO + TOPO*100:

          top2top(fsu, s, d, from, to);
          break;

        default:

          throw new MidasException("Unsupported conversion " + from.getReferenceFrame() +
              " to " + to.getReferenceFrame());
      }
    }

    // At this point, the Cartesian coordinates are correct for the to reference
    // frame.  Next, convert from Cartesian with the to transform.

    switch(to.coordinateSystem) {

      case 2:     // Cartesian

        break;

      case 3:     // Spherical

        car2sph(fsu, s, d);
        break;

      case 4:     // Cylindric

        car2cyl(fsu, s, d);
        break;

      case 5:     // Ellipsoid

        car2ell(fsu, s, d);
        break;

      case 6:     // Geodetic

        car2geo(fsu, s, d);
        break;
    }

    // This falls through the same way as the input scaling, but the direction is reversed: values
    // go from SI into the target units.
    switch(s) {

      case 3:

        fixUnits(fsu, s, d, 6, to.unitsAcc, false);

      case 2:

        fixUnits(fsu, s, d, 3, to.unitsVel, false);

      case 1:

        fixUnits(fsu, s, d, 0, to.unitsPos, false);
     }
  }

  // Converts Cartesian coordinates from one reference frame to another.

  /**
   * @param table table holding the POS, VEL and ACC values
   * @param from the current reference frame definition
   * @param to the new reference frame definition
   * @param gha the GHA, or null
   */
  @InternalUseOnly
  public static void fsu2fsu(Table table, Transform from, Transform to, Double gha) {

    // Works out s from which rows are present, and checks ACC before VEL. A table with ACC but no
    // VEL still ends up with s=1, and only POS is converted. With no POS the table is left as it
    // is.
    int s = 3;
    double acc[] = Convert.o2da(table.get("ACC"));
    if (acc == null) s = 2;
    double vel[] = Convert.o2da(table.get("VEL"));
    if (vel == null) s = 1;
    double pos[] = Convert.o2da(table.get("POS"));
    if (pos == null) return;
    double gha_arr[] = gha == null ? null : new double[]{gha.doubleValue()};
    double fsu[] = new double[9];
    // These cases fall through on purpose, so that each present block is copied into its slot of
    // the 9-element work array.
    switch (s) {
      case 3: System.arraycopy(acc, 0, fsu, 6, 3);
      case 2: System.arraycopy(vel, 0, fsu, 3, 3);
      case 1: System.arraycopy(pos, 0, fsu, 0, 3);
        break;
    }
    fsu2fsu(fsu, s, 1, from, to, gha_arr);
    switch (s) {
      case 3: System.arraycopy(fsu, 6, acc, 0, 3); table.put("ACC", acc);
      case 2: System.arraycopy(fsu, 3, vel, 0, 3); table.put("VEL", vel);
      case 1: System.arraycopy(fsu, 0, pos, 0, 3); table.put("POS", pos);
        break;
    }
  }
  
    
  /**
   * Scales one block of three values (position at 0, velocity at 3, acceleration at 6) in each of
   * d sets, with a stride of s*3. The SI unit codes return without changing anything. When toSI is
   * true the values are multiplied by the factor to SI, otherwise by its reciprocal. A unit with
   * no factor listed leaves scale at 0 and throws.
   */
  private static void fixUnits(double[] fsu, int s, int d, int sig, int unitsTo, boolean toSI) {

    double scale = 0.0;

    switch(unitsTo) {

      case 5:
      case 6:
      case 7:

        return;

      case 40:
      case 42:
      case 45:

        scale = FEET2METERS;
        break;

      case 41:
      case 43:
      case 46:

        scale = NM2METERS;
        break;

      case 44:
      case 47:

        scale = KNOTS2MS;
        break;

      case 48:

        scale = GFORCE2MS2;
        break;

      case 63:

        return;

      case 62:

        scale = FEET2METERS;
        break;
    }

    if(scale == 0.0) {

      String units = DataFile.getUnitsVarName(unitsTo);

      if(toSI) {

        throw new MidasException("Can not convert " + units + " to SI units");

      } else {

        throw new MidasException("Can not convert SI units to " + units);
      }
    }

    if(!toSI) {

      scale = 1/scale;
    }

    int k = sig;

    for(int i = 0; i < d; i ++) {

      fsu[k++] *= scale;
      fsu[k++] *= scale;
      fsu[k++] *= scale;

      // Together with the three increments above, this advances k by s*3 per set. With s=3 and
      // sig=3, for example, the velocity blocks sit at 3, 12, 21 and so on.
      k += (s - 1)*3;
    }
  }

  // Converts the signals to longitude, latitude, and altitude.

  public int toLonLatAlt(double[] fsu, int n) {

    // Topocentric Cartesian values are moved into ECR before the geodetic conversion, so every
    // position passed in ends up as geodetic.
    if((referenceFrame == TOP) || (referenceFrame == TOPO)) {

      top2ecr(fsu, 1, n, this);
    }

    if(coordinateSystem == 2) {

      car2geo(fsu, 1, n);
    }

    // The order within each triple is swapped from alt,lat,lon to lon,lat,alt. Only position
    // triples are used here (stride 3).
    return all2lla(fsu, n);
  }

  // Converts the signals from longitude, latitude, and altitude.

  public int fromLonLatAlt(double[] fsu, int n) {

    // The swap reverses itself, so this turns lon,lat,alt back into alt,lat,lon before the
    // conversion from geodetic ECR.
    lla2all(fsu, n);

    fsu2fsu(fsu, 1, n, Transform_ECR_GEODETIC, this, null, null);

    return n;
  }

  public static int all2lla(double[] fsu, int n) {

    int k = 0;

    for(int i = 0; i < n; i ++) {

      // Swapping slots 0 and 2 is its own inverse, so lla2all reuses this method.
      double tmp = fsu[k + 0];
      fsu[k + 0] = fsu[k + 2];
      fsu[k + 2] = tmp;

      k += 3;
    }

    return n;
  }

  private static int lla2all(double[] fsu, int n) {

    return all2lla(fsu, n);
  }

  // Clips signal in-place to Earth surface or corresponding intersection point.

  public static int clipAtEarth(double[] fsu, int offset, int n, double[] satECR, int segmentsToClip) {

    final double a = 6378137;
    // The polar radius b is a times the square root of 1 - e2. Each axis is scaled by 1/a or 1/b,
    // so the ellipsoid becomes the unit sphere and a ray test reduces to a quadratic.
    final double b = 6378137*sqrt(0.9933056200098586);

    final double r1 = 1/a;
    final double r2 = 1/a;
    final double r3 = 1/b;

    double a1 = r1*satECR[0];
    double a2 = r2*satECR[1];
    double a3 = r3*satECR[2];

    int k = offset;

    for(int i = 0; i < n; i ++) {

      // u is the scaled vector from the satellite to the point. A point on the segment is a + x*u,
      // where x=0 is the satellite and x=1 is the point.
      double u1 = r1*fsu[k + 0] - a1;
      double u2 = r2*fsu[k + 1] - a2;
      double u3 = r3*fsu[k + 2] - a3;

      double u1u2u3 = u1*u1 + u2*u2 + u3*u3;
      double a1u1a1u2a1u3 = a1*u1 + a2*u2 + a3*u3;
      double a1a2a3 = a1*a1 + a2*a2 + a3*a3;

      // If the point coincides with the satellite there is no direction to test, so that point is
      // left as it is.
      if(u1u2u3 < 1e-30) {

        k += 3;
        continue;
      }

      double bq = 2*a1u1a1u2a1u3;
      double c = a1a2a3 - 1;

      double b2aa = bq/(2*u1u2u3);
      double c2a = c/u1u2u3;

      // There is an intersection point if roots are real

      if(b2aa*b2aa > c2a) {

        // Takes the smaller root, which is the first place the ray from the satellite enters the
        // ellipsoid. With segmentsToClip other than 1, the point is moved only if that entry lies
        // strictly between the satellite and the point.
        double x = -b2aa - sqrt(b2aa*b2aa - c2a);

        if((segmentsToClip == 1) || ((x > 0) && (x < 1))) {

          fsu[k + 0] = a*(a1 + x*u1);
          fsu[k + 1] = a*(a2 + x*u2);
          fsu[k + 2] = b*(a3 + x*u3);
        }

      } else if(segmentsToClip == 1) {

        // Find intersection with the dome otherwise.

        double den = a1u1a1u2a1u3*a1u1a1u2a1u3 - u1u2u3;

        // When the ray misses the Earth and segmentsToClip is 1, a second quadratic chooses x, and
        // a negative discriminant is treated as a single root. The point is moved even in this
        // case.
        b2aa = 2*a1u1a1u2a1u3*(a1a2a3 - 1)/(den*2);
        c2a = a1a2a3*(a1a2a3 - 1)/den;

        double disc = b2aa*b2aa - c2a;
        double root;

        if(disc > 0) {

          root = sqrt(disc);

        } else {

          root = 0;
        }

        double x = 0;

        if(b2aa > 0) {

          x = -b2aa + root;

        } else {

          x = -b2aa - root;
        }

        fsu[k + 0] = a*(a1 + x*u1);
        fsu[k + 1] = a*(a2 + x*u2);
        fsu[k + 2] = b*(a3 + x*u3);
      }

      k += 3;
    }

    return n;
  }

  // Converts Cartesian coordinates to Geodetic coordinates.

  public static void car2geo(double[] fsu, int s, int d) {

    final double a = 6378137;
    final double e2 = 0.0066943799901414;
    final double c2 = 1.0/(1.0 - e2);

    final double f = sqrt(1.0 - e2);
    final int n = 3*s;

    int k = 0;

    for(int i = 0; i < d; i ++) {

      double x = fsu[k + 0];
      double y = fsu[k + 1];
      double z = fsu[k + 2];

      // On the polar axis the longitude is undefined and the iteration would divide by p. The
      // result is fixed to plus or minus 90 degrees latitude and 0 longitude, with the height
      // above the polar radius a*f.
      if((x == 0) && (y == 0)) {

        // On the polar axis: latitude 90/-90 and longitude 0

        fsu[k + 0] = abs(z) - a*f;
        fsu[k + 1] = (z < 0) ? -90 : 90;
        fsu[k + 2] = 0;

      } else {

        // Compute ECR radius and distance from the polar axis

        double r = sqrt(x*x + y*y + z*z);
        double p = sqrt(x*x + y*y);

        // Calculate starting values for iteration

        double phi = asin(z/r);
        phi = atan(tan(phi)*c2);

        double sph = sin(phi);
        double h = r - a/sqrt(1 + e2*sph*sph*c2);

        // Now iteratively solve for phi, h

        boolean converged = false;

        // Newton steps on the latitude and the height. The loop ends when both corrections are at
        // most 1e-4. Only positive corrections are tested against that limit, so a negative
        // correction of any size also ends the loop.
        while(!converged) {

          sph = sin(phi);
          double cph = cos(phi);
          double w = 1/sqrt(1 - e2*sph*sph);
          double delta1 = (h + a*w)*cph - p;
          double delta2 = (h + a*(1.0 - e2)*w)*sph - z;
          double d1 = (-delta1*sph + delta2*cph)/(h + a*(1.0 - e2)*w*w*w);
          double d2 = delta1*cph + delta2*sph;
          phi = phi - d1;
          h = h - d2;

          converged = !((d1 > 1.0E-4) || (d2 > 1.0E-4));
        }

        // Set altitude, latitude, longitude

        fsu[k + 0] = h;
        fsu[k + 1] = phi*(180/PI);
        fsu[k + 2] = atan2(y, x)*(180/PI);
      }

      // Only position is converted. k steps by s*3, so the velocity and acceleration slots are
      // skipped and left unchanged.
      k += n;
    }
  }

  // $$ NEEDS TO BE CODED

  public static void car2cyl(double[] fsu, int s, int d) {

    Shell.warning("Transform.car2cyl is not yet coded");
  }

  // $$ NEEDS TO BE CODED

  public static void car2ell(double[] fsu, int s, int d) {

    Shell.warning("Transform.car2ell is not yet coded");
  }

  // Returns a matrix for converting from the TOP reference frame to the
  // ECR reference frame: the rotation by the orientation and the site
  // location, followed by the offset of the site's ECR position.

  private static TMatrix top2ecrTMatrix(Transform top) {

    final double latr = top.lat*(PI/180);
    final double latsin  = sin(latr);
    final double latcos = cos(latr);

    final double lonr = top.lon*(PI/180);
    final double lonsin  = sin(lonr);
    final double loncos = cos(lonr);

    final double a = 6378137;
    final double e2 = 0.0066943799901414;

    final double radall = a/sqrt(1 - e2*latsin*latsin);
    final double p =  (top.alt + radall)*latcos;

    final double x = p*loncos;
    final double y = p*lonsin;
    final double z = (top.alt + (1 - e2)*radall)*latsin;

    // The rotations are applied in this order: roll, elevation and azimuth of the local
    // orientation, then the two site rotations (90 minus latitude, 90 plus longitude). After that
    // the site's ECR position is added as the offset.
    TMatrix tm = new TMatrix();

    tm.rotate(top.roll, 3);
    tm.rotate(top.elev, 2);
    tm.rotate(top.azim, 1);

    tm.rotate(90 - top.lat, 3);
    tm.rotate(90 + top.lon, 1);

    tm.offset(x, y, z);

    return tm;
  }

  // Multiples a vector either by a 3x3 matrix
  // or a 3x4 matrix.  The position part gets the offset
  // added after multiplication.

  private static void matrixVectorMultiply(TMatrix tm, double[] fsu, int order, int n) {

    // The order decides which blocks get the offset. Position uses the offset (the AB variant).
    // Velocity and acceleration are only rotated, because a fixed shift does not change rates.
    // With order 0, position is rotated without the offset.
    switch(order) {

      case 0:

        matrixVectorMultA(tm, fsu, 0, 3, n);
        break;

      case 1:

        matrixVectorMultAB(tm, fsu, 0, 3, n);
        break;

      case 2:

        matrixVectorMultAB(tm, fsu, 0, 6, n);
        matrixVectorMultA(tm, fsu, 3, 6, n);
        break;

      case 3:

        matrixVectorMultAB(tm, fsu, 0, 9, n);
        matrixVectorMultA(tm, fsu, 3, 9, n);
        matrixVectorMultA(tm, fsu, 6, 9, n);
        break;
    }
  }

  // Multiples a vector during matrix vector multiply.

  private static void matrixVectorMultAB(TMatrix tm, double[] fsu, int j, int d, int n) {

    int k = j;

    for(int i = 0; i < n; i ++) {

      double x = fsu[k + 0];
      double y = fsu[k + 1];
      double z = fsu[k + 2];

      fsu[k + 0] = x*tm.a11 + y*tm.a12 + z*tm.a13 + tm.b1;
      fsu[k + 1] = x*tm.a21 + y*tm.a22 + z*tm.a23 + tm.b2;
      fsu[k + 2] = x*tm.a31 + y*tm.a32 + z*tm.a33 + tm.b3;

      k += d;
    }
  }

  // Multiples a vector during matrix vector multiply.

  private static void matrixVectorMultA(TMatrix tm, double[] fsu, int j, int d, int n) {

    int k = j;

    for(int i = 0; i < n; i ++) {

      double x = fsu[k + 0];
      double y = fsu[k + 1];
      double z = fsu[k + 2];

      fsu[k + 0] = x*tm.a11 + y*tm.a12 + z*tm.a13;
      fsu[k + 1] = x*tm.a21 + y*tm.a22 + z*tm.a23;
      fsu[k + 2] = x*tm.a31 + y*tm.a32 + z*tm.a33;

      k += d;
    }
  }
}
