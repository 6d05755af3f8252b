/*
 * Holds a doubly linked FIFO of Message objects threaded through each message's own prev/next
 * fields, and routes messages to other handlers. put with an address resolves a String through the
 * Midas registry when one is attached, then delivers to this queue, a Command's queue, another
 * queue or a generic handler. get takes the head; the masked get scans by name and/or sender,
 * optionally waiting. total counts every put, avail the messages currently linked.
 */
package nxm.sys.lib;

import nxm.sys.inc.MessageHandler;

public class MessageQueue implements MessageHandler {
	public Midas M;
	public Object owner;
  /**
   * The masked get stores null here when nothing matched; the plain get leaves it unchanged on an
   * empty queue.
   */
  private Message first,last,lastOut;
  private int total,avail;
  
  /**
   * Bits for the masked get: PEEK leaves matches queued, LAST keeps scanning so the final match
   * wins, NAME and FROM pick the fields compared with target, PASS returns target itself when
   * nothing matches.
   */
  public static final int NEXT = 1;
  public static final int LAST = 2;
  public static final int PEEK = 4;
  public static final int KEEP = 8;
  
  public static final int NAME = 16;
  public static final int FROM = 32;
  public static final int PASS = 64;
                    
  public MessageQueue(Object o) { this(null, o); }
  public MessageQueue(Midas M, Object owner) { this.M = M; this.owner = owner; clear(); }
  public void clear() { first = last = null; total = avail = 0; }

	public int put(Message m, Object to) { return put(m,to,owner); }
	/**
	 * Both sender and recipient are the owner, and the single-argument put appends here directly
	 * without routing.
	 */
	public int put(String nm, int i) { return put(new Message(nm, i, new Object(), owner, owner)); }
	public int put(String nm, int i, Object d) { return put(new Message(nm, i, d, owner, owner)); }
	public int put(String nm, int i, Object d, Object to) { return put(new Message(nm, i, d), to, owner); }
	public int put(String nm, int i, Object d, Object to, Object of) { return put(new Message(nm, i, d), to, of); }

	public int put(Message m, Object to, Object from) {
		m.to = to;
		m.from = from;
		
		// Without M a String address is never resolved and falls through to the warning, returning
		// -1.
		if(to instanceof String && M != null) {
			to = M.registry.getMessageHandler((String) to);
			m.to = to;
		}
		
		// Returns 0 on any delivery, whatever the handler itself returns.
		if(to == owner) put(m);
		else if(to instanceof Command) ((Command) to).queue.put(m);
		else if(to instanceof MessageQueue) ((MessageQueue) to).put(m);
		else if(to instanceof MessageHandler) ((MessageHandler) to).processMessage(m);
		else {
			if(M != null) M.warning("Bad MessageQueue To Address: "+to+" From: "+from);
			else Shell.warning("Bad MessageQueue To Address: "+to+" From: "+from);
			return -1;
		}
		return 0;
	}

	@Override public int processMessage(Message m) { return put(m); }
	
  public synchronized int put(Message mp) {
    total++;
    mp.prev = last;
    mp.next = null;

    if(last != null) last.next = mp;
    last = mp;
    if(first == null) first = last;
    return ++avail;
  }

  /**
   * Clearing the new head's prev keeps remove from reaching back into the detached message.
   */
  public synchronized Message get() {
    if(first == null) return null;
    Message mp = first;
    first = first.next;
    if(first == null) last = null; else first.prev = null;
    avail--;
    lastOut = mp;
    return mp;                  // get from beginning
  }

  /**
   * timeout is in milliseconds: 0 scans once, a negative value repeats until a match returns.
   * Example: 25 scans, sleeps and drops to 15, then 5, then 0, giving three scans. remove keeps
   * m.next intact, so the loop continues past a removed match.
   */
  public Message get(int code, Message target, int timeout) {
    Message mp = null;
    
    do {
      for(Message m = first; m != null ; m = m.next) {
        if(((code&NAME) == 0 || m.name.equals(target.name)) && ((code&FROM) == 0 || m.from == target.from)) { 
      	  mp = m;
          if((code&PEEK) == 0) remove(m);
          if((code&LAST) == 0) return m;
        }
      }
      if(timeout != 0) Time.sleep(.010);
      if(timeout > 0) timeout = Math.max(0, timeout - 10);
    }while(timeout != 0);
    
    if(mp == null && (code&PASS) != 0) mp = target;
    lastOut = mp;
    return mp;
  }
  
  public synchronized int remove(String nm) {
    int ct = 0;
    for(Message m = first; m != null; m = m.next) {
      if(m.name.equals(nm)) {remove(m); ct++; }
    }
    return ct;
  }

  /**
   * The message must be linked in this queue, since avail is decremented without checking.
   */
  public synchronized void remove(Message toDelete) {
    if(toDelete.prev != null) toDelete.prev.next = toDelete.next;
    if(toDelete.next != null) toDelete.next.prev = toDelete.prev;
    if(toDelete == first) first = toDelete.next;
    if(toDelete == last) last = toDelete.prev; 
    avail--;
  }

  /**
   * Removes the leading run of messages matching target's name and sender, stopping at the first
   * mismatch. Example: A,A,B from the same sender removes both A and returns the second; with no
   * match it returns target.
   */
  public synchronized Message prune(Message target) { 
    Message m, mp = target;
    
    if(target == null) return null;
    for(m = first; m != null; m = m.next) {
      if(!m.name.equals(target.name) || m.from != target.from) return mp;
      mp = m;
      remove(m);
    }
    return mp;
  }

  /**
   * Puts m in place of the first message with the same name and sender and returns the displaced
   * one, or null; avail and total stay unchanged.
   */
  public synchronized Message replace(Message m) { 
    Message mi, mp = null;
    
    if(m == null) return null;
    for(mi = first; mi != null; mi = mi.next) {
      if(m.name.equals(mi.name) && m.from == mi.from) { 
        if(mi.prev != null) mi.prev.next = m;
        if(mi.next != null) mi.next.prev = m;
        if(mi == first) first = m;
        if(mi == last) last = m;
        m.prev = mi.prev;
        m.next = mi.next;
        return mi;
      }
    }
    return mp;
  }

	public int avail() { return avail; }
	public int getAvail() { return avail; }
	public Message getLastOut() { return this.lastOut; }
  public int getTotal() { return total; }
 
  @Override
  public String toString() { return "Message Queue:  Avail="+avail+" Total="+total; }
}
