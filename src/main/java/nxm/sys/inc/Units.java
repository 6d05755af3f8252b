package nxm.sys.inc;

/** 
  * Tuni - TUNI (NXM) Units specification definition
*/

public interface Units {

/** 
  * The elements of this array give the names of the supported quantities. The order <BR>
  * corresponds with *_S identifier below<br>
  * Note: Keep array in defined sync with *_S identifiers.<br>
*/
   public static final String unitsList=
   "Time,"		  // Qnt$Time_S
   +"Delay,"		  // Qnt$Delay_S,
   +"Frequency,"		  // Qnt$Frequency_S
   +"TimeCode,"		  // Qnt$TimeCode
   +"Distance,"		  // Qnt$Distance_S
   +"Speed,"		  // Qnt$Speed_S
   +"Acceleration";	  // Qnt$Acceleration_S

/** 
  * The elements of this array give the names of the supported data types composition (e.g. VECF) <br>
  * the order corresponds with the composition type identifiers below <br>
  * Note: Keep array in defined sync with the composition type identifiers.<br>
*/

   public static final String compTypeList=
   "Scalar,"				//Qnt$Scalar
   +"Cartesian,"				//Qnt$Cartesian
   +"Spherical,"				//Qnt$Stherical
   +"Cylindric,"				// Qnt$Cylindric not supported
   +"Ellipsoid,"				// Qnt$Ellipsoid not supported
   +"Geodetic,"				// Qnt$Geodetic   not supported
   +",,,"					// reserved Geo categories
   +"Matrix";				// Qnt$Matrix of any

/** Qnt$Format structure, description */

   public static final String[][] COMP_TYPE_INFO=   // information for categories (composition types)
   {   {"Undefined",   "UNDEFINED"},   // standard category
       {"Scalar",      "SCALAR"},      // = 1
       {"Cartesian",   "CARTESIAN"},   // = 2
       {"Spherical",   "SPHERICAL"},   // = 3
       {"Cylindric",   "CYLINDRIC"},   // = 4 not supported
       {"Ellipsoid",   "ELLIPSOID"},   // = 5 not supported
       {"Geodetic",    "GEODETIC"},    // = 6
       {null,                 null},   // reserved Geo categories
       {null,                 null},   // reserved Geo categories
       {null,                 null},   // reserved Geo categories
       {"Matrix",      "MATRIX"}       // = 10
    };


/** composition type (category)                     */
   public static final int UNDEFINED    = 0;          // unknown or not defined
   /**
    * Each composition constant is also its row index in COMP_TYPE_INFO, e.g. SPHERICAL = 3 selects
    * {"Spherical","SPHERICAL"}. In compTypeList the position is the constant minus one, so Scalar
    * sits at position 0. The ",,," adds three empty names, which puts Matrix at position 9,
    * matching MATRIX = 10.
    */
   public static final int SCALAR       = 1;          // scalar
   public static final int CARTESIAN    = 2;          // x:y
   public static final int SPHERICAL    = 3;          // azim:elev:range
   public static final int CYLINDRIC    = 4;          // azim:z:range --- not supported
   public static final int ELLIPSOID    = 5;          // --- not supported
   public static final int GEODETIC     = 6;          // 
   /**
    * Values 7 to 9 are deliberately unassigned. Their COMP_TYPE_INFO rows are null, so any lookup
    * by number must handle a null name.
    */
   public static final int MATRIX       = 10;         // reserved, matrix of any

/** This array contains multipliers names, they are combined with units names */

   public static final String[] expNames = {"pico",  "nano",    "micro",    "milli",
					    "Kilo",  "Mega",    "Giga",     "Tera"};

   /**
    * This array runs parallel to expNames and expValues, and all three must keep the same length
    * and order. For example, index 3 gives "milli", 'm' and -3. The multiples use upper case 'K'
    * and 'M', so 'm' means milli, not Mega.
    */
   public static final char[] expAbbr = {    'p',       'n',       'u',        'm',        // milli-units
		    'K',       'M',       'G',        'T'};        // multiples

   /**
    * These are powers of ten applied to the base unit. For example, Giga at index 6 gives 9, a
    * factor of 1e9, and pico gives 1e-12.
    */
   public static final int[] expValues = { -12,       -9,        -6,         -3,         //  milli-units
			3,       6,         9,          12};     //  multiples

/** units identifiers (*_S string form above)        */
/* This list has dual form: number and true string 
     number used as selective for bulk operations
*/

   public static final int NONE = 0;               // no units (string)
   /**
    * Each id equals its row index in UNITS_INFO. Aliases such as TIME share the number, so they
    * have no row of their own. In unitsList the position is the id minus one, e.g. Time at
    * position 0 is 1 and Acceleration at position 6 is 7. unitsList ends at 7, so ids from 8 up
    * have no entry there.
    */
   public static final int TIME_S = 1, TIME = TIME_S;               // time      (string)
   public static final int DELAY_S = 2, DELAY = DELAY_S;            // delay     (string)
   /**
    * FREQUENCY and FREQ are the same number as FREQUENCY_HZ. UNITS_INFO names only the
    * FREQUENCY_HZ form.
    */
   public static final int FREQUENCY_HZ = 3, FREQUENCY = FREQUENCY_HZ, FREQ = FREQUENCY;     // frequency (string)
   /**
    * This id has a null unit string in UNITS_INFO, as do NONE, AMPLITUDE, REAL, IMAGINARY,
    * TEN_LOG, TWENTY_LOG, MAGNITUDE and the ids from 30 to 32.
    */
   public static final int TIMECODE = 4;              // GPS time-code  (integer)

   public static final int DISTANCE_M = 5, DISTANCE = DISTANCE_M, DIST = DISTANCE_M;            // distance  (string)
   public static final int SPEED_M_S = 6, SPEED = SPEED_M_S;                       // speed     (string)
   public static final int ACCELERATION_M_S2 = 7, ACCELERATION = ACCELERATION_M_S2, ACCEL = ACCELERATION_M_S2;// acceleration (string)
   /**
    * This id and every id above it are missing from unitsList, which stops at Acceleration.
    */
   public static final int JERK_M_S3 = 8, JERK = JERK_M_S3;                   // jerk of motion         (string)

   public static final int DOPPLER_HZ = 9, DOPPLER = DOPPLER_HZ;          // doppler (string)
   public static final int DOPPLER_RATE_HZ_S = 10, DOPPLER_RATE = DOPPLER_RATE_HZ_S;  // Doppler rate   (string)

   public static final int ENERGY_J = 11, ENERGY=ENERGY_J;           // energy     Joules (string)
   public static final int POWER_W = 12, POWER=POWER_W;             // power      Watts  (string)
   public static final int MASS_G = 13, MASS=MASS_G;                      // mass        grams (string)
   public static final int VOLUME_L = 14, VOLUME = VOLUME_L;                   // volume      litters (string)

   /**
    * The ids from 15 to 19 have no short alias and are absent from UNITS_ABBR, so they can only be
    * looked up by their full name.
    */
   public static final int ANG_POWER_DEN_W_STER = 15;                  // angular power density, Watts per steradian (string)
   public static final int INTEG_POWER_DEN_RAD_W_RAD = 16;             // integrated power radiated integrated azim/elev density, W/rad (string)
   public static final int SPATIAL_POWER_DEN_W_M2 = 17;                // spatial power density (string)
   public static final int INTEG_POWER_DEN_W_M = 18;                   // integrated power density (string)
   public static final int SPECTRAL_POWER_DEN_W_MHZ = 19;              // spectral power density (string)

   public static final int AMPLITUDE = 20;                             // voltage amplitude (string)
   public static final int REAL = 21;                                  // real component   (string) not used yet
   public static final int IMAGINARY = 22;                             // imaginary component (string) not used yet
   public static final int PHASE_RAD = 23;                             // phase in radians (string) 
   public static final int PHASE_DEG = 24;                             // as above, in deg  (string) not used yet 
   public static final int PHASE_CYCLES = 25;                          // as above, in cycles (string) not used yet 

   public static final int TEN_LOG = 26;                // units TenLog() process name     (string)
   public static final int TWENTY_LOG = 27;             // units TwentyLog() process name  (string), not used yet

   public static final int MAGNITUDE = 28;             // units for magnitude (string)
   public static final int FREQ_DIFF_HZ = 29, FREQ_DIFF = FREQ_DIFF_HZ; 	       // frequency difference (string)

/** integer based types        */

   public static final int UNKNOWN = 30;           // units not defined      (string) (old DB)
   /**
    * DIMENSIONLESS, COUNTS and UNKNOWN all have a null unit string in UNITS_INFO.
    */
   public static final int DIMENSIONLESS = 31;     // counts, faces, items etc (units are OK)
   public static final int COUNTS = 32;            // deprecated old generic integer

   public static final int ANGLE_RAD = 33;         // angle in rad, single    (string)
   public static final int ANGLE_DEG = 34;         // angle in deg            (string)
   public static final int REL_POWER_DB = 35;      // relative power in dB (string)
   public static final int REL_POWER_DBM  = 36;    // dBm        (string)
   public static final int REL_POWER_DBW  = 37;    // dBW        (string)
   /**
    * 39 is left unassigned. UNITS_INFO keeps an all-null row at index 39 so that later ids still
    * match their indexes.
    */
   public static final int SOLID_ANGLE_STER = 38;  // ster       (string)
   //skip                                39

   public static final int DISTANCE_FT = 40;       // feet (string)
   public static final int DISTANCE_NMI = 41;      // nautical miles (string)
   public static final int SPEED_FT_S = 42;        // feet per sec               (string)
   public static final int SPEED_NMI_S = 43;       // nautical miles per sec  (string)
   public static final int SPEED_KNOTS = 44;       // knots             (string)
   public static final int ACCEL_FT_S2 = 45;       // acceleration, ft/s^2 (string)
   public static final int ACCEL_NMI_S2 = 46;      // nautical miles/s^2      (string)
   public static final int ACCEL_KNOTS_S = 47;     // accelleration, knots/sec (string) 
   public static final int ACCEL_G = 48;           // acceleration, G (string) 
   public static final int JERK_G_S = 49;          // jerk, G/sec              (string) 

   public static final int ROTATION_RPS  = 50;     // rotation, rotations/sec (string)
   public static final int ROTATION_RPM  = 51;     // rotation, rotations/min (string)

   public static final int ANG_VEL_RAD_S = 52;     // angular velocity, rad/s (string)
   public static final int ANG_VEL_DEG_S = 53;     // angular velocity, deg/s (string)

   public static final int ANG_ACCEL_RAD_S2 = 54;  // angular acceleration, rad/s^2 (string)
   public static final int ANG_ACCEL_DEG_S2 = 55;  // angular acceleration, deg/s^2 (string)

   public static final int PERCENTAGE = 56;        // percentage (string)

   /**
    * 58 and 59 are unassigned and also have all-null rows in UNITS_INFO, which keeps LATITUDE_DEG
    * at index 60.
    */
   public static final int PRESSURE_PSI = 57;      // pressure (string)

// this section is for Geo entities (new categories, not standard units)
// 

   public static final int LATITUDE_DEG = 60, LATITUDE=LATITUDE_DEG, LAT = LATITUDE;          // latitude, deg (string)
   public static final int LONGITUDE_DEG = 61, LONGITUDE=LONGITUDE_DEG, LON = LONGITUDE;      // longitude, deg (string)
   public static final int ALTITUDE_FT = 62;       // altitude in feet (string)                  
   /**
    * This is the highest id, so UNITS_INFO has 64 rows. A new id needs a row at exactly the same
    * index, with null rows filling any gap.
    */
   public static final int ALTITUDE_M = 63, ALTITUDE=ALTITUDE_M, ALT = ALTITUDE;          // altitude in meters (string)                

// Note: Keep array in defined sync with int constants
/*  description array for units and physical entities */

   public static final String UNITS_INFO[][] =
   {
/*  0 */  {"NONE",   "None",          null},          // no units (string)

/*  1 */  {"TIME_S",   "Time",     "sec"},          // time      (string)
/*  2 */  {"DELAY_S",  "Delay",    "sec"},          // delay     (string)
/*  3 */  {"FREQUENCY_HZ", "Frequency", "Hz"},      // frequency (string)
/*  4 */  {"TIMECODE", "Time-code",  null},         // GPS time-code  (integer)

/*  5 */  {"DISTANCE_M", "Distance", "m"},          // distance  (string)
/*  6 */  {"SPEED_M_S", "Speed",     "m/sec"},      // speed     (string)
/*  7 */  {"ACCELERATION_M_S2", "Acceleration", "m/s^2"}, // acceleration (string)
/*  8 */  {"JERK_M_S3", "Jerk",      "m/s^3"},      // jerk of motion         (string)

/*  9 */  {"DOPPLER_HZ", "Doppler", "Hz"},          // doppler (string)
/* 10 */  {"DOPPLER_RATE_HZ_S", "Doppler Rate", "Hz/s"},    // Doppler rate   (string)

/* 11 */  {"ENERGY_J", "Energy",     "J"},          // energy     Joules (string)
/* 12 */  {"POWER_W", "Power",       "W"},          // power      Watts  (string)
/* 13 */  {"MASS_G", "Mass",         "g"},          // mass        grams (string)
/* 14 */  {"VOLUME_L", "Volume",     "l"},          // volume      litters (string)

/* 15 */  {"ANG_POWER_DEN_W_STER",      "Angular power density",    "W/ster"},      // angular power density, Watts per steradian (string)
/* 16 */  {"INTEG_POWER_DEN_RAD_W_RAD", "Integrated power density","W/rad"},        // integrated power radiated integrated azim/elev density, W/rad (string)
/* 17 */  {"SPATIAL_POWER_DEN_W_M2",    "Spatial power density",    "W/m^2"},       // spatial power density (string)
/* 18 */  {"INTEG_POWER_DEN_W_M",       "Integrated power density","W/m"},         // integrated power density (string)
// -----------------------------------------------------------------------------------------
/* 19 */  {"SPECTRAL_POWER_DEN_W_MHZ",  "Spectral power density",   "W/MHz"},       // spectral power density (string)

/* 20 */  {"AMPLITUDE", "Amplitude",  null},           // voltage amplitude (string)
/* 21 */  {"REAL"     , "Real",       null},           // real component   (string) not used yet
/* 22 */  {"IMAGINARY", "Imaginary",  null},           // imaginary component (string) not used yet
/* 23 */  {"PHASE_RAD", "Phase",     "rad"},           // phase in radians (string) 
/* 24 */  {"PHASE_DEG", "Phase",     "deg"},           // as above, in deg  (string) not used yet 
/* 25 */  {"PHASE_CYCLES", "Phase", "cycles"},         // as above, in cycles (string) not used yet 

/* 26 */  {"TEN_LOG",    "10Log", null},               // units TenLog() process name  (string)
/* 27 */  {"TWENTY_LOG", "20Log", null},               // units TwentyLog() process name  (string), not used yet

/* 28 */  {"MAGNITUDE",  "Magnitude",     null},       // units for magnitude (string)
/* 29 */  {"FREQ_DIFF_HZ", "Freq difference", "Hz"},   // frequency difference (string)

// integer based types
/* 30 */  {"UNKNOWN", "Unknown units",  null},         // units not defined    (string) old DB
/* 31 */  {"DIMENSIONLESS", "Dimensionless", null},    // counts, faces, items etc
/* 32 */  {"COUNTS",  "Counts",         null},         // deprecated old generic integer

/* 33 */  {"ANGLE_RAD", "Angle", "rad"},               // angle in rad, single    (string)
/* 34 */  {"ANGLE_DEG", "Angle", "deg"},               // angle in deg            (string)
/* 35 */  {"REL_POWER_DB",  "Relative power", "dB"},   // relative power in dB (string)
/* 36 */  {"REL_POWER_DBM", "Relative power", "dBm"},  // dBm        (string)
/* 37 */  {"REL_POWER_DBW", "Relative power", "dBW"},  // dBW        (string)
/* 38 */  {"SOLID_ANGLE_STER", "Solid angle", "ster"}, // ster       (string)
/* 39 */  {null, null, null},                          // unused

/* 40 */  {"DISTANCE_FT", "Distance", "ft"},           // feet               (string)
/* 41 */  {"DISTANCE_NMI", "Distance", "nmi"},         // nautical miles        (string)
/* 42 */  {"SPEED_FT_S", "Speed", "ft/sec"},           // feet per sec       (string)
/* 43 */  {"SPEED_NMI_S", "Speed", "nmi/sec"},         // nautical miles per sec  (string)
/* 44 */  {"SPEED_KNOTS", "Speed", "knots"},           // knots             (string)
/* 45 */  {"ACCEL_FT_S2", "Acceleration", "ft/s^2"},   // acceleration, ft/s^2 (string)
/* 46 */  {"ACCEL_NMI_S2", "Acceleration", "nmi/s^2"}, // nautical miles/s^2      (string)
/* 47 */  {"ACCEL_KNOTS_S", "Acceleration", "knots/s"},// accelleration, knots/sec (string) 
/* 48 */  {"ACCEL_G", "Acceleration", "G"},            // acceleration, G (string) 
/* 49 */  {"JERK_G_S", "Jerk", "G/sec"},               // jerk, G/sec              (string) 

/* 50 */  {"ROTATION_RPS", "Rotation", "rps"},         // rotation, rotations/sec (string)
/* 51 */  {"ROTATION_RPM", "Rotation", "rpm"},         // rotation, rotations/min (string)

/* 52 */  {"ANG_VEL_RAD_S", "Angular vel", "rad/s"},   // angular velocity, rad/s (string)
/* 53 */  {"ANG_VEL_DEG_S", "Angular vel", "deg/s"},   // angular velocity, deg/s (string)

/* 54 */  {"ANG_ACCEL_RAD_S2", "Angular accel", "rad/s^2"}, // angular acceleration, rad/s^2 (string)
/* 55 */  {"ANG_ACCEL_DEG_S2", "Angular accel", "deg/s^2"},// angular acceleration, deg/s^2 (string)

/* 56 */  {"PERCENTAGE", "Precentage", "%"},           // percentage (string)

/* 57 */  {"PRESSURE_PSI", "Pressure", "PSI"},         // pressure (string)
// -----------------------------------------------------------------------------------------
/* 58 */  {null, null, null},                          // unused
/* 59 */  {null, null, null},                          // unused

/* 60 */  {"LATITUDE_DEG", "Latitude", "deg"},         // latitude, deg (string)
/* 61 */  {"LONGITUDE_DEG","Longitude","deg"},         // longitude, deg (string)
/* 62 */  {"ALTITUDE_FT", "Altitude",  "ft"},          // altitude (string) feet
/* 63 */  {"ALTITUDE_M",  "Altitude",  "m"}           // altitude (string) meters
   };

/* abbreviation for ABS, GEN (old) */
   public static final Object UNITS_ABBR[][] =
   {
   { "TIME", new Integer(TIME) },
   { "DELAY", new Integer(DELAY) },
   { "FREQUENCY", new Integer(FREQUENCY) },
   { "FREQ", new Integer(FREQ) },
   { "DISTANCE", new Integer(DISTANCE) },
   { "DIST", new Integer(DIST) },
   { "SPEED", new Integer(SPEED) },
   { "ACCELERATION", new Integer(ACCELERATION) },
   { "ACCEL", new Integer(ACCEL) },
   { "JERK", new Integer(JERK) },
   { "DOPPLER", new Integer(DOPPLER) },
   { "DOPPLER_RATE", new Integer(DOPPLER_RATE) },
   { "ENERGY", new Integer(ENERGY) },
   { "POWER", new Integer(POWER) },
   { "MASS", new Integer(MASS) },
   { "VOLUME", new Integer(VOLUME) },
   { "FREQ_DIFF", new Integer(FREQ_DIFF) },
   { "LATITUDE", new Integer(LATITUDE) },
   { "LAT", new Integer(LAT) },
   { "LONGITUDE", new Integer(LONGITUDE) },
   { "LON", new Integer(LON) },
   { "ALTITUDE", new Integer(ALTITUDE) },
   { "ALT", new Integer(ALT) }
     };

}

/* end of Units interface */
/* ------------------------------------------------ */
