/*
 * Holds compile-time constants: binary size multiples, math factors, length and angle conversion
 * factors, and earth shape, rotation and gravity values. Values derived from one another are
 * stored as literals, so changing one does not update the others.
 */
package nxm.sys.inc;

public interface Constants
  {
  /**
   * This is 1024 to the fourth power, which is far above the int maximum of 2147483647 and so must
   * be a long. B1G (1073741824) still fits an int, but multiplying it by 2 or more in int
   * arithmetic overflows.
   */
  static  final public long         B1T                     = 1099511627776L;
  static  final public int          B1G                     = 1024 * 1024 * 1024;  // 1 GB
  static  final public int          B1M                     = 1024 * 1024;
  static  final public int          B64K                    = 1024 * 64;
  static  final public int          B1K                     = 1024;

  static  final public double       E                       =   2.71828182845904523536;
  static  final public double       PI                      =   3.14159265358979323846;
  static  final public double       HALFPI                  =   1.57079632679489661923;
  static  final public double       TWOPI                   =   6.28318530717958647692;
  static  final public double       LNTEN                   =   2.3025850929940455;
  /**
   * This is 1/ln(10), so multiplying a natural log by it gives a base-10 log. LN2DB is ten times
   * this value and gives decibels of a power ratio from its natural log.
   */
  static  final public double       LN2LOG                  =   0.43429448190325;
  static  final public double       LN2DB                   =   4.3429448190325;
  static  final public double       RAD2DEG                 =  57.29577951308232;
  static  final public double       DEG2RAD                 =   0.017453292519943295;
  /**
   * This is 1/(2*PI) and converts radians to cycles; CYC2RAD holds the same value as TWOPI.
   */
  static  final public double       RAD2CYC                 =   0.15915494309189535;
  static  final public double       CYC2RAD                 =   6.28318530717958647692;
  static  final public double       FEET2METERS             =   0.3048;
  static  final public double       METERS2FEET             =   3.280839895013123;
  static  final public double       NM2METERS               =   1852.0;                        
  static  final public double       METERS2NM               =   0.0005399568034557236;
  static  final public double       SM2METERS               =   1609.344;                        
  static  final public double       METERS2SM               =   0.0006213711922373339;
  static  final public double       NM2FEET                 =   6076.11548556;
  static  final public double       SM2FEET                 =   5280.0;
  /**
   * This follows from the flattening f below as sqrt(2f - f*f) = sqrt(0.0066943800) =
   * 0.0818191908. The second eccentricity is e/sqrt(1 - e*e).
   */
  static  final public double       EARTH_ECCENTRICITY      =   0.081819190842622;
  static  final public double       SECOND_EARTH_ECCENTRICITY =   0.082094437949696;
  static  final public double       EARTH_EQUATORIAL_RADIUS =   6378137.0;
  static  final public double       EARTH_ANGULAR_VELOCITY  =   0.000072921158553;
  static  final public double       ANGULAR_VELOCITY_PRECESSING_COR  =   0.0043e-12;
  static  final public double       DEF_EARTH_ANGULAR_VELOCITY =   0.000072921150000;
  static  final public double       IAU_EARTH_ANGULAR_VELOCITY =   0.0000729211514670;
  static  final public double       EARTH_FLATTENING_FACTOR =   0.00335281066474;
  /**
   * This is EARTH_EQUATORIAL_RADIUS*(1 - EARTH_FLATTENING_FACTOR). The radius of curvature on the
   * next line is that radius divided by (1 - f), giving 6399593.626.
   */
  static  final public double       POLAR_RADIUS_IN_METERS  =   6356752.3142;
  static  final public double       POLAR_RADIUS_OF_CURVATURE =   6399593.6258;
  static  final public double       MASS_OF_EARTH_W_ATMOS   =   5973332.8e18;
  static  final public double       EARTH_GRAV_CONSTANT_W_ATMOS =   3986004418e5;
  static  final public double       EARTH_GRAV_CONSTANT_W_ATMOS_ORIG =   3986005e8;
  static  final public double       EARTH_GRAV_CONSTANT_WO_ATMOS =   3986000.9e8;
  static  final public double       EARTH_GRAV_CONSTANT_WO_ATMOS_ORIG =   3986001.5e8;
  static  final public double       SPEED_OF_LIGHT          =   299792458.0;
  /**
   * DEG2METERS is EARTH_EQUATORIAL_RADIUS*DEG2RAD = 6378137*0.0174532925 = 111319.49 metres per
   * degree along the equator, and METERS2DEG is its reciprocal.
   */
  static  final public double       METERS2DEG              =   8.983152841195214e-06;
  static  final public double       DEG2METERS              =  111319.49079327358;
  };
