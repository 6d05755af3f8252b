package nxm.sys.libg;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.util.regex.Pattern;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.Parser;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.Util;

public class MColor {
	static final Color DEFAULT_COLOR = Color.white;

	private static final Pattern WHITESPACE_REGEX
		= Pattern.compile("\\s");

// Color Maps
	public static final int GRAYSCALE = 1;
	public static final int RAMP = 2;
	public static final int XRAMP = 3;
	public static final int WHEEL = 4;
	public static final int TERRAIN = 5;
	public static final int MULTI = 6;
	public static final int T5 = 7;
	public static final int MAPLINE = 8;
	public static final int GRID = 9;
	public static final int SPECTRUM = 10;
	public static final int XDATALIST = 11;
	public static final int MAXTYPE2D = 6;
	public static final int MAXTYPE = 9;
	public static final String colorMapList = "GrayScale,Ramp,XRamp,Wheel,Terrain,Multi,T5Layer,MapLine,Grid,Spectrum,XDatalist";
	public static final int C_CEP = 1;
	public static final int C_HORIZON = 2;
	public static final int C_TDOA = 3;
	public static final int C_FDOA = 4;
	public static final int C_T5000 = 5;
	public static final int C_COASTLINE = 1;
	public static final int C_POLITICAL = 2;
	public static final int C_INTERPOL = 3;
	public static final int C_RIVER = 4;
	public static final int C_RAIL = 5;
	public static final int C_ROAD = 6;
	// Here are the older colors for political and interpol:
	public static final int C_POL_OLD = 7;
	public static final int C_INTPOL_OLD = 8;
	public static final int C_AXIS = 1;
	public static final int C_GRID = 2;
	public static final int NOSHARE = 1;
	public static final int DEFCOLORS = 32;
	public static final byte CM_GRAY[] = {
		0, 0, 0, 0, 100, 100, 100, 100
	};
	public static final byte CM_RAMP[] = {
		0, 10, 0, 23, 18, 34, 0, 60, 36, 58, 
		20, 47, 55, 74, 20, 28, 72, 90, 43, 0, 
		87, 100, 72, 0, 100, 100, 100, 76
	};
	public static final byte CM_WHEEL[] = {
		0, 100, 100, 0, 20, 0, 80, 40, 30, 0, 
		100, 100, 50, 10, 10, 90, 65, 100, 0, 100, 
		88, 100, 40, 0, 100, 100, 100, 0	
	};
	public static final byte CM_TERRAIN[] = {
		0, 0, 0, 40, 50, 0, 45, 55, 50, 0, 
		55, 55, 50, 0, 70, 20, 75, 75, 40, 25, 
		100, 100, 100, 95, 100, 100, 100, 100
	};
	public static final byte CM_MULTI[] = {
		0, 0, 75, 0, 17, 0, 90, 90, 34, 0, 
		0, 90, 49, 90, 0, 90, 66, 90, 0, 0, 
		83, 90, 90, 0, 100, 95, 95, 95
	};
	public static final byte CM_XRAMP[] = {
		0, 0, 0, 15, 10, 0, 0, 50, 31, 0, 
		65, 75, 50, 0, 85, 0, 70, 75, 80, 0, 
		83, 100, 60, 0, 100, 100, 0, 0
	};
	public static final byte CM_SPECTRUM[] = {
		0, 0, 75, 0, 22, 0, 90, 90, 37, 0, 
		0, 85, 49, 90, 0, 85, 68, 90, 0, 0, 
		80, 90, 90, 0, 100, 95, 95, 95
	};
	int ncolor;
	Color tcolor;
	Color tcolors[];

	public MColor() {
		ncolor = 0;
	}

	public MColor(String str, Color color) {
		ncolor = 0;
		tcolor = color;
	}

	public MColor(String str, Color colors[]) {
		ncolor = colors.length;
		tcolors = colors;
	}

	public static Color getColor(int red, int green, int blue) {
		return new Color((float) red * 0.01F, (float) green * 0.01F, (float) blue * 0.01F);
	}

    /**
     * Returns a Color for the given argument with the given alpha value.
     *
     * @param x the color description
     * @param alpha the alpha value to set in the returned color
     * @return Color for the given description
     * @see #getColor(Object)
     */
    public static Color getColor(Object x, int alpha) {
	Color color = getColor(x);
	// A null color is returned unchanged.
	if (color != null && color.getAlpha() != alpha) {
	    color = new Color(color.getRed(), color.getGreen(),
		color.getBlue(), alpha);
	}
	return color;
    }

	public static Color getColor(Object x) {
	    if (x instanceof Color) {
		// If it's a Color, just return the original.
		return (Color)x;
	    } else if (x instanceof Data) {
		// Non-ASCII Data is treated as a numeric color value.
                Data data = (Data)x;
                // Type 65 Data is taken as text and falls through to the string lookups below.
                if (data.type != 65) {
                    int value = Convert.o2l(data);
		    // The high byte is the alpha
		    return new Color(value,(value & 0xff000000) != 0);
		}
	    }
	    if (x instanceof Number) {
		int value = ((Number)x).intValue();
		// It's some sort of number. Just turn it into a color. The high byte is the alpha
		return new Color(value,(value & 0xff000000) != 0);
	    }
	    // Strings are tried in order: legacy forms, then HTML and SVG names, then a system
	    // property with white as the final fallback, so a name in more than one place resolves to
	    // the first match.
	    final String str = (x == null) ? null : x.toString();
	    Color c = null;
	    // Legacy support for numeric represenatations
	    // of colors from X-Midas, hex, and index strings
	    if (c == null)
		c = getLegacyColor(str);			
	    // Now look for named colors
	    if (c == null)
		c = NamedColors.getColor(str);
	    // Then fall back to a system property lookup, else the default color
	    if (c == null)
		c = Color.getColor(str, DEFAULT_COLOR);
	    
	    return c;
	}
	
	static private Color getColorFromJavaString(final String x) {
		if (x.indexOf("r=") >= 0 && x.indexOf("g=") >= 0 && x.indexOf("b=") >= 0 ) {
			int r = getIntfromColorString('r', x);
			int g = getIntfromColorString('g', x);
			int b = getIntfromColorString('b', x);
			if (x.indexOf("a=") >= 0) {
				int a = getIntfromColorString('a', x);
				return  (new Color(r,g,b,a));
			} else {
				return  (new Color(r,g,b));
			}
		}
		return null;
	}
	
	static private int getIntfromColorString(final char ch, final String str) {
		String w = str;
		w = w.substring(w.indexOf(ch + "="));
		int k = (w.indexOf(",") < 0) ? w.indexOf("]") : w.indexOf(",");
		int value = Integer.parseInt(w.substring(2,k));
		return value;
	}

	private static Color getLegacyColor(final String x) {
		if (x == null)
			return null;

		// Handle xMidas 'index:n' legacy colors..
		String s= x.toUpperCase();
		if (s.startsWith("INDEX:")) {
			// Only one digit after "INDEX:" is read; any other character gives a value the index
			// switch sends to its default.
			int k = s.charAt(6) - '0';
			return getColorByIndex(k);
		}
		if (s.startsWith("#"))
			s = "0X" + s.substring(1);
		if (s.startsWith("0X")) {
			// handle an alpha value given in the form AARRGGBB
			boolean hasAlpha = false;
			String alpha = "";
			// More than eight characters, counting the "0X", means an eight-digit AARRGGBB value.
			if (s.length() > 8)
				alpha = s.substring(2,4);
			// An "FF" alpha is stripped so the value fits in a positive int before conversion, and
			// the color is then built as opaque.
			if (alpha.equals("FF"))
				s = "0X" + s.substring(4);
			int c = Convert.s2l(s);
			// A leading "00" alpha or any nonzero high byte keeps the alpha; otherwise a six-digit
			// value such as "#FF0000" is read as opaque.
			if (alpha.equals("00") || ((c & 0xff000000) != 0))
				hasAlpha = true;
			return new Color(c,hasAlpha);
		}
		// Hex without a "#" or "0X" prefix is rejected rather than read as a name.
		if (s.startsWith("X") || s.startsWith("FF")) {
			throw new IllegalArgumentException("Specifying color using hex values must start with '#' or '0X', given: "+s);
		}
		
		// Now handle simple color names (with optional Dark/Deep/Light/Bright modifiers)
		
		int bright = 0;
		// Modifiers are taken only in this order; each "DARK" darkens one step and each "DEEP"
		// three, while "LIGHT" and "BRIGHT" brighten one and three steps.
		while (s.startsWith("DARK")) {
			bright++;
			s = s.substring(4);
		}
		while (s.startsWith("DEEP")) {
			bright += 3;
			s = s.substring(4);
		}
		while (s.startsWith("LIGHT")) {
			bright--;
			s = s.substring(5);
		}
		while (s.startsWith("BRIGHT")) {
			bright -= 3;
			s = s.substring(6);
		}
		
		Color result;
		if (s.equals("BLACK"))
			result = Color.black;
		else if (s.equals("BLUE"))
			result = Color.blue;
		else if (s.equals("CYAN"))
			result = Color.cyan;
		else if (s.equals("GRAY"))
			result = Color.gray;
		else if (s.equals("GREEN"))
			result = Color.green;
		else if (s.equals("MAGENTA"))
			result = Color.magenta;
		else if (s.equals("ORANGE"))
			result = Color.orange;
		else if (s.equals("PINK"))
			result = Color.pink;
		else if (s.equals("RED"))
			result = Color.red;
		else if (s.equals("WHITE"))
			result = Color.white;
		else if (s.equals("YELLOW"))
			result = Color.yellow;
	
	    // handling strings like "Teal"
		else if (s.equals("TEAL"))
			result = new Color(0, 128, 128);
		else if (s.equals("NAVY"))
			result = new Color(0, 0, 128);
		else if (s.equals("OLIVE"))
			result = new Color(128, 128, 0);
		else if (s.equals("DIMGRAY"))
			result = new Color(105, 105, 105);
		else if (s.equals("BROWN"))
			result = new Color(165, 42, 42);
		else if (s.equals("PURPLE"))
			result = new Color(128, 0, 128);
		else
			return null;
				
		// A positive net count darkens and a negative one brightens, so "DARKLIGHTRED" gives plain
		// red.
		while (bright > 0) {
			result = result.darker();
			bright--;
		}
		while (bright < 0) {
			result = result.brighter();
			bright++;
		}
		
		return result;
	}
	
	public static Color getColorByIndex(int i) {
		Color c;
		switch (i) {
			case 1: // green
				c = getColor(0, 75, 0);
				break;
			case 2: // blue
				c = getColor(25, 30, 75);
				break;
			case 3: // brown
				c = getColor(75, 50, 0);
				break;
			case 4: // purple
				c = getColor(60, 30, 50);
				break;
			case 5: // teal
				c = getColor(0, 90, 75);
				break;
			case 6: // yellow green
				c = getColor(25, 85, 0);
				break;
			case 7: // red
				c = getColor(80, 0, 0);
				break;
			case 0: // dark red
			default:
				c = getColor(55, 0, 0);
				break;
		}
		return c;
	}

	public static Color[] getColorMap(String s, int i, int alpha) {
		Color[] colors = getColorMap(s, i);
		for (int j = 0, n = colors.length; j < n; j++)  {
		    colors[j] = getColor(colors[j], alpha);
		}
		return colors;
	}
	
	public static Color[] getColorMap(String s, int i) {
		// Single name: look up a predefined color map
		if (s.indexOf(',') < 0) {
			int type = Parser.find(colorMapList, s, 0);
			if (type > 0)
				return getColorMap(type, i);
		}
		
		// Strip leading and trailing quotes or parentheses, if present
		if (s.charAt(0) == '\"' || s.charAt(0) == '(')
			s = s.substring(1, s.length() - 1);

		Parser parser = new Parser(s, true);
		// A negative count means one entry per parsed element.
		int count = i;
		if (i < 0)
			count = parser.elements();
		// Type -1 takes the default case, giving an array of count + 1 with only entry 0 set to
		// black.
		final Color[] colors = getColorMap(-1, count);
		for (int j = 1; j <= count; j++) {
			final String c = parser.get(j);
			// Empty list elements become black.
			if (c.length() > 0)
				colors[j] = getColor(c);
			else
				colors[j] = Color.black;
		}
		return colors;
	}

	/**
	 * Every map has count + 1 entries, with entry 0 black and entries 1..ncc holding the colors; a
	 * negative ncc picks a default size.
	 */
	public static Color[] getColorMap(int i, int ncc) {
		Color ccc[] = null;
		switch (i) {
			case GRAYSCALE:
				if (ncc < 0)
					ncc = 32;
				ccc = new Color[ncc + 1];
				interpColors(ccc, CM_GRAY);
				break;

			case RAMP:
				if (ncc < 0)
					ncc = 32;
				ccc = new Color[ncc + 1];
				interpColors(ccc, CM_RAMP);
				break;

			case XRAMP:
				if (ncc < 0)
					ncc = 32;
				ccc = new Color[ncc + 1];
				interpColors(ccc, CM_XRAMP);
				break;

			case WHEEL:
				if (ncc < 0)
					ncc = 32;
				ccc = new Color[ncc + 1];
				interpColors(ccc, CM_WHEEL);
				break;

			case TERRAIN:
				if (ncc < 0)
					ncc = 32;
				ccc = new Color[ncc + 1];
				interpColors(ccc, CM_TERRAIN);
				break;

			case MULTI:
				if (ncc < 0)
					ncc = 32;
				ccc = new Color[ncc + 1];
				interpColors(ccc, CM_MULTI);
				break;

			case T5:
				// Fixed maps are grown to hold all their named slots; larger sizes leave the extra
				// entries null.
				if (ncc < 5)
					ncc = 5;
				ccc = new Color[ncc + 1];
				ccc[C_CEP] = getColor(30, 30, 30);
				ccc[C_HORIZON] = getColor(0, 60, 0);
				ccc[C_TDOA] = getColor(80, 0, 0);
				ccc[C_FDOA] = getColor(80, 80, 0);
				ccc[C_T5000] = getColor(20, 100, 20);
				break;

			/*MAP LINES*/
			case MAPLINE:
				if (ncc < 8)
					ncc = 8;
				ccc = new Color[ncc + 1];
				ccc[C_COASTLINE] = getColor(30, 40, 55);
				ccc[C_POLITICAL] = getColor(45, 45, 45);
				ccc[C_INTERPOL] = getColor(20, 30, 30);
				ccc[C_RIVER] = getColor(0, 20, 50);
				ccc[C_RAIL] = getColor(25, 15, 15);
				ccc[C_ROAD] = getColor(40, 40, 0);
				// Slots 7 and 8 repeat the political and interpol colors.
				ccc[C_POL_OLD] = ccc[C_POLITICAL]; // Optional old colors
				ccc[C_INTPOL_OLD] = ccc[C_INTERPOL];
				break;

			/*GRID/AXIS COLORS*/
			case GRID:
				if (ncc < 2)
					ncc = 2;
				ccc = new Color[ncc + 1];
				ccc[C_AXIS] = getColor(60, 60, 60); // axis
				ccc[C_GRID] = getColor(25, 25, 25); // grid
				break;

			case SPECTRUM:
				if (ncc < 0)
					ncc = 32;
				ccc = new Color[ncc + 1];
				interpColors(ccc, CM_SPECTRUM);
				break;

			case XDATALIST:
				if (ncc < 0)
					ncc = 16;
				ccc = new Color[ncc + 1];
				interpColors(ccc, CM_SPECTRUM);
				break;

			default:
				if (ncc < 0)
					ncc = 1;
				ccc = new Color[ncc + 1];
				break;
		}
		// Index 0 is black in every map; getColorMap(String, int, int) passes it through getColor,
		// so an alpha reaches it as well.
		ccc[0] = Color.black;
		return ccc;
	}
	
	public static String mapLegendList = "CoastLine,Political,InterPol,River,Rail,Road";
	public static Table getMapColorTable () {
		Color[] colors = getColorMap(MColor.MAPLINE, -1);
		Table table = new Table();
		Parser parser = new Parser(MColor.mapLegendList);
		// Legend names are matched to map entries by position, starting at 1 to line up with
		// C_COASTLINE.
		for (int k=1; k <= parser.elements(); k++) {
			table.put(parser.get(k).toUpperCase(), MColor.toString(colors[k])); // use uppercase keys
		}
		return table;
	}
	
	public static Color[]  getColorMap(Table table) {
			Table.Iterator iter = table.iterator();
			// Entry 0 is black and table values fill entries 1..size in iteration order.
			Color[] colors = new Color[iter.size+1];
			colors[0] = Color.black;
			for (int k=0; k < iter.size; k++)
				colors[k+1] = getColor(iter.values[k].toString());
			return colors;
			
	}

	public static Color[] reverseColorMap(Color[] map) {
		// Starting at 1 leaves the black entry 0 in place.
		return Util.reverseArray(map, 1);
	}
	
	public static Color[] invertColorsMap(Color[] map) {
		return invertColors(map, 1);
	}
	
	/**
	 * Modifies the array in place and returns the same array.
	 */
	public static Color[] invertColors(Color[] colors, int start) {
		if (colors == null)
			return null;
		for (int i=start, n=colors.length; i < n; i++) {
			colors[i] = invert(colors[i]);
		}
		return colors;
	}
	
	public static Color invert(Color color) {
		if (color == null)
		    return null;
		int rgb = color.getRGB();
		// As a byte, an alpha of 255 is -1, so the test below never holds and the result always
		// goes through the alpha-aware constructor; the sign extension still fills the high byte
		// with ones.
		byte a = (byte)((rgb >> 24) & 0xFF); // a
		int r = 255 - ((rgb >> 16) & 0xFF); // r
		int g = 255 - ((rgb >> 8) & 0xFF); //g
		int b = 255 - ((rgb >> 0) & 0xFF); //b
		// Only the RGB channels are inverted; white becomes black with the same alpha.
		int inverted = (a << 24) | (r << 16) | (g << 8) | (b << 0);
		if (a == 255)
		    return new Color(inverted);
		return new Color(inverted, true);
	}

	public static void interpColors(Color[] colors, byte[] values) {
		// Entry 0 is left for the caller; only entries 1..length-1 are filled.
		int n = colors.length - 1;
		for (int i = 1; i <= n; i++) {
			float p = 0.0F;
			if (n == 1)
				p = 0.0F;
			else
				p = (i - 1) * 100F / (n - 1); 
			int j;
			// Stops at the first control point whose percentage is not below p, so j - 4 and j
			// bracket p; control points are stored as (percent, red, green, blue) quadruples with
			// percents rising from 0 to 100.
			for (j = 4; j < values.length && values[j] < (int) p; j += 4);
			// t is p's fraction of the way from the lower to the upper control point, clamped to
			// 0..1; with equal percents at both points this divides by zero and the clamp decides
			// the result.
			float t = Math.max(0.0F, Math.min(1.0F, (float) (p - values[j - 4]) / (float) (values[j] - values[j - 4])));
			float s = 1.0F - t;
			float red = Math.min(1.0F, (t * values[j + 1] + s * values[(j + 1) - 4]) / 100F);
			float green = Math.min(1.0F, (t * values[j + 2] + s * values[(j + 2) - 4]) / 100F);
			float blue = Math.min(1.0F, (t * values[j + 3] + s * values[(j + 3) - 4]) / 100F);
			colors[i] = new Color(red, green, blue);
		}

	}
	
	/**
	 * Every entry must be non-null; with 8 bits, at most 256 colors are allowed.
	 */
	public static ColorModel getColorModel(Color[] colors) {
		int nc = colors.length;
		int bits = 8;
		byte[] reds = new byte[nc];
		byte[] greens = new byte[nc];
		byte[] blues = new byte[nc];
		byte[] alphas = new byte[nc];
		for (int i=0; i<nc; i++) {
			reds[i] = (byte)colors[i].getRed();
			greens[i] = (byte)colors[i].getGreen();
			blues[i] = (byte)colors[i].getBlue();
			alphas[i] = (byte)colors[i].getAlpha();
		}
		return new IndexColorModel(bits, nc, reds, greens, blues, alphas);
	}
	
	public static Color getColorMix(Color c1, Color c2, double alpha) {
	    // The mix weight is clamped to 0..1, where 0 gives c1 and 1 gives c2; the result is always
	    // opaque.
	    alpha = alpha > 1 ? 1 : (alpha < 0 ? 0 : alpha);
	    final double beta = 1 - alpha;
	    final int r = (int)(c1.getRed() * beta + c2.getRed() * alpha);
	    final int g = (int)(c1.getGreen() * beta + c2.getGreen() * alpha);
	    final int b = (int)(c1.getBlue() * beta + c2.getBlue() * alpha);
	    return new Color(r, g, b);
	}
	
	/**
	 * Return an appropriate string representation for a Color. Use the 
	 * color name if it has one, else use the hex code
	 * @param c = Color
	 * @return String for Color
	 */
	public static String toString(Color c) {
	    if (c == null)
            return "null";
	    // Named colors print by name only when getColor reads that name back as the same color.
	    String name = NamedColors.getColorName(c);
	    if (name != null && !c.equals(getColor(name)))
		name = null;
	    if (name == null) {
		int color = c.getRGB();
		name = StringUtil.padLeft(Integer.toHexString(color), 8, '0');
		// Opaque colors drop the alpha byte
		if ((color & 0xFF000000) == 0xFF000000)
		    name = name.substring(2);
		name = "#"+name;
	    }
	    return name;
	}
	
	static public String toString(Color[] colors) {
            StringBuilder sb = new StringBuilder();
            for (int i=0; i < colors.length; i++) {
                if (i != 0)
                    sb.append(',');
                sb.append(toString(colors[i]));
            }
            return sb.toString();
	}
	
        /**
         * Returns a copy of a region of a buffered image with the given
         * contrast, brightness, alpha, and grayness changes applied.
         *
         * For contrast and brightness:
         *
         * i < 50:  Decrease
         * i == 50:  Original
         * i > 50:  Increase
         *
         * An alpha of -1 keeps the original alpha of each pixel.
         *
         * @param bufferedImage whose data will be read
         * @param x1 left bound
         * @param y1 top bound
         * @param x2 right bound
         * @param y2 bottom bound
         * @param contrast should range from 0 (to 0.9999) to 100
         * @param brightness should range from 0 (to 0.9999) to 100
         * @param alpha should range from 0 to 255, or -1
         * @param grayness determines if image is in grayscale
         * @return new BufferedImage, or the given one if nothing changes
         */
	public static BufferedImage adjustImage(BufferedImage bufferedImage,
	    int x1, int y1, int x2, int y2, int contrast, int brightness,
	    int alpha, boolean grayness){
            // With no change asked for, the original image is returned with no region copy.
            if (contrast == 50 && brightness == 50 && alpha == -1 && !grayness)
                return bufferedImage;
            // The bounds are x1..x2 and y1..y2 with the right and bottom edges left out; they must
            // lie inside the source.
            int h = y2 - y1;
            int w = x2 - x1;
            BufferedImage image = new BufferedImage(w, h,
                BufferedImage.TYPE_INT_ARGB);
            int[] rgbs = bufferedImage.getRGB(x1, y1, w, h, new int[w*h], 0, w);
            // 50 maps to a factor of 1.0, 0 to 0 and 100 to 2.0.
            final float cont = (float)contrast / 50F;
            final float bright = (float)brightness / 50F;
            alpha = alpha == -1 ? -1 : Math.min(255, Math.max(0, alpha));
            for (int i=0; i<rgbs.length; i++)
                rgbs[i] = adjustColor0(rgbs[i], cont, bright, alpha, grayness);
            image.setRGB(0, 0, w, h, rgbs, 0, w);
            return image;
	}

        /**
         * Adjust rgba according to the argument values, the same way
         * adjustImage(...) adjusts each pixel.
         *
         * @param c color to change
         * @param contrast ranges from 0 (to ..9999) to 100
         * @param brightness ranges from 0 (to ..9999) to 100
         * @param alpha between 0 and 255, or -1 to keep the original
         * @param grayscale determines if rgb should be grayscale
         * @return new color
         * @see #adjustImage(BufferedImage, int, int, int, int, int, int, int, boolean)
         */
        public static int adjustColor(int c, int contrast, int brightness,
            int alpha, boolean grayscale){
            float cont = (float)contrast / 50F;
            float bright = (float)brightness / 50F;
            alpha = alpha == -1 ? -1 : Math.min(255, Math.max(0, alpha));
            // The range checks apply before the unchanged test, so a pixel is returned as is only
            // with default settings.
            return (contrast == 50 && brightness == 50 && alpha == -1
                && !grayscale) ? c : adjustColor0(c, cont, bright, alpha,
                    grayscale);
        }

        private static int adjustColor0(int p, float cont, float bright,
            int alpha, boolean grayness){
            final int a = (p >> 24) & 0xff;
            final int r = (p >> 16) & 0xff;
            final int g = (p >> 8) & 0xff;
            final int b = (p >> 0) & 0xff;
            alpha = alpha == -1 ? a : alpha;
            int rr, gg, bb;
            if (grayness) {
                // Gray is the plain average of the three channels, not a weighted luminance.
                int l = (r + g + b)/3;
                // Brightness scales first, then contrast stretches about mid-gray 128; with
                // brightness 50 and contrast 100, a level of 192 becomes (192 - 128) * 2 + 128 =
                // 256, which clamps to 255.
                l = (int)((l * bright - 128) * cont + 128);
                rr = gg = bb = Math.min(255, Math.max(0, l));
            }else{
                rr = (int)((r * bright - 128) * cont + 128);
                gg = (int)((g * bright - 128) * cont + 128);
                bb = (int)((b * bright - 128) * cont + 128);
                rr = Math.min(255, Math.max(0, rr));
                gg = Math.min(255, Math.max(0, gg));
                bb = Math.min(255, Math.max(0, bb));
            }
            p = (alpha << 24) | (rr << 16) | (gg << 8) | (bb << 0);
            return p;
        }

    /**
     * Applies the specified alpha level (in the range of 0-255) to each element
     * of the specified "data" array to create an argb (per pixel)
     * representation (no pre-multiplication), keeping the rgb bits of each element.
     */
    public static void applyAlpha(int[] data, int alpha) {
	if (data == null || data.length == 0)
	    return;

 	// Only the low byte of alpha is used; 256 acts as 0.
 	alpha = (alpha & 0xFF) << 24;
	for (int i = 0, n = data.length; i < n; i++) {
	    data[i] = (data[i] & 0x00FFFFFF) | alpha;
	}
    }
    
    /**
     * Given a percentage between 0 and 100 convert to an alpha value ranging from 0 to 255
     */    
    protected static int pct2alpha(int pct) {
        // 50 percent gives (int) 127.5 = 127; values outside 0..100 are clamped.
        return Math.max(Math.min((int)(255*((float)pct/100f)),255),0);
    }
    
    /**
     * Given an alpha value between 0 and 255 convert to a percentage ranging from 0 to 100
     */        
    protected static int alpha2pct(int alpha) {
        // 127 gives (int) 49.8 = 49, so a round trip through pct2alpha can drop one percent.
        return Math.max(Math.min((int)(((double)alpha/2.55d)),100),0);
    }


    /**
     * Blends two colors together based upon the given ratio.  A 1.0 ratio will
     * result in the return of the first given color, and a 0.0 ratio will result
     * in the return of the second color. The alpha of the first color is kept.
     *
     * @param c1 first color to blend
     * @param c2 second color to blend
     * @param ratio blend ratio
     * @return blended color
     */
  	public static Color blend(Color c1, Color c2, double ratio) {		
        float ratio2 = (float)ratio;
        float ratio1 = 1.0f - ratio2;
        float rgba1[] = new float[4];
        float rgba2[] = new float[4];        
        c1.getComponents(rgba1);
        c2.getComponents(rgba2);
		// The ratio is not clamped; values outside 0..1 can give components outside 0..1, which
		// the Color constructor rejects.
		return new Color(rgba1[0] * ratio2 + rgba2[0] * ratio1,
		                 rgba1[1] * ratio2 + rgba2[1] * ratio1,
		                 rgba1[2] * ratio2 + rgba2[2] * ratio1,
		                 rgba1[3]);
	}   

    public static double colorDifference(final Color color1, final Color color2) {
        final int deltaR = color1.getRed() - color2.getRed();
        final int deltaRSquared = deltaR * deltaR;
        final int deltaG = color1.getGreen() - color2.getGreen();
        final int deltaGSquared = deltaG * deltaG;
        final int deltaB = color1.getBlue() - color2.getBlue();
        final int deltaBSquared = deltaB * deltaB;
        // The divisor is not the largest distance, sqrt(3 * 255 * 255) = sqrt(765 * 255), so black
        // against white gives 1.0.
        return Math.sqrt(deltaRSquared + deltaGSquared + deltaBSquared) / Math.sqrt(765*255);   
    }


    /**
     * Blends two colors together in equal parts.
     * @see #blend(Color, Color, double)
     */
	public static Color blend(Color c1, Color c2) {
	    return blend(c1, c2, 0.5);
	}
	
	
	public static BufferedImage colorImage ( BufferedImage img, Color color, float alphaFactor ) {
		if (color == null || img == null)
			return img;
		
		int height = img.getHeight();
		int width = img.getWidth();
		
		int[] rgb = new int[height*width];
		img.getRGB(0,0,width,height,rgb,0,width);
		
		for (int i =0; i < rgb.length; i++) {
			// for every color in the image, mix with our color and create a transparency factor
			Color c = new Color(rgb[i],true);
			// The image is changed in place and also returned; alphaFactor is the weight of each
			// pixel, which keeps its own alpha.
			c = blend(c, color, alphaFactor);
			rgb[i] = c.getRGB();
		}
		
		img.setRGB(0,0,width,height,rgb,0,width);
		
		return img;
	}
	
// These are "known" colors in xMidas
 	public static Color getSpecialXMidasColor(int xmidasColorValue) {
		// Any value not in the switch gives white.
		Color c = Color.white; // Transparent? Let's use white for now
 		switch (xmidasColorValue) {
 			case 0: // "key color?"
 				c = new Color(128,0,128);
 				break;
 			case -1: // yellow
 				c = Color.yellow;
 				break;
 			case -2: // red
 				c = Color.red;
 				break;
 			case -3: // green
 				c = Color.green;
 				break;
 			case -4: // gray
 				c = Color.gray;
 				break;
 			case -5: // black
 				c = Color.black;
 				break;
 			case -6: // white
 				c = Color.white; 
 				break;
 			default: // Transparent? Let's use white for now
 				c = Color.white; 
 				break;
 		}
 		return c;
 	}

    /**
     * BGR is the reverse of RGB: B is the LSB of a 3byte int.
     * @see #RGBtoBGR
     */
    public static int BGRtoRGB(final int bgr) {
	return RGBtoBGR(bgr);
    }

    /**
     * @see #RGBtoBGR
     */
    public static Color BGRtoRGB(final Color bgr) {
	return RGBtoBGR(bgr);
    }

    /**
     * Swaps the red and blue bytes of a color, keeping the alpha in the high byte.
     */
    public static int RGBtoBGR(final int rgb) {
	// Swapping bytes twice gives back the input, so the same function serves BGRtoRGB.
	return (rgb >> 24 & 0xFF) << 24
	    | (rgb >> 0 & 0xFF) << 16
	    | (rgb >> 8 & 0xFF) << 8
	    | (rgb >> 16 & 0xFF) << 0;
    }

    /**
     * Swaps the red and blue components of a color, ie <code>ARGB</code> becomes
     * <code>ABGR</code>.
     */
    public static Color RGBtoBGR(final Color rgb) {
	int c = rgb.getRGB();
	int k = RGBtoBGR(c);
	// A zero alpha byte produces an opaque color.
	return new Color(k,(c & 0xff000000) != 0);
    }

	/**
	 * Support for retrieving common (X)Html colors - and related code.
	 */
	private static class NamedColors {
		public static Color getColor(final String name) {
			return getSvgColor(name);
		}

		public static String getColorName(final Color color) {
			return getSvgColorName(color);
		}

		public static Color getSvgColor(final String name) {
			Color color = getNetscapeColor(name);
			// Netscape names win; the SVG list adds spellings such as "grey".
			return (color != null) ? color : getColor(name, SVG_COLOR_NAMES);
		}

		public static String getSvgColorName(final Color color) {
			// Favour the Netscape names.
			String name = getColorName(color, NS_COLOR_NAMES);
			return (name != null) ? name : getColorName(color, SVG_COLOR_NAMES);
		}

		public static Color getNetscapeColor(final String name) {
			return getColor(name, NS_COLOR_NAMES);
		}

		public static String getNetscapeColorName(final Color color) {
			return getColorName(color, NS_COLOR_NAMES);
		}

		protected static Color getColor(final String name, final String[] colorNames) {
			if (name == null)
				return null;
			// Matching ignores case and all whitespace, so "Alice Blue" finds "aliceblue".
			final String canonName
					= WHITESPACE_REGEX.matcher(name.toLowerCase()).replaceAll("");
			// linear search over the hex/name pairs
			for (int i = 1; i < colorNames.length; i += 2) {
				if (canonName.equals(colorNames[i])) {
					try {
						int scolor = Integer.parseInt(colorNames[i - 1], 16);
						return new Color(scolor);
					} catch (final NumberFormatException ex) {
						throw new RuntimeException("Unable to initialize color: " + ex);
					}
				}
			}
			return null;
		}

		protected static String getColorName(final Color color, final String[] colorNames) {
			if (color == null)
				return null;
			final int rgb = color.getRGB();
			try {
				// Linear search; 6-digit entries are taken as opaque.
				for (int i = 0; i < colorNames.length; i += 2) {
					int lcolor = Integer.parseInt(colorNames[i], 16)
							+ (colorNames[i].length() <= 6 ? 0xFF000000 : 0);
					if (rgb == lcolor)
						return colorNames[i + 1];
				}
			} catch (final NumberFormatException ex) {
				throw new RuntimeException("Unable to initialize color: " + ex);
			}
			return null;
		}

		/**
		 * Netscape color names as hex RGB / name pairs, alphabetically sorted.
		 * Names are lower case without spaces.
		 */
		private static final String[] NS_COLOR_NAMES = {
				"f0f8ff", "aliceblue",
				"faebd7", "antiquewhite",
				"00ffff", "aqua",
				"7fffd4", "aquamarine",
				"f0ffff", "azure",
				"f5f5dc", "beige",
				"ffe4c4", "bisque",
				"000000", "black",
				"ffebcd", "blanchedalmond",
				"0000ff", "blue",
				"8a2be2", "blueviolet",
				"a52a2a", "brown",
				"deb887", "burlywood",
				"5f9ea0", "cadetblue",
				"7fff00", "chartreuse",
				"d2691e", "chocolate",
				"ff7f50", "coral",
				"6495ed", "cornflowerblue",
				"fff8dc", "cornsilk",
				"dc143c", "crimson",
				"00008b", "darkblue",
				"008b8b", "darkcyan",
				"b8860b", "darkgoldenrod",
				"a9a9a9", "darkgray",
				"006400", "darkgreen",
				"bdb76b", "darkkhaki",
				"8b008b", "darkmagenta",
				"556b2f", "darkolivegreen",
				"ff8c00", "darkorange",
				"9932cc", "darkorchid",
				"8b0000", "darkred",
				"e9967a", "darksalmon",
				"8fbc8f", "darkseagreen",
				"483d8b", "darkslateblue",
				"2f4f4f", "darkslategray",
				"00ced1", "darkturquoise",
				"9400d3", "darkviolet",
				"ff1493", "deeppink",
				"00bfff", "deepskyblue",
				"696969", "dimgray",
				"1e90ff", "dodgerblue",
				"b22222", "firebrick",
				"fffaf0", "floralwhite",
				"228b22", "forestgreen",
				"ff00ff", "fuchsia",
				"dcdcdc", "gainsboro",
				"f8f8ff", "ghostwhite",
				"daa520", "goldenrod",
				"808080", "gray",
				"008000", "green",
				"adff2f", "greenyellow",
				"f0fff0", "honeydew",
				"ff69b4", "hotpink",
				"cd5c5c", "indianred",
				"4b0082", "indigo",
				"fffff0", "ivory",
				"f0e68c", "khaki",
				"e6e6fa", "lavender",
				"fff0f5", "lavenderblush",
				"7cfc00", "lawngreen",
				"fffacd", "lemonchiffon",
				"add8e6", "lightblue",
				"f08080", "lightcoral",
				"e0ffff", "lightcyan",
				"fafad2", "lightgoldenrodyellow",
				"90ee90", "lightgreen",
				"d3d3d3", "lightgrey",
				"ffb6c1", "lightpink",
				"ffa07a", "lightsalmon",
				"20b2aa", "lightseagreen",
				"87cefa", "lightskyblue",
				"778899", "lightslategray",
				"b0c4de", "lightsteelblue",
				"ffffe0", "lightyellow",
				"00ff00", "lime",
				"32cd32", "limegreen",
				"faf0e6", "linen",
				"ff00ff", "magenta",
				"800000", "maroon",
				"66cdaa", "mediumaquamarine",
				"0000cd", "mediumblue",
				"ba55d3", "mediumorchid",
				"9370db", "mediumpurple",
				"3cb371", "mediumseagreen",
				"7b68ee", "mediumslateblue",
				"00fa9a", "mediumspringgreen",
				"48d1cc", "mediumturquoise",
				"c71585", "mediumvioletred",
				"191970", "midnightblue",
				"f5fffa", "mintcream",
				"ffe4e1", "mistyrose",
				"ffe4b5", "moccasin",
				"ffdead", "navajowhite",
				"000080", "navy",
				"fdf5e6", "oldlace",
				"808000", "olive",
				"6b8e23", "olivedrab",
				"ffa500", "orange",
				"ff4500", "orangered",
				"da70d6", "orchid",
				"eee8aa", "palegoldenrod",
				"98fb98", "palegreen",
				"afeeee", "paleturquoise",
				"db7093", "palevioletred",
				"ffefd5", "papayawhip",
				"ffdab9", "peachpuff",
				"b0e0e6", "powderblue",
				"800080", "purple",
				"ff0000", "red",
				"bc8f8f", "rosybrown",
				"4169e1", "royalblue",
				"8b4513", "saddlebrown",
				"fa8072", "salmon",
				"f4a460", "sandybrown",
				"2e8b57", "seagreen",
				"fff5ee", "seashell",
				"a0522d", "sienna",
				"c0c0c0", "silver",
				"87ceeb", "skyblue",
				"6a5acd", "slateblue",
				"708090", "slategray",
				"00ff7f", "springgreen",
				"4682b4", "steelblue",
				"008080", "teal",
				"d8bfd8", "thistle",
				"ff6347", "tomato",
				"40e0d0", "turquoise",
				"ee82ee", "violet",
				"f5deb3", "wheat",
				"ffffff", "white",
				"f5f5f5", "whitesmoke",
				"ffff00", "yellow",
				"9acd32", "yellowgreen"
		};
		/**
		 * Additional SVG color names and spellings not in the Netscape list.
		 */
		private static final String[] SVG_COLOR_NAMES = {
				"00ffff", "cyan",
				"a9a9a9", "darkgrey",
				"2f4f4f", "darkslategrey",
				"696969", "dimgrey",
				"ffd700", "gold",
				"808080", "grey",
				"d3d3d3", "lightgrey",
				"778899", "lightslategrey",
				"cd853f", "peru",
				"ffc0cb", "pink",
				"dda0dd", "plum",
				"708090", "slategrey",
				"fffafa", "snow",
				"d2b48c", "tan"
		};
	}

} // End of MColor.java
