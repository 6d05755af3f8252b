package nxm.sys.intr;

import java.util.regex.Pattern;

import nxm.sys.inc.Keyable;
import nxm.sys.lib.IOResource;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.XmUtil;

public class Auxiliary extends Intrinsic {
	private static final Pattern AUX_REGEX = Pattern.compile("[A-Z0-9_]+");
	private boolean warn = true;
	
	public int process() {
		int i, c;
		String name;
		
		// More than two arguments means extra read names, which are taken from position 3 on.
		c = MA.numberOf();

		// List mode flag.
		boolean list = MA.getState("/LIST");
		// if /WRITE has data...do not list
		String writeName = MA.getU("WRITE");
		// if /READ has data...do not list
		String readName = MA.getU("READ");
		String save = MA.getU("/SAVE", "");
		String restore = MA.getU("/LOAD", "");

		warn = MA.getZ("/WARN", true);
		
		// Store and restore requests only fall through here and are handled after the list/set
		// branch.
		if (MA.getState("/STORE") || save.length() > 0) {
			// handled below
		} else if (MA.getState("/RESTORE") || restore.length() > 0) {
			// handled below
		} else if ((writeName.length() != 0 || readName.length() != 0 || c > 2) && !list) {
			// For AUX list, use the AUX table to determine the default name
			// for the read list.
			Table t = MR.getTable("AUX");

			// Set the write disk name.
			boolean found = true;  
			if (writeName.length() > 0) {
				writeName = XmUtil.checkAuxName(writeName);
				// Write names may carry a leading '-', so they are checked in write mode, which
				// allows it.
				found = checkAux(writeName, true);
				MR.put("AUX.WRITE", writeName);
			}
			
			// Set the read disk names.
			String read;
			if (readName.length() > 0) {
			    readName = XmUtil.checkAuxName(readName);
				// Only the first read name may replace AUX.READ; later ones are merged into the
				// list built so far.
				name = setAux(readName, MR.getS("AUX.READ"), true);
				for (i = 3; i <= c; ++i) {
				    readName = XmUtil.checkAuxName(MA.getU(i));
					name = setAux(readName, name, false);
				}
				MR.put("AUX.READ", name);
				read = name;
			} else {
				read = MR.getS("AUX.READ");
			}
			
			// The '-' on a write name is dropped only for the cross-check below; AUX.WRITE keeps
			// it.
			if (writeName.startsWith("-")) {
				writeName = writeName.substring(1);
			}
			// Cross-check the write list, if the warning flag is set, to ensure
			// that the user specified an AUX-path that was in the list to be
			// read.
			if (warn && found && writeName.length() > 0 && !findAux(writeName, read)) {
				M.warning(
					"Write AUX '"
					+ writeName
					+ "' not present on AUX.READ=\""
					+ read
					+ "\", this may prevent reading from newly-written files."
				);
			}
			
			// Check for illegal names.
			checkAuxTable(t);
		} else {
			Table table = MR.getTable("AUX");
			String write = table.getS("WRITE");
			String read = table.getS("READ");
			// A leading '-' on the write AUX means every output goes to that location.
			if (write.startsWith("-")) {
				M.type(
					"Write AUX     = "
					+ write
					+ " (all output files will be written to "
					+ write
					+ ")"
				);
			} else {
				M.type(
					"Write AUX     = "
					+ write
					+ " (overwrite existing files, where applicable)"
				);
			}
			M.type("Read AUX List = " + read);			
			M.type("");
			String[] key = table.getKeys();
			for (i = 0; i < key.length; i++) {
				name = key[i];
				// Don't show the specials; show the alias instead of the type
				// if /LIST was specified.
				if (!isSpecialName(name)) {
					String path = M.io.getAuxPath(name, list);
					if (list) {
						String alias = XmUtil.getAuxAlias(name);
						if (alias == null) {
							alias = "n/a";						
						}
						M.type(
							StringUtil.padRight(name, 13) + " = "
							+ StringUtil.padRight(path, 50) + " <XmAlias="
							+ alias + ">"
						);
					} else {
						String type = IOResource.getTypeString(M, path);
						M.type(
							StringUtil.padRight(name, 13) + " = "
							+ StringUtil.padRight(path, 50) + " <Type="
							+ type + ">"
						);
					}
				}
			}
			checkAuxTable(table);
			return 9;
		}

		if (MA.getState("/STORE")) {
			// Get the current disk setting from AUX.
			name = MR.getS("AUX.WRITE");
			String auxRead = MR.getS("AUX.READ");
			// Store the disk value to a system variable.
			MR.put("OLDAUXREAD", auxRead); 
			MR.put("OLDAUXWRITE", name);
		} else if (save.length() > 0) {
			// Get the current disk setting from AUX.
			name = MR.getS("AUX.WRITE");
			String auxRead = MR.getS("AUX.READ");
			// Store the disk value to a system variable.
			MR.put(save, name + "," + auxRead);
		} else if (MA.getState("/RESTORE")) {
			name = MR.getS("OLDAUXWRITE");
			String auxRead = MR.getS("OLDAUXREAD");
			MR.put("AUX.READ", auxRead);
			MR.put("AUX.WRITE", name);
		} else if (restore.length() > 0) {
			// Saved data has the form "write,read"; the missing-result default has no comma so it
			// is rejected with a warning.
			String data = MR.getS(restore, "<error>");
			i = data.indexOf(',');
			if (i < 0) {
				M.warning("Unable to load aux data from result " + restore);
				return 9;
			}
			name = data.substring(0, i);
			data = data.substring(i + 1);
			MR.put("AUX.READ", data);
			MR.put("AUX.WRITE", name);
		}

		return 9;
	}
	
	// Properly construct the AUX list.
	// aux = the AUX to be added
	// list = the current contents of the AUX list
	// wrt = whether the first AUX replaces the list instead of being appended
	private String setAux(String aux, String list, boolean wrt) {
		// bar = position of the last vertical bar
		int bar = aux.lastIndexOf('|');
		if (bar >= 0) {
			// Process everything before the bar first.
			list = setAux(aux.substring(0, bar), list, wrt);
			aux = aux.substring(bar + 1);
			wrt = false;
		}
		if (aux.length() > 0) {
			// '-' removes, a leading '+' appends, a trailing '+' prepends, and a plain name
			// replaces when wrt is set and otherwise appends.
			boolean dash = aux.startsWith("-");
			boolean plus = aux.startsWith("+");
			boolean nly = aux.endsWith("+");
			
			if (dash) {
				aux = aux.substring(1);
			} else if (plus) {
				aux = aux.substring(1);
			} else if (nly) {
				aux = aux.substring(0, aux.length() - 1);
			}
						
			// ALL expands to every ordinary table entry carrying the same modifier, ending with
			// DAT.
			if (aux.equals("ALL")) {
				if (dash) {
					list = setAux(allAux("-", ""), list, wrt);
				} else if (plus) {
					list = setAux(allAux("+", ""), list, wrt);
				} else if (nly) {
					list = setAux(allAux("", "+"), list, wrt);
				} else {
					list = setAux(allAux("", ""), list, wrt);
				}
			} else {
				if (dash) {
					list = removeAux(aux, list);
				} else if (plus) {
					// Append aux to list.
					checkAux(aux);
					list = appendAux(aux, list);
				} else if (nly) {
					checkAux(aux);
					list = prependAux(aux, list);
				} else if (wrt) {
					checkAux(aux);
					list = aux;
				} else {
					checkAux(aux);
					list = appendAux(aux, list);
				}
			}
		}
		
		return list;
	}
	
	private boolean findAux(String aux, String list) {
		// Bars on both sides make the match whole-entry, so "A" does not match inside "AB".
		return ("|" + list + "|").indexOf("|" + aux + "|") >= 0;
	}
	
	private String removeAux(String aux, String list) {
		// The name is used as a regular expression, and only one of two adjacent identical entries
		// is removed per call.
		list = ("|" + list + "|").replaceAll(
			"[|]" + aux + "[|]", "|"
		);
		return list.length() <= 1 ? "" : list.substring(1, list.length() - 1);
	}
	
	private String appendAux(String aux, String list) {
		// Ensure that list does not contain aux.
		return list.length() == 0 ? aux : removeAux(aux, list) + "|" + aux;
	}

	private String prependAux(String aux, String list) {
		// Ensure that list does not contain aux.
		return list.length() == 0 ? aux : aux + "|" + removeAux(aux, list);
	}
	
	private boolean checkAux(String aux) {
		return checkAux(aux, false); 
	}
	
	/**
	 * Returns true only when the name passed every check and warnings are off; with warnings on a
	 * valid name returns false, which suppresses the later write cross-check.
	 */
	private boolean checkAux(String aux, boolean wrt) {
		boolean test = false;
		if (aux.length() == 0) {
			// do nothing.
		} else if (
			aux.equals("READ") || aux.equals("WRITE") || aux.equals("ALL")
		) {
			M.error(
				"AUX table entry " + aux
				+ " is reserved for internal use, given \"" + aux + "\"."
			);
		} else if (!wrt && aux.indexOf('-') >= 0) {
			M.error(
				"Illegal character '-' in AUX table entry, given " + "\"" + aux
				+ "\"."
			);
		} else if (aux.indexOf('+') >= 0) {
			M.error(
				"Illegal character '+' in AUX table entry, given \"" + aux
				+ "\"."
			);
		} else if (aux.indexOf('|') >= 0) {
			M.error(
				"Illegal character '|' in AUX table entry, given \"" + aux
				+ "\"."
			);
		} else if (warn) {
			if (aux.startsWith("-")) {
				aux = aux.substring(1);
			}
			if (M.io.getAuxPath(aux) == null) {
				if (wrt) {
					M.warning(
						"Unknown AUX table entry " + aux + " used for WRITE "
						+ "AUX, this may cause errors when writing files. "
						+ "Please add AUX table entry for " + aux + " or change"
						+ " WRITE AUX."
					);
				} else {
					M.warning(
						"Unknown AUX table entry " + aux + " added to READ "
						+ "AUX, this may cause errors when reading files. "
						+ "Please add AUX table entry for " + aux + " or change"
						+ " READ AUX."
					);
				}
			}
		} else {
			test = true;
		}
		return test;
	}
	
	private boolean checkAuxTable(Keyable keys) {
		boolean pass = true;
		
		for (String k : keys.getKeys()) {
			if (!isSpecialName(k)) {
				boolean match = AUX_REGEX.matcher(k).matches();
				if (!match) {
					pass = false;
					M.warning(
						"Illegal AUX name 'AUX." + k + "'. AUX names can only "
						+ "contain letters (A-Z), numbers (0-9), and the "
						+ "underscore (_)."
					);
				} else if (
					k.equals("READ") || k.equals("WRITE") || k.equals("ALL")
				) {
					pass = false;
					M.warning(
						"Can not use AUX." + k + " in NeXtMidas. The names "
						+ "'READ', 'WRITE', and 'ALL' are reserved for use by "
						+ "the AUXILIARY command."
					);
				}
			}
		}
		
		return pass;
	}
	
	private static final boolean isSpecialName(String n) {
		return n.equals("READ") || n.equals("WRITE")
			|| (n.startsWith("_") && n.endsWith("_"));
	}
	
	private String allAux(String prefix, String safePrefix) {
		StringBuilder sb = new StringBuilder();
		
		Table table = MR.getTable("AUX");
		for (String k : table.getKeys()) {
			// CWD, DAT, HOME, ALL and entries with no string value are left out; DAT is always
			// appended last.
			if (!isSpecialName(k)
				&& !k.equals("CWD")
				&& !k.equals("DAT")
				&& !k.equals("HOME")
				&& !k.equals("ALL")
				&& table.getString(k) != null) {
				sb.append(prefix).append(k).append(safePrefix).append('|');
			}
		}
		sb.append(prefix).append("DAT").append(safePrefix);	
		
		return sb.toString();
	}
}
