package nxm.sys.lib;

/**
 * Time line of a data file: a list of (element index, time) pairs, each giving the exact time of
 * one element. The time of any other element is extrapolated from the nearest pair at or below
 * it, using the element spacing (delta) of the file.
 * <p>
 * A time line holds at most {@link #getLength()} pairs; when a new pair is added to a full time
 * line the oldest pair is dropped. A data file keeps its time line in the extended header keyword
 * <code>TIMELINE</code>, a double array of (index, whole seconds, fractional seconds) triplets.
 *
 * @see DataFile#getTimeLineHandler()
 */
public class TimeLine {

    /** Default number of pairs kept when no length is given. */
    public static final int DEFAULT_LENGTH = 64;

    /** Name of the extended header keyword holding the time line. */
    public static final String KEYWORD = "TIMELINE";

    private double[] index;   // element index of each pair (ascending)
    private double[] wsec;    // whole seconds since J1950 of each pair
    private double[] fsec;    // fractional seconds of each pair
    private int count = 0;    // pairs in use
    private int length;       // maximum number of pairs

    /** Creates a time line holding up to {@link #DEFAULT_LENGTH} pairs. */
    public TimeLine() {
        this(DEFAULT_LENGTH);
    }

    /**
     * Creates a time line.
     * @param length maximum number of (index, time) pairs kept (a value below 1 keeps one pair)
     */
    public TimeLine(int length) {
        this.length = Math.max(1, length);
        index = new double[this.length];
        wsec = new double[this.length];
        fsec = new double[this.length];
    }

    /** @return an independent copy of this time line */
    public TimeLine copy() {
        TimeLine t = new TimeLine(length);
        // Only the pairs in use are copied; the rest of the new arrays stay zero.
        System.arraycopy(index, 0, t.index, 0, count);
        System.arraycopy(wsec, 0, t.wsec, 0, count);
        System.arraycopy(fsec, 0, t.fsec, 0, count);
        t.count = count;
        return t;
    }

    /** @return the maximum number of pairs kept */
    public int getLength() {
        return length;
    }

    /**
     * Changes the maximum number of pairs kept. When shrinking, the newest pairs are kept.
     * @param len new maximum (a value below 1 keeps one pair)
     */
    public void setLength(int len) {
        len = Math.max(1, len);
        if (len == length) return;
        // The newest pairs sit at the top. For example, count 10 shrunk to len 4 copies positions
        // 6..9 to 0..3.
        int keep = Math.min(count, len);
        int from = count - keep;
        double[] ni = new double[len], nw = new double[len], nf = new double[len];
        System.arraycopy(index, from, ni, 0, keep);
        System.arraycopy(wsec, from, nw, 0, keep);
        System.arraycopy(fsec, from, nf, 0, keep);
        index = ni; wsec = nw; fsec = nf;
        count = keep;
        length = len;
    }

    /** @return the number of pairs in use */
    public int getCount() {
        return count;
    }

    /** Removes all pairs. */
    public void clear() {
        count = 0;
    }

    /**
     * Records the time of an element. A pair at the same index replaces the old one; a pair at a
     * lower index than the last one starts the time line anew (the data was restarted). When the
     * time line is full, the oldest pair is dropped.
     * @param idx element index
     * @param t time of that element
     */
    public synchronized void setTimeAt(double idx, Time t) {
        // A lower index means the data restarted; dropping every pair keeps the indexes ascending,
        // which findIndex relies on.
        if (count > 0 && idx < index[count-1]) {
            count = 0;
        }
        // The same index as the newest pair: step back so the new time overwrites it rather than
        // adding a duplicate.
        if (count > 0 && idx == index[count-1]) {
            count--;
        }
        // Full: shift every array left by one so the oldest pair at 0 is dropped. With a length of
        // 1, count-1 is 0 and nothing moves.
        if (count == length) {
            System.arraycopy(index, 1, index, 0, count-1);
            System.arraycopy(wsec, 1, wsec, 0, count-1);
            System.arraycopy(fsec, 1, fsec, 0, count-1);
            count--;
        }
        index[count] = idx;
        wsec[count] = t.getWSec();
        fsec[count] = t.getFSec();
        count++;
    }

    /** Returns the position of the last pair whose index is at or below idx (0 when none is). */
    private int findIndex(double idx) {
        // Scans down from the newest pair. It stops at 0, so an index below the first pair
        // extrapolates backward from pair 0. Callers must ensure count > 0, or this returns -1.
        int i = count - 1;
        while (i > 0 && index[i] > idx) i--;
        return i;
    }

    /** Returns the position of the last pair whose time is at or below the given time. */
    private int findTime(double ws, double fs) {
        int i = count - 1;
        while (i > 0 && ((wsec[i] - ws) + (fsec[i] - fs)) > 0) i--;
        return i;
    }

    /**
     * Gets the time of an element.
     * @param idx element index
     * @param delta time between two elements (seconds)
     * @param out the Time to fill, or null to create one
     * @return the time of the element, or null when the time line is empty
     */
    public synchronized Time getTimeAt(double idx, double delta, Time out) {
        if (count == 0) return null;
        int i = findIndex(idx);
        Time t = (out == null) ? new Time(wsec[i], fsec[i]) : out.fromTime(new Time(wsec[i], fsec[i]));
        // For example, a pair at index 100, idx 110 and delta 0.5 add 5 s to that pair's time.
        double d = idx - index[i];
        if (d != 0) t.addSec(d * delta);
        return t;
    }

    /**
     * Gets the (fractional) element index of a time.
     * @param t the time
     * @param delta time between two elements (seconds)
     * @return the index, or NaN when the time line is empty or delta is zero
     */
    public synchronized double getIndexAt(Time t, double delta) {
        if (count == 0 || delta == 0) return Double.NaN;
        int i = findTime(t.getWSec(), t.getFSec());
        // The whole and fractional parts are subtracted separately for precision. For example, 2.5
        // s after a pair at index 100 with delta 0.5 gives index 105.
        double d = (t.getWSec() - wsec[i]) + (t.getFSec() - fsec[i]);
        return index[i] + d / delta;
    }

    /**
     * Lists the pairs, one per line.
     * @param precision number of decimals of the seconds
     * @return the listing
     */
    public synchronized String list(int precision) {
        StringBuilder sb = new StringBuilder(64 * (count + 1));
        sb.append("TimeLine    :  ").append(count).append(" of ").append(length).append(" entries\n");
        for (int i = 0; i < count; i++) {
            // A whole index prints without a trailing ".0".
            String idx = (index[i] == Math.rint(index[i])) ? Long.toString((long)index[i]) : Double.toString(index[i]);
            sb.append("  Index=").append(StringUtil.padLeft(idx, 12));
            sb.append("  Time=").append(new Time(wsec[i], fsec[i]).toString(precision)).append('\n');
        }
        return sb.toString();
    }

    /** @return the pairs as a double array of (index, whole seconds, fractional seconds) triplets */
    public synchronized Data toData() {
        double[] d = new double[count * 3];
        for (int i = 0; i < count; i++) {
            d[3*i] = index[i];
            d[3*i+1] = wsec[i];
            d[3*i+2] = fsec[i];
        }
        return new Data(d);
    }

    /**
     * Builds a time line from (index, whole seconds, fractional seconds) triplets.
     * @param d the triplets (any numeric type)
     * @param length maximum number of pairs, or 0 to take the number of triplets given
     * @return the time line, or null when d holds no triplet
     */
    public static TimeLine fromData(Data d, int length) {
        if (d == null) return null;
        // Trailing values that do not make a full triplet are ignored. For example, 7 values give
        // 2 triplets.
        int n = d.getSize() * d.getSPA() / 3;
        if (n <= 0) return null;
        // With no length given, the time line holds every triplet and never fewer than
        // DEFAULT_LENGTH. A smaller explicit length keeps only the newest pairs.
        TimeLine t = new TimeLine(length > 0 ? length : Math.max(n, DEFAULT_LENGTH));
        for (int i = 0; i < n; i++) {
            double idx = d.getNumber(3*i).doubleValue();
            double ws = d.getNumber(3*i+1).doubleValue();
            double fs = d.getNumber(3*i+2).doubleValue();
            // This goes through setTimeAt, so a descending index in the data restarts the time
            // line and only the pairs after the last restart remain.
            t.setTimeAt(idx, new Time(ws, fs));
        }
        return t;
    }

    public String toString() {
        return "TimeLine entries=" + count + " length=" + length;
    }
}
