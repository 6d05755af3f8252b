/*
 * Decimates a stream in its JVM core by keeping every dec-th sample of 1, 2 or 4 bytes, with an
 * offset carried between calls so the spacing stays even across buffer boundaries. open must run
 * first, to read the sample sizes and reset the offset. CPU, VHS and ICE variants allocate through
 * a native alloc.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;

public class User extends CoreFactory {

	public static class CPU extends CoreNative {@Override public native long alloc();}
	public static class VHS extends CoreNative {@Override public native long alloc();}
	public static class ICE extends CoreNative {@Override public native long alloc();}

	/** Java implementation **/
	public static class JVM extends Core {

		/**
		 * The default of 1 passes every sample; dec must stay positive or the loops never end.
		 */
		private int dec = 1;

		private int ioff, ibps, obps;

		@Override
		public void set(String key, Data val) {

			if (key.equals("DECIMATION")) dec = val.toL();
			else super.set(key, val);
		}

		@Override
		public Data get(String key, byte segment) {

			if (key.equals("DECIMATION")) return new Data(dec);
			else return super.get(key, segment);
		}

		@Override
		public int open() {

			ioff = 0;

			ibps = getFormatBytes(1);
			obps = getFormatBytes(2);

			return 0;
		}

		@Override
		public int process(byte[] bi1, int ni1, byte[] bo1, int no1) {

			int inow = ioff;
			int onow = 0;

			// The buffer length must be a whole number of samples.
			final int imax = ni1/ibps;

			// Other sample sizes copy nothing and return 0 bytes.
			if (ibps == 1) {

				final byte[] si1 = bi1;
				final byte[] so1 = bo1;

				for (inow = ioff; inow < imax; inow += dec) {
					so1[onow++] = si1[inow];
				}
			}

			else if (ibps == 2) {

				final short[] si1 = Convert.castI(bi1, true);
				final short[] so1 = Convert.castI(bo1, false);

				for (inow = ioff; inow < imax; inow += dec) {
					so1[onow++] = si1[inow];
				}

				Convert.uncast(si1, bi1, false);
				Convert.uncast(so1, bo1, true);
			}

			else if (ibps == 4) {

				final int[] si1 = Convert.castL(bi1, true);
				final int[] so1 = Convert.castL(bo1, false);

				for (inow = ioff; inow < imax; inow += dec) {
					so1[onow++] = si1[inow];
				}

				Convert.uncast(si1, bi1, false);
				Convert.uncast(so1, bo1, true);
			}

			// ioff becomes the overshoot past this buffer: 7 samples with dec 3 from offset 1 keep
			// 1 and 4, stop at 7, and leave 0.
			ioff = inow - imax;

			// The count is converted to output bytes using the output sample size.
			return onow * obps;
		}
	}
}
