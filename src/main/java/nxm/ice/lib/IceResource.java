/*
 * Implements an IOResource that stores file data on a striped RAID device or in a reserved
 * physical RAM region, and keeps a detached header file of 16-byte (offset, size) records for the
 * segments that make up each file. setURL must run before open: it finds the config file through
 * the AUX table, reads the device type, name path, device file and extend size from it, and then
 * reads the device geometry. open allocates a native handle. A writer gets its first allocation
 * from the native writeDet, and a reader loads the segment table from the header file. RAID0
 * transfers go through native calls that run background reads and writes, which are joined and
 * relaunched at each segment boundary; RAMD0 transfers copy through a DMA map that is rebuilt for
 * each segment. Running past the current segment advances det_ind when reading, or grows the
 * allocation by extend bytes when writing.
 */
package nxm.ice.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;

import nxm.sys.lib.Convert;
import nxm.sys.lib.IOResource;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Native;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;

/**
 * This is a general class that does detached I/O to a RAID0 or a RAMDISK.
 */
public class IceResource extends IOResource
{
    /**
     * Values that res can take; res is -1 when the config's TYPE line matches neither.
     */
    private static final int RAID0 = 1;
    private static final int RAMD0 = 2;
    /**
     * Sum of all segment sizes, set by readDet and checked when a looped native read needs stripe
     * alignment.
     */
    private long len_tot;
    private int res;
    private String config;
    private String devn;
    private String rdpath;
    private int ndevs;
    private int stripe_size;
    /**
     * Device size in bytes for RAID0, or size of the RAM region for RAMD0.
     */
    private long rdsize;
    /**
     * Physical base address of the RAM region; getPhysicalAddress adds paddr to it.
     */
    private long rdaddr;
    /**
     * Bytes added to the allocation each time a writer reaches wlength; for RAMD0 it is at least
     * 1<<24 and a multiple of 1<<24.
     */
    private long extend;
    /**
     * Write limit: length rounded up to a whole multiple of rwsize.
     */
    private long wlength;
    /**
     * Read limit: the cumulative size of the segments up to and including det_ind.
     */
    private long rlength;
    /**
     * Device offset of the current segment, as returned by the native header calls or read from
     * offs; -1 until open.
     */
    private long paddr;
    /**
     * Transfer length last checked by isOptimal; -1 forces a recheck.
     */
    private int last_bytes;
    /**
     * Number of valid bytes in the staging buffer b when reading.
     */
    private int curr_bytes;
    /**
     * Index of the next byte to use in b; for reads it marks what has been consumed, for writes
     * what has been filled.
     */
    private int bind;
    /**
     * One full stripe across all devices, stripe_size * ndevs; it stays 1 for RAMD0.
     */
    private int rwsize;
    private boolean optimal;
    private boolean first_read;
    /**
     * Index into offs and sizes of the segment currently being read.
     */
    private int det_ind;
    /**
     * Native handle from alloc(), passed to every native instance call; 0 after close.
     */
    private long h;
    private byte[] b;
    private long[] offs;
    private long[] sizes;
    private MDevIce pic;
    private DevIce.DmaMap map;
    /**
     * Byte position inside the current DMA map, reset by remap.
     */
    private long mapOff;
    private File file;
    /**
     * Length of the first native-address transfer; -1 means none has happened, which triggers the
     * one-time checks.
     */
    private int xfer;
    /**
     * Bytes the native seek could not skip, which processRead must still drop from the front of
     * the next data.
     */
    private int seek_rem = 0;
    private boolean isNative;

    private native long alloc();
    private native int setConfig(long hh, String ff);
    private native int setDirection(long hh, int dd);
    private native int init(long hh);
    /**
     * These three are static synchronized, so calls from all instances of the class are serialized
     * on the class lock.
     */
    private static synchronized native long writeDet(long hh, String nm, long len);
    private static synchronized native long updateDet(long hh, String nm, long len);
    private static synchronized native long finalizeDet(long hh, String nm, long len);
    private native int nativeRead(long hh, long dst, int len);
    private native int nativeReadB(long hh, byte[] dst, int len);
    private native int nativeWrite(long hh, long src, int len);
    private native int nativeWriteB(long hh, byte[] src, int len);
    private native int seek(long hh, long off);
    private native int setOffset(long hh, long offset);
    private native int free(long hh);
    private native int launchReads(long hh, long last_bytes);
    private native int joinReads(long hh);
    private native int joinWrites(long hh);
    private static native long malloc_buf(long len);
    private static native int free_buf(long addr);
    public static native void p2ps(long dst, int dpos, int doff, long len, int src, int spos, int soff, int dist);

    private static boolean useNative = false;
    /**
     * Caches a successful load; after a failure, each later call tries to load the library again.
     */
    public static boolean load()
    {
        if (!useNative)
            useNative = Shell.loadLibrary("nxm.ice.lib.IceResource");
        return useNative;
    }

    /**
     * Sets defaults where -1 means "not yet set" for xfer, bind, curr_bytes, last_bytes, res and
     * paddr, and calls load so that useNative is known before close.
     */
    public IceResource()
    {
        rdsize =
        extend =
        offset =
        len_tot =
        wlength =
        rlength =
        length = 0;
        ndevs = 1;
        stripe_size =
        rwsize = 1;
        rdpath =
        devn =
        config = null;
        first_read =
        optimal = true;
        offs =
        sizes = null;
        b = null;
        xfer =
        last_bytes =
        res =
        curr_bytes =
        bind = -1;
        paddr = -1;
        isNative =
        isOpen = false;
        load();
    }

    public boolean exists()
    {
        // Depends on file, which setURL assigns.
        return file.exists();
    }

    public boolean isFile()
    {
        return true;
    }

    public boolean delete()
    {
        return file.delete();
    }

    /**
     * The order is required: parseAux needs urlstr from super.setURL, parseConf needs config from
     * parseAux, parseDevFile needs res and devn from parseConf, and setExtend needs res. Removing
     * the "ice" prefix drops 4 characters, so "ice:/d/x" becomes "/d/x".
     */
    public void setURL(String url)
    {
        super.setURL(url);
        if (url.startsWith("ice"))
            url = url.substring(4);
        parseAux();
        parseConf();
        parseDevFile();
        file = new File(url);
        setExtend(extend);
    }

    /**
     * For RAID0, reads one space-separated line: field 1 times 512 gives the size, field 3 the
     * device count, and field 4 times 512 the stripe. For example, "0 8000 x 4 128" gives rdsize
     * 4,096,000, ndevs 4, stripe_size 65536 and rwsize 262144.
     */
    private boolean parseDevFile()
    {
        if (res == RAID0)
        {
            try
            {
                FileReader fr = new FileReader(devn);
                BufferedReader br = new BufferedReader(fr);
                String l = br.readLine();
                String[] a = l.split(" ");
                rdsize = Long.parseLong(a[1]) * 512;
                ndevs = Integer.parseInt(a[3]);
                stripe_size = Integer.parseInt(a[4]) * 512;
                rwsize = stripe_size * ndevs;
                br.close();
                fr.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                return false;
            }
            return true;
        }
        else if (res == RAMD0)
        {
            try
            {
                FileReader fr = new FileReader(devn);
                BufferedReader br = new BufferedReader(fr);
                String l = br.readLine();
                int a1 = l.indexOf(":");
                int a2 = l.indexOf(" Mby");
                if (a1 < 0 || a2 < 0)
                {
                    M.error("Trouble parsing RAM" +
                             " properties");
                    return false;
                }
                rdaddr = Convert.s2xl(l.substring(a1+2,a2)+"M");
                l = br.readLine();
                a1 = l.indexOf(":");
                a2 = l.indexOf(" Mby");
                if (a1 < 0 || a2 < 0)
                {
                    M.error("Trouble parsing RAM" +
                             " properties");
                    return false;
                }
                rdsize = Convert.s2xl(l.substring(a1+2,a2)+"M");
                br.close();
                fr.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                M.error("Trouble parsing RAM" +
                         " properties");
            }
        }
        return false;
    }

    /**
     * For RAMD0, clearing the low 24 bits rounds down to a multiple of 16,777,216; for example,
     * 40,000,000 becomes 33,554,432.
     */
    public void setExtend(long l)
    {
        extend = l;
        if (res == RAMD0)
        {
            extend = extend >> 24;
            extend = extend << 24;
        }
    }

    /**
     * wlength rounds up to a multiple of rwsize. With lg 300000 and rwsize 262144, ceil(1.14) is
     * 2, so wlength is 524288. For RAMD0, where rwsize is 1, wlength equals lg.
     */
    public void setLength(long lg)
    {
        length = lg;
        rlength = lg;
        wlength = rwsize * (long)Math.ceil((1.0*lg)/rwsize);
    }

    /**
     * A URL ending in "/" names a directory and is not opened. A writer (dir > 0) allocates space;
     * any other direction reads the header and limits length to the first segment.
     */
    public boolean open()
    {
        if (urlstr.endsWith("/"))
            return false;
        isOpen = false;
        if (!load())
            throw new MidasException("Problem with load of native library: " + IceResource.class.getName());
        h = alloc();
        if (h <= 0)
            M.error("Problem performing alloc()");
        if (setConfig(h,config) < 0)
            M.error("Problem setting config file");
        if (dir > 0)
            paddr = writeDet();
        else
        {
            paddr = readDet();
            setLength(sizes[det_ind]);
        }

        if (res == RAID0)
        {
            // With dir 0 the handle and header are loaded, but the resource is not marked open and
            // the native reader is not set up.
            if (dir == 0)
            {
                isOpen = false;
                return true;
            }
            if (setDirection(h,dir) < 0)
                M.error("Problem setting direction");
            if (init(h) < 0)
                M.error("Problem initializing");
            if (setOffset(h,paddr) < 0)
                M.error("Problem setting offset");
            isOpen = true;
        }
        else if (res == RAMD0)
        {
            pic = new MDevIce(M,"ICEPIC,DEVNO=0,IOM=NONE,PM=NONE");
            // When the device file gave no base address, it is taken from the card through
            // phys2long on a key value.
            if (rdaddr == 0 && rdsize != 0)
            {
                pic.open();
                rdaddr = pic.phys2long(pic.getKeyL(0,129));
                pic.close();
            }
            map = pic.getMap();
            map.mode = 2;
            map.bytes = length;
            map.paddr = getPhysicalAddress();
            map.dev = pic;
            map.devn = null;
            // Paging on the map is enabled only when the OS tag starts with "lin".
            map.setPaged(Shell.ostag.startsWith("lin"));
            isOpen = true;
        }
        return isOpen;
    }

    /**
     * Each 16-byte record holds an 8-byte offset followed by an 8-byte size, so a 48-byte header
     * gives 3 segments. Returns the first segment's device offset.
     */
    private long readDet()
    {
        if (!file.exists() || (file.length() % 16) != 0)
            M.error("Detached header file is invalid");
        int n = (int)(file.length()/16);
        det_ind = 0;
        offs = new long[n];
        sizes = new long[n];
        byte[] b = new byte[16];
        int f = Native.fopen(file.toString(),-1);
        len_tot = 0;
        for (int i=0; i < n; i++)
        {
            Native.freadb(f,b,0,16);
            offs[i] = Convert.unpackX(b,0);
            sizes[i] = Convert.unpackX(b,8);
            len_tot += sizes[i];
        }
        Native.fclose(f);
        return offs[det_ind];
    }

    private long writeDet()
    {
        // Rounds up with integer division; for example, 10000 becomes ((10000+8191)/8192)*8192 =
        // 16384.
        if (res == RAMD0)
        {
        	/* Round the length up to a multiple of 8192 bytes */
        	int cl_size = 8192;
            setLength(((length+cl_size-1)/cl_size)*cl_size);
        }
        // The native call returns the device offset of the new allocation, or a negative value on
        // failure.
        long n = writeDet(h,file.toString(),wlength);
        if (n < 0)
            M.error("Could not allocate "+wlength+" bytes");
        return n;
    }

    /**
     * Grows the allocation by extend bytes, raises the limits to wlength+extend, and resets
     * last_bytes so that isOptimal checks the next transfer again.
     */
    private long updateDet()
    {
        long n = updateDet(h,file.toString(),extend);
        if (n < 0)
            M.error("Could not allocate an additional " +
                     extend+" bytes");
        setLength(wlength + extend);
        last_bytes = -1;
        return n;
    }

    /**
     * Builds a new DMA map of the given size at rdaddr+paddr, so paddr must already point at the
     * new segment. mapOff is reset so that copies start at the segment base.
     */
    private void remap(long bytes)
    {
        map = null;
        map = pic.getMap();
        map.mode = 2;
        map.bytes = bytes;
        map.paddr = getPhysicalAddress();
        map.dev = pic;
        map.devn = null;
        map.setPaged(Shell.ostag.startsWith("lin"));
        mapOff = 0;
    }

    private long getPhysicalAddress()
    {
        return rdaddr + paddr;
    }

    /**
     * A writer first flushes any partly filled staging buffer (bind bytes, non-optimal mode only),
     * then records offset as the final length through finalizeDet.
     */
    public boolean close()
    {
        if (isOpen)
        {
            if (dir == 1)
            {
                if (bind > 0 && !optimal)
                    offset += nativeWriteB(h,b,bind);
                setLength(offset);
                finalizeDet(h,file.toString(),offset);
            }
            if (map != null)
                map.close(10);
        }
        // The native handle is released even when the resource never reached the open state
        // (none without the library).
        if (useNative && h != 0)
            free(h);
        h = 0;
        isOpen = false;
        return true;
    }

    /**
     * RAID0 reads of a Java array. Background reads for the first segment start on the first call.
     * An optimal length reads straight into the caller's array, through a temporary array when pos
     * is not 0.
     */
    public int read(byte[] b, int pos, int n)
    {
        if (res == RAID0)
        {
            if (first_read)
            {
                first_read = false;
                if (launchReads(h,sizes[det_ind]) < 0)
                    M.error("Problem launching threads");
            }
            int r;
            if (isOptimal(n))
            {
                byte[] t = pos == 0 ? b : new byte[n];
                curr_bytes = processRead(t,n);
                if (t != b && curr_bytes > 0)
                    System.arraycopy(t,0,b,pos,curr_bytes);
                offset += curr_bytes;
                return curr_bytes;
            }
            // Non-optimal path: serves bytes from the staging buffer. With rwsize 262144 and n
            // 1000, isOptimal sets bind = curr_bytes = 262144, so the first copy is 0 bytes and
            // the loop refills b. After that bind is 1000, and later calls copy 1000 bytes each
            // until b runs out.
            int sum = 0;
            r = bind + n < curr_bytes ? n : curr_bytes - bind;
            System.arraycopy(this.b,bind,b,pos,r);
            bind += r;
            offset += r;
            sum += r;
            while (sum < n)
            {
                curr_bytes = processRead(this.b,rwsize);
                r = curr_bytes + sum < n ? curr_bytes : n - sum;
                bind = r;
                // Stops when a refill returns nothing and no segments remain.
                if (curr_bytes == 0 && det_ind >= sizes.length)
                    break;
                System.arraycopy(this.b,0,b,pos+sum,r);
                sum += r;
                offset += r;
            }
            return sum;
        }
        else if (res == RAMD0)
        {
            // RAMD0 copies from the mapped memory. At the end of a segment it moves det_ind, paddr
            // and rlength to the next segment and remaps, and stops when none remain.
            int sum = 0;
            int m = 0;
            while (sum < n)
            {
                m = (int)Math.min(n-sum,rlength-offset);
                if (m == 0)
                {
                    if (det_ind+1 >= offs.length)
                        break;
                    det_ind++;
                    paddr = offs[det_ind];
                    setLength(rlength + sizes[det_ind]);
                    remap(sizes[det_ind]);
                    m = (int)Math.min(n-sum,rlength-offset);
                }
                Native.p2ja(map.
                    getVirtualAddress(mapOff,m),0,b,pos+sum,m);
                sum += m;
                offset += m;
                mapOff += m;
            }
            return sum;
        }
        return -1;
    }

    /**
     * Reads into a native address. The first call fixes xfer, checks stripe alignment against
     * extend and any pending seek remainder, forces the optimal mode and starts the background
     * reads.
     */
    public int read(long b, int pos, int n)
    {
        if (res == RAID0)
        {
            if (xfer < 0)
            {
                xfer = n;
                isNative = true;
                if ((xfer%stripe_size) != 0 && xfer < len_tot)
                    M.error("Read transfer lengths must be evenly disivible by " +
                            stripe_size);
                else if (xfer > extend)
                    M.error("Transfer length ("+xfer+
                            ") cannot be greater than extend size (" +
                             extend+")");
                else if (seek_rem != 0)
                    M.error("Cannot perform a seek not aligned to " +
                             stripe_size+" in native read");
                optimal = true;
                if (launchReads(h,sizes[det_ind]) < 0)
                    M.error("Problem launching threads");      
            }
            int m = (int)Math.min(n,rlength-offset);
            // At the end of a segment, the running reads are joined before the native offset moves
            // to the next segment and new reads are launched.
            if (m == 0)
            {
                if (det_ind+1 < offs.length)
                {
                    if (joinReads(h) < 0)
                        M.error("Problem joining threads");
                    det_ind++;
                    setLength(rlength + sizes[det_ind]);
                    if (setOffset(h,offs[det_ind]) < 0)
                        M.error("Problem setting offset");
                    if (launchReads(h,sizes[det_ind]) < 0)
                        M.error("Problem launching threads");
                    m = (int)Math.min(n,rlength-offset);                    
                }

            }
            int r = nativeRead(h,b+pos,m);
            // Native transfers must return exactly the requested count; a short count is reported
            // as an error.
            if (r != m)
                M.error("I/O error");
            offset += r;
            return r;
        }
        else if (res == RAMD0)
        {
            int sum = 0;
            int m = 0;
            while (sum < n)
            {
                // Same segment walk as the RAMD0 array read; length and rlength are equal here
                // because setLength sets both.
                m = (int)Math.min(n-sum,length-offset);
                if (m == 0)
                {
                    if (det_ind+1 >= offs.length)
                        break;
                    det_ind++;
                    paddr = offs[det_ind];
                    setLength(length + sizes[det_ind]);
                    remap(sizes[det_ind]);
                    m = (int)Math.min(n-sum,length-offset);
                }
                 Native.p2p(map.
                    getVirtualAddress(mapOff,m),0,b,pos+sum,m);
                sum += m;
                offset += m;
                mapOff += m;
            }
            return sum;
        }
        return -1;
    }

    /**
     * Writes from a native address. The first call fixes xfer and rounds extend to a multiple of
     * n; for example, extend 1,000,000 with n 262144 gives round(3.81) = 4, so extend becomes
     * 1,048,576.
     */
    public int write(long b, int pos, int n)
    {
        if (res == RAID0)
        {
            if (xfer < 0)
            {
                xfer = n;
                isNative = true;
                if ((n%stripe_size) != 0 && n < length)
                    M.error("Write transfer length ("+ n +
                            ") must be an even multiple of " +
                            stripe_size);
                else if (n > extend)
                    M.error("Transfer length ("+n+
                            ") cannot be greater than extend size (" +
                             extend+")");
                else if (seek_rem != 0)
                    M.error("Cannot perform a seek not aligned to " +
                             stripe_size+" in native write");
                optimal = true;
                extend = n*Math.round(extend/(xfer*1.0));
            }
            int m = (int)Math.min(n,wlength-offset);
            // When the allocation is full, pending writes are joined, the allocation grows and the
            // native offset moves to the new space.
            if (m == 0)
            {
                if (joinWrites(h) < 0)
                    M.error("Trouble joining threads");
                long z = updateDet();
                if (setOffset(h,z) < 0)
                    M.error("Problem setting offset");
                m = (int)Math.min(n,wlength-offset);
            }
            else if (m != xfer && m % stripe_size != 0)
                if (m + offset != length)
                     M.error("IceResource alignment problem");
            int r = nativeWrite(h,b+pos,m);
            if (r != m)
                M.error("I/O problem");
            offset += r;
            return r;
        }
        else if (res == RAMD0)
        {
            // RAMD0 grows the allocation when it is full and remaps onto the new extend bytes
            // before copying continues.
            int sum = 0;
            int m = 0;
            while (sum < n)
            {
                m = (int)Math.min(n-sum,wlength-offset);
                if (m == 0)
                {
                    paddr = updateDet();
                    remap(extend);
                    m = (int)Math.min(n-sum,wlength-offset);
                }
                Native.p2p(b,pos+sum,map.
                    getVirtualAddress(mapOff,m),0,m);
                sum += m;
                offset += m;
                mapOff += m;
            }
            return sum;
        }
        return -1;
    }

    /**
     * Writes from a Java array. An optimal length goes straight to processWrite, through a copy
     * when pos is not 0. In the staging path, offset advances only through processWrite.
     */
    public int write(byte[] b, int pos, int n)
    {
        if (res == RAID0)
        {
            int r;
            if (isOptimal(n))
            {
                curr_bytes = processWrite(pos == 0 ? b : Arrays.copyOfRange(b,pos,pos+n),n);
                return curr_bytes;
            }
            // Example with rwsize 262144 and n 1000: calls fill b 1000 bytes at a time until bind
            // reaches 262000. The next call copies 144 bytes to fill b, flushes it, and puts the
            // remaining 856 bytes at the start of b.
            int sum = 0;
            r = bind + n < rwsize ? n : rwsize - bind;
            System.arraycopy(b,pos,this.b,bind,r);
            bind += r;
            sum += r;
            while (sum < n)
            {
                curr_bytes = processWrite(this.b,rwsize);
                r = sum + rwsize < n ? rwsize : n - sum;
                bind = r;
                System.arraycopy(b,pos+sum,this.b,0,r);
                sum += r;
            }
            return sum;
        }
        else if (res == RAMD0)
        {
            int sum = 0;
            int m = 0;
            while (sum < n)
            {
                m = (int)Math.min(n-sum,wlength-offset);
                if (m == 0)
                {
                    paddr = updateDet();
                    remap(extend);
                    m = (int)Math.min(n-sum,wlength-offset);
                }
                 Native.ja2p(b,pos+sum,map.
                    getVirtualAddress(mapOff,m),0,m);
                sum += m;
                offset += m;
                mapOff += m;
            }
            return sum;
        }
        return -1;
    }

    /**
     * A seek to the current offset does nothing. A RAID0 writer only moves offset.
     */
    public boolean seek(long off)
    {
        if (off == offset)
            return true;
        if (res == RAID0)
        {
            if (dir == -1) //read
            {
                // Seeking a reader back to 0 clears the state, reopens the resource (which reloads
                // the header) and launches reads again.
                if (off == 0) //loop
                {
                    if (len_tot % stripe_size != 0 && isNative)
                        M.error("File size must be evenly divisible by " +
                                 stripe_size+" for looped playback");
                    seek_rem = 0;
                    offset =
                    length =
                    wlength = 0;
                    optimal = true;
                    offs = null;
                    sizes = null;
                    b = null;
                    last_bytes = 
                    curr_bytes =
                    bind = -1;
                    paddr = -1;

                    close();
                    if (!open())
                        return false;
                    if (launchReads(h,sizes[det_ind]) < 0)
                        return false;
                }
                else
                {
                    if (off >= length)
                    {
                        // Moves det_ind forward until off falls inside the cumulative length, then
                        // points the native reader at that segment.
                        while (off >= length && det_ind+1 < sizes.length)
                        {
                            offset = length;
                            det_ind++;
                            setLength(length + sizes[det_ind]);
                        }
                        if (setOffset(h,offs[det_ind]) < 0)
                            M.error("Problem setting offset");
                    }
                    // The native seek returns the part of rel it could not move. For example, rel
                    // 100000 with a return of 34464 means 65536 bytes were skipped: the segment
                    // size shrinks by that amount and processRead drops the other 34464 bytes.
                    long rel = off - offset;
                    seek_rem = seek(h,rel);
                    sizes[det_ind] -= rel - seek_rem;
                    offset = off - seek_rem;
                }
            }
            else //write
                offset = off;
            return true;
        }
        else if (res == RAMD0)
        {
            if (dir == -1 && off >= length)
            {
                while (off >= length && det_ind+1 < sizes.length)
                {
                    det_ind++;
                    setLength(length + sizes[det_ind]);
                }
            }
            // A writer has no segment table. mapOff is the position inside the segment being
            // written, so it moves by as much as offset does.
            if (dir > 0) //write
            {
                mapOff += off - offset;
                offset = off;
                return true;
            }
            // length-sizes[det_ind] is the file position where the current segment starts. For
            // example, with sizes {1000,2000} and off 1500, det_ind becomes 1, length becomes
            // 3000, and paddr is offs[1]+500.
            paddr = offs[det_ind] +
                    (off - (length-sizes[det_ind]));
            remap(sizes[det_ind]);
            offset = off;
            return true;
        }
        return false;
    }

    /**
     * Adds up the size fields of every header file under rdpath whose length is a multiple of 16.
     * It reports totals in units of 1,000,000 bytes; for example, rdsize 2,000,000,000 with
     * 500,000,000 used gives TMBY 2000, FMBY 1500 and USED 25.
     */
    public Table getStatFS()
    {
        String files[] = M.io.listFiles(rdpath,"*","det");
        int n = files.length;
        long tmby = 0;
        byte[] b = new byte[16];
        for (int i=0; i < n; i++)
        {
            File f = new File(rdpath+files[i]);
            if ((f.length() % 16) != 0)
                continue;
            int fh = Native.fopen(f.toString(),-1);
            int r = Native.freadb(fh,b,0,16);
            while (r == 16)
            {
                tmby += Convert.unpackX(b,8);
                r = Native.freadb(fh,b,0,16);
            }
            Native.fclose(fh);
        }
        long t = rdsize/1000000L;
        long f = t - tmby/1000000L;
        int p = (int)(100 - 100*f/t);

        String list = "{PATH="+rdpath+",FILES="+n+",TMBY="+t+",FMBY="+f+",USED="+p+"}";
        return new Table(list);
    }
    
    /**
     * Takes the directory part of the URL, finds the first AUX table value that starts with it,
     * and uses the token that Parser returns at index 2 as the config file path.
     */
    private boolean parseAux()
    {
        String p = urlstr.substring(0,urlstr.lastIndexOf("/"));
        Table t = (Table)M.results.get("AUX");
        String v = null;
        Table.Iterator i = t.iterator();
        while (v == null && i.getNext())
        {
            String w = i.value.toString();
            if (w.startsWith(p))
                v = w;
        }
        if (v == null)
            M.error("AUX entry " + p + " is not found");
        config = new Parser(v).get(2);
        return true;
    }

    /**
     * Each key's value is read from a fixed position just past the key and one separator. NMPATH,
     * DMSETUP and EXTEND each set one bit in got, and all three bits (7) plus a known TYPE are
     * required. An exception makes it return false.
     */
    private boolean parseConf()
    {
        res = -1;
        extend = -1;
        String line;
        devn = rdpath = "";
        int got = 0;
        try
        {
            FileReader fr = new FileReader(config);
            BufferedReader br = new BufferedReader(fr);
            while ((line = br.readLine()) != null)
            {
                if (line.toUpperCase().startsWith("TYPE"))
                {
                    res = line.contains("RAID") ? RAID0 :
                          line.contains("RAMD") ? RAMD0 : -1;
                }
                else if (line.toUpperCase().startsWith("NMPATH"))
                {
                    rdpath = line.substring(7) + "/";
                    got |= 0x1;
                }
                else if (line.toUpperCase().startsWith("DMSETUP"))
                {
                    devn = line.substring(8);
                    got |= 0x2;
                }
                else if (line.toUpperCase().startsWith("EXTEND"))
                {
                    extend = Convert.s2xl(line.substring(7));
                    got |= 0x4;
                }
            }
            if (res == -1 || got != 7)
                M.error("Incorrect config file. Refer to nxm.data.icefs1.conf " +
                         "for an example config file");
            // RAMD0 needs an extend of at least 16,777,216 bytes.
            if (res == RAMD0 && extend < (1<<24))
                extend = (1<<24);
            br.close();
            fr.close();
        }
        catch (Exception ex)
        {
            return false;
        }
        return true;
    }

    public String toString()
    {
        return "IceResource : "+getURL();
    }

    /**
     * The length is checked again only while the mode is still optimal and n has changed. A length
     * that is not a multiple of rwsize is still optimal if it ends the file exactly. For example,
     * with rwsize 262144, n 524288 is optimal and n 1000 is not, unless offset+1000 equals the
     * total length. Once non-optimal, it allocates the staging buffer and stays non-optimal.
     */
    private boolean isOptimal(int n)
    {
        if (optimal && n != last_bytes)
        {
            last_bytes = n;
            optimal = false;
            if ((n % rwsize != 0) && (n + offset != getTotalLen()))
            {
                M.warning("/TL="+n+" is sub-optimal (multiples of " +
                           stripe_size+" are optimal)");
                curr_bytes = rwsize;
                // A reader starts with bind at the end of the buffer, so the first read triggers a
                // refill; a writer starts filling at 0.
                bind = dir == -1 ? curr_bytes : 0;
                b = new byte[rwsize];
                return false;
            }
            optimal = true;
            return true;
        }
        return optimal;
    }

    /**
     * At the end of a segment it joins the reads and moves to the next segment if there is one;
     * otherwise m stays 0. Any pending seek remainder is then cut from the front of the data. For
     * example, seek_rem 34464 with r 262144 shifts the data down and returns 227680.
     */
    private int processRead(byte[] b, int n)
    {
        int m = (int)Math.min(n,rlength-offset);
        if (m == 0)
        {
            if (joinReads(h) < 0)
                M.error("Problem joining threads");
            det_ind++;
            last_bytes = -1;
            if (det_ind < sizes.length)
            {
                setLength(rlength + sizes[det_ind]);
                if (setOffset(h,offs[det_ind]) < 0)
                    M.error("Problem setting offset");
                if (launchReads(h,sizes[det_ind]) < 0)
                    M.error("Problem launching threads");
                m = (int)Math.min(n,rlength-offset);
            }
        }
        int r = nativeReadB(h,b,m);
        if (seek_rem > 0)
        {
            if (seek_rem >= r)
            {
                offset += r;
                seek_rem -= r;
                r = 0;
            }
            else
            {
                System.arraycopy(b,seek_rem,b,0,r-seek_rem);
                offset += seek_rem;
                r -= seek_rem;
                seek_rem = 0;
            }
        }
        return r;
    }

    /**
     * When the allocation is full, extend is rounded to a multiple of n before the writes are
     * joined and the allocation grows, so that each added block holds whole transfers.
     */
    private int processWrite(byte[] b, int n)
    {
        int m = (int)Math.min(n,wlength-offset);
        if (m == 0)
        {
            extend = n*Math.round(extend/(n*1.0));
            if (joinWrites(h) < 0)
                M.error("Trouble joining threads");
            long z = updateDet();
            last_bytes = -1;
            if (setOffset(h,z) < 0)
                M.error("Problem setting offset");
            m = (int)Math.min(n,wlength-offset);
        }
        int r = nativeWriteB(h,b,m);
        offset += r;
        return r;
    }

    public long getDeviceSize()
    {
        return rdsize;
    }

    public String getPath()
    {
        return rdpath;
    }

    public int getStripeSize()
    {
        return stripe_size;
    }

    public int getNumDevs()
    {
        return ndevs;
    }

    /**
     * Sum of all segment sizes for a reader; a writer has no table and returns length.
     */
    public long getTotalLen()
    {
        if (sizes == null)
            return length;
        long r = sizes[0];
        for (int i=1; i < sizes.length; ++i)
            r += sizes[i];
        return r;
    }

    /**
     * Returns -1 when the native library cannot be loaded.
     */
    public static long malloc(long len)
    {
        if (load())
            return malloc_buf(len);
        else
        {
            System.out.printf("Problem opening library!!!!!!!!!!!\n");
            return -1;
        }
    }

    public static int free_mem(long addr)
    {
        return free_buf(addr);
    }

}
