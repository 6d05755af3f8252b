package nxm.sys.lib;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Represents a time instance or a duration.
 *
 * <p> The default epoch is 1-Jan-1950 00:00:00 (J1950). The time is held as two double values:
 * whole seconds (wsec) and fractional seconds (fsec) since the epoch, so that
 * {@code getSec() = getWSec() + getFSec()}.
 *
 * <p> The max supported input time is {@link #MAX_INPUT_WSEC} seconds.
 */
public class Time implements Comparable<Object> {

    private static final int defPrecision = 3;
    public static final int MAX_PRECISION = 12;
    public static final int MIN_PRECISION = 0;

    /** The time format such as yyyy:mm:dd::hh:mm:ss.sss */
    public static final int STD = 1;
    /** The time format such as yy.ddd:hh:mm:ss.sss */
    public static final int ACQ = 2;
    /** The time format such as yyyy:soy.sss (seconds of year) */
    public static final int EPOCH = 3;
    /** The time format such as yyddd.ffffffff (fraction of day) */
    public static final int NORAD = 4;
    /** The time format such as ddd:hh:mm:ss.sss */
    public static final int TCR = 5;
    /** The time format such as dd-MON-yyyy:hh:mm:ss.sss */
    public static final int VAX = 6;
    /** The time format such as yyyymmdd_hhmmss[fff] */
    public static final int FILENAME = 7;
    /** The time format such as hh:mm:ss.sss */
    public static final int HMS = 8;
    /** The time format such as yyyy:mm:dd */
    public static final int YMD = 9;
    /** The time format such as yyyy-mm-ddThh:mm:ss.sssZ */
    public static final int ISO8601 = 10;

    /** The names of the time formats, in the order of their constants. */
    public static final String formatList = "Std,Acq,Epoch,Norad,TCR,Vax,Filename,HMS,YMD,ISO8601";
    public static final String monthList = "JAN,FEB,MAR,APR,MAY,JUN,JUL,AUG,SEP,OCT,NOV,DEC";
    public static final String monthNameList = "January,February,March,April,May,June,July,August,September,October,November,December";
    public static final String dayList = "SUN,MON,TUE,WED,THU,FRI,SAT";
    public static final String dayNameList = "Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday";

    /** Days of the year before each month, for a normal year followed by a leap year. */
    public static final int[] dim = {
        0, 31, 59, 90, 120, 151, 181,
        212, 243, 273, 304, 334, 0,
        31, 60, 91, 121, 152, 182, 213,
        244, 274, 305, 335};

    public static final int J1950TOJ1970 = -631152000;
    public static final int J1970TOJ1950 = 631152000;
    public static final int J1950TOJ2000 = -1577836800;
    public static final int J2000TOJ1950 = 1577836800;
    public static final int J1970TOJ2000 = -946684800;
    public static final int J2000TOJ1970 = 946684800;
    // When added to the number of days since J1950 gives the Julian Date.
    public static final double MJDTOJD = 2433282.5000000000000000000;
    public static final int SECONDS_PER_HOUR = 3600;
    public static final int SECONDS_PER_DAY = 24 * 3600;
    public static final int SECONDS_PER_WEEK = 7 * 24 * 3600;
    public static final int SECONDS_PER_MONTH = 31 * 24 * 3600;
    public static final int SECONDS_PER_YEAR = 365 * 24 * 3600;
    public static final int SECONDS_PER_LEAP_YEAR = 366 * 24 * 3600;

    /**
     * Maximum supported input time in seconds since J1950.
     */
    public static final double MAX_INPUT_WSEC = Integer.MAX_VALUE * (double)SECONDS_PER_DAY; // 1.855425871008E14;

    private static final int YMDHMS_LEN = 14;
    private static final int YMDHMS_YEAR = 0;
    private static final int YMDHMS_MON = 1;
    private static final int YMDHMS_DAY = 2;
    private static final int YMDHMS_HOUR = 3;
    private static final int YMDHMS_MIN = 4;
    private static final int YMDHMS_SEC = 5;
    private static final int YMDHMS_SOY = 6;
    private static final int YMDHMS_DOY = 7;
    private static final int YMDHMS_SOD = 8;
    private static final int YMDHMS_SECW = 9;
    private static final int YMDHMS_SECF = 10;
    private static final int YMDHMS_FOD = 11;
    private static final int YMDHMS_SOYW = 12;
    private static final int YMDHMS_SOYF = 13;

    private static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");
    private static DatatypeFactory DATATYPE_FACTORY = null;

    private double wsec;
    private double fsec;

    @SuppressWarnings("CanBeFinal")
    private static String strTag;
    @SuppressWarnings("CanBeFinal")
    private static double lastTag = 0;

    /**
     * Creates a Time object with epoch: 1-Jan-1950 00:00:00.
     */
    public Time() {
        wsec = 0.0;
        fsec = 0.0;
    }

    /**
     * Creates a Time object given the number of seconds since 1950.
     *
     * @param   wholeSeconds    The number of seconds since epoch: 1-Jan-1950 00:00:00.
     * @see #toJ1950()
     */
    public Time(final double wholeSeconds) {
        // Values past MAX_INPUT_WSEC are still stored; toStringBuffer later throws on them.
        if (wholeSeconds > MAX_INPUT_WSEC) {
            Shell.warning("Invalid input time of " + wholeSeconds + " seconds. " +
                "Max supported input value is " + MAX_INPUT_WSEC);
        }
        fromJ1950(wholeSeconds);
    }

    /**
     * Create a time instance from whole and decimal seconds.
     *
     * @param   wholeSec           Number of whole seconds since J1950
     * @param   decimalSec         Number of decimal seconds since J1950
     */
    public Time(final double wholeSec, double decimalSec) {
        if (wholeSec > MAX_INPUT_WSEC) {
            Shell.warning("Invalid input time of " + wholeSec + " wsec. " +
                "Max supported input value is " + MAX_INPUT_WSEC);
        }
        fromJ1950(wholeSec, decimalSec);
    }

    /**
     * Copy constructor.
     *
     * @param   othr            Another Time instance.
     */
    public Time(final Time othr) {
        wsec = othr.wsec;
        fsec = othr.fsec;
        // The copy is made even when over the limit; only a warning is given.
        if (wsec > MAX_INPUT_WSEC) {
            Shell.warning("Invalid input Time of " + wsec + ". " +
                "Max supported input value is " + MAX_INPUT_WSEC);
        }
    }

    /**
     * Creates Time object from a formatted String. This method tries to guess the format, either
     * Time.STD or Time.ISO8601. The format is described at {@link #fromString(java.lang.String, int)}.
     *
     * @param   text            The String to extract time from.
     */
    public Time(final String text) {
        // Let fromString-method try to guess the format from given string.
        this(text, STD);
    }

    /**
     * Creates Time object from a String in the given format.
     *
     * @param   text            A String to extract time from.
     * @param   format          A format specifier for the String.
     * @see #fromString(java.lang.String, int)
     */
    public Time(final String text, final int format) {
        fromString(text, format);
    }

    /**
     * Creates Time object from a number of ticks that have elapsed since a time origin.
     *
     * @param   ticks           Number of ticks
     * @param   origin          Time Origin.
     * @param   period          The length (period), in seconds, of one tick.
     */
    public Time(final long ticks, final Time origin, final double period) {
        this(origin);
        // Whole seconds of the tick offset; the remaining ticks are turned back into seconds
        // separately so fsec keeps its precision for large tick counts.
        final double secDbl = Math.floor(ticks * period);
        final long ticksPerSecond = ticksPerSecond(period);
        // Example: ticks 2500, period 0.001 gives secDbl 2, ticksPerSecond 1000, fsecDbl 500 *
        // 0.001 = 0.5.
        final double fsecDbl = (ticks - (long)secDbl * ticksPerSecond) * period;
        addTime(secDbl, fsecDbl);
    }

    public long toTimeTicks(final Time fromTime, final double period) {
        final long ticksPerSecond = ticksPerSecond(period);
        // Whole-second and fractional differences are scaled separately so the large wsec
        // difference loses no fractional precision; only the fractional part is rounded.
        final long ticksDiffWsec = (long)(wsec - fromTime.wsec) * ticksPerSecond;
        final long ticksDiffFsec = Math.round((fsec - fromTime.fsec) * ticksPerSecond);
        return ticksDiffWsec + ticksDiffFsec;
    }

    public static long toTimeTicks(final double origin, final Time self, final double period) {
        // This time minus the origin, as the instance method, truncated toward zero.
        return (long)((self.getSec() - origin) / period);
    }

    /**
     * Converts this Time object to a String in the Time.STD format.
     *
     * @return  String representation of this Time instance.
     * @see #toString(int, int)
     */
    @Override
    public final String toString() {
        final StringBuffer sb = toStringBuffer(null, wsec, fsec, STD, -1);
        return sb.toString();
    }

    /**
     * Converts this Time object to a String in the Time.STD format, with specified precision.
     *
     * @param   precision       Desired precision of returned time, 0 - 12 inclusive.
     * @return  string representation of this Time instance.
     * @see #toString(int, int)
     */
    public final String toString(final int precision) {
        final StringBuffer sb = toStringBuffer(null, wsec, fsec, STD, precision);
        return sb.toString();
    }

    /**
     * Converts this Time object to a String in the given time format, with specified precision.
     *
     * @param   format          Time format, on of the following: ACQ, EPOCH, FILENAME, HMS, ISO8601,
     *                          NORAD, STD, TCR, VAX, or YMD.
     * @param   precision       Desired precision of returned time, 0 - 12 inclusive.
     * @return  string representation of this Time instance.
     */
    public final String toString(final int format, final int precision) {
        final StringBuffer sb = toStringBuffer(null, wsec, fsec, format, precision);
        return sb.toString();
    }

    public final String toString(final String aFormat, final int precision) {
        // An unknown name gives -1, which toStringBuffer rejects as an unknown format.
        final int format = Parser.find(formatList, aFormat, -1, 0, 1);
        return toStringBuffer(null, wsec, fsec, format, precision).toString();
    }

    private static StringBuffer toStringBuffer(StringBuffer sb, double wsec, double fsec, final int format, final int precision0) {
        if (sb == null) {
            sb = new StringBuffer(32);
        }
        final int precision = precision0 < 0 ? defPrecision : precision0;
        boolean hasDate = false;
        // Negative times are printed as '-' followed by the magnitude; moving one second from wsec
        // into fsec keeps fsec non-negative. Example: wsec -5, fsec 0.25 (i.e. -4.75) becomes wsec
        // 4, fsec 0.75, printed as -...:04.750.
        if (wsec < 0.0) {
            sb.append('-');
            wsec = -wsec - 1.0;
            fsec = 1.0 - fsec;
        }
        // Normalize fsec into [0, 1) after the sign flip, which turns fsec 0.0 into 1.0.
        if (fsec >= 1.0) {
            wsec++;
            fsec--;
        }
        if (fsec < 0.0) {
            wsec--;
            fsec++;
        }
        // Formatting rejects what the constructors only warn about.
        if (wsec > MAX_INPUT_WSEC) {
            throw new IllegalArgumentException("Invalid input date.  Input date of " + wsec +
                " is beyond the max value of " + Time.MAX_INPUT_WSEC);
        }
        // A time within one day (0 to 86400 inclusive) is treated as a time of day, so STD, ACQ,
        // VAX, ISO8601 and EPOCH print no date part.
        if (wsec > SECONDS_PER_DAY || wsec < 0) {
            hasDate = true;
        }
        final double[] ymdhms = toYMDHMS(null, wsec, fsec, precision, format);
        switch (format) {
            default:
                throw new MidasException("Time: Unknown time format fmt=" + format + ".");

            case STD:
                if (hasDate) {
                    getYMD(sb, ymdhms, format).append(':').append(':');
                }
                getHMS(sb, ymdhms, precision, format);
                break;

            case ACQ:
                if (hasDate) {
                    getYYDDD(sb, ymdhms, format).append(':');
                }
                getHMS(sb, ymdhms, precision, format);
                break;

            case YMD:
                getYMD(sb, ymdhms, format);
                break;

            case TCR:
                getYYDDD(sb, ymdhms, format).append(':');
                getHMS(sb, ymdhms, precision, format);
                break;

            case VAX:
            case ISO8601:
                if (hasDate) {
                    getYMD(sb, ymdhms, format).append(format == ISO8601 ? 'T' : ':');
                }
                getHMS(sb, ymdhms, precision, format);
                break;

            case FILENAME:
                getYMD(sb, ymdhms, format).append('_');
                getHMS(sb, ymdhms, precision, format);
                break;

            case HMS:
                getHMS(sb, ymdhms, precision, format);
                break;

            case EPOCH: {
                final int year = (int)ymdhms[YMDHMS_YEAR];
                final String secWStr = Long.toString((long)ymdhms[YMDHMS_SOYW]);
                final String secFStr = Long.toString((long)ymdhms[YMDHMS_SOYF]);
                if (hasDate) {
                    sb.append(year).append(':');
                }
                sb.append(secWStr);
                if (precision != 0) {
                    // Example: precision 3 and fract 5 print as ".005".
                    sb.append('.');
                    // Pad secFStr left with zeros (0).
                    for (int i = secFStr.length(); i < precision; i++) {
                        sb.append('0');
                    }
                    sb.append(secFStr);
                }
                break;
            }

            case NORAD: {
                final String decDoYFractionStr = Long.toString((long)ymdhms[YMDHMS_FOD]);
                getYYDDD(sb, ymdhms, format).append('.');
                // Pad the fraction of day left with zeros (0) to 8 digits.
                for (int i = decDoYFractionStr.length(); i < 8; i++) {
                    sb.append('0');
                }
                sb.append(decDoYFractionStr);
                break;
            }
        }
        return sb;
    }

    private static StringBuffer getYMD(final StringBuffer sb, final double[] ymdhms, final int format) {
        final int year = (int)ymdhms[YMDHMS_YEAR];
        final int month = (int)ymdhms[YMDHMS_MON];
        final int day = (int)ymdhms[YMDHMS_DAY];
        if (format == Time.FILENAME) {
            // Month and day are always two digits; the year is written as is, so years below 1000
            // come out shorter.
            sb.append(year).append(month / 10).append(month % 10)
                .append(day / 10).append(day % 10);
        } else if (format == Time.VAX) {
            final String MONstr = Parser.get(monthList, month);
            sb.append(day / 10).append(day % 10).append('-').append(MONstr).append('-').append(year);
        } else if (format == Time.ISO8601) {
            sb.append(year).append('-').append(month / 10).append(month % 10).append('-')
                .append(day / 10).append(day % 10);
        } else {
            sb.append(year).append(':').append(month / 10).append(month % 10).append(':')
                .append(day / 10).append(day % 10);
        }
        return sb;
    }

    private static StringBuffer getYYDDD(final StringBuffer sb, final double[] ymdhms, final int format) {
        final int yy = (int)ymdhms[YMDHMS_YEAR] % 100;
        final int doy = (int)ymdhms[YMDHMS_DOY];
        if (format == Time.ACQ) {
            sb.append(yy / 10).append(yy % 10).append('.').append(doy);
        } else if (format == Time.NORAD) {
            // NORAD day of year is always three digits; ACQ prints it unpadded.
            sb.append(yy / 10).append(yy % 10).append(doy / 100)
                .append(doy % 100 / 10).append(doy % 10);
        } else {
            sb.append(doy);
        }
        return sb;
    }

    private static StringBuffer getHMS(final StringBuffer sb, final double[] ymdhms, final int precision, final int format) {
        final int hour = (int)ymdhms[YMDHMS_HOUR];
        final int min = (int)ymdhms[YMDHMS_MIN];
        final String secWStr = Long.toString((long)ymdhms[YMDHMS_SECW]);
        final String secFStr = Long.toString((long)ymdhms[YMDHMS_SECF]);

        // FILENAME never shows a dot, but its fractional digits are still appended directly after
        // the seconds when precision is above zero.
        final boolean showDot = (format != Time.FILENAME && precision != 0);
        final int numSecDigits = 2;
        if (format == Time.FILENAME) {
            sb.append(hour / 10).append(hour % 10);
            sb.append(min / 10).append(min % 10);
        } else {
            sb.append(hour / 10).append(hour % 10).append(':');
            sb.append(min / 10).append(min % 10).append(':');
        }
        if (numSecDigits != 0) {
            // Pad secondWholeStr left with zeros (0).
            for (int i = secWStr.length(); i < numSecDigits; i++) {
                sb.append('0');
            }
            sb.append(secWStr);
        }
        if (showDot) {
            sb.append('.');
        }
        // Truncate secFStr if user asked for less precision.
        final String trunc = (secFStr.length() > precision) ? secFStr.substring(0, precision) : secFStr;
        // Pad zeros on the decimal part.
        for (int i = trunc.length(); i < precision; i++) {
            sb.append('0');
        }
        sb.append(trunc);
        if (format == Time.ISO8601) {
            sb.append('Z');
        }
        return sb;
    }

    private static double[] toYMDHMS(final double[] ymdhms0, final double wsec, final double fsec, final int precision, final int format) {
        final double[] ymdhms = (ymdhms0 != null) ? ymdhms0 : new double[YMDHMS_LEN];
        final int year = getYear(wsec);
        final boolean leap = isLeapYear(year);
        final double timeOfDay = wsec % SECONDS_PER_DAY;
        final double secondFract = timeOfDay + fsec;
        final double sop = wsec - (double)SECONDS_PER_DAY * ymd2mjd(year, 1, 1); // SecondsOfYear.
        final double day0 = (int)(sop / SECONDS_PER_DAY) + 1; // dayOfYear.
        final double mult = getPrecisionMult(precision);
        final double secOfMin = timeOfDay % 60.0;

        // Start at December of the right half of dim and step back until the month's start is
        // before day0 (day0 is 1-based, dim is 0-based, so '>=' is used here).
        int month = leap ? 23 : 11;
        for (; dim[month] >= day0; month--) {
        }

        // Exactly one day is shown as hour 24, except in the TCR and FILENAME formats.
        final boolean midnightN = wsec == 86400.0 && fsec == 0.0 && format != TCR && format != FILENAME;

        ymdhms[YMDHMS_YEAR] = year;   // Year (ex:1990).
        ymdhms[YMDHMS_MON] = (month <= 11 ? (double)(month + 1) : (month - 11)); // Month 1 to 12.
        ymdhms[YMDHMS_DAY] = day0 - dim[month]; // DayOfMon.
        ymdhms[YMDHMS_HOUR] = midnightN ? 24.0 : (int)(secondFract / 3600.0); // Hour.
        ymdhms[YMDHMS_MIN] = (int)((timeOfDay % 3600.0) / 60.0); // Minute.
        ymdhms[YMDHMS_SEC] = (int)secOfMin; // Second.
        ymdhms[YMDHMS_SOY] = sop + fsec; // SecOfYear.
        ymdhms[YMDHMS_DOY] = day0; // DayOfYear.
        ymdhms[YMDHMS_SOD] = secondFract; // SecOfDay.
        ymdhms[YMDHMS_SECW] = Double.NaN; // SecOfMin (as whole and fractional).
        ymdhms[YMDHMS_SECF] = Double.NaN; //
        ymdhms[YMDHMS_FOD] = Double.NaN; // FracOfDay.
        ymdhms[YMDHMS_SOYW] = Double.NaN; // SecOfYear (as whole and fractional)
        ymdhms[YMDHMS_SOYF] = Double.NaN; //

        // Format 0 skips rounding, so the SECW/SECF/FOD/SOY fields stay NaN.
        if (format != 0) {
            if (format == NORAD) {
                // NORAD shows the fraction of day with 8 digits; 0.5 day gives 50000000.
                final long norf = Math.round(100000000.0 * (secondFract / SECONDS_PER_DAY));
                // A fraction that rounds up to a whole day would print as 1.00000000; restart one
                // second later with no fraction so fields carry over correctly.
                if (norf >= 100000000) { // rounding carried into the next second.
                    return toYMDHMS(ymdhms, wsec + 1, 0, precision, format);
                }
                ymdhms[YMDHMS_FOD] = norf;
            } else {
                // Round to desired precision
                final long fract = Math.round(fsec * mult);
                // Example: precision 3 and fsec 0.9996 rounds to 1000, which would print ".1000";
                // reformat at the next whole second instead.
                if (fract >= mult) { // rounding carried into the next second.
                    return toYMDHMS(ymdhms, wsec + 1, 0, precision, format);
                }
                if (format == EPOCH) {
                    ymdhms[YMDHMS_SOYW] = sop; // SecOfYear (as whole and fractional).
                    ymdhms[YMDHMS_SOYF] = fract; //
                } else {
                    ymdhms[YMDHMS_SECW] = secOfMin; //
                    ymdhms[YMDHMS_SECF] = fract; //
                }
            }
        }
        return ymdhms;
    }

    // Formats this time as yyyymmdd_hhmmss.
    public String toFileName() {
        return format(wsec, fsec, FILENAME, MIN_PRECISION);
    }

    // Rounds time to nearest micro second.
    public static double roundToMicro(final double time) {
        return Math.round(time * 1E+6) / 1E+6;
    }

    /**
     * Changes time from the given time in seconds since epoch of J1950 to this time instance.
     *
     * @param   wsec            Time in seconds since J1950.
     */
    public void fromJ1950(final double wsec) {
        this.wsec = Math.floor(wsec);
        this.fsec = 0.0;
        // The fractional part is rounded to microseconds.
        double fsec = roundToMicro(wsec - this.wsec);
        // Add whole and fractional seconds.
        addTime(0, fsec);
    }

    public void fromJ1950(double wsec, double fsec) {
        // Whole and fractional parts of each argument are split and recombined so wsec stays whole
        // and fsec lands in [0, 1). Example: (10.75, 1.5) gives wsec 11, fsec 1.25, then 12 and
        // 0.25.
        final double wsecd = Math.floor(wsec);
        final double fsecd = wsec - wsecd;
        final double fsece = Math.floor(fsec);
        final double frace = fsec - fsece;
        wsec = wsecd + fsece;
        fsec = fsecd + frace;
        if (fsec >= 1.0) {
            wsec++;
            fsec--;
        }
        this.wsec = wsec;
        this.fsec = fsec;
    }

    // Sets the whole and fractional seconds as given, without normalizing them.
    Time fromJ1950x(final double wsec, final double fsec) {
        assert wsec == Math.floor(wsec) : "wsec [" + wsec + "] MUST not contain any fractional seconds";
        assert fsec == Math.floor(fsec) : "fsec [" + fsec + "] MUST not contain any whole seconds";
        this.wsec = wsec;
        this.fsec = fsec;
        return this;
    }

    /**
     * Converts this Time to the number of seconds since epoch of J1950.
     *
     * @return  The number of seconds since epoch of J1950.
     */
    public double toJ1950() {
        return wsec + fsec;
    }

    /**
     * Converts the given time (in seconds) from epoch of J1950 to epoch of 1970-1-1 00:00:00.
     *
     * @param   seconds         Time in seconds since J1950
     * @return  The number of seconds since epoch of J1970.
     */
    public static double toJ1970(final double seconds) {
        return seconds + J1950TOJ1970;
    }

    /**
     * Converts the time instance to the number of seconds since epoch of J1970.
     *
     * @return  The number of seconds since epoch of 1970-01-01 00:00:00.
     */
    public double toJ1970() {
        return wsec + J1950TOJ1970 + fsec;
    }

    /**
     * Changes time from the given time in seconds since epoch of J1970 to this time instance.
     *
     * @param   seconds         Time in seconds since J1970
     */
    public void fromJ1970(final double seconds) {
        fromJ1950(seconds + J1970TOJ1950);
    }

    /**
     * Changes time from the given time in milliseconds since epoch of J1970 to this time instance.
     *
     * @param   millis          Time in milliseconds since J1970
     */
    public void fromJ1970ms(final long millis) {
        final double seconds = 0.001 * millis;
        // The cast truncates toward zero, so for negative millis fsec is negative and not in [0,
        // 1).
        this.wsec = (long)seconds + J1970TOJ1950;
        this.fsec = seconds - (long)seconds;
    }

    /**
     * Changes time from the given time in seconds since epoch of J2000 to this time instance. The
     * J2000 is the number of seconds since 1-Jan-2000 00:00:00.
     *
     * @param   seconds         The number of seconds since J2000 epoch.
     */
    public void fromJ2000(final double seconds) {
        fromJ1950(seconds + J2000TOJ1950);
    }

    /**
     * Changes time from wall clock (current time) to this time instance. The same as calling
     * fromJ1950(current()).
     *
     * @see #current()
     */
    public void fromCurrent() {
        fromJ1950(current());
    }

    /**
     * Gets time from the time code of the given DataFile.
     */
    public void fromTimeCode(final DataFile df) {
        fromTime(df.getTime());
    }

    /**
     * Gets time from DataFile (acquisition date) and sets it to this object.
     *
     * @param   df              The DataFile object to extract the date from.
     */
    public void fromAcqDate(final DataFile df) {
        Shell.warning("Time.fromAcqDate(DataFile) not implemented.");
    }

    public void fromQuadwords(final DataFile df) {
        fromQuadwords(df.getQuadword(9), df.getQuadword(10));
    }

    private void fromQuadwords(final double year0, final double soy0) {
        final int year = (int)year0;
        final double soy = soy0;
        wsec = Math.floor(soy);
        fsec = soy - wsec;
        // Quadword 9 is the year and 10 the seconds of year; the year's start in seconds since
        // J1950 is added.
        wsec += (double)SECONDS_PER_DAY * ymd2mjd(year, 1, 1);
    }

    static void checkQuadwords(final Midas m, final DataFile df) {
        final double qwYear = df.getQuadword(9);
        final double qwSoy = df.getQuadword(10);
        final double qwGha = df.getQuadword(11);
        // Quadwords will be zero if not in file - check for this
        if (qwYear == 0.0 && qwSoy == 0.0) {
            return;
        }

        final Time qwTime = new Time();
        qwTime.fromQuadwords(qwYear, qwSoy);
        final double diff = qwTime.getGHA() - qwGha;
        // GHA is in radians; a difference beyond 1e-4 triggers the warning.
        if (diff > 0.0001 || diff < -0.0001) {
            m.warning("DataFile: " + df.getName() + " appears to have incorrect GHA in quadwords, due to a "
                + "bug in NeXtMidas 2.6.0 and earlier. This can be fixed by running "
                + "'TIMEX " + qwTime + " QUAD=" + df.getName() + "'.");
        }
    }

    /**
     * Converts a formatted String and sets this time instance by using default format STD. The
     * input String should be in the format listed in {@link #fromString(java.lang.String, int) }
     *
     * @param   text            The input String to set the time from.
     * @see #fromString(java.lang.String, int)
     */
    public final void fromString(final String text) {
        fromString(text, STD);
    }

    /**
     * Sets this time instance from the given time.
     *
     * @param   time            A Time object to set this time from.
     * @return  This time instance.
     * @see #Time(nxm.sys.lib.Time)
     */
    public Time fromTime(final Time time) {
        if (time.wsec >= MAX_INPUT_WSEC) {
            Shell.warning("Invalid input from Time of " + time.wsec + ". " +
                "Max supported input value is " + MAX_INPUT_WSEC);
        }
        wsec = time.wsec;
        fsec = time.fsec;
        return this;
    }

    /**
     * Converts a formatted string, in STD format, to the number of seconds since J1950.
     *
     * @param   time            The time in STD format.
     * @return  The number of seconds since J1950.
     */
    public static double parseTime(final String time) {
        return new Time(time).getSec();
    }

    public static double parseTime(final String time, final int format) {
        return new Time(time, format).getSec();
    }

    public void toTimeCode(final DataFile df) {
        df.setTime(wsec, fsec);
    }

    /**
     * Sets the acquisition date in the DataFile.
     *
     * @param   df              The DataFile to set to this date.
     */
    public void toAcqDate(final DataFile df) {
        Shell.warning("Time.toAcqDate(DataFile) not implemented.");
    }

    /**
     * Converts the input object to Time, using the STD format for strings.
     *
     * @param   obj             The object to convert to Time.
     * @return  An instance of Time, or null if the object is null.
     */
    public static Time toTime(final Object obj) {
        return toTime(obj, STD);
    }

    /**
     * Converts the input object to Time: a Time, Calendar, XMLGregorianCalendar, Date, Number,
     * Data or String.
     *
     * @param   obj             The object to convert to Time.
     * @param   format          Format specifier, used if the object is a String.
     * @return  An instance of Time, or null if the object is null.
     */
    public static Time toTime(Object obj, final int format) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Time) {
            // Returns the same instance, not a copy, so callers share it.
            return (Time)obj;
        }
        if (obj instanceof Calendar) {
            return new Time(fromCalendar((Calendar)obj));
        }
        if (obj instanceof XMLGregorianCalendar) {
            return new Time(fromXMLGregorianCalendar((XMLGregorianCalendar)obj));
        }
        if (obj instanceof Date) {
            return new Time(fromDateObject((Date)obj));
        }
        if (obj instanceof Number) {
            return new Time(((Number)obj).doubleValue());
        }
        if (obj instanceof Data && ((Data)obj).type == 'A') {
            obj = obj.toString();
        }
        if (!(obj instanceof Data)) {
            final String str = Convert.o2s(obj);
            // With ISO8601 a number-like string is parsed as a date (e.g. "20200101"), not as
            // seconds.
            if (format != ISO8601 && StringUtil.isNumber(str)) {
                return new Time(Convert.s2d(str));
            }
            // A parenthesized string is tried as a complex value "(wsec,fsec)"; on failure it is
            // parsed as a time string.
            if (str.startsWith("(") && str.endsWith(")")) {
                try {
                    obj = Convert.o2o(str, "CD", null);
                } catch (final Exception ex) {
                    // Keep it as a string and parse it below.
                }
            }
        }
        if (obj instanceof Data) {
            final Data data = (Data)obj;
            // Scalar data gives seconds; complex data gives whole and fractional seconds.
            if (data.mode == 'S' || data.mode == '1') {
                return new Time(data.toD());
            } else if (data.mode == 'C' || data.mode == '2') {
                final double[] arr = new double[2];
                data.toArray(arr);
                return new Time(arr[0], arr[1]);
            }
            Shell.deprecate("Since NeXtMidas 2.7.0: Conversion of data format " + data.getFormat()
                + " to Time is deprecated.");
            return new Time(Convert.o2d(obj));
        }
        return new Time(obj.toString(), format);
    }

    /**
     *  Converts Time-object to java Date.
     *
     * @return  java Date-object with Time and day offset
     * @see #Time(double)
     * @see #Time(java.lang.String, int)
     * @see #MAX_INPUT_WSEC
     */
    public Date toDateObject() {
        return toDateObject(wsec + fsec);
    }

    /**
     *  Converts the given time to java Date.
     *
     * @param   time            Time as seconds from 1.1.1950
     * @return  java Date-object with Time and day offset
     * @see #Time(double)
     * @see #Time(java.lang.String, int)
     * @see #MAX_INPUT_WSEC
     */
    public static Date toDateObject(final double time) {
        // The cast truncates toward zero, so fractions below a millisecond are lost and negative
        // times round toward 1970.
        return new Date((long)((time + J1950TOJ1970) * 1000));
    }

    /**
     *  Converts the given java Date to seconds since J1950.
     *
     * @param   time            The date to convert.
     * @return  Time as seconds from 1.1.1950
     * @see #MAX_INPUT_WSEC
     */
    public static double fromDateObject(final Date time) {
        return (time.getTime() / 1000.0 + J1970TOJ1950);
    }

    /**
     * Get the value of this time instance as a Calendar instance.
     *
     * @return  A Calendar representing this time instance.
     */
    public GregorianCalendar toCalendar() {
        final GregorianCalendar cal = new GregorianCalendar(UTC_TIMEZONE);
        cal.setTime(this.toDateObject());
        return cal;
    }

    /**
     * Creates a Time representing the input calendar.
     *
     * @param cal The input calendar.
     *
     * @return A Time instance representing the input Calendar.
     */
    public static Time fromCalendar(final Calendar cal) {
        final Date d = cal.getTime();
        return new Time(fromDateObject(d));
    }

    /**
     * Get the value of this time instance as a XMLGregorianCalendar.
     *
     * @return A new instance of this Time as a XMLGregorianCalendar.
     */
    public XMLGregorianCalendar toXMLGregorianCalendar() {
        XMLGregorianCalendar xmlCal = null;
        // The factory is created lazily and reused; concurrent first calls may each create one.
        if (DATATYPE_FACTORY == null) {
            try {
                DATATYPE_FACTORY = DatatypeFactory.newInstance();
            } catch (final DatatypeConfigurationException ex) {
                throw new RuntimeException("Could not create new DatatypeFactory", ex);
            }
        }

        final GregorianCalendar gregCal = this.toCalendar();
        xmlCal = DATATYPE_FACTORY.newXMLGregorianCalendar(gregCal);
        return xmlCal;
    }

    /**
     * Creates a Time representing the input XMLGregorianCalendar.
     */
    public static Time fromXMLGregorianCalendar(final XMLGregorianCalendar cal) {
        final GregorianCalendar gregCal = cal.toGregorianCalendar();
        return fromCalendar(gregCal);
    }

    public void toQuadwords(final DataFile df) {
        df.setQuadword(9, getYear());
        df.setQuadword(10, getSoY());
        df.setQuadword(11, getGHA());
    }

    /**
     * Returns the number of days since 1950-01-01 00:00:00.
     *
     * @return  The number of days since 1950-01-01 00:00:00 (i.e. int).
     * @see #getSec()
     * @see #getGHA()
     * @see #getJD()
     */
    public int getMJD() {
        return (int)(wsec / SECONDS_PER_DAY);
    }

    public int getYear() {
        return getYear(wsec);
    }

    private static int getYear(final double wsec) {
        final int mjd = (int)(wsec / SECONDS_PER_DAY); // Days since J1950.
        // Day count to year, using 365.25-day years anchored at 1950; the 0.002 nudges 1-Jan of a
        // year up past the integer boundary. Example: wsec 0 gives mjd 0, (712237.5) / 365.25 +
        // 0.002 = 1950.002, so year 1950.
        return (int)((mjd + (365.0 * 1950.0) + (1950.0 / 4.0)) / 365.25 + 0.002); // actual year.
    }

    public int getMonth() {
        final int month = getMonthIndex() + 1;
        // Indices 12 to 23 are the leap-year half of dim, so they fold back to months 1 to 12.
        return month <= 12 ? (month) : (month - 12);
    }

    public final String getMonthName() {
        final int month = getMonth();
        return Parser.get(monthNameList, month);
    }

    public final String getMonthTrigraph() {
        final int month = getMonth();
        return Parser.get(monthList, month);
    }

    public int getDay() {
        final int day0 = getDoY();
        final int monthIdx = getMonthIndex();
        // getDoY is 0-based, hence the +1 to get a 1-based day of month.
        final int day = day0 - dim[monthIdx] + 1;
        return day;
    }

    public int getDayOfWeek() {
        final int MODBITS = 7;
        final int mjd = getMJD();
        // J1950 (mjd 0) was a Sunday in this numbering, where 1 = Sunday and 7 = Saturday; days
        // before 1950 give negative remainders.
        final int dow = (mjd + 1) % MODBITS;
        return (dow == 0) ? 7 : dow;
    }

    private static int getDayOfWeek(final int year, final int month, final int day) {
        final int mjd = ymd2mjd(year, month, day);
        final int dow = (mjd + 1) % 7;
        return (dow == 0) ? 7 : dow;
    }

    public String getDayOfWeekName() {
        final int dow = getDayOfWeek();
        return Parser.get(dayNameList, dow);
    }

    public String getDayOfWeekTrigraph() {
        final int dow = getDayOfWeek();
        return Parser.get(dayList, dow);
    }

    // Index of the month in dim (leap years use the second half).
    private int getMonthIndex() {
        final int doy = getDoY();
        int month = isLeapYear() ? 23 : 11;
        // Here doy is 0-based (from getDoY), so the test is '>' rather than the '>=' used in
        // toYMDHMS.
        for (; dim[month] > doy; month--) {
        }
        return month;
    }

    public int getHour() {
        final double sod = getSoD();
        return (int)(sod / 3600);
    }

    public int getMinute() {
        final double sod = getSoD();
        return (int)((sod % 3600) / 60);
    }

    public int getSecond() {
        final double sod = getSoD();
        return (int)(sod % 60);
    }

    public static boolean isLeapYear(final int year) {
        return (year % 4 == 0 && ((year % 100) != 0 || year % 400 == 0));
    }

    public boolean isLeapYear() {
        return isLeapYear(getYear());
    }

    private static int getCurrentYear() {
        return getYear(Math.floor(current()));
    }

    public int getDoY() {
        final int soy = (int)getSoY();
        // Zero-based: 1-Jan gives 0.
        return soy / SECONDS_PER_DAY;
    }

    public double getMJS() {
        return toJ1950();
    }

    public double getSoY() {
        return (this.wsec - (double)SECONDS_PER_DAY * ymd2mjd(getYear(), 1, 1)) + this.fsec;
    }

    public double getSoD() {
        return getSec() % SECONDS_PER_DAY;
    }

    public double getFoD() {
        return getSoD() / SECONDS_PER_DAY;
    }

    public double getGHA() {
        return Time.RAGW(getSec() / SECONDS_PER_DAY);
    }

    public double getJD() {
        return getMJD() + MJDTOJD;
    }

    public double getYiS() {
        return (double)SECONDS_PER_DAY * ymd2mjd(getYear(), 1, 1);
    }

    /**
     * Returns the number of whole seconds of this time instance.
     *
     * @return  Number of whole seconds since J1950.
     */
    public double getWSec() {
        return this.wsec;
    }

    /**
     * Returns the number of fractional seconds of this time instance.
     *
     * @return  Number of fractional seconds since J1950.
     */
    public double getFSec() {
        return this.fsec;
    }

    /**
     * Returns the number of seconds of this time instance.
     *
     * @return  Number of seconds since J1950.
     */
    public double getSec() {
        return wsec + fsec;
    }

    public void floor(final double to) {
        // 'to' above 1 snaps wsec to a multiple of 'to' and drops the fraction; below 1 snaps only
        // fsec.
        this.wsec = to * Math.floor(wsec / to);
        if (to > 1) {
            this.fsec = 0;
        } else {
            this.fsec = to * Math.floor(fsec / to);
        }
    }

    public void modulo(final double mod) {
        // fsec is left unchanged.
        this.wsec -= mod * Math.floor(wsec / mod);
    }

    public void round(final double to) {
        final double sec = this.wsec + this.fsec;
        // Rounding goes through a single double, so fsec precision is limited by the magnitude of
        // the total.
        fromJ1950(to * (Math.round(sec / to)));
    }

    // Subtracts other time from this time instance and returns the result in seconds.
    public double diff(final Time other) {
        return (this.wsec - other.wsec) + (this.fsec - other.fsec);
    }

    /**
     * Adds seconds to this time instance.
     *
     * @param   secs            Time to be added to this time instance.
     * @return  This Time instance.
     */
    public Time addSec(final double secs) {
        // rint splits at the nearest integer, so fract is within [-0.5, 0.5]; addTime renormalizes
        // it.
        final double whole = Math.rint(secs);
        final double fract = secs - whole;
        return addTime(whole, fract);
    }

    /**
     * Adds a Time to this time instance.
     *
     * @param   other           Time to be added to this time instance.
     * @return  This Time instance.
     */
    public Time addTime(final Time other) {
        return addTime(other.wsec, other.fsec);
    }

    private Time addTime(final double wholeSeconds, final double fractionalSeconds) {
        this.wsec += wholeSeconds;
        this.fsec += fractionalSeconds;

        // Keep fsec within [0, 1).
        if (this.fsec < 0.0 || this.fsec >= 1.0) {
            final double fsec2 = Math.floor(this.fsec);
            this.wsec += fsec2;
            this.fsec -= fsec2;
        }
        return this;
    }

    /**
     * Delays execution of the current thread by the number of seconds, sleeping again until the
     * time has passed.
     *
     * @param sec The number of seconds.
     */
    public static void pause(final double sec) {
        long now = System.currentTimeMillis();
        final long end = now + (long)(sec * 1000);
        // Sleeps again after an interrupt or an early wake until the wall clock reaches the end.
        while (now < end) {
            try {
                Thread.sleep(end - now);
            } catch (final InterruptedException ex) {
            }
            now = System.currentTimeMillis();
        }
    }

    /**
     * Delays execution of the current thread by the number of seconds.
     *
     * @param   sec             The number of seconds to sleep the current thread.
     * @see #pause(double)
     */
    public static void sleep(final double sec) {
        try {
            final int msec = (int)(sec * 1000.0);
            // For 10 ms or less the sub-millisecond remainder is passed as nanoseconds.
            if (msec > 10) {
                Thread.sleep(msec);
            } else {
                Thread.sleep(msec, (int)((sec * 1000.0 - msec) * 1E+6));
            }
        } catch (final InterruptedException ex) {
        }
    }

    /**
     * Delays execution of the current thread by number of microseconds.
     *
     * @param   usec            The number of microseconds to sleep the current thread.
     * @see #sleep(double)
     */
    public static void usleep(final int usec) {
        final int msec0 = usec / 1000;
        // Leftover microseconds converted to nanoseconds for Thread.sleep.
        final int usec0 = (usec - (msec0 * 1000)) * 1000;
        try {
            Thread.sleep(msec0, usec0);
        } catch (final InterruptedException ex) {
        }
    }

    /**
     * Returns the current system time with millisecond precision, in seconds since midnight
     * 1.1.1950.
     *
     * @return  The current time in seconds since 1950-01-01 00:00:00
     */
    public static double current() {
        final double sec = 1.0E-3 * System.currentTimeMillis();
        return (sec + J1970TOJ1950);
    }

    public static Time currentTime() {
        return new Time(current());
    }

    /**
     * Changes time in seconds to String representation in the STD format, without decimals.
     *
     * @param   secs            Time in seconds to be converted.
     * @return  Time-string in the STD format.
     */
    public static String toString(final double secs) {
        return format(secs, STD, 0);
    }

    public static String toString(final double secs, final int fmt) {
        return format(secs, fmt, -1);
    }

    /**
     * Changes time in seconds to a String based on the desired format.
     *
     * @param   secs            Time in seconds to be converted.
     * @param   fmt             Desired time-format. See {@link #fromString(java.lang.String, int)}
     * @param   precision       Desired number of decimals.
     * @return  time-string in the desired format.
     * @see #toString(double, int)
     */
    public static String toString(final double secs, final int fmt, final int precision) {
        return format(secs, fmt, precision);
    }

    public static String toString(final double secs, final String fmt, final int precision) {
        final int format = Parser.find(formatList, fmt, -1, 0, 1);
        return format(secs, format, precision);
    }

    /**
     * Returns a "tag" for the current time, updated at most every 0.1 seconds.
     *
     * @return  The current time in string format.
     */
    public static String tag() {
        final double now = current();
        // strTag is refreshed only when more than 0.1 seconds have passed since the last tag;
        // reading it is not synchronized.
        if (now - lastTag > 0.1) {
            setTag(now);
        }
        return strTag;
    }

    public static synchronized void setTag(final double aLastTag) {
        strTag = format(aLastTag, STD, 1);
        lastTag = aLastTag;
    }

    private static double getPrecisionMult(final int precision) {
        switch (precision) {
            case 0:
                return 1.0;
            case 1:
                return 10.0;
            case 2:
                return 100.0;
            case 3:
                return 1000.0;
            case 4:
                return 10000.0;
            case 5:
                return 100000.0;
            case 6:
                return 1000000.0;
            case 7:
                return 10000000.0;
            case 8:
                return 100000000.0;
            case 9:
                return 1000000000.0;
            case 10:
                return 10000000000.0;
            case 11:
                return 100000000000.0;
            case 12:
                return 1000000000000.0;
            default:
                // Precisions outside 0 to 12 fall back to Math.pow.
                return Math.pow(10.0, precision);
        }
    }

    static int getDecimalPrecision(final double wsec) {
        if (wsec > 31622400.0) {
            return 6; // after 1 year, use microseconds
        }
        // A special condition
        if (wsec == 0) {
            return 3;
        }
        // The order of tests matters: above 1 year gives 6, zero gives 3, up to 1 hour gives 12,
        // then 8, 9 or 10 as the span shrinks; the final else is reached only for negative values.
        if (wsec <= 3600.0) {
            return 12; // use picoseconds up to 1 hour
        } else if (wsec > 2678400.0) {
            return 8; // 8 decimal places after 31 days
        } else if (wsec > 604800.0) {
            return 9; // 10^-9 or nanoseconds. after 1 week
        } else if (wsec > 3600.0) {
            return 10; // 10 decimal places after 1 hour
        } else {
            return 3; // otherwise 3 decimal places
        }
    }

    public static String format(final double sec) {
        return format(sec, STD, 0);
    }

    public static String format(final double sec, final int format) {
        return format(sec, format, -1); // default precision
    }

    /**
     * Formats a time in seconds, rounded to microseconds.
     *
     * @param   bsec            Time in seconds that should be converted to String.
     * @param   format          The general format of the output.
     * @param   precisionIn     Wanted length of decimal part after decimal point. A negative value
     *                          gives 3 digits.
     * @return  A String representation of the input time.
     */
    public static String format(final double bsec, final int format, final int precisionIn) {
        // Adds half a microsecond then floors, which rounds to the nearest microsecond. Example:
        // 1.9999996 becomes wsec 2, fsec 0.0.
        final double roundit = bsec + 5e-7;
        final double wsec = Math.floor(roundit);
        final double fsec = 1e-6 * Math.floor(1e6 * (roundit - wsec));
        return toStringBuffer(null, wsec, fsec, format, precisionIn).toString();
    }

    public static String format(final double wsec, final double fsec, final int format, final int precision) {
        return toStringBuffer(null, wsec, fsec, format, precision).toString();
    }

    public static int format(final double wsec, final double fsec, final StringBuffer sb, final int format, final int precision) {
        return toStringBuffer(sb, wsec, fsec, format, precision).length();
    }

    /**
     * Gets the date and time format from corresponding integer value.
     *
     * @param   format          Integer value corresponding to desired format.
     * @return  Time format as a String.
     */
    public static String getFormat(final int format) {
        return Parser.get(formatList, format);
    }

    public static double tod2sec(final String todStr) {
        return new Time(todStr).getSec();
    }

    public static double tod2sec(final byte[] buf, final int start, final int end) {
        return tod2sec(Convert.unpackS(buf, start, end - start));
    }

    public static Time parse(final String tod) {
        return new Time(tod);
    }

    public static Time parse(final byte[] buf, final int start, final int end) {
        return parse(Convert.unpackS(buf, start, end - start));
    }

    public void fromBytes(final byte[] buf, final int start, final int end) {
        fromString(Convert.unpackS(buf, start, end - start), STD);
    }

    private static double parseTimeZone(final String text) {
        final double tzt;
        if (text.charAt(0) == '-') {
            // -10, -1030, -10:30
            switch (text.length()) {
                // Lengths include the sign: "-10" is 3, "-1030" is 5, "-10:30" is 6.
                case 3:
                    // The offset keeps the sign of the text; the caller subtracts it from the parsed time.
                    tzt = -(Integer.parseInt(text.substring(1)) * 3600);
                    break;
                case 5:
                    tzt = -(Integer.parseInt(text.substring(1, 3)) * 3600 + Integer.parseInt(text.substring(3)) * 60);
                    break;
                case 6:
                    tzt = -(Integer.parseInt(text.substring(1, 3)) * 3600 + Integer.parseInt(text.substring(4)) * 60);
                    break;
                default:
                    throw new MidasException("Invalid timezone specifier '" + text + "'");
            }
        } else if (text.charAt(0) == '+') {
            // +10, +1030, +10:30
            switch (text.length()) {
                case 3:
                    tzt = Integer.parseInt(text.substring(1)) * 3600;
                    break;
                case 5:
                    tzt = (Integer.parseInt(text.substring(1, 3)) * 3600 + Integer.parseInt(text.substring(3)) * 60);
                    break;
                case 6:
                    tzt = (Integer.parseInt(text.substring(1, 3)) * 3600 + Integer.parseInt(text.substring(4)) * 60);
                    break;
                default:
                    throw new MidasException("Invalid timezone specifier '" + text + "'");
            }
        } else {
            throw new MidasException("Invalid timezone specifier '" + text + "'");
        }
        return tzt;
    }

    // Converts an ISO 8601 week date to a day offset within the year.
    private static int parseYearWeekDay(final int year, final String text) {
        final int dow;
        final int woy;
        switch (text.length()) {
        // Length 7 is YYYYWww, 8 is YYYY-Www or YYYYWwwd, 10 is YYYY-Www-d; the day of week
        // defaults to 1.
        case 7:
            woy = Integer.parseInt(text.substring(5));
            dow = 1;
            break;
        case 8:
            if (text.charAt(4) == 'W') {
                woy = Integer.parseInt(text.substring(5, 7));
                dow = Integer.parseInt(text.substring(7));
            } else {
                woy = Integer.parseInt(text.substring(6));
                dow = 1;
            }
            break;
        case 10:
            woy = Integer.parseInt(text.substring(6, 8));
            dow = Integer.parseInt(text.substring(9));
            break;
        default:
            throw new MidasException("Invalid date specifier '" + text + "'");
        }

        // Day of week of 1-Jan, 1 = Sunday ... 7 = Saturday.
        final int tpy;
        // getDayOfWeek uses 1 = Sunday; tpy aligns week 1 with the ISO rule based on the weekday
        // of 1-Jan.
        switch (getDayOfWeek(year, 1, 1)) {
        case 1:     tpy = -6; break;
        case 2:     tpy = -7; break;
        case 3:     tpy = -8; break;
        case 4:     tpy = -9; break;
        case 5:     tpy = -10; break;
        case 6:     tpy = -4; break;
        case 7:     tpy = -5; break;
        default:
            throw new AssertionError("Invalid day of week");
        }
        // The result is a 1-based day of year; it is later added as (dozday - 1) days on top of
        // 1-Jan.
        return woy * 7 + dow + tpy;
    }

    /**
     * Converts a formatted String to this time, based on given format.
     *
     * <p> With the STD format a plain number is taken as seconds since J1950, and a string that
     * contains 'T' or 'Z', or contains '-' but no "::", is parsed as ISO8601. A leading '-' gives
     * a negative time. Two-digit years are taken as 1950 to 2049.
     *
     * @param   date            String representation of a date and time.
     * @param   fmt             Requested time format (see the format constants).
     */
    public void fromString(final String date, final int fmt) {
        // Set values to zero/first of epoch.
        this.wsec = 0.0;
        this.fsec = 0.0;
        if (date == null) {
            return;
        }
        // Surrounding double quotes are dropped before parsing.
        final String str = (date.startsWith("\"") && date.endsWith("\""))
            ? date.substring(1, date.length() - 1)
            : date;
        final String str2 = str.trim();
        int format = fmt;
        // A plain number is taken as seconds since J1950
        if (format == STD && StringUtil.isNumber(str2)) {
            fromJ1950(Convert.o2d(str2));
            return;
        } else if (format == STD && (str2.indexOf('T') > 0 ||  str2.indexOf('Z') > 0
                || (str2.indexOf('-') > 0 && str2.indexOf("::") < 0))) {
            format = ISO8601;
        }
        final char[] chr = str2.toCharArray();

        int digitLen = 0;
        // Fields a string leaves out keep these defaults: a bare time falls on 1-Jan-1950, so
        // "01:00:00" gives 3600 seconds.
        int year = 1950;
        int month = 1;
        int day = 1;
        int dozday = 1;

        // An empty string makes chr[0] throw StringIndexOutOfBoundsException.
        final boolean neg = (chr[0] == '-');
        int offset = neg ? 1 : 0;
        boolean illegal = false;
        NumberFormatException finalException = null;

        if (format == NORAD) {
            try {
                // NORAD day-of-year is 1-based, hence the -1; a two-digit year always follows,
                // later mapped to 1950 to 2049.
                final double sec = (Double.parseDouble(str2.substring(2 + offset)) - 1.0) * SECONDS_PER_DAY;
                year = 10 * (chr[offset + 0] - '0') + 1 * (chr[offset + 1] - '0');
                digitLen = 2;
                this.wsec = Math.floor(sec);
                this.fsec = sec - this.wsec;
            } catch (final NumberFormatException ex) {
                illegal = true;
                finalException = ex;
            }
        } else if (format == FILENAME) {
            final int uscore = str2.indexOf('_');
            try {
                // The year is whatever precedes the last 4 digits before '_'; the fraction, if
                // any, follows the 6 time digits.
                year = Integer.parseInt(str2.substring(0 + offset, uscore - 4));
                month = Integer.parseInt(str2.substring(uscore - 4, uscore - 2));
                day = Integer.parseInt(str2.substring(uscore - 2, uscore));
                this.wsec = Integer.parseInt(str2.substring(uscore + 1, uscore + 3)) * 3600.0
                    + Integer.parseInt(str2.substring(uscore + 3, uscore + 5)) * 60.0
                    + Integer.parseInt(str2.substring(uscore + 5, uscore + 7));
                this.fsec = (str2.length() > uscore + 7) ? Double.parseDouble("." + str2.substring(uscore + 7)) : 0.0;
                if (this.fsec >= 1.0) {
                    this.wsec++;
                    this.fsec -= 1.0;
                }
            } catch (final NumberFormatException ex) {
                illegal = true;
                finalException = ex;
            }
        } else if (format == Time.ISO8601) {
            final String usestr = neg ? str2.substring(1) : str2;
            double tzt = 0.0;
            final int itee = usestr.indexOf('T');
            final int idas = usestr.indexOf('W');
            final int ized = usestr.lastIndexOf('Z');
            final int iper = usestr.lastIndexOf('.');
            final int icom = usestr.lastIndexOf(',');
            final int indx = usestr.lastIndexOf('-');
            final int ipls = usestr.lastIndexOf('+');
            final int icol = usestr.lastIndexOf(':');
            int iend = usestr.length();
            // Separator between date and time: 'T' or a space
            final int ispc = itee > 0 ? itee : usestr.indexOf(' ');
            if (ispc < 0) {
                // Only a date or only a time is given
                final String neg2 = neg ? "-" : "";
                if (icol <= 0 && iper <= 0 && icom <= 0 && ized <= 0) {
                    // An 8-character string with at most one '-' (e.g. "20200101" or "2020-123")
                    // is a date; other dash-free or single-dash strings are taken as a time after
                    // 1950-01-01T.
                    if (iend != 8 && usestr.indexOf('-') == indx) {
                        fromString(neg2 + "1950-01-01T" + usestr, format);
                    } else {
                        fromString(neg2 + usestr + "T00:00:00Z", format);
                    }
                } else {
                    final String refDate = "1950-01-01T";
                    fromString(neg2 + refDate + usestr, format);
                }
                return;
            }
            digitLen = 4;

            try {
                if (idas > 0) {
                    // YYYY-Www[-d]
                    year = Integer.parseInt(usestr.substring(0, 4));
                    dozday = parseYearWeekDay(year, usestr.substring(0, ispc));
                } else if (ispc == 8) {
                    // chr still holds the leading '-' of a negative time, hence the offset.
                    if (chr[offset + 4] == '-') {
                        // YYYY-DDD
                        year = Integer.parseInt(usestr.substring(0, 4));
                        dozday = Integer.parseInt(usestr.substring(5, ispc));
                    } else {
                        // YYYYMMDD
                        year = Integer.parseInt(usestr.substring(0, 4));
                        month = Integer.parseInt(usestr.substring(4, 6));
                        day = Integer.parseInt(usestr.substring(6, ispc));
                    }
                } else if (ispc == 10) {
                    // YYYY-MM-DD
                    year = Integer.parseInt(usestr.substring(0, 4));
                    month = Integer.parseInt(usestr.substring(5, 7));
                    day = Integer.parseInt(usestr.substring(8, ispc));
                } else {
                    illegal = true;
                }

                // The time zone is searched only after the date/time separator so dashes in the
                // date are not mistaken for it.
                if (ized == iend - 1) {
                    // Zulu
                    tzt = 0.0;
                    iend = ized;
                } else if (indx > ispc) {
                    // - timezone
                    tzt = -parseTimeZone(usestr.substring(indx));
                    iend = indx;
                } else if (ipls > ispc) {
                    // +timezone
                    tzt = -parseTimeZone(usestr.substring(ipls));
                    iend = ipls;
                }

                if (iper > 0) { // Fraction exists
                    this.fsec = Double.parseDouble(usestr.substring(iper, iend));
                    if (this.fsec >= 1.0) {
                        this.wsec++;
                        this.fsec -= 1.0;
                    }
                    iend = iper;
                } else if (icom > 0) { // Fraction with a decimal comma
                    this.fsec = Double.parseDouble("." + usestr.substring(icom + 1, iend));
                    if (this.fsec >= 1.0) {
                        this.wsec++;
                        this.fsec -= 1.0;
                    }
                    iend = icom;
                }

                // Field layout is picked from the length between separator and end after the zone
                // and fraction are removed.
                switch (iend - ispc) {
                    case 3: // HH
                        this.wsec += Integer.parseInt(usestr.substring(ispc + 1, ispc + 3)) * 3600
                            + tzt;
                        break;
                    case 5: // HHMM
                        this.wsec += Integer.parseInt(usestr.substring(ispc + 1, ispc + 3)) * 3600
                            + Integer.parseInt(usestr.substring(ispc + 3, ispc + 5)) * 60 + tzt;
                        break;
                    case 6: // HH:MM
                        this.wsec += Integer.parseInt(usestr.substring(ispc + 1, ispc + 3)) * 3600
                            + Integer.parseInt(usestr.substring(ispc + 4, ispc + 6)) * 60 + tzt;
                        break;
                    case 7: // HHMMSS
                        this.wsec += Integer.parseInt(usestr.substring(ispc + 1, ispc + 3)) * 3600
                            + Integer.parseInt(usestr.substring(ispc + 3, ispc + 5)) * 60
                            + Integer.parseInt(usestr.substring(ispc + 5, ispc + 7)) + tzt;
                        break;
                    case 9: // HH:MM:SS
                        this.wsec += Integer.parseInt(usestr.substring(ispc + 1, ispc + 3)) * 3600
                            + Integer.parseInt(usestr.substring(ispc + 4, ispc + 6)) * 60
                            + Integer.parseInt(usestr.substring(ispc + 7, ispc + 9)) + tzt;
                        break;
                    default:
                        illegal = true;
                        break;
                }
            } catch (final NumberFormatException ex) {
                illegal = true;
                finalException = ex;
            }
        } else {
            // Formats with separated fields
            int onWhat = 1;
            int radix = 1;
            int iend = chr.length;
            int value = 0;

            // The ACQ format may start with a date of the form yyyymmdd
            if (format == ACQ) {
                // The ACQ date part may be yy.ddd or a compact yyyymmdd; hoff marks the compact
                // form.
                final int col = str2.indexOf(':');
                final boolean solcol = str2.lastIndexOf(':') == iend - 1;
                boolean hoff = false;
                int id = col;
                if (col >= 0 && !solcol) {
                    if (col < 4) {
                        if (col == 0) {
                            offset++;
                        }
                    } else {
                        final int idot = str2.indexOf('.');
                        if (idot < 0 || idot > col) {
                            hoff = true;
                        }
                    }
                } else {
                    if (solcol) {
                        iend--;
                    }
                    if (str2.indexOf('.') < 0) {
                        id = iend;
                        hoff = true;
                    } else {
                        onWhat = 4; // DOY
                    }
                }
                if (hoff) {
                    day = Integer.parseInt(str2.substring(id - 2, id));
                    month = Integer.parseInt(str2.substring(id - 4, id - 2));
                    year = Integer.parseInt(str2.substring(offset, id - 4));
                    digitLen = id - 4 - offset;
                    offset = id + 1;
                }
            }

            // Fractional seconds
            final int idot = str2.lastIndexOf(".");
            // In ACQ a dot at position 4 or before separates year from day, not seconds.
            if (idot > 4 || (format != ACQ && idot > 0)) {
                try {
                    this.fsec = Double.parseDouble(str2.substring(idot));
                    if (this.fsec >= 1.0) {
                        this.wsec++;
                        this.fsec -= 1.0;
                    }
                    iend = idot;
                } catch (final NumberFormatException ex) {
                    illegal = true;
                    finalException = ex;
                }
            }

            // Fields are read from right to left.
            for (int ipos = iend; ipos >= offset; ipos--) {
                final char chj = ipos == offset ? ' ' : chr[ipos - 1];
                boolean boo = chj == ':' || chj == '-';
                if (format == ACQ && onWhat != 1) {
                    // In ACQ, after the seconds field the dot between year and day of year also
                    // ends a field.
                    boo = boo || chj == '.';
                }

                if (!boo && ipos != offset) {
                    if (chj >= '0' && chj <= '9') {
                        value += (chj - '0') * radix;
                        radix *= 10;
                    } else if (onWhat != 6 || format != VAX) {
                        illegal = true;
                    }
                } else {
                    switch (format) {
                        case STD:
                            switch (onWhat) {
                                case 1:
                                    this.wsec += value;
                                    break;
                                case 2:
                                    this.wsec += value * 60;
                                    break;
                                case 3:
                                    this.wsec += value * 3600;
                                    break;
                                case 4:
                                    // Empty between "::", otherwise this is already the day.
                                    if (iend - ipos != 0) {
                                        onWhat++;
                                        day = value;
                                    }
                                    break;
                                case 5:
                                    day = value;
                                    break;
                                case 6:
                                    month = value;
                                    break;
                                case 7:
                                    year = value;
                                    digitLen = iend - ipos;
                                    break;
                                default:
                                    illegal = true;
                                    break;
                            }
                            break;
                        case ACQ:
                            switch (onWhat) {
                                case 1:
                                    this.wsec += value;
                                    break;
                                case 2:
                                    this.wsec += value * 60;
                                    break;
                                case 3:
                                    this.wsec += value * 3600;
                                    break;
                                case 4:
                                    day = value;
                                    break;
                                case 5:
                                    year = value;
                                    digitLen = iend - ipos;
                                    break;
                                default:
                                    illegal = true;
                                    break;
                            }
                            break;
                        case EPOCH:
                            switch (onWhat) {
                                case 1:
                                    this.wsec += value;
                                    break;
                                case 2:
                                    year = value;
                                    digitLen = iend - ipos;
                                    break;
                                default:
                                    illegal = true;
                                    break;
                            }
                            break;
                        case TCR:
                            switch (onWhat) {
                                case 1:
                                    this.wsec += value;
                                    break;
                                case 2:
                                    this.wsec += value * 60;
                                    break;
                                case 3:
                                    this.wsec += value * 3600;
                                    break;
                                case 4:
                                    day = value;
                                    break;
                                default:
                                    illegal = true;
                                    break;
                            }
                            break;
                        case VAX:
                            // DD-MON-YYYY:hh:mm:ss
                            switch (onWhat) {
                                case 1:
                                    this.wsec += value;
                                    break;
                                case 2:
                                    this.wsec += value * 60;
                                    break;
                                case 3:
                                    this.wsec += value * 3600;
                                    break;
                                case 4:
                                    // Empty between "::", otherwise this is already the year.
                                    if (iend - ipos != 0) {
                                        onWhat++;
                                        year = value;
                                        digitLen = iend - ipos;
                                    }
                                    break;
                                case 5:
                                    year = value;
                                    digitLen = iend - ipos;
                                    break;
                                case 6:
                                    month = Parser.find(monthList, str2.substring(ipos, iend), -1);
                                    break;
                                case 7:
                                    day = value;
                                    break;
                                default:
                                    illegal = true;
                                    break;
                            }
                            break;
                        case HMS:
                            switch (onWhat) {
                                case 1:
                                    this.wsec += value;
                                    break;
                                case 2:
                                    this.wsec += value * 60;
                                    break;
                                case 3:
                                    this.wsec += value * 3600;
                                    break;
                                default:
                                    illegal = true;
                                    break;
                            }
                            break;
                        case YMD:
                            switch (onWhat) {
                                case 1:
                                    day = value;
                                    break;
                                case 2:
                                    month = value;
                                    break;
                                case 3:
                                    year = value;
                                    digitLen = iend - ipos;
                                    break;
                                default:
                                    illegal = true;
                                    break;
                            }
                            break;
                        default:
                            illegal = true;
                            break;
                    }
                    onWhat++;
                    iend = ipos - 1;
                    value = 0;
                    radix = 1;
                }
            }
        }

        if (illegal) {
            throw new MidasException("Time: Illegal time expression: " + str2
                + " (fmt=" + Parser.get(formatList, format) + ")\n", finalException);
        }
        // Adjust year value.
        if (format == TCR) {
            // TCR carries no year, so the current year is used.
            year = getCurrentYear();
        } else if (format == HMS) {
            year = 1950;
        } else if (digitLen == 2) {
            // Two-digit years are taken as 1950 to 2049.
            year = (year < 50) ? 2000 + year : 1900 + year;
            if (format != NORAD && format != ACQ) {
                Shell.getSharedMidasContext().deprecate(
                    "Time: Use of 2-digit years for time is deprecated, given '" + str2 + "'.");
            }
        }

        // Day of year from dozday adds onto the y-m-d date; only one of them differs from 1 in
        // practice.
        this.wsec += ymd2mjd(year, month, day) * (double)SECONDS_PER_DAY;
        this.wsec += (dozday - 1) * (double)SECONDS_PER_DAY;

        // Negation is applied after everything to both whole and fractional seconds, then fsec is
        // brought back into [0, 1), so "-...:00.25" gives the negative of wsec plus 0.25.
        if (neg) {
            fromJ1950(-this.wsec, -this.fsec);
        }
    }

    public static int ymd2mjd(final int year, final int month, final int day) {
        // The leap offset picks the second half of dim on any year divisible by 4, even where
        // isLeapYear says no (e.g. 2100), so the two can disagree on century years.
        final int leap = (year % 4 == 0) ? 12 : 0; // add offset
        final int doy = day + dim[month - 1 + leap];
        // Days since J1950 from a year, month and day. The (year + 3) / 4 term counts the leap
        // days before the year, and 488 is that count for 1950 ((1950 + 3) / 4 = 488), so
        // ymd2mjd(1950, 1, 1) = 0. Example: ymd2mjd(1951, 1, 1) = 365 + 488 - 488 = 365.
        return (year - 1950) * 365 + ((year + 3) / 4) - 488 + doy - 1;
    }

    /**
     * Returns the right ascension of Greenwich, in radians within [-pi, pi], for the given number
     * of days since J1950.
     */
    @Deprecated
    public static double RAGW(final double inDays) {
        // Days from J1950 shifted by 7304 days, which with these constants gives Greenwich hour
        // angle.
        final double t = inDays - 7304.0;
        final double wholeDays = Math.floor(t);
        final double fracDays = t - wholeDays;

        final double RA0 = 1.73213060363866;
        final double RR = 0.017202791524949017;
        final double RS = 6.300388098704535;
        final double RQuad = 5.06494548928754e-15;

        final double gha = RA0 + RR * wholeDays + RS * fracDays + t * t * RQuad;
        final double t2 = Math.IEEEremainder(gha, 2 * Math.PI);
        // IEEEremainder already returns roughly [-pi, pi]; this clamps any value just outside back
        // in.
        return t2 < -Math.PI ? t2 + 2.0 * Math.PI : t2 > Math.PI ? t2 - 2.0 * Math.PI : t2;
    }

    public boolean isZero() {
        return (wsec == 0.0) && (fsec == 0.0);
    }

    @Override
    public boolean equals(final Object other) {
        // Equality goes through toTime, so numbers and strings compare equal to matching times;
        // hashCode does not follow that conversion.
        final Time time = toTime(other);
        return time != null && time.wsec == this.wsec && time.fsec == this.fsec;
    }

    /**
     * Compares this instance with the specified instance for equality. The two objects are equal if
     * the absolute value of difference is less than or equal to epsilon.
     *
     * @param   othr            Other instance to compare against this instance.
     * @param   epsilon         Maximum number of seconds of difference that is considered "equal".
     * @return  A boolean that indicates whether this time instance is equal to its time instance
     * parameter.
     */
    public boolean equals(final Time othr, final double epsilon) {
        return Math.abs(diff(othr)) <= epsilon;
    }

    @Override
    public int hashCode() {
        // Equal wsec and fsec always give equal hashes, matching equals on two Time objects.
        final long lng = Double.doubleToLongBits(wsec) ^ Double.doubleToLongBits(fsec);
        return (int)(lng ^ (lng >>> 32));
    }

    @Override
    public int compareTo(final Object other) {
        // A null argument throws NullPointerException because toTime returns null.
        final Time oth = toTime(other);
        final int r1 = Double.compare(wsec, oth.wsec);
        return r1 != 0 ? r1 : Double.compare(fsec, oth.fsec);
    }

    static Time toTimeAndStringBuffer(final double foT, final StringBuffer sb, final String prefix, final String suffix) {
        final Time time = new Time(foT, 0.0);
        if (sb != null) {
            sb.setLength(0);
            final int decimalPrecision = Time.getDecimalPrecision(foT);
            sb.append(prefix).append(time.toString(decimalPrecision)).append(suffix);
        }
        return time;
    }

    static long ticksPerSecond(final double d) {
        // Rounded so periods like 0.001 (1/0.001 close to 1000) give an exact tick count; periods
        // above 2 seconds give 0.
        return Math.round(1.0 / d);
    }

    /**
     * Returns a new time that is the given time plus the given seconds.
     *
     * @param x A time instance.
     * @param y Seconds to add.
     *
     * @return The sum as a new time instance.
     */
    public static Time add(final Time x, final double y) {
        return new Time(x).addSec(y);
    }

    /**
     * Returns a new time that is the given time plus the given seconds.
     *
     * @param x Seconds to add.
     * @param y A time instance.
     *
     * @return The sum as a new time instance.
     */
    public static Time add(final double x, final Time y) {
        return Time.add(y, x);
    }

    /**
     * Returns a new time that is the sum of the two times.
     *
     * @param x A time instance.
     * @param y A time instance.
     *
     * @return The sum as a new time instance.
     */
    public static Time add(final Time x, final Time y) {
        return new Time(x).addTime(y);
    }

    /**
     * Returns a new time that is the sum of the two values in seconds.
     *
     * @param x Seconds.
     * @param y Seconds.
     *
     * @return The sum as a new time instance.
     */
    public static Time add(final double x, final double y) {
        return new Time().addSec(x).addSec(y);
    }
}
