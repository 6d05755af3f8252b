/*
 * Either writes header keywords onto a Midas data file or, with /VIEW, prints the header side by
 * side: as raw bytes on disk, and as held in memory after DataFile has read and converted it. The
 * view walks layout tables whose entries are "FORMAT:NAME" strings. Each entry prints as hex plus
 * a decoded value, and its byte width advances a running offset. A null entry prints a blank
 * separator row and uses no bytes. The common header starts at offset 0 and the type adjunct at
 * offset 256.
 */
package nxm.sys.intr;

import java.io.FileInputStream;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.Midas;
import nxm.sys.lib.StringUtil;

public class Headermod extends Intrinsic {

	@Override
	public int process() {

		boolean create = MA.getState("/CREATE");
		boolean attach = MA.getState("/ATTACH");
		boolean detach = MA.getState("/DETACH");
		boolean view   = MA.getState("/VIEW");
		// /ATTACH only reports an error here; no code below handles attaching.
		if (attach) { M.error("/ATTACH not implemented yet - see IMPORT/EXPORT"); }

		DataFile df = MA.getDataFile("FILE");

		if (view) {
			// detailed header display
			viewHeader(M, df);

		} else {
			// operation on the header
			if (detach) { df.setDetached(1); }

			// With /CREATE the file name is erased and the file is not opened until the keys below
			// are set. Otherwise the existing header is opened first, so the keys change it.
			if (create) {
				df.eraseFileName(false);
			} else {
				df.open(11);
			}

			// Arguments from the second onward are applied as header keys by name; the first
			// argument is skipped.
			for (int i=2; i<=MA.numberOf(); i++) {
				String key = MA.getKey(i);
				KeyObject.setKey(df, key, MA.getO(key), M);
			}

			// A created file is opened only after its keys are set, then positioned at its size
			// before update writes the header.
			if (create) {
				df.open(2);
				df.seek(df.size);
			}

			df.update();
			df.close();
		}
		return 9;
	}

	// define header variable
	// "FORMAT:NAME"
	private static final String[] COMMON_HEADER_DEFINITION =
		new String[] {
		"4S:Header Version",
		"4S:Header Format",
		"4S:Data Format",
		"L:Detached Header",
		null,
		"L:Protection",
		"L:Pipe Mode",
		"L:Ext Header Start",
		"L:Ext Header Size",
		null,
		"D:Data Start",
		"D:Data Size",
		"L:File Type",
		"2S:Data Format",
		null,
		"I:Flag Mask",
		"D:Time Code",
		"I:Inlet Owner",
		"I:Num Outlets",
		null,
		"L:Outlet Asynch Mask",
		"L:Pipe Location",
		"L:Pipe Size (Bytes)",
		"D:Next In Byte",
		"D:Next Out Byte (Cum)",
		null,
		"D:Next Out Byte (Out1)",
		"D:              (Out2)",
		"D:              (Out3)",
		"D:              (Out4)",
		"D:              (Out5)",
		"D:              (Out6)",
		"D:              (Out7)",
		"D:              (Out8)",
		null,
		"L:Keyword Length",
		null,
		"8S:Keywords",
		"8S:Keywords",
		"8S:Keywords",
		"8S:Keywords",
		"8S:Keywords",
		"8S:Keywords",
		"8S:Keywords",
		"8S:Keywords",
		"8S:Keywords",
		"8S:Keywords",
		"8S:Keywords",
		"4S:Keywords"
	};

	/**
	 * Adjunct layout for types 1000 to 2999, read from offset 256, in the same FORMAT:NAME scheme
	 * as the common header.
	 */
	private static final String[] TYPE1000_ADJUNCT_DEFINITION =
		new String[] {
		"D:Abscissa Start",
		"D:Abscissa Delta",
		"L:Abscissa Units",
		"L:Frame Size",
		null,
		"D:Secondary Start",
		"D:Secondary Delta",
		"L:Secondary Units",
		"L:Buffer ID"
	};

	/**
	 * Adjunct layout for types 3000 to 3999. Each '#' subrecord takes 8 bytes, decoded as a
	 * 4-character string, a 2-character string and a 2-byte integer, so the 26 subrecords span 208
	 * bytes.
	 */
	private static final String[] TYPE3000_ADJUNCT_DEFINITION =
		new String[] {
		"D:Abscissa Start",
		"D:Abscissa Delta",
		"L:Abscissa Units",
		"L:Num Subrecords",
		null,
		"D:Secondary Start",
		"D:Secondary Delta",
		"L:Secondary Units",
		"L:Record Length",
		null,
		"#:SubRec  1",
		"#:SubRec  2",
		"#:SubRec  3",
		"#:SubRec  4",
		null,
		"#:SubRec  5",
		"#:SubRec  6",
		"#:SubRec  7",
		"#:SubRec  8",
		null,
		"#:SubRec  9",
		"#:SubRec 10",
		"#:SubRec 11",
		"#:SubRec 12",
		null,
		"#:SubRec 13",
		"#:SubRec 14",
		"#:SubRec 15",
		"#:SubRec 16",
		null,
		"#:SubRec 17",
		"#:SubRec 18",
		"#:SubRec 19",
		"#:SubRec 20",
		null,
		"#:SubRec 21",
		"#:SubRec 22",
		"#:SubRec 23",
		"#:SubRec 24",
		null,
		"#:SubRec 25",
		"#:SubRec 26"
	};




	/**
	 * Gathers both copies before printing. The memory copy is taken after conversion to the
	 * representation named by ENV.OSREP, and the disk copy is read as raw bytes of the same
	 * length.
	 */
	private static void viewHeader(Midas M, DataFile df) {

		// read header in memory
		df.open(1);
		df.convertHeaderRep(M.getResults().getS("ENV.OSREP"));
		// The bytes are copied out of df.hb before close, so the later display does not depend on
		// the DataFile's own buffer.
		byte[] memHeader = new byte[df.hb.length];
		System.arraycopy(df.hb, 0, memHeader, 0, memHeader.length);
		df.close();

		// read file header from disk
		String s = df.ioh.getURL();
		// Only "file:" URLs give a path; any other URL leaves filename null, so the
		// FileInputStream constructor throws and the view shows only the memory copy.
		String filename = s.startsWith("file:") ? s.substring(5) : null;
		boolean fileReadable = true;
		byte[] diskHeader = new byte[memHeader.length]; // one size for both ...
		try {
			FileInputStream fis = new FileInputStream(filename);
			// A short read is handled like a missing file: diskHeader becomes null and the disk
			// columns print empty.
			if (fis.read(diskHeader) != diskHeader.length) {
				fis.close();
				throw new Exception("Unable to read header from "+filename);
			}
			fis.close();
		} catch (Exception fileException) {
			fileReadable = false;
			diskHeader = null;
		}

		// get header type
		int htype = 0;
		if (fileReadable) {
			M.type("");
			M.type("Reading File: "+filename);
			M.type("Using Format: "+toString(diskHeader, 4, "4S"));
			M.type("Using Type:   "+toString(diskHeader, 48, "L"));
			try {
				// The type is decoded from the raw disk bytes at offset 48 as an L field, in the
				// byte order named by bytes 4 to 7.
				htype = Integer.parseInt(toString(diskHeader, 48, "L"));
			} catch (Exception E) { M.error(E); }
		} else {
			M.type("");
			M.type("File not found, reading from pipe.");
			htype = df.getType();
		}

		// display header details
		M.type("");
		M.type("COMMON HEADER         |             FILE AS READ FROM DISK             |        FILE AFTER BEING READ BY DATAFILE     ");
		print(M, '-');
		print(M, COMMON_HEADER_DEFINITION, diskHeader, memHeader, 0);

		// type-specific adjunct
		M.type("");
		M.type("");
		M.type("TYPE "+htype+" ADJUNCT   "+"  |  "+"           FILE AS READ FROM DISK           "+"  |  "+"      FILE AFTER BEING READ BY DATAFILE     ");
		print(M, '-');
		// Below 1000 or at 4000 and above only a warning is given; 1000 to 2999 uses the type 1000
		// layout and 3000 to 3999 the type 3000 layout.
		if (htype < 1000) {
			M.warning("Adjunct header info not available for Type "+htype+" files");
			return;
		} else if (htype < 3000) {
			print(M, TYPE1000_ADJUNCT_DEFINITION, diskHeader, memHeader, 256);
		} else if (htype < 4000) {
			print(M, TYPE3000_ADJUNCT_DEFINITION, diskHeader, memHeader, 256);
		} else {
			M.warning("Adjunct header info not available for Type "+htype+" files");
			return;
		}
	}


	/**
	 * Returns 'S' for string formats such as "4S", whose S is the second character, and otherwise
	 * the first character, so "#" gives '#' and "L" gives 'L'.
	 */
	private static char getTypeChar(String def) {
		return def.indexOf("S") == 1 ? 'S' : def.charAt(0);
	}


	/**
	 * Byte width of one field. A string format uses its leading digit as the length ("8S" is 8
	 * bytes, so only 1 to 9 fit), a subrecord takes 8, and any other type letter is sized by
	 * Data.getBPS.
	 */
	private static int getBPE(String def) {
		switch (getTypeChar(def)) {
		case 'S':
			int num = def.charAt(0) - '0'; // number of characters
			return num;
		case '#':
			return 8; // structure -- consumes 8 bytes
		default:
			int bps = Data.getBPS(def.charAt(0));
			return bps;
		}
	}


	/**
	 * offset is a local copy, so each call walks its table from the given start without changing
	 * the caller's value.
	 */
	private static void print(Midas M, String[] variableDefinition, byte[] diskHeader, byte[] memHeader, int offset) {
		for (String line : variableDefinition) {
			if (line != null) {
				String[] els = line.split(":");
				String format = els[0];
				String variable = els[1];
				print(M, variable, diskHeader, memHeader, offset, format);
				offset += getBPE(format);
			} else {
				print(M, ' ');
			}
		}
	}


	/**
	 * Without a disk copy, the disk hex and disk decoded columns stay empty and only the memory
	 * columns are filled.
	 */
	private static void print(Midas M, String variable, byte[] diskHeader, byte[] memHeader, int offset, String format) {
		if (diskHeader != null) {
			print(M, variable, bytesToString(diskHeader, offset, getBPE(format)), bytesToString(memHeader, offset, getBPE(format)), toString(diskHeader, offset, format), toString(memHeader, offset, format));
		} else { // no file in disk to compare
			print(M, variable, "", bytesToString(memHeader, offset, getBPE(format)), "", toString(memHeader, offset, format));
		}
	}


	/**
	 * Integer types go through toIntStr, and doubles and floats print blank. Strings print in
	 * quotes, with bytes outside ' ' to '~' shown as '.'. A subrecord joins its three sub-fields
	 * and pads them to 20 columns.
	 */
	private static String toString(byte[] header, int offset, String format) {
		switch (getTypeChar(format)) {
		case 'L':
		case 'I':
		case 'X':
		case 'B':
			return toIntStr(header, offset, format);
		case 'D':
		case 'F':
			return ""; // do not support double or float
		case 'S':
			String str = "'";
			int size = format.charAt(0) - '0';
			for (int i=0; i<size; i++) {
				char ch = (char) header[offset+i];
				str += (ch >= ' ' && ch <= '~' ? ch : '.');
			}
			str += "'";
			return str;
		case '#':
			return StringUtil.padRight(toString(header, offset+0, "4S") + "  " + toString(header, offset+4, "2S") + "  " + toString(header, offset+6, "I"), 20);
		default:
			throw new RuntimeException("Unknown data type '"+format+"'.");
		}
	}


	/**
	 * Byte order comes from bytes 4 to 7 of the whole header, not from the field offset: "IEEE" is
	 * read big-endian, "EEEI" little-endian, and any other value throws. X reads 8 bytes, L 4, I 2
	 * and B 1.
	 */
	private static String toIntStr(byte[] header, int offset, String format) {
		char type = getTypeChar(format);
		String rep = new String(header, 4, 4);
		long val = 0;
		if (rep.equals("IEEE")) {
			switch (type) {
			case 'X':
				// X falls through into L, which adds the four bytes at offset to 3.
				val += ((0xff & header[offset+4]) << 56) + ((0xff & header[offset+5]) << 48) + ((0xff & header[offset+6]) << 40) + ((0xff & header[offset+7]) << 32);
			case 'L':
				val += ((0xff & header[offset+0]) << 24) + ((0xff & header[offset+1]) << 16) + ((0xff & header[offset+2]) << 8) + ((0xff & header[offset+3]) << 0);
				break;
			case 'I':
				val = ((0xff & header[offset+0]) << 8) + ((0xff & header[offset+1]) << 0);
				break;
			case 'B':
				val += ((0xff & header[offset+0]) << 0);
				break;
			default:
				throw new RuntimeException("Unknown data type '"+format+"'.");
			}
		} else if (rep.equals("EEEI")) {
			// The cases fall through, so each wider type adds its high bytes and then the lower
			// ones; for I, bytes 0x34 then 0x12 give 0x1234, which is 4660.
			switch (type) {
			case 'X':
				val += ((0xff & header[offset+7]) << 56) + ((0xff & header[offset+6]) << 48) + ((0xff & header[offset+5]) << 40) + ((0xff & header[offset+4]) << 32);
			case 'L':
				val += ((0xff & header[offset+3]) << 24) + ((0xff & header[offset+2]) << 16);
			case 'I':
				val += ((0xff & header[offset+1]) << 8);
			case 'B':
				val += ((0xff & header[offset+0]) << 0);
				break;
			default:
				throw new RuntimeException("Unknown data type '"+format+"'.");
			}
		} else {
			throw new RuntimeException("Unknown data rep '"+rep+"'.");
		}
		return Long.toString(val);
	}


	/**
	 * Writes each byte as two lowercase hex digits, grouped in pairs: bytes 01 02 03 04 give "0102
	 * 0304", with no space after the last byte.
	 */
	private static String bytesToString(byte[] header, int offset, int nbytes) {
		StringBuilder buf = new StringBuilder();
		for (int i=0; i<nbytes; i++) {
			int el = header[i+offset] & 0xff;
			if (el < 0x10) {
				buf.append('0');
			}
			buf.append(Integer.toHexString(el));
			if (i%2 == 1 && i != nbytes-1) {
				buf.append(' ');
			}
		}
		return buf.toString();
	}

	/**
	 * Each row is a 20-column name followed, for each copy, by a 20-column hex field and a
	 * 20-column right-aligned decoded value in parentheses.
	 */
	private static void print(Midas M, String variable, String diskHex, String memHex, String diskInterp, String memInterp) {
		StringBuilder buf = new StringBuilder(120);
		buf.append(StringUtil.padRight(variable,20));
		buf.append("  |  ");
		buf.append(StringUtil.padRight(diskHex,20));
		buf.append("  (");
		buf.append(StringUtil.padLeft(diskInterp,20));
		buf.append(")  |  ");
		buf.append(StringUtil.padRight(memHex,20));
		buf.append("  (");
		buf.append(StringUtil.padLeft(memInterp,20));
		buf.append(")");
		M.type(buf);
	}

	/**
	 * Widths match the row layout: the name plus two spaces is 22, and two spaces, 20 hex, "  (",
	 * 20 decoded and ")  " make the 48 before the next bar.
	 */
	private static void print(Midas M, char symbol) {
		M.type(StringUtil.padRight("", 22, symbol)+'|'+StringUtil.padRight("", 48, symbol)+'|'+StringUtil.padRight("",46,symbol));
	}
}
