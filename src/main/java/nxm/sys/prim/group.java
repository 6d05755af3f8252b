/*
 * Joins several input files side by side into one output file whose record holds the fields of
 * every input, in argument order. open() builds the output record layout from each input in turn:
 * it copies subrecords or components, or makes one subrecord per element for other inputs. It then
 * sizes the output to the shortest input and picks the shared transfer count iper. Each process()
 * call reads iper elements from every input and places each input's bytes at a running column
 * offset in the output record before writing. It returns 9 once any input reads nothing.
 */
package nxm.sys.prim;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.DataOp;
import nxm.sys.lib.Primitive;

public class group extends Primitive {
    
    /**
     * Index idx of hi and dbi is the input taken from argument idx+2, and that order also sets the
     * column order in the output record.
     */
    private DataFile ho, hi[];
    private Data dbo, dbi[];
    private int nrec, rlen, nfiles, iper;

    public int open() {
        nfiles = MA.nargs-1;
        hi = new DataFile[nfiles];
        dbi = new Data[nfiles];
        
        boolean warn = MA.getState("/WARN", true);
        double minSize = 0;
        
        for (int idx=0; idx<nfiles; ++idx) {
            DataFile dataFile = MA.getDataFile(MA.getKey(idx+2), "1000,2000,3000,5000", "", 0);
            dataFile.open();
            
            if (idx==0) {
                // The output is modelled on the first input, then its subrecord list and record
                // length are cleared so the loop can rebuild the layout from every input, the
                // first one included.
                ho = MA.getDataFile("OUT", dataFile, 0);
                ho.setSubSize(0);
                ho.setRecLength(0);
                
                // Only a first input of type class 3 or 5 keeps its type; any other gives a 3000
                // output so it can hold subrecords.
                if ((dataFile.typeClass!=3) && (dataFile.typeClass!=5))
                    ho.setType(3000);
            }
            
            if (dataFile.typeClass==3) {
                // copy each sub-record
                for (int f=0; f<dataFile.getSubSize(); ++f) {
                    String uniqueRecName = ho.getUniqueRecName("SR00", ho.getSubSize()+1, dataFile.getRecName(f), warn);
                    ho.addSubRec(uniqueRecName, dataFile.getRecFormat(f));
                } 
            }
            else if (dataFile.typeClass==5) {
                // copy each component
                for (int f=0; f<dataFile.getSubSize(); ++f) {
                    String uniqueRecName = ho.getUniqueRecName("SR00", ho.getSubSize()+1, dataFile.getRecName(f), warn);
                    ho.addComp(uniqueRecName, dataFile.getCompFormat(f), dataFile.getCompType(f), dataFile.getCompUnits(f));
                }
            }
            else {
                // A class 2 input adds one subrecord per element of its subsize, a class 1 input
                // adds just one, each in the input's own format.
                if (dataFile.typeClass==2)
                    nrec = dataFile.getSubSize();
                else
                    nrec = 1;
                
                for (int f=0; f<nrec; ++f) {
                    // Unlike the branches above, no input record name is passed here, only the
                    // SR00 pattern and the next index.
                    String uniqueRecName = ho.getUniqueRecName("SR00", ho.getSubSize()+1, null, warn);
                    ho.addSubRec(uniqueRecName, dataFile.getFormat());
                }
            }
            
            // minSize ends as the smallest input size; e.g. sizes 100, 80 and 120 give an
            // 80-element output.
            if ((idx==0) || (dataFile.getSize() < minSize))
                minSize = dataFile.getSize();
                
            hi[idx] = dataFile;
        }
        
        ho.setSize(minSize);
        ho.open(2);

        // rlen is the output element length ho.dbpe, and the default transfer count keeps one
        // block near 16384 bytes, e.g. rlen 24 gives 682 records per call.
        rlen = (int) ho.dbpe;
        iper = MA.getL("/TL", 16384/rlen);

        dbo = ho.getDataBuffer(iper);
        for (int idx=0; idx<nfiles; ++idx) 
            dbi[idx] = hi[idx].getDataBuffer(iper);

        return 0;
    }

    public int process() {
        int rem, col = 0;
        for (int f=0; f<nfiles; ++f) {
            rem = hi[f].read(dbi[f]);
            if (rem<=0) 
                return 9;
            // iper is lowered to a short read and, being a field, stays lowered for the write
            // below and every later call.
            if (rem < iper)
                iper = rem;
            int n = (int) hi[f].dbpe;
            // Each input's n-byte element goes to column col of an rlen-long output record, and
            // col sums the widths before it, so inputs of 8 and 16 bytes land at 0 and 8 with rlen
            // 24.
            DataOp.copy(dbi[f], 0, n, dbo, col, rlen, n, iper);
            col += n;
        }
        ho.write(dbo, iper);
        return 0;
    }

    public int close () {
        ho.close();
        for (int idx=0; idx<nfiles; ++idx)
            hi[idx].close();
        return 0;
    }

}
