package nxm.sys.inc;

import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;

/** Packet handler interface for a {@link DataFile}. */
public interface PacketHandler
  {
/** Returns the configuration of the handler for the given file. */
    abstract public String getConfiguration(DataFile fp);

/** Sets the current filename of the handler. */
    abstract public void setFileName(DataFile fp, FileName newName);

/** Returns the natural data offset for the given data offset. */
    abstract public double naturalDataOffset(DataFile fp, double index);

/** Converts the given data offset into the packet offset. */
    abstract public double dataToPacketOffset(DataFile fp, double index);

/** Converts the given packet offset into the data offset. */
    abstract public double packetToDataOffset(DataFile fp, double index);

/** Opens the handler for the given {@code DataFile}. */
    abstract public void open(DataFile fp);

/** Seeks to the given position in the given {@code DataFile}. */
    abstract public void seek(DataFile fp, double pos);

/** Reads data from the given {@code DataFile}. */
    abstract public int read(DataFile fp, byte[] buf, int off, int max, long pos);

/** Writes data to the given {@code DataFile}. */
    abstract public int write(DataFile fp, byte[] buf, int off, int max, long pos);

/** Closes the handler for the given {@code DataFile}. */
    abstract public void close(DataFile fp);

    /**
     * hasHeader and listHeader describe the packet header, if there is one.
     */
    abstract public boolean hasHeader();

    abstract public String listHeader();

    /**
     * Returns a separate handler, so one handler can serve several files.
     */
    abstract public PacketHandler cloneOf();

  };
