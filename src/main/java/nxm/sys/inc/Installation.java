package nxm.sys.inc;

import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;

/**
 * Defines symbols for the version string, compiler settings and installation options.
 */
public interface Installation
  {
/** Set to {@code true} if the current release in development differs from the 
*   last release.
*/
  static public final boolean NM_PRE_RELEASE = true;
  /**
   * NM_PRE_RELEASE marks this version string as still in development.
   */
  static public final String  NM_VERSION = "3.5.2";
  static public final boolean NATIVE = true;
  static public final boolean XMIDASIF = false; //                        include XMIDAS code too
  static public final boolean M2KIF = false; //                           include m2k code too
  static public final boolean DEBUG = false;
  static public final boolean DEBUGGER = false; //                        include the DEBUGGER code
  static public final boolean SWING = true;

/** Bug fix switches; each can be overridden by the property {@code BUGFIX.<name>}
 *  (a value of "AUTO" keeps the default).
 */
  @InternalUseOnly
  public final static class ApplyBugFix
    {
/** When set, the MWindow "theme" feature overrides the look and feel for a MGridControl. */
    @InternalUseOnly
    static public final boolean GCONTROL_WTHEME_OVERRIDES_THEME = getStatus("GCONTROL_WTHEME_OVERRIDES_THEME", true);

/** When set, keyword feature settings only go into the extended feature set. */
    @InternalUseOnly
    static public final boolean KEYWORD_FSET_INTO_EXTENDED_ONLY = getStatus("KEYWORD_FSET_INTO_EXTENDED_ONLY", false);

/** When set, "jnlp." is prepended to property keys when generating a JNLP file. */
    @InternalUseOnly
    static public final boolean GENERATE_JNLP_PREPEND_JNLP_TO_PROPERTIES = getStatus("GENERATE_JNLP_PREPEND_JNLP_TO_PROPERTIES", true);

/** Setting this to {@code TRUE} selects the original implementation of {@code BTEST}
 *  with {@code XGEOPLOT}.
 */
    @InternalUseOnly
    static public final boolean USE_ORIGINAL_XGEOPLOT_BTEST = getStatus("USE_ORIGINAL_XGEOPLOT_BTEST", false);

/** Workaround for a javadoc issue; on by default when running on Java 1.8.0. */
    @InternalUseOnly
    static public final boolean WORKAROUND_JDK8_JAVADOC_ISSUE = getStatus("WORKAROUND_JDK8_JAVADOC_ISSUE", StringUtil.compareVersions("1.8.0", Shell.getJavaVersion()) == 0);

/** Set this boolean field to indicate if java is less than version 1.6. */
    @InternalUseOnly
     static final boolean EXAMPLE_BUG_WORKAROUND_BEFORE_JAVA6 = getStatus("EXAMPLE_BUG_WORKAROUND_BEFORE_JAVA6", !javaVerGEq("1.6.0"));

    /**
     * compareVersions(version, running) <= 0 means the running Java is at least the given version.
     */
    private static final boolean javaVerGEq(String version) { return StringUtil.compareVersions(version, Shell.getJavaVersion()) <= 0; }
    private static final boolean getStatus(String name, boolean feature)
      {
      // Each switch is read once, when the class initializes, so later changes to the property
      // have no effect.
      String prop = Shell.getProperty("BUGFIX." + name);
      // An unset property or "AUTO" keeps the built-in default; any other value is parsed as a
      // true or false word.
      return (prop != null && !prop.equalsIgnoreCase("AUTO")) ? StringUtil.isTrue(prop) : feature;
      }
    } // ApplyBugFix

  };
