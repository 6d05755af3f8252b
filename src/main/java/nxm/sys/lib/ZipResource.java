package nxm.sys.lib;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * I/O resource over another resource whose bytes from a start offset on are a zlib stream: reads
 * there give the inflated bytes, writes there are deflated. Offsets given to this resource count
 * the bytes below the start as they are in the other resource, and from the start on the
 * uncompressed bytes (offset start+n is byte n of the uncompressed data). Bytes below the start
 * are read and written straight through.
 * <p>
 * A buffer may be set over a range of offsets ({@link #setBuffer}): reads and writes there go to
 * the buffer only, e.g. to gather data that is written out in another layout later.
 * <p>
 * Reading may seek anywhere (seeking back starts the inflation again); writing goes forward only.
 * The other resource is opened and closed by its owner.
 */
public class ZipResource extends IOResource {

  private static final int CHUNK = 8192;

  private final IOResource base;
  private final long start;
  /**
   * A length of 0 means the compressed bytes run to the end of the other resource, so reading
   * stops only when that resource has no more bytes.
   */
  private final long zlength;

  private Inflater inflater;
  private Deflater deflater;
  private final byte[] zbuf = new byte[CHUNK];
  private long zin = 0;         // compressed bytes taken from the other resource
  private long zout = 0;        // uncompressed bytes given out by the inflater or to the deflater
  private boolean finished = false;

  private byte[] buffer;
  private long bufOff;
  private int bufLen;

  /**
   * @param base the resource holding the compressed bytes (open)
   * @param start the offset in base where the compressed bytes begin
   * @param length the number of compressed bytes, 0 for all to the end of base
   */
  public ZipResource(IOResource base, long start, int length) {
    this.base = base;
    this.start = start;
    this.zlength = length;
    setContext(base.getContext());
    setDir(base.getDir());
    setType(base.getType());
    setURL(base.getURL());
    // The other resource is opened and closed by its owner, so this one counts as open as soon as
    // it exists.
    isOpen = true;
  }

  /**
   * Serves a range of offsets from a buffer instead of the stream.
   * @param buf the buffer
   * @param offset the offset of its first byte
   * @param len the number of bytes of the range
   */
  public void setBuffer(byte[] buf, long offset, int len) {
    buffer = buf;
    bufOff = offset;
    bufLen = len;
  }

  /** @return the buffer set by {@link #setBuffer}, or null */
  public byte[] getBuffer() {
    return buffer;
  }

  /**
   * Ends the compressed stream written so far (no more data can be written to it).
   * @return the offset in the other resource just past the compressed bytes
   */
  public long getCompressedOffset() {
    finishDeflate();
    return start + zin;
  }

  @Override
  public boolean exists() {
    return base.exists();
  }

  @Override
  public boolean open() {
    isOpen = true;
    return true;
  }

  @Override
  public boolean close() {
    // This writes out the bytes still held in the deflater and the end of the stream; closing
    // without it would leave the compressed data cut short.
    finishDeflate();
    if (inflater != null) inflater.end();
    inflater = null;
    isOpen = false;
    return true;
  }

  @Override
  public boolean seek(long off) {
    offset = off;
    return true;
  }

  @Override
  public long getLength() {
    return base.getLength();
  }

  @Override
  public int read(byte[] b, int off, int len) {
    if (len <= 0) return 0;
    int n;
    if (inBuffer(offset)) {
      // The count stops at the end of the buffer range: with bufOff 100, bufLen 50, offset 140 and
      // len 20, only 10 bytes are copied.
      n = (int)Math.min(len, bufOff + bufLen - offset);
      System.arraycopy(buffer, (int)(offset - bufOff), b, off, n);
    } else if (offset < start) {
      // A read below the start stops at the start, so a read crossing it returns a short count and
      // the next read gives the inflated bytes.
      n = base.read(b, off, (int)Math.min(capToBuffer(offset, len), start - offset), offset);
    } else {
      n = inflate(b, off, capToBuffer(offset, len), offset - start);
    }
    // At the end of the stream (-1) the offset stays where it is.
    if (n > 0) offset += n;
    return n;
  }

  @Override
  public int write(byte[] b, int off, int len) {
    if (len <= 0) return 0;
    int n;
    if (inBuffer(offset)) {
      n = (int)Math.min(len, bufOff + bufLen - offset);
      System.arraycopy(b, off, buffer, (int)(offset - bufOff), n);
    } else if (offset < start) {
      n = base.write(b, off, (int)Math.min(capToBuffer(offset, len), start - offset), offset);
    } else {
      n = deflate(b, off, capToBuffer(offset, len), offset - start);
    }
    if (n > 0) offset += n;
    // the rest of a write that crossed the start of the stream or the end of the buffer
    if (n > 0 && n < len) {
      int m = write(b, off + n, len - n);
      return (m > 0) ? n + m : n;
    }
    return n;
  }

  private boolean inBuffer(long pos) {
    return buffer != null && pos >= bufOff && pos < bufOff + bufLen;
  }

  /** Limits len so that bytes from pos on stop at the start of the buffer range. */
  private int capToBuffer(long pos, int len) {
    return (buffer != null && pos < bufOff) ? (int)Math.min(len, bufOff - pos) : len;
  }

  /** Inflates len bytes at uncompressed position rel; -1 at the end of the stream. */
  private int inflate(byte[] b, int off, int len, long rel) {
    try {
      // An Inflater cannot go back, so seeking back starts again from the first compressed byte.
      if (inflater == null || rel < zout) {
        if (inflater != null) inflater.end();
        inflater = new Inflater();
        zin = 0;
        zout = 0;
      }
      byte[] skip = null;
      // Seeking forward inflates the skipped bytes into a scratch chunk and drops them.
      while (zout < rel) {
        if (skip == null) skip = new byte[CHUNK];
        int m = inflateSome(skip, 0, (int)Math.min(skip.length, rel - zout));
        if (m < 0) return -1;
      }
      int tot = 0;
      while (tot < len) {
        int m = inflateSome(b, off + tot, len - tot);
        if (m < 0) break;
        tot += m;
      }
      // A read that reaches the end after some bytes returns those bytes; -1 comes only when
      // nothing was read.
      return (tot > 0) ? tot : -1;
    } catch (DataFormatException e) {
      throw new MidasException("ZipResource: invalid compressed data in " + getURL() + ": " + e.getMessage(), e);
    }
  }

  /** Inflates some bytes, feeding the inflater as needed; -1 at the end of the stream. */
  private int inflateSome(byte[] b, int off, int len) throws DataFormatException {
    while (true) {
      int m = inflater.inflate(b, off, len);
      if (m > 0) {
        zout += m;
        return m;
      }
      // A stream that asks for a preset dictionary is treated as ended.
      if (inflater.finished() || inflater.needsDictionary()) return -1;
      if (inflater.needsInput()) {
        int want = CHUNK;
        // With a length given, no more than zlength compressed bytes are taken; want 0 marks the
        // end.
        if (zlength > 0) want = (int)Math.min(want, zlength - zin);
        int r = (want > 0) ? base.read(zbuf, 0, want, start + zin) : -1;
        if (r <= 0) return -1;
        zin += r;
        inflater.setInput(zbuf, 0, r);
      }
    }
  }

  /** Deflates len bytes that must follow those written before. */
  private int deflate(byte[] b, int off, int len, long rel) {
    if (finished) throw new MidasException("ZipResource: compressed stream of " + getURL() + " already ended");
    // The deflater only appends, so after 1000 bytes written at the start the next write must be
    // at start+1000.
    if (rel != zout) {
      throw new MidasException("ZipResource: can only append to the compressed stream of " + getURL()
          + " (at " + (start + zout) + ", not " + (start + rel) + ")");
    }
    if (deflater == null) deflater = new Deflater();
    deflater.setInput(b, off, len);
    while (!deflater.needsInput()) drain();
    zout += len;
    return len;
  }

  private void drain() {
    int m = deflater.deflate(zbuf, 0, zbuf.length);
    if (m > 0) {
      if (base.write(zbuf, 0, m, start + zin) != m) {
        throw new MidasException("ZipResource: could not write compressed data to " + getURL());
      }
      zin += m;
    }
  }

  private void finishDeflate() {
    if (deflater == null || finished) return;
    // The loop after finish() writes the end of the stream; finished then stops any later write.
    deflater.finish();
    while (!deflater.finished()) drain();
    deflater.end();
    finished = true;
  }
}
