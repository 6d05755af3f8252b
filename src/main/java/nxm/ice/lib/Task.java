package nxm.ice.lib;

import nxm.sys.lib.MidasException;

/**
 * A chain of pure-Java stream tasks. Each task is built on the task that feeds it: a push on the
 * stream at the head of the chain hands its samples down, each task passes on what it makes, and a
 * stream at the end collects it. Noop's JVM core runs stream -> decimate -> stream.
 */
public abstract class Task {

   /** The task this one feeds, null at the end of the chain. */
   protected Task next;

   /** A task fed by src, or the head of a chain when src is null. */
   protected Task(Task src) {
      // A task feeds only one task: building a second task on the same src replaces the first as
      // its next.
      if (src != null) src.next = this;
   }

   /** Takes n bytes of buf from off, whole samples of bps bytes each, from the task before. */
   protected abstract void put(byte[] buf, int off, int n, int bps);

   /**
    * A byte buffer of samples. At the head of a chain it holds the bytes to push; fed by a task it
    * collects what the task passes on, and length() is the number of bytes it got.
    */
   public static class Stream extends Task {

      private final boolean fed;
      private byte[] buf;
      private int room, length, bps = 1;

      public Stream() {
         this(null);
      }
      public Stream(Task src) {
         super(src);
         fed = src != null;
      }

      /** Bytes per sample. */
      public void setBPS(int bps) {
         this.bps = bps;
      }

      /**
       * At the head of a chain buf holds n bytes to push. Fed by a task, buf has room for n bytes
       * and the stream starts empty.
       */
      public void set(byte[] buf, int n) {
         this.buf = buf;
         this.room = n;
         // At the head the whole buffer is data to push; fed by a task, the stream fills from 0 up
         // to room.
         this.length = fed ? 0 : n;
      }

      /** The number of bytes the stream holds. */
      public int length() {
         return length;
      }

      /** Hands the whole samples the stream holds to the task it feeds; a partial one stays. */
      public void push() {
         // Only whole samples go on: with bps 4 and 10 bytes held, 8 bytes are handed on.
         if (next != null) next.put(buf, 0, length - length % bps, bps);
      }

      protected void put(byte[] src, int off, int n, int sbps) {
         // Samples are copied as they are, so both sides must have the same width.
         if (sbps != bps) throw new MidasException("Stream of "+bps+"-byte samples fed "+sbps+"-byte samples");
         if (length + n > room) throw new MidasException("Stream overflow: room for "+room+" bytes, "+(length+n)+" given");
         System.arraycopy(src, off, buf, length, n);
         length += n;
         // A fed stream in the middle of a chain passes on only the bytes it just got, taken from
         // its own buffer.
         if (next != null) next.put(buf, length-n, n, bps);
      }
   }

   /**
    * Keeps every factor-th sample. The phase carries across pushes, so the kept samples are evenly
    * spaced through the whole stream: with factor 3, a push of 10 samples keeps 0, 3, 6, 9 and the
    * next push starts with its sample 2. A factor below 1 keeps every sample.
    */
   public static class Decimate extends Task {

      private final int factor;
      private int phase;   // index in the next push of the next sample to keep

      public Decimate(Task src, int factor) {
         super(src);
         // A factor of 0 or less becomes 1, so the loop always moves forward.
         this.factor = Math.max(factor, 1);
      }

      protected void put(byte[] buf, int off, int n, int bps) {
         int count = n / bps, i = phase;
         for (; i < count; i += factor) {
            // Each kept sample goes on as its own put of bps bytes.
            if (next != null) next.put(buf, off + i*bps, bps, bps);
         }
         // With factor 3 and 10 samples, i stops at 12, so phase 2 is where the next push keeps
         // its first sample.
         phase = i - count;
      }
   }
}
