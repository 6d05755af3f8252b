package nxm.sys.inc;

import nxm.sys.lib.Terminal;

/**
 * This interface provides information to the Shell that comes from the
 * surrounding Java environment.
 */
public interface ShellParent
  {
  /**
   * Each getter supplies one value from the surrounding Java environment to the Shell.
   */
  public String getNmRoot();
  public String getAux();
  public String getOpts();
  public String getCWD();
  public String getNMS();
  public String getHome();
  public String getServer();
  public String getTheme();
  public String getStyle();
  public Terminal getTerminal();
  };
