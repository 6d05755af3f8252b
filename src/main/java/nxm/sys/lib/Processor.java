/*
 * Runs a set of commands on one thread by polling. open makes an empty command list, and run calls
 * process until the state becomes 9 or 10, then close sets each listed command's state to 9. Each
 * process pass gives every command one turn, and an idle pass makes run sleep briefly. Since open
 * replaces the list, commands added before it are dropped.
 */
package nxm.sys.lib;

import nxm.sys.inc.Commandable;
import nxm.sys.inc.IDable;
import nxm.sys.inc.MessageHandler;

public class Processor implements IDable, MessageHandler, Commandable {

    public String id; // processor id
    public String address;
    public int state = 0;
    public KeyVector commands; // processor manifest

    public int open(){
        commands = new KeyVector(16);
        return 2;
    }

    public void run(){
        state = 0;
        state = open();
        for( ; (state != 9) &&
               (state != 10); ){
            if (process() == -1) Time.sleep(.0125);
        }
        state = close();
    }

    /**
     * Returns 0 if any command returned something other than -1 or 8, else -1, which run treats as
     * idle and answers with a 0.0125-second sleep.
     */
    public int process(){
        int probably_done = -1;
        for(int queue=0; queue < commands.size(); queue++){
            Command cmd = (Command)commands.get(queue);
            if(cmd.state == 9 || cmd.state == 10) {
                int finished = -1;
            }
            int result;
            // intercept messages for this thread
            if(cmd.queue.getAvail() > 0){
                result = cmd.processMessage(cmd.queue.get());
            } else if(cmd.isPiped && cmd.M.pipeMode != 2){
                result = -1;
            } else {
                result = cmd.process();
            }
            if(result != -1 && result != 8)
                probably_done = 0;
        }
        return probably_done;
    }

    public int processMessage(Message msg){
        return(-1);
    }

    /**
     * Returning 9 leaves run's own state at 9 as well.
     */
    public int close(){
        for(int i=0; i < commands.size(); i++){
            Command cmd = (Command)commands.get(i);
            cmd.state = 9;
        }
        return 9;
    }

    public int addCommand(Command cmd){
        commands.add(cmd.id, cmd);
        return(commands.size());
    }
    public int remCommand(Command cmd){
        commands.remove(cmd.id);
        return(commands.size());
    }

    public void setID(String id){
        this.id = id;
    }

    public String getID(){
        return id;
    }

    public void setAddress(String address){
        this.address = address;
    }

    public String getAddress(){
        return address;
    }
    
}
