/*
 * Builds a graphics feature object by reflection from a class name, sets its reference to the
 * running macro, optionally applies key values from a table, and stores it in the results under
 * LABEL. If a PLOT label names a registered plot, the feature is also added to that plot. On a
 * headless system the check before creation throws unless the headless option or init status
 * allows it.
 */
package nxm.sys.intr;

import java.awt.HeadlessException;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.Shell;
import nxm.sys.libg.Theme;
import nxm.sys.prim.plot;

/** ^
 * instantiates a new Feature object and optionally adds it to a plot.
 */
public class Feature extends Intrinsic {

    @Override
    public int process() {
	plot thePlot =  null;
	nxm.sys.libg.Feature theFeature = null;
	String className = MA.getS("NAME");
        String label = MA.getU("LABEL");
        String plotLabel = MA.getU("PLOT");
        nxm.sys.lib.Table table = MA.getTable("TABLE");

	// A name without a dot gets the package prefix, so "Marker" becomes
	// "nxm.sys.libg.FeatureMarker"; a dotted name is used as given.
	if (className.indexOf(".")<0)
	    className = "nxm.sys.libg.Feature"+className;

	boolean headlessOption = Shell.isHeadless();

	// a headless system needs the headless option unless headless init reported no error
	if (headlessOption == true) { 
	    boolean installHeadlessOption = 
		(false || Theme.getOption(1));
	    int w = Theme.getHeadlessInitStatus();
	    // Continue only when Theme option 1 is set or headless init returned status 0; otherwise
	    // the status is reported in the exception.
	    if (!(
		installHeadlessOption ||
		(w == 0) )) {
		String errMsg = "/HEADLESS not set on a headless system."
		    + " Error Code: " + w;
		throw new HeadlessException(errMsg);
	    }
	}	
	
        try {
	    theFeature =
                (nxm.sys.libg.Feature) Class.forName(className).newInstance();
	    theFeature.setRef(M);
        } catch (Exception e) {
	    M.error(e);
        }

	if (table != null)
	    KeyObject.setKeys(theFeature, table, args, 0);

	MR.put(label, theFeature, args);

        if ((plotLabel != null) && (plotLabel.length() > 0)) {
            // A label not found in the registry is skipped without a warning.
            thePlot = (plot) M.registry.get(plotLabel);
            if (thePlot != null)
                thePlot.MP.addFeature(theFeature);
        }

	return 9;
    } // process()

} // class Feature
