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
}
