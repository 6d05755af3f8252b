/*
 * Reads a resource as a headerless data file of signed bytes, building its header in memory from
 * the resource length.
 */
package nxm.sys.lib;

/**
 *     Data file read as headerless raw signed bytes.
 */
public class BinaryFile extends DataFile {

    @Override
    public String getVersion() {
        return "BIN";
    }

    @Override
    protected void readHeader() {
        for (int j=0; j<512; j++) {
        	hb[j] = 0;
        }
        initMain();
        setFormat("SB");
        setXUnits(1);
        // With no header on disk, the data starts at byte zero and spans the whole resource.
        setDataStart(0.0);
        setDataSize(io.getLength());
    }
}
