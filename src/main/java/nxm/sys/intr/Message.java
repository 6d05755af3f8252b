/*
 * Implements the MESSAGE command by choosing an operation from the FUNC argument. The SEND forms
 * build or fetch a message and route it to a registered handler. They either call the handler's
 * processMessage at once or put the message on a queue, and can then wait for the target's queue
 * to drain. The GET forms take a message from this command's queue, optionally matching on name
 * and sender within a timeout. PASS, PRUNE, REPLACE, QUERY and SYNC act on queued messages or the
 * queue itself. Any message produced is stored in the results table under the label given as MSG.
 */
package nxm.sys.intr;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Command;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Time;
import nxm.sys.prim.plot;
import nxm.sys.prim.rmif;

/**
 * Support messaging and command queue methods.
 */
public class Message extends Intrinsic
{
    public Message()
    {}

    public int process()
    {
        String func = MA.getU("FUNC");
        // Messages go out on behalf of the running macro when there is one, so the macro rather
        // than this intrinsic is recorded as the sender.
        Command client = (M.macro != null) ? M.macro : this;

        if (func.startsWith("SEND"))
        {
            // Option letters are searched only from index 4, after "SEND"; for example SENDWR sets
            // wait and replace but not direct.
            boolean wait = (func.indexOf('W',4) > 0);
            boolean direct = (func.indexOf('X',4) > 0);
            boolean replace = (func.indexOf('R',4) > 0);

            nxm.sys.lib.Message msg = send(wait,direct,replace,client);

            if (msg != null)
                MR.put(MA.getU("MSG"),msg);
        }
        else if (func.equals("GET"))
        {
            nxm.sys.lib.Message msg = MQ.get();
            MR.put(MA.getU("MSG"),msg);
        }
        else if (func.startsWith("GET"))
        {
            int flg = 0;
            int ms = 0;
            // The seed is both the match template passed to the queue and the fallback result when
            // nothing matches.
            nxm.sys.lib.Message msgseed = new nxm.sys.lib.Message("NULL",0,null);

            // flag bits select matching on message name (0x10) and sender (0x20)
            if (func.indexOf('N') > 0)
            { msgseed.name = MA.getS("NAME"); flg |= 0x10; }

            if (func.indexOf('F') > 0)
            { msgseed.from = M.registry.get(MA.getS("FROM")); flg |= 0x20; }

            // /WAIT is in seconds and is turned into milliseconds; for example 2.5 gives 2500.
            if (func.indexOf('W') > 0)
                ms = (int)(1000*MA.getD("/WAIT"));

            nxm.sys.lib.Message msg = MQ.get(flg,msgseed,ms);

            // MSG is still set on a miss: the seed is returned with its name set to NULL, keeping
            // any FROM value it was given.
            if (msg == null)
            {
                msg = msgseed;
                msg.name = "NULL";
            }

            MR.put(MA.getU("MSG"),msg);
        }
        else if (func.startsWith("PASS"))
        {
            String id = MA.getS("ID");
            nxm.sys.lib.Message msg = MA.getMessage("MSG");
            if (msg == null)
                M.error("Message not found in results table");

            // A negative return from put is reported as the target id not being in the registry.
            if (MQ.put(msg,id,messageHandler) < 0)
                M.warning("Command " + id + " not found in registry");
        }
        else if (func.startsWith("PRUNE"))
        {
            nxm.sys.lib.Message msg = MA.getMessage("MSG");

            if (msg == null)
                M.warning("Trying to prune a null message");

            nxm.sys.lib.Message pmsg = MQ.prune(msg);

            // The results table is updated only when prune returns a different message object.
            if (pmsg != msg)
                MR.put(MA.getU("MSG"),pmsg);
        }
        else if (func.startsWith("QUERY"))
        {
            M.terminal.writeln("MQ owner = " + MQ.owner);
            M.terminal.writeln("MQ avail = " + MQ.avail());
        }
        else if (func.startsWith("SYNC"))
        {
            String id = MA.getS("ID");
            // SYNC sends a NULL message to the target, then polls every 10 ms until its queue is
            // empty, with no timeout.
            Command c = M.registry.getCommand(id,0);

            // dummy message to the target
            MQ.put("NULL",0,null,c,client);

            // sleep until its queue is empty
            while (c.queue.avail() > 0)
                Time.sleep(0.01);
        }
        else if (func.startsWith("REPLACE"))
        {
            nxm.sys.lib.Message msg = getMessage(client);
            nxm.sys.lib.Message rmsg = MQ.replace(msg);
            if (rmsg != msg)
                MR.put(MA.getU("MSG"),rmsg);
        }
        else
        {
            M.error("Unsupported function: " + func);
        }

        return 9;
    }

    /**
     * Convenience overload that never replaces a queued message.
     */
    nxm.sys.lib.Message send(boolean wait, boolean direct, Object client)
    {
        return send(wait,direct,false,client);
    }

    nxm.sys.lib.Message send(boolean wait, boolean direct, boolean replace, Object client)
    {
        nxm.sys.lib.Message result = null;
        String id     = MA.getS("ID");
        boolean debug = MA.find("/MSGDEBUG");
        String level  = MA.getS("/MSGDEBUG","DEFAULT");
        // Giving /MSGDEBUG with no value still turns debugging on at the DEFAULT level.
        if (level.equals("")) level = "DEFAULT";

        nxm.sys.lib.Message msgIn = getMessage(client);

        Object from;
        Object to = null;

        // REPLY edits the incoming message in place, overriding only the fields that were given,
        // and swaps to and from so it goes back to its sender.
        if (id.equals("REPLY"))   // If id specified as :REPLY. Reply to the sender of msg.
        {
            if (MA.find("NAME")) msgIn.name  = MA.getS("NAME");
            if (MA.find("INFO")) msgIn.info  = MA.getL("INFO",0);
            if (MA.find("DATA")) msgIn.data  = MA.getO("DATA");
            if (MA.find("QUALS"))msgIn.quals = MA.getO("QUALS");
            from  = msgIn.to;
            to    = msgIn.from;
        }
        else    // Find to and from of next message.
        {
            from = client;
            to = M.registry.getMessageHandler(id);
        }

        int status = -1;

        // An unknown target leaves status at -1, which produces the warning further down.
        if (to == null)
        {
            status = -1;
        }
        else if (direct)
        {
            msgIn.from = from;
            msgIn.to   = to;
            if (msgIn.to instanceof MessageHandler)
            {
                if (debug) M.info(getName() + " sending direct " + msgIn.toString(level));

                // Plots get the two-argument form, which also receives the direct flag.
                if (msgIn.to instanceof plot)
                    status = ((plot)msgIn.to).processMessage(msgIn,direct);
                else
                    status = ((MessageHandler) msgIn.to).processMessage(msgIn);
            }
        }
        else
        {
            if (debug) M.info(getName() + " sending " + msgIn.toString(level));

            // If replace returns a message, the send counts as done with status 0 and that message
            // is returned; otherwise the message is queued.
            if (replace)
                result = MQ.replace(msgIn);
            if (result == null)
                status = MQ.put(msgIn,to,from);
            else
                status = 0;
        }

        // if target is an Rmif, then override the requested wait=false

        if (to instanceof rmif)
        {
            // Only OPEN and ADDR produce a warning; other names are switched to a waiting send
            // without one.
            if (wait == false)
            {
                if (msgIn.name.equals("OPEN") ||
                    msgIn.name.equals("ADDR"))
                    M.warning("Forcing use of MESSAGE SENDW for Rmif OPEN and ADDR messages");
                wait = true;
            }
        }

        if (status < 0)
        {
            M.warning("Unable to send Msg=" + msgIn.name + " to Id=" + id + " status=" + status + " to=" + to + " " + msgIn.toString(level));
        }
        else if (wait)
        {
            if (to instanceof Command)
            {
                // The default wait is 1 second, for example 1000 ms, or up to 100 sleeps of 10 ms.
                // Only the sleep time is counted, not the real elapsed time.
                int ms = (int)(1000*(MA.getD("/WAIT",1.0)));
                Command c = (Command)to;

                // dummy message to the target, then sleep until its queue is empty or the wait expires
                MQ.put("NULL",0,null,c,from);

                while ((ms > 0) && (c.queue.avail() > 0))
                {
                    Time.sleep(0.01);
                    ms -= 10;
                }
            }
            else
            {
                M.warning("Forcing use of MESSAGE SEND instead of SENDW for messages not destined for a Command. to=" + to);
            }
        }

        // The result is non-null only when a replace succeeded.
        return result;
    }

    nxm.sys.lib.Message getMessage(Object from)
    {
        // A message given as MSG takes precedence, and NAME, INFO, DATA and QUALS are then
        // ignored.
        nxm.sys.lib.Message msg = MA.getMessage("MSG");

        if (msg == null)
        {
            // no MSG given, build the message from the individual arguments

            String  name = MA.getS("NAME");
            int     info = MA.getL("INFO",0);
            Object  data = MA.getO("DATA");
            Object  quals= MA.getO("QUALS");

            nxm.sys.lib.Message.XmMsgType xmtype = MA.getSelection("/XMTYPE",nxm.sys.lib.Message.XmMsgType.AUTO);

            // The target is left null here; the direct path in send sets it before delivery.
            msg = new nxm.sys.lib.Message(name,info,data,null,from,quals);
            msg.setXmMessageType(xmtype);
        }
        return msg;
    }
}
