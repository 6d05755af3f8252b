package nxm.sys.prim;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.SDDSPacket;

//---------------------------------------------- class sourcesdds
/**
 * sourcesdds expects an sdds file at the input and
 * optionally strips the sdds packets from the output.
 */
public class sourcesdds extends Primitive {
    private DataFile hi, ho;
    private Data data;
    private SDDSPacket pkho;
    private SDDSPacket pkh = new SDDSPacket();
    private boolean strip, swap, live;
    //------------------------------------------------ open
    public int open(){
        hi = MA.getDataFile("IN","1000","SN,SB,SI",0);
        // Recorded on open, but not read afterwards.
        live = hi.getURL().startsWith("udp://");
        hi.open();

        ho = MA.getDataFile("OUT",hi,0);
        ho.open();
        // The output is opened before this check, so the output file already exists when the error
        // is reported.
        if(hi.getPacketHandler()==null)
            M.error("Input is not an SDDS formatted file");

        strip = MA.getState("/STRIP",true);
        // Clearing the handler makes the output carry raw samples without the SDDS headers.
        if(strip)
            ho.setPacketHandler(null);      // drop packet header

        // number of elements in 1 kbyte
        xfer = (int)(1024/hi.dbpe);
        data = hi.getDataBuffer(xfer);      // get data buffer
        // 2-byte data in a little-endian representation is swapped to big-endian before it is
        // written out.
        swap = (data.bps==2 && !Convert.isBigEndian(data.rep));

        return 0;
    }
    //--------------------------------------------------- process
    public int process(){
        int n;

        n = hi.read(data);      // input a packet
        if(n>0){
            if(swap)
                Convert.swap2(data.buf,0,n);
            ho.write(data);
        } 
		else if(n==0)
			return -1;
        else
            return 9;
        return 0;
    }
    //-------------------------------------------------- close
    public int close(){
        hi.close();
        ho.close();
        return 0;
    }
}
