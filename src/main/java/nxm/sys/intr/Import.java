/*
 * Imports an environment variable into results or, with /F, wraps an existing non-Midas file by
 * writing a Midas header that describes its bytes as data. With an OUT path the header is written
 * there and the raw file is then renamed with extension det.
 */
package nxm.sys.intr;

import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.KeyObject;

public class Import extends Intrinsic {

	private boolean showWarnings = true;

	@Override
	public int process() {

		showWarnings = MA.getState("/WARN", showWarnings);
		if (MA.getState("/F")) {
			importFile();
		} else {
			importEnv();
		}
		return 9;
	}


	private void importEnv() {
		String in = MA.getString("IN", null, 0);
		String out = MA.getU("OUT");
		String def = MA.getCS("DEF");
		if (in == null || in.length() == 0) {
			M.error("Must give a variable name to import");
		}
		if (out == null || out.length() == 0) {
			out = in.toUpperCase();
		}

		Object o = null;

		if (in.equalsIgnoreCase("all")) {
			o = nxm.sys.lib.Import.getEnvTable();
		} else {
			o = nxm.sys.lib.Import.getEnv(in);
		}
		if (o != null) {
			MR.put(out, o);
		} else if (!MR.containsKey(out) && !def.equals("")) {
			MR.put(out, def);
		} else {
			if(showWarnings) {
				M.warning("Could not find ENV variable '" + in + "'");
			}
		}
	}


	private void importFile() {

		BaseFile bf = MA.getBaseFile("IN");
		if (bf.open()) {
			M.info("Importing URL="+bf.getURL());
		} else {
			M.error("Could not find URL="+bf.getURL());
		}

		if (bf instanceof DataFile) {
			M.error("URL="+bf.getURL()+" is already a Midas file");
		}

		String ext = bf.getFileName().getExt();
		// The output header reuses the input name with extension tmp; inputs with extension tmp or
		// prm are refused.
		if (ext.equals("tmp") || ext.equals("prm")) {
			M.error("Cannot import files with .tmp or .prm extensions - rename");
		}

		FileName outFile = new FileName(bf.getURL());
		outFile.setExt("tmp");
		String outPath = MA.getCS("OUT");
		boolean detach = outPath.length() > 0;

		if (detach) {
			outFile.setRoot(outPath);
		}

		DataFile df = new DataFile(this, outFile);
		if (df.find(-1)) {
			// did find existing - overwrite
			df.erase(false);
			M.info("Erased Midas file URL="+df.getURL());
		}

		df = new DataFile(this, outFile);
		df.setFormat("SB");
		df.open(1026);
		if (detach) {
			df.setDetached(1);
		} else {
			df.setDetached(ext);
		}
		df.setDataStart(0.0);
		df.setDataSize(bf.getSize());

		double size = -1;
		boolean explicitSize = false;
		// Keys from the third argument onward go to the header. SIZE is held back because it
		// counts elements and needs the format set first.
		for (int i=3; i<=MA.numberOf(); i++) {
			String key = MA.getKey(i);
			Object o = MA.getO(key);
			if (key.equals("DATASIZE")) { explicitSize = true; }
			if (key.equals("SIZE")) {
				size = Convert.o2d(o); // handle later, after Format is set
			} else {
				KeyObject.setKey(df, key, o, M);
			}
		}

		// Without SIZE, the count is bytes over bytes per element, using DATASIZE if given or else
		// the file size past the data start; a 1000-byte file with data start 200 and 4 bytes per
		// element gives 200.
		if (size == -1) {
			if (explicitSize) {
				size = df.getDataSize()/df.getBPE();
			} else {
				size = (bf.getSize()-df.getDataStart())/df.getBPE();
			}
		}
		df.setSize(size);

		df.update();
		df.close();
		M.info("Created Midas header file URL="+df.getURL());

		if (detach) {
			outFile.setExt("det");
			bf.rename(outFile.getFullName());
			M.info("Renamed Import file to "+outFile.getFullName());
		}
		bf.close();
	}
}
