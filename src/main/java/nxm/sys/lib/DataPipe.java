/*
 * Implements an in-memory byte ring buffer with one inlet that writes and up to eight numbered
 * outlets that each read at their own pace. Positions are running byte totals held in doubles:
 * pipeInPtr counts every byte ever written, pipeOutPtr[n] counts what outlet n has consumed, and a
 * position modulo pipeSize gives the slot in pipeBuffer. Writers and readers call attach first to
 * get a port, then write or read, then detach. The writer can never overrun the slowest open
 * outlet. The Midas pipeMode shared through M makes transfers return 0 while it is 3, and -1 after
 * a transfer while it is 0 or 5.
 */
package nxm.sys.lib;

@Deprecated
public class DataPipe extends DataFile {
	public final String propertyList	= "Name,Type,Format,Size,Qualifiers,Keywords,Extended,Inlet,Outlets,InByte,OutByte,PipeSize,Avail,Rate";

	public int     pipeInlet    = 0;		// 1 while the inlet is attached
	public int     pipeOutlets  = 0;		// Highest attached outlet number
	public int     pipeOutMask  = 0;		// Bit per open Outlet (bit 0 is outlet 1)
	public int     pipeSize     = 131072;
	public double  pipeInPtr    = 0;
	/**
	 * Slots 1 to 8 are the outlet read positions, indexed by outlet number. Slot 0 caches the
	 * slowest position found by lastPipeOut, which getOutByte() and getAvail() report.
	 */
	public double  pipeOutPtr[] = new double[9];
	public byte    pipeBuffer[];
	
	public DataPipe next		= null;		// Next pipe in the list
	
	public DataPipe(Midas M, String name) {
		this.M = M;
		filename = name;
	}

	/**
	 * A positive port marks the inlet open and returns 0. Otherwise the lowest clear bit of
	 * pipeOutMask is claimed, and its outlet starts at the current write position, so it sees only
	 * data written after attaching. Returns 0 when all eight outlets are taken.
	 */
	public synchronized int attach (int port) {
		int outlet = 0;
	
		if (port > 0) {
			isOpen = true;
			pipeInlet = 1;
		} else {
			for (int i=0; i<8 && outlet==0; i++) {
				if ((pipeOutMask & (1<<i)) == 0) {
					outlet = i + 1;
					pipeOutMask |= (1<<i);
					pipeOutlets = Math.max(pipeOutlets, outlet);
					pipeOutPtr[outlet]= pipeInPtr;
				}
			}
		}
		return outlet;
	}
	
	/**
	 * Port 0 clears the inlet flags. Any other port clears its outlet bit and rescans downward for
	 * the highest bit still set: mask 0b101 with port 3 detached leaves 0b001, so pipeOutlets
	 * becomes 1.
	 */
	public synchronized int detach (int port) {
		int code;
		
		if (port == 0) {
			isOpen = false;
			pipeInlet = 0;
			code = 0;
		} else {
			pipeOutMask &= ~(1<<(port-1));
			int i = pipeOutlets - 1;
			while (i >= 0  &&  (pipeOutMask & (1<<i)) == 0)
				i--;
			pipeOutlets = i + 1;
			code = -2;
		}
		return code;
	}
	
	/**
	 * Gives the minimum of the write position and every open outlet's position. With no outlets
	 * open it returns pipeInPtr, so the whole buffer counts as free space.
	 */
	public double lastPipeOut () {
		double ptr = pipeInPtr;
		for (int i=0; i<pipeOutlets; i++) {
			if ((pipeOutMask & (1<<i)) != 0  &&
				pipeOutPtr[i + 1] < ptr) {
				ptr = pipeOutPtr[i + 1];
			}
		}
		pipeOutPtr[0] = ptr;
		return ptr;
	}
		
	public double avail (int inlet, int tap) {
		double avail = 0;
		if (inlet > 0) 						// Room available if inlet
			avail = pipeSize - (pipeInPtr - lastPipeOut());
		else if (tap >= 0  &&  tap <= 8)	// Data available if outlet
			avail = pipeInPtr - pipeOutPtr[tap];
		return avail;
	}
	
	/**
	 * One call never wraps past the buffer end and never overwrites unread data. For example, with
	 * pipeSize 131072, pipeInPtr 131000 and a slowest outlet at 1000, a request for 500 bytes is
	 * cut to 72 by the buffer end. The free space is 1072, which does not limit it further.
	 */
	public int write (byte bytes[], int offset, int count, int scale) {
		if (M.pipeMode == 3)
			return 0;
		
		double outPtr = lastPipeOut ();
		int ptr = (int)(pipeInPtr % pipeSize);
		int len = pipeSize - ptr;
		
		if (len < count)					// count to the end of the buffer
			count = len;
		
		int avail = pipeSize - (int)(pipeInPtr - outPtr);
		if (avail < count)					// count only upto the last outlet
			count = avail;
		
		if (count > 0) {
			System.arraycopy(bytes, offset, pipeBuffer, ptr, count);
			pipeInPtr += count;
		} else
			count = 0;
		
		switch (M.pipeMode) {
			case 0 :
			case 5 :
				count = -1;
				break;
			default :
				break;
		}
						
		return count;
	}
	
	/**
	 * The byte count is limited by the buffer end and by the bytes written but not yet read by
	 * this tap, then this tap's pointer advances.
	 */
	public int read (byte bytes[], int offset, int count, int tap) {
		if (M.pipeMode == 3)
			return 0;
		
		double outPtr = pipeOutPtr[tap];
		int ptr = (int)(outPtr % pipeSize);
		int len = pipeSize - ptr;
		
		if (len < count)					// count to the end of the buffer
			count = len;
		
		int avail = (int)(pipeInPtr - outPtr);
		if (avail < count)					// count only upto the inlet
			count = avail;
		
		// End of data is reported only when nothing is left and the inlet has been detached: -2 if
		// another pipe follows in the list, -1 otherwise.
		if (count <= 0  &&  ! isOpen) {
			int code;
			if (next != null) {
				code = -2;
			} else					
				code = -1;
			return code;
		}
		
		if (count > 0) {
			if (count > pipeSize)
				count = pipeSize;
			System.arraycopy(pipeBuffer, ptr, bytes, offset, count);
			outPtr += count;
		} else
			count = 0;
		
		pipeOutPtr[tap] = outPtr;
	
		switch (M.pipeMode) {
			case 0 :
			case 5 :
				count = -1;
				break;
			default :
				break;
		}
						
		return count;
	}
	
	// --- Variable access methods ---
	
	@Override
	public short  getInlet   ()      { return (short) pipeInlet;	}
	@Override
	public short  getOutlets ()      { return (short) pipeOutlets;	}
	@Override
	public int  getOutMask  ()      { return pipeOutMask;	}
	@Override
	public int  getPipeSize  ()      { return pipeSize;		}
	@Override
	public double getInByte   ()      { return pipeInPtr;	}
	public double getOutByte  ()      { return pipeOutPtr[0];	}
	@Override
	public double getOutByte  (int n) { return pipeOutPtr[n]; }
	public double getAvail    ()      { return pipeInPtr - pipeOutPtr[0]; }
	
	private double timeLast		= 0;
	private double pipeInPtrLast= 0;
	
	/**
	 * Bytes written per unit of Time.current since the previous call. The first call measures from
	 * zero values.
	 */
	@Override
	public double getRate   ()      {			
		double real = Time.current();
		double rate = (pipeInPtr - pipeInPtrLast) / (real - timeLast);
	    timeLast      = real;
	    pipeInPtrLast = pipeInPtr;
		return rate;
	}
	
	@Override
	public void setPipeSize (int size) {
		if (pipeBuffer == null  ||
			size != pipeSize) {
			int mode = M.pipeMode;

			// Mode 3 makes read and write return 0 immediately, so no transfer touches the old
			// buffer while it is being replaced.
			if (mode == 2) {		// Suspend transfers while resizing
				M.pipeMode = 3;
				Time.sleep(0.2);	// Wait for last read or write to complete
			}
	
			pipeBuffer = new byte[size];
			pipeSize   = size;
	
			if (M.pipeMode != mode)
				M.pipeMode = mode;
		}
	}

}
