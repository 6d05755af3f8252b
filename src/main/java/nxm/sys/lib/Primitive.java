package nxm.sys.lib;

import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;

public class Primitive extends Command implements DataTypes, Constants {
    public int bufSize = 32768;
    public int xfer = 1024;
    public double todo = -1;
    
    public int todo(){
        int send;
        if(todo < 0) send = xfer;
        else if (todo > xfer) send = xfer;
        else send = (int)todo;
        todo -= send;
        return(send);
    }
    
    public void todo(double bytes){
        todo = bytes;
    }
    
    public boolean isPipable(){
        return(true);
    }

    /**
     * Tells how many transfers the primitive can make now without waiting for one of the pipes
     * of its context (see Pipe.transfersReady); Integer.MAX_VALUE when it has none. A primitive
     * that knows the length of its transfers tells it itself (as FFT does).
     */
    public int processReady(){
        int n = Integer.MAX_VALUE;
        if (M == null || M.pipes == null) return n;
        for (String key : M.pipes.getKeys()) {
            Object p = M.pipes.get(key);
            if (p instanceof Pipe) n = Math.min(n, ((Pipe)p).transfersReady(this));
        }
        return n;
    }
}
