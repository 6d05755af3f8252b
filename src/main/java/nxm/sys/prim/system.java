package nxm.sys.prim;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.Paths;

import nxm.sys.inc.MessageHandler;
import nxm.sys.intr.Results;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.IOResource;
import nxm.sys.lib.OS;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

/** The system function. */
public class system extends Primitive {
    /** The output file. */
    private DataFile df;

    /** The output data buffer. */
    private Data dfb;

    /** The system stats info and indices */
    private int stats;

    private String func;
    private String label;
    private Table tab;
    private double pause;
    private double timeLast;
    private Parser auxes;
    private boolean list = true;
    private boolean all;
    private boolean top;
    private boolean monThreads;
    private boolean monMemory;

    /** The system stats info. */
    public static String statsList =
                            "Load,Mem,Swap,Page,Cpu0,Cpu1,Cpu2,Cpu3,Disk";

    /** The system stats indices. */
    public static int LOAD = 1;
    /**
     * Each index is a distinct bit, in the order of statsList, so stats can be a mask from
     * getOptionMask.
     */
    public static int MEM = (2 * LOAD);
    /** The system stats indices. */
    public static int SWAP = (2 * MEM);
    public static int PAGE = (2 * SWAP);
    /** The system stats indices. */
    public static int CPU0 = (2 * PAGE);
    public static int CPU1 = (2 * CPU0);
    /** The system stats indices. */
    public static int CPU2 = (2 * CPU1);
    public static int CPU3 = (2 * CPU2);
    /** The system stats indices. */
    public static int DISK = (2 * CPU3);

    /** The busy and total counts of PAGE and each CPU at the last sample, two per stat index. */
    private long[] last = new long[16];

    private MemoryMXBean memoryMXBean;
    private ThreadMXBean threadMXBean;

    /** Tell the parse to call the open method. */
    @Override
    public int open() {
        func = MA.getU("FUNC");
        pause = MA.getD("/PAUSE", 1.0);

        if (func.equals("THREADS")) {
            this.showThreads();
            // THREADS prints the tree once; returning 9 ends the primitive without processing.
            return 9;
        }

        if (func.startsWith("MONITOR/")) {
            if (func.equals("MONITOR/MEMORY")) {
                monMemory = true;
            } else if (func.equals("MONITOR/THREADS")) {
                monThreads = true;
            } else {
                M.error("Illegal MONITOR function: " + func);
            }

            df = MA.getDataFile("FILE", "3000", "NH", 0);
            // SX values occupy 8 bytes each, which matches the packX offsets 0, 8, 16 and 24 used
            // below.
            df.setSize(1000);
            df.setFormat("SX");
            df.setXUnits(1);
            df.setXDelta(pause);

            if (monMemory) {
                df.setYUnits(30);
                df.addSubRec("USED", "SX");
                df.addSubRec("COMM", "SX");
                df.addSubRec("HEAP", "SX");
                df.addSubRec("NONH", "SX");
            } else {
                df.setYUnits(32);
                df.addSubRec("CURR", "SX");
                df.addSubRec("PEAK", "SX");
                df.addSubRec("TOTL", "SX");
            }

            df.open(2);

            if (df.isOpen)
                dfb = df.getDataBuffer(1);

            if (monMemory) {
                memoryMXBean = ManagementFactory.getMemoryMXBean();
            } else if (monThreads) {
                threadMXBean = ManagementFactory.getThreadMXBean();
            }
        } else if (func.equals("TOP")) {
            top = true;
        } else {

            /* get the list of stats to get */
            stats = MA.getOptionMask("FUNC", statsList, 0);

            /* get the results table label */
            label = MA.getU("TABLE");
            tab = new Table();

            // Create a datafile that can handle all the stats
            df = MA.getDataFile("FILE", "3000", "NH", 0);

            /* get the list of Auxes from the results table */
            if ((stats & DISK) != 0) {
                // The default disk list comes from the READ entry of the AUX results table, and
                // /AUXLIST overrides it.
                String auxInfo = M.results.getTable("AUX").getString("READ");
                auxInfo = MA.getS("/AUXLIST", auxInfo);
                auxes = new Parser(auxInfo, '|');
            }

            // The nine bits follow statsList order, so bit i goes with name i+1 under Parser's
            // one-based indexing.
            for (int i = 0; i < 9; i++) {
                int bit = 1 << i;
                if ((bit & stats) != 0) {
                    // DISK adds one SL subrecord per aux rather than a single DISK column.
                    if (bit == DISK) {
                        /* add a subrecord for each auxes */
                        auxes.reset();
                        while (auxes.more()) {
                            String auxName = auxes.next();
                            df.addSubRec(auxName, "SL");
                        }
                    } else {
                        /* all other stats are longs */
                        String statName = Parser.get(statsList, i + 1)
                                .toUpperCase();
                        df.addSubRec(statName, "SL");
                    }
                }
            }

            // Open and get the data buffer
            df.open(66);
            if (df.isOpen)
                dfb = df.getDataBuffer(1);

            // List to the terminal only when there is no label, file or message output
            list = (label.length() == 0) && (!df.isOpen)
                    && (getMessageHandler() == null);
            all = MA.getState("/ALL", true);

            /* Handle the polling time of this loop */
            timeLast = 0.0;
            // Polling runs faster than pause; process returns -1 until pause seconds have passed.
            setPollTime(0.1);
        }
        return 0;
    }

    /* gather and output the requested statistics */
    @Override
    public int process() {
        double current;

        /* pause unless enough time has elapsed */
        current = Time.current();
        // timeLast starts at zero in stats mode, so the first call samples right away.
        if (current - timeLast < pause)
            return -1;
        timeLast = current;

        if (monMemory) {
            writeMemoryUsageInfo();
        } else if (monThreads) {
            writeThreadInfo();
        } else if (top) {
            // Capture the straight output of OS.getStats()
            byte[] buffer = new byte[8 * 1024];
            int count = OS.getStats(0, buffer);
            if (count > 0) {
                M.type(new String(buffer, 0, count));
            }
            // TOP prints one snapshot and ends.
            return 9;
        } else {
            // The other stats fill their SL subrecords in statsList order, ahead of the disks.
            int index = 0;
            for (int i = 0; i < 8; i++) {
                int bit = 1 << i;
                if ((bit & stats) != 0) {
                    String statName = Parser.get(statsList, i + 1).toUpperCase();
                    try {
                        long value = getStat(bit);
                        if (df.isOpen)
                            dfb.packL(index * 4, (int) value);
                        tab.put(statName, value);
                    } catch (Exception e) {
                        M.warning("Unable to get " + statName + " statistics cause="
                                + e.getMessage());
                    }
                    index++;
                }
            }

            // The disk subrecords come after those of the other stats (one SL each).
            int diskIndex = Integer.bitCount(stats & (DISK - 1));
            if ((stats & DISK) != 0) {
                /* get the disk stats for all device spaces */
                auxes.reset();
                while (auxes.more()) {
                    String auxName = auxes.next();
                    String auxPath = M.io.getAuxPath(auxName);
                    Table table2 = null;
                    try {
                        table2 = IOResource.getInstance(M, 0, auxPath, 0, null)
                                .getStatFS();
                    } catch (Exception e) {
                        M.warning("Unable to get disk statistics for "
                                + "AUX=" + auxName + " at path=" + auxPath
                                + " cause=" + e.getMessage());
                    }

                    if (df.isOpen && (table2 != null)) {
                        // SL values occupy 4 bytes, so each aux's used figure sits at diskIndex*4,
                        // in the order of its subrecord.
                        dfb.packL(diskIndex * 4, table2.getL("USED"));
                    }

                    /* add the results to our outgoing system table */
                    tab.put("DISK_" + auxName, table2);
                    diskIndex++;
                }
            }

            /* if the file is open write the binary data */
            if (df.isOpen)
                df.write(dfb);

            /* put the stats in the result table */
            if (label.length() > 0)
                MR.put(label, tab);

            // List the entire table
            if (list && all) {
                Results.listMultiple(M, tab, "*", 0, true);
            }

            // List individual entries
            if (list && (!all)) {
                Table.Iterator iterator = tab.iterator();
                while (iterator.getNext()) {
                    M.terminal.writeln("Key=" + iterator.key + " Value="
                            + iterator.value);
                }
            }

            /* send the table to the message handler, if any */
            MessageHandler messageHandler = getMessageHandler();
            if (messageHandler != null)
                MQ.put("SYSTEM", 0, tab, messageHandler, this);
        }
        // Outside pipe mode one sample is taken and the primitive ends; in pipe mode it keeps
        // sampling.
        return (M.pipeMode == 0 ? 9 : 0);
    }

    /* cleanup on exit */
    @Override
    public int close() {
        /* clean up */
        if (df != null) {
            df.close();
            df = null;
        }
        return 0;
    }

    /** Get the disk statistics. */
    public Table getDiskStats() {
        return tab;
    }

    /** Get the processor statistics. */
    public Table getCPUStats() {
        return tab;
    }

    /** Get the memory statistics. */
    public Table getMemStats() {
        return tab;
    }

    /** Get the top information. */
    public String getTop() {
        return null;
    }

    // Internals

    /**
     * One stat from the Linux /proc files: LOAD is the one-minute load average times 100, MEM and
     * SWAP the percent used, PAGE the pages paged in and out and CPUn the percent busy of processor
     * n since the last sample (since boot at the first).
     */
    private long getStat(int bit) throws IOException {
        if (bit == LOAD)
            return Math.round(100 * Double.parseDouble(procLine("loadavg", "")[0]));
        if (bit == MEM || bit == SWAP) {
            String[] keys = (bit == MEM) ? new String[] {"MemTotal:", "MemAvailable:"}
                    : new String[] {"SwapTotal:", "SwapFree:"};
            long total = Long.parseLong(procLine("meminfo", keys[0])[1]);
            long free = Long.parseLong(procLine("meminfo", keys[1])[1]);
            return 100 * (total - free) / Math.max(1L, total);
        }
        int n = Integer.numberOfTrailingZeros(bit);
        long busy, total = 0;
        if (bit == PAGE) {
            busy = total = Long.parseLong(procLine("vmstat", "pgpgin ")[1])
                    + Long.parseLong(procLine("vmstat", "pgpgout ")[1]);
        } else {
            // user, nice, system, idle, iowait, irq, softirq, steal: all but idle, iowait are busy
            String[] f = procLine("stat", "cpu" + (n - 4) + " ");
            for (int j = 1; j <= 8; j++)
                total += Long.parseLong(f[j]);
            busy = total - Long.parseLong(f[4]) - Long.parseLong(f[5]);
        }
        long value = (bit == PAGE) ? busy - last[2 * n]
                : 100 * (busy - last[2 * n]) / Math.max(1L, total - last[2 * n + 1]);
        last[2 * n] = busy;
        last[2 * n + 1] = total;
        return value;
    }

    /** The fields of the first line of a /proc file that starts with key. */
    private static String[] procLine(String file, String key) throws IOException {
        for (String line : Files.readAllLines(Paths.get("/proc", file))) {
            if (line.startsWith(key))
                return line.trim().split("\\s+");
        }
        throw new IOException("no " + key.trim() + " in /proc/" + file);
    }

    private void showThreads() {
        ThreadGroup group;
        // Walks up to the root thread group so the listing covers every thread.
        for (group = Thread.currentThread().getThreadGroup(); group
                .getParent() != null; group = group.getParent()) {
        }
        M.type("ALL THREADS");
        this.showThreads(group, 0);
    }

    private void showThreads(ThreadGroup group, int depth) {
        // Sixteen extra slots allow for groups or threads created between the count and the
        // enumerate, which silently drops extras that don't fit.
        ThreadGroup[] groups = new ThreadGroup[group.activeGroupCount() + 16];
        Thread[] threads = new Thread[group.activeCount() + 16];
        // Non-recursive enumeration; recursion is done by hand to indent each level.
        int ngroups = group.enumerate(groups, false);
        int nthreads = group.enumerate(threads, false);

        for (int g = 0; g < ngroups; g++) {
            StringBuilder line = new StringBuilder();
            for (int t = 0; t < depth; t++) {
                line.append("    ");
                line.append('|');
            }
            line.append("    ");
            line.append("+-- (Group: ");
            line.append(groups[g].getName());
            line.append(')');
            M.type(line);
            this.showThreads(groups[g], depth + 1);
        }

        for (int t = 0; t < nthreads; t++) {
            StringBuilder line = new StringBuilder();
            for (int t2 = 0; t2 < depth; t2++) {
                line.append("    ");
                line.append('|');
            }
            line.append("    ");
            line.append("+-- ");
            line.append(threads[t].getName());
            M.type(line);
        }
    }

    private static enum MemoryType {
        HEAP_MEMORY_USAGE, NON_HEAP_MEMORY_USAGE;
    }

    private long[] getMemoryUsageValues(MemoryType mType) {
        long[] retVals = new long[4];

        MemoryUsage usage;
        switch (mType) {
        case NON_HEAP_MEMORY_USAGE:
            usage = memoryMXBean.getNonHeapMemoryUsage();
            break;
        default:
            usage = memoryMXBean.getHeapMemoryUsage();
            break;
        }
        // Fixed order: init, used, committed, max; callers index into it by position.
        retVals[0] = usage.getInit();
        retVals[1] = usage.getUsed();
        retVals[2] = usage.getCommitted();
        retVals[3] = usage.getMax();

        return retVals;
    }

    private void writeMemoryUsageInfo() {
        long[] statsHeap = getMemoryUsageValues(MemoryType.HEAP_MEMORY_USAGE);
        long[] statsNonHeap = getMemoryUsageValues(MemoryType.NON_HEAP_MEMORY_USAGE);

        // Offsets step by 8 bytes for each SX subrecord, in the order they were added in open.
        dfb.packX(0, statsHeap[1] + statsNonHeap[1]); // USED
        dfb.packX(8, statsHeap[2] + statsNonHeap[2]); // COMM
        dfb.packX(16, statsHeap[1]); // HEAP
        dfb.packX(24, statsNonHeap[1]); // NONH
        df.write(dfb);
    }

    private void writeThreadInfo() {
        dfb.packX(0, threadMXBean.getThreadCount());
        dfb.packX(8, threadMXBean.getPeakThreadCount());
        dfb.packX(16, threadMXBean.getTotalStartedThreadCount());
        df.write(dfb);
    }
}
