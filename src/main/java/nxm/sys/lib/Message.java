/*
 * Carries a named message with an integer info code, a data payload, a recipient, a sender and
 * qualifiers, plus prev/next links that let a queue chain messages without extra nodes. The fields
 * are also exposed through a fixed set of upper-case keys, so generic lookup, assignment and
 * toString all go through getKey and setKey. toString renders only the keys selected by a bit mask
 * over stringList.
 */
package nxm.sys.lib;

import nxm.sys.inc.IDable;
import nxm.sys.inc.Keyable;

public class Message implements Keyable {
	public static final String propertyList = "Name,Info,Data,From,To";
	public String name;
	public int info;
	public Object data,from,to,quals;
	
	/**
	 * MessageQueue.put overwrites both links, so they reflect only the queue the message was last
	 * put on.
	 */
	public Message next,prev;
	
	public static enum XmMsgType { NEXTMIDAS, CONFIGURED, UNCONFIGURED, AUTO };
	
	/**
	 * Stays NEXTMIDAS unless a non-null type is passed to the full constructor or set later.
	 */
	private XmMsgType xmMsgType = XmMsgType.NEXTMIDAS;

	/**
	 * The mask constants below are powers of two in the same order as these names, from NAME=1 up
	 * to QUALS=128.
	 */
	public static final String stringList = "Name,Info,Data,From,To,FID,TID,Quals";
	
	public static final int NAME = 1;
	public static final int INFO = 2;
	public static final int DATA = 4;
	public static final int FROM = 8;
	public static final int TO = 16;
	public static final int FID = 32;
	public static final int TID = 64;
	public static final int QUALS = 128;
		
	private static int defToStringMask = NAME | INFO | DATA | FID | TID | QUALS;
	private static String defToStringStr = Parser.mask2s(stringList, defToStringMask).toUpperCase();
	
	public Message(String nm, int i, Object d) { this(nm, i, d, null, null, null, null); }
	public Message(String nm, int i, Object d, XmMsgType type) { this(nm, i, d, null, null, null, type); }
	public Message(String nm, int i, Object d, Object quals) { this(nm, i, d, null, null, quals, null); }
	public Message(String nm, int i, Object d, Object to, Object from) { this(nm, i, d, to, from, null, null); }
  public Message(String nm, int i, Object d, Object to, Object from, Object quals) { this(nm, i, d, to,from, quals, null); }
	/**
	 * Every shorter constructor funnels here; note that the recipient comes before the sender in
	 * the argument order.
	 */
	public Message(String nm, int i, Object d, Object to, Object from, Object quals, XmMsgType tt) {
		name = nm;
		info = i;
		data = d;
		this.to = to;
		this.from = from;
		this.quals = quals;
		if(tt != null) this.xmMsgType = tt;
	}

	/**
	 * Calls toString on the payload, so a null data value raises a NullPointerException.
	 */
	public String getS() { return getData().toString(); }
	public String getName() { return name; }
	public int getInfo() { return info; }
	public Object getData() { return data; }
	public Object getFrom() { return from; }
	public Object getTo() { return to; }
  public Object getQuals() { return quals; }
	public String getFromID() { return getID(from); }
	public String getToID() { return getID(to); }

	
	public void setName(String nm) { name = nm; }
	public void setInfo(int i) { info = i; }
	public void setData(Object d) { data = d; }
	public void setFrom(Object f) { from = f; }
	public void setTo(Object f) { to = f; }
	public void setQuals(Object q) { quals = q; }
	
	public String toString() { return toString("-DATA"); }

	public String toString(String mask) { return toString(Parser.mask(stringList, mask, defToStringMask)); }

	/**
	 * A key is printed when its name occurs anywhere in mstr, and output follows the keys array
	 * order, so DATA always prints before INFO whatever the mask.
	 */
	public String toString(int mask) { 
	  StringBuilder sb;
		String mstr = Parser.mask2s(stringList, mask).toUpperCase();
		
		sb = new StringBuilder();
		sb.append("Message:");
		for(int i=0; i<keys.length; i++) {
		  String key = keys[i];
		  if(mstr.indexOf(key) >= 0) {
		    sb.append(" "+keys[i]+"="+getKey(key));
		  }
		}
		
		return sb.toString();
	}

	/**
	 * TID and FID are derived from TO and FROM at read time; setKey does not accept them.
	 */
	private static String[] keys = { "NAME", "DATA", "INFO", "TO", "FROM", "TID", "FID", "QUALS" };

  @Override
  public String[] getKeys() { return keys; }

  @Override
  public Object getKey(String key) {
    // Matching is case-sensitive, so lower-case or unknown keys give null.
    Object val = null;
    if(key.equals("NAME")) val = getName();
    else if (key.equals("FID")) val = getFromID();
    else if (key.equals("DATA")) val = getData();
    else if (key.equals("TID")) val = getToID();
    else if (key.equals("INFO")) val = getInfo();
    else if (key.equals("TO")) val = getTo();
    else if (key.equals("FROM")) val = getFrom();
    else if (key.equals("QUALS")) val = getQuals();

    return val;
  }
  @Override
  public Object setKey(String key,  Object val) {
    // Returns the value as passed, not the converted one; TID, FID and unknown keys return null to
    // show nothing was set.
    if(key.equals("NAME")) setName(Convert.o2s(val));
    else if (key.equals("INFO")) setInfo(Convert.o2l(val));
    else if (key.equals("DATA")) setData(val);
    else if (key.equals("TO")) setTo(val);
    else if (key.equals("FROM")) setFrom(val);
    else if (key.equals("QUALS")) setQuals(val);
    else val = null;

    return val;
  }

	/**
	 * Converts an Object into an ID String if it's an IDable
	 * otherwise returns "NOID"
	 */
	@Deprecated
	public String getID(Object o) {
		// Backs the FID and TID keys.
		if(o instanceof IDable) {
			return ((IDable) o).getID();
		}
		return "NOID";
	}
	
	public void setXmMessageType(XmMsgType tt) { xmMsgType = tt; }
	public XmMsgType getXmMessageType() { return xmMsgType; }
}
