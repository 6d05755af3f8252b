package nxm.sys.lib;

import java.applet.Applet;
import java.applet.AppletContext;

/**
Define environment for use when running in a browser.  Gives access to the
browser type (such as IE or Netscape), the applet codebase and the applet
context used to display documents.

<P>Keywords: browser, web, www, internet

<P> Routines supported:
<DL>
<DD> public String codebase;
<DD> public boolean isNetscape();
<DD> public boolean isIE();
<DD> public boolean isAppletViewer();
<DD> public boolean isPlugin();
</DL>
*/
public class BrowserIF {
    /**
     * Filled by open from the "browser" and "browser.version" system properties; set to
     * "AppletViewer" when reading them is denied, and to "Unknown" when no value is found.
     */
    public String vendor;
    public String version;

    public String codebase;

    public AppletContext context;
    Midas M;

    public void open(Midas M, Applet applet) {
	this.M = M;
	context = applet.getAppletContext();

	java.net.URL url;
	if ((url = applet.getCodeBase()) == null) codebase = null;
	else {
	    codebase = url.toString();
	    // A file codebase becomes a local path. For "file:/C|/dir/", charAt(6) is the drive letter
	    // and the result is "C:/dir/". Otherwise only "file:" is cut, so "file:/home/x/" becomes
	    // "/home/x/".
	    if (codebase.startsWith("file:")) {
		if (codebase.charAt(7) == '|')
		     codebase = codebase.charAt(6) + ":" + codebase.substring(8);
		else codebase = codebase.substring(5);
	    }
	}

	try {
	    vendor = System.getProperty("browser");
	    version = System.getProperty("browser.version");

	/* Applet viewers may deny this information */
	} catch (java.lang.SecurityException se) {
	    vendor = "AppletViewer";
	} catch (Exception e) {
	    // The class is matched by name, so this code needs no browser-specific class to compile or
	    // load.
	    if (e.getClass().getName().equals("netscape.security.ForbiddenTargetException"))
		System.out.println("No privilege to access local environment");
	    else System.out.println("Exception " + e + " in BrowserIF");
	}

	// These defaults keep vendor non-null for the startsWith checks below.
	if (vendor == null) vendor = "Unknown";
	if (version == null) version = "Unknown";
    }

    public void showPage(String url) { showPage(url, "NeXtMidas-Documents"); }
    public void showPage(String url, String target) {
	String uurl = url;
	if (url.startsWith("//")) uurl = "http:" + url;
	else if (url.startsWith("/")) uurl = "file:" + url;
	else if (url.charAt(1) == ':') 
	    uurl = "file:/" + url.charAt(0) + "|" + url.substring(2);

	try { 
	    java.net.URL url2 = new java.net.URL(uurl);
	    context.showDocument(url2, target);
	} catch (java.net.MalformedURLException e) {
	    System.out.println("Problem displaying page: " + url);
	}
    }

    /** Return true if accessable to the browser. */
    public boolean isEnabled() { return(context != null); }

    /** Return true if Netscape Navigator accessing this page. */
    public boolean isNetscape() {
	// context stays null until open has run, and vendor is then still null, so the context check
	// must come first.
	if (context == null) return(false);
	else return(vendor.startsWith("Netscape"));
    }

    /** Return true if MicroSoft Internet Explorer accessing this page. */
    public boolean isIE() {
	if (context == null) return(false);
	else return(vendor.startsWith("Microsoft"));
    }

    /** Return true if the AppletViewer application accessing this page. */
    public boolean isAppletViewer() {
	if (context == null) return(false);
	else return(vendor.startsWith("AppletViewer"));
    }

    /** Return true if the ENV.VIEW result is set to HTML. */
    public boolean isViewer() {
	if (context == null) return(false);
	else return("HTML".equals(M.results.getString("ENV.VIEW")));
    }

    /** Return true if running under the Java plug-in. */
    public boolean isPlugin() {
	if (context == null) return(false);
	else return(vendor.startsWith("sun.plugin"));
    }
}
