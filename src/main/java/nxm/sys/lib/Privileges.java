package nxm.sys.lib;

public class Privileges {
	
	/**
	 * Order matches the bit positions below, first name to bit 0x1, for mask-to-string conversion.
	 */
	public static final String privsList="EXECUTE,QUERYOS,SOCKET,FILE,NATIVE,MULTICAST";
	
	public static final int PRIV_EXECUTE	=0x00001;
	public static final int PRIV_QUERYOS	=0x00002;
	public static final int PRIV_SOCKET	    =0x00004;
	public static final int PRIV_FILE	   	=0x00008;
	public static final int PRIV_NATIVE	    =0x00010;
	public static final int PRIV_MULTICAST	=0x00020;

	/** No privileges */
	public static final int PRIV_NONE  = 0;
	/** All privileges */
	public static final int PRIV_ALL   = -1;
	/** Internal Use Only. Generic Invalid Privileges (signifies error code) */
	@Deprecated public static final int PRIV_INVALID = -2;
	
	/**
	 * Maps each mask to its internal name and an alternative NSPRIV name; MASK -1 is ALL.
	 */
	private Table privsTable = new Table("{" +
		 "0={MASK=-1,PRIV=ALL,NSPRIV=NOTAPPLICABLE}," +
		 "1={MASK=1,PRIV=EXECUTE,NSPRIV=UniversalExecAccess}," +
		 "2={MASK=2,PRIV=QUERYOS,NSPRIV=UniversalLinkAccess}," +
		 "3={MASK=4,PRIV=SOCKET,NSPRIV=UniversalConnect}," +
		 "4={MASK=8,PRIV=FILE,NSPRIV=UniversalFileAccess}," +
		 "5={MASK=16,PRIV=NATIVE,NSPRIV=NOTAPPLICABLE}," +
		 "6={MASK=32,PRIV=MULTICAST,NSPRIV=UniversalMulticast}}");
	
	public static String getPrivMaskString() {
		int priv = Shell.privs; 
		String privStr = null; 
		// -1 has every bit set, so it is printed as ALL rather than every name.
		if (priv == PRIV_ALL) {
			privStr = "ALL";
		} else {
			privStr = Parser.mask2s(privsList, priv);
		}
		return privStr; 
	}
	
	/**
	 * Looks up the name of a privilege mask.
	 * @param privMask		privilege mask value
	 * @param nsPriv		<code>true</code> for NSPriv, <code>false</code> for internal use.
	 * @return the matching name, or null if none matches
	 */
	private String getPrivName(int privMask, boolean nsPriv) {
		String nsPrivName = null, keyName = "PRIV"; // Default to internal.
		if (nsPriv) keyName = "NSPRIV";
		for (Table.Iterator itr = privsTable.iterator(); itr.getNext(); ) {
			Table privRec = (Table)itr.value;
			// Compares as strings because table values may not be ints.
			if (("" + privRec.getKey("MASK")).equals("" + privMask)) {
				nsPrivName = "" + privRec.getKey(keyName);
				break;
			}
		}
		return nsPrivName;
	}
	
}
