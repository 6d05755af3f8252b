package nxm.sys.intr;

import java.security.SecureRandom;

import nxm.sys.lib.Intrinsic;
import nxm.sys.libm.Random;

/**
 * Set random number generator seed. The maximum allowed value is 2**26 - 1 = 67108864 - 1 = 67108863. If /GEN is specified then new seed is set using a secure random number generator.
 * If no seed is specified and /GEN is false, then the seed is left unchanged. If a seed is specified and /GEN is false then the seed is used to initialize the generator.
 *
 */
public class Setseed extends Intrinsic
{
  /**
   * This is 2**26, an exclusive limit, so the largest seed allowed is 2**26 - 1.
   */
  private static final int MAX_SEED_VALUE = (int) Math.pow(2d, 26d);

  @Override
  public int process()
  {
    int newseed;

    if (MA.getState("/GEN", false))
      newseed = new SecureRandom().nextInt(MAX_SEED_VALUE);
    else
      newseed = MA.getL("NEWSEED", -1);

    if (newseed >= MAX_SEED_VALUE)
      M.error("Seed value [" + newseed + "] exceeds 2**26 - 1");

    // Negative seeds are ignored silently rather than rejected.
    if (newseed >= 0)
      Random.setSeed(newseed);

    if (verbose)
      M.info("Seed is " + Random.getSeed());

    return (9);
  }
}
