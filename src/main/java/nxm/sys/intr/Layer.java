package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.KeyObject;
import nxm.sys.prim.plot;

/**
 * Create a layer object for use with plot widget.
 */
public class Layer extends Intrinsic {

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public int open() {
		nxm.sys.libg.Layer lyr=null;
		String		label=MA.getU("LABEL"),
					plotName=MA.getU("PLOT"),
					clazz=MA.getCS("NAME");
		nxm.sys.lib.Table wspc=MA.getTable("TABLE");
		
		// Make sure we have a fully qualified class name.  If not prepend with
		// the default namespace.
		if (clazz.indexOf(".") < 0)
			clazz = "nxm.sys.libg.Layer" + clazz;
			
		try {
			lyr=(nxm.sys.libg.Layer)Class.forName(clazz).newInstance();
			lyr.setRef(M);
		} catch (Exception e) {
			// If the class cannot be created or is not a Layer, an error is raised.
			M.error(e);
		}
		
		//	If a table was given then apply its keys to the layer.
		if (wspc!=null) KeyObject.setKeys(lyr,wspc,args,0);
			
		//	Register the layer under its label
		MR.put(label,lyr,args);
		//	Add to associated plot, if possible.
		if (plotName!=null&&plotName.length()>0) {
			plot p=(plot)M.registry.get(plotName);
			// If no plot is registered under that name, the layer is only registered and not added
			// to a plot.
			if (p!=null) p.MP.addLayer(lyr);
		}
		
		return 9;
	}
}
