package nxm.sys.inc;

/** 
  * Verify - TUNI - Verify and debug bits
*/

public interface Verify {

   /**
    * These are single-bit flags that are combined with OR. For example, COMMANDS|QUALIFIERS is 5.
    * Entry n of verifyList names the bit 1<<n, so Beep at position 4 is 0x10.
    */
   public static final int
        COMMANDS = 1,
        SWITCHES = 2,
        QUALIFIERS = 4,
	CONTROLS = 8,
	BEEP = 0x10,
	BREAK = 0x20;

/*string of conventional names     */
   public static final String
	 verifyList = "Commands,"	// 1
		      +"Switches,"	// 2
		      +"Qualifiers,"	// 4
		      +"Controls,"	// 8
		      +"Beep,"		// 16
		      +"Break";		// 32
}

// end of Verify interface
