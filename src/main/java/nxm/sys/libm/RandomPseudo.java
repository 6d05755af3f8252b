/*
 * Fills the output buffer in[0] with values from Math.random, which lie in [0, 1). Mode h picks
 * the layout: 1 writes n single values through S, 2 writes n interleaved pairs through C, and 3
 * writes n triples through V. validate and each process overload return n for these modes and -1
 * otherwise. There are no inputs, and the draws come from the generator behind Math.random, so no
 * seed here can replay them.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * <p> RandomPseudo generator operator generator </p>
 */
public final class RandomPseudo extends Operator implements Constants {
  public RandomPseudo() {
  }
  public RandomPseudo(int type) {
    super(type);
  }
  public RandomPseudo(double scale) {
    super(scale);
  }
  public RandomPseudo(int type, double scale) {
    super(type, scale);
  }

  /**
   * Modes 1, 2 and 3 return n; any other mode returns -1.
   */
  @Override
  public final int validate(char t, int n, int h) {
    switch (h) {
      case 1: return n;
      case 2: return n;
      case 3: return n;
      default: return -1;
    }
  }

  /**
   * n counts elements, not slots: mode 2 fills 2n entries and mode 3 fills 3n, yet n is returned
   * in both cases.
   */
  @Override
  public final int process(double[][] in, int n, int h) {
    switch (h) {
      case 1 : {
        S(in[0], n);
        return n;
      }

      case 2 : {
        C(in[0], n);
        return n;
      }

      case 3 : {
        V(in[0], n);
        return n;
      }

      default: {
        return -1;
      }
    }
  }

  /**
   * Same dispatch and return values as the three-argument overload.
   */
  @Override
  public final int process(double[][] in, int n, int h, double t) {
    switch (h) {
      case 1 : {
        S(in[0], n);
        return n;
      }

      case 2 : {
        C(in[0], n);
        return n;
      }

      case 3 : {
        V(in[0], n);
        return n;
      }

      default: {
        return -1;
      }
    }
  }

  /**
   * y must hold at least sz slots, and each slot gets its own draw.
   */
  public final static void S(double[] y, int sz) {
    for (int i=0; i<sz; i++) {
      y[i] = Math.random();
    }
  }

  /**
   * var advances by two per element, so sz = 3 fills y[0] through y[5].
   */
  public final static void C(double[] y, int sz) {
    for (int i=0, var=0; i<sz; i++) {
      y[var] = Math.random();
      y[var+1] = Math.random();
      var += 2;
    }
  }

  /**
   * var advances by three per element, so y needs 3·sz slots; sz = 2 fills y[0] through y[5].
   */
  public final static void V(double[] y, int sz) {
    for (int i=0, var=0; i<sz; i++) {
      y[var] = Math.random();
      y[var+1] = Math.random();
      y[var+2] = Math.random();
      var += 3;
    }
  }

  /**
   * Float buffers route to the float S, C and V, with the same return values.
   */
  @Override
  public final int process(float[][] in, int n, int h) {
    switch (h) {
      case 1 : {
        S(in[0], n);
        return n;
      }

      case 2 : {
        C(in[0], n);
        return n;
      }

      case 3 : {
        V(in[0], n);
        return n;
      }

      default: {
        return -1;
      }
    }
  }

  @Override
  public final int process(float[][] in, int n, int h, double t) {
    switch (h) {
      case 1 : {
        S(in[0], n);
        return n;
      }

      case 2 : {
        C(in[0], n);
        return n;
      }

      case 3 : {
        V(in[0], n);
        return n;
      }

      default: {
        return -1;
      }
    }
  }

  /**
   * Narrowing rounds to the nearest float, so a draw just below 1.0 can be stored as 1.0f.
   */
  public final static void S(float[] y, int sz) {
    for (int i=0; i<sz; i++) {
      y[i] = (float) Math.random();
    }
  }

  public final static void C(float[] y, int sz) {
    for (int i=0, var=0; i<sz; i++) {
      y[var] = (float) Math.random();
      y[var+1] = (float) Math.random();
      var += 2;
    }
  }

  public final static void V(float[] y, int sz) {
    for (int i=0, var=0; i<sz; i++) {
      y[var] = (float) Math.random();
      y[var+1] = (float) Math.random();
      y[var+2] = (float) Math.random();
      var += 3;
    }
  }

  @Override
  public final int process(int[][] in, int n, int h) {
    switch (h) {
      case 1 : {
        S(in[0], n);
        return n;
      }

      case 2 : {
        C(in[0], n);
        return n;
      }

      case 3 : {
        V(in[0], n);
        return n;
      }

      default: {
        return -1;
      }
    }
  }

  @Override
  public final int process(int[][] in, int n, int h, double t) {
    switch (h) {
      case 1 : {
        S(in[0], n);
        return n;
      }

      case 2 : {
        C(in[0], n);
        return n;
      }

      case 3 : {
        V(in[0], n);
        return n;
      }

      default: {
        return -1;
      }
    }
  }

  public final static void S(int[] y, int sz) {
    for (int i=0; i<sz; i++) {
      y[i] = (int) Math.random();
    }
  }

  public final static void C(int[] y, int sz) {
    for (int i=0, var=0; i<sz; i++) {
      y[var] = (int) Math.random();
      y[var+1] = (int) Math.random();
      var += 2;
    }
  }

  public final static void V(int[] y, int sz) {
    for (int i=0, var=0; i<sz; i++) {
      y[var] = (int) Math.random();
      y[var+1] = (int) Math.random();
      y[var+2] = (int) Math.random();
      var += 3;
    }
  }

  /**
   * No inputs, so in[0] is the output buffer.
   */
  @Override
  public int getInputs() {
    return 0;
  }

  @Override
  public int getOutputs() {
    return 1;
  }
}
