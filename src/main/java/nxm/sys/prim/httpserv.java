/*
 * Runs an HTTP server that serves files from DIR under the source name NAME. With /MNAME, it also
 * forwards requests as messages through this primitive's message handler. open() launches the
 * server, process() reports it running until it stops, and close() stops its thread. getNextLink()
 * exposes the server for chaining.
 */
package nxm.sys.prim;

import java.io.File;

import nxm.sys.inc.Chainable;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;
import nxm.sys.net.HFiles;
import nxm.sys.net.HPage;
import nxm.sys.net.HServer;
import nxm.sys.net.HSource;

public class httpserv extends Primitive implements Chainable {
    
    protected HServer server;
    protected Thread srvThread;
    
    public int open() {
        int port   = MA.getL("PORT");
        String name = MA.getCS("NAME", "dat");
        String dir  = MA.getCS("DIR",Shell.getNmRoot());
        String mname = MA.getCS("/MNAME", null);
        String homepage = MA.getCS("/HOMEPAGE",null);
        String auxList = MA.getS("/AUXLIST",null);
        int portRange = MA.getL("/PRANGE",1);
        // A DIR not starting with the file separator is taken as relative and prefixed with
        // Shell.getNmRoot().
        if (!dir.startsWith(File.separator))
            dir = Shell.getNmRoot()+dir;
        server = HServer.launch(this, "HTTP Server", port, portRange, homepage, auxList);
        server.setParent(this);
        server.addSource(new HFiles(name, dir));
        if ((mname!=null)&&(mname.length()>0)) {
            if (getMessageHandler()==null)
                M.warning("HTTPSERV: Found /MNAME= but missing /MSGID=.");
            else {
                // An /MNAME of "/" registers the listener as the root source.
                boolean isRoot = mname.equals("/");
                server.addSource(new HSListener(mname), isRoot);
            }
        }
        return 0;
    }
    
    public int process() {
        // Returns -1 while the server runs and 9 once it has stopped.
        if (server.isRunning())
            return -1;
        else
            return 9;
    }
    
    public int close() {
        server.stopThread();
        return 0;
    }
    
    private class HSListener extends HSource {
        public HSListener(String name) {
            super(name);
        }
        public void handleRequest(String source, HPage page) {
            Table table = new Table();
            table.put("PARAMETERS",page.getParameters());
            table.put("SOCKET",page);
            // The request page travels in the SOCKET entry, and this thread then polls until the
            // page is closed, so a receiver that never closes it keeps the request waiting.
            httpserv.this.sendMessage("HTTP"+page.getMethod(),0,table);
            while (!page.isClosed())
                Time.sleep(0.5);
        }
    }
    
    public Object getNextLink() { return server; }
    public Object getPrevLink() { return null; }
}
