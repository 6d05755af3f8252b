package nxm.sys.inc;

/** Define a set of commonly used debugger states. These are used in various printout
 *  places around the code. Each value is a distinct bit so they can be combined.
 */
public interface Debug
  {
  /**
   * Flags are OR'ed into one mask, for example IO | TRACE = 0x101.
   */
  static final int  IO          = 0x001;            // IO disk, network
  static final int  MACRO       = 0x002;            // MACRO
  static final int  PIPES       = 0x004;            // PIPES
  static final int  GRAPHICS    = 0x008;            // GRAPHICS
  static final int  RESULTS     = 0x010;            // RESULTS
  static final int  PRIMITIVE   = 0x020;            // PRIMITIVE
  static final int  SHELL       = 0x040;            // SHELL
  static final int  ARGS        = 0x080;            // ARGS
  static final int  TRACE       = 0x100;            // TRACE
  static final int  DEPRECATE   = 0x200;            // DEPRECATE deprecation message
  static final int  SUPERTRACE  = 0x400;            // SUPERTRACE

  /**
   * Entry n of this list names bit 1 << n, so it must follow the order of the flags above.
   */
  static public final String debugList  = "IO,Macro,Pipes,Graphics,Results,Primitive," +
                                          "Shell,Args,Trace,Deprecate,SuperTrace";
  };
