/*
 * Draws a one-month calendar as a six-row, seven-column grid and lets the user pick a day with the
 * mouse. The displayed year and month are kept as the selected items of two Choice objects.
 * SetCellDates rebuilds the 42 calendarCell entries from those items, and paint and DrawDates draw
 * from the cells. The day arithmetic comes from GetTotalDaysUntil's absolute day count, from which
 * weekdays, week starts and the min/max range checks are worked out. The highlighted cell index is
 * shared by painting, clicks and the getters, and those getters expect paint or a click to have
 * set it first.
 */
package nxm.sys.libg;

import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import nxm.sys.inc.MessageHandler;

public class GCalendar extends GWidget {
	static final int LEFT_GAP          = 5;					// Pixels between the calendar grid and the left border
	static final int RIGHT_GAP         = 5;					// Pixels between the calendar grid and the right border
	static final int TOP_GAP           = 20;
	// The different colors which can be used by the widget
	static final byte BG                 = 0;
	/**
	 * Shares index 0 with BG, so weekend cells are filled and un-highlighted with the plain
	 * background colour.
	 */
	static final byte WEEKEND_BG         = 0;
	static final byte NEIGHBOR_MONTH_DATE = 2;
	static final byte HIGHLIGHT          = 3;
	static final byte UNSELECTABLE       = 4;
	static final byte MAX_COLORS         = 5;
	/**
	 * Six rows of seven days; cell i sits in column i % 7 and row i / 7.
	 */
	static final byte MAX_CAL_CELLS      = 42;
 
	private int iCellWidth               = 0; // Width of each cell of the calendar
	private int iCellHeight              = 0; // Height of each cell of the calendar
	private int iCalendarWidth           = 0; // Total width of the calendar
	private int iCalendarHeight          = 0; // Total height of the calendar
	private int iWeekStart               = 0; // Offset of the first day of the week, used to place weekday and weekend columns
	private int iTopSpace                = 0; // Space above the grid for the month/year text and the week names
	private int iBottomMargin            = 0; // Bottom margin between calendar and edge of component
	/**
	 * A fixed size that setup and paint copy into pos; open sets both to 120.
	 */
	private int userWidth  = 0;
	private int userHeight = 0;
 
	/**
	 * Index into Cell of the highlighted day; -1 means none yet, and paint then picks the cell
	 * matching dInitial.
	 */
	private byte cbHighlightedCell      = -1;
 
	/**
	 * dMin and dMax bound which cells are selectable; SetCellDates compares each cell's absolute
	 * day number against theirs.
	 */
	private Date dMin = null;                 // Minimum date to be displayed
	private Date dMax = null;                 // Maximum date to be displayed
	private Date dInitial = null;             // Initial date to be displayed
	private String sWeekNames = null;         // Week names
 
	private Choice months = null;             // Box with the months that must be displayed
	private Choice years = null;              // Box with the years that must be displayed
 
	private Color cCalendar[] = new Color[MAX_COLORS];
 
	// Structure which we'll use for each cell of the calendar
	private calendarCell Cell[] = new calendarCell[MAX_CAL_CELLS];
 
	public GCalendar(Object obj, String sName, int iNum, MessageHandler msg) {
		super("GCalendar", obj, sName, iNum, msg);
		open(sName);
		addTo(obj);
	}

	/**
	 * Both Choice lists must be filled and selected before SetCellDates runs, because it parses
	 * the selected year and uses the selected month index.
	 */
	public void open(String sName) {
		super.open();
		Calendar calendar = Calendar.getInstance();
		
		months = new Choice();
		years = new Choice();

		cCalendar[BG] = new Color(Color.lightGray.getRGB());
		cCalendar[WEEKEND_BG] = new Color(cCalendar[BG].getRGB());
		cCalendar[NEIGHBOR_MONTH_DATE] = new Color(Color.gray.getRGB());
		cCalendar[HIGHLIGHT] = new Color(Color.red.getRGB());
		cCalendar[UNSELECTABLE] = new Color(Color.white.getRGB());
		sWeekNames = new String("S M T W T F S");
		iWeekStart = 1;

		int startYear = 2000;
		int endYear = 2100;

		for (int i = startYear; i <= endYear; i++)
			years.addItem(String.valueOf(i));

		dMin = new Date();
		dMin = assignDateOf(2000, 0, 1);
		if (startYear > GetDateEntity(dMin, Calendar.YEAR))
			dMin = assignDateOf(startYear, 0, 1);

		dMax = new Date();
		dMax = assignDateOf(2100, Calendar.DECEMBER, 31);
		if (endYear < GetDateEntity(dMax, Calendar.YEAR))
			dMax = assignDateOf(endYear, Calendar.DECEMBER, 31);

		dInitial = new Date();
		dInitial = Calendar.getInstance().getTime();

		String months_names;
		months_names = new String("January February " + "March April May June July "
				+ "August September October November December");
		StringTokenizer st = new StringTokenizer(months_names, " ");
		while (st.hasMoreTokens())
			months.addItem(st.nextToken());
		
		iTopSpace = 30;
		iBottomMargin = 5;
		
		calendar.setTime(dInitial);
		years.select(String.valueOf(calendar.get(Calendar.YEAR)));
		months.select(calendar.get(Calendar.MONTH));

		// It works out which days are weekend days depending on start day of week
		for (int i = 0; i < MAX_CAL_CELLS; i++) {
			Cell[i] = new calendarCell();
			Cell[i].date = new Date();
			// With iWeekStart 1 the weekend columns are (7-1)%7 = 6 and (8-1)%7 = 0, the two S
			// columns of the week-name string.
			if ((i % 7) == (7 - iWeekStart) % 7 || (i % 7) == (8 - iWeekStart) % 7)
				Cell[i].bWeekend = true;
		}
		userHeight = 120;
		userWidth = 120;
		SetCellDates();
		setup();
	}
	
	public void setup () {
		if (userWidth != 0 && userHeight != 0) {
			pos.w = userWidth;
			pos.h = userHeight;
		}		
	}
	
	public void resize (int type) {
		super.resize(type);
	}

	/**
	 * Sizes and draws in a fixed order: bevelled border, week names, month/year header, grid
	 * lines, day numbers, then the highlight. Cell sizes are recomputed on each call, and
	 * highlightCell and getCellNumber use them later.
	 */
	public void paint() {
		if (g == null) return;
		MBox pos = this.pos;
		if (parent instanceof MWindow) {
			if (userWidth == 0) {
				pos.w = this.pos.w - (LEFT_GAP + RIGHT_GAP);
				pos.h = pos.w;
			} else {
				pos.w = userWidth;
				pos.h = userHeight;
			}
		} else if (parent instanceof Container) {
			if (userWidth != 0) {
				 pos.w = userWidth;
				 pos.h = userHeight;
			}
		}
		// With the default 120 by 120 size, cell width is (120-10)/7 = 15 and height is
		// (120-30-5)/6 = 14, giving an 84-pixel-high grid.
		iCellWidth = (pos.w - (LEFT_GAP + RIGHT_GAP)) / 7;
		iCellHeight = (pos.h - iTopSpace - iBottomMargin) / 6;
		iCalendarWidth = iCellWidth * 7;
		iCalendarHeight = iCellHeight * 6;

		// The edges of the component are painted
		g.setColor(Color.white);
		g.drawLine(0, 0, pos.w, 0);
		g.drawLine(0, 1, pos.w, 1);
		g.drawLine(0, 2, pos.w, 2);
		g.drawLine(0, 0, 0, pos.h);
		g.drawLine(1, 0, 1, pos.h);
		g.drawLine(2, 0, 2, pos.h);
		g.setColor(cCalendar[BG].darker());
		g.drawLine(2, pos.h - 3, pos.w, pos.h - 3);
		g.drawLine(1, pos.h - 2, pos.w, pos.h - 2);
		g.drawLine(0, pos.h - 1, pos.w, pos.h - 1);
		g.drawLine(pos.w - 1, 0, pos.w - 1, pos.h);
		g.drawLine(pos.w - 2, 1, pos.w - 2, pos.h);
		g.drawLine(pos.w - 3, 2, pos.w - 3, pos.h);
		g.setColor(cCalendar[BG]);
		g.fillRect(3, 3, pos.w - 6, pos.h - 6);

		// Fill the weekend columns with the background color (light gray)
		g.setColor(cCalendar[BG]);
		g
				.fillRect(LEFT_GAP + iCellWidth * ((7 - iWeekStart) % 7),
						iTopSpace, iCellWidth, iCalendarHeight);
		g.fillRect(LEFT_GAP + iCellWidth * ((8 - iWeekStart) % 7), iTopSpace,
				iCellWidth, iCalendarHeight);

		// Print week day names
		g.setFont(new Font("Helvetica", Font.PLAIN, 12));
		FontMetrics fm = g.getFontMetrics();
		StringTokenizer st = new StringTokenizer(sWeekNames, " ");
		int day = 0;
		String weekday;
		int iStrMedLen;

		while (st.hasMoreTokens()) {
			weekday = st.nextToken();
			iStrMedLen = fm.stringWidth(weekday) / 2;
			g.setColor(Color.white);
			// Each name is drawn twice, white one pixel up and then darker one pixel right, for an
			// embossed look, centred by subtracting half its width.
			g.drawString(weekday, LEFT_GAP + (day * iCellWidth)	+ iCellWidth / 2 - iStrMedLen, iTopSpace - 2 - 1);
			g.setColor(cCalendar[BG].darker());
			g.drawString(weekday, LEFT_GAP + (day * iCellWidth)	+ iCellWidth / 2 + 1 - iStrMedLen, iTopSpace - 2);
			day++;
		}
		String mytext = months.getSelectedItem() + " " + years.getSelectedItem();
		iStrMedLen = fm.stringWidth(mytext) / 2;
		g.setColor(cCalendar[NEIGHBOR_MONTH_DATE]);
		g.drawString(mytext, LEFT_GAP, iTopSpace / 2);
		g.setColor (cCalendar[NEIGHBOR_MONTH_DATE].darker());
		g.drawString(mytext, LEFT_GAP+1, iTopSpace / 2+1);

		// Paint calendar lines
		g.setColor(Color.white);
		// Grid lines are drawn as pairs, a white line one pixel before each boundary and a darker
		// one on it, with matching counts per loop.
		for (int i = 1; i < 7; i++) {
			g
					.drawLine(LEFT_GAP, iTopSpace + i * iCellHeight - 1,
							LEFT_GAP + iCalendarWidth - 1, iTopSpace + i
									* iCellHeight - 1);
		}
		for (int i = 1; i < 8; i++) {
			g
					.drawLine(LEFT_GAP + i * iCellWidth - 1, iTopSpace, LEFT_GAP
							+ i * iCellWidth - 1, iTopSpace + iCalendarHeight
							- 1);
		}
		g.setColor(cCalendar[BG].darker());
		for (int i = 0; i < 6; i++) {
			g
					.drawLine(LEFT_GAP, iTopSpace + i * iCellHeight, LEFT_GAP
							+ iCalendarWidth - 1, iTopSpace + i * iCellHeight);
		}
		for (int i = 0; i < 7; i++) {
			g
					.drawLine(LEFT_GAP + i * iCellWidth, iTopSpace, LEFT_GAP
							+ i * iCellWidth, iTopSpace + iCalendarHeight - 1);
		}

		// print days
		g.setFont(new Font("Helvetica", Font.BOLD, (int) (iCellHeight * 0.7)));
		DrawDates(g);

		// Highlight the initial date if no cell is highlighted yet
		if (cbHighlightedCell == -1) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(dInitial);
			int m = 0;
			Calendar c = Calendar.getInstance();
			// Only month and day of month are compared, so the search stops at the first cell that
			// matches dInitial on those two fields.
			for (m = 0; m < MAX_CAL_CELLS; m++) {
				c.setTime(Cell[m].date);
				if (cal.get(Calendar.MONTH) == c.get(Calendar.MONTH)
						&& cal.get(Calendar.DAY_OF_MONTH) == c
								.get(Calendar.DAY_OF_MONTH)) break;
			}
			cbHighlightedCell = (byte) m;
		}
		if (Cell[cbHighlightedCell].bSelectable)
			highlightCell(cbHighlightedCell, cCalendar[HIGHLIGHT]);
	}

	/**
	 * Only BUTTON events are handled. px carries the button number, and for button 1 the stored
	 * pointer position this.px/this.py is used. Button 3 closes the widget unless is(1) holds.
	 * Returns -1 for other events or clicks outside the grid, otherwise 1.
	 */
	public int processEventMessage(String ev, int px, Object obj) {
		if (!ev.equals("BUTTON")) return -1;
		if (px == 1) {
			px = this.px;
			int py = this.py;
			byte cbNewSelectedCell = getCellNumber(px, py);
			if (cbNewSelectedCell < 0) return -1;
			Date dSelDate = Cell[cbNewSelectedCell].date;
			// The absolute day number is taken before SetCellDates replaces the cell dates, so the
			// same day can be found again after the month changes.
			long selDateAbsDays = GetTotalDaysUntil(dSelDate);
			try {
				// Check if the selected cell is inside the calendar really
				if (px > LEFT_GAP && px < LEFT_GAP + iCalendarWidth
				   && py > iTopSpace && py < iTopSpace + iCalendarHeight) {

					// A selectable day has been selected by mouse
					if (Cell[cbNewSelectedCell].bSelectable) {
						// Check if selected cell belongs to a neighbour month
						if (months.getSelectedIndex() != GetDateEntity(dSelDate, Calendar.MONTH)) {
							// Change the drop down box contents if necessary
							years.select(String.valueOf(GetDateEntity(dSelDate, Calendar.YEAR)));
							months.select(GetDateEntity(dSelDate, Calendar.MONTH));
							SetCellDates();

							// Calculate where should we highlight cell
							for (byte i = 0; i < MAX_CAL_CELLS; i++)
								if (GetTotalDaysUntil(Cell[i].date) == selDateAbsDays) {
									cbHighlightedCell = i;
									break;
								}
						} else { //the cell belongs to the actual month
							// First canceling the current highlighted area
							highlightCell(cbHighlightedCell,
									Cell[cbHighlightedCell].bWeekend ? 
											cCalendar[WEEKEND_BG] : cCalendar[BG]);
							cbHighlightedCell = getCellNumber(px, py);
							highlightCell(cbHighlightedCell, cCalendar[HIGHLIGHT]);
							if (Cell[cbHighlightedCell].bSelectable) {
								DecimalFormat mydf = new DecimalFormat();
								mydf.setMinimumIntegerDigits(2);
								// Builds year:MM:dd, adding one to the zero-based month, so month
								// index 2 becomes 03.
								String mydate = new String(GetDateEntity(Cell[cbHighlightedCell].date, Calendar.YEAR) 
										+ ":" + mydf.format(GetDateEntity(Cell[cbHighlightedCell].date, Calendar.MONTH) + 1) + ":" + 
										mydf.format(GetDateEntity(Cell[cbHighlightedCell].date, 
												Calendar.DAY_OF_MONTH)));
								sendWidgetMessage (label, 0, mydate);
								if (!is(1)) close();
							}
						}
						refresh();
					}
				}
			} catch (Exception e) {
				M.warning("Exception " + e + " in GCalendar");
			}
		} else if (px == 3 && !is(1)) {
			close();
		}
		return 1;
	}

	public Object setKey(String key, Object val) {
		return val;
	}
	
	/**
	 * Reads fields of the highlighted cell: MONTH and DAY as two-digit strings with MONTH
	 * one-based, YEAR as plain digits, DATE via getDate. Any other key gives null.
	 */
	public Object getKey(String key) {
		String val = null;
		if      (key.equals("DATE"))     val = getDate();
		else if (key.equals("MONTH"))    {
			DecimalFormat mydf = new DecimalFormat();
			mydf.setMinimumIntegerDigits(2);
			val = mydf.format(GetDateEntity(Cell[cbHighlightedCell].date, Calendar.MONTH) + 1);
		}
		else if (key.equals("YEAR"))     val = Integer.toString(GetDateEntity(Cell[cbHighlightedCell].date, Calendar.YEAR));
		else if (key.equals("DAY"))      {
			DecimalFormat mydf = new DecimalFormat();
			mydf.setMinimumIntegerDigits(2);
			val = mydf.format(GetDateEntity(Cell[cbHighlightedCell].date, Calendar.DATE));
		}
		return val;
	}

	/**
	 * Month is zero-based. Because the Calendar starts at the current instant, the hour, minute
	 * and second of the call time are kept in the result.
	 */
	private Date assignDateOf(int year, int month, int day) {
		Calendar d = Calendar.getInstance();
		d.set(year, month, day);
		return d.getTime();
	}

	public int GetDateEntity(Date aDate, int typeOfDate) {
		Calendar date = Calendar.getInstance();
		date.setTime(aDate);
		return date.get(typeOfDate);
	}

	/**
	 * Fills the cells in three runs: the tail of the previous month up to the week start, every
	 * day of the selected month, then days 1, 2, and so on of the next month until all 42 cells
	 * are used. For a 31-day month whose first day lands in column 3, that is 3 leading, 31
	 * current and 8 trailing cells.
	 */
	private void SetCellDates() {
		Date day = new Date();
		Calendar cal = Calendar.getInstance();

		// cell position in calendar
		int iCar = 0;
		long minDateAbsDay = GetTotalDaysUntil(dMin);
		long maxDateAbsDay = GetTotalDaysUntil(dMax);
		long actualAbsDay = 0;
		int iYear = Integer.parseInt(years.getSelectedItem());
		int iMonth = months.getSelectedIndex();
		int iNumDias = 0;

		// Calculate how long last month was or if it had to be printed at all
		cal.setTime(GetWeekBeginDate(assignDateOf(iYear, iMonth, 01)));
		iNumDias = GetMonthDays(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));

		// Fill the leading cells with the last days of the previous month, if any
		if (cal.get(Calendar.DATE) != 1) for (int i = cal.get(Calendar.DATE); 
		  i <= iNumDias; i++) {
			Cell[iCar].date = assignDateOf(cal.get(Calendar.YEAR), cal
					.get(Calendar.MONTH), i);
			actualAbsDay = GetTotalDaysUntil(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), i);
			if ((actualAbsDay < minDateAbsDay) || (actualAbsDay > maxDateAbsDay))
				Cell[iCar].bSelectable = false;
			else
				Cell[iCar].bSelectable = true;
			iCar++;
		}
		cal.setTime(assignDateOf(iYear, iMonth, 1));
		iNumDias = GetMonthDays(iYear, iMonth);

		// It fills the days of the selected month
		for (int i = 1; i <= iNumDias; i++) {
			Cell[iCar].date = assignDateOf(iYear, iMonth, i);
			actualAbsDay = GetTotalDaysUntil(iYear, iMonth, i);
			if ((actualAbsDay < minDateAbsDay)
					|| (actualAbsDay > maxDateAbsDay))
				Cell[iCar].bSelectable = false;
			else
				Cell[iCar].bSelectable = true;
			iCar++;
		}
		// Month iMonth + 1 can be 12; Calendar rolls it over to January of the next year.
		cal.set(iYear, iMonth + 1, 1);

		// With this loop fill up the remaining cells
		for (int i = 1; iCar < MAX_CAL_CELLS; i++, iCar++) {
			Cell[iCar].date = assignDateOf(cal.get(Calendar.YEAR), cal
					.get(Calendar.MONTH), i);
			actualAbsDay = GetTotalDaysUntil(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), i);
			if ((actualAbsDay < minDateAbsDay) || (actualAbsDay > maxDateAbsDay))
				Cell[iCar].bSelectable = false;
			else
				Cell[iCar].bSelectable = true;
		}
	}

	/**
	 * Colour priority per cell: white if unselectable, gray if in a neighbouring month, otherwise
	 * black.
	 */
	private void DrawDates(Graphics g) {
		FontMetrics fm = g.getFontMetrics();

		// Vertical offset from the middle of a cell to the baseline that centres the digits
		int y = (fm.getHeight() / 2) - (fm.getMaxDescent()) + 1;

		for (int i = 0; i < MAX_CAL_CELLS; i++) {
			String sDay = String.valueOf(GetDateEntity(Cell[i].date, Calendar.DAY_OF_MONTH));
			int iStrMedLen = fm.stringWidth(sDay) / 2;
			if (!Cell[i].bSelectable) g.setColor(cCalendar[UNSELECTABLE]);
			else if (GetDateEntity(Cell[i].date, Calendar.MONTH) != months.getSelectedIndex())
				g.setColor(cCalendar[NEIGHBOR_MONTH_DATE]);
			else g.setColor(Color.black);
			g.drawString(sDay, LEFT_GAP + (i % 7) * iCellWidth + iCellWidth / 2 - iStrMedLen, iTopSpace + 
					(i / 7) * iCellHeight + iCellHeight / 2 + y);
			
		}
	}

	/**
	 * Column of a date in the grid. With iWeekStart 1, an absolute day count with remainder 0 mod
	 * 7 maps to (0+6)%7 = column 6, and remainder 1 maps to column 0.
	 */
	public int GetDayFromDate(int year, int month, int day) {
		return ((int) (GetTotalDaysUntil(year, month, day) % 7) + (7 - iWeekStart)) % 7;
	}

	public long GetTotalDaysUntil(Date day) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(day);
		return GetTotalDaysUntil(cal);
	}

	public long GetTotalDaysUntil(Calendar cal) {
		return GetTotalDaysUntil(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
	}

	/**
	 * Counts days from the first of January of year 1, which is day 0, so year 2 starts at 365.
	 * Month is zero-based on entry. Years outside 1 to 9999 or months outside 0 to 11 return -1.
	 * From 1753 on, 11 days are removed and non-400 century leap days are dropped, matching
	 * IsLeapYear's switch of rule at 1752.
	 */
	public long GetTotalDaysUntil(int year, int month, int day) {
		long totalDays = 0;
		int daysPerMonth[] = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		month++;

		// It considers 29 days in february when year is leap
		if ((year < 1) || (year > 9999) || (month < 1) || (month > 12))
			return -1;
		totalDays = (year - 1) * 365 + (year - 1) / 4; // Non final year days
		if (year > 1752) totalDays = totalDays - 11 - ((year - 1) / 100 - 17)
				+ ((year - 1) / 400 - 4); // Leap years calculation
		for (int i = 1; i < month; i++)
			totalDays += (IsLeapYear(year) && i == 2 ? 29 : daysPerMonth[i - 1]);
		totalDays += day - 1; // Final month days
		return totalDays;
	}

	/**
	 * Every fourth year is leap up to 1752; later century years are leap only if divisible by 400.
	 */
	public boolean IsLeapYear(int year) {
		if ((year % 4) > 0) return false;
		if ((year > 1752) && (year % 100 == 0)) return ((year % 400 == 0));
		return true;
	}

	/**
	 * Month is zero-based, so index 1 is February.
	 */
	public int GetMonthDays(int year, int month) {
		int iDays[] = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		return (month == 1) && IsLeapYear(year) ? 29 : iDays[month];
	}

	/**
	 * Finds the first day of the week containing today by matching absolute day numbers. If today
	 * minus its column is below 1, the search scans days 21 to 31 of the previous month, going
	 * back a year from January. Otherwise it starts at that day in the same month and matches at
	 * once. If nothing matches, the input date is returned unchanged.
	 */
	public java.util.Date GetWeekBeginDate(java.util.Date today) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(today);
		int iDi = cal.get(Calendar.DATE);
		int iMes = cal.get(Calendar.MONTH);
		int iAno = cal.get(Calendar.YEAR);
		long lTotal = GetTotalDaysUntil(iAno, iMes, iDi);
		int j = GetDayFromDate(iAno, iMes, iDi);
		lTotal -= j;
		j = iDi - j;
		if (j < 1) {
			j = 21;
			iMes--;
		}
		if (iMes < 0) {
			iMes = 11;
			iAno--;
		}
		boolean encontrado = false;
		do {
			if (lTotal == GetTotalDaysUntil(iAno, iMes, j)) {
				encontrado = true;
				break;
			}
			j++;
		} while (j < 32);
		if (encontrado) {
			cal.set(iAno, iMes, j);
			today = cal.getTime();
		}
		return today;
	}

	/**
	 * Returns null when the highlighted cell lies outside the dMin to dMax range.
	 */
	public Date getSelection() {
		if (Cell[cbHighlightedCell].bSelectable)
			return Cell[cbHighlightedCell].date;
		else
			return null;
	}

	public void getSelection(int y, int m, int d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(getSelection());
		y = cal.get(Calendar.YEAR);
		m = cal.get(Calendar.MONTH);
		d = cal.get(Calendar.DATE);
	}

	public void getSelection(String y, String m, String d) {
		int iYear = 0, iMonth = 0, iDate = 0;
		getSelection( iYear, iMonth, iDate );
		y = String.valueOf(iYear);
		m = String.valueOf(iMonth);
		d = String.valueOf(iDate);
	}
	
	public int getSelectedYear() {
		return GetDateEntity(getSelection(), Calendar.YEAR);
	}
	public int getSelectedMonth() {
		// Converts the zero-based Calendar month to 1 to 12.
		return GetDateEntity(getSelection(), Calendar.MONTH)+1;
	}
	public int getSelectedDate() {
		return GetDateEntity(getSelection(), Calendar.DATE);
	}
	
	/**
	 * Takes a one-based month. The highlight is reset so paint searches for the new initial date,
	 * and the cells are rebuilt before paint because paint draws from them.
	 */
	public void setDate(int y, int m, int d) {
		m --;
		Calendar cal = Calendar.getInstance();
		dInitial = assignDateOf(y, m, d);
		cal.setTime(dInitial);
		years.select(String.valueOf(cal.get(Calendar.YEAR)));
		months.select(cal.get(Calendar.MONTH));
		cbHighlightedCell = -1;
		SetCellDates();
		paint();
		refresh();
	}
	
	public String getDate() {
		return Cell[cbHighlightedCell].date.toString();
	}
	
	public Object getValue () {
		return getDate();
	}
	
	public void setValue (int y, int m, int d) {
		setDate(y,m,d);
	}
	
	/**
	 * Draws a rectangle inset 2 pixels inside the cell, using the cell size from the last paint.
	 */
	private void highlightCell(int iPos, Color c) {
		int y = iPos / 7;
		int x = iPos % 7;
		x = x * iCellWidth + 2 + LEFT_GAP;
		y = y * iCellHeight + 2 + iTopSpace;
		
		g.setColor(c);
		g.drawLine(x, y, x + iCellWidth - 4, y);
		g.drawLine(x + iCellWidth - 4, y, x + iCellWidth - 4, y + iCellHeight - 4);
		g.drawLine(x + iCellWidth - 4, y + iCellHeight - 4, x, y + iCellHeight - 4);
		g.drawLine(x, y + iCellHeight - 4, x, y);
	}

	/**
	 * Maps a pixel to a cell index, or -1 above or left of the grid or past 7 columns and 6 rows.
	 * With 15 by 14 cells, the point (40, 50) gives column 35/15 = 2 and row 20/14 = 1, so cell 9.
	 */
	private byte getCellNumber(int x, int y) {
		x -= LEFT_GAP;
		y -= iTopSpace;
		if (x < 0 || y < 0) return -1;
		x = x / iCellWidth;
		y = y / iCellHeight;
		if (x > 6 || y > 5) return -1;
		return (byte) (x + y * 7);
	}

	// Structure that includes information of a day of the calendar
	private class calendarCell {
		Date date;
		boolean bWeekend;
		boolean bSelectable;

		calendarCell() {} ;
	}
};
