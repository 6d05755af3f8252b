/*
 * Sorts a file's records in three steps driven by the stage field, one step per call to process.
 * Each record is first read into memory, then sorted once with a RecordComparator built from the
 * KEYS list, then written out in sorted order by index. Process returns 9 after the last record is
 * written, and open must run first.
 */
package nxm.sys.prim;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.RecordComparator;
import nxm.sys.lib.Table;

/**
 * Sort the records of a file by the given keys.
 */
public class sort extends Primitive {
    private DataFile inputFile;
    private DataFile outputFile;
    private Vector<Table> records;
    private Comparator<Object> sorter;
    private int recordLength;
    private int readIndex;
    private int writeIndex;
    private int recordCount;
    private int stage;

    private static final int STAGE_READ = 1;
    private static final int STAGE_SORT = 2;
    private static final int STAGE_WRITE = 3;

    public int open(){
        // open I/O streams
        inputFile = MA.getDataFile("IN");
        inputFile.open();
        outputFile = MA.getDataFile("OUT",inputFile,2);
        outputFile.open();

        // setup general record comparison
        recordLength = inputFile.getRecLength();
        // The size is cast to int, so it caps how many records the read stage loads.
        recordCount  = (int) inputFile.getSize();
        stage        = STAGE_READ;
        records      = new Vector<Table>();
        readIndex    = 0;
        writeIndex   = 0;

        // determine the sort order from keys
        String[] keyParts = MA.getS("KEYS").split("[|]");
        for(int i=0; i<keyParts.length; i++) {
            keyParts[i] = keyParts[i].trim().toUpperCase();
        }

        // strip the sort direction prefix from the first key
        String key = keyParts[0];
        if(key.startsWith("-")) {
            key = key.substring(1);
        }
        if(key.startsWith("+")) {
            key = key.substring(1);
        }

        // get the record position of the key
        int keyOffset = -1;
        // Only the first key is checked against the record names.
        for(int n=0; n<inputFile.getSubSize(); n++) {
            if(inputFile.getRecName(n).equalsIgnoreCase(key)) {
                keyOffset = n;
                break;
            }
        }
        if(keyOffset > -1) {
            sorter = new RecordComparator(keyParts);
        } else {
            M.error("SORT: Could not find record " + keyParts[0] + " in file "+inputFile.getURL());
        }
        return 0;
    }

    public int process() {
        int rc = 0;
        switch(stage) {
            // The call that finds every record read only switches the stage and returns 0, so
            // sorting happens on the next call.
            case STAGE_READ: // read a record
                if(readIndex < recordCount) {
                    records.add(inputFile.getDataTable(readIndex));
                    readIndex++;
                } else {
                    stage = STAGE_SORT;
                }
            break;
            case STAGE_SORT: // sort the records
                Collections.sort(records, sorter);
                stage = STAGE_WRITE;
            break;
            case STAGE_WRITE: // write a record
                // Output is written at the same index order the sorted vector holds.
                if(writeIndex < records.size()) {
                    outputFile.setData(writeIndex, records.get(writeIndex));
                    writeIndex++;
                } else {
                    rc = 9; // end of file
                }
            break;
            default:
                throw new RuntimeException("sort.process(): invalid stage (" + stage + ")");
        }
        return rc;
    }
    public int close(){
        inputFile.close();
        outputFile.close();
        return 0;
    }
}
