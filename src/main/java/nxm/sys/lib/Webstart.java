package nxm.sys.lib;

import java.net.URL;

import nxm.sys.inc.ShellParent;

/**
 * This class is only used running in Webstart mode.
 * It provides the ShellParent settings during a webstart invocation.
 */
public class Webstart implements ShellParent
{
   //instance variables
   private URL codebase = null;

   //main
   public static void main( String[] args )
   {
      int sys_exit_code = 0;
      try
      {
         // Arguments are joined with single spaces, so an argument that itself contains spaces is
         // not kept as one token.
         Shell.runNew( new Webstart(), StringUtil.join( args, " " ), false );
      }
      catch ( Throwable t )
      {
         // Any failure during the run ends the process with exit code 1; the finally block exits
         // even on success, so non-daemon threads left by the shell do not keep the JVM alive.
         sys_exit_code = 1;
         t.printStackTrace();
      }
      finally { System.exit( sys_exit_code ); }
   }

   /**
    * Webstart ShellParent constructor
    */
   public Webstart()
   {
      initCodebase();
   }

   /**
    * Initialize this codebase class instance variable.  We're running within
    * webstart mode, get the basicservice singleton and ask it for its codebase
    * setting, which is the application jnlp path for this application.
    */
   protected void initCodebase()
   {
      if (codebase != null) { return; }  // Already been initialized.
      try
      {
         // The JNLP classes are reached by reflection so this class still loads where javax.jnlp
         // is absent; any failure leaves codebase null.
         codebase = (URL) KeyObject.invokeInstanceMethod(
                  KeyObject.invokeStaticMethod( "javax.jnlp.ServiceManager", "lookup",
                        new Object[] { "javax.jnlp.BasicService" } ),
                  "getCodeBase", new Object[] {} );

         if ( codebase == null) {
            System.err.println("WARN: Webstart.initCodebase() unable to get codebase for this application.");
         }

      }
      catch (Exception e) {
         // Failure is only printed; the constructor still completes, and getCWD and getServer then
         // return null.
         e.printStackTrace();
      }
   }

   /**
    * ShellParent require method
    * @return [Aux="HOME HOME|RAM|DAT ..."]
    */
   public String getAux() {
      // The system property AUX, when set, replaces the default aux list entirely.
      String aux = System.getProperty("AUX");
      if (aux == null) {
         aux = "HOME HOME|RAM|DAT";
      }
      return aux;
   }

   public URL getCodeBase() { return this.codebase; }

   /**
    * ShellParent require method
    * @return [Root="..."]
    */
   public String getNmRoot() {
      String ret = OptionTree.findOptRoot("SYS");
      return ret;
   }

   /**
    * ShellParent require method
    * @return [Opts="..."]
    */
   public String getOpts() {
      return OptionTree.getOptsHelper(Shell.getProperty("OPTS"), this, true);
   }

   /**
    * ShellParent require method.
    * @return [CWD="cd ..."]
    */
   public String getCWD() {
      if (codebase == null) { return null; }
      String nxm_jnlp = codebase.toString();
      // Everything from the first '?' on is dropped, so query parameters of the codebase URL never
      // reach the working directory.
      int i = nxm_jnlp.indexOf("?");
      if (i >= 0) {
         nxm_jnlp = nxm_jnlp.substring(0,i);
      }

      return nxm_jnlp;
   }

   /**
    * ShellParent require method.
    * @return NMS="server=..." (via property NMSTARTUP.USER)
    */
   public String getNMS() {
      String nmstartline = Shell.getProperty("NMSTARTUP.USER");
      return nmstartline;
   }

   public String getHome() {return null;}

   public String getServer()
   {
      // Without a codebase there is no host to report.
      if (codebase == null) { return null; }
      return codebase.getHost();
   }

   public String getTheme()
   {
      return Shell.getProperty( "ENV.THEME" );
   }

   public String getStyle()
   {
      return Shell.getProperty( "ENV.STYLE" );
   }

   /**
    * @return the terminal.
    */
   public Terminal getTerminal() { return null; }

   /**
    * {@inheritDoc}
    */
   public String toString() {
      String ret = "Webstart\n\tcodebase : " + getCodeBase() + "\n" +
            "\tcwd      : " + getCWD();
      return ret;
   }
}
