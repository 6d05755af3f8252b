/*
 * Decimates sample streams in its JVM core. open reads the byte sizes per sample and chains an
 * input Task.Stream through a Task.Decimate into an output Task.Stream; process binds the current
 * buffers to that chain, so open must run first. processX is a direct loop over 1, 2 or 4-byte
 * samples that keeps one sample in every dec and carries its start offset across calls. CPU, VHS
 * and ICE variants allocate through a native alloc.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;
import nxm.ice.lib.Task;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;

public class Noop extends CoreFactory {

	/** Hardware-specific components **/
	public static class CPU extends CoreNative {@Override public native long alloc();}
	public static class VHS extends CoreNative {@Override public native long alloc();}
	public static class ICE extends CoreNative {@Override public native long alloc();}

	/** Java implementation **/
	public static class JVM extends Core {

		/**
		 * dec is the decimation factor; rate, frame and flags are only stored and reported here.
		 */
		private int dec, rate, frame, flags;

		/**
		 * ioff is the index, in samples, of the next sample to keep within the following buffer.
		 */
		private int ioff, ibps, obps;

		private Task.Stream tsi;
		private Task.Stream tso;
		private Task.Decimate tdec;

		@Override
		public void set(String key, Data val) {

			if (key.equals("DECIMATION")) dec = val.toL();
			else if (key.equals("RATE")) rate = val.toL();
			else if (key.equals("FRAME")) frame = val.toL();
			else if (key.equals("FLAGS")) flags = val.toL();
			else super.set(key, val);
		}

		@Override
		public Data get(String key, byte segment) {

			if (key.equals("DECIMATION")) return new Data(dec);
			else if (key.equals("FRAME")) return new Data(frame);
			else if (key.equals("FLAGS")) return new Data(flags);
			else if (key.equals("RATE")) return new Data(rate);
			else return super.get(key, segment);
		}

		@Override
		public int open() {

			ioff = 0;

			ibps = getFormatBytes(1);
			obps = getFormatBytes(2);

			tsi = new Task.Stream();
			tsi.setBPS(ibps);
			tdec = new Task.Decimate(tsi, dec);
			tso = new Task.Stream(tdec);
			tso.setBPS(obps);

			return 0;
		}

		@Override
		public int process() {

			return processT();
		}

		/** Decimation through the input stream -> decimate -> output stream task chain **/
		public int processT() {

			// bi1, ni1, bo1 and no1 are the inherited buffers and byte counts for this call; after
			// the input stream is pushed, the output stream's length is returned.
			tsi.set(bi1, ni1);
			tso.set(bo1, no1);
			tsi.push();
			return tso.length();
		}

		/** Single threaded decimation of N cached inputs to 1 out **/
		public int processX() {

			int inow = ioff;
			int onow = 0;

			// dec must be positive or the loops never advance.
			final int imax = ni1/ibps;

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

			// Carries the overshoot to the next call: 10 samples with dec 4 from offset 0 keep 0,
			// 4 and 8, end at 12, and leave ioff at 2.
			ioff = inow - imax;

			return onow * obps;
		}
	}
}
