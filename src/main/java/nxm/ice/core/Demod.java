/*
 * Demodulates interleaved I/Q pairs into one real output per pair, by AM magnitude, FM phase
 * difference or PM phase. The JVM core has two paths, chosen by setModulation: a float path
 * through processSTD, and a 16-bit fixed-point path through processFPGA that interpolates within
 * lookup tables, which are either built on first use or loaded by key. Settings arrive by key
 * through set. Per-instance last values and a pass counter carry state between process calls, so
 * differencing continues across buffer boundaries. CPU, VHS and ICE variants allocate through a
 * native alloc.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;

public class Demod extends CoreFactory {

	public static class CPU extends CoreNative {@Override public native long alloc();}
	public static class VHS extends CoreNative {@Override public native long alloc();}
	public static class ICE extends CoreNative {@Override public native long alloc();}

	public static class JVM extends Core {

		/**
		 * Bit 0 of flags turns on differencing of successive outputs, and bit 1 the
		 * quadrant-offset phase output of processFPGA; pass counts completed process calls.
		 */
		private int mode, pass, flags;

		/**
		 * Float FM and PM outputs are phase in radians times fullScale/(2π), so a full turn maps
		 * to fullScale.
		 */
		private double fullScale;

		/**
		 * True only in LUT mode, where process takes the fixed-point table path instead of the
		 * float path.
		 */
		private boolean lut;

		public static final String keyList = "L:MODULATION,D:FULLSCALE";

		/**
		 * Entry n-1 names mode n, since AM is 1 and LUT is 9.
		 */
		public static final String modeList = "AM,FM,PM,LSB,USB,CW,PSK,QPSK,LUT";
		public static final int AM = 1;
		public static final int FM = 2;
		public static final int PM = 3;
		public static final int LSB = 4;
		public static final int USB = 5;
		public static final int CW = 6;
		public static final int PSK = 7;
		public static final int QPSK = 8;
		public static final int LUT = 9;

		@Override
		public void set(String key, Data val) {

			// MODULATION resets flags, so LUT.FLAGS only takes effect when set after it; LUT.DATA
			// replaces all four interpolation tables.
			if (key.equals("MODULATION")) setModulation(val.toL());
			else if (key.equals("FULLSCALE")) fullScale = val.toD();
			else if (key.equals("LUT.DATA")) loadFPGA(val);
			else if (key.equals("LUT.FLAGS")) flags = val.toL();
			else super.set(key, val);
		}

		@Override
		public Data get(String key, byte segment) {

			// MODULATION reports the stored mode number, not its name.
			if (key.equals("KEYS")) return new Data(keyList);
			else if (key.equals("MODULATION")) return new Data(mode);
			else if (key.equals("MODULATIONS")) return new Data(modeList);
			else if (key.equals("FULLSCALE")) return new Data(fullScale);
			else return super.get(key, segment);
		}

		@Override
		public int process(byte[] bi1, int ni1, byte[] bo1, int no1) {
			// Byte counts become pair counts: a complex float pair takes 8 bytes and a complex
			// short pair 4, so 64 input bytes are 8 float pairs or 16 short pairs.
			int ret = 0, nreal = ni1 / 8, ncplx = ni1 / 4;
			if (lut) {
				short si1[] = Convert.castI(bi1, true);
				short so1[] = Convert.castI(bo1, false);
				// Each output is one short, so the pair count doubles into bytes.
				ret = 2*processFPGA(si1, so1, ncplx);
				Convert.uncast(si1, bi1, false);
				Convert.uncast(so1, bo1, true);
			}
			else {
				float si1[] = Convert.castF(bi1, true);
				float so1[] = Convert.castF(bo1, false);
				// Outputs are 4-byte floats; an unsupported mode returns -1 pairs, which becomes
				// -4.
				ret = 4*processSTD(si1, so1, nreal);
				Convert.uncast(si1, bi1, false);
				Convert.uncast(so1, bo1, true);
			}
			// pass is only zero during the first call, which is when the differencing paths apply
			// their first-output correction.
			pass++;
			return ret;
		}

		/**
		 * FM gets both the differencing and scaling flags, PM only scaling; any other mode clears
		 * both.
		 */
		private void setModulation(int mode) {

			this.mode = mode;
			flags = 0;
			if (mode == FM) flags |= 1;
			if (mode == FM || mode == PM) flags |= 2;
			lut = mode == LUT;
		}

		/**
		 * LSB, USB, CW, QPSK and LUT fall to default and return -1 instead of a count.
		 */
		public int processSTD(float[] src, float[] dst, int count) {

			switch (mode) {

			case AM: processAM(src, dst, count); break;
			case FM: processFM(src, dst, count); break;
			case PM: processPM(src, dst, count); break;
			case PSK: processPSK(src, dst, count); break;

			default: count = -1;
			}

			return count;
		}

		private boolean firstPass = true;

		/**
		 * Each pair yields its magnitude, e.g. re 3 and im 4 give 5; src is read at twice the
		 * output rate.
		 */
		private void processAM(float[] src, float[] dst, int count) {
			int di = 0, si = 0;

			while (di < count) {

				float re = src[si++];
				float im = src[si++];

				dst[di++] = (float)Math.sqrt(re * re + im * im);
			}
		}

		private void processFM(float[] src, float[] dst, int count) {
			int di = 0, si = 0;

			float scale = (float)(fullScale / (2.0d * Math.PI));

			float pi2 = (float)(2.0d * Math.PI);
			float pi0 = pi2 / 2.0f;

			while (di < count) {

					// Arguments evaluate left to right, so the first value read is the real part.
					float phase = getPhase(src[si++], src[si++]);
					float v1 = phase - valueLast;

					// Wrapping the difference into [-π, π) keeps a crossing of the branch cut
					// small: a last phase of 3.0 followed by -3.0 gives -6.0, which becomes about
					// 0.283.
					if (v1 >= pi0) v1 -= pi2;
					else if (v1 < -pi0) v1 += pi2;

					dst[di++] = scale * v1;

					// valueLast persists across calls, so each buffer's first difference uses the
					// previous buffer's last phase.
					valueLast = phase;
			}
			// On the first buffer, the first difference is against a zero start phase, so it is
			// replaced by the second output; this needs at least two outputs.
			if (pass == 0) dst[0] = dst[1];
		}

		private void processPM(float[] src, float[] dst, int count) {
			int di = 0, si = 0;

			float scale = (float)(fullScale / (2.0d * Math.PI));

			while (di < count) {

				float re = src[si++];
				float im = src[si++];

				// atan2 returns values in [-π, π], so outputs span plus or minus half of
				// fullScale.
				float v1 = getPhase(re, im);

				dst[di++] = scale * v1;
			}
		}

		private void processPSK(float[] src, float[] dst, int count) {

		}

		private float getPhase(float re, float im) {
			return (float)Math.atan2(im, re);
		}

		private float valueLast;

		/** Emulate the LUT demodulator: table index from the upper 6 bits of I and Q,
		 *  linear interpolation on the lower 10 bits of each */
		public int processLUT(short[] src, short[] dst, int count) {

			boolean derivative  = (flags & (1<<0)) != 0;
			boolean scale2   = (flags & (1<<1)) != 0;

			int rou = derivative ? 1 : 0;

			int si = 0, di = 0;
			while (di < count) {

				final short Ih = src[si++];
				final short Qh = src[si++];

				// umask keeps bits 10 to 15; Q's upper bits move to index bits 6 to 11 and I's to
				// bits 0 to 5, giving a 12-bit index into 64 by 64 tables laid out as initLUT
				// fills them.
				final int x = (Qh & umask) >> 4 | (Ih & umask) >> LB;

				final int value = (lut0[x] + (Ih & lmask) * lut1[x] + (Qh & lmask) * lut2[x]) >> 15;

				// With differencing on, the output is the change from the previous value, carried
				// across calls in valueLastLUT.
				dst[di++] = (short)(rou != 0 ? value - valueLastLUT : value);

				valueLastLUT = value;
			}

			if (rou != 0 && pass == 0) dst[0] = dst[1];

			return count;
		}

		private int valueLastLUT = 0;

		public int getLUTframe() { return QW; }


		/**
		 * Builds the full-plane 64 by 64 tables for processLUT, over cells -32 to 31 on each axis,
		 * for the current mode.
		 */
		private void initLUT() {

			final double dx = 0.5d, dy = 0.5d;

			int iy0 = -QW, iy1 = QW;
			int ix0 = -QW, ix1 = QW;

			lut0 = new int[TW*TW];
			lut1 = new int[TW*TW];
			lut2 = new int[TW*TW];
			lut3 = new int[TW*TW];

			for (int iy = iy0; iy < iy1; iy++) {
				for (int ix = ix0; ix < ix1; ix++) {

				/** Set LUT indices */
				int xt = (ix & tmask);				// lower 6 bits
				// Masking keeps the two's complement low bits, so cell -1 lands at index 63 and
				// negative cells fill the upper half of each axis, matching the sign bit that
				// processLUT keeps in its index.
				int yt = (iy & tmask);				// lower 6 bits
				int xy = xt | (yt << TB);

				/** Calculate LUT values */
				lut0[xy] = lutval(iy+dy, ix+dx);
				// lut0 samples the cell centre; lut1 and lut2 hold the change across the cell
				// along x and y.
				lut1[xy] = lutval(iy+dy, ix+1) - lutval(iy+dy, ix+0);
				lut2[xy] = lutval(iy+1, ix+dx) - lutval(iy+0, ix+dx);

				/** Wrap to 31-bit signed values */
				lut1[xy] <<= 1; lut1[xy] >>= 1;
				lut2[xy] <<= 1; lut2[xy] >>= 1;

				// lut3 keeps the centre value from before the origin shift.
				lut3[xy] = lut0[xy];

				/** Move origin of scaled plane for FPGA */
					lut0[xy] -= (lut1[xy]/2 + lut2[xy]/2);
					// Slopes are divided by 1024 because processLUT multiplies them by a 10-bit
					// fraction, so a fraction of 1023 adds almost a whole slope.
					lut1[xy] >>= 10;
					lut2[xy] >>= 10;

				}
			}
			}

		private int valueLastFPGA = 0;

		public int processFPGA(short[] src, short[] dst, int count) {

			boolean derivative = (flags & (1<<0)) != 0;
			boolean scale2  = (flags & (1<<1)) != 0;

			final int rou = derivative ? 1 : 0;

			// Tables are built on first use from the mode and flags in force at that moment;
			// nothing here clears iut0, so they stay as built until LUT.DATA reloads them.
			if (iut0 == null) initFPGA();

			int si = 0, di = 0;
			while (di < count) {

				final short Ih = src[si++];
				final short Qh = src[si++];

				int	Ix=0, Qx=0;
				int	Yy=0;

				/** Order inputs */
				int or = 0;
				if (Ih < 0) {
					if (Qh < 0) {				// quadrant III
						Ix = -Ih;
						Qx = -Qh;
						or = 0x8000;
					} else {					// quadrant II
						Ix = Qh;
						Qx = -Ih;
						or = 0x4000;
					}
				} else  {
					if (Qh < 0) {				// quadrant IV
						Ix = -Qh;
						Qx = Ih;
						or = 0xC000;
					} else {	// quadrant I
						Ix = Ih;
						Qx = Qh;
						or = 0x0000;
					}
				}

				/** LUT indices */

				/** ordered 16-bit input -> upper 6-bit addr + lower 10-bit frac  */
				Ix = Math.min(Ix, 0x7FFF);
				// Negating -32768 gives 32768, which would spill into bit 15, so both folded
				// values are clamped to 0x7FFF.
				Qx = Math.min(Qx, 0x7FFF);
				final int ai = Ix & umask; 		// select upper 6 bits
				final int aq = Qx & umask; 		// select upper 6 bits
				// With bit 15 clear, each value gives 5 index bits: Q's land in bits 5 to 9 and
				// I's in bits 0 to 4, e.g. Ix 0x0C00 and Qx 0x0800 give 3 | 64 = 67, row 2 column
				// 3.
				final int a =  (aq >> 5) | (ai >> LB);

				final int x0 = Ix & lmask;		// select lower 10 bits
				final int y0 = Qx & lmask;		// select lower 10 bits
				// Each fraction-times-slope product is shifted down 10 bits to undo the fraction's
				// scale.
				Yy = iut0[a]
						+ ((x0 * iut1[a]) >> LB)
						+ ((y0 * iut2[a]) >> LB);

				// With scale2, the table value, in which a quarter turn approaches 0x8000, is
				// halved and offset by the quadrant, so a full turn spans 16 bits; otherwise it is
				// doubled.
				final int value = scale2 ? or + (Yy >> 1) : Yy << 1;

				final int new1 = rou != 0 ?  value - valueLastFPGA : value;

				// The short cast wraps the difference, so a phase moving from 0xFF00 to 0x0100
				// gives 512 rather than -65024.
				dst[di++] = (short)new1;

				valueLastFPGA = value;

			}

			// This is the same first-buffer correction as the float FM path.
			if (rou != 0 && pass == 0) dst[0] = dst[1];

			return count;
		}

		/**
		 * DB is the input width, TB the index bits per axis of the full-plane tables and QB those
		 * of the one-quadrant tables, leaving LB = 10 fraction bits; QW is 32, TW 64 and LW 1024.
		 */
		private static final int DB = 16;
		private static final int QB = 5;
		private static final int TB = QB+1;
		private static final int LB = DB-TB;
		private static final int QW = 1<<QB;
		private static final int TW = 1<<TB;
		private static final int LW = 1<<LB;

		private static final int tmask = TW - 1;				// lower bits
		private static final int lmask = LW - 1;				// lower bits
		/**
		 * umask is 0xFC00 and lmask 0x3FF, splitting a 16-bit value into index and fraction.
		 */
		private static final int umask = tmask<<(LB); 		// upper bits

		/**
		 * lut arrays serve processLUT with 4096 ints each; iut arrays serve processFPGA with 1024
		 * shorts each, with planes 0 to 3 built as base, x slope, y slope and amplitude.
		 */
		private int[]	lut0, lut1, lut2, lut3;
		private short[]	iut0, iut1, iut2, iut3;

		/** Initialize phase/energy LUT */
		private void initFPGA() {

			final double dx = 0.5d, dy = 0.5d;

			final boolean derivative = (flags & (1<<0)) != 0;
			final boolean scale2 = (flags & (1<<1)) != 0;

			int iy0 = 0, iy1 = QW;
			int ix0 = 0, ix1 = QW;
			int size = QW;

			iut0 = new short[size*size];	// 32x32
			iut1 = new short[size*size];	// 32x32
			iut2 = new short[size*size];	// 32x32
			iut3 = new short[size*size];	// 32x32

			for (int iy = iy0; iy < iy1; iy++) {
				for (int ix = ix0; ix < ix1; ix++) {

					/** Set LUT indices */
					int xt = (ix & (TW-1)); 			// pick 1st direction
					int yt = (iy & (TW-1)); 			// pick 2nd direction
					// Packing by QB places Q's cell in bits 5 to 9, matching the index that
					// processFPGA forms.
					int xy = xt | (yt << QB);			// pack both directions

					/** Calculate LUT values */
					int value0 =  lutval(iy+dy, ix+dx);
					int value1 =  lutval(iy+dy, ix+1) - lutval(iy+dy, ix+0);
					int value2 =  lutval(iy+1, ix+dx) - lutval(iy+0, ix+dx);
					int value3 =  lutamp(iy+dy, ix+dx);

					/** Move origin of scaled plane for FPGA */
					value1 <<= 1; value1 >>= 1;
					value2 <<= 1; value2 >>= 1;
					value0 -= value1/2 + value2/2;
					// scale2 keeps two more bits: a quarter turn, 2^29 from lutval, becomes 2^29
					// >> 14 = 0x8000 and is halved in processFPGA to 0x4000; otherwise an AM
					// magnitude of 0.5 gives 2^29 >> 16 = 8192, which is doubled on output to
					// 16384.
					int shift = scale2 ? 14 : DB;
					iut0[xy] = (short)(value0 >> shift);
					iut1[xy] = (short)(value1 >> shift);
					iut2[xy] = (short)(value2 >> shift);
					// lutamp caps at Integer.MAX_VALUE, so any magnitude of 1.0 or more stores
					// 32767 after the shift.
					iut3[xy] = (short)(value3 >> 16);
				}
			}
		}

		/**
		 * Fresh tables are allocated before filling, so setLUTentry skips initFPGA; data must hold
		 * 4096 values, read as planes 0 to 3, each row by row of 32.
		 */
		private void loadFPGA(Data data) {

			final int size = QW;
			int di = 0;

			iut0 = new short[size*size];	// 32x32
			iut1 = new short[size*size];	// 32x32
			iut2 = new short[size*size];	// 32x32
			iut3 = new short[size*size];	// 32x32

			for (int ip = 0; ip <= 3; ip++) {
				for (int iy = 0; iy < size; iy++) {
					for (int ix = 0; ix < size; ix++) {
						setLUTentry(ip, iy*size+ix, data.getI(di++));
					}
				}
			}
		}

		private int lutval(double y1, double x1) {

			// The origin returns 0 directly; other points sample the phase or magnitude surface.
			if (x1 == 0.0d && y1 == 0.0d) return 0;

			int val = 0;

			double x = x1 / (double)(QW);	// scale to [-1.0, 1.0]
			double y = y1 / (double)(QW);	// scale to [-1.0, 1.0]

			// AM gives the point's magnitude divided by QW, times 2^30; FM and PM give atan2 over
			// π, times 2^30, so ±π maps to ±2^30; other modes give 0.
			switch (mode) {

			case AM: val = (int)(scaleLUT * Math.sqrt(x*x + y*y)); break;
			case FM:
			case PM: val = (int)(scaleLUT * (Math.atan2(y1, x1) / Math.PI)); break;
			}

			return val;
		}

		private int lutamp(double y1, double x1) {

			double x = x1 / (double)(QW);			// scale to [-1.0, 1.0]
			double y = y1 / (double)(QW);			// scale to [-1.0, 1.0]

			// Scaled by 2^31 and capped so the int cast stays in range, since magnitude 1.0 would
			// exceed Integer.MAX_VALUE by one.
			return (int)Math.min(Integer.MAX_VALUE, scaleAMP * Math.sqrt(x*x + y*y));
		}

		private static final double scaleAMP = (1L<<(DB+15));
		private static final double scaleLUT = (1<<(DB+14));

		/**
		 * Planes 1 to 3 select the slope and amplitude tables, and any other plane reads plane 0;
		 * index runs 0 to 1023 as row * 32 + column.
		 */
		public short getLUTentry(int plane, int index) {
			if (iut0 == null) initFPGA();
			short[] lut =
				plane == 1 ? iut1 :
				plane == 2 ? iut2 :
				plane == 3 ? iut3 : iut0;
			return lut[index];
		}

		/**
		 * Builds default tables first if none exist, so a single write never lands in a missing
		 * table.
		 */
		public void setLUTentry(int plane, int index, short value) {
			if (iut0 == null) initFPGA();
			short[] lut =
				plane == 1 ? iut1 :
				plane == 2 ? iut2 :
				plane == 3 ? iut3 : iut0;
			lut[index] = value;
		}

		public int getFlags() { return flags; }

	}
}
