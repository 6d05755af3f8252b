package nxm.sys.inc;

/**
 * All fields are implicitly public static final, so any class that implements this interface can
 * use them unqualified.
 */
public interface XGeoPlotIF 
{
   int XM_SEM_LOCAL  = 0;
   int XM_SEM_GLOBAL = 1;
   int MAX_NUM_SEMS  = 32;

   int XM_SHM_LOCAL  = 0;
   int XM_SHM_GLOBAL = 1;

   int MAP_EXCLUSIVE = 0;
   int MAP_EXISTING  = 1;
   int MAP_CREATE    = 2;

   int    MAX_NUM_SHM        = 32;

	// MIDAS Version //

	float XM_VERSION = (float)3.80;
   String XM_SYS_VERSION_STRING = "3.8.0";
	/**
	 * Packs the three parts below as major*1000000 + minor*1000 + sub, so 3.8.0 gives 3008000;
	 * change all of them together.
	 */
	int XM_SYS_VERSION       = 3008000;
	int XM_SYS_VERSION_MAJOR = 3;
	int XM_SYS_VERSION_MINOR = 8;
   int XM_SYS_VERSION_SUB   = 0;

	/* size lengths */

	int L_M_PTR = 8;   /* size of memory pointer */
   int L_M_PTR_P = 4; /* size of memory pointer passed */
                         /* on stack for some machines */

   int L_MAX_ASCII = 80;
   int L_MAX_RESNAME = 40;

	/* constant floating point operators */

	float E = (float)2.7182818;
	float PI = (float)3.1415927;
	float HALFPI = (float)1.5707963;
	float TWOPI = (float)6.2831853;

	/**
	 * The literals carry more digits than a double holds; Java rounds each to the nearest double.
	 */
	double DE = 2.71828182845904523536;
	double DPI = 3.14159265358979323846;
	double DHALFPI = 1.57079632679489661923;
	double DTWOPI = 6.28318530717958647692;

	/* standard spectral windows */

	String STANDARD_WINDOWS = "NONE,BART,HANN,HAMM,BLACK,BH61,BH67,BH74,BH92,";

	/* system conversion constants */

	float RAD2DEG = 57.29578F;
	float DEG2RAD = 0.017453293F;
	double DRAD2DEG = 57.29577951308232;
	double DDEG2RAD = 0.017453292519943295;

	double FEET2METERS = 0.3048;
	double NM2METERS = 1852.0;
	/**
	 * Derived from the two lines above: 1852 / 0.3048 = 6076.11548556.
	 */
	double NM2FEET = 6076.11548556;
	/**
	 * 5280 feet * 0.3048 = 1609.344 meters.
	 */
	double SM2METERS = 1609.344;
	double SM2FEET = 5280.0;

	/* Earth dependent constants */
 
	double EARTH_ECCENTRICITY = 0.0818191908426;
	double EARTH_EQUATORIAL_RADIUS = 6.378137E6;
	double EARTH_ANGULAR_VELOCITY = 7.2921158553E-5;
	double ANGULAR_VELOCITY_PRECESSING_COR = 4.3E-15;
	double DEF_EARTH_ANGULAR_VELOCITY = 7.292115E-5;
	double IAU_EARTH_ANGULAR_VELOCITY = 7.2921151467E-5;
	double EARTH_FLATTENING_FACTOR = 0.00335281066474;
	/**
	 * Equatorial radius times (1 - flattening): 6378137 * 0.99664718933526 = 6356752.3142.
	 */
	double POLAR_RADIUS_IN_METERS =  6.3567523142E6;
	/**
	 * Equatorial radius squared over polar radius, 6378137 / 0.99664718933526 = 6399593.6258.
	 */
	double POLAR_RADIUS_OF_CURVATURE =  6.3995936258E6;
	double MASS_OF_EARTH_W_ATMOS = 5.9733328E24;
	double EARTH_GRAV_CONSTANT_W_ATMOS = 3.986005E14;
	double EARTH_GRAV_CONSTANT_WO_ATMOS = 3.9860015E14;

	double SPEED_OF_LIGHT = 2.99792458E8;

	/* various size lengths */

	int L_QUADWORDS = 12;
	int L_COMPONENTS = 14;
	int L_SUBRECORDS = 26;
	int L_OUTLETS = 8;
	int L_KEYWORDS = 92;

	int L_HEADER_SIZE = 2048;
	int L_T6SUBR_STR_LEN = 96;
	int L_T6SUBR_LEN = 64;
	int L_MAX_PKT_SIZE = 2048;
	int L_PKT_STRUCT_SIZE = 376;
	int L_MAX_PKT_REG = 32;
	int L_PKT_HD_SIZE = 8;               /* generic packet header size */
	/**
	 * Packet option bits, combinable with OR.
	 */
	int PK_NOBRIDGE = 1;
	int PK_NOPROP = 2;
	int PK_SEEK = 4;
	int PK_HDRMOD = 8;

   /* SUBROUTINE ONLY */

	int T6O_NAME = 0;
	int T6O_MINVAL = 24;
	int T6O_MAXVAL = 32;
	int T6O_OFFSET = 40;
	int T6O_NUM_ELTS = 44;
	int T6O_UNITS = 48;
	int T6O_UPREFIX = 52;
	int T6O_FORMAT = 56;

	/* length of master frame */

	int L_VRBHEAD = 24;
	int L_KEYHEAD = 8;

	/* matcherrec modifiers */

	int MK_NORMAL        = 0x0000;
	int MK_MAIN          = 0x0001;
	int MK_EXT           = 0x0002;
	int MK_NOSCOPE       = 0x0004;
	int MK_NEXT          = 0x0008;
	int MK_TYPEASIS      = 0x0010;
	int MK_TYPETAG       = 0x0020;
	int MK_REPLACE       = 0x0040;
	int MK_INDEX         = 0x0080;
	int MK_NEXTMATCH     = 0x0100;
	int MK_LAST          = 0x0200;

	int BK_MAIN          = 0x0000;
	int BK_EXT           = 0x0001;
	int BK_NOSCOPE       = 0x0002;
	int BK_NEXT          = 0x0003;
	/**
	 * Each BK_ value is the bit position of the MK_ flag with the same suffix, so 1<<BK_X equals
	 * MK_X, e.g. 1<<BK_LAST = 0x0200 = MK_LAST; MK_NORMAL (0) has no bit and no BK_ counterpart.
	 */
	int BK_TYPEASIS      = 0x0004;
	int BK_TYPETAG       = 0x0005;
	int BK_REPLACE       = 0x0006;
	int BK_INDEX         = 0x0007;
	int BK_NEXTMATCH     = 0x0008;
	int BK_LAST          = 0x0009;

	/* matcherrec commands */

	int VRB_INIT = 1;
	int VRB_OFFSET = 2;
	int VRB_READ = 3;
	int VRB_WRITE = 4;

	/* hcbf modifier bits */

	int HCBF_CTG = 0x0001;        /* contiguous i/o */
	/**
	 * Each HCBF flag is a separate bit so several can be ORed into one word.
	 */
	int HCBF_AUX = 0x0002;        /* use auxiliary buffer */
	int HCBF_SAM = 0x0004;        /* sampled data */
	int HCBF_FLUSH = 0x0008;      /* write out if flag is true; */	
											/* i.e. PROMPT_GO */
	int HCBF_APPEND = 0x0010;     /* append to end of file */
	int HCBF_REOPEN = 0x0020;
	int HCBF_LASTBYTE = 0x0040;   /* use the last byte offset */
	int HCBF_DETACH = 0x0080;     /* detach command line */
	int HCBF_INPUT = 0x0100;      /* attach input command line */
	int HCBF_OUTPUT = 0x0200;     /* attach output command line */
	int HCBF_HCBMOD = 0x0400;     /* call modify hcbf system routine */
	int HCBF_OPTIONAL = 0x0800;   /* do not abort system for */
											/* command line error */
	int HCBF_NOABORT = 0x1000;    /* feedback the status of open - */
											/* don't abort system if open */
											/* failed */
	int HCBF_PRESERVE = 0x2000;   /* preserve stream structure */
	int HCBF_WAIT = 0x4000;       /* wait for device read */
	int HCBF_EOF = 0x8000;        /* EOF envoked at return time */
	/**
	 * From here on the flags need more than 16 bits, so a field holding HCBF bits must be at least
	 * an int.
	 */
	int HCBF_AVAIL = 0x10000;     /* check contents of file before open */

	int HCBF_SKIP = 0x20000;      /* <==XXX Need something special for HANDIO> */
	int HCBF_PS = 0x40000;        /* binary image in PS file */

	/* system parameters */

	int L_MLEVELS = 32;         /* max number of macro levels */
	int L_MACROS = 96;          /* max number of macros active */
	int L_AUXS = 64;            /* max number of auxiliary tables */
	int L_AUXBYTES = 4096;      /* max size of auxiliary table */
	int L_MAXAUXINDEX = 255;    /* max index for auxiliary access */
	int L_CMD_CHARS = 1024;     /* max line length for commands */
	int L_GSW_CHARS = 1024;     /* max characters per line for files */
	int L_FILES = 10;           /* standard file units (0-9) */
	int L_SHELLFILES = 10;      /* standard shell file units */
	int L_USERSCR = 32;         /* number of user master frame locs */
	int L_PIPE_NAME = 32;       /* size of pipe names */
	int L_MAXSPA_ = 16;         /* size of access point array */
	int L_SECTIONS = 64;        /* max number of shared areas */
	int L_SHRMASK = 56;         /* one quad word of section indices */

	/**
	 * Section numbers start at 1; LS_ALL_SECTIONS is -1 so it can never collide with a real
	 * section.
	 */
	int LS_MIDAS = 1;                // main midas section
	int LS_TABLES = 2;               // table data section
	int LS_RESULTS = 3;              // results structure section
	int LS_MESSAGES = 4;             // messages section
	int LS_DICTIONARY = 5;           // dictionary section
	int LS_MACROSTACK = 6;           // macro stack section
	int LS_PIPE_HEADERS = 7;         // headers for pipeing files
	int LS_PIPE_BUFFERS = 8;         // buffers for pipeing
	int LS_CNTRL_WIDGETS = 9;        // master control buttons
	int LS_DS_STRUCTS = 10;          // data structures section
	int LS_USER_OFFSET = 10;         // user offset section
	int LS_USER1 = 11;               // user1 (window         ) section
	int LS_USER2 = 12;               // user2 (window/monitor1) section
	int LS_USER3 = 13;               // user3 (monitor 2      ) section
	int LS_PNAME = 14;               // pname (inter-window pipes
	int LS_REMOTE = 15;              // remote macro section
	int LS_ERMIF_IPC =  16;          // Ermif section
	int LS_REMOTE_PIPES_OFFSET = 17; // offset for remote pipe data
                                    // Remote pipe data is defined
                                    // L_REMOTE_PIPES_PER_MACRO per
                                    // macro and the number of macros
                                    // is eqaul to IPC_MAX_MACROS
	int L_SEMAPHORES = 9;            // number of semaphores
	int LS_ALL_SECTIONS = -1;

   int L_USERSEC = 54;

	/* load functions flags */

   int LD_WAIT      = 0x01;         /* wait for completion */
	int LD_SUBSHELL  = 0x02;         /* run task in sub-shell */
   int LD_SMART     = 0x04;         /* smart way to run tasks in background */
   int LD_SYMBOLS   = 0x08;         /* initialize task for debugging */
   int LD_NOINPUT   = 0x10;         /* special case for stand-alone apps */

   /* extra macro stack sections sizes */

	int L_MIDAS_COMMON = 8220;
	int L_MAX_PKT_FILES = 36;    /* max number packet files for all pipes */
	int L_MU_PKT_ADJUNCT_SIZE = 11812; /*	data struct size
														for each pipe */
	int L_MIDAS_UNIQUE = 12284;

	/* PNAME */

   int PNAME_RECORD_SIZE = 88;
	int PNAME_ARRAY_SIZE = 512;
	/**
	 * 512 records of 88 each gives 45056.
	 */
	int L_PNAME = (PNAME_ARRAY_SIZE*PNAME_RECORD_SIZE); /* size of section for PNAME data */

	/* PNAME targets */

	int P_NULL = 0;
	int P_PIPE = 1;
	int P_RESULT = 2;
	int P_KEY = 3;
	int P_MESSAGE = 4;
	int P_MACRO = 5;
	int P_XCONTROL = 6;
	int P_XCALL = 7;

	/* REMOTE */               

	int REMOTE_RECORD_SIZE = 768;    /* remote macro info structure size - UNDEFINE */
	int REMOTE_ARRAY_SIZE = 256;     /* remote macro info structure count */
	/**
	 * 256 records of 768 each gives 196608.
	 */
	int L_REMOTE = (REMOTE_ARRAY_SIZE*REMOTE_RECORD_SIZE); /* size of section for REMOTE data */

	/* IPC */

	int IPC_SLOTS_MAIN_MACRO = 1024;   /* number of slots that main macro uses */
	int IPC_SLOTS_PER_MACRO = 128;     /* number of slots per subordinate macro */
	int IPC_MAX_MACROS = 16; /* max number of macros that can utilize slots/chnls*/
	/**
	 * 16 macros of 128 slots each gives 2048, counted apart from the 1024 slots of the main macro.
	 */
	int IPC_MAX_MACROS_SLOTS = IPC_MAX_MACROS*IPC_SLOTS_PER_MACRO;
	int ERMIF_TABLE_SIZE = 3072; /* size of Ermif table               */
	int ERMIF_STR_LEN = 224;
	/**
	 * 224 for the string plus 32 more gives 256 per entry.
	 */
	int ERMIF_SIZE = ERMIF_STR_LEN+32;       /* size of structure for ERMIF       */
	int L_ERMIF_IPC = 798720;        /* size of section for ERMIF IPC data*/

	/* X Windows definitions */

	/* key buttons */

	int L_ARROWLEFT = 1001;
	int L_ARROWRIGHT = 1002;
	int L_ARROWUP = 1003;
	int L_ARROWDOWN = 1004;
	int L_RETURNKEY = 1005;
	int L_INSERTKEY = 1006;
	int L_DELETEKEY = 1007;
	int L_F14KEY = 1008;
	int L_TABKEY = 1009;
	int L_HELPKEY = 1010;

	/* modifier buttons */

	int L_SHIFTKEYMASK = (1<<0);
	int L_CONTROLKEYMASK = (1<<1);
	int L_MOD1KEYMASK = (1<<2);
	int L_MOD2KEYMASK = (1<<3);
	int L_MOD3KEYMASK = (1<<4);
	int L_MOD4KEYMASK = (1<<5);
	int L_MOD5KEYMASK = (1<<6);
	int L_BUTTON1MASK = (1<<7);
	int L_BUTTON2MASK = (1<<8);
	int L_BUTTON3MASK = (1<<9);

	/**
	 * Bit 15, kept apart from the key and button masks above, which use bits 0 to 9.
	 */
	int L_CLIENTEVENTMASK = ((1<<0)<<15);

	/* color indices */

	int L_AVALREDRAW = -2;       /* available for redraw color */
	int L_BGCOLOR = 0;           /* background color */
	int L_FGCOLOR = -1;          /* foreground color */
	int L_XORCOLOR = -2;         /* XOR color */
	int L_XWFGCOLOR = -3;        /* widget foreground color */
	int L_XWBGCOLOR = -4;        /* widget background color */
	int L_XWTSCOLOR = -5;        /* widget top-shadow color */
	int L_XWBSCOLOR = -6;        /* widget bottom-shadwo color */
	int L_XWLOCOLOR = -7;        /* widget location color */
	int L_NOCOLOR = -8;			/* off value */

	/* X Shapes */

	int L_CONVEX = 1;
	int L_NONCONVEX = -1;

	/* line styles */

	int L_SOLID = 800;
	int L_DASHED = 801;

	/* route mode */

	int L_RMODEOFF = 900;
	int L_RMODEON = 901;

	/* symbols */

	int L_PIXELSYMBOL = 1;          /* pixel symbol */
	int L_CIRCLESYMBOL = 2;
	int L_SQUARESYMBOL = 3;
	int L_PLUSSYMBOL = 4;
	int L_XSYMBOL = 5;
	int L_TRIANGLESYMBOL = 6;
	int L_ITRIANGLESYMBOL = 7;

	/* send modes */

	int L_SENDBUTTONPRESS = 1;
	int L_SENDBUTTONRELEASE = -1;
	int L_SENDKEYPRESS = 2;
	int L_SENDKEYRELEASE = -2;
	int L_SENDMOTION = 3;
	int L_USEREVENTS_MSG = 4;
	int L_DEICONIFY_MSG = 5;
	int L_ICONIFY_MSG = -5;
   int L_FOCUS_MSG = 6;
   int L_MOVERESIZE_MSG = 7;
   int L_MOVE_MSG = 8;
   int L_RESIZE_MSG = 78;

	/* teach modes */

	int L_TEACH_MSG = 999;
	int L_LEARN_MSG = -999;

   /* DataView3d Options bits */

   int L_GRIDLINES   =  0x0001;   /* draw gridlines */
   int L_NOAXISBOX   =  0x0002;   /* don't draw axis box */
   int L_NOXTICS     =  0x0004;   /* don't draw xtics */
   int L_NOYTICS     =  0x0008;   /* don't draw ytics */
   int L_NOXTLAB     =  0x0010;   /* don't draw xtic labels */
   int L_NOYTLAB     =  0x0020;   /* don't draw ytic labels */
   int L_NOXPLAB     =  0x0040;   /* don't draw xlabel */
   int L_NOYPLAB     =  0x0080;   /* don't draw ylabel */
   int L_XONTOP      =  0x0100;   /* draw x-axis on top */
   int L_YONRIGHT    =  0x0200;   /* draw y-axis on right */
   int L_EXACTBOX    =  0x0400;   /* draw box through end labels */
   int L_INSIDELAB   =  0x0800;   /* put end labels at ends of box */
   /**
    * Equal to L_NOXPLAB|L_NOXTLAB|L_NOXTICS = 0x40|0x10|0x04 = 0x54; it must follow those bits if
    * they are renumbered.
    */
   int L_NOXSPECS    = ((0x0001<<6)|(0x0001<<4)|(0x0001<<2)); /* no X grid specs */
   /**
    * Equal to L_NOYPLAB|L_NOYTLAB|L_NOYTICS = 0x80|0x20|0x08 = 0xA8.
    */
   int L_NOYSPECS    = ((0x0001<<7)|(0x0001<<5)|(0x0001<<3)); /* no Y grid specs */

   /* control buttons */

   int L_CBENABLE = 0x0001;        /* enable(disable) button */
   int L_CBITEM = 0x0002;          /* define menu item button */
   int L_CBNOMASK = 0;             /* CANCEL ignored */
   int L_CBAUTOMASK = 0x0001;               /* CANCEL receiving mode */
   int L_CBEXIT = -1;              /* CANCEL, OK etc widget type */
   int L_CBNOACTION = 0;           /* do nothing */
   int L_CBOKACTION = 1;           /* write Results & exit*/

	/* pan/zoom parameters */

	int L_STKSTRUCT = 64;
	int L_XSTACK = 64;
	int L_MAPSTRUCT = 12;
	int L_PIXSTRUCT = 4;

	/* pan/zoom parameters */

	int L_FREEMAP = (((1<<0)<<0));
	int L_NEWMAP = ((1<<0)<<1);
	int L_PUTMAP = ((1<<0)<<2);
	int L_MOVEMAP = ((1<<0)<<3);
	int L_CLIPMAP = ((1<<0)<<4);
	int L_STACK = 10;               // # of elements in a data stack
	int L_COLOR = 64;
	int L_ZOOMMAX = 10;
	int L_MX = 1624;

   /* plot events */

   int MSK_ZOOM =  8;         /* suspend zoom button */
   int MSK_PANX =  9;         /* suspend pan-x button */
   int MSK_PANY =  10;        /* suspend pan-y button */
   int MSK_CXMODE =  11;      /* suspend CX mode */
   int MSK_EXIT =  12;        /* suspend EXIT button */
   int MSK_UNZOOM =  13;      /* suspend UNZOOM button */
   int MSK_BOXES =  14;       /* suspend BOX feature */
   int MSK_POINTS =  15;      /* suspend POINT feature */
   int MSK_MARK =  16;        /* suspend mark feature */
   int MSK_ECHO =  17;        /* suspend echo of color commands to screen */
   int MSK_COLOR =  18;       /* suspend color command in general */
   int MSK_MODIFY =  19;      /* suspend MODIFY fcl command */
   int MSK_LOOKUP =  20;
   int MSK_SELECT =  21;      /* suspend SHELL SELECT TOGGLE fcl command */
   int MSK_HLIT =  22;        /* suspend HLIT command */
   int MSK_NEWFILE =  23;     /* set file update mode */

   /* DataView4d: coordinates stack sizes */

   int L_EVENTSZ = 240;
   int L_LAYERSZ = 128;
   int L_EVENTMX = 32;
   int L_LAYERMX = 32;
   int L_T5RECSZ = 88;
   int L_NBALL = 8;

	int L_MG = 21;
	int L_GRID = 4232;
	int L_CTMP = 65536;
	int L_PIX = 8192;

	/* colors for line types */

	int L_COLORS = 32;   /* number of contour and isoline colors */

   /* plotting on the modes */

   int PC_MAPOFF = 5;
   int PC_USEROFF = 16;

   int PC_GRID = 1;
   int PC_HORIZON = 2;
   int PC_TDOA = 3;
   int PC_FDOA = 4;
   int PC_TRACE = 5;
   int PC_CEP = -1;
   int PC_MAP = -2;
   int PC_USER = -3;
   int PC_RAW = -4;

   /* plot gradient flags */

   int PG_TDOA = 1;
   int PG_FDOA = 2;
   int PG_TFDOA = 3;

	/* plot gradient colors */

	int PG_CURRENT = 1;
	int PG_CURROFF = 2;
	int PG_FIXED = 3;

	/* plot gradient types */

	int PG_LINE = 1;
	int PG_CONTOUR = 2;
	int PG_REGION = 3;
	int PG_NONE = 4;

	/* XWLAYERS flags */

	int P_ON =  1;
	int P_OFF =  2;

	/* plot contour types */

	int P_NOCONE =  0;     // no contour plot in progress
	int P_GEOCONE = -1;    // plot TDOA contour with geostationary
	int P_DEFCONE = -9;
	int P_TEXT =  -99;

	/* plot box flags */

	int P_INIT = -1;             // initialize for plotting
	int P_NORM = 0;              // normal display
	int P_ZOOM = 1;              // zooming the window
	int P_FAST = 2;              // only store display on exit
	int P_GRID = 3;              // lat/lon editing
	int P_MENU = -9;             // menu option


	/* RESTORE flags */

	int P_BASE =  1;
	int P_WIDE =  2;
	int P_NARROW = -2;
	int P_RESIZE =  3;

	int P_ENABLE =  255;
	int P_DISABLE = 253;

   /* plot marker mode */

   int PM_GLOBAL = 1;            // global mode markers
   int PM_LABEL =  2;            // autolabel markers
   int PM_BS =     3;            // base same size markers
   int PM_BASE =   4;            // base size markers
   int PM_ZOOM =   5;            // zoom size markers
   int PM_FBASE =  6;            // permanent base markers
   int PM_FZOOM =  7;            // permanent zoom markers

	/* plot point modes */

	int PP_CLEAR = -1;
	int PP_OFF =  0;
	int PP_FIFO =  1;
	int PP_WRAP =  2;
	int PP_CONSUME = 3;

	/* plotting types */

	int PM_LTC =  1;        // Long-Term Center Track Display Mode
	int PM_DWNLNK =  2;     // Down Link Data Display Mode
	int PM_HORIZON =  3;    // Disables horizon line or circle
	int PM_POINTS =  4;     // Point plotting mode
	int PM_AUTOTF = 5;      // Autolabel contours for freq plots

	/* maps tagged input modifiers */

	int P_CFG = -1;               // use configuration file
	int P_EVN = -2;                // use event file

	/* maps information types */

	int P_SITE =  1;               // return TDOA site index
	int P_SV =    2;                  // return SV index
	int P_LAYER = 3;               // return layer information
	int P_EVENT = 4;               // return event information
	int P_ALTDB = 5;               // return alterable keys

	/* maps structure offsets */

	int P_METRIC = 1;
	int P_ENGLISH = 2;
	int P_NAUTICAL = 3;
	int P_METERS = 5;
	/**
	 * 0x02|0x20 = 0x22, unlike the plain unit codes listed above it.
	 */
	int P_DEGREES =  0x0002 |0x0020;

}
