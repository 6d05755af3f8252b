/*
 * CoreFactory builds a Core for a class name from the command arguments. /CORE picks an
 * implementation from factoryList, and /COREOPT or the spec chooses the package. For the ICE
 * implementation it builds a native config string that holds the device settings and the input and
 * output ports. The class is loaded by name through Shell, and every non-JVM core then gets
 * allocNative with that config.
 */
package nxm.ice.lib;

import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;

public class CoreFactory {

   /**
    * The order of this list must match the index constants below, because getCore picks the class
    * suffix by index.
    */
   public static String factoryList = "JVM,CPU,PHI,GPU,VHS,MLS,ICE";
   public static int JVM = 0, CPU = 1, PHI = 2, GPU = 3, VHS = 4, MLS = 5, ICE = 6;

   public static Core getCore(String cls, Args args) {
      String config = null;
      String spec = args.option;
      // A name of the form "cls;spec" overrides args.option as the spec, but only when ';' is not
      // the first character.
      int old = cls.indexOf(";");
      if (old > 0) {
         spec = cls.substring(old+1);
         cls = cls.substring(0,old);
      }
      String ispec = args.getS("/COREOPT", spec);
      // Example: spec "Abc" gives package "nxm.abc.core".
      String pck = "nxm." + ispec.toLowerCase() + ".core";
      int coreType = ICE, coreIce = 1;
      // /CORE=ICEX keeps the ICE type but writes COREIO=0 into the config; any other value is
      // looked up in factoryList.
      if (args.getS("/CORE").equals("ICEX")) coreIce = 0;
      else coreType = args.getSelectionIndex("/CORE", factoryList, 0, -1);

      // Use the ICE core when VHS is chosen together with an explicit /COREDEV
           if (coreType == VHS && args.isPresent("/COREDEV")) coreType = ICE;

           if (coreType == ICE) {
         // The text after the colon is the core location, with an optional "CORE" prefix. A
         // negative parsed number n becomes 40 - n, so -1 gives 41.
         String coredev = args.getS("/COREDEV",    "PIC1AUTO:11");
         int idxcolon = coredev.indexOf(':');
         int corelocx = 11;
         if (idxcolon > 0) {
            String core = coredev.substring(idxcolon+1);
            if (core.startsWith("CORE")) core = core.substring(4);
            corelocx = Convert.s2l(core); if (corelocx < 0) corelocx = 40 - corelocx;
            coredev  = coredev.substring(0,idxcolon);
         }
         // The tens digit is the address and the units digit is the thread. For 11 that gives addr
         // 1, thread 1 and c1 0, so the ports are IPORT=PM0CORE1 and OPORT=PM1CORE1; thread 0
         // would instead give IPORT=PM0CORE2.
         int addr = corelocx/10, thread = corelocx % 10, c1 = (thread + 1) % 2;
         String coreIn  = "IPORT=PM0CORE"+(c1+1), coreOut = "OPORT=PM"+addr+"CORE"+thread;
         String send = MDevIce.getConfig(args, coredev);
         // A port is only added when the device config does not already name it after a comma.
         if (send.indexOf(",IPORT=") < 0) send += "," + coreIn;  // Ice Core Input port
         if (send.indexOf(",OPORT=") < 0) send += "," + coreOut; // Ice Core Output port
         send += ",COREIO=" + coreIce;
         config = send;
      }

      Core core = getCore(pck, cls, coreType);
      // config stays null for every type except ICE.
      if (coreType >= CPU) core.allocNative(config);
      return core;
   }

   public static Core getCore(String pck, String spec, int coreType) {
      // Example: coreType 1 gives "<pck>.<spec>$CPU"; a class that is not a Core fails on the
      // cast.
      String cls = pck + "." + spec + "$" + Parser.get(factoryList, coreType, -1);
      Core core = (Core)Shell.getInstanceForClassName(cls);
      core.implementation = coreType;
      return core;
   }

   public static byte getDataType(int coreType) {
      byte type = (byte)'F';
           // VHS and ICE work on integer data ('I'); every other type uses float ('F').
           if (coreType == VHS) type = (byte)'I';
      else if (coreType == ICE) type = (byte)'I';
      return type;
   }

}
